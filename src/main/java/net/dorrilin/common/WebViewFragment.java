/*
 * Fragment that shows either a web address or an HTML string, read from its "address" and
 * "content" arguments, in a WebView built in onCreateView. Scripts, DOM storage and plugins are
 * on, and "showAsMobile" turns off overview mode, the wide viewport and zoom controls. loadWebsite
 * and loadData keep only one of the two sources set. The inner client tracks page loads in
 * mLoading and swaps the refresh menu item for a spinner. mBrowser exists only after onCreateView,
 * so the load, refresh and back methods need that to have run.
 */
package net.dorrilin.common;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class WebViewFragment extends SherlockFragment {

	private WebView mBrowser;
	private String mAddress;
	private String mContent;
	private MenuItem mRefreshMenuItem;
	private boolean mLoading = false;
	private boolean mShowRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mAddress = args.getString("address");
			mContent = args.getString("content");
			// refresh defaults to true when the argument is absent.
			mShowRefresh = args.getBoolean("refresh", true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mBrowser = new WebView(getActivity());

		boolean showAsMobile = false;
		if (getArguments() != null) {
			showAsMobile = getArguments().getBoolean("showAsMobile", false);
		}

		WebSettings browserSettings = mBrowser.getSettings();
		browserSettings.setLoadWithOverviewMode(!showAsMobile);
		browserSettings.setUseWideViewPort(!showAsMobile);
		browserSettings.setJavaScriptEnabled(true);
		browserSettings.setPluginState(WebSettings.PluginState.ON);
		browserSettings.setDomStorageEnabled(true);
		browserSettings.setBuiltInZoomControls(!showAsMobile);
		browserSettings.setDefaultTextEncodingName("utf-8");

		mBrowser.setScrollbarFadingEnabled(true);
		mBrowser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		mBrowser.setWebViewClient(new PLWebViewClient());

		// When both arguments are given, the address wins.
		if (mAddress != null) {
			loadWebsite(mAddress);
		} else if (mContent != null) {
			loadData(mContent);
		}

		return mBrowser;
	}

	/**
	 * Handles web navigation requests, if any.
	 */
	public boolean onBackPressed() {
		// Goes back only when there is history and the previous entry's URL differs from the
		// current one; returning false leaves the back press to the caller.
		if (mBrowser.getOriginalUrl() != null && mBrowser.canGoBack()) {
			WebBackForwardList history = mBrowser.copyBackForwardList();
			String cur = history.getCurrentItem().getUrl();
			String back = history
					.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
			if (!cur.equals(back)) {
				mBrowser.goBack();
				return true;
			}
		}
		return false;
	}

	public void refresh() {
		mBrowser.reload();
	}

	public void loadData(String content) {
		mContent = content;
		mAddress = null;
		// A null base URL with utf-8 encoding renders the string as text/html.
		mBrowser.loadDataWithBaseURL(null, mContent, "text/html", "utf-8", null);
	}

	public void loadWebsite(String address) {
		mContent = null;
		mAddress = address;
		mBrowser.loadUrl(address);
	}

	public void setRefreshMenuItem(MenuItem refresh) {
		mRefreshMenuItem = refresh;
	}

	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * Shows the spinner before the WebView reports a page start; onPageFinished clears it again.
	 */
	public void startLoadingSpinner() {
		mLoading = true;
		if (mRefreshMenuItem != null) {
			mRefreshMenuItem.setActionView(R.layout.abs_refresh);
		}
	}

	private class PLWebViewClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets this WebView load each link in place.
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mLoading = true;
			if (mRefreshMenuItem != null) {
				mRefreshMenuItem.setActionView(R.layout.abs_refresh);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mLoading = false;
			if (mRefreshMenuItem != null) {
				mRefreshMenuItem.setActionView(null);
			}
			super.onPageFinished(view, url);
		}
	}
}
