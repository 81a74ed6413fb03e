package net.dorrilin.rowland;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.model.Organization;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Every activity in the manifest opens from the Intent that the app builds for it, with its views
 * and resources, for a signed-in user of the sample district.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManifestTest {
	private final Context ctx = PLApplication.getContext();
	/**
	 * Keyed by fully qualified class name, which is what ActivityInfo.name holds in the lookup at
	 * the end; a second put for the same class replaces the first.
	 */
	private final Map<String, Intent> intents = new HashMap<String, Intent>();

	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	/**
	 * Builds an Intent for screen from alternating key/value pairs, e.g. put(NewsMash.class,
	 * "title", "News", "mashID", 1) stores a String extra title and an int extra mashID. Keys must
	 * be Strings and the list must have even length, or extras[k + 1] throws
	 * ArrayIndexOutOfBoundsException; a value of an unhandled type reaches the String cast and
	 * throws ClassCastException.
	 */
	private Intent put(Class<?> screen, Object... extras) {
		Intent i = new Intent(ctx, screen);
		for (int k = 0; k < extras.length; k += 2) {
			Object v = extras[k + 1];
			if (v instanceof Integer) {
				i.putExtra((String) extras[k], (Integer) v);
			} else if (v instanceof ArrayList) {
				// The cast is unchecked, so the list is taken to hold Integers without any check
				// here.
				i.putIntegerArrayListExtra((String) extras[k], (ArrayList<Integer>) v);
			} else if (v instanceof EnumSet || v instanceof Organization) {
				// Both EnumSet and Organization go in through the Serializable overload.
				i.putExtra((String) extras[k], (java.io.Serializable) v);
			} else {
				// A null value also lands here, since instanceof is false for null, and is stored
				// as a null String extra.
				i.putExtra((String) extras[k], (String) v);
			}
		}
		intents.put(screen.getName(), i);
		return i;
	}

	/**
	 * Returns column 0 of the first row the query yields and closes the cursor. On an empty result
	 * moveToFirst finds no row, and getInt then throws instead of giving a default.
	 */
	private static int first(String sql) {
		Cursor c = DataModel.SelectFromDB(sql);
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		return id;
	}

	@Test
	public void everyActivityOpensFromTheIntentTheAppUses() throws Exception {
		// Order matters: district and login come before the home-screen refresh, and the refresh,
		// organization fetch and inbox update fill the rows that queryForId(2) and first() read
		// below.
		Host.freshStart();
		Host.district();
		Host.logIn("mgarcia", "Rowland2013");
		assertTrue(DataModel.RefreshHomeScreen());
		DataModel db = OpenHelperManager.getHelper(ctx, DataModel.class);
		Organization.fetchAllFromServer(db);
		DataModel.UpdateInbox();
		ArrayList<Integer> topStories = new ArrayList<Integer>();
		// The ids come from the comma-separated setting the home-screen refresh leaves behind, so
		// that refresh must have stored at least one id for Integer.valueOf and topStories.get(0)
		// to succeed.
		for (String id : PLUtil.getSetting("marquee_entry_ids", "").split(",")) {
			topStories.add(Integer.valueOf(id));
		}
		// The decoded bytes written into the cache directory give FullScreenImage a file URI that
		// exists.
		File picture = new File(ctx.getCacheDir(), "picture.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(java.util.Base64.getDecoder().decode(
					"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
		}

		// SplashScreen gets ACTION_MAIN, as a launcher start would.
		put(SplashScreen.class).setAction(Intent.ACTION_MAIN);
		put(ChooseDistrict.class);
		put(Login.class, "hideBack", "true");
		put(GoogleAccountChooser.class);
		put(GoogleLoginWebView.class, "title", "Google");
		put(HomeScreen.class);
		put(OrgSplash.class);
		put(PLInfo.class);
		put(NewsMash.class, "title", "News", "mashID", 1);
		put(ArticleViewPager.class, "mashID", 1, "entryID", topStories.get(0), "title", "Top Stories", "topStories", topStories);
		put(SuperCorner.class, "title", "Superintendent", "mashID", 3);
		put(SourceSelection.class, "types", EnumSet.of(SourceSelection.SourceType.NEWS), "title", "Set Up News");
		put(FullScreenImage.class, "URI_KEY", Uri.fromFile(picture).toString());
		put(Sports.class, "title", "Sports");
		put(SportsPageSelector.class, "type", "SPORTSCORE", "title", "Scores");
		put(SocialMedia.class, "type", "FACEBOOK", "title", "Facebook");
		put(WebViewSelector.class, "type", "facebook", "title", "Facebook Pages");
		put(CalendarWeb.class, "title", "Calendar");
		put(CustomLink.class, "title", "Lunch Menu", "url", "https://rowland.schoolalerts.example/files/lunch.pdf");
		put(ParentWebActivity.class, "title", "My Account", "accountID", 101, "url", "/m/accounts/101/");
		put(Calendar.class, "title", "Calendar");
		put(Directory.class, "title", "Directory");
		put(DirectoryRecents.class);
		put(OrganizationInfo.class, "org", db.getOrganizations().queryForId(2));
		put(DirectoryStaffList.class, "orgID", 2, "orgName", "Rowland High School");
		put(DirectoryStaffInfo.class, "id", 300, "name", "Helen Whitaker", "accountTitle", "Superintendent", "orgName", "Rowland Public Schools");
		put(DistrictResources.class, "title", "Resources", "type", "RESOURCES");
		put(Inbox.class, "title", "Inbox");
		// Opens the newest message among the rows UpdateInbox stored.
		put(MessageViewPager.class, "id", first("SELECT _id FROM Message ORDER BY date DESC"));
		put(AlertList.class, "alertType", "AssignmentUpdate");
		put(TipLine.class, "title", "Tip Line");
		put(TipLineOrgChooser.class);
		put(Settings.class, "title", "Settings");

		// Walks exactly the activities the manifest declares; each needs an Intent from above and
		// must have at least one child in android.R.id.content once Host.start returns.
		for (ActivityInfo info : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			Intent intent = intents.get(info.name);
			assertNotNull("no intent for " + info.name, intent);
			Activity screen = Host.start(intent);
			assertTrue(info.name + " shows nothing", ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount() > 0);
		}
		// Balances the getHelper call above; an earlier failed assertion skips it.
		OpenHelperManager.releaseHelper();
	}
}
