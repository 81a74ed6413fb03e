/*
 * Shows a splash screen with the signed-in organization's address, phone and web link. The
 * activity starts a background task that reads these from the local Organization table and asks
 * the server only when the table gives no address line, phone or URL. The task writes the shared
 * fields, then shows each non-empty one on the UI thread. The click handlers read the same fields
 * to open maps, the dialer or the browser, so they only have values once the task has run.
 */
package net.dorrilin.rowland;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import net.dorrilin.common.PLFragmentActivity;

import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrgSplash extends PLFragmentActivity {

	private LoadOrgContactInfoTask loadOrgContactInfoTask;
	/**
	 * These fields are written by the background task and read on the UI thread. address starts
	 * empty because the task appends to it.
	 */
	private String orgName = "", address = "", mapsLocation = null, phone = null, url = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.org_splash);
		
		loadOrgContactInfoTask = new LoadOrgContactInfoTask();
		// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool executor
		// is used to let this task run alongside others.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			loadOrgContactInfoTask.execute();
		else 
			loadOrgContactInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDestroy() {
		// Cancelling keeps onPostExecute from running, so it will not look up views of a destroyed
		// activity.
		if (loadOrgContactInfoTask != null)
			loadOrgContactInfoTask.cancel(true);		
		super.onDestroy();
	}
	
	public void viewAddress(View v) {
		
		// mapsLocation holds the built address plus the organization name in brackets, used as the
		// maps search text.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + mapsLocation));
		startActivity(i);
	}
	
	public void callPhone(View v) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone));
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void viewUrl(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}
	
	public void dismissSplash(View v) {
		finish();
	}
	
	private class LoadOrgContactInfoTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void...unused) {
			
			String addressLine1 = null, addressLine2 = null, city = null, state = null, zip = null;
			// -1 means no login organization is stored, and then the database is not read.
			int loginOrgID = PLUtil.getSetting("login_organization", -1);
			if (loginOrgID != -1) {
				Cursor c = DataModel.SelectFromDB("SELECT addressLine1, addressLine2, city, state, zip, phone, url, name FROM Organization WHERE _id = " +
						loginOrgID);
				// Only the first matching row is read, and a missing row leaves every value null.
				if (c.moveToFirst()) {
					addressLine1 = c.getString(0);
					addressLine2 = c.getString(1);
					city = c.getString(2);
					state = c.getString(3);
					zip = c.getString(4);
					phone = c.getString(5);
					url = c.getString(6);
					orgName = c.getString(7);
				}
			}
			
			// phone and url are fields, so values from the database count here as well. The server
			// is asked only when all three are still null.
			if (addressLine1 == null && phone == null && url == null) {
				// We don't have information on this already, so ask the server
				JSONArray orgs = Api.OrganizationsGet(true, false);
				// optJSONObject returns null for an empty array or a non-object entry, and then
				// all values stay as they were.
				JSONObject root = orgs.optJSONObject(0);
				if (root != null) {
					addressLine1 = root.optString("addressLine1");
					addressLine2 = root.optString("addressLine2");
					city = root.optString("city");
					state = root.optString("state");
					zip = root.optString("postCode");
					
					phone = root.optString("phoneNumber");
					url = root.optString("url");
					orgName = root.optString("name");
				}
			}
			
			// Each address line ends in a newline, so the city line comes out on its own row.
			if (PLUtil.validateString(addressLine1)) {
				address += addressLine1 + "\n";
				if (PLUtil.validateString(addressLine2)) {
					address += addressLine2 + "\n";
				}
			}
			if (PLUtil.validateString(city)) {
				// For example, city "Springfield", state "IL" and zip "62701" add "Springfield, IL
				// 62701", with two spaces before the zip.
				address += city + ", " + state + "  " + zip;
			}
			if (PLUtil.validateString(address)) {
				// For example, "1 Main St\nSpringfield, IL  62701 (Rowland)".
				mapsLocation = address + " (" + orgName + ")";
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param) {
			
			// The progress bar is hidden even when nothing was found.
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			
			// Each view is shown only when PLUtil.validateString accepts its value. Otherwise it
			// keeps its state from the layout.
			if (PLUtil.validateString(address)) {
				TextView addressView = (TextView)findViewById(R.id.address);
				addressView.setText(address);
				addressView.setVisibility(View.VISIBLE);
			}
			
			if (PLUtil.validateString(phone)) {
				TextView phoneView = (TextView)findViewById(R.id.phone);
				phoneView.setText(phone);
				phoneView.setVisibility(View.VISIBLE);
			}
			
			if (PLUtil.validateString(url)) {
				TextView urlView = (TextView)findViewById(R.id.url);
				urlView.setText(url);
				urlView.setVisibility(View.VISIBLE);
			}
		}
	}
}
