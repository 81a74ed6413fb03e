package net.dorrilin.rowland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.Relationship;
import net.dorrilin.rowland.model.Feed;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What DataModel stores of the server's answers: the home screen, the inbox and accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class DataModelTest {
	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	/** As the district choice leaves it: this district publishes public information. */
	@Before
	public void before() {
		Host.freshStart();
		Host.district();
	}

	@After
	public void after() {
		Host.freshStart();
	}

	/** The rows of a query, each as its columns joined by "|". */
	static List<String> rows(String sql) {
		List<String> rows = new ArrayList<String>();
		Cursor c = DataModel.SelectFromDB(sql);
		while (c.moveToNext()) {
			List<String> row = new ArrayList<String>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.add(c.getString(i));
			}
			rows.add(Joiner.on("|").useForNull("null").join(row));
		}
		c.close();
		return rows;
	}

	static String ids(JSONArray a, String key, String type, int mashID) {
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if ((type == null || type.equals(o.optString("calendarType"))) && (mashID == 0 || mashID == o.optInt("mashID"))) {
				l.add(o.opt(key));
			}
		}
		return Joiner.on(",").join(l);
	}

	@Test
	public void homeScreenRefreshStoresButtonsFeedsArticlesAndChoices() throws Exception {
		assertTrue(DataModel.RefreshHomeScreen());
		Host.settle();

		// the cached answer that HomeScreen builds its buttons from, with their images
		JSONObject home = new JSONObject(CharStreams.toString(new InputStreamReader(PLApplication.getContext().openFileInput("home_screen.json"))));
		JSONArray buttons = home.getJSONArray("buttons");
		assertTrue(ServerApiTest.values(buttons, "type").containsAll(Arrays.asList("NEWS", "LOGIN", "SETTINGS")));
		for (int i = 0; i < buttons.length(); i++) {
			String image = buttons.getJSONObject(i).optString("imageUrl");
			assertTrue(image, image.isEmpty() || PLUtil.getCachedFile(image).exists());
		}

		// every feed stored, the new ones chosen, by kind
		JSONArray feeds = home.getJSONArray("feeds");
		assertEquals(feeds.length(), rows("SELECT _id FROM Feed").size());
		assertEquals("1,4,5,6", PLUtil.getSetting("news_selected", ""));
		assertEquals(ids(feeds, "feedID", null, 2), PLUtil.getSetting("sports_selected", ""));
		assertEquals(ids(feeds, "feedID", null, 3), PLUtil.getSetting("super_selected", ""));
		// the top stories, in the server's order
		String marquee = ids(home.getJSONArray("latestNewsFeedEntries"), "feedEntryID", null, 0);
		assertEquals(marquee, PLUtil.getSetting("marquee_entry_ids", ""));
		assertEquals(marquee.split(",").length, rows("SELECT _id FROM FeedEntry").size());
		assertEquals(marquee, ids(Api.TopStories(), "feedEntryID", null, 0));

		assertEquals(1, (int) PLUtil.getSetting("login_organization", 0));
		assertEquals(Arrays.asList("1|Rowland Public Schools"), rows("SELECT _id, name FROM Organization"));
		assertEquals("1", PLUtil.getSetting("inbox_following", ""));
		assertEquals(ids(home.getJSONArray("calendars"), "calendarID", "NATIVE", 0), PLUtil.getSetting("calendars_selected_native", ""));
		assertEquals(6, (int) PLUtil.getSetting("calendars_web_selected", 0));
		assertEquals(Arrays.asList("1|RHS Scoreboard", "2|RMS Scores", "3|RHS Bulldogs Athletics"), rows("SELECT _id, name FROM CustomLink ORDER BY _id"));
		assertEquals(1, (int) PLUtil.getSetting("sports_scores_selected", 0));
		assertEquals("7,10", PLUtil.getSetting("valid_phone_lengths", ""));
		assertEquals("Bullying,Drugs or Alcohol,Weapons,Vandalism,Safety Concern,Other", PLUtil.getSetting("tip_categories", ""));
		assertFalse(PLUtil.isResourceStale(Resource.HOME_SCREEN));

		// the user's choices survive the next refresh, and the calendars keep their colours
		List<String> colours = rows("SELECT _id, color FROM Calendar ORDER BY _id");
		PLUtil.addSetting("news_selected", "4");
		PLUtil.addSetting("calendars_selected_native", "");
		PLUtil.addSetting("sports_scores_selected", 2);
		assertTrue(DataModel.RefreshHomeScreen());
		Host.settle();
		assertEquals("4", PLUtil.getSetting("news_selected", ""));
		assertEquals("", PLUtil.getSetting("calendars_selected_native", ""));
		assertEquals(2, (int) PLUtil.getSetting("sports_scores_selected", 0));
		assertEquals(colours, rows("SELECT _id, color FROM Calendar ORDER BY _id"));
		assertEquals(Arrays.<Object>asList(4), Lists.newArrayList(ServerApiTest.values(Api.TopStories(), "feedID")).subList(0, 1));
	}

	@Test
	public void firstLoginFollowsTheUsersOrganizations() throws Exception {
		assertTrue(DataModel.RefreshHomeScreen());
		Host.settle();
		// news left unchosen, and an RHS feed that the source list stored but the user did not choose
		PLUtil.addSetting("news_selected", "");
		DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
		db.getFeeds().createOrUpdate(Feed.fromJSON(Api.FeedsNewsGet(new Organization(new JSONObject("{id: 2}"))).getJSONObject(0)));
		OpenHelperManager.releaseHelper();
		PLUtil.setUpdatedTime(Resource.FEED_ENTRY_IDS, "news");

		Host.logIn("mgarcia", "Rowland2013");
		assertTrue(DataModel.RefreshHomeScreen());
		Host.settle();

		assertEquals(Arrays.asList(2, 4), PLUtil.getSetting("my_orgs"));
		assertEquals(Arrays.asList(1, 2, 4), PLUtil.getSetting("inbox_following"));
		// RHS news (stored before, a school of hers) and Prairie View news (new); not the district's
		assertEquals(Arrays.asList(2, 3), PLUtil.getSetting("news_selected"));
		assertTrue(PLUtil.getSetting("can_configure_alerts", false));
		assertTrue(PLUtil.isResourceStale(Resource.FEED_ENTRY_IDS, "news"));
		assertTrue(StandInServer.log().contains("PUT " + Host.DISTRICT_HOST + "/api/v1/alerts/triggers {organizationIDs=2,4, enable=1, token=} as 101 -> 200"));

		// once only
		PLUtil.addSetting("news_selected", "");
		assertTrue(DataModel.RefreshHomeScreen());
		assertEquals("", PLUtil.getSetting("news_selected", ""));
	}

	@Test
	public void inboxSyncStoresTheListAndDropsWhatTheServerNoLongerLists() throws Exception {
		Host.logIn("mgarcia", "Rowland2013");
		// pushed earlier, gone from the server since
		DataModel.insertInboxMessage(new JSONObject("{messageID: 4242, date: '2013-05-01 08:00:00', subject: 'Old'}"));

		assertTrue(DataModel.UpdateInbox());
		assertEquals(Arrays.asList("5001|0|1", "6001|0|0", "5002|0|1", "6002|0|0", "5003|0|1", "6003|0|0"),
				rows("SELECT _id, read, anonymous FROM Message ORDER BY date DESC"));

		// read and deleted here (an announcement is deleted on the device only): kept through the next sync
		DataModel.UpdateInDB("Message", values("read", 1), "_id = 6001");
		DataModel.UpdateInDB("Message", values("deleted", 1), "_id = 5002");
		int requests = StandInServer.log().size();
		assertTrue(DataModel.UpdateInbox());
		assertEquals(requests, StandInServer.log().size());
		PLUtil.clearUpdatedTime(Resource.INBOX);
		assertTrue(DataModel.UpdateInbox());
		assertEquals(Arrays.asList("6001|1|0", "5002|0|1"), rows("SELECT _id, read, deleted FROM Message WHERE read = 1 OR deleted = 1 ORDER BY date DESC"));
	}

	private static android.content.ContentValues values(String key, int value) {
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put(key, value);
		return cv;
	}

	@Test
	public void accountsAreStoredWithTheirAddresses() throws Exception {
		Host.logIn("mgarcia", "Rowland2013");
		assertTrue(DataModel.LoadAccount(101));
		assertEquals(Arrays.asList("101|Maria Garcia|https://rowland.schoolalerts.example/images/people/maria-garcia.png|1"),
				rows("SELECT _id, name, profilePicUrl, canConfigureAlerts FROM Account"));
		assertEquals(Arrays.asList("1001|101|Mobile|(308) 555-0142|1|1", "1002|101|Work|(308) 555-0177|0|1"),
				rows("SELECT _id, accountID, location, phoneNumber, enabled, remove FROM PhoneNumber ORDER BY _id"));
		// a locked address cannot be removed
		assertEquals(Arrays.asList("1003|maria.garcia@mail.test|1|0"), rows("SELECT _id, emailAddress, enabled, remove FROM EmailAddress"));
		assertEquals(Arrays.asList("Rowland"), rows("SELECT city FROM Address WHERE accountID = 101"));
		assertEquals(Arrays.asList(2, 4), PLUtil.getSetting("my_orgs"));

		// a child's account: stored, and the user's own organizations stay hers
		assertTrue(DataModel.LoadAccount(201));
		assertEquals(Arrays.asList("201|Lucas Garcia"), rows("SELECT _id, name FROM Account WHERE _id = 201"));
		assertEquals(Arrays.asList(2, 4), PLUtil.getSetting("my_orgs"));
		// fresh accounts are not fetched again; an unknown one fails
		int requests = StandInServer.log().size();
		assertTrue(DataModel.LoadAccount(101));
		assertEquals(requests, StandInServer.log().size());
		assertFalse(DataModel.LoadAccount(9999));
	}

	/** The shared models and open helper of common.model, with the server's account. */
	@Test
	public void commonModelsKeepThePictureTheRelativesAndTheOpenHelper() throws Exception {
		// a database that the base helper creates takes its organizations; the app's helper is
		// this test's, not one that an earlier test's screen still holds
		Host.noScreenHoldsTheDatabase();
		PLApplication.getContext().deleteDatabase("database.db");
		Data base = new Data(PLApplication.getContext());
		base.insertOrganization(new JSONObject("{id: 2, name: 'Rowland High School'}"));
		assertEquals("Rowland High School", base.getOrganizations().queryForId(2).getName());
		base.close();
		PLApplication.getContext().deleteDatabase("database.db");

		// an unchanged answer keeps the picture's address and its cached file
		Host.logIn("mgarcia", "Rowland2013");
		JSONObject answer = Api.AccountGet(101);
		Account account = new Account(answer);
		File picture = new File(PLApplication.getContext().getFilesDir(), "profilepic-101");
		assertTrue(picture.createNewFile());
		account.updateFromJSON(answer);
		assertEquals("https://rowland.schoolalerts.example/images/people/maria-garcia.png", account.getProfilePicUrl());
		assertTrue(picture.exists());

		// both parents of a child
		DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
		JSONObject lucas = new JSONObject("{id: 201, name: 'Lucas Garcia', canViewAccount: true}");
		db.getRelationships().create(new Relationship(account, Relationship.Type.STUDENT, lucas));
		db.getRelationships().create(new Relationship(new Account(102, "Carlos Garcia", new ArrayList<Integer>()), Relationship.Type.STUDENT, lucas));
		assertEquals(2, db.getRelationships().countOf());

		// a query through the base helper leaves the app's helper open
		db.getAccounts().create(account);
		Cursor c = Data.SelectFromDB("SELECT name FROM Account");
		assertTrue(c.moveToNext());
		assertEquals("Maria Garcia", c.getString(0));
		c.close();
		assertEquals(1, db.getAccounts().countOf());
		OpenHelperManager.releaseHelper();
	}
}
