/*
 * Opens Google's OAuth 2.0 authorization page in a WebView and returns the authorization code to
 * the caller. Each time the activity resumes, the page URL is rebuilt from QUERY_STRING, the cache
 * is cleared, and the page reloads. The WebViewClient shows a progress view on the refresh menu
 * item while a page loads and clears it when loading ends. When a finished page's title contains
 * "code=", the text after the last "=" is returned as the "auth_code" extra with RESULT_OK, and
 * the activity finishes.
 */
package net.dorrilin.rowland;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.dorrilin.common.PLActivity;

public class GoogleLoginWebView extends PLActivity {
	private MenuItem refresh;
	private WebView browser;

	/**
	 * The positional arguments are: 1 the client id, 2 the redirect URI, and 3 the space-separated
	 * scopes.
	 */
	private final String QUERY_STRING = "auth?response_type=code&client_id=%1$s&redirect_uri=%2$s&scope=%3$s";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		browser = new WebView(this);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
				// The refresh item stays null until onCreateOptionsMenu runs, so page events that
				// fire earlier skip the progress indicator.
				if (refresh != null) {
					refresh.setActionView(R.layout.abs_refresh);
				}
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				if (refresh != null) {
					refresh.setActionView(null);
				}
				// The out-of-band redirect puts the authorization code into the page title.
				if (browser.getTitle().contains("code=")) {
					final Intent i = new Intent();
					// For example, a title of "Success code=abc" yields "abc".
					i.putExtra("auth_code", PLUtil.substringAfterLast(browser.getTitle(), "="));
					GoogleLoginWebView.this.setResult(RESULT_OK, i);
					GoogleLoginWebView.this.finish();
				}
			}
		});
		setContentView(browser);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final com.actionbarsherlock.view.Menu menu) {
		refresh = menu.add(Menu.NONE, R.id.ab_refresh, 0, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String url = "https://accounts.google.com/o/oauth2/";
		url += String.format(QUERY_STRING, "YOUR_CLIENT_ID.apps.googleusercontent.com", "urn:ietf:wg:oauth:2.0:oob",
				"https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email");
		// Because this runs in onResume, returning from the background reloads the page from the
		// start with an empty cache.
		browser.clearCache(true);
		browser.loadUrl(url);
	}
}
