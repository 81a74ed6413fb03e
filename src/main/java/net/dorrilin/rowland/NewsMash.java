/*
 * Hosts one MashFragment for the news mash inside a root LinearLayout built in code. Menu creation
 * and item selection go to the fragment first, and a settings item opens SourceSelection limited
 * to news sources. A receiver registered for "BROADCAST_NEWS_CHANGED" only sets a flag; the
 * fragment reloads its feed IDs in onPostResume, and the receiver is unregistered in onDestroy.
 */
package net.dorrilin.rowland;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.EnumSet;

import net.dorrilin.common.PLFragmentActivity;

import org.holoeverywhere.widget.LinearLayout;

public class NewsMash extends PLFragmentActivity {

	private MashFragment fragment;
	/**
	 * Set by the receiver and cleared on the next onPostResume, so several broadcasts lead to a
	 * single reload.
	 */
	private boolean needsRefresh = false;
	/**
	 * Request code sent with the settings intent.
	 */
	private final int SETTINGS = 123;

	private BroadcastReceiver newsChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			needsRefresh = true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		// The id lets the fragment transaction below place the fragment into this layout.
		root.setId(R.id.root);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(root);

		Bundle args = new Bundle();
		args.putInt("mash", Constants.MASH_ID_NEWS);
		fragment = new MashFragment();
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commit();

		PLUtil.registerReceiver(newsChangedReceiver, "BROADCAST_NEWS_CHANGED");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		action_menu = menu;
		// The fragment adds its own items directly; it is given a null inflater.
		fragment.onCreateOptionsMenu(menu, null);

		Intent settingsIntent = new Intent(this, SourceSelection.class);
		settingsIntent.putExtra("types", EnumSet.of(SourceSelection.SourceType.NEWS));
		settingsIntent.putExtra("title", getString(R.string.setup_news));
		menu.add(0, R.id.ab_settings, 0, R.string.Settings)	.setIcon(R.drawable.ic_menu_preferences)		 .setIntent(settingsIntent).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (needsRefresh){
			needsRefresh = false;
			fragment.loadFeedIDs();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

		// The activity handles an item only if the fragment returns false for it.
		if (!fragment.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
				case R.id.ab_settings:
					startActivityForResult(item.getIntent(), SETTINGS);
					break;
				default:
					retval = super.onOptionsItemSelected(item);
			}
		}

        return retval;
	}

	@Override
	protected void onDestroy() {
		PLUtil.unregisterReceiver(newsChangedReceiver);
		super.onDestroy();
	}
}
