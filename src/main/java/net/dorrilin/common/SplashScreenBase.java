/*
 * An abstract splash activity that shows a full-screen image chosen by market, then runs a startup
 * sequence after resume. Inside a Runnable passed to PLUtil.execute, it calls the subclass's
 * setup, may check once whether this app version is deprecated, and then routes to one of the
 * subclass's three navigation hooks. It finishes after routing. Dialogs are posted back with
 * runOnUiThread, and their buttons finish the activity.
 */
package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Default Splash Screen skeleton.
 */
 public abstract class SplashScreenBase extends PLActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView iv = new ImageView(this);
		iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		// The K12 market gets the launch image; any other market gets mcs_splash.
		if (PLUtil.isK12Market()) {
			iv.setImageResource(R.drawable.launch);
		} else {
			iv.setImageResource(R.drawable.mcs_splash);
		}
		setContentView(iv);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		PLUtil.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					setup();

					// Computed once and used both to gate the deprecation check and for routing
					// below.
					boolean validVhost = PLUtil.validateString(PLUtil.getVirtualHost());
					// The deprecation check runs only with a valid virtual host, an active network
					// and a stale DEPRECATED timestamp. The timestamp is updated before the Api
					// call, so the call is not repeated until it goes stale again.
					if (validVhost && PLUtil.isNetworkOn() &&
							PLUtil.isResourceStale(PLUtil.Resource.DEPRECATED)) {
						PLUtil.setUpdatedTime(PLUtil.Resource.DEPRECATED);
						if (Api.Deprecated()) {
							runOnUiThread(new Runnable() {
									@Override
									public void run() {
										PLUtil.getAlertDialogBuilder(SplashScreenBase.this).
											setTitle("Obsolete Version")
										.setMessage("This version of the app is obsolete and has been replaced. Please update your app.")
										.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
												}
											}).setPositiveButton("Play Store", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													startActivity(new Intent("android.intent.action.VIEW",
															Uri.parse("market://details?id=" + getPackageName())));
												} catch (ActivityNotFoundException e) {
													startActivity(new Intent("android.intent.action.VIEW",
															Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
												}
												finish();
											}
										}).show();
									}
								});
							// Returning skips routing and the finish below; the dialog's buttons
							// finish the activity instead.
							return;
						}
					}

					boolean login = PLUtil.isLoggedIn();
					Boolean needslogin = checkNeedsLogin();
					// A null from checkNeedsLogin means the check failed, so an error dialog is
					// shown and OK finishes the activity.
					if (needslogin == null) {
						runOnUiThread(new Runnable() {
								@Override
								public void run() {
									PLUtil.getAlertDialogBuilder(SplashScreenBase.this).
									setTitle(R.string.error).setMessage(getString(R.string.error_occurred)).
									setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									}).
									show();
								}
							});
						return;
					} else {
						// Without a valid host the user always goes to choose a district, whatever
						// the login state; otherwise, for example, needslogin true and login false
						// leads to goToLogin, and any other combination goes home.
						if (!validVhost) {
							goToChooseDistrict();
						} else {
							if (needslogin && !login) {
								goToLogin();
							} else {
								goToHomeScreen();
							}
						}
					}
					// Reached only after one of the three navigation calls; the error and
					// deprecation paths return earlier.
					finish();
				}
			});
	}

	/**
	 * Called inside the posted Runnable, before any validation or routing.
	 */
	protected abstract void setup();

	/**
	 * Return null to signal a failed check, which shows the error dialog and stops routing.
	 */
	protected abstract Boolean checkNeedsLogin();
	protected abstract void goToChooseDistrict();
	protected abstract void goToLogin();
	protected abstract void goToHomeScreen();
}
