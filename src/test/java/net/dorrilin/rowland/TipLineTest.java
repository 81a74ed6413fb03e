/*
 * Drives the tip line screens through Robolectric against the server that the SERVER rule runs,
 * with each test starting from Host.freshStart(). Most tests open TipLine as a user would, through
 * tipLine(). That helper picks the district, logs in if asked, taps the home screen button and
 * dismisses the 911 notice. The other tests build TipLine, its older twins or the organization
 * chooser directly. Results are checked twice: on screen through dialog and view texts, and on the
 * server through tipOnServer(), which reads the newest "tip " line of StandInServer.log(). Photos
 * come from fromGallery() or from a file the test writes for the camera, and jpeg() makes both.
 */
package net.dorrilin.rowland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.SelectOrganization;
import net.dorrilin.common.Tipline;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * The tip line, opened from its home screen button: the tip with its category, organization and
 * contact details, a photo from the camera or the gallery, the location, and the errors.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TipLineTest {
	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	/**
	 * Runs before each test, so every test begins from the same starting point whatever order
	 * JUnit picks.
	 */
	@Before
	public void fresh() {
		Host.freshStart();
	}

	// ------------------------------------------------------------------ the host's and the user's part

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Walks the log from its end, so when a run has sent several tips the newest one is returned;
	 * gives null when no entry starts with "tip ".
	 */
	static String tipOnServer() throws Exception {
		List<String> log = StandInServer.log();
		for (int i = log.size() - 1; i >= 0; i--) {
			if (log.get(i).startsWith("tip ")) {
				return log.get(i);
			}
		}
		return null;
	}

	/** The tip line as the TIPLINE button opens it, past its 911 notice. */
	static TipLine tipLine(String user, String password) throws Exception {
		Host.district();
		// A null user skips the login, which gives the anonymous tip line most tests here use.
		if (user != null) {
			Host.logIn(user, password);
		}
		HomeScreen home = Host.home();
		Host.click(home, "Tip Line");
		// The button only records a started activity on the home screen's shadow; the test takes
		// that intent and starts TipLine itself.
		TipLine tip = Host.start(shadowOf(home).getNextStartedActivity());
		// The 911 notice must be the first dialog text; pressing OK dismisses it, so callers get
		// the form with no dialog in front.
		assertEquals("If this is an emergency, dial 911.", Host.dialogTexts().get(0));
		Host.press("OK");
		return tip;
	}

	/** The system's media store, which turns the camera's file:// target into a content:// one. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true tells the framework the provider loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The gallery answers with the picture's content URI. */
	static void fromGallery(TipLine tip) throws Exception {
		// The gallery is reached through the action bar item, which is called directly as a menu
		// tap would call it.
		tip.onOptionsItemSelected(Host.menu(tip).findItem(R.id.ab_gallery));
		IntentForResult gallery = shadowOf(tip).getNextStartedActivityForResult();
		// The app wraps its ACTION_GET_CONTENT request in another intent under EXTRA_INTENT, so
		// the inner intent is the one checked.
		Intent get = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
		Uri picked = Uri.parse("content://media/external/images/media/42");
		// Binds a 600x900 JPEG to the picked URI, so reading that URI through the app's content
		// resolver yields a decodable image.
		shadowOf(tip.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(600, 900)));
		// Answers the pending request with RESULT_OK and the picked URI as data, as a gallery app
		// would.
		shadowOf(tip).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Host.settle();
	}

	/**
	 * Makes a solid-colour bitmap of the given size and compresses it as JPEG at quality 90. The
	 * tests use its dimensions and that it decodes, and they match the sent byte count only as a
	 * pattern.
	 */
	static byte[] jpeg(int width, int height) {
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ tests

	@Test
	public void tipWithCategoryOrganizationAndContactDetailsGetsItsReceipt() throws Exception {
		// Logged in, so the contact fields below are filled from mgarcia's account.
		TipLine tip = tipLine("mgarcia", "Rowland2013");
		assertEquals("Tip Line", tip.getTitle().toString());

		// The category dialog lists Bullying first; Vandalism is then picked by its text.
		Host.click(tip, R.id.tip_category);
		assertEquals("Bullying", Host.dialogItems().get(0));
		Host.pick("Vandalism");

		Host.click(tip, R.id.tip_target_organization);
		// The organization button starts the chooser for a result; the test starts that activity
		// itself and later hands its result back.
		IntentForResult choose = shadowOf(tip).getNextStartedActivityForResult();
		Activity chooser = Host.start(choose.intent);
		Menu menu = Host.menu(chooser);
		// The search view is expanded before a query is set; passing false sets the text without
		// submitting it.
		menu.findItem(R.id.menu_search).expandActionView();
		((com.actionbarsherlock.widget.SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("elem", false);
		Host.settle();
		// Three organizations match "elem", and the typed query shows up as the last text on the
		// screen.
		assertEquals("[Elementary School, Prairie View Elementary School, Sandhills Elementary School, elem]", Host.texts(chooser).toString());
		ListView orgs = (ListView) chooser.findViewById(android.R.id.list);
		// Position 2 is the third row, Sandhills Elementary School, whose id 5 appears in the sent
		// tip below.
		orgs.performItemClick(orgs.getChildAt(2), 2, 2);
		// The chooser's own result code and intent are passed back to the tip line's pending
		// request.
		shadowOf(tip).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

		// The contact details come from the account.
		Host.click(tip, R.id.tip_anonymous);
		// The click on tip_anonymous turned anonymity off (the sent tip has anonymous=0), which is
		// what shows these fields.
		assertEquals("Maria Garcia", ((TextView) tip.findViewById(R.id.name)).getText().toString());
		// The phone is shown formatted but sent as bare digits, 3085550142.
		assertEquals("(308) 555-0142", ((TextView) tip.findViewById(R.id.phone)).getText().toString());
		assertEquals("maria.garcia@mail.test", ((TextView) tip.findViewById(R.id.email)).getText().toString());
		// The typed name and email replace the account's, and both the receipt and the sent tip
		// use the typed values.
		type(tip, R.id.name, "José Núñez");
		type(tip, R.id.email, "jose.nunez@mail.test");
		type(tip, R.id.tip_text, "Graffiti on the east wall of the gym");
		Host.click(tip, R.id.tip_submit);

		// The receipt is the second dialog text; the number after RPS- is not fixed, hence the
		// pattern.
		assertTrue(Host.dialogTexts().toString(), Host.dialogTexts().get(1).matches("Thank you, José Núñez\\. Your tip about Vandalism"
				+ " was sent to Sandhills Elementary School\\. Your receipt number is RPS-\\d+\\."));
		assertTrue(tipOnServer(), tipOnServer().contains("{text=Graffiti on the east wall of the gym, category=Vandalism, organizationID=5,"
				+ " anonymous=0, name=José Núñez, phoneNumber=3085550142, emailAddress=jose.nunez@mail.test}"));
		Host.press("OK");
		// Pressing OK on the receipt closes the tip line.
		assertTrue(tip.isFinishing());
	}

	@Test
	public void errorsOfTheFormAndOfTheServerAreShown() throws Exception {
		// No login, so the form starts anonymous with empty contact fields.
		TipLine tip = tipLine(null, null);
		// One click shows the contact fields so they can be typed into.
		Host.click(tip, R.id.tip_anonymous);
		type(tip, R.id.phone, "555-01");
		type(tip, R.id.email, "jose@rowland");
		Host.click(tip, R.id.tip_submit);
		// All three problems come in one dialog, one per line, with the OK button as its second
		// text.
		assertEquals("[Please enter a description.\nPlease enter a valid phone number.\nPlease enter a valid email address., OK]",
				Host.dialogTexts().toString());
		Host.press("OK");

		// Blanks pass the form, and the server turns the tip down.
		type(tip, R.id.phone, "1 (402) 555-0142");
		type(tip, R.id.email, "");
		// Whitespace-only text passes the form check, unlike the empty text above.
		type(tip, R.id.tip_text, "   ");
		Host.click(tip, R.id.tip_submit);
		assertEquals("[Your tip could not be sent. Please try again later., OK]", Host.dialogTexts().toString());
		Host.press("OK");
		// After a refused tip the form stays open so the tip can be sent again.
		assertFalse(tip.isFinishing());
	}

	/** No organization is stored yet (the home screen has not stored the district's) and none is picked. */
	@Test
	public void tipWithoutAnOrganizationGetsTheServersAnswer() throws Exception {
		Host.district();
		// Starting TipLine directly with only a title bypasses the home screen, so no organization
		// is stored.
		TipLine tip = Host.start(new Intent(PLApplication.getContext(), TipLine.class).putExtra("title", "Tip Line"));
		// The 911 notice still comes first and is dismissed here.
		Host.press("OK");
		assertEquals("No organization selected", ((TextView) tip.findViewById(R.id.organization)).getText().toString());
		type(tip, R.id.tip_text, "Graffiti on the east wall of the gym");
		Host.click(tip, R.id.tip_submit);
		// The refusal reads the same as the other server refusal in this class.
		assertEquals("[Your tip could not be sent. Please try again later., OK]", Host.dialogTexts().toString());
	}

	/** The user types in the search while the organizations are still loading. */
	@Test
	public void searchTypedWhileTheOrganizationsLoad() throws Exception {
		Host.district();
		// A task waiting on the latch occupies AsyncTask's serial executor, which runs one task at
		// a time. Any AsyncTask the chooser queues there waits until countDown().
		CountDownLatch loading = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				loading.await();
			} catch (InterruptedException e) {
			}
		});
		// setup() runs create, start, postCreate and resume and makes the activity visible, so its
		// menu exists.
		Activity chooser = Robolectric.buildActivity(TipLineOrgChooser.class, new Intent(PLApplication.getContext(), TipLineOrgChooser.class)).setup().get();
		Menu menu = Host.menu(chooser);
		menu.findItem(R.id.menu_search).expandActionView();
		((com.actionbarsherlock.widget.SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("elem", false);
		// The query is typed and the search closed while the list's load is still held back.
		menu.findItem(R.id.menu_search).collapseActionView();
		loading.countDown();
		Host.settle();
		// Rowland High School does not match "elem", so this shows the query was no longer applied
		// once the list arrived after the search closed.
		assertTrue(Host.texts(chooser).toString(), Host.texts(chooser).containsAll(List.of("Rowland High School", "Prairie View Elementary School")));
	}

	@Test
	public void photoFromTheGalleryOrTheCameraIsShownAndSent() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Reports a camera to the package manager before the tip line opens.
		shadowOf(PLApplication.getContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		TipLine tip = tipLine(null, null);
		ImageView snapshot = (ImageView) tip.findViewById(R.id.tip_snapshot);

		fromGallery(tip);
		assertEquals(View.VISIBLE, snapshot.getVisibility());
		// The gallery photo becomes the visible snapshot.
		assertNotNull(snapshot.getDrawable());
		snapshot.performClick();
		// Tapping the snapshot offers these two items, in this order.
		assertEquals("[View Photo, Remove Photo]", Host.dialogItems().toString());
		Host.pick("Remove Photo");
		assertEquals(View.GONE, snapshot.getVisibility());

		// The camera writes its photo where the app asked.
		tip.onOptionsItemSelected(Host.menu(tip).findItem(R.id.ab_camera));
		IntentForResult camera = shadowOf(tip).getNextStartedActivityForResult();
		// The camera request is a plain ACTION_IMAGE_CAPTURE started for a result.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// FileOutputStream creates no folders, so this write depends on the ParentLink folder
		// already existing once the camera was asked for.
		File photo = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "ParentLink/photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write(jpeg(1600, 1200));
		}
		// The camera answers RESULT_OK with no data, so the photo can only come from the file the
		// test wrote.
		shadowOf(tip).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Host.settle();
		assertEquals(View.VISIBLE, snapshot.getVisibility());
		snapshot.performClick();
		Host.pick("View Photo");
		Intent view = shadowOf(tip).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + Uri.fromFile(photo) + " image/*", view.getAction() + " " + view.getData() + " " + view.getType());

		type(tip, R.id.tip_text, "Broken glass by the bleachers");
		Host.click(tip, R.id.tip_submit);
		// No category was picked, so the tip is about Bullying, the first category; with no login
		// it is anonymous.
		assertTrue(Host.dialogTexts().get(1), Host.dialogTexts().get(1).contains("anonymous tip about Bullying with a photo was sent"));
		// The photo part is logged with its file name, type and byte count, and it ends the tip's
		// map.
		assertTrue(tipOnServer(), tipOnServer().matches(".*photo=photo \\(application/octet-stream, \\d+ bytes\\)\\}"));
	}

	@Test
	public void tipAndPhotoAreKeptWhenTheTipLineIsLeft() throws Exception {
		Host.district();
		HomeScreen home = Host.home();
		Host.click(home, "Tip Line");
		Intent open = shadowOf(home).getNextStartedActivity();
		// A controller is kept so this first instance can be taken through pause, stop and
		// destroy.
		ActivityController<TipLine> left = Robolectric.buildActivity(TipLine.class, open).setup();
		Host.settle();
		Host.press("OK");
		fromGallery(left.get());
		type(left.get(), R.id.tip_text, "The side gate is left open");
		// Leaving the screen; the text and photo must outlive this instance.
		left.pause().stop().destroy();

		// A new TipLine built from the same intent must show the earlier text and photo again.
		TipLine tip = Host.start(open);
		assertEquals("The side gate is left open", ((TextView) tip.findViewById(R.id.tip_text)).getText().toString());
		ImageView snapshot = (ImageView) tip.findViewById(R.id.tip_snapshot);
		assertEquals(View.VISIBLE, snapshot.getVisibility());
		assertNotNull(snapshot.getDrawable());
	}

	@Test
	public void locationIsShownAndSent() throws Exception {
		TipLine tip = tipLine(null, null);
		// The shadow of the activity's LocationManager lets the test enable GPS and feed it fixes.
		LocationManager lm = (LocationManager) tip.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Turning location on shows a searching message until a fix arrives.
		Host.click(tip, R.id.tip_location);
		assertTrue(Host.texts(tip).contains("Searching for your location…"));

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.2565);
		here.setLongitude(-98.4551);
		// The fix is stamped with the current time.
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		Host.settle();
		// Once the fix arrives, the map link replaces the searching message.
		assertTrue(Host.texts(tip).contains("View map"));
		assertFalse(Host.texts(tip).contains("Searching for your location…"));

		type(tip, R.id.tip_text, "A car keeps idling by the playground");
		Host.click(tip, R.id.tip_submit);
		// The tip ends with anonymous=1 followed by the fix's coordinates.
		assertTrue(tipOnServer(), tipOnServer().endsWith("anonymous=1, latitude=41.2565, longitude=-98.4551}"));
	}

	@Test
	public void locationSearchGivesUpAfterTenSecondsUnlessTurnedOff() throws Exception {
		TipLine tip = tipLine(null, null);
		// No provider is enabled in this test, so no fix can arrive.
		Checkable location = (Checkable) tip.findViewById(R.id.tip_location);
		Host.click(tip, R.id.tip_location);
		// The first click starts the search and the second turns it off again.
		Host.click(tip, R.id.tip_location);
		// Sleeps 10.5 seconds of wall time, just past the ten-second limit.
		Thread.sleep(10500);
		Host.settle();
		// A search that was turned off gives no failure toast.
		assertNull(ShadowToast.getLatestToast());

		Host.click(tip, R.id.tip_location);
		// A third click turns the search on again.
		assertTrue(location.isChecked());
		Thread.sleep(10500);
		Host.settle();
		assertEquals("Unable to find location.", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		// After the failure toast, the toggle is unchecked and the searching message is gone.
		assertFalse(location.isChecked());
		assertFalse(Host.texts(tip).contains("Searching for your location…"));
	}

	/** The tip line's older twin: its toggles, the map link and leaving the screen. */
	@Test
	public void olderTipLineTogglesShowsTheMapAgainOpensItAndStopsLocationWhenLeft() throws Exception {
		Host.district();
		// The older Tipline is given the ORMLite data class under "ormClass".
		ActivityController<Tipline> left = Robolectric.buildActivity(Tipline.class,
				new Intent(PLApplication.getContext(), Tipline.class).putExtra("ormClass", DataModel.class)).setup();
		Tipline tip = left.get();
		// In this twin, a click checks tip_anonymous and hides the tipper fields.
		Host.click(tip, R.id.tip_anonymous);
		assertTrue(((Checkable) tip.findViewById(R.id.tip_anonymous)).isChecked());
		assertEquals(View.GONE, tip.findViewById(R.id.tip_tipper).getVisibility());
		LocationManager lm = (LocationManager) tip.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TextView map = (TextView) tip.findViewById(R.id.viewMap);
		Host.click(tip, R.id.tip_location);
		Host.click(tip, R.id.tip_location);
		// On then off hides the map link; turning it on again shows the link before any fix has
		// arrived.
		assertEquals(View.GONE, map.getVisibility());
		Host.click(tip, R.id.tip_location);
		assertEquals(View.VISIBLE, map.getVisibility());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.2565);
		here.setLongitude(-98.4551);
		shadowOf(lm).simulateLocation(here);
		Host.settle();
		// viewMap is called directly with the link view, and the geo URI carries the fix at zoom
		// 2.
		tip.viewMap(map);
		assertEquals("geo:41.2565,-98.4551?q=41.2565,-98.4551&z=2", shadowOf(tip).getNextStartedActivity().getDataString());

		left.pause().stop().destroy();
		// After destroy, no GPS location requests remain.
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		// the twin keeps the database helper that it took
		OpenHelperManager.releaseHelper();
	}

	/** The organization chooser's older twin: typing before its list has loaded, then a pick. */
	@Test
	public void olderOrganizationChooserTakesTypingBeforeItsListAndReturnsThePick() throws Exception {
		Host.district();
		// Refreshes the stored home screen data before the chooser is built.
		Host.refreshHomeScreenData();
		SelectOrganization chooser;
		// OpenHelperManager's static helper methods synchronize on the class, so holding its
		// monitor keeps the background load from getting the helper until this block ends.
		synchronized (OpenHelperManager.class) {
			// the list's background load waits for the database helper until the text is typed
			chooser = Robolectric.buildActivity(SelectOrganization.class).setup().get();
			((TextView) Host.menu(chooser).findItem(R.id.menu_search).getActionView()).setText("sand");
		}
		// The load can run once the block ends; settling waits for it.
		Host.settle();
		// as Android's Filter hands the typed text on: as a String (the host's hands on the Editable)
		((Filterable) chooser.getListAdapter()).getFilter().filter("elem");
		// The adapter's filter now gets "elem" in place of "sand", which leaves the three
		// elementary schools.
		Host.settle();
		assertTrue(Host.texts(chooser).toString(), Host.texts(chooser).containsAll(List.of("Elementary School",
				"Prairie View Elementary School", "Sandhills Elementary School")));
		assertFalse(Host.texts(chooser).contains("Rowland High School"));

		ListView orgs = (ListView) chooser.findViewById(android.R.id.list);
		// The row is found by its text, because filtering changes which position each school has.
		int sandhills = Host.texts(orgs).indexOf("Sandhills Elementary School");
		orgs.performItemClick(orgs.getChildAt(sandhills), sandhills, sandhills);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The pick comes back as a name and an "_id" extra; Sandhills is id 5, the same id the
		// newer chooser's tip carries.
		assertEquals("Sandhills Elementary School", shadowOf(chooser).getResultIntent().getStringExtra("name"));
		assertEquals(5, shadowOf(chooser).getResultIntent().getIntExtra("_id", 0));
	}
}
