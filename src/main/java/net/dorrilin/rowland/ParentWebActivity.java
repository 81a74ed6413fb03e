/*
 * Shows a parent web page from the API host in a WebView, signed in through an authToken cookie.
 * Without a network it shows an error dialog and closes. Otherwise it sets the cookie, turns
 * JavaScript alerts into native dialogs, and routes link clicks. Maps, phone, mail and attachment
 * links go to other apps, and http(s) links load in place with app and Android version headers. A
 * progress dialog covers each page load, and Back steps through web history first.
 */
package net.dorrilin.rowland;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.collect.Maps;

import java.net.MalformedURLException;
import java.util.Map;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFragmentActivity;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class ParentWebActivity extends PLFragmentActivity {

	private WebView mWebView;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.parent_web_activity);

		if (!PLUtil.NetworkOn()) {

			Dialog dlg = PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error)
				.setMessage(getString(R.string.internet_needed_for, getString(R.string.account_info)))
				.setNeutralButton(R.string.ok, null).show();
			// Touching outside cannot close the dialog, and dismissing it by button or back ends
			// the activity.
			dlg.setCanceledOnTouchOutside(false);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

					finish();
				}
			});
		}
		else {

			// CookieSyncManager must exist before CookieManager is used on older Android versions.
			// The auth token is set for the API host so its pages see the session.
			CookieSyncManager.createInstance(PLApplication.getContext());
			CookieManager cMan = CookieManager.getInstance();
			try {

				String host = Api.buildRequestURL("", null, true).toExternalForm();
				cMan.setCookie(host, "authToken=" + PLUtil.getAuthToken());
			}
			catch (MalformedURLException e) {

				e.printStackTrace();
			}
			mWebView = (WebView)findViewById(R.id.browser);
			mWebView.setWebChromeClient(new WebChromeClient() {

				@Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

					// The alert is confirmed at once so the page's script goes on without waiting
					// for the dialog.
					PLUtil.getAlertDialogBuilder(ParentWebActivity.this).setMessage(message)
						.setPositiveButton(getString(R.string.ok), null).show();
					result.confirm();
					return true;
				}
			});

			// These headers go only with http(s) link loads from shouldOverrideUrlLoading, not
			// with the first page load.
			final Map<String, String> headers = Maps.newHashMap();
			headers.put("APP_VERSION", PLApplication.getContext().getPackageName() + "-" + net.dorrilin.common.PLUtil.getBuildNumber());
			headers.put("ANDROID_VERSION", Build.VERSION.RELEASE);
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try {
						if (url.startsWith("http://maps.google.com")) {

							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						}
						else if (url.startsWith("tel:")) {

							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
						}
						else if (url.startsWith("mailto:") || url.contains("getUserDefinedMessageAttachment")) {

							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						}
						else if (url.startsWith("http:") || url.startsWith("https:")) {

							view.loadUrl(url, headers);
						}
					} catch (ActivityNotFoundException e) {
					}
					// Always returning true means the WebView never loads a link by itself. Links
					// matching no case do nothing, and a missing handler app is ignored.
					return true;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Toast.makeText(ParentWebActivity.this, "An error occurred. Please try again later. " + description, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onPageFinished(WebView view, String url) {

					// Clearing the field lets the next page start open a new dialog. The try
					// ignores dismiss failures once the window is gone.
					if (mProgressDialog != null) {

						try {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						catch (Exception e) {
						}
					}
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {

					super.onPageStarted(view, url, favicon);
					// Redirects call onPageStarted again, and the null check keeps it to a single
					// dialog.
					if (mProgressDialog == null) {

						mProgressDialog = ProgressDialog.show(ParentWebActivity.this, "", getString(R.string.loading), true);
						mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.abs__progress_medium_holo));
					}
				}
			});

			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

			String url = getIntent().getStringExtra("url");
			try {

				// The "url" extra is turned into a full API request URL before loading.
				mWebView.loadUrl(Api.buildRequestURL(url, null, true).toExternalForm());
			}
			catch (MalformedURLException e) {

				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {

		// Back steps through the WebView's history before leaving the activity.
		if (mWebView.canGoBack()) {

			mWebView.goBack();
		}
		else {

			super.onBackPressed();
		}
	}
}
