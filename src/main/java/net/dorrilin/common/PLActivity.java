/*
 * Subclasses inherit the up arrow, the title extra and the home handling; action_menu stays null
 * until onCreateOptionsMenu has run, so code reading it earlier sees null.
 */
package net.dorrilin.common;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;

/**
 * Base activity: takes its title from the "title" intent extra and closes when the home button
 * is pressed.
 */
public class PLActivity extends Activity {
	protected Menu action_menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, ahead of any view setup.
		Languages.setup();
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (getIntent().hasExtra("title")) {
			setTitle(getIntent().getStringExtra("title"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		this.action_menu = menu;
		PLUtil.setupActionBarTitle(this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		// Other items return false so callers can handle them.
		return false;
	}
}
