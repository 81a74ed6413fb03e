/*
 * Tests the home screen activity under Robolectric by starting it through Host, then walking its
 * ViewPager to read each page's visible button labels, and clicking buttons, menu items and
 * broadcasts to check which activity, service call or view each one produces. Each test starts
 * from cleared settings and an empty database with the sample district chosen. The server runs
 * once for the whole class, and its request log shows what the app sent. Host.settle must follow
 * any broadcast or click whose effect runs in the background, or the assertions read the screen
 * too early.
 */
package net.dorrilin.rowland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.model.Organization;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The home screen: its pages of buttons and top stories, what each button opens, the log-in,
 * log-out and change-district broadcasts, and the push registration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {
	/**
	 * The labels an anonymous user sees, in screen order, 14 in all. Slices are taken by index:
	 * subList(3, 12) is the nine from "Sports" through "Lunch Menu", and subList(12, 14) is the
	 * last two.
	 */
	private static final List<String> ANONYMOUS = List.of("News", "Inbox", "Calendar", "Sports", "Tip Line", "Directory", "Resources",
			"Superintendent", "Facebook", "Twitter", "YouTube", "Lunch Menu", "Log In", "Settings");

	/**
	 * Started once before any test of the class, so the log the push test reads also holds
	 * requests from earlier tests; it checks with contains, not equality.
	 */
	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	/** A district chosen as ChooseDistrict does, which then opens the home screen. */
	@Before
	public void district() {
		// Must run before Host.district, since clearing settings would also wipe the virtual host
		// that district() stores.
		Host.freshStart();
		Host.district();
	}

	/**
	 * Names HomeScreen explicitly, because Host.start loads the activity class from the intent's
	 * component name.
	 */
	private static Intent home() {
		return new Intent(PLApplication.getContext(), HomeScreen.class);
	}

	/** The labels of each page's visible buttons, page by page, and "Top Stories" where a page shows them. */
	private static List<List<String>> pages(Activity home) {
		List<List<String>> pages = new ArrayList<List<String>>();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// With the pager hidden the loop never runs, and the result is an empty list rather than
		// pages of unseen buttons.
		for (int i = 0; pager.isShown() && i < pager.getChildCount(); i++) {
			List<String> page = new ArrayList<String>();
			// A "Top Stories" entry is put first on a page whose marquee shows, so a page compares
			// as one list, e.g. [Top Stories, News, Inbox, Calendar].
			if (pager.getChildAt(i).findViewById(R.id.marquee).getVisibility() == View.VISIBLE) {
				page.add("Top Stories");
			}
			ViewGroup grid = (ViewGroup) pager.getChildAt(i).findViewById(R.id.buttons);
			for (int b = 0; b < grid.getChildCount(); b++) {
				// Hidden grid cells are skipped, so each list holds only what the user can see.
				if (grid.getChildAt(b).getVisibility() == View.VISIBLE) {
					page.add(((TextView) grid.getChildAt(b).findViewById(R.id.label)).getText().toString());
				}
			}
			pages.add(page);
		}
		return pages;
	}

	private static List<String> buttons(Activity home) {
		List<String> all = new ArrayList<String>();
		for (List<String> page : pages(home)) {
			all.addAll(page);
		}
		// List.remove(Object) drops only the first "Top Stories", the one the first page adds.
		all.remove("Top Stories");
		return all;
	}

	/**
	 * Unlike pages(), this searches every pager child whatever its visibility, and fails the test
	 * with the label instead of returning null.
	 */
	private static View button(Activity home, String label) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ViewGroup grid = (ViewGroup) pager.getChildAt(i).findViewById(R.id.buttons);
			for (int b = 0; b < grid.getChildCount(); b++) {
				if (label.equals(((TextView) grid.getChildAt(b).findViewById(R.id.label)).getText().toString())) {
					return grid.getChildAt(b);
				}
			}
		}
		throw new AssertionError("no button " + label);
	}

	@Test
	public void homeShowsTheButtonsInPagesAfterTheTopStories() throws Exception {
		Activity home = Host.start(home());
		assertEquals("Rowland Public Schools", home.getTitle().toString());
		List<List<String>> pages = pages(home);
		assertEquals(List.of("Top Stories", "News", "Inbox", "Calendar"), pages.get(0));
		assertEquals(ANONYMOUS.subList(3, 12), pages.get(1));
		assertEquals(ANONYMOUS.subList(12, 14), pages.get(2));
		// Checked after the page contents, so an extra fourth page also fails.
		assertEquals(3, pages.size());
		assertTrue(Host.texts(home).contains("Buses are running 15 minutes late this morning because of fog. Drive safely!"));
		assertTrue(home.findViewById(R.id.vpi).isShown());
		assertFalse(home.findViewById(R.id.no_internet).isShown());

		// the last page's buttons get cells of the same size as the full pages'
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2, false);
		Host.settle();
		// savePng measures and lays out the window at 480 by 800, which gives the cells real
		// heights before a full-page cell is compared with a last-page cell.
		Host.savePng(home, System.getProperty("java.io.tmpdir") + "/home-last-page.png");
		assertEquals(button(home, "Tip Line").getHeight(), button(home, "Log In").getHeight());
	}

	@Test
	public void eachButtonOpensItsScreen() throws Exception {
		Activity home = Host.start(home());
		Map<String, String> opened = new LinkedHashMap<String, String>();
		for (String label : ANONYMOUS) {
			// The label is the failure message, so a missing icon names its button.
			assertNotNull(label, ((ImageView) button(home, label).findViewById(R.id.icon)).getDrawable());
			button(home, label).performClick();
			// Popping the started intent leaves the queue empty for the next button's click.
			Intent i = shadowOf(home).getNextStartedActivity();
			// The key is the short class name plus the type, url and fromHome extras, each only
			// when present; "Log In" gives ".Login fromHome".
			opened.put(label, i.getComponent().getShortClassName() + (i.hasExtra("type") ? " " + i.getStringExtra("type") : "")
					+ (i.hasExtra("url") ? " " + i.getStringExtra("url") : "") + (i.getBooleanExtra("fromHome", false) ? " fromHome" : ""));
		}
		// The LinkedHashMap keeps ANONYMOUS order, so this comparison also checks that order.
		assertEquals("{News=.NewsMash, Inbox=.Inbox, Calendar=.Calendar, Sports=.Sports, Tip Line=.TipLine, Directory=.Directory, "
				+ "Resources=.DistrictResources RESOURCES, Superintendent=.SuperCorner, Facebook=.SocialMedia FACEBOOK, "
				+ "Twitter=.SocialMedia TWITTER, YouTube=.SocialMedia YOUTUBE, "
				+ "Lunch Menu=.CustomLink https://rowland.schoolalerts.example/files/lunch-menu.pdf, Log In=.Login fromHome, "
				+ "Settings=.Settings}", opened.toString());
	}

	@Test
	public void menuInfoAndOfflineBanner() throws Exception {
		// the device has a mail app to share with
		ResolveInfo mail = new ResolveInfo();
		mail.nonLocalizedLabel = "Mail";
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		mail.activityInfo.packageName = mail.activityInfo.applicationInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		// Without a resolver for text/plain sends, the share submenu would have no item 0 for the
		// click below to pick.
		shadowOf(PLApplication.getContext().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		HomeScreen home = Host.start(home());
		home.findViewById(R.id.pl_info).performClick();
		// The info button starts an activity, which is then started here so its version text can
		// be read.
		assertTrue(Host.texts(Host.start(shadowOf(home).getNextStartedActivity())).contains("Version 1.0 (1)"));
		// what a branded build opens from the title: the login organization's contact splash
		assertTrue(Host.texts(Host.start(new Intent(home, OrgSplash.class))).containsAll(List.of(
				"1200 Prairie Avenue\nAdministration Building\nRowland, NE  69101", "(308) 555-0100", "https://www.rowland-schools.example/")));

		// Host.menu reads the activity's action_menu field by reflection.
		com.actionbarsherlock.view.Menu menu = Host.menu(home);
		assertEquals(home.getString(R.string.Share_this_app), menu.findItem(R.id.menu_share).getTitle().toString());
		// an article opened since shares itself, and the home screen's share button still shares the app
		Host.start(new Intent(home, ArticleViewPager.class).putExtra("mashID", 1).putExtra("entryID", 101).putExtra("title", "Top Stories")
				.putExtra("topStories", new ArrayList<Integer>(List.of(101))));
		menu.performIdentifierAction(R.id.menu_share, 0);
		// Item 0 of the share submenu is the mail app registered above.
		menu.findItem(R.id.menu_share).getSubMenu().performIdentifierAction(0, 0);
		Intent share = shadowOf(home).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=net.dorrilin.rowland", share.getStringExtra(Intent.EXTRA_TEXT));
		// Called directly, which skips menu dispatch and tests only the handler.
		home.onOptionsItemSelected(menu.findItem(R.id.menu_settings));
		Intent settings = shadowOf(home).getNextStartedActivity();
		assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
		assertEquals("Settings", settings.getStringExtra("title"));

		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Activity.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			// Both mobile and wifi are marked disconnected, so no network type is left up when the
			// broadcast is handled.
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
					NetworkInfo.State.DISCONNECTED));
		}
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.settle();
		assertTrue(home.findViewById(R.id.no_internet).isShown());
	}

	private static void cache(Activity home, String... types) throws Exception {
		StringBuilder json = new StringBuilder("{\"buttons\": [");
		for (String type : types) {
			// The prefix "{\"buttons\": [" is 13 characters long, so a comma goes before every
			// entry but the first. cache(home, "NEWS", "SETTINGS") writes {"buttons": [{"type":
			// "NEWS", "title": "NEWS"}, {"type": "SETTINGS", "title": "SETTINGS"}]}.
			json.append(json.length() > 13 ? ", " : "").append("{\"type\": \"").append(type).append("\", \"title\": \"").append(type).append("\"}");
		}
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file, so each call leaves exactly the
		// given buttons.
		try (FileOutputStream out = home.openFileOutput("home_screen.json", 0)) {
			out.write(json.append("]}").toString().getBytes("UTF-8"));
		}
	}

	@Test
	public void cachedButtonsFitAroundTheTopStoriesAndSurviveAReload() throws Exception {
		Activity first = Host.start(home());
		cache(first, "NEWS", "NOTIFICATIONS", "SETTINGS");
		// Kept as a controller rather than started through Host, so the test can pause, resume and
		// destroy this screen later.
		ActivityController<HomeScreen> again = Robolectric.buildActivity(HomeScreen.class, home()).setup();
		Host.settle();
		assertEquals(List.of(List.of("Top Stories", "NEWS", "NOTIFICATIONS"), List.of("SETTINGS")), pages(again.get()));

		// a change of language reloads the buttons
		PLUtil.sendBroadcast("PL_LOCALE_CHANGE");
		Host.settle();
		// The locale broadcast alone is not checked; the pause and resume that follow show the
		// buttons after the reload.
		again.pause().resume();
		Host.settle();
		assertEquals(List.of(List.of("Top Stories", "NEWS", "NOTIFICATIONS"), List.of("SETTINGS")), pages(again.get()));

		// The second screen is torn down before the cache shrinks to one button, which a third,
		// fresh screen then reads.
		again.pause().stop().destroy();
		cache(first, "SETTINGS");
		assertEquals(List.of(List.of("Top Stories", "SETTINGS")), pages(Host.start(home())));
	}

	@Test
	public void aProfilePictureThatFailsToDownloadIsAskedForAgain() throws Exception {
		// Stores an account id and token as a successful login would, without a login screen.
		Host.logIn("mgarcia", "Rowland2013");
		// the organizations stored, as after an earlier start (else the home screen counts every resource stale)
		Organization.fetchAllFromServer(OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class));
		OpenHelperManager.releaseHelper();
		// Lucas's picture is gone from the server
		String gone = "https://rowland.schoolalerts.example/images/people/lucas-garcia.jpg";
		// The saved account points its picture at an image the server no longer has.
		DataModel.SaveAccount(Api.AccountGet(201).put("profilePicURL", gone));
		Activity home = Host.start(home());
		// The failed download leaves no cached file, yet the button still shows a drawable.
		assertFalse(PLUtil.getCachedFile(gone).exists());
		assertNotNull(((ImageView) button(home, "Lucas").findViewById(R.id.icon)).getDrawable());
	}

	private static void logInFromHome(Activity home) throws Exception {
		button(home, "Log In").performClick();
		Login login = Host.start(shadowOf(home).getNextStartedActivity());
		Host.logInOnScreen(login, "mgarcia", "Rowland2013");
		// The login screen finishes without starting anything, so control returns to the home
		// screen that opened it.
		assertTrue(login.isFinishing());
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void logInFromHomeAndLogOut() throws Exception {
		Activity home = Host.start(home());
		logInFromHome(home);
		List<String> mine = new ArrayList<String>(ANONYMOUS);
		mine.remove("Log In");
		// Expected signed-in order: "Log In" goes, and the three account buttons go just before
		// "Settings".
		mine.addAll(mine.indexOf("Settings"), List.of("My Account", "Lucas", "Sofia"));
		assertEquals(mine, buttons(home));

		PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
		Host.settle();
		assertEquals(ANONYMOUS, buttons(home));
		assertFalse(PLUtil.isLoggedIn());
		// After log-out the token falls back to the default value, not null.
		assertEquals("YOUR_DEFAULT_AUTH_TOKEN", PLUtil.getAuthToken());
	}

	@Test
	public void pushRegistrationFollowsTheLoginsAndEndsWithTheDistrict() throws Exception {
		Activity home = Host.start(home());
		// The first service started on the application is the push registration.
		Intent registration = shadowOf((android.app.Application) PLApplication.getContext()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		// Robolectric does not run started services, so the service is created and given one
		// command here by hand.
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		Host.settle();
		String token = com.google.android.gcm.GCMRegistrar.getRegistrationId(home);
		String device = Host.DISTRICT_HOST + "/api/v1/deviceToken";
		// Log entries read "METHOD url {parameters}", then "as <account>" when signed in, then "->
		// status".
		assertTrue(StandInServer.log().contains("POST " + device + " {token=" + token + "} -> 200"));
		// the announcements of the district, deferred until the device had a token
		assertTrue(StandInServer.log().contains("PUT " + Host.DISTRICT_HOST + "/api/v1/alerts/triggers {organizationIDs=1, enable=1, token=" + token + "} -> 200"));

		logInFromHome(home);
		// After login the same token is posted again, this time as account 101.
		assertTrue(StandInServer.log().contains("POST " + device + " {token=" + token + "} as 101 -> 200"));
		PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
		Host.settle();
		assertTrue(StandInServer.log().contains("PUT " + device + " {token=" + token + ", userLogout=1} -> 200"));
		logInFromHome(home);

		PLUtil.sendBroadcast("BROADCAST_CHANGE_DISTRICT");
		Host.settle();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ChooseDistrict.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
		// Changing district deletes the device token on the server, clears the stored host and
		// removes the cached buttons file.
		assertTrue(StandInServer.log().contains("DELETE " + device + "?token=" + token + " as 101 -> 200"));
		assertFalse(PLUtil.checkForSetting("virtual_host"));
		assertFalse(List.of(home.fileList()).contains("home_screen.json"));
	}
}
