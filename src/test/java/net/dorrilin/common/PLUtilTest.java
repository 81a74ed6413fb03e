/*
 * Checks the static helpers that screens share for freshness and settings. Update times are stored
 * under keys built from a resource and its qualifiers, and their expiry is measured against Joda's
 * adjustable clock. Loading flags use the same keys and broadcast when a load ends, and list
 * settings are kept as comma-joined strings. The tests share static preferences, so each runs
 * between two calls of clear, which also undoes any clock offset a test set.
 */
package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.PLUtil.Resource;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings and freshness rules that every screen's loading rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PLUtilTest {
	/**
	 * Runs both before and after each test, so neither leftover settings nor a shifted clock reach
	 * the next test, whatever order JUnit picks.
	 */
	@Before
	@After
	public void clear() {
		// PLUtil keeps the first test's preferences in static fields.
		PLUtil.clearSettings();
		// Restores the real clock; the tests move it with setCurrentMillisOffset, and a failed
		// assertion would otherwise leave it shifted.
		DateTimeUtils.setCurrentMillisSystem();
	}

	@Test
	public void updateTimesAreKeptPerResourceAndQualifierAndExpire() {
		net.dorrilin.rowland.PLUtil.setUpdatedTime(Resource.ACCOUNT, 101);
		PLUtil.setUpdatedTime(Resource.ALERTS, 5, "x");
		PLUtil.setUpdatedTime(Resource.SCHOOLS);

		// the keys that the screens clear and check by name
		assertTrue(PLUtil.getUpdatedTimes().getAll().keySet().containsAll(Arrays.asList("account-101", "alerts-5-x", "schools")));
		// Each set of qualifiers makes its own key, so a time written for 101 says nothing about
		// 102 or about the unqualified ACCOUNT key.
		assertFalse(PLUtil.isResourceStale(Resource.ACCOUNT, 101));
		assertTrue(PLUtil.isResourceStale(Resource.ACCOUNT, 102));
		assertTrue(PLUtil.isResourceStale(Resource.ACCOUNT));
		assertFalse(PLUtil.isResourceStale(Resource.ALERTS, 5, "x"));
		// Only some of the stored qualifiers is still a different key, so ALERTS with just 5 reads
		// as stale.
		assertTrue(PLUtil.isResourceStale(Resource.ALERTS, 5));

		// SCHOOLS keeps a day, ACCOUNT an hour, CALENDARS the resource's refresh minutes (60)
		DateTimeUtils.setCurrentMillisOffset(59 * 60 * 1000L);
		// 59 minutes after the write, ACCOUNT is still within its hour; at 61 minutes it has
		// expired, while SCHOOLS, with a whole day, has not.
		assertFalse(PLUtil.isResourceStale(Resource.ACCOUNT, 101));
		DateTimeUtils.setCurrentMillisOffset(61 * 60 * 1000L);
		assertTrue(PLUtil.isResourceStale(Resource.ACCOUNT, 101));
		assertFalse(PLUtil.isResourceStale(Resource.SCHOOLS));
		// One day plus one minute puts SCHOOLS just past its limit.
		DateTimeUtils.setCurrentMillisOffset(24 * 60 * 60 * 1000L + 60 * 1000L);
		assertTrue(PLUtil.isResourceStale(Resource.SCHOOLS));

		// Back to the real clock before writing, so the CALENDARS time is stored as now and not an
		// hour ahead.
		DateTimeUtils.setCurrentMillisSystem();
		PLUtil.setUpdatedTime(Resource.CALENDARS, "native");
		// Clearing removes just that key, so it then reads as stale, like a key never written.
		PLUtil.clearUpdatedTime(Resource.ALERTS, 5, "x");
		assertTrue(PLUtil.isResourceStale(Resource.ALERTS, 5, "x"));
		assertFalse(PLUtil.isResourceStale(Resource.CALENDARS, "native"));
		// 61 minutes on is past the 60 refresh minutes of CALENDARS.
		DateTimeUtils.setCurrentMillisOffset(61 * 60 * 1000L);
		assertTrue(PLUtil.isResourceStale(Resource.CALENDARS, "native"));
	}

	@Test
	public void loadingFlagsFollowTheKeysOfUpdateTimesAndAnnounceTheEnd() {
		// isLoading uses the same keys as the update times, so FEEDS with facebook and FEEDS with
		// twitter are separate flags.
		final List<Object> finished = new ArrayList<Object>();
		// Collects the key extra of each LOAD_FINISHED broadcast in arrival order, so the test
		// sees which loads were announced.
		PLUtil.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finished.add(intent.getSerializableExtra("key"));
			}
		}, "LOAD_FINISHED");

		PLUtil.loadingStarted(Resource.SCHOOLS);
		PLUtil.loadingStarted(Resource.FEEDS, "facebook");
		assertTrue(PLUtil.isLoading(Resource.SCHOOLS));
		assertTrue(PLUtil.isLoading(Resource.FEEDS, "facebook"));
		assertFalse(PLUtil.isLoading(Resource.FEEDS, "twitter"));

		PLUtil.loadingStopped(Resource.SCHOOLS);
		// The end of a load is announced through the main looper, which must be idled before the
		// list of finished keys is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PLUtil.isLoading(Resource.SCHOOLS));
		assertTrue(PLUtil.isLoading(Resource.FEEDS, "facebook"));
		// DistrictResources waits for this key
		assertEquals(Arrays.<Object>asList(Resource.SCHOOLS), finished);
	}

	@Test
	public void localizedContentUrlTakesTheMessageAndTheLanguage() {
		// The stored URL is a format string taking the message id and then the language code; 5001
		// and es give the path below.
		String url = (String) PLUtil.getResourceInfo(Resource.MESSAGE_LOCALIZED_CONTENT, PLUtil.ResourceSetting.RESOURCE_URL);
		assertEquals("/messages/5001/es/content", String.format(url, 5001, "es"));
	}

	@Test
	public void listSettingsAndRecentListsKeepTheirOrder() {
		// A list is stored comma-joined with its nulls dropped, so 3, null, 1 becomes 3,1; reading
		// it as a list parses each number back.
		PLUtil.addSetting("news_selected", Arrays.asList(3, null, 1));
		assertEquals("3,1", PLUtil.getSetting("news_selected", ""));
		assertEquals(Arrays.asList(3, 1), PLUtil.getSetting("news_selected"));
		// A string with spaces and an empty element is read back as just the numbers 1 and 2.
		PLUtil.addSetting("inbox_following", " 1, ,2");
		assertEquals(Arrays.asList(1, 2), PLUtil.getSetting("inbox_following"));
		// A list setting never written gives an empty list, not null.
		assertTrue(PLUtil.getSetting("never_written").isEmpty());

		// Seven visits with 3 repeated: the repeat moves 3 to the front and is not added twice,
		// and the cap of five drops 1, the oldest.
		for (int id : new int[] { 1, 2, 3, 4, 5, 6, 3 }) {
			net.dorrilin.rowland.PLUtil.updateRecent("directory_recent_orgs", id);
		}
		// newest first, once each, at most five
		assertEquals(Arrays.asList(3, 6, 5, 4, 2), PLUtil.getSetting("directory_recent_orgs"));

		// Before any account id is set, the user counts as logged out and the default token is
		// returned; setting an id is enough to count as logged in.
		assertFalse(PLUtil.isLoggedIn());
		assertEquals("YOUR_DEFAULT_AUTH_TOKEN", PLUtil.getAuthToken());
		PLUtil.setMyAccountID(101);
		assertTrue(PLUtil.isLoggedIn());
		// what the server may send for "nothing"
		for (String none : new String[] { null, "", "None", "null" }) {
			assertFalse(none, PLUtil.validateString(none));
		}
	}
}
