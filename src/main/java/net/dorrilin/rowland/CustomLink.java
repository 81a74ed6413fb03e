/*
 * Shows the web address from the "url" intent extra in a WebViewFragment placed inside a
 * FrameLayout built in code. If the network is off, a blocking error dialog finishes the activity.
 * Meanwhile CheckIfPdfTask decides whether the address is a PDF. If it is, the fragment is
 * reloaded through the Google Docs embedded viewer. The options menu and item selection are
 * forwarded to the fragment, and onDestroy cancels the check if it is still running.
 */
package net.dorrilin.rowland;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import net.dorrilin.common.PLFragmentActivity;

import org.holoeverywhere.widget.FrameLayout;

public class CustomLink extends PLFragmentActivity {

    protected WebViewFragment mWebViewFragment;

    private AsyncTask mCheckIfPdfTask;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = new Bundle();
        String url = getIntent().getStringExtra("url");
        args.putString("address", url);
        args.putBoolean("refresh", true);
        mWebViewFragment = (WebViewFragment) Fragment.instantiate(this,
                WebViewFragment.class.getName(), args);

        FrameLayout root = new FrameLayout(this);
        // The id lets the fragment transaction below place the fragment inside this root.
        root.setId(R.id.root);
        setContentView(root);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.root, mWebViewFragment).commit();

        // The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out.
        if (!PLUtil.NetworkOn()) {
            PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error)
                    .setMessage(getString(R.string.social_media_network_error, "Custom links"))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
        // The check runs even when offline; the connection then fails, and only a ".pdf" substring
        // can still mark the address as a PDF.
        mCheckIfPdfTask = new CheckIfPdfTask(url).execute();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) also interrupts a connection that is still waiting in doInBackground.
        if (mCheckIfPdfTask != null)
            mCheckIfPdfTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        action_menu = menu;
        mWebViewFragment.onCreateOptionsMenu(menu, null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The fragment handles items first, and anything it does not handle falls through to the
        // activity.
        if (mWebViewFragment.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class CheckIfPdfTask extends AsyncTask<Void, Void, Boolean> {
        private String mUrl;

        public CheckIfPdfTask(String url){
            mUrl = url;
        }

        private String mGoogleEmbedUrl = "http://docs.google.com/viewer?embedded=true&url=";

        @Override
        protected void onPreExecute(){
            mWebViewFragment.startLoadingSpinner();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if(mUrl == null || mUrl.length() == 0) return false;
            if(mUrl.contains(".pdf")) return true;

            try {
                // HttpURLConnection, as the Api uses: the host's Apache client cannot do https.
                // Only an exact match counts. "application/pdf; charset=utf-8" is not treated as a
                // PDF.
                if("application/pdf".equals(new URL(mUrl).openConnection().getContentType())){
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isPdf){
            // A non-PDF address stays as the fragment already loaded it from the "address"
            // argument.
            if(isPdf){
                try {
                    mWebViewFragment.loadWebsite(mGoogleEmbedUrl + URLEncoder.encode(mUrl, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    //Try loading it anyway, won't display right
                    mWebViewFragment.loadWebsite(mGoogleEmbedUrl + mUrl);
                    e.printStackTrace();
                }
            }
        }
    }
}
