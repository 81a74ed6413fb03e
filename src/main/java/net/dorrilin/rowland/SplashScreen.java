/*
 * Launch screen that fills in the hooks of SplashScreenBase. setup does a one-time migration per
 * build number: it marks the build as done, copies every typed entry of the "app_settings"
 * preferences into "common", then clears the database. checkNeedsLogin refreshes the anonymous
 * organization info when it can, then reports whether a login is required. The three goTo methods
 * each start the matching next activity.
 */
package net.dorrilin.rowland;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.SplashScreenBase;
import net.dorrilin.common.model.Data;

public class SplashScreen extends SplashScreenBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void setup() {
		// One flag per build, e.g. build 42 gives "build_42", so the migration runs once after
		// each new build.
		final String resetKey = "build_" + PLUtil.getBuildNumber();
		SharedPreferences databaseResetPref = getSharedPreferences("databaseReset", Context.MODE_PRIVATE);
		if (!databaseResetPref.getBoolean(resetKey, false)) {
			// The flag is committed before the work, so later starts of the same build skip the
			// block.
			databaseResetPref.edit().putBoolean(resetKey, true).commit();

			SharedPreferences.Editor newSettings = PLApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE).edit();
			SharedPreferences oldSettings = PLApplication.getContext().getSharedPreferences("app_settings",
					Context.MODE_PRIVATE);

			// Only the five typed cases are copied; any other value type is dropped. Keys already
			// in "common" are overwritten by the old value.
			for (Map.Entry<String, ?> e : oldSettings.getAll().entrySet()) {
				final Object v = e.getValue();
				final String key = e.getKey();
				if (v instanceof Boolean)
					newSettings.putBoolean(key, (Boolean) v);
				else if (v instanceof Float)
					newSettings.putFloat(key, (Float) v);
				else if (v instanceof Integer)
					newSettings.putInt(key, (Integer) v);
				else if (v instanceof Long)
					newSettings.putLong(key, (Long) v);
				else if (v instanceof String)
					newSettings.putString(key, (String) v);
			}

			newSettings.commit();

			// Runs after settings are carried over, so the cleared database refills under the
			// migrated settings.
			DataModel.ClearDatabase();
		}
	}
	
	@Override
	protected Boolean checkNeedsLogin() {
		boolean result = false;

		// Get the org anon info if possible
		if (PLUtil.validateString(PLUtil.getVirtualHost()) && PLUtil.isNetworkOn() 
				&& PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.SCHOOL_INFO)) {
			Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet());
		}

		// Login is required when forced or when public info is disabled, whatever the fetch above
		// returned.
		if (PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled()) {
			result = true;
		}

		return result;
	}

	@Override
	protected void goToLogin() {
		final Intent i = new Intent(this, Login.class);
		// Tells Login to hide its back option, since there is no screen to go back to.
		i.putExtra("hideBack", true);
		startActivity(i);
	}

	@Override
	protected void goToHomeScreen() {
		final Intent i = new Intent(this, HomeScreen.class);
		startActivity(i);
	}

	@Override
	protected void goToChooseDistrict() {
		final Intent i = new Intent(this, ChooseDistrict.class);
		startActivity(i);
	}
}
