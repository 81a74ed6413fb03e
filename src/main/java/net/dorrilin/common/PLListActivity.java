/*
 * A base list activity that sets the language before creation, uses the shared list layout, and
 * takes its title from the launching intent. It adds helpers that find views by id: the empty-text
 * setters, a cached empty view, and showLoading, which flips the layout's ViewSwitcher between the
 * loading and content children.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.ListActivity;
import org.holoeverywhere.widget.TextView;

public class PLListActivity extends ListActivity {
	protected Menu action_menu;
	protected TextView empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Languages.setup();
		super.onCreate(savedInstanceState);
		// R.layout.list holds android.R.id.empty and R.id.switcher, and the helpers below look
		// both up.
		setContentView(R.layout.list);
		// The title changes only when the intent carries a "title" extra; otherwise the activity
		// keeps its default title.
		setTitleFromIntent();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Kept in a field so subclasses can reach the menu later; returning true lets the menu
		// show.
		this.action_menu = menu;
		PLUtil.setupActionBarTitle(this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up/home only finishes this activity, so the user goes back to whatever launched it;
			// other ids return false as not handled.
			case android.R.id.home:
				finish();
				return true;
		}

		return false;
	}

	public void setLogo(int resID) {
		this.getSupportActionBar().setLogo(resID);
	}

	public void setTitleFromIntent() {
		if (this.getIntent().hasExtra("title")) {
			this.setTitle(this.getIntent().getStringExtra("title"));
		}
	}

	/**
	 * Set the emptyText if there is an emptyView.
	 * Returns bool whether successful.
	 */
	public boolean setEmptyText(String text) {
		// A missing view (NullPointerException) or one that is not a TextView (ClassCastException)
		// is swallowed and reported as false.
		boolean success = false;
		try {
			((TextView) findViewById(android.R.id.empty)).setText(text);
			success = true;
		}
		catch (Exception e) {}
		return success;
	}

	/**
	 * Copy of the setEmptyText method above for resources.
	 */
	public boolean setEmptyText(int resID) {
		boolean success = false;
		try {
			((TextView) findViewById(android.R.id.empty)).setText(resID);
			success = true;
		} catch (Exception e) {}
		return success;
	}

	public TextView getEmptyView() {
		// Looked up once and cached, so later calls return the same view without searching again.
		if (empty == null) {
			empty = (TextView) findViewById(android.R.id.empty);
			if (empty == null) {
				throw new IllegalStateException(
						"No view found with id android.R.id.empty (@android:id/empty).");
			}
		}
		return empty;
	}

	/**
	 * Show loading view.
	 * @param loading whether loading
	 */
	public void showLoading(boolean loading) {
		// A layout without R.id.switcher gives a NullPointerException, which is rethrown as
		// IllegalStateException.
		try {
			((ViewSwitcher)findViewById(R.id.switcher)).setDisplayedChild(loading ? Constants.CHILD_LOADING : Constants.CHILD_CONTENT);
		} catch (NullPointerException e) {
			throw new IllegalStateException(
					"Can't use showLoading with custom view.", e);
		}
	}

}
