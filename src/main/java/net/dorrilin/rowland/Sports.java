/*
 * Tabbed sports screen with up to three tabs: news (a MashFragment), scores and sites (both
 * WebViewFragments). onCreate builds each tab only when its setting and data allow, placing all
 * fragments in one root frame. onTabSelected shows the chosen fragment, hides the others and hands
 * it the single refresh item. Each tab's tag routes the menu actions; the settings item opens a
 * selector whose result either reloads a web fragment or sets needsRefresh. needsRefresh is also
 * set by a broadcast, and onPostResume uses it to reload the news feed.
 */
package net.dorrilin.rowland;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;

import java.util.EnumSet;
import java.util.List;

import net.dorrilin.common.PLFragmentActivity;

import org.holoeverywhere.widget.FrameLayout;

public class Sports extends PLFragmentActivity implements ActionBar.TabListener {
	// Menu Items
	private MenuItem mRefreshMenuItem;
	/**
	 * Its visibility is reset on every tab switch.
	 */
	private MenuItem mSettingsMenuItem;
	/**
	 * Set by the broadcast receiver and by a news selector result, and cleared once onPostResume
	 * reloads the feed.
	 */
	private Boolean needsRefresh = false;

	// Main Fragments
	private MashFragment mMash;
	/**
	 * Null when the scores tab was not built, which is why every use outside its own tab is
	 * null-checked.
	 */
	private WebViewFragment mScores;
	private WebViewFragment mSites;

	/**
	 * These are tab tags, not positions: with news off, scores sits at position 0 but keeps tag 1.
	 */
	private final int NEWS = 0;
	private final int SCORES = 1;
	private final int SITES = 2;

	/**
	 * Marks the news feed for reloading when the sports sources change
	 */
	private BroadcastReceiver sportsChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			needsRefresh = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Registered here and unregistered in onDestroy, so it lives exactly as long as the
		// activity.
		PLUtil.registerReceiver(sportsChangedReceiver, "BROADCAST_SPORTS_CHANGED");

		FrameLayout root = new FrameLayout(this);
		root.setId(R.id.root);
		setContentView(root);

		// One transaction collects all fragment adds. It is committed before any tab is added or
		// selected, so the adds come before the show and hide calls made on tab selection.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		List<ActionBar.Tab> tabs = Lists.newArrayList();
		ActionBar.Tab tab;

		// News tab
		if (PLUtil.getSetting("sports_updates", false)) {
			Bundle args = new Bundle();
			args.putInt("mash", 2);
			args.putBoolean("refresh", false);
			// A re-created activity gets its retained fragment back instead of adding another.
			mMash = (MashFragment) getSupportFragmentManager().findFragmentByTag("mash");
			if (mMash == null) {
				mMash = (MashFragment) Fragment.instantiate(this, MashFragment.class.getName(), args);
				mMash.setRetainInstance(true);
				ft.add(R.id.root, mMash, "mash");
			}
			tab = getSupportActionBar().newTab()
					.setTabListener(this)
					.setText(R.string.news)
					.setTag(NEWS);
			tabs.add(tab);
		}

		// Sports scores tab
		Cursor c;
		// The scores tab exists only when a link id has been saved; -1 skips it entirely.
		int selected = PLUtil.getSetting("sports_scores_selected", -1);
		if (selected != -1) {
			c = DataModel.SelectFromDB("SELECT url FROM CustomLink WHERE _id = " + selected);
			
			// A saved id whose row no longer exists falls back to the first SPORTSCORE link.
			if (c.getCount() == 0) {
				c = DataModel.SelectFromDB("SELECT url FROM CustomLink WHERE type = 'SPORTSCORE' LIMIT 1");
			}
			// If even the fallback finds no row, no scores tab is made.
			if (c.moveToFirst()) {
				Bundle args = new Bundle();
				args.putString("address", c.getString(0));
				args.putBoolean("refresh", false);
				c.close();
				mScores = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("scores");
				if (mScores == null) {
					mScores = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
					mScores.setRetainInstance(true);
					ft.add(R.id.root, mScores, "scores");
				}
				tab = getSupportActionBar().newTab()
						.setTabListener(this)
						.setText(R.string.scores)
						.setTag(SCORES);
				tabs.add(tab);
			}
		}

