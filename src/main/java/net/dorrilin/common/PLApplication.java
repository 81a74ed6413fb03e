package net.dorrilin.common;

import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.holoeverywhere.app.Application;

/**
 * The application: keeps its context for the static helpers and starts the crash reporter.
 */
@ReportsCrashes(formKey = "")
public class PLApplication extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		context = this;
		// Views inflated with this context take the app's light theme, as its screens do.
		setTheme(R.style.Holo_Theme_Light_DarkActionBar);
		super.onCreate();
		ACRA.init(this);
	}

	public static Context getContext() {
		return context;
	}
}
