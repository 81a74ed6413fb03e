/*
 * Shows the selected web calendar in a WebViewFragment. The URL comes from the Calendar table row
 * whose id is stored in the "calendars_web_selected" setting, and it is an empty string when none
 * is selected. CheckIfPdfTask runs after each load request and, when the address looks like or
 * serves a PDF, reloads it through the Google Docs embedded viewer. The menu opens
 * WebViewSelector, whose result code carries the chosen calendar id, or switches to the integrated
 * Calendar screen.
 */
package net.dorrilin.rowland;

import android.content.Intent;
import android.database.Cursor;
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

public class CalendarWeb extends PLFragmentActivity {

	private WebViewFragment mWebViewFragment;
	private CheckIfPdfTask mCheckIfPdfTask;
	/**
	 * onPostExecute appends the URL-encoded target to this prefix.
	 */
	private String mGoogleEmbedUrl = "http://docs.google.com/viewer?embedded=true&url=";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = "";
		// Only warns: the fragment and the PDF check still start without a network.
		if (!PLUtil.NetworkOn()) {
			PLUtil.getAlertDialogBuilder(this).setTitle(R.string.error).setMessage(R.string.network_required)
					.setNeutralButton(R.string.ok, null).show();
		}
		// -1 means no calendar has been chosen, and the page then gets an empty address.
		int currentCalendarID = PLUtil.getSetting("calendars_web_selected", Integer.valueOf(-1));
		if (currentCalendarID != -1) {
			url = getUrl(currentCalendarID);
		}
		Bundle args = new Bundle();
		args.putString("address", url);
		args.putBoolean("refresh", true);
		mWebViewFragment = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);

		FrameLayout root = new FrameLayout(this);
		root.setId(R.id.root);
		setContentView(root);
		// The fragment goes into a FrameLayout built in code and given the container's id.
		getSupportFragmentManager().beginTransaction().add(R.id.root, mWebViewFragment).commit();
		// Also runs for an empty URL, which doInBackground treats as not a PDF.
		mCheckIfPdfTask = new CheckIfPdfTask(url);
		mCheckIfPdfTask.execute();
	}

	@Override
	protected void onDestroy() {
		if (mCheckIfPdfTask != null) {
			// Interrupts a pending content-type request.
			mCheckIfPdfTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		action_menu = menu;
		// Lets the web fragment add its own items before the calendar items.
		mWebViewFragment.onCreateOptionsMenu(menu, null);
		if (PLUtil.getSetting("web_calendars_multiple", Boolean.valueOf(false))) {
			menu.add(0, R.id.ab_settings, 0, R.string.change).setIcon(R.drawable.ic_menu_preferences)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (PLUtil.getSetting("native_calendars", Boolean.valueOf(false))) {
			menu.add(0, R.id.ab_switch_calendars, 0, R.string.switch_to_integrated_calendars)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		// The fragment handles each item first; only items it declines reach the switch.
		if (mWebViewFragment.onOptionsItemSelected(item)) {
			ret = true;
		} else {
			switch (item.getItemId()) {
				case R.id.ab_settings:
					Intent intent = new Intent(this, WebViewSelector.class);
					intent.putExtra("type", "WEB");
					intent.putExtra("title", getString(R.string.web_calendars));
					startActivityForResult(intent, 0);
					ret = true;
					break;
				case R.id.ab_switch_calendars:
					// Saves the preference, and finish() removes this screen so Back does not
					// return to it.
					PLUtil.addSetting("calendar_defaultview_native", Boolean.valueOf(true));
					intent = new Intent(this, Calendar.class);
					startActivity(intent);
					finish();
					ret = true;
					break;
				default:
					ret = super.onOptionsItemSelected(item);
					break;
			}
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Backing out of the selector (RESULT_CANCELED) changes nothing.
		if (resultCode != RESULT_CANCELED) {
			// The selector's result code is the Calendar row id. For example, resultCode 7 loads
			// the url stored for _id 7.
			String url = getUrl(resultCode);
			mWebViewFragment.loadWebsite(url);
			// Records the id in the recent list and as the default that onCreate reads next time.
			PLUtil.updateRecent("WEB_recent", resultCode);
			PLUtil.addSetting("calendars_web_selected", Integer.valueOf(resultCode));
			mCheckIfPdfTask = new CheckIfPdfTask(url);
			mCheckIfPdfTask.execute();
		}
	}

	@Override
	public void onBackPressed() {
		// The fragment handles Back first; the activity closes only when the fragment returns
		// false.
		if (!mWebViewFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	private String getUrl(int currentCalendarID) {
		String url = "";
		// The id is an int, so it is concatenated without quoting. A null cursor or missing row
		// leaves the empty string.
		Cursor c = DataModel.SelectFromDB("SELECT url FROM Calendar WHERE _id = " + currentCalendarID);
		if (c != null && c.moveToFirst()) {
			url = c.getString(0);
		}
		return url;
	}

	private class CheckIfPdfTask extends AsyncTask<Void, Void, Boolean> {
		private String mUrl;

		public CheckIfPdfTask(String url) {
			mUrl = url;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the check starts.
			mWebViewFragment.startLoadingSpinner();
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			boolean b;
			if (mUrl != null && mUrl.length() != 0) {
				if (mUrl.contains(".pdf")) {
					b = true;
				} else {
					try {
						// HttpURLConnection, as the Api uses: the host's Apache client cannot do
						// https. The Content-Type is compared exactly, so "application/pdf;
						// charset=x" does not match. A network error counts as not a PDF.
						if ("application/pdf".equals(new URL(mUrl).openConnection().getContentType())) {
							return true;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					b = false;
				}
			} else {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean isPdf) {
			// A non-PDF result leaves the page already requested in onCreate or onActivityResult
			// untouched.
			if (isPdf) {
				try {
					mWebViewFragment.loadWebsite(mGoogleEmbedUrl + URLEncoder.encode(mUrl, "utf-8"));
				} catch (UnsupportedEncodingException e) {
					// Java requires every platform to support UTF-8, so this branch only runs in
					// theory; it appends the raw URL.
					mWebViewFragment.loadWebsite(mGoogleEmbedUrl + mUrl);
					e.printStackTrace();
				}
			}
		}
	}
}
