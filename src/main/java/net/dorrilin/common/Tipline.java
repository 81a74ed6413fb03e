/*
 * Screen for composing a tip or request. It opens the ORM helper whose class arrives in the
 * launching intent, inflates the form, and collects a category, an optional location, an attached
 * image and a target organization. Turning the location toggle on registers the activity as a
 * listener on each enabled provider and starts a 10-second timeout on a scheduled executor. A fix
 * cancels that timeout, while the timeout, turning the toggle off or onDestroy stops the updates.
 * The category dialog stores its pick in selectedCategory and a setting, and the photo dialog
 * views or clears image.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dorrilin.common.model.Data;

import org.holoeverywhere.widget.CheckedTextView;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class Tipline extends PLFragmentActivity implements LocationListener {

	/**
	 * Request codes passed to startActivityForResult so results can be told apart; the
	 * organization picker uses RC_ORGANIZATION.
	 */
	protected final int RC_ORGANIZATION = 0;
	protected final int RC_CAMERA = 1;
	protected final int RC_GALLERY = 2;

	protected CheckedTextView anonymousToggle;
	protected TextView categoryField;
	protected List<String> categories;
	protected CheckedTextView locationToggle;
	protected ImageView attachedImage;
	protected EditText tipField;
	protected EditText nameField;
	protected EditText phoneField;
	protected EditText emailField;
	protected TextView targetOrganization;
	protected TextView showMap;
	protected ViewGroup userInfo;
	/**
	 * Latest fix from any provider; it is null until onLocationChanged first runs, which is also
	 * when the map link becomes clickable for viewMap.
	 */
	protected Location currentLocation;
	protected Data db;
	protected Uri image;
	/**
	 * Handle for the pending 10-second location timeout; it is null until the location toggle is
	 * first turned on and is replaced on each later turn-on.
	 */
	protected ScheduledFuture<?> cancelFindLocation;
	protected LocationTimeoutTask locationTimeout;
	protected String selectedCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry the helper class under "ormClass"; getHelper opens that
		// helper for this activity, and it is kept in db.
		@SuppressWarnings("unchecked")
		Class<? extends Data> ormClass = (Class<? extends Data>) getIntent()
				.getSerializableExtra("ormClass");
		db = OpenHelperManager.getHelper(this, ormClass);

		setContentView(R.layout.tipline);
		// Outside the K-12 market the text field asks for a request, and the organization row and
		// its divider are hidden.
		if (!PLUtil.isK12Market()) {
			((EditText) findViewById(R.id.tip_text)).setHint(getString(R.string.Enter_request_here));
			findViewById(R.id.tip_target_organization).setVisibility(View.GONE);
			findViewById(R.id.tip_target_organization_divider).setVisibility(
					View.GONE);
		}

		categoryField = (TextView) findViewById(R.id.category);
		targetOrganization = (TextView) findViewById(R.id.organization);
		showMap = (TextView) findViewById(R.id.viewMap);
		tipField = (EditText) findViewById(R.id.tip_text);
		nameField = (EditText) findViewById(R.id.name);
		phoneField = (EditText) findViewById(R.id.phone);
		emailField = (EditText) findViewById(R.id.email);
		attachedImage = (ImageView) findViewById(R.id.tip_snapshot);
		anonymousToggle = (CheckedTextView) findViewById(R.id.tip_anonymous);
		locationToggle = (CheckedTextView) findViewById(R.id.tip_location);
		userInfo = (ViewGroup) findViewById(R.id.tip_tipper);
	}

	@Override
	protected void onDestroy() {
		// Location updates and a pending timeout must not outlive the screen.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		if (cancelFindLocation != null) {
			cancelFindLocation.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		// The first fix makes the map link clickable and cancels the 10-second timeout, so the
		// "Unable to find location." toast is not shown. Listening continues after this. Only
		// turning the toggle off, the timeout task or onDestroy removes the updates.
		currentLocation = location;
		showMap.setClickable(true);
		showMap.setText(R.string.view_map);
		cancelFindLocation.cancel(true);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	public void selectCategory(View v) {
		// Lists categories in a dialog, so categories must be filled before this is called; a pick
		// is shown in the field and saved under "tipline_category", while cancel keeps the
		// previous choice.
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(getString(R.string.category))
				.setItems(categories.toArray(new String[0]),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								selectedCategory = categories.get(item);
								categoryField.setText(selectedCategory);
								PLUtil.addSetting("tipline_category",
										selectedCategory);
							}
						})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	public void viewMap(View v) {
		// %s prints each double in its default text form, so latitude 40.5 and longitude -74.0
		// give "geo:40.5,-74.0?q=40.5,-74.0&z=2" below, with this maps URL as the fallback.
		String loc = String.format("http://maps.google.com/maps?q=%1$s,%2$s",
				currentLocation.getLatitude(), currentLocation.getLongitude());
		try {
			String uri = String.format("geo:%1$s,%2$s?q=%1$s,%2$s&z=2",
					currentLocation.getLatitude(), currentLocation.getLongitude());
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (Exception e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(loc)));
		}
	}

	/**
	 * Flips the toggle (a CheckedTextView does not check itself when tapped), then shows the
	 * tipper's name, phone and email fields when it is unchecked, and hides them when it is checked.
	 */
	public void toggleAnonymous(View v) {
		anonymousToggle.toggle();
		if (!anonymousToggle.isChecked()) {
			userInfo.setVisibility(View.VISIBLE);
		} else {
			userInfo.setVisibility(View.GONE);
		}
	}

	public void toggleLocation(View v) {
		// A CheckedTextView does not check itself when tapped.
		locationToggle.toggle();
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationToggle.isChecked()) {
			// getProviders(true) returns only enabled providers; a minimum time and distance of 0
			// ask each provider for updates as often as it gives them.
			for (String provider : lm.getProviders(true)) {
				lm.requestLocationUpdates(provider, 0, 0, this);
			}

			showMap.setText(R.string.searching);
			showMap.setClickable(false);
			showMap.setVisibility(View.VISIBLE);
			// Cancelling the earlier timeout keeps a stale one from unchecking the toggle after it
			// has been turned on again.
			if (cancelFindLocation != null) {
				cancelFindLocation.cancel(true);
			}
			// Each turn-on makes a new one-thread scheduler, which runs the task as a plain
			// Runnable after 10 seconds unless it is cancelled first.
			cancelFindLocation = Executors.newScheduledThreadPool(1).schedule(
					locationTimeout = new LocationTimeoutTask(), 10,
					TimeUnit.SECONDS);
		} else {
			showMap.setVisibility(View.GONE);
			lm.removeUpdates(this);
		}
	}

	/**
	 * Runs on the scheduler thread, so it posts its work to the UI thread where the views can be
	 * changed; there it undoes toggleLocation by unchecking the toggle, hiding the link and
	 * removing updates.
	 */
	protected class LocationTimeoutTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(Tipline.this, "Unable to find location.",
							Toast.LENGTH_SHORT).show();
					locationToggle.setChecked(false);
					showMap.setVisibility(View.GONE);
					LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					lm.removeUpdates(Tipline.this);
				}
			});
		}

	}

	public void attachedImageOptions(View v) {
		// Item 0 opens the attached photo full screen, passing image under "URI_KEY"; item 1 hides
		// the preview and clears image.
		String items[] = { getString(R.string.View_Photo),
				getString(R.string.Remove_Photo) };
		PLUtil.getAlertDialogBuilder(this)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							Intent i = new Intent(Tipline.this,
									FullScreenImage.class);
							i.putExtra("URI_KEY", image);
							startActivity(i);
						} else {
							attachedImage.setVisibility(View.GONE);
							image = null;
						}
					}
				}).show();
	}

	public void selectOrganization(View v) {
		Intent i = new Intent(Tipline.this, SelectOrganization.class);
		// The picker's title names a school in the K-12 market and organizations otherwise; its
		// result comes back with RC_ORGANIZATION.
		i.putExtra("title",
				PLUtil.isK12Market() ? getString(R.string.school)
						: getString(R.string.organizations));
		startActivityForResult(i, RC_ORGANIZATION);
	}
}
