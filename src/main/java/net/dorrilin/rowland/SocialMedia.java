/*
 * Shows one social media feed, chosen by the "type" extra, in an embedded web view fragment.
 * onCreate resolves the feed URL from the Feed table, using either the saved "<type>_selected" row
 * or the first row of that type, and records it as recent. With no network it shows a dialog that
 * closes the activity, and for YouTube it hands off to a channel picker or an external viewer. The
 * menu offers the browser fragment's items and, when several feeds exist, a change item. That item
 * opens WebViewSelector, and its result (a Feed _id) reloads the browser and becomes the saved
 * selection.
 */
package net.dorrilin.rowland;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import net.dorrilin.common.PLFragmentActivity;

import org.holoeverywhere.widget.FrameLayout;

public class SocialMedia extends PLFragmentActivity {
	/**
	 * Stays null when no Feed row matched; it is then passed on to the fragment as a null address.
	 */
	private String mURL;
	private String mType;

	private WebViewFragment mBrowser;
	/**
	 * Read from the "<type>_multiple" setting; it decides whether the picker is offered here and
	 * in the menu.
	 */
	private Boolean mHasMultiple = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching intent must carry a "type" string. Lowercased, it prefixes the setting
		// keys ("twitter" gives "twitter_selected", "twitter_recent"), and uppercased it matches
		// the Feed.type column.
		mType = getIntent().getExtras().getString("type").toLowerCase();
		// -1 means no feed has been picked yet, so the first feed of the type is used instead.
		int selectedID = PLUtil.getSetting(mType + "_selected", -1);
		Cursor c;
		if (selectedID != -1) {
			c = DataModel.SelectFromDB(String.format("SELECT url, _id FROM Feed WHERE _id=%1$s", selectedID));
		} else {
			// Escape quotes so the type cannot break out of the SQL literal
			c = DataModel.SelectFromDB(String.format("SELECT url, _id FROM Feed WHERE type ='%1$s' limit 1", mType.toUpperCase().replace("'", "''")));
		}
		
		// Column 0 is url and column 1 is _id, following the SELECT order above.
		if (c.moveToFirst()) {
			PLUtil.updateRecent(mType + "_recent", c.getInt(1));			
			mURL = c.getString(0);
		}
		c.close();
		
		mHasMultiple = PLUtil.getSetting(mType + "_multiple", false);
		
		// Ensure network connection is on
		if (!PLUtil.NetworkOn()) {
			PLUtil.getAlertDialogBuilder(this)
					.setTitle(R.string.error)
					.setMessage(getString(R.string.social_media_network_error, getIntent().getStringExtra("title")))
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
		} else if ("youtube".equals(mType)) {
			// With several channels the picker is opened. Otherwise the single URL, if there is
			// one, goes to whatever app handles ACTION_VIEW. Either way this activity then finishes.
			if (mHasMultiple) {
				Intent i = new Intent(this, WebViewSelector.class);
				i.putExtra("type", mType);
				i.putExtra("title", getString(R.string.youtube_channels));
				startActivity(i);
			} else if (mURL != null) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(mURL));
				startActivity(i);
			}
			// finish() only schedules the close, so the rest of onCreate still runs.
			this.finish();
		}
		
		// "address" is the starting URL and "refresh" is passed as true; WebViewFragment reads
		// both from its arguments.
		Bundle args = new Bundle();
		args.putString("address", mURL);
		args.putBoolean("refresh", true);
		mBrowser = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);

		// The root is given R.id.root so the transaction below can place the fragment in it.
		FrameLayout root = new FrameLayout(this);
		root.setId(R.id.root);
		setContentView(root);
		
		getSupportFragmentManager().beginTransaction()
				.add(R.id.root, mBrowser)
				.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		action_menu = menu;
		
		// The fragment adds its own items first; mBrowser must already exist from onCreate.
		mBrowser.onCreateOptionsMenu(menu, null);
		
		// Add multiple option if applicable
		if (mHasMultiple) {
			Intent i = new Intent(this, WebViewSelector.class);
			i.putExtra("type", mType);
			
			// For a type other than the three listed, the picker gets an empty title and icon 0.
			String title = "";
			int icon = 0;
			if ("facebook".equals(mType)) {
				title = getString(R.string.facebook_pages);
				icon = R.drawable.ic_facebook;
			} else if ("twitter".equals(mType)) {
				title = getString(R.string.twitter_feeds);
				icon = R.drawable.ic_twitter;
			} else if ("youtube".equals(mType)) {
				title = getString(R.string.youtube_channels);	
				icon = R.drawable.ic_youtube;		
			}
			i.putExtra("title", title);
			i.putExtra("logo", icon);
			
			// The picker intent rides on the item; onOptionsItemSelected launches it for a result.
			menu.add(0, R.id.ab_settings, 0, R.string.change)
					.setIcon(R.drawable.ic_menu_preferences)
					.setIntent(i)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The browser fragment gets first pick, and only items it declines are handled here.
		if (!mBrowser.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case R.id.ab_settings:
				startActivityForResult(item.getIntent(), 0);
				break;
			default:
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// Back first navigates inside the web view, and leaves the activity only when the fragment
		// does not consume it.
		if (mBrowser.onBackPressed() == false) {
			super.onBackPressed();
		}
	}
	
	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Any result code other than RESULT_CANCELED is the _id of the chosen Feed row.
		if (resultCode != RESULT_CANCELED) {
			String query = "SELECT url FROM Feed WHERE _id = " + resultCode;
			Cursor row = DataModel.SelectFromDB(query);
			row.moveToFirst();
			
			// Loading the chosen URL and saving its id as "<type>_selected" makes the next
			// onCreate open the same feed.
			mBrowser.loadWebsite(row.getString(0));
			PLUtil.updateRecent(mType + "_recent", resultCode);
			PLUtil.addSetting(mType + "_selected", resultCode);
		}
	}
}
