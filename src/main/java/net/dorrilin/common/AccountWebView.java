/*
 * Shows an account's server page in a WebView, with the user's auth token set as a cookie on the
 * API host before the page loads. Every link the page follows goes through
 * shouldOverrideUrlLoading, which hands map, phone and mail links to other apps and keeps http and
 * https pages in the same WebView. A progress dialog spans each page load, and JavaScript alerts
 * appear as native dialogs. Back steps through the WebView history before leaving the activity.
 */
package net.dorrilin.common;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class AccountWebView extends PLActivity {
    private WebView mWebView;
    private ProgressDialog mProgressDialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty path yields the host URL that the cookie below is scoped to.
        URL host = null;
        try {
            host = Api.buildRequestURL("", null, true);
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }

        CookieSyncManager.createInstance(PLApplication.getContext());
        CookieManager cMan = CookieManager.getInstance();
        // Every WebView request to that host then carries authToken from PLUtil.
        cMan.setCookie(host.toString(), "authToken=" + PLUtil.getAuthToken());

        mWebView = new WebView(this);
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                PLUtil.getAlertDialogBuilder(AccountWebView.this)
                        .setMessage(message).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
                // The alert is confirmed as soon as the dialog is shown, so page scripts resume
                // without waiting for OK; returning true stops the WebView from showing its own
                // alert.
                result.confirm();
                return true;
            }


        });
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String loadUrl) {
                // The final return true means the WebView never navigates on its own. http and
                // https URLs are loaded explicitly, the listed schemes go to other apps, and any
                // other URL is ignored. Only this exact http prefix counts as a map link, so https
                // map links fall through to the in-view branch.
                if (loadUrl.startsWith("http://maps.google.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loadUrl));
                    startActivity(intent);
                }
                else if(loadUrl.startsWith("tel:")){
                    // Uses the same telephony check as AccountViewBase.callPhone, but swaps the
                    // tel: scheme for skype: without adding a country prefix.
                    boolean isDevicePhone = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    if (isDevicePhone) {
                        i.setData(Uri.parse(loadUrl));
                    }
                    else {
                        i.setData(Uri.parse(loadUrl.replace("tel:", "skype:")));
                    }
                    try {
                       startActivity(i);
                    }
                    catch (ActivityNotFoundException e) {
                        i.setData(Uri.parse(loadUrl));
                        startActivity(i);
                    }
                }
                else if(loadUrl.startsWith("mailto:") || loadUrl.contains("getUserDefinedMessageAttachment")){
                    List<String> actions = Lists.newArrayList(
                            Intent.ACTION_SENDTO,
                            Intent.ACTION_SEND,
                            Intent.ACTION_SEND_MULTIPLE,
                            Intent.ACTION_VIEW
                    );
                    Intent i = new Intent("", Uri.parse(loadUrl));
                    boolean activityLaunched = false;
                    for(String action: actions) {
                        try {
                            i.setAction(action);
                            startActivity(i);
                            activityLaunched = true;
                            break;
                        } catch (ActivityNotFoundException e) {
                            Log.e(getPackageName(), "Unable to handle <" + action + ">. Trying next action...");
                        }
                    }

                    if(!activityLaunched) {
                        Toast.makeText(AccountWebView.this, "Email has not been setup on this device.", Toast.LENGTH_SHORT).show();
                    }
                }
                else if(loadUrl.startsWith("http:") || loadUrl.startsWith("https:")){
                    webview.loadUrl(loadUrl);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView webview, int errorCode, String errorMessage, String failingUrl) {
                Toast.makeText(AccountWebView.this, "An error occurred. Please try again later. " + errorMessage, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView webview, String url) {
                // The dialog is dismissed and nulled so the next onPageStarted shows a new one;
                // any exception from dismiss is swallowed.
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
            public void onPageStarted(WebView webview, String url, Bitmap favicon) {
                super.onPageStarted(webview, url, favicon);
                // The null check keeps a single dialog on screen, however many page starts arrive
                // before onPageFinished.
                if (mProgressDialog == null) {
                    mProgressDialog = ProgressDialog.show(AccountWebView.this, "", getString(R.string.loading), true);
                    mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.abs__progress_medium_holo));
                }
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        try {
            // Loads "/m/accounts/<id>/", so id 42 gives "/m/accounts/42/"; a missing "id" extra
            // yields 0.
            URL target = Api.buildRequestURL(String.format("/m/accounts/%1$s/", getIntent().getIntExtra("id", 0)), null, true);
            mWebView.loadUrl(target.toString());
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        setContentView(mWebView);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's page history first and closes the activity only from its first
        // page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }
}
