/*
 * Abstract list screen that searches several directory categories at once. Each keystroke in the
 * action-bar search view restarts a half-second timer. When it fires, the adapters in the adapters
 * map are refiltered with the trimmed term and the view switcher shows its loading child. Only the
 * adapter on screen reports back through onFilterComplete, which switches to the content child.
 * The category spinner lists the map's keys in a fixed order, and picking one calls
 * updateListAdapter; collapsing the search resets every adapter.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.widget.PLSearchView;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public abstract class DirectoryBase extends PLListActivity implements SearchView.OnQueryTextListener,
		MenuItem.OnActionExpandListener, IcsAdapterView.OnItemSelectedListener, Filter.FilterListener {

	/**
	 * Categories a caller may pass in the searchCategories extra; only their count matters here,
	 * deciding whether a category spinner is shown.
	 */
	public enum Type {
		ORGANIZATIONS, STAFF, PARENTS, STUDENTS
	}

	protected Data db;
	protected IcsSpinner searchCategory;
	protected PLSearchView searchView;
	/**
	 * Spinner position reapplied in onResume; while null, onResume leaves the spinner's selection
	 * alone.
	 */
	protected Integer currentCategory;
	protected EnumSet<Type> categories;
	protected boolean isK12 = true, isLoading = false;
	protected ViewSwitcher viewSwitcher;
	protected TextView empty;
	protected String emptyText;
	/**
	 * Keyed by category label: the keys become the spinner entries in setCategoryAdapter, and the
	 * values are all refiltered on each search.
	 */
	protected Map<String, PLArrayAdapter> adapters = Maps.newHashMap();
	/**
	 * Cancelled and replaced on each accepted keystroke, and set back to null once its task runs
	 * on the UI thread.
	 */
	protected Timer fastTypingTimer;
	protected BroadcastReceiver hideLoading = new HideLoadingReceiver();
	protected Toast toast;

	/**
	 * Shown before any search and again after the search view collapses.
	 */
	protected final String defaultEmptyMessage = "At least 2 characters needed for search.";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory);

		empty = (TextView) findViewById(android.R.id.empty);
		empty.setGravity(Gravity.TOP | Gravity.CENTER);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);

		searchCategory = (IcsSpinner) findViewById(R.id.search_category);
		// The layout may have no spinner; on large screens onCreateOptionsMenu puts one in the
		// action bar instead.
		if (searchCategory != null)
			searchCategory.setOnItemSelectedListener(this);

		isK12 = PLUtil.isK12Market();

		// Unchecked cast of the serializable extra; when it is absent the screen searches
		// Organizations and Staff.
		categories = (EnumSet<Type>) getIntent().getSerializableExtra("searchCategories");
		if (categories == null)
			categories = EnumSet.of(Type.ORGANIZATIONS, Type.STAFF);

		// Paired with the unregister in onDestroy, so the receiver is registered only while the
		// activity exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(hideLoading, new IntentFilter("FILTERING_COMPLETE"));

		// Start on the content child so the empty-text hint is visible before any search.
		viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);

		setEmptyText(defaultEmptyMessage);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		searchView = new PLSearchView(getSupportActionBar().getThemedContext());
		searchView.setOnQueryTextListener(this);
		MenuItem searchField = menu.add(0, R.id.menu_search, 0, R.string.search).setActionView(searchView)
				.setOnActionExpandListener(this);
		// Large and xlarge screens keep the search field expanded in the action bar. Smaller
		// screens show it as a collapsible icon and hide the layout spinner when there is at most
		// one category.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// With a single category there is nothing to choose, so no spinner is added to the
			// action bar.
			if (categories.size() > 1) {
				searchCategory = (IcsSpinner) PLUtil.inflate(getSupportActionBar().getThemedContext(),
						R.layout.category_search_view, null);
				searchCategory.setOnItemSelectedListener(this);
				setCategoryAdapter();
				menu.add(0, R.id.category, 0, "").setActionView(searchCategory)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			searchField.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			searchField.expandActionView();
		} else {
			if (categories.size() <= 1)
				searchCategory.setVisibility(View.GONE);
			searchField.setIcon(R.drawable.ic_menu_search).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilt on every start so the spinner reflects the current keys of adapters.
		if (searchCategory != null)
			setCategoryAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved position is restored without animation before updateListAdapter runs, so the
		// adapter it picks matches the spinner.
		if (currentCategory != null && searchCategory != null)
			searchCategory.setSelection(currentCategory, false);
		updateListAdapter();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(hideLoading);
		super.onDestroy();
	}

	/**
	 * The current list adapter must implement AdapterView.OnItemClickListener; otherwise the cast
	 * throws ClassCastException.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		((AdapterView.OnItemClickListener) getListAdapter()).onItemClick(l, v, position, id);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Filtering already happens as the text changes, so a submit only reports the event as
		// handled.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		String searchTerm = s.toString().trim();
		Pattern nonWordCharacters = Pattern.compile("[^\\w\\s]");
		// Anything that is neither a word character nor whitespace, e.g. the apostrophe in o'neil,
		// rejects the query with a toast and leaves the timer and results untouched.
		if (nonWordCharacters.matcher(searchTerm).find()) {
			Toast.makeText(this, "Please use only letters when searching.", Toast.LENGTH_SHORT).show();
		} else {
			// Only the message is chosen here: a one-character term is still sent to the filters,
			// and emptyText is applied once the timer fires.
			if (searchTerm.length() < 2)
				emptyText = "At least 2 characters per word needed for search.";
			else
				emptyText = "No results found";

			// Only the last keystroke within 500 ms triggers a pass, so quickly typing s, m, i
			// runs one search for smi instead of three.
			if (fastTypingTimer != null)
				fastTypingTimer.cancel();

			final String finalSearchTerm = searchTerm;
			fastTypingTimer = new Timer();
			fastTypingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Timer tasks run on a background thread, so views and adapters are touched
					// only inside this UI-thread runnable.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fastTypingTimer = null;

							LocalBroadcastManager.getInstance(DirectoryBase.this).sendBroadcast(
									new Intent("PL_CANCEL_LOADING"));

							// Stays on loading until the visible adapter's filter calls
							// onFilterComplete, or until the branch below finds an account adapter
							// already filtered on this term.
							viewSwitcher.setDisplayedChild(Constants.CHILD_LOADING);
							Adapter current = getListAdapter();
							// Null adapters are skipped. An account adapter whose constraint
							// already equals the term, ignoring case, is not refiltered, and
							// content is shown at once. Only the visible adapter's filter gets
							// this activity as its listener; the rest filter without a callback.
							for (Map.Entry<String, PLArrayAdapter> e : adapters.entrySet()) {
								if (e.getValue() != null) {
									PLFilter f = e.getValue().getFilter();
									if (e.getValue() instanceof AccountAdapterBase
											&& finalSearchTerm.equalsIgnoreCase(f.getCurrentConstraint()))
										viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
									else if (current.equals(e.getValue()))
										f.filter(finalSearchTerm, DirectoryBase.this);
									else
										f.filter(finalSearchTerm);
								}
							}
							empty.setText(emptyText);
						}
					});
				}
			}, 500);
		}
		return true;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Every adapter is reset, not just the visible one, and the default hint returns.
		for (PLArrayAdapter a : adapters.values())
			a.reset();
		setEmptyText(defaultEmptyMessage);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the search view's window token.
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		return true;
	}

	@Override
	public void onItemSelected(IcsAdapterView<?> parent, View v, int position, long id) {
		// The adapter is swapped first. The selected view, when there is one, is tinted black on
		// normal-size screens and white on every other size.
		updateListAdapter();
		if (v != null) {
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
				((TextView) v).setTextColor(android.graphics.Color.BLACK);
			else
				((TextView) v).setTextColor(android.graphics.Color.WHITE);
		}
	}

	@Override
	public void onNothingSelected(IcsAdapterView<?> parent) {
	}

	/**
	 * Called from onResume and after every category selection.
	 */
	protected abstract void updateListAdapter();

	@Override
	public void onFilterComplete(int count) {
		viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
	}

	protected class HideLoadingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	protected void setCategoryAdapter() {
		// This local list of labels hides the categories field inside this method.
		List<String> categories = Lists.newArrayList(adapters.keySet());
		// Labels follow Organizations, Staff, Parents, Students; a label outside that list has
		// index -1 and sorts first, e.g. keys Students and Staff become Staff, Students.
		Collections.sort(categories, new Comparator() {
			List order = Lists.newArrayList("Organizations", "Staff", "Parents", "Students");

			@Override
			public int compare(Object arg0, Object arg1) {
				return Integer.valueOf(order.indexOf(arg0)).compareTo(order.indexOf(arg1));
			}
		});
		searchCategory.setAdapter(new ArrayAdapter(this, R.layout.simple_list_row, categories));
	}

}