		// Sports sites tab
		selected = PLUtil.getSetting("sports_sites_selected", -1);
		if (selected != -1) {
			c = DataModel.SelectFromDB("SELECT url FROM CustomLink WHERE _id = " + selected);
			if (c.getCount() == 0) {
				c = DataModel.SelectFromDB("SELECT url FROM CustomLink WHERE type = 'SPORTWEBSITE' LIMIT 1");
			}
			if (c.moveToFirst()) {
				Bundle args = new Bundle();
				args.putString("address", c.getString(0));
				args.putBoolean("refresh", false);
				c.close();
				mSites = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("sites");
				if (mSites == null) {
					mSites = (WebViewFragment) Fragment.instantiate(this, WebViewFragment.class.getName(), args);
					mSites.setRetainInstance(true);
					ft.add(R.id.root, mSites, "sites");
				}
				tab = getSupportActionBar().newTab()
						.setTabListener(this)
						.setText(R.string.sites)
						.setTag(SITES);
				tabs.add(tab);
			}
		}
		
		ft.commit();
		for (ActionBar.Tab t : tabs) {
			getSupportActionBar().addTab(t);
		}
		
		// With no tab at all the screen has nothing to show, so the dialog closes the activity
		// when dismissed.
		if (getSupportActionBar().getTabCount() == 0) {
			PLUtil.getAlertDialogBuilder(this)
					.setTitle(R.string.error)
					.setMessage("An error has occurred. Please try again later.")
					.setNeutralButton(R.string.ok, null)
					.setCancelable(false)
					.show()
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							finish();
						}
					});
		} else if (savedInstanceState != null) {
			// The saved value is a position, which matches because the tabs are rebuilt from the
			// same settings.
			ActionBar.Tab selectedTab = getSupportActionBar().getTabAt(savedInstanceState.getInt("tab"));
			getSupportActionBar().selectTab(selectedTab);
		} else {
			// The first tab in build order (news, scores, sites) is selected by default.
			getSupportActionBar().selectTab(tabs.get(0));
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, pairing with the registration in onCreate.
		PLUtil.unregisterReceiver(sportsChangedReceiver);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the position, not the tag. With news off, for example, scores is at position 0 but
		// has tag 1. With no tab there is nothing to save.
		if (getSupportActionBar().getSelectedTab() != null)
			outState.putInt("tab", getSupportActionBar().getSelectedTab().getPosition());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		action_menu = menu;

		// Refresh
		mRefreshMenuItem = menu.add(0, R.id.ab_refresh, 0, R.string.refresh);
		mRefreshMenuItem.setIcon(R.drawable.ic_menu_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Settings
		mSettingsMenuItem = menu.add(0, R.id.ab_settings, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences);
		mSettingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Only the selected tab's fragment holds the refresh item. onTabSelected moves it on each
		// switch. With no tab, only the error dialog shows.
		if (getSupportActionBar().getSelectedTab() == null)
			return true;
		// Needed on menu re-creation, since the fragment that held the old item must get the new
		// one.
		switch ((Integer) getSupportActionBar().getSelectedTab().getTag()) {
		case NEWS:
			mMash.setRefreshMenuItem(mRefreshMenuItem);
			break;
		case SCORES:
			mScores.setRefreshMenuItem(mRefreshMenuItem);
			break;
		case SITES:
			mSites.setRefreshMenuItem(mRefreshMenuItem);
			break;
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// The selected tab's tag routes both refresh and settings to that tab's fragment or
		// selector.
		final int t = (Integer) getSupportActionBar().getSelectedTab().getTag();
		switch (item.getItemId()) {
		case R.id.ab_refresh:
			if (t == NEWS) {
				result = mMash.onOptionsItemSelected(item);
			} else if (t == SCORES) {
				result = mScores.onOptionsItemSelected(item);
			} else if (t == SITES) {
				result = mSites.onOptionsItemSelected(item);
			}
			break;
		case R.id.ab_settings:
			// The request code records which selector was opened: 0 news, 1 scores, 2 sites,
			// decoded in onActivityResult.
			Intent i = new Intent();
			int requestCode = 0;
			if (t == NEWS) {
				i.setClass(this, SourceSelection.class);
				// An EnumSet is Serializable, which lets it travel as an intent extra.
				i.putExtra("types", EnumSet.of(SourceSelection.SourceType.SPORTS));
				i.putExtra("title", getString(R.string.sports_news));
			} else if (t == SCORES) {
				i.setClass(this, SportsPageSelector.class);
				i.putExtra("type", "SPORTSCORE");
				i.putExtra("title", getString(R.string.sports_scores));
				i.putExtra("logo", R.drawable.ic_sports);
				requestCode = 1;
			} else if (t == SITES) {
				i.setClass(this, SportsPageSelector.class);
				i.putExtra("type", "SPORTWEBSITE");
				i.putExtra("title", getString(R.string.sports_sites));
				i.putExtra("logo", R.drawable.ic_sports);
				requestCode = 2;
			}
			startActivityForResult(i, requestCode);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For scores and sites, any value but RESULT_CANCELED is the chosen CustomLink _id.
		// For news, it only marks the feed for reloading.
		if (resultCode != RESULT_CANCELED) {
			// The news selector returns no link id; its changes only call for reloading the feed.
			if (requestCode == 0) {
				needsRefresh = true;
			} else {
				String type;
				if (requestCode == 1)
					type = "sports_scores";
				else
					type = "sports_sites";

				String query = "SELECT url FROM CustomLink WHERE _id = " + resultCode + ";";
				Cursor row = DataModel.SelectFromDB(query);
				row.moveToFirst();
				
				(requestCode == 1 ? mScores : mSites).loadWebsite(row.getString(0));
				row.close();
				
				PLUtil.updateRecent(type + "_recent", resultCode);
				// Saving the id makes the next onCreate build the tab with this same link.
				PLUtil.addSetting(type + "_selected", resultCode);
			}
		}
	}
	
	@Override
    protected void onPostResume() {
		super.onPostResume();
		// The reload waits until the activity has resumed; mMash is null when the news tab is off.
		if (needsRefresh) {
			if (mMash != null) {
				mMash.loadFeedIDs();
			}
			needsRefresh = false;
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The settings item is always shown on news, but on scores or sites only when several
		// links exist per the "_multiple" setting.
		switch ((Integer) tab.getTag()) {
		case NEWS:
			if (mSettingsMenuItem != null) {
				mSettingsMenuItem.setVisible(true);
			}
			
			ft.show(mMash);
			mMash.setRefreshMenuItem(mRefreshMenuItem);

			if (mScores != null) {
				mScores.setRefreshMenuItem(null);
				ft.hide(mScores);
			}
			if (mSites != null) {
				mSites.setRefreshMenuItem(null);
				ft.hide(mSites);
			}
			break;
		case SCORES:
			if (mSettingsMenuItem != null) {
				mSettingsMenuItem.setVisible(PLUtil.getSetting("sports_scores_multiple", false));
			}
			
			ft.show(mScores);
			mScores.setRefreshMenuItem(mRefreshMenuItem);

			if (mSites != null) {
				mSites.setRefreshMenuItem(null);
				ft.hide(mSites);
			}
			if (mMash != null) {
				mMash.setRefreshMenuItem(null);
				ft.hide(mMash);
			}
			break;
		case SITES:
			if (mSettingsMenuItem != null) {
				mSettingsMenuItem.setVisible(PLUtil.getSetting("sports_sites_multiple", false));
			}
			
			ft.show(mSites);
			mSites.setRefreshMenuItem(mRefreshMenuItem);

			if (mScores != null) {
				mScores.setRefreshMenuItem(null);
				ft.hide(mScores);
			}
			if (mMash != null) {
				mMash.setRefreshMenuItem(null);
				ft.hide(mMash);
			}
			break;
		}

	}

	/**
	 * Nothing to do here, because onTabSelected already hides every fragment but the chosen one.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Reselecting the current tab changes nothing.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
