/*
 * Drives the district chooser under Robolectric against one server rule shared by the class. Each
 * test resets app state, turns on the location feature and follows the launch intent to the
 * chooser. It then types into the search field, reads and taps list rows by their joined texts,
 * and checks what the app stores and which screen it opens. The location tests select the menu
 * item, simulate a GPS fix and check the rows, the error dialog, the toast and the flipper's shown
 * child.
 */
package net.dorrilin.rowland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start and the district chooser: search by name, by location and by host, and the choice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseDistrictTest {
	/**
	 * The chooser reached from the launch intent; it is set again before each test, so no activity
	 * carries over from one test to the next.
	 */
	private Activity chooser;

	/**
	 * A class rule, so one server runs for every test here; the location test stops it and then
	 * restarts it in its finally block.
	 */
	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	@Before
	public void freshStart() throws Exception {
		Host.freshStart();
		// The location feature is set on the package manager before the chooser is started, so the
		// activity sees it from its creation.
		shadowOf(PLApplication.getContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		chooser = Host.follow(Host.start(Host.launchIntent()));
	}

	private void type(String text) throws Exception {
		((EditText) chooser.findViewById(R.id.search_field)).setText(text);
		// The 700 ms real sleep comes before settle(), so delayed work that the text change
		// scheduled is due by the time pending tasks run.
		Thread.sleep(700);
		Host.settle();
	}

	private List<String> rows() {
		List<String> out = new ArrayList<String>();
		ListView list = (ListView) chooser.findViewById(android.R.id.list);
		// The isShown() check in the loop condition yields an empty list while the list is hidden,
		// for example when the empty view shows. Only the list's child views, that is its laid-out
		// rows, are read.
		for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
			// Each row becomes its visible texts joined by " | ", so a name line and a place line
			// give "Name | Place".
			out.add(String.join(" | ", Host.texts(list.getChildAt(i))));
		}
		return out;
	}

	private void tap(String row) throws Exception {
		// Recorded dialogs are cleared first, so dialogTexts() afterwards holds only what this tap
		// opened.
		ShadowDialog.reset();
		// The row is located by its joined text in rows(), so it must be on screen; indexOf gives
		// -1 for a text that is not shown.
		shadowOf((ListView) chooser.findViewById(android.R.id.list)).performItemClick(rows().indexOf(row));
		Host.settle();
	}

	@Test
	public void choosingAFoundDistrictStoresItsInfoAndOpensHome() throws Exception {
		type("ro");
		// Two letters already return results, and the expected list fixes both the rows and their
		// order.
		assertEquals(List.of("Rowland Public Schools | Rowland, NE", "Rowley Independent School District | Rowley, IA"), rows());

		tap("Rowland Public Schools | Rowland, NE");
		// follow() returns the activity that the chooser started; the chooser is then checked to
		// be finishing.
		Activity home = Host.follow(chooser);
		assertTrue(home instanceof HomeScreen);
		assertTrue(chooser.isFinishing());
		assertEquals("rowland.schoolalerts.example", PLUtil.getVirtualHost());
		assertEquals("Rowland Public Schools", home.getTitle().toString());
		assertTrue(PLUtil.isPublicInfoEnabled() && PLUtil.getSetting("googleLogin", false) && PLUtil.getSetting("facebookLogin", false));
	}

	@Test
	public void searchOutcomes() throws Exception {
		type("zz");
		// With no match the list is hidden and the empty view shows its text.
		assertEquals(List.of("No results"), Host.texts(chooser.findViewById(android.R.id.empty)));

		type("ro");
		tap("Rowley Independent School District | Rowley, IA");
		// This district opens the not-subscribed error dialog instead of the home screen.
		assertEquals(List.of(chooser.getString(R.string.not_subscribed_error_district), "OK"), Host.dialogTexts());

		// more districts than the server lists: the last row asks for more letters and is no district
		type("county");
		List<String> rows = rows();
		assertEquals(5, rows.size());
		tap(chooser.getString(R.string.more_matches));
		assertEquals(List.of(), Host.dialogTexts());

		// a district whose schools subscribe on their own opens its schools
		type("harmon");
		tap("Harmon County School District | Harmon, NE");
		assertEquals(List.of("Harmon County High School", "Harmon Middle School", "Elm Creek Elementary School",
				"All other schools in district"), rows());
		tap("Harmon Middle School");
		assertEquals(List.of(chooser.getString(R.string.not_subscribed_error_school), "OK"), Host.dialogTexts());
		chooser.onBackPressed();
		Host.settle();
		// Back from the schools list returns to the search results rather than leaving the
		// chooser.
		assertEquals(List.of("Harmon County School District | Harmon, NE"), rows());
	}

	@Test
	public void typedHostOpensDirectly() throws Exception {
		// The "vh:" prefix makes the typed text a host. The list shows it as the only row, and
		// tapping that row opens home with the host's organization name.
		type("vh:rowland.schoolalerts.example");
		assertEquals(List.of("rowland.schoolalerts.example"), rows());
		tap("rowland.schoolalerts.example");
		assertTrue(Host.follow(chooser) instanceof HomeScreen);
		assertEquals("Rowland Public Schools", PLUtil.getOrgName());
	}

	/**
	 * Selects the location item once on the activity itself and returns the menu, so callers can
	 * read the item's checked state.
	 */
	private Menu toggleLocation() throws Exception {
		Menu menu = Host.menu(chooser);
		((ChooseDistrict) chooser).onOptionsItemSelected(menu.findItem(R.id.menu_local));
		return menu;
	}

	private void locate(double latitude, double longitude) throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// Hands a GPS fix to the shadow LocationManager, then settles so the work that the fix
		// starts has run.
		shadowOf((LocationManager) chooser.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(here);
		Host.settle();
	}

	@Test
	public void locationFindsNearestDistrictsFirst() throws Exception {
		shadowOf((android.app.Application) PLApplication.getContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		toggleLocation();
		locate(40.70, -99.08);
		// The district nearer to the fix is listed first.
		assertEquals(List.of("Harmon County School District | Harmon, NE", "Rowland Public Schools | Rowland, NE"), rows());
	}

	@Test
	public void locationErrorAndTimeoutLeaveAFreshToggle() throws Exception {
		shadowOf((android.app.Application) PLApplication.getContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ViewFlipper flipper = (ViewFlipper) chooser.findViewById(R.id.flipper);
		// The server is down only inside the try block, and the finally block restarts it even
		// when an assertion fails, so the later steps can still reach it.
		StandInServer.stop();
		try {
			Menu menu = toggleLocation();
			locate(41.13, -100.76);
			// A failed lookup shows an error dialog, unchecks the toggle and returns the flipper
			// to its first child.
			assertEquals(List.of("Error", chooser.getString(R.string.location_error), "OK"), Host.dialogTexts());
			assertFalse(menu.findItem(R.id.menu_local).isChecked());
			assertEquals(0, flipper.getDisplayedChild());
		} finally {
			StandInServer.start();
		}
		// With the server back, the same fix lists results again.
		toggleLocation();
		locate(41.13, -100.76);
		assertEquals("Rowland Public Schools | Rowland, NE", rows().get(0));

		toggleLocation();
		Menu menu = toggleLocation();
		// The two selections leave the toggle on with no fix simulated. The real 10.5 s sleep then
		// lets the timed-out lookup's callback run at settle(), which shows the toast and resets
		// the toggle and the flipper.
		Thread.sleep(10500);
		Host.settle();
		assertEquals("Unable to find location.", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		assertFalse(menu.findItem(R.id.menu_local).isChecked());
		assertEquals(0, flipper.getDisplayedChild());
	}
}
