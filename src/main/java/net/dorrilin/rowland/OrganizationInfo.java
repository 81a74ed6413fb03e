/*
 * Extends the shared organization info screen with two staff actions. One opens this app's staff
 * list for the current organization. The other opens the detail screen for the principal whose
 * JSON is stored in the clicked view's tag, and records that person as a recent directory contact.
 */
package net.dorrilin.rowland;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.json.JSONObject;

public class OrganizationInfo extends net.dorrilin.common.OrganizationInfo {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public void viewStaff(View v) {
		
		Intent i = new Intent(this, DirectoryStaffList.class);
		i.putExtra("orgName", org.getName());
		i.putExtra("orgID", org.getId());
		startActivity(i);
	}

	public void viewPrincipal(View v) {
		
		// The clicked view must carry the principal's JSONObject as its tag, or the cast fails.
		JSONObject jPrincipal = (JSONObject) v.getTag();
		
		Intent i = new Intent(this, DirectoryStaffInfo.class);
		i.putExtra("orgName", org.getName());
		i.putExtra("id", jPrincipal.optInt("accountID"));
		i.putExtra("name", jPrincipal.optString("name"));
		i.putExtra("accountTitle", jPrincipal.optString("title"));
		i.putExtra("orgName", org.getName());
		
		// The account ID goes into the recent-staff list before the detail screen opens.
		PLUtil.updateRecent("directory_recent_staff", jPrincipal.optInt("accountID"));
		
		startActivity(i);
	}
}
