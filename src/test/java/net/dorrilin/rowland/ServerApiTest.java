package net.dorrilin.rowland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;

import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.joda.time.DateMidnight;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's own Api calls against the stand-in server on its sample data, one test a group of
 * endpoints, with the answers that the screens check for.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
	/**
	 * Actions heard by receivers from listen, in order; JUnit makes a new instance for each test,
	 * so the list starts empty each time.
	 */
	private final List<String> heard = new ArrayList<String>();

	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	@Before
	public void before() {
		Host.freshStart();
		PLUtil.setVirtualHost(Host.DISTRICT_HOST);
	}

	@After
	public void after() {
		Host.freshStart();
	}

	/**
	 * With a key, collects that field from each object, or null where it is missing; with key
	 * null, collects the elements themselves, e.g. [1, 2, 4] stays [1, 2, 4]. A non-object element
	 * with a key set makes optJSONObject return null, and the opt call then throws
	 * NullPointerException.
	 */
	static List<Object> values(JSONArray a, String key) {
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; i < a.length(); i++) {
			l.add(key == null ? a.opt(i) : a.optJSONObject(i).opt(key));
		}
		return l;
	}

	private void listen(String action) {
		PLUtil.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, action);
	}

	@Test
	public void requestsGoToTheDistrictAndARejectedTokenLogsOut() throws Exception {
		// Relative paths get /api/v1 added, and parameters are URL-encoded: the comma becomes %2C
		// and the space becomes +.
		assertEquals("https://" + Host.DISTRICT_HOST + "/api/v1/inbox/5?organizationIDs=1%2C2&q=a+b",
				Api.buildRequestURL("/inbox/5", new Api.Parameters("organizationIDs", "1,2").add("q", "a b"), false).toString());
		// With the last flag true, a path is taken from the host root without /api/v1, and a full
		// URL passes through unchanged.
		assertEquals("https://" + Host.DISTRICT_HOST + "/images/a.png", Api.buildRequestURL("/images/a.png", null, true).toString());
		assertEquals("https://cdn.example/a.png", Api.buildRequestURL("https://cdn.example/a.png", null, true).toString());
		// For this host with a port, the scheme is http rather than https.
		PLUtil.setVirtualHost("django.local:8000");
		assertEquals("http://django.local:8000/api/v1/user", Api.buildRequestURL("/user", null, false).toString());
		PLUtil.setVirtualHost(Host.DISTRICT_HOST);

		listen("BROADCAST_LOG_OUT");
		// refused (403, no alerts for anonymous callers): null, and the user stays
		assertNull(Api.AlertsCountGet());
		// Broadcasts are delivered on the main looper, so it is idled before heard is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.isEmpty());
		// a session the server no longer knows (401 with WWW-Authenticate): null, and log out
		PLUtil.setAuthToken("expired-session");
		assertNull(Api.UserGet());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("BROADCAST_LOG_OUT"), heard);
	}

	@Test
	public void districtSearchByNameAndByLocation() throws Exception {
		JSONArray rows = Api.SearchForSchools("rowland");
		assertEquals(1, rows.length());
		assertEquals(Host.DISTRICT_HOST, rows.getJSONObject(0).getString("virtualHost"));
		assertEquals(0, Api.SearchForSchools("Nowhere").length());
		rows = Api.SearchForSchools("county");
		// A broad query ends with a row that carries moreRow.
		assertTrue(rows.getJSONObject(rows.length() - 1).has("moreRow"));
		// The vh: prefix searches by virtual host.
		assertEquals(Host.DISTRICT_HOST, Api.SearchForSchools("vh:" + Host.DISTRICT_HOST).getJSONObject(0).getString("virtualHost"));

		Location harmon = new Location("gps");
		harmon.setLatitude(40.70);
		harmon.setLongitude(-99.08);
		// A search by location returns districts with their schools nested under children.
		rows = Api.SearchForSchools(harmon);
		assertEquals(Arrays.<Object>asList("Harmon County School District", "Rowland Public Schools"), values(rows, "name").subList(0, 2));
		assertEquals("harmonhigh.schoolalerts.example", rows.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("virtualHost"));
	}

	@Test
	public void schoolInfoBecomesSettingsAndOldBuildsAreObsolete() throws Exception {
		// processOrgAnonInfo turns the anonymous school info into boolean settings and the
		// organization name, and marks SCHOOL_INFO fresh.
		Data.processOrgAnonInfo(Api.OrganizationAnonymousInfoGet());
		for (String on : new String[] { "facebookLogin", "googleLogin", "loginEnabled", "publicInfoEnabled", "viewStaffDirectory" }) {
			assertTrue(on, PLUtil.getSetting(on, false));
		}
		assertEquals("Rowland Public Schools", PLUtil.getOrgName());
		assertFalse(PLUtil.isResourceStale(Resource.SCHOOL_INFO));

		assertFalse(Api.Deprecated());
		Context c = PLApplication.getContext();
		// With the installed versionCode set to 0, the same server answer marks this build
		// obsolete.
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).versionCode = 0;
		assertTrue(Api.Deprecated());
	}

	@Test
	public void loginByPasswordFacebookGoogleAndToken() throws Exception {
		try {
			// A wrong password, here differing only in case, throws InvalidCredentialsException
			// instead of returning an answer.
			Api.UserGet("mgarcia", "rowland2013");
			fail("a wrong password is refused");
		} catch (InvalidCredentialsException e) {
		}
		JSONObject user = Api.UserGet("mgarcia", "Rowland2013");
		assertEquals(101, user.getInt("accountID"));
		assertTrue(user.getBoolean("canLoginToCommunityApp"));
		// the no-access answers
		assertFalse(Api.UserGet("lgarcia", "Student2013").getBoolean("canLoginToCommunityApp"));
		assertEquals("ADMIN", Api.UserGet("admin", "Admin2013").getJSONArray("roleTypes").getString(0));

		// one Facebook sign-in linked to two accounts: the chooser's rows
		assertEquals(Arrays.<Object>asList("mgarcia", "mgarcia.rhs"), values(Api.FacebookLogin("fb.garcia").getJSONArray("SUCCESS"), "myID"));
		assertTrue(Api.GoogleLogin("ya29.stranger").has("ERROR"));
		// Google through its sign-in page: the code for a token, the token for the account's session
		String google = Api.GoogleTokenExchange("4/carter-code").getString("access_token");
		// The token from the first SUCCESS row becomes the session, and UserGet with no arguments
		// then returns account 102.
		PLUtil.setAuthToken(Api.GoogleLogin(google).getJSONArray("SUCCESS").getJSONObject(0).getString("token"));
		assertEquals(102, Api.UserGet().getInt("accountID"));
	}

	@Test
	public void feedsAndTheirEntries() throws Exception {
		assertEquals(Sets.newHashSet("FACEBOOK"), Sets.newHashSet(values(Api.FeedsGet("facebook"), "type")));
		// An Organization built from just an id is enough for the calls per organization.
		Organization rhs = new Organization(new JSONObject("{id: 2}"));
		assertEquals(Arrays.<Object>asList(2), values(Api.FeedsNewsGet(rhs), "feedID"));
		assertEquals(Sets.newHashSet(7, 10, 11), Sets.newHashSet(values(Api.FeedsSportsGet(rhs), "feedID")));
		assertTrue(values(Api.OrganizationsWithNews(), null).containsAll(Arrays.asList(1, 2, 3, 4)));
		assertFalse(values(Api.OrganizationsWithSports(), null).contains(4));

		// Only feed 1 is followed, so every entry listed and fetched below has feedID 1.
		PLUtil.addSetting("news_selected", "1");
		JSONObject ids = Api.FeedEntryIDsGet(1);
		assertEquals("30 days", ids.getString("maxAge"));
		JSONArray entryIDs = ids.getJSONArray("feedEntryIDs");
		// Every id is sent with lastModified 0, and the server returns all of them; sending an
		// entry's real lastModified returns none.
		ImmutableMap.Builder<String, String> none = ImmutableMap.builder();
		for (Object id : values(entryIDs, null)) {
			none.put(id.toString(), "0");
		}
		JSONArray entries = Api.FeedEntriesGet(none.build());
		assertEquals(entryIDs.length(), entries.length());
		assertEquals(Sets.newHashSet(1), Sets.newHashSet(values(entries, "feedID")));
		// an entry stored with its last change is not sent again
		JSONObject first = entries.getJSONObject(0);
		String id = first.getString("feedEntryID");
		assertEquals(0, Api.FeedEntriesGet(ImmutableMap.of(id, first.getString("lastModified"))).length());

		assertTrue(Api.FeedEntryGet(Integer.valueOf(id), true).getString("summary").length() > 0);
		// An unknown entry id gives null rather than an exception.
		assertNull(Api.FeedEntryGet(99999, true));
	}

	@Test
	public void calendarsAndTheirEvents() throws Exception {
		assertEquals(Sets.newHashSet("NATIVE"), Sets.newHashSet(values(Api.CalendarsGetAllNative(), "calendarType")));
		assertEquals(Sets.newHashSet("WEB"), Sets.newHashSet(values(Api.CalendarsGetAllWeb(), "calendarType")));
		assertEquals(Arrays.<Object>asList(2, 3), values(Api.CalendarsGet(new Organization(new JSONObject("{id: 2}"))), "calendarID"));
		assertEquals(Arrays.<Object>asList(1, 2, 4, 5), values(Api.OrganizationsWithCalendars(), null));

		// Only native calendar 2 is selected, so eventInstanceIDs has the single key "2".
		PLUtil.addSetting("calendars_selected_native", "2");
		// The first day of the current month; the list below passes next month before this one.
		DateMidnight month = new DateMidnight().withDayOfMonth(1);
		JSONObject answer = Api.CalendarEventsForMonthsGet(Arrays.asList(month.plusMonths(1), month));
		assertEquals("[\"2\"]", answer.getJSONObject("eventInstanceIDs").names().toString());
		JSONArray events = answer.getJSONObject("events").toJSONArray(answer.getJSONObject("events").names());
		assertTrue(events.length() > 0);
		assertEquals(Sets.newHashSet(2), Sets.newHashSet(values(events, "calendarID")));
		// from the first month's start to the last one's end, whatever the order of the months
		for (int i = 0; i < events.length(); i++) {
			JSONObject e = events.getJSONObject(i);
			// yyyy-MM-dd strings compare correctly as text, so each event must end after this
			// month starts and start before the month after next.
			assertTrue(e.toString(), e.getString("endDateTime").compareTo(month.toString("yyyy-MM-dd")) > 0
					&& e.getString("startDateTime").compareTo(month.plusMonths(2).toString("yyyy-MM-dd")) < 0);
		}
	}

	@Test
	public void customLinksByTypeAndOrganization() throws Exception {
		assertEquals(Arrays.<Object>asList(1, 2), values(Api.LinksGet("SPORTSCORE"), "customLinkID"));
		assertEquals(Arrays.<Object>asList(7, 8), values(Api.LinksGet("RESOURCE", 4), "customLinkID"));
		assertEquals(Arrays.<Object>asList(3), values(Api.LinksGet("SPORTWEBSITE", new Organization(new JSONObject("{id: 2}"))), "customLinkID"));
		assertEquals(Arrays.<Object>asList(1, 4), values(Api.OrganizationsWithLinks("RESOURCE"), null));
	}

	@Test
	public void organizationsAccountsAndStaff() throws Exception {
		// Stores all six sample organizations; the checks after the release show SCHOOLS left
		// fresh and not loading.
		DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
		Organization.fetchAllFromServer(db);
		assertEquals(6, db.getOrganizations().countOf());
		assertEquals("Rowland High School", db.getOrganizations().queryForId(2).getName());
		OpenHelperManager.releaseHelper();
		assertFalse(PLUtil.isResourceStale(Resource.SCHOOLS));
		assertFalse(PLUtil.isLoading(Resource.SCHOOLS));
		assertEquals("Rowland Public Schools", new Organization(Api.OrganizationsGet(true, false).getJSONObject(0)).getName());

		JSONArray groups = Api.DirectoryGet(2);
		assertEquals("Administrators", groups.getJSONObject(0).getString("roleName"));
		assertEquals("Reed, Thomas", groups.getJSONObject(0).getJSONArray("accounts").getJSONObject(0).getString("name"));
		// A name fragment finds the matching staff account, grouped as in the directory.
		assertEquals(Arrays.<Object>asList(300), values(Api.DirectorySearchAccounts("whit").getJSONObject(0).getJSONArray("accounts"), "accountID"));
		assertEquals("Helen", Api.DirectoryStaffInfoGet(300).getString("firstName"));
		assertNull(Api.DirectoryStaffInfoGet(9999));

		// Logged in from here on, for the search by organization and the account calls.
		Host.logIn("mgarcia", "Rowland2013");
		JSONObject byOrg = Api.DirectorySearchAccounts(null, "whitaker", true);
		assertEquals("[\"Rowland Public Schools\"]", byOrg.getJSONArray("organizationNames").toString());
		assertEquals(300, byOrg.getJSONArray("Rowland Public Schools").getJSONObject(0).getInt("id"));
		assertEquals(2, Api.AccountGet(101).getJSONObject("deliveryAddresses").getJSONArray("Phone numbers").length());
		// somebody else's account
		assertNull(Api.AccountGet(102));
	}

	@Test
	public void inboxMessagesReadDeletedAndHeard() throws Exception {
		// Restarted so that the read and delete below start from the server's original inbox.
		StandInServer.restart();
		Host.logIn("mgarcia", "Rowland2013");
		JSONArray inbox = Api.InboxMessagesGet();
		// The order is the server's; the first row carries an anonymous flag and the second does
		// not.
		assertEquals(Arrays.<Object>asList(5001, 6001, 5002, 6002, 5003, 6003), values(inbox, "messageID"));
		assertTrue(inbox.getJSONObject(0).has("anonymous"));
		assertFalse(inbox.getJSONObject(1).has("anonymous"));

		JSONObject message = Api.InboxMessageGet(6001);
		assertTrue(message.getString("message").length() > 0 && message.getString("plaintext").length() > 0);
		assertNull(Api.InboxMessageGet(9999));
		Api.InboxMessageMarkAsRead(6001);
		Api.InboxMessageDelete(6002);
		inbox = Api.InboxMessagesGet();
		// Message 6002 is gone, and 6001's new flag has dropped to 0.
		assertEquals(Arrays.<Object>asList(5001, 6001, 5002, 5003, 6003), values(inbox, "messageID"));
		assertEquals(Arrays.<Object>asList(1, 0, 1, 1, 1), values(inbox, "new"));

		// InboxAudioGet returns a local file path; its first four bytes read as ISO-8859-1 must be
		// a RIFF header.
		File audio = new File(Api.InboxAudioGet(5001));
		assertEquals("RIFF", Files.toString(audio, Charsets.ISO_8859_1).substring(0, 4));

		// logged out, the announcements of the followed organizations only
		PLUtil.setMyAccountID(0);
		PLUtil.setAuthToken("YOUR_DEFAULT_AUTH_TOKEN");
		// Following only organizations 1 and 4 leaves messages 5001 and 5003.
		PLUtil.addSetting("inbox_following", "1,4");
		assertEquals(Arrays.<Object>asList(5001, 5003), values(Api.InboxMessagesGet(), "messageID"));
	}

	@Test
	public void academicAlertsAndAlertSettings() throws Exception {
		// Restarted because this test marks and deletes alerts on the server.
		StandInServer.restart();
		Host.logIn("mgarcia", "Rowland2013");
		JSONArray counts = Api.AlertsCountGet().getJSONArray("alertDetail");
		assertEquals(Arrays.<Object>asList(2, 2, 1, 1, 1), values(counts, "unviewedCount"));
		JSONArray grades = Api.AlertsGet("ClassGradeUpdate").getJSONObject("alerts").getJSONArray("ClassGradeUpdate");
		assertEquals(Arrays.<Object>asList("Lucas Garcia", "Lucas Garcia"), values(grades, "studentName"));

		// Marking ClassGradeUpdate read sets its count to 0, and deleting MissingAssignment
		// removes that type, leaving four.
		Api.AlertsMarkAsRead("ClassGradeUpdate");
		Api.AlertTypeDelete("MissingAssignment");
		counts = Api.AlertsCountGet().getJSONArray("alertDetail");
		assertEquals(Arrays.<Object>asList("ClassGradeUpdate", "AssignmentUpdate", "LowAssignmentScore", "ClassGradeDropped"), values(counts, "alertType"));
		assertEquals(0, counts.getJSONObject(0).getInt("unviewedCount"));

		JSONArray triggers = Api.AlertTriggersGet();
		// Settings reads this copy while ALERT_TRIGGERS is fresh
		assertEquals(triggers.toString(), new JSONArray(PLUtil.getSetting("alertTriggers", "")).toString());
		assertFalse(PLUtil.isResourceStale(Resource.ALERT_TRIGGERS));
		// The next GET reflects both changes, and threshold appears only where one was given.
		Api.AlertTriggersPut("ClassGradeUpdate", true, "B");
		Api.AlertTriggersPut("NewMessage", false, null);
		triggers = Api.AlertTriggersGet();
		assertEquals("{\"alertType\":\"ClassGradeUpdate\",\"mobile\":true,\"threshold\":\"B\"}", triggers.getJSONObject(4).toString());
		assertEquals("{\"alertType\":\"NewMessage\",\"mobile\":false}", triggers.getJSONObject(0).toString());
	}

	@Test
	public void deviceTokensAndAnnouncementSubscriptions() throws Exception {
		Context c = PLApplication.getContext();
		// Registration starts a service, and the next line runs it by hand so a registration id is
		// stored.
		PLUtil.GCMRegister();
		// the host delivers the registration to the app's service
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().handleIntent();
		String token = GCMRegistrar.getRegistrationId(c);
		Host.logIn("mgarcia", "Rowland2013");
		Api.GcmTokenRegister();
		Api.AlertTriggersPutAnonymous(Sets.newTreeSet(Arrays.asList(1, 4)), true);
		Api.AlertTriggersDeleteAnonymous();
		// Null deletes this device's own token; the explicit value deletes that token instead.
		Api.GcmTokenDelete(null);
		Api.GcmTokenDelete("other-device");

		// Each log entry gives method, host and path, parameters, "as" and the account when logged
		// in, then the status.
		List<String> log = StandInServer.log();
		assertTrue(log.contains("POST " + Host.DISTRICT_HOST + "/api/v1/deviceToken {token=" + token + "} -> 200"));
		assertTrue(log.contains("POST " + Host.DISTRICT_HOST + "/api/v1/deviceToken {token=" + token + "} as 101 -> 200"));
		assertTrue(log.contains("PUT " + Host.DISTRICT_HOST + "/api/v1/alerts/triggers {organizationIDs=1,4, enable=1, token=" + token + "} as 101 -> 200"));
		assertTrue(log.contains("DELETE " + Host.DISTRICT_HOST + "/api/v1/alerts/triggers?token=" + token + " as 101 -> 200"));
		assertTrue(log.contains("DELETE " + Host.DISTRICT_HOST + "/api/v1/deviceToken?token=" + token + " as 101 -> 200"));
		assertTrue(log.contains("DELETE " + Host.DISTRICT_HOST + "/api/v1/deviceToken?token=other-device as 101 -> 200"));
	}

	@Test
	public void translationLanguages() throws Exception {
		JSONArray languages = Api.TranslationLanguages();
		assertEquals(Arrays.<Object>asList("es", "vi", "zh", "fr", "so"), values(languages, "id"));
		assertEquals("Español", languages.getJSONObject(0).getString("name"));
	}

	@Test
	public void tipWithItsReceipt() throws Exception {
		// as TipLine builds it
		MultipartEntity tip = new MultipartEntity(HttpMultipartMode.STRICT, "---------------------------14737809831466499882746641449", Charsets.UTF_8);
		tip.addPart("text", new StringBody("Someone broke the fence behind the gym"));
		tip.addPart("category", new StringBody("Vandalism"));
		tip.addPart("organizationID", new StringBody("2"));
		tip.addPart("anonymous", new StringBody("1"));
		// The receipt number's digits and final period change on each call, so they are stripped
		// before comparing.
		assertEquals("Thank you. Your anonymous tip about Vandalism was sent to Rowland High School. Your receipt number is RPS-",
				Api.tipSubmit(tip).getString("receiptMessage").replaceAll("\\d+\\.$", ""));
	}

	@Test
	public void superintendentBio() throws Exception {
		// SuperBioGet returns HTML, which the corner's Bio page loads.
		assertTrue(Api.SuperBioGet().startsWith("<h2>Dr. Helen Whitaker</h2>"));
	}
}
