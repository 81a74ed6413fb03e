/*
 * An account list adapter whose item click opens DirectoryStaffInfo for the tapped row and adds
 * the id to the "directory_recent_staff" recent list. Each item is a ContentValues row whose name,
 * title and organisation name travel in the intent alongside the id.
 */
package net.dorrilin.rowland;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import net.dorrilin.common.AccountAdapterBase;
import net.dorrilin.common.model.Account;

import org.holoeverywhere.app.Activity;

public class AccountListAdapter extends AccountAdapterBase<String,Account> {

	public AccountListAdapter(Activity a, List rows, String apiCategory) {
		super(a, rows, apiCategory);
	}

	public AccountListAdapter(Activity a, String apiCategory, int flagServerFilter, boolean publicDirectory) {
		super(a, apiCategory, flagServerFilter, publicDirectory);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		ContentValues cv = (ContentValues)getItem(index);
		Intent i = new Intent(getContext(), DirectoryStaffInfo.class);
		// The list's id argument, not a field of the row, becomes the account id, narrowed to int.
		i.putExtra("id", (int)id);
		i.putExtra("name", cv.getAsString("name"));
		i.putExtra("accountTitle", cv.getAsString("title"));
		i.putExtra("orgName", cv.getAsString("orgName"));
		context.startActivity(i);
		PLUtil.updateRecent("directory_recent_staff", (int)id);
	}
}
