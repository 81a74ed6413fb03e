/*
 * Shows the device's Google accounts in a list, followed by one extra "other" row built from a
 * string resource, and returns the user's pick to the calling activity. A tapped account is
 * returned with RESULT_OK and an "account" extra. Tapping the final row returns result code 1
 * instead, and the activity finishes either way. If a request with code 1 comes back with
 * RESULT_OK, its data is copied into this activity's own result.
 */
package net.dorrilin.rowland;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;

import java.util.List;

import net.dorrilin.common.PLListActivity;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class GoogleAccountChooser extends PLListActivity {

	private static final int REQUEST_CODE_ADD_ACCOUNT = 1;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.google_account_chooser);

		// The array from AccountManager is copied into a mutable list so the placeholder can be
		// appended. With no Google accounts, the list holds only the placeholder.
		final List<Account> accounts = Lists.newArrayList(AccountManager.get(this).getAccountsByType("com.google"));
		accounts.add(new Account(getString(R.string.other), "com.google"));
		final ArrayAdapter<Account> adapter = new GoogleAccountAdapter(accounts);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// The placeholder is always appended last, so index count minus one identifies it. For
		// example, with two accounts the list has three rows and the "other" row is at position 2.
		if (position == l.getCount() - 1) {
			// The last row is "other": tell the caller that a new account should be added.
			setResult(REQUEST_CODE_ADD_ACCOUNT);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("account", (Account) l.getItemAtPosition(position)));
		}
		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_CODE_ADD_ACCOUNT && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
		}
	}

	private class GoogleAccountAdapter extends ArrayAdapter<Account> {
		public GoogleAccountAdapter(final List<Account> accounts) {
			super(GoogleAccountChooser.this, R.layout.google_account_row, accounts);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				// A new row is inflated only when no recycled view is offered. The cast below
				// requires the row layout's root to be a TextView.
				convertView = PLUtil.GetInflater().inflate(R.layout.google_account_row, parent, false);
			}
			((TextView) convertView).setText(getItem(position).name);
			return convertView;
		}
	}
}
