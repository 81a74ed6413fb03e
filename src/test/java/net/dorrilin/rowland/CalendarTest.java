/*
 * Drives the native Calendar screen and its list-only twin EventCalendar under Robolectric against
 * the server that the SERVER rule from Host provides. The tests check month grids, the agenda,
 * event details, the choice of calendars, the stored events and offline behaviour. Each test
 * starts from Host.freshStart, sets both the Java and Joda default zones to America/Chicago and
 * loads the home screen's data; deviceZone puts the zones back afterwards. Screens are driven by
 * helpers that page the ViewPager, tap grid cells by fractions of the view's size, click menu
 * items and list rows, and run settle after each step. What a screen holds is read from its
 * adapters and, for MonthView, from private fields by reflection.
 */
package net.dorrilin.rowland;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;

import net.dorrilin.common.PLApplication;
import net.dorrilin.rowland.model.Cal;
import net.dorrilin.rowland.model.CalendarEvent;
import net.dorrilin.widget.MonthView;
import net.dorrilin.widget.PLCalendarView;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Months;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The native calendar, opened with the Intent that the home screen's CALENDAR button builds when
 * the district's default view is native, against the stand-in server's sample events. Those lie days before and
 * after the server's start day; the device is put in the district's time zone, so that day is
 * today here. Anonymous, only the District Calendar is selected.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest {
	/**
	 * The zone the JVM had before the test, saved so deviceZone can restore it.
	 */
	private TimeZone deviceZone;
	/**
	 * Midnight today in the Chicago zone, the base for every day and month the tests compute; it
	 * is set after the zone change so it is the district's day.
	 */
	private DateMidnight today;

	/**
	 * One server for the whole class; each test reaches it by pointing PLUtil at DISTRICT_HOST.
	 */
	@ClassRule
	public static final TestRule SERVER = Host.standInServer();

	@Before
	public void district() throws Exception {
		Host.freshStart();
		deviceZone = TimeZone.getDefault();
		// Both Java's and Joda's defaults change, since the code under test uses both;
		// DateMidnight.now below then reads the district's day.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
		DateTimeZone.setDefault(DateTimeZone.forID("America/Chicago"));
		today = DateMidnight.now();
		// What the home screen loads before its buttons show.
		PLUtil.setVirtualHost(Host.DISTRICT_HOST);
		// Runs after setVirtualHost, so the home data comes from the district host.
		Host.refreshHomeScreenData();
	}

	@After
	public void deviceZone() {
		// Restores both defaults from the saved zone, so later test classes see the device's zone.
		TimeZone.setDefault(deviceZone);
		DateTimeZone.setDefault(DateTimeZone.forTimeZone(deviceZone));
	}

	@Test
	public void monthsMarkEventDaysAndATappedDayListsItsEvents() throws Exception {
		// The home data must have turned on the native default view, which is what routes the home
		// button to this screen.
		assertTrue(PLUtil.getSetting("calendar_defaultview_native", false));
		Calendar cal = open().get();
		// Page 3 is the current month, which is why show adds 3 to a month difference.
		assertEquals(today.toString("MMMM yyyy"), ((ViewPager) cal.findViewById(R.id.pager)).getAdapter().getPageTitle(3));
		// On opening, today is selected and its list shows one all-day event.
		assertEquals(asList("Book Fair", "All Day"), Host.texts(cal.findViewById(R.id.day_events)));
		// The grid sits below the month titles.
		assertTrue(show(cal, today).getTop() >= cal.findViewById(R.id.tabs).getBottom());
		// Book Fair: all day, five days from today; Board of Education: every other week from day -10.
		for (int day : new int[] { 0, 1, 4, 18, -10, 21, 33 }) {
			// show pages to each date's own month first, so offsets that cross a month end are
			// read from the right grid.
			DateMidnight d = today.plusDays(day);
			assertTrue(d.toString(), marked(show(cal, d)).contains(d.getDayOfMonth()));
		}

		DateMidnight dismissal = today.plusDays(33);
		// Tapping a day replaces the day list with that day's events.
		tap(show(cal, dismissal), dismissal);
		ListView day = (ListView) cal.findViewById(R.id.day_events);
		assertEquals(asList("Early Dismissal - Noon", "8:00 AM - 12:00 PM"), Host.texts(day));
		// The row's colour bar must carry calendar 1's stored colour as a MULTIPLY filter.
		Cursor c = DataModel.SelectFromDB("SELECT color FROM Calendar WHERE _id = 1");
		c.moveToFirst();
		assertEquals(new PorterDuffColorFilter(c.getInt(0), PorterDuff.Mode.MULTIPLY),
				((ImageView) day.getChildAt(0).findViewById(R.id.color_code)).getDrawable().getColorFilter());
		c.close();

		// Yesterday has no events, so the switcher shows its No events text in place of the list.
		DateMidnight free = today.plusDays(-1);
		tap(show(cal, free), free);
		assertEquals(asList("No events"), Host.texts(cal.findViewById(R.id.month_event_list_view_switcher)));
	}

	@Test
	public void agendaListsEventsUnderTheirDaysAndIsKept() throws Exception {
		ActivityController<Calendar> controller = open();
		Calendar cal = controller.get();
		// ab_switch turns the month grid into the agenda list.
		menu(cal, R.id.ab_switch);
		ListView all = (ListView) cal.findViewById(R.id.all_events);
		assertTrue(all.isShown());
		List<String> rows = rows(all);
		// The agenda opens scrolled to today's header, so that header's index equals the first
		// visible position.
		int at = rows.indexOf(day(today));
		assertEquals(at, all.getFirstVisiblePosition());
		// Each day has its own header followed by its events; Book Fair repeats under every day of
		// its span, and the fifth day also holds the board meeting.
		assertEquals(asList(day(today), "Book Fair", day(today.plusDays(1)), "Book Fair", day(today.plusDays(2)), "Book Fair",
				day(today.plusDays(3)), "Book Fair", day(today.plusDays(4)), "Book Fair", "Board of Education Meeting"), rows.subList(at, at + 11));
		// Headers run in date order, so 24 days back must precede 10 days back.
		int before = rows.indexOf(day(today.plusDays(-24)));
		assertTrue(before >= 0 && before < rows.indexOf(day(today.plusDays(-10))));
		// A day header uses view type 1.
		assertEquals(1, all.getAdapter().getItemViewType(at));

		// The agenda choice outlives the activity, so a new Calendar opens straight into it.
		controller.pause().stop().destroy();
		cal = open().get();
		assertTrue(cal.findViewById(R.id.all_events).isShown());
	}

	@Test
	public void todayGoesBackToTheCurrentMonthAndTodaysEvents() throws Exception {
		Calendar cal = open().get();
		DateMidnight later = today.plusMonths(2);
		// Tapping the first of a month two ahead both pages away and selects another day, so today
		// has both to undo.
		tap(show(cal, later), later.withDayOfMonth(1));
		menu(cal, R.id.today);
		// today returns the pager to page 3 and shows today's events again.
		assertEquals(3, ((ViewPager) cal.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(asList("Book Fair", "All Day"), Host.texts(cal.findViewById(R.id.day_events)));
	}

	@Test
	public void eventDetailsAndAddToCalendar() throws Exception {
		ComponentName editor = new ComponentName("com.example.calendar", "com.example.calendar.EditEvent");
		// Registers an activity with an ACTION_EDIT filter for event items, so the add-to-calendar
		// button has a target to start.
		shadowOf(PLApplication.getContext().getPackageManager()).addActivityIfNotPresent(editor);
		IntentFilter edit = new IntentFilter(Intent.ACTION_EDIT);
		edit.addDataType("vnd.android.cursor.item/event");
		shadowOf(PLApplication.getContext().getPackageManager()).addIntentFilterForActivity(editor, edit);
		Calendar cal = open().get();
		DateMidnight dismissal = today.plusDays(33);
		tap(show(cal, dismissal), dismissal);
		ListView day = (ListView) cal.findViewById(R.id.day_events);
		// Clicking the first event opens its details dialog.
		day.performItemClick(day.getChildAt(0), 0, 0);
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first four dialog texts are the title, a WHEN label, the full date and the time
		// range.
		assertEquals(asList("Early Dismissal - Noon", "WHEN", dismissal.toString("EEEE, MMMM d, yyyy"), "From 8:00 AM to 12:00 PM"), Host.dialogTexts().subList(0, 4));
		// Rows 3 to 8 of the dialog's list hold the place, the notes, and the calendar with its
		// organization.
		assertEquals(asList("Where", "All schools", "Notes", "District Calendar", "Rowland Public Schools", "All schools dismiss at noon for staff training."),
				rows(((org.holoeverywhere.app.AlertDialog) dialog).getListView()).subList(3, 9));
		((org.holoeverywhere.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		// The neutral button starts an edit Intent with the title, the start and end as millis of
		// 8:00 and 12:00 that day in the device zone, the zone's id and allDay false.
		Intent i = shadowOf(cal).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, i.getAction());
		assertEquals("Early Dismissal - Noon", i.getStringExtra("title"));
		assertEquals(dismissal.toDateTime().withHourOfDay(8).getMillis(), i.getLongExtra("beginTime", 0));
		assertEquals(dismissal.toDateTime().withHourOfDay(12).getMillis(), i.getLongExtra("endTime", 0));
		assertEquals("America/Chicago", i.getStringExtra("eventTimezone"));
		assertFalse(i.getBooleanExtra("allDay", true));
	}

	/** Also the months outside the first five reload, here the one the user is on. */
	@Test
	public void chosenCalendarsReplaceTheShownEvents() throws Exception {
		Calendar cal = open().get();
		// Prairie View's assembly: monthly, three times from tomorrow.
		DateMidnight assembly = today.plusDays(1).plusMonths(2);
		// Pages to the assembly's month before the calendars change, so that month is already
		// loaded and the change must reload it.
		show(cal, assembly);
		menu(cal, R.id.ab_settings);
		// The settings item starts SourceSelection limited to calendar sources.
		Intent setup = shadowOf(cal).getNextStartedActivity();
		assertEquals(EnumSet.of(SourceSelection.SourceType.CALENDARS), setup.getSerializableExtra("types"));
		ActivityController<SourceSelection> sources = Robolectric.buildActivity(SourceSelection.class, setup).setup();
		settle();
		ListView list = sources.get().getListView();
		// Clicking an organization opens its calendars and clicking a calendar toggles it; back
		// returns to the organizations, here moving from the district's calendar to the school's.
		click(list, "Rowland Public Schools");
		click(list, "District Calendar");
		sources.get().onBackPressed();
		settle();
		click(list, "Prairie View Elementary School");
		click(list, "Prairie View Events");
		sources.pause().stop().destroy();
		settle();

		// The paged month now shows only the school's event, and today's mark has gone with the
		// district calendar.
		tap(show(cal, assembly), assembly);
		assertEquals(asList("Student of the Month Assembly", "9:00 AM - 9:30 AM"), Host.texts(cal.findViewById(R.id.day_events)));
		assertFalse(marked(show(cal, today)).contains(today.getDayOfMonth()));
	}

	@Test
	public void switchesToTheWebCalendars() throws Exception {
		Calendar cal = open().get();
		// Switching starts CalendarWeb, finishes this screen and stores the native default as
		// false, so the home button opens the web view next.
		menu(cal, R.id.ab_switch_calendars);
		assertEquals(CalendarWeb.class.getName(), shadowOf(cal).getNextStartedActivity().getComponent().getClassName());
		assertTrue(cal.isFinishing());
		assertFalse(PLUtil.getSetting("calendar_defaultview_native", true));
	}

	/** Once every month is loaded, stored events that ended before them go; so do those the server dropped. */
	@Test
	public void theStoreKeepsOnlyTheServersEventsOfTheShownMonths() throws Exception {
		// Three months before this month's first is the month of page 0; old ends a month before
		// it, and dropped lies inside it.
		DateMidnight first = today.withDayOfMonth(1).minusMonths(3);
		store("old", first.minusMonths(1).toDateTime());
		store("dropped", first.toDateTime().plusHours(1));
		ActivityController<Calendar> controller = open();
		// An event the server does not send is already gone from the list once the months have
		// loaded.
		assertFalse(rows((ListView) controller.get().findViewById(R.id.all_events)).contains("dropped"));

		menu(controller.get(), R.id.ab_switch);
		ListView all = (ListView) controller.get().findViewById(R.id.all_events);
		// Scrolls to the bottom until no loading row remains, at most 20 times, so every month is
		// loaded; the purge waits for that.
		for (int i = 0; i < 20 && rows(all).contains(controller.get().getString(R.string.loading)); i++) {
			all.setSelection(all.getCount() - 1);
			settle();
		}
		assertFalse(rows(all).contains(controller.get().getString(R.string.loading)));
		// Both rows must be gone from the database itself, not just from the list.
		Cursor c = DataModel.SelectFromDB("SELECT summary FROM CalendarEvent WHERE _id IN ('old', 'dropped')");
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void offlineShowsThatTheNetworkIsNeeded() throws Exception {
		// Every network is marked disconnected and the host is one that does not answer, so no
		// data can arrive.
		for (NetworkInfo network : ((ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		PLUtil.setVirtualHost("offline.schoolalerts.example");
		Calendar cal = open().get();
		// The month area shows the network-required text in place of a grid.
		assertEquals(asList(cal.getString(R.string.network_required)), Host.texts(cal.findViewById(R.id.month_view_switcher)));
	}

	/** A grey day of the next month pages there; this month keeps its selected day. */
	@Test
	public void aGreyDayPagesToItsMonthAndLeavesThisMonthsSelection() throws Exception {
		Calendar cal = open().get();
		MonthView month = show(cal, today);
		// Row 5, column 6 is the last cell of the six-row grid, which always falls in the next
		// month.
		tap(month, 5, 6);
		// The pager moves to page 4, the next month.
		assertEquals(4, ((ViewPager) cal.findViewById(R.id.pager)).getCurrentItem());
		// The month's private selected field must still hold today's day number.
		Field f = MonthView.class.getDeclaredField("selected");
		f.setAccessible(true);
		assertEquals(today.getDayOfMonth(), f.get(month));
	}

	/** Loads that were running when the calendars changed show nothing of the old choice. */
	@Test
	public void aCalendarChangeDropsTheLoadsOfTheOldChoice() throws Exception {
		// Loads the calendar list first, so the screen's event loads can start on create.
		Cal.fetchAllFromServer();
		// The first load has its answer, but the main thread has not yet taken it.
		ActivityController<Calendar> controller = Robolectric.buildActivity(Calendar.class,
				new Intent(PLApplication.getContext(), Calendar.class).putExtra("title", "Calendar")).create();
		// Polls Host.busy every 25 ms until the background work has finished.
		while (Host.busy()) {
			Thread.sleep(25);
		}
		// Chooses only calendar 4 and sends the change synchronously, before start lets the main
		// thread take the old answers.
		PLUtil.addSetting("calendars_selected_native", asList(4));
		LocalBroadcastManager.getInstance(controller.get()).sendBroadcastSync(new Intent("BROADCAST_CALENDAR_CHANGED"));
		Calendar cal = controller.start().resume().visible().get();
		settle();
		// Today's mark from the old choice must not appear, while the new calendar's day three
		// days ahead must.
		assertFalse(marked(show(cal, today)).contains(today.getDayOfMonth()));
		assertTrue(marked(show(cal, today.plusDays(3))).contains(today.plusDays(3).getDayOfMonth()));
	}

	/**
	 * The web calendar chooser's refresh of all calendars, offline and then online, with no screen
	 * holding the database: every calendar gets a color, and one that an event stored as a
	 * placeholder gets its organization.
	 */
	@Test
	public void theCalendarsRefreshGivesEachCalendarItsColorAndOrganization() throws Exception {
		// An event that refers to calendar 3 before any calendar has been loaded.
		org.json.JSONObject event = new org.json.JSONObject().put("eventInstanceID", "x").put("calendarID", 3)
				.put("startDateTime", "2013-03-01 10:00:00").put("endDateTime", "2013-03-01 11:00:00");
		new CalendarEvent(event);
		// Offline, the refresh fails and the native CALENDARS time stays stale.
		PLUtil.setVirtualHost("offline.schoolalerts.example");
		Cal.fetchAllFromServer();
		assertTrue(PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, "native"));
		// Online, the refresh must leave 7 calendars, each with a non-zero color, and the third
		// row by id with organization 2.
		PLUtil.setVirtualHost(Host.DISTRICT_HOST);
		Cal.fetchAllFromServer();
		Cursor c = DataModel.SelectFromDB("SELECT _id, organizationID, color FROM Calendar ORDER BY _id");
		assertEquals(7, c.getCount());
		while (c.moveToNext()) {
			assertTrue(c.getString(0), c.getInt(2) != 0);
		}
		c.moveToPosition(2);
		assertEquals(2, c.getInt(1));
		c.close();
	}

	/**
	 * The list-only twin of this screen, opened from its Intent: first with a calendar without
	 * events, then with two calendars chosen.
	 */
	@Test
	public void eventCalendarListsEachEventOfTheChosenCalendarsOnItsDays() throws Exception {
		// Loads the calendars first, so storeEvent can find calendars 1 and 3 by id.
		Cal.fetchAllFromServer();
		// end is the first of the month three months ahead; Summer Camp runs from 3 days before it
		// to 5 after, 8 days, so it is listed under 8 day headers.
		DateTime end = today.withDayOfMonth(1).plusMonths(3).toDateTime();
		storeEvent("Summer Camp", 1, end.minusDays(3), end.plusDays(5));
		storeEvent("Scrimmage", 3, today.toDateTime().plusHours(15), today.toDateTime().plusHours(17));
		// Calendar 7 has no events, so the list holds today's header and No events.
		PLUtil.addSetting("calendars_selected_native", asList(7));
		EventCalendar ec = openEventCalendar().get();
		ListView list = ec.getListView();
		assertEquals(asList(day(today), "No events"), rows(list));
		assertTrue(list.isShown());

		// Chooses calendars 1 and 2 and sends the change, so Scrimmage on calendar 3 must stay
		// out.
		PLUtil.addSetting("calendars_selected_native", asList(1, 2));
		PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");
		settle();
		List<String> rows = rows(list);
		DateMidnight dismissal = today.plusDays(33);
		int at = rows.indexOf(day(dismissal));
		assertEquals(asList(day(dismissal), "Early Dismissal - Noon"), rows.subList(at, at + 2));
		// Book Fair is listed on each of its five days.
		assertEquals(5, Collections.frequency(rows, "Book Fair"));
		assertEquals(8, Collections.frequency(rows, "Summer Camp"));
		assertFalse(rows.contains("Scrimmage"));
		assertFalse(rows.contains("No events"));

		// Each row's bar takes its own calendar's color.
		at = rows.indexOf(day(today.plusDays(2)));
		assertEquals(asList("Book Fair", "Parent-Teacher Conferences"), rows.subList(at + 1, at + 3));
		// Puts the header at the top, so children 1 and 2 are its two events, whose bars take the
		// colors of calendars 1 and 2.
		list.setSelection(at);
		settle();
		for (int i = 1; i <= 2; i++) {
			Cursor c = DataModel.SelectFromDB("SELECT color FROM Calendar WHERE _id = " + i);
			c.moveToFirst();
			assertEquals(new PorterDuffColorFilter(c.getInt(0), PorterDuff.Mode.MULTIPLY),
					((TextView) list.getChildAt(i)).getCompoundDrawables()[0].getColorFilter());
			c.close();
		}
	}

	/** The twin with its calendar shown (a saved setting): the list holds the chosen day's events. */
	@Test
	public void eventCalendarInCalendarModeListsTheSelectedDay() throws Exception {
		// Saved before opening, so the twin starts with its calendar shown.
		PLUtil.addSetting("show_calendar", true);
		ActivityController<EventCalendar> controller = openEventCalendar();
		EventCalendar ec = controller.get();
		PLCalendarView calendar = (PLCalendarView) ec.findViewById(R.id.calendar);
		assertTrue(calendar.isShown());
		// Book Fair, five days from today, is listed on each of its days.
		assertEquals(asList(day(today), "Book Fair"), rows(ec.getListView()).subList(0, 2));
		DateMidnight dismissal = today.plusDays(33);
		// Moving the calendar's date without animation reloads the list for that day.
		calendar.setDate(dismissal.getMillis(), false, false);
		settle();
		assertEquals(asList(day(dismissal), "Early Dismissal - Noon"), rows(ec.getListView()));

		// With only calendar 4 chosen, the switcher shows the no-events text.
		PLUtil.addSetting("calendars_selected_native", asList(4));
		PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");
		settle();
		assertEquals(asList(ec.getString(R.string.no_events)), Host.texts(ec.findViewById(R.id.switcher)));

		// After destroy no receiver remains, so sendBroadcast returns false.
		controller.pause().stop().destroy();
		assertFalse(LocalBroadcastManager.getInstance(ec).sendBroadcast(new Intent("BROADCAST_CALENDAR_CHANGED")));
	}

	// ------------------------------------------------------------------ the user's part

	private ActivityController<EventCalendar> openEventCalendar() throws Exception {
		// Opened without extras and settled, so its first loads have finished before the test
		// reads it.
		ActivityController<EventCalendar> c = Robolectric.buildActivity(EventCalendar.class,
				new Intent(PLApplication.getContext(), EventCalendar.class)).setup();
		settle();
		return c;
	}

	private ActivityController<Calendar> open() throws Exception {
		// Passes the title extra, as the home button does, and settles so the first loads finish
		// before the test reads the screen.
		ActivityController<Calendar> c = Robolectric.buildActivity(Calendar.class,
				new Intent(PLApplication.getContext(), Calendar.class).putExtra("title", "Calendar")).setup();
		settle();
		return c;
	}

	/** Pages to the date's month, as a swipe would, and returns its grid. */
	private MonthView show(Calendar cal, DateMidnight date) throws Exception {
		ViewPager pager = (ViewPager) cal.findViewById(R.id.pager);
		// Page 3 is this month, so the page is 3 plus the months between the firsts; two months
		// ahead gives page 5, three months back page 0.
		pager.setCurrentItem(3 + Months.monthsBetween(today.withDayOfMonth(1), date.withDayOfMonth(1)).getMonths(), false);
		settle();
		// The pager keeps several month pages as children; the one whose title matches the date's
		// month is returned.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			if (v instanceof MonthView && ((MonthView) v).getMonthAndYear().equals(date.toString("MMMM yyyy"))) {
				return (MonthView) v;
			}
		}
		throw new AssertionError("no page for " + date);
	}

	private static void tap(MonthView month, DateMidnight date) throws Exception {
		// MonthDisplayHelper takes a 0-based month, hence the minus 1, and gives the day's row and
		// column in a Sunday-first grid.
		MonthDisplayHelper grid = new MonthDisplayHelper(date.getYear(), date.getMonthOfYear() - 1);
		tap(month, grid.getRowOf(date.getDayOfMonth()), grid.getColumnOf(date.getDayOfMonth()));
	}

	private static void tap(MonthView month, int r, int c) throws Exception {
		// Boundaries as fractions of the view's size, 8 for 7 columns and 7 for 6 rows; the tap
		// lands midway, so row 0, column 0 gives x at 0.0765 of the width and y at 0.1475 of the
		// height.
		float[] cols = { 0.01f, 0.143f, 0.286f, 0.428f, 0.571f, 0.714f, 0.847f, 0.99f };
		float[] rows = { 0.07f, 0.225f, 0.38f, 0.535f, 0.69f, 0.845f, 1.0f };
		float x = (cols[c] + cols[c + 1]) / 2 * month.getWidth(), y = (rows[r] + rows[r + 1]) / 2 * month.getHeight();
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms later at the same point make one tap.
		month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		month.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Lets the main looper draw frames, then settles. */
	private static void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Host.settle();
	}

	private static void menu(Calendar cal, int id) throws Exception {
		shadowOf(cal).clickMenuItem(id);
		settle();
	}

	private static void click(ListView list, String text) throws Exception {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.texts(list.getChildAt(i)).contains(text)) {
				// The position passed is the adapter position, so the first visible position is
				// added to the child index.
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				settle();
				return;
			}
		}
		throw new AssertionError(text + " not in " + Host.texts(list));
	}

	// ------------------------------------------------------------------ what the screen holds

	private static List<Integer> marked(MonthView month) throws Exception {
		// Reads MonthView's private events array, one flag per day of the month: index 0 is day 1,
		// so a true at index 4 adds day 5.
		Field f = MonthView.class.getDeclaredField("events");
		f.setAccessible(true);
		List<Integer> days = new ArrayList<Integer>();
		boolean[] events = (boolean[]) f.get(month);
		for (int i = 0; i < events.length; i++) {
			if (events[i]) {
				days.add(i + 1);
			}
		}
		return days;
	}

	/** The agenda's rows: day headers as shown, events by summary, the loading row by its text. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// DateTime rows are cut to their midnight and CalendarEvent rows to their summary, so
			// both screens' adapters give comparable strings.
			row = row instanceof DateTime ? ((DateTime) row).toDateMidnight() : row instanceof CalendarEvent ? ((CalendarEvent) row).getSummary() : row;
			// ContentValues rows give their summary column; any other row, such as the loading
			// row, gives its toString.
			rows.add(row instanceof DateMidnight ? day((DateMidnight) row) : row instanceof ContentValues ? ((ContentValues) row).getAsString("summary") : row.toString());
		}
		return rows;
	}

	private static String day(DateMidnight d) {
		// Full weekday, month, day and year, the format every header and date comparison here
		// relies on.
		return d.toString("EEEE, MMMM d, yyyy");
	}

	/** A District Calendar event as an earlier load would have stored it. */
	private static void store(String id, DateTime start) {
		// Written straight into the CalendarEvent table under calendar 1, with a one-hour span
		// formatted as yyyy-MM-dd HH:mm:ss.
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("calendarID", 1);
		cv.put("start", start.toString("yyyy-MM-dd HH:mm:ss"));
		cv.put("end", start.plusHours(1).toString("yyyy-MM-dd HH:mm:ss"));
		cv.put("allDay", false);
		cv.put("summary", id);
		DataModel.InsertToDB("CalendarEvent", cv);
	}

	/** An event as the twin's loader stores it. */
	private static void storeEvent(String summary, int calendarID, DateTime start, DateTime end) throws Exception {
		// The ORMLite helper is taken and released around the write; getHelper and releaseHelper
		// must pair, because the manager counts its users.
		DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
		CalendarEvent e = new CalendarEvent();
		e.setId(summary);
		// The calendar is looked up by id, so calendars must be loaded first; the summary doubles
		// as the id, so createOrUpdate replaces an event with the same summary.
		e.setCalendar(db.getCalendars().queryForId(calendarID));
		e.setStart(start);
		e.setEnd(end);
		e.setSummary(summary);
		db.getEvents().createOrUpdate(e);
		OpenHelperManager.releaseHelper();
	}
}
