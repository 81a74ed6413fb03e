/*
 * Shows the app's about page with its version and build number. Whether the app runs in the K-12
 * market picks the background, the link text and which vendor site the terms and "visit" buttons
 * open.
 */
package net.dorrilin.rowland;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import net.dorrilin.common.PLFragmentActivity;

import org.holoeverywhere.widget.TextView;

public class PLInfo extends PLFragmentActivity {

	/**
	 * Set from PLUtil.isK12Market in onCreate, and read by both link handlers to pick between the
	 * two sites.
	 */
	private boolean isK12 = true;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.pl_info_page);
		
		((org.holoeverywhere.widget.TextView)findViewById(R.id.version)).setText(getString(R.string.version, 
										  PLUtil.getVersionName(), PLUtil.getBuildNumber()));
		
		isK12 = PLUtil.isK12Market();
		
		if (!isK12) {
			
			// Outside the K-12 market, the background and the shown link change to the other
			// vendor's.
			findViewById(R.id.container).setBackgroundResource(R.drawable.mcs_splash);
			((TextView)findViewById(R.id.splash_link)).setText("http://www.org-vendor.example/mobile");
		}
	}
	
	public void viewTermsAndConditions(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(isK12 ? "http://www.k12-vendor.example/terms" : "http://www.org-vendor.example/terms"));
		startActivity(i);
	}
	
	public void visitParentlink(View v) {
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(isK12 ? "http://www.k12-vendor.example/mobile" : "http://www.org-vendor.example/mobile"));
		startActivity(i);
	}
	
	public void dismissSplash(View v) {
		finish();
	}
}
