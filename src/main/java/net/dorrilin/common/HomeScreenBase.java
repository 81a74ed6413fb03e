/*
 * Base home screen that hides the action bar's home and up buttons, uses the organization name as
 * its title and shows a no-internet warning when there is no connection.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.dorrilin.rowland.PLInfo;

import org.holoeverywhere.widget.TextView;

public class HomeScreenBase extends PLFragmentActivity {

	protected TextView noInternetWarning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.home_screen_base);
		noInternetWarning = (TextView) findViewById(R.id.no_internet);
		noInternetWarning.setTypeface(PLUtil.getActionbarTitleFont());

		// Outside the K12 market the info view shows the MCS image
		if (!PLUtil.isK12Market())
			((ImageView) findViewById(R.id.pl_info)).setImageResource(R.drawable.mcs_info);
	}

	@Override
	protected void onStart() {
		super.onStart();
		setTitle(PLUtil.getOrgName());
		// Rechecked on every start, so coming back to the screen after a connectivity change
		// updates the warning.
		noInternetWarning.setVisibility(PLUtil.isNetworkOn() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Public and taking a View so a layout can name it as a click handler; it opens PLInfo.
	 */
	public void showParentlinkInfo(View v) {
		Intent intent = new Intent(this, PLInfo.class);
		startActivity(intent);
	}

}
