package net.dorrilin.rowland;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * Fragment that shows either a remote address or an inline HTML string in a WebView, and keeps a
 * refresh menu item's spinner in step with page loading.
 */
public class WebViewFragment extends Fragment {

    private String mAddress;
    private WebView mBrowser;
    private MenuItem mRefreshMenuItem;
    private boolean mLoading = false;
    private boolean mShowRefresh;
    private String mContent;

    /**
     * Our WebViewClient
     *
     */
    private class PLWebViewClient extends WebViewClient {

        /**
         * Any certificate error cancels the load, so such a page never shows.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            PLUtil.Log(">>>>>>>> RECEIVED SSL ERROR");
            // refuse pages whose certificate can't be verified
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every link inside this WebView rather than handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // mLoading is kept so a refresh item attached later can show the spinner again.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mAddress = args.getString("address");
            mContent = args.getString("content");
            // The refresh flag defaults to true when the argument is absent.
            mShowRefresh = args.getBoolean("refresh", true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
            MenuInflater inflater) {
        // The options menu can be rebuilt, so the item reference is replaced each time.
        mRefreshMenuItem = menu.add(0, R.id.ab_refresh, 0, R.string.refresh)
                .setIcon(R.drawable.ic_menu_refresh);
        mRefreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // here we just make sure the spinner is still going
        if (mLoading) {
            mRefreshMenuItem.setActionView(R.layout.abs_refresh);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.ab_refresh:
                refresh();
                handled = true;
                break;
        }
        // Unhandled items return false so the activity can still process them.
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mBrowser = new WebView(getActivity());
        // With an id the view saves some state; support-v4 r7 throws when saving a page the pager
        // hides (user visible hint false) whose views save none.
        mBrowser.setId(R.id.browser);

        boolean show_as_mobile = false;
        if (getArguments() != null) {
            show_as_mobile = getArguments().getBoolean("showAsMobile", false);
        }

        /**
         * Several settings differ based upon whether we are displaying
         * site mobile or desktop version.
         */
        WebSettings settings = mBrowser.getSettings();
        // Mobile view lays out at device width with no overview zoom-out or zoom controls; desktop
        // view uses a wide viewport zoomed out to fit.
        settings.setLoadWithOverviewMode(! show_as_mobile);
        settings.setUseWideViewPort(! show_as_mobile);
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setDomStorageEnabled(true);

        /**
         * Enable zooming
         */
        settings.setBuiltInZoomControls(! show_as_mobile);

        settings.setDefaultTextEncodingName("utf-8");

        mBrowser.setScrollbarFadingEnabled(true);
        mBrowser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        /**
         * Our custom WebViewClient
         */
        mBrowser.setWebViewClient(new PLWebViewClient());

        // When both arguments are given, the address wins over the content.
        if (mAddress != null) {
            loadWebsite(mAddress);
        } else if (mContent != null) {
            loadData(mContent);
        }

        return mBrowser;
    }

    /**
     * Triggered by parent activity when the hardware back key is pressed. If
     * we got here by a redirect, this will back us back to the expected page.
     * @return true if caught the back key, false otherwise
     */
    public boolean onBackPressed() {
        boolean catchBackKey = false;
        // A null original URL means nothing has loaded yet. Because canGoBack is true, index
        // current minus one is a valid entry. If that entry has the same URL as the current page,
        // the key is not consumed and the activity handles it.
        if (mBrowser.getOriginalUrl() != null && mBrowser.canGoBack()) {
            WebBackForwardList backList = mBrowser.copyBackForwardList();
            String currentpage = backList.getCurrentItem().getUrl();

            String backpage = backList.getItemAtIndex(
                    backList.getCurrentIndex() - 1).getUrl();
            if (!currentpage.equals(backpage)) {
                mBrowser.goBack();
                catchBackKey = true;
            }
        }
        return catchBackKey;
    }

    /**
     * Triggered by parent activity or ourselves when refresh button is
     * pressed.
     *
     * Will refresh the current page.
     */
    public void refresh() {
        mBrowser.reload();
    }

    public void loadData(String content) {
        // Only one source is remembered at a time; the address is cleared.
        mContent = content;
        mAddress = null;
        mBrowser.loadDataWithBaseURL(null, mContent, "text/html", "utf-8", null);
    }

    public void loadWebsite(String address) {
        // Setting an address clears any inline content.
        mContent = null;
        mAddress = address;
        mBrowser.loadUrl(address);
    }

    /**
     * Set our local mRefreshMenuItem and update it if our state
     * is currently in loading.
     * @param refresh the refresh menu item, may be null
     */
    public void setRefreshMenuItem(MenuItem refresh) {
        // A null item is accepted. A non-null item is reset to match the current loading state, so
        // no spinner is left over.
        mRefreshMenuItem = refresh;
        if (mRefreshMenuItem != null) {
            if (mLoading) {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            } else {
                mRefreshMenuItem.setActionView(null);
            }
        }
    }

    public boolean isLoading() {
        return mLoading;
    }

    public void startLoadingSpinner() {
        // The spinner is shown before any page-start callback; onPageFinished clears it.
        mLoading = true;
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(R.layout.abs_refresh);
        }
    }

}
