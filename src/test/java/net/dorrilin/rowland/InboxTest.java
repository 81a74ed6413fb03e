/*
 * Drives the Inbox, MessageViewPager, AlertList and GCMIntentService components under Robolectric
 * against the server run by the class rule. Each test checks the screen against what the server
 * reports through Api calls and what the local Message table holds. Each test starts from
 * Host.freshStart with a district chosen. Tests that change server data restart it first, and the
 * class restarts it once more after all tests. Helpers read the list adapter's ContentValues rows,
 * tap rows, confirm dialogs and hand push intents to the service. Push tests then read the shadow
 * NotificationManager and start what a notification's content intent would start.
 */
package net.dorrilin.rowland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListAdapter;

import com.actionbarsherlock.view.Menu;
import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.dorrilin.common.PLApplication;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The inbox (the NOTIFICATIONS home button), the message reader, alert lists and pushes, against
 * the stand-in server. Maria Garcia (101) sees five alert types about her children and six
 * messages: announcements 5001-5003 (anonymous) and personal 6001-6003.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InboxTest {
	/**
	 * Subjects of the six messages in the order the inbox must list them. The first test compares
	 * the whole subject column to it, then compares against a subset after two server deletions.
	 */
	private static final String[] NEWEST_FIRST = { "Late start tomorrow because of fog", "Absence from 2nd period",
			"Parent-teacher conferences", "Field trip permission slip", "Picture day is Friday", "Update your contact information" };

	/**
	 * Runs the server that the app's Api calls reach, once for the whole class rather than per
	 * test.
	 */
	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	/** Leaves the server's data as the sample has it, for the test classes that follow. */
	@AfterClass
	public static void restoreServer() throws Exception {
		StandInServer.restart();
	}

	/** The chosen district as the district choice leaves it; no account. Tests that change the server's data restart it first. */
	@Before
	public void fresh() throws Exception {
		Host.freshStart();
		// The field is static, so it outlives any activity. It is cleared here so a value left by
		// an inbox in an earlier test does not carry into this one.
		Inbox.isOnScreen = false;
		Host.district();
	}

	/** As a login keeps it, then the home screen's refresh (which stores can_configure_alerts). */
	static void logIn(String user, String password) throws Exception {
		Host.logIn(user, password);
		// The refresh returns true on success; asserting it makes a failed refresh fail here
		// rather than in some later, less clear assertion.
		assertTrue(DataModel.RefreshHomeScreen());
	}

	/** The inbox as the home screen's NOTIFICATIONS button starts it. */
	static Inbox openInbox() throws Exception {
		return Host.start(new Intent(PLApplication.getContext(), Inbox.class).putExtra("title", "Inbox"));
	}

	/**
	 * Reads every item the adapter holds, not only the laid-out views, so assertions also see rows
	 * scrolled off screen. Alert-type rows and message rows alike are cast to ContentValues.
	 */
	static List<ContentValues> rows(Inbox inbox) {
		List<ContentValues> l = new ArrayList<ContentValues>();
		ListAdapter a = inbox.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			l.add((ContentValues) a.getItem(i));
		}
		return l;
	}

	/**
	 * Skips rows that lack the key, so "subject" yields only message rows, "description" only
	 * alert-type rows and "key_title" only the two section headers.
	 */
	static List<String> column(Inbox inbox, String key) {
		List<String> l = new ArrayList<String>();
		for (ContentValues cv : rows(inbox)) {
			if (cv.getAsString(key) != null) {
				l.add(cv.getAsString(key));
			}
		}
		return l;
	}

	/**
	 * Compares as strings, so ids are matched as text such as "6001". Returns -1 when no row
	 * matches, which tests use to prove a row is gone.
	 */
	static int row(Inbox inbox, String key, String value) {
		List<ContentValues> rows = rows(inbox);
		for (int i = 0; i < rows.size(); i++) {
			if (value.equals(rows.get(i).getAsString(key))) {
				return i;
			}
		}
		return -1;
	}

	/** The row view as the list draws it. */
	static View rowView(Inbox inbox, int position) {
		ListView list = inbox.getListView();
		// A null convertView makes the adapter build a fresh view, so the row reflects its current
		// data even when the list has not laid it out.
		return list.getAdapter().getView(position, null, list);
	}

	static void tap(Inbox inbox, String key, String value) {
		int position = row(inbox, key, value);
		// Goes through the list's item-click listener as a real tap would, passing the position as
		// both position and row id.
		inbox.getListView().performItemClick(rowView(inbox, position), position, position);
	}

	/** Taps a message in the inbox; returns the reader's start request, to start it and hand its result back. */
	static IntentForResult openMessage(Inbox inbox, String subject) throws Exception {
		tap(inbox, "subject", subject);
		// The inbox starts the reader for a result, and the shadow only records the request. The
		// caller starts request.intent itself and later feeds the result back with receiveResult.
		return shadowOf(inbox).getNextStartedActivityForResult();
	}

	static void confirm() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the background work started by the button finish before the caller asserts on the
		// list, table or server.
		Host.settle();
	}

	static List<String> serverSubjects() {
		JSONArray a = Api.InboxMessagesGet();
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			// Appends " (new)" when the message's "new" field is 1, so one contains check tells
			// both presence and read state. For example, an unread announcement reads "Picture day
			// is Friday (new)".
			l.add(a.optJSONObject(i).optString("subject") + (a.optJSONObject(i).optInt("new") == 1 ? " (new)" : ""));
		}
		return l;
	}

	/**
	 * Returns the type's unviewedCount from the server's alertDetail array, or null when the type
	 * is not listed, which shows that a deleted type is gone.
	 */
	static String unviewed(String alertType) throws Exception {
		JSONArray detail = Api.AlertsCountGet().getJSONArray("alertDetail");
		for (int i = 0; i < detail.length(); i++) {
			if (alertType.equals(detail.getJSONObject(i).getString("alertType"))) {
				return detail.getJSONObject(i).getString("unviewedCount");
			}
		}
		return null;
	}

	static List<Integer> stored(String where) {
		List<Integer> ids = new ArrayList<Integer>();
		// The where text is pasted into the SQL as is, so callers pass a full condition such as
		// "read = 1" or "deleted = 1". Passing "1" selects every row. Ids come back ascending.
		Cursor c = DataModel.SelectFromDB("SELECT _id FROM Message WHERE " + where + " ORDER BY _id");
		while (c.moveToNext()) {
			ids.add(c.getInt(0));
		}
		c.close();
		return ids;
	}

	/** Hands the service a push as the push service would. */
	static void push(String... extras) throws Exception {
		Intent intent = new Intent();
		// Extras come as key and value pairs. An odd count makes the last key's value lookup throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// Delivers one start command (flags 0, start id 1) as the system would for an incoming
		// push; settle then waits for the work the service starts.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		Host.settle();
	}

	static NotificationManager notifications() {
		return (NotificationManager) PLApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Starts what a tap on the notification starts (the last intent of its stack). */
	static <T extends Activity> T tapNotification(int id) throws Exception {
		// The pending intent holds a whole stack of intents. Only the last, the screen the tap
		// lands on, is started, and the stack entries beneath it are not.
		Intent[] stack = shadowOf(shadowOf(notifications()).getNotification(id).contentIntent).getSavedIntents();
		return Host.start(stack[stack.length - 1]);
	}

	@Test
	public void inboxListsAlertTypesAndMessagesNewestFirstAndReloads() throws Exception {
		// Restarted because this test deletes messages on the server.
		StandInServer.restart();
		logIn("mgarcia", "Rowland2013");
		Inbox inbox = openInbox();

		assertEquals(Arrays.asList("Alerts", "Inbox"), column(inbox, "key_title"));
		assertEquals(Arrays.asList("Class Grade Updates", "Assignment Updates", "Missing Assignments", "Low Assignment Scores",
				"Class Grade Drops"), column(inbox, "description"));
		// Lines up with the descriptions above: two class grade updates, two assignment updates,
		// and one each of the other three types.
		assertEquals(Arrays.asList("2", "2", "1", "1", "1"), column(inbox, "unviewedCount"));
		assertEquals(Arrays.asList(NEWEST_FIRST), column(inbox, "subject"));
		List<String> shown = Host.texts(inbox);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Class Grade Updates", "2", "Late start tomorrow because of fog",
				"Lucas Garcia was marked absent from 2nd period today. Please call the attendance office at (308) 555-0122 if this absence is excused.")));
		// unread messages have a bold subject
		TextView subject = (TextView) rowView(inbox, row(inbox, "_id", "6001")).findViewById(R.id.msg_subject);
		// Message 6001 has not been read, so its subject is drawn bold.
		assertEquals(Typeface.BOLD, subject.getTypeface().getStyle());

		// the account deletes messages elsewhere: a push of a new message, then Refresh, reload the open inbox
		Api.InboxMessageDelete(6003);
		push("alertType", "NewMessage", "messageID", "6002", "alertBody", "New message", "accountID", "101");
		// The push is for the logged-in account, so the open inbox reloads, and 6003, deleted on
		// the server just before, no longer appears.
		assertEquals(-1, row(inbox, "_id", "6003"));
		// With the inbox open, the push posts no notification.
		assertEquals(0, shadowOf(notifications()).size());
		Api.InboxMessageDelete(6001);
		inbox.onOptionsItemSelected(Host.menu(inbox).findItem(R.id.ab_refresh));
		Host.settle();
		// The two messages deleted on the server are the second and sixth of NEWEST_FIRST, so four
		// remain: indices 0, 2, 3 and 4 in the same order.
		assertEquals(Arrays.asList(NEWEST_FIRST[0], NEWEST_FIRST[2], NEWEST_FIRST[3], NEWEST_FIRST[4]), column(inbox, "subject"));
	}

	@Test
	public void editModeDeletesTickedMessagesAndAlertTypes() throws Exception {
		StandInServer.restart();
		logIn("mgarcia", "Rowland2013");
		// Built directly rather than through Host.start, so mMessageLoader can be replaced before
		// the test waits on anything.
		Inbox inbox = Robolectric.buildActivity(Inbox.class, new Intent(PLApplication.getContext(), Inbox.class).putExtra("title", "Inbox")).setup().get();
		// the previews are slow: they come after the first row is ticked
		CountDownLatch ticked = new CountDownLatch(1);
		// Its single thread is held by the first task until the latch opens, so any preview work
		// the inbox submits to mMessageLoader queues behind it.
		ExecutorService previews = Executors.newSingleThreadExecutor();
		previews.submit(() -> {
			ticked.await();
			return null;
		});
		Field loader = Inbox.class.getDeclaredField("mMessageLoader");
		loader.setAccessible(true);
		loader.set(inbox, previews);
		// Idles the main looper until the adapter exists and holds the message. The 25 ms sleep
		// gives background loading time to advance between checks.
		while (inbox.getListView().getAdapter() == null || row(inbox, "subject", "Field trip permission slip") < 0) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(25);
		}
		Menu menu = Host.menu(inbox);

		// The first press enters edit mode. Pressing the same item again after the taps asks to
		// delete the ticked rows.
		inbox.onOptionsItemSelected(menu.findItem(R.id.ab_edit));
		tap(inbox, "subject", "Field trip permission slip");
		// Opens the latch only after the first tick, so the queued previews land afterwards, and
		// the tick must survive them.
		ticked.countDown();
		Host.settle();
		CheckBox tick = (CheckBox) rowView(inbox, row(inbox, "subject", "Field trip permission slip")).findViewById(R.id.msg_selected);
		assertTrue(tick.isChecked());
		tap(inbox, "subject", "Parent-teacher conferences");
		tap(inbox, "subject", "Late start tomorrow because of fog");
		// A second tap on the same row unticks it, so this message survives the delete.
		tap(inbox, "subject", "Late start tomorrow because of fog");
		// An alert-type row can be ticked too, and it is deleted along with the messages.
		tap(inbox, "alertType", "MissingAssignment");
		inbox.onOptionsItemSelected(menu.findItem(R.id.ab_edit));
		assertEquals(Arrays.asList("Are you sure?", "The selected messages will be deleted.", "Cancel", "Delete"), Host.dialogTexts());
		confirm();

		assertEquals(Arrays.asList("Late start tomorrow because of fog", "Absence from 2nd period", "Picture day is Friday",
				"Update your contact information"), column(inbox, "subject"));
		assertFalse(column(inbox, "alertType").contains("MissingAssignment"));
		// The two ticked messages, 5002 and 6002, stay in the local table flagged deleted rather
		// than being removed.
		assertEquals(Arrays.asList(5002, 6002), stored("deleted = 1"));
		// the personal message and the alert type are gone on the server; announcements are deleted on the device only
		assertFalse(serverSubjects().toString(), serverSubjects().contains("Field trip permission slip (new)"));
		assertTrue(serverSubjects().contains("Parent-teacher conferences (new)"));
		// Null means the server no longer lists the type.
		assertNull(unviewed("MissingAssignment"));
	}

	@Test
	public void settingsItemOpensAlertSettingsOrTheSourceChoice() throws Exception {
		logIn("mgarcia", "Rowland2013");
		Inbox inbox = openInbox();
		inbox.onOptionsItemSelected(Host.menu(inbox).findItem(R.id.ab_settings));
		Activity settings = Host.follow(inbox);
		assertTrue(settings instanceof Settings);
		// The extra tells Settings it was opened from the inbox.
		assertTrue(settings.getIntent().getBooleanExtra("fromInbox", false));
		assertEquals("Set Up Notifications", settings.getTitle());

		// logged out, in a district with public information: the organizations whose messages to follow
		PLUtil.setMyAccountID(0);
		inbox = openInbox();
		inbox.onOptionsItemSelected(Host.menu(inbox).findItem(R.id.ab_settings));
		Activity sources = Host.follow(inbox);
		assertTrue(sources instanceof SourceSelection);
		assertTrue(Host.texts(sources).containsAll(Arrays.asList("Set Up Notifications", "Rowland High School", "Prairie View Elementary School")));
	}

	@Test
	public void inboxWithoutAlertRightsOrPublicInformationOpensWithoutSettings() throws Exception {
		// With public information off and an account that has no alert rights, the inbox shows
		// neither the settings item nor the alert section, only messages.
		PLUtil.addSetting("publicInfoEnabled", false);
		logIn("jcarter", "Carter2013");
		Inbox inbox = openInbox();
		assertNull(Host.menu(inbox).findItem(R.id.ab_settings));
		assertTrue(column(inbox, "key_title").isEmpty());
		assertTrue(column(inbox, "subject").contains("Science fair project due"));
	}

	@Test
	public void readerMarksReadHereAndOnTheServerAndDeletes() throws Exception {
		// Restarted because this test changes read state and deletes a message on the server.
		StandInServer.restart();
		logIn("mgarcia", "Rowland2013");
		Inbox inbox = openInbox();
		IntentForResult request = openMessage(inbox, "Field trip permission slip");
		MessageViewPager reader = Host.start(request.intent);
		// The tapped message is fourth in the newest-first order of six, so the pager's title
		// reads "4 of 6".
		assertEquals("4 of 6", reader.getTitle());
		assertTrue(Host.texts(reader).containsAll(Arrays.asList("Field trip permission slip", "Emily Hoffman", "Re:", "Sofia Garcia")));

		reader.onOptionsItemSelected(Host.menu(reader).findItem(R.id.ab_next));
		assertEquals("5 of 6", reader.getTitle());
		// Paging to the fifth message and back marks both pages read locally. Only the personal
		// message 6002 loses its new flag on the server; announcement 5003 stays new there.
		reader.onOptionsItemSelected(Host.menu(reader).findItem(R.id.ab_previous));
		Host.settle();
		assertEquals(Arrays.asList(5003, 6002), stored("read = 1"));
		List<String> server = serverSubjects();
		assertTrue(server.toString(), server.contains("Field trip permission slip") && server.contains("Picture day is Friday (new)"));

		// delete the message shown; back in the inbox it is gone, and the one read is shown read
		reader.onOptionsItemSelected(Host.menu(reader).findItem(R.id.ab_trash));
		confirm();
		assertTrue(reader.isFinishing());
		// Hands the reader's result back as the system would on finish. The inbox uses it to drop
		// the deleted message and show the read one as read.
		shadowOf(inbox).receiveResult(request.intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
		assertFalse(column(inbox, "subject").contains("Field trip permission slip"));
		assertEquals(Integer.valueOf(1), rows(inbox).get(row(inbox, "subject", "Picture day is Friday")).getAsInteger("read"));
		assertFalse(serverSubjects().contains("Field trip permission slip"));
	}

	@Test
	public void aMessageThatFailsToLoadShowsTheErrorOnItsOwnPage() throws Exception {
		logIn("mgarcia", "Rowland2013");
		// the inbox list is stored without bodies; then the session ends before they are fetched
		assertTrue(DataModel.UpdateInbox());
		PLUtil.setAuthToken("expired-session");
		MessageViewPager reader = Host.start(new Intent(PLApplication.getContext(), MessageViewPager.class).putExtra("id", 6002));
		// Opening by id 6002 still places it fourth of six, from the stored list alone.
		assertEquals("4 of 6", reader.getTitle());
		// pages 3, 4 and 5 are built; each shows its own error
		List<String> shown = Host.texts(reader);
		// The pager builds the current page and its two neighbours. Each shows its own error text,
		// so the text appears exactly three times.
		assertEquals(shown.toString(), 3, shown.stream().filter("Unable to load this message."::equals).count());
	}

	@Test
	public void voiceMessageDownloadsAndPlaysUntilItsEnd() throws Exception {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// the host's media player: the file the app downloaded plays four seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		// Keeps each created player's shadow so the test can check its state after playback.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		logIn("mgarcia", "Rowland2013");
		MessageViewPager reader = Host.start(openMessage(openInbox(), "Late start tomorrow because of fog").intent);
		assertTrue(Host.texts(reader).contains("Audio (0:04)"));

		reader.findViewById(R.id.message_audio_row).performClick();
		Host.settle();
		assertTrue(StandInServer.log().stream().anyMatch(l -> l.startsWith("GET rowland.schoolalerts.example/api/v1/inbox/5001/audio as 101 -> 200")));
		assertEquals(Arrays.asList("0:00", "0:04", "Cancel"), Host.dialogTexts());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// Advances the main looper five seconds, past the four-second length, so completion fires,
		// the player ends and the dialog closes.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Host.settle();
		assertTrue(Host.dialogTexts().isEmpty());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void alertListShowsTheTypesAlertsAndMarksThemRead() throws Exception {
		StandInServer.restart();
		logIn("mgarcia", "Rowland2013");
		Inbox inbox = openInbox();
		tap(inbox, "alertType", "AssignmentUpdate");
		Activity alerts = Host.follow(inbox);
		assertEquals("Assignment Updates", alerts.getTitle());
		assertEquals(Arrays.asList("Geometry", "Chapter 4 Quiz", "Lucas Garcia", "90", "Reading", "Spelling test week 6", "Sofia Garcia", "100",
				"Assignment Updates"), Host.texts(alerts));
		// Viewing one type clears only that type's count; class grade updates remain at 2.
		assertEquals("0", unviewed("AssignmentUpdate"));
		assertEquals("2", unviewed("ClassGradeUpdate"));
		// back in the inbox the type's badge is cleared
		alerts.finish();
		Host.settle();
		ListView list = inbox.getListView();
		// getChildAt takes a position among the laid-out children, so the first visible position
		// is subtracted from the adapter position.
		View shown = list.getChildAt(row(inbox, "alertType", "AssignmentUpdate") - list.getFirstVisiblePosition());
		assertEquals("", ((TextView) shown.findViewById(R.id.alert_new_count)).getText().toString());
	}

	/** The list scrolls past a row of another kind: each row is drawn with the lines of its own kind. */
	@Test
	public void alertRowsOfAnotherKindKeepTheirOwnLines() throws Exception {
		logIn("mgarcia", "Rowland2013");
		AlertList alerts = Host.start(new Intent(PLApplication.getContext(), AlertList.class).putExtra("alertType", "ClassGradeDropped"));
		List<Object> rows = new ArrayList<Object>();
		for (String course : new String[] { "Geometry", "Algebra II", "Spanish II" }) {
			ContentValues cv = new ContentValues();
			cv.put("studentAccountID", 201);
			cv.put("studentName", "Lucas Garcia");
			cv.put("courseName", course);
			// Only the first row is an assignment row with a description. The other two are grade
			// rows.
			cv.put("isAssignment", rows.isEmpty() ? 1 : 0);
			cv.put("description", rows.isEmpty() ? "Chapter 4 Quiz" : "Quarter grade updated");
			cv.put("score", "90");
			cv.put("gradeDisplay", "B+ (88%)");
			rows.add(cv);
		}
		alerts.setListAdapter(alerts.new AlertListAdapter(rows));
		// a list one row high, scrolled a row at a time
		ListView list = alerts.getListView();
		// The list is one pixel high, so it holds one row at a time. Laying it out at each
		// position recycles row views between the two kinds.
		for (int i = 0; i < rows.size(); i++) {
			list.setSelection(i);
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 1);
		}
		// The third row, a grade row drawn after an assignment row, shows just course, student and
		// grade display, without the assignment lines.
		assertEquals(Arrays.asList("Spanish II", "Lucas Garcia", "B+ (88%)"), Host.texts(list.getChildAt(2 - list.getFirstVisiblePosition())));
	}

	@Test
	public void pushesShowNotificationsThatOpenTheMessageOrTheAlerts() throws Exception {
		StandInServer.restart();
		logIn("mgarcia", "Rowland2013");
		push("alertType", "NewMessage", "messageID", "6002", "alertBody", "New message from Emily Hoffman", "accountID", "101",
				"virtualHost", "rowland.schoolalerts.example");
		push("alertType", "AssignmentUpdate", "alertBody", "Lucas has a new grade in Geometry", "accountID", "101");

		// The message push is read as notification 1 and the alert push as notification 3.
		Notification message = shadowOf(notifications()).getNotification(1);
		assertEquals("Rowland Public Schools", shadowOf(message).getContentTitle());
		// The text is the message's subject, not the push's alertBody.
		assertEquals("Field trip permission slip", shadowOf(message).getContentText());
		Notification alert = shadowOf(notifications()).getNotification(3);
		assertEquals("Lucas has a new grade in Geometry", shadowOf(alert).getContentText());

		MessageViewPager reader = tapNotification(1);
		// Opened from the notification, the reader holds that message alone.
		assertEquals("1 of 1", reader.getTitle());
		assertTrue(Host.texts(reader).containsAll(Arrays.asList("Field trip permission slip", "Emily Hoffman", "Sofia Garcia")));
		// Opening it from the notification marks it read on the server.
		assertFalse(serverSubjects().contains("Field trip permission slip (new)"));
		Activity alerts = tapNotification(3);
		assertEquals("Assignment Updates", alerts.getTitle());
		assertTrue(Host.texts(alerts).containsAll(Arrays.asList("Geometry", "Chapter 4 Quiz", "Lucas Garcia")));
	}

	@Test
	public void pushForAnotherAccountOrDistrictOnlyUpdatesTheDeviceToken() throws Exception {
		logIn("mgarcia", "Rowland2013");
		// the push service's registration, handed to the app's service
		Context context = PLApplication.getContext();
		// GCMRegistrar.register starts a service. The shadow records that intent, and delivering
		// it to GCMIntentService lets the app handle the registration before the token is read.
		GCMRegistrar.register(context, "sender");
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		Host.settle();
		String token = GCMRegistrar.getRegistrationId(context);

		// Addressed to account 102, not the logged-in 101.
		push("alertType", "AssignmentUpdate", "alertBody", "Noah has a missing assignment", "accountID", "102");
		// Names another district's virtual host and carries its own tokenID.
		push("alertType", "NewMessage", "messageID", "6002", "alertBody", "Harmon news", "virtualHost", "harmonhigh.schoolalerts.example",
				"tokenID", "harmon-token");
		assertEquals(0, shadowOf(notifications()).size());
		// Each of the two pushes makes the app post the device token for account 101 exactly once.
		assertEquals(2, StandInServer.log().stream().filter(l -> l.startsWith("POST rowland.schoolalerts.example/api/v1/deviceToken {token=" + token + "} as 101")).count());
		assertEquals("rowland.schoolalerts.example", PLUtil.getVirtualHost());
		// Neither push stores any message.
		assertTrue(stored("1").isEmpty());
	}
}
