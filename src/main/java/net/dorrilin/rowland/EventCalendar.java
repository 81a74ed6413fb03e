package net.dorrilin.rowland;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.rowland.model.CalendarEvent;
import net.dorrilin.widget.PLCalendarView;

import org.holoeverywhere.util.SparseArray;
import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * A calendar view that displays all the events for a user as a list.  The user can toggle between a calendar
 * display and a complete list.
 *
 */
public class EventCalendar extends PLListActivity implements AdapterView.OnItemClickListener,
        PLCalendarView.OnDateChangeListener, AbsListView.OnScrollListener {

    /** An array of colors for the calendars to choose from for the color chooser */
    public static final int[] COLORS = new int[] { R.color.calendar_red, R.color.calendar_orange,
        R.color.calendar_yellow, R.color.calendar_green, R.color.calendar_blue, R.color.calendar_purple,
        R.color.calendar_brown };

    /** The adapter used to display all events for all installed calendars in a scrollable list */
    private EventListAdapter completeEventListAdapter = new EventListAdapter();

    /* Misc objects */
    private PLCalendarView calendar;
    private AsyncTask backgroundTask;
    /**
     * A synchronous queue holds no elements. poll() returns a month only while another thread is
     * handing one over, and null otherwise, which ends the loader's queue loop.
     */
    private Queue<DateMidnight> monthsToLoad = Queues.newSynchronousQueue();
    private DateTime nextMonthToLoad;
    private DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
    private boolean showCalendar;
    private BroadcastReceiver calendarsChangedReceiver = new CalendarsChangedReceiver();

    /**
     * Instantiates and initializes common objects needed in this activity.  Also calls setContentView passing in
     * the activity layout.
     * @param savedInstanceState The previously saved state if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_v2);

        calendar = (PLCalendarView)findViewById(R.id.calendar);
        showCalendar = PLUtil.getSetting("show_calendar", false);
        calendar.setVisibility(showCalendar ? View.VISIBLE : View.GONE);
        calendar.setOnDateChangeListener(this);
        if (showCalendar) {
            // Calendar mode starts from a fresh adapter, as toggleCalendarView sets it.
            setListAdapter(new EventListAdapter());
        }

        showLoading(true);
        updateEmptyText();

        // Midnight on the first of the current month. The calendar can be scrolled from two months
        // before it to one year after it. The loader fetches five months, from the first of two
        // months back to the first of three months ahead.
        DateTime firstOfThisMonth = DateMidnight.now().withDayOfMonth(1).toDateTime();
        calendar.setMinDate(firstOfThisMonth.minusMonths(2).getMillis());
        calendar.setMaxDate(firstOfThisMonth.plusYears(1).getMillis());
        // Passing exactly two dates makes doInBackground load that single range instead of
        // draining monthsToLoad.
        backgroundTask = new EventLoader().execute(firstOfThisMonth.minusMonths(2), firstOfThisMonth.plusMonths(3));
        /* Register to listen when calendars are added and removed */
        PLUtil.registerReceiver(calendarsChangedReceiver, "BROADCAST_CALENDAR_CHANGED");
    }

    /** Does a final cleanup when the activity is about to be destroyed */
    @Override
    protected void onDestroy() {
        if (backgroundTask != null) {
            // cancel(false) does not interrupt doInBackground, so a running server call still
            // finishes, and onCancelled then runs instead of onPostExecute.
            backgroundTask.cancel(false);
        }
        PLUtil.unregisterReceiver(calendarsChangedReceiver);
        super.onDestroy();
    }

    /**
     * Called when a user selects a date on the {@link #calendar}.  Looks up the events for the selected date when
     * the calendar is shown.
     *
     * @param view The calendar view object that was clicked
     * @param year The year that was selected
     * @param month The month that was selected
     * @param dayOfMonth The day of the month that was selected
     */
    @Override
    public void onSelectedDayChange(PLCalendarView view, int year, int month, int dayOfMonth) {
        if (showCalendar) {
            // The month given here runs 0 to 11 and Joda months run 1 to 12.
            DateTime selectedDate = new DateTime(year, month + 1, dayOfMonth, 0, 0);
            // The list shows just the selected day's events.
            EventListAdapter dayAdapter = new EventListAdapter();
            dayAdapter.clear();
            dayAdapter.addAll(completeEventListAdapter.getEventsForDate(selectedDate));
            setListAdapter(dayAdapter);
        }
    }

    /** Not used */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    /** Not used */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    /** Not used */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    /**
     * Toggles between the various display modes of this screen based on the current state: calendar/list, etc.
     */
    private void toggleCalendarView() {
        if (showCalendar) {
            showCalendar = false;
            calendar.setVisibility(View.GONE);
            // List mode shows the shared adapter that holds every loaded event.
            setListAdapter(completeEventListAdapter);
            /* Get the position in the list of the currently selected date and scroll to it */
            int indexOfSelectedDate = completeEventListAdapter.getPosition(calendar.getDate());
            // Jumps the list to the date currently selected on the calendar.
            getListView().setSelection(indexOfSelectedDate);
        } else {
            showCalendar = true;
            calendar.setVisibility(View.VISIBLE);
            // Calendar mode starts from a fresh adapter, which holds only today's "No events"
            // placeholder until it is filled.
            setListAdapter(new EventListAdapter());
        }
        // The empty text depends on the selected calendars, so it is refreshed after each switch.
        updateEmptyText();
    }

    /**
     * Returns a string suitable for displaying to the user that shows the start and end dates and times for an event.
     * @param event The event to get the date string for
     * @return String containing a display-friendly version of the event start/end dates and times
     */
    private String getEventDateString(CalendarEvent event) {
        String date;
        if (!event.isAllDay()) {
            DateTimeFormatter format;
            // Only the day of year is compared. When it differs, both ends show weekday, day and
            // month as well as the time.
            if (event.getStart().getDayOfYear() != event.getEnd().getDayOfYear()) {
                format = DateTimeFormat.forPattern("EEE, d MMM h:mm a");
            } else {
                format = DateTimeFormat.shortTime();
            }
            // Same-day events read like "9:00 AM - 10:30 AM" in the locale's short time format.
            date = String.format("%1$s - %2$s", event.getStart().toString(format), event.getEnd().toString(format));
        } else {
            date = getString(R.string.all_day);
        }
        return date;
    }

    /**
     * Updates the default empty text based on whether the user has any calendars enabled.  If none are enabled then
     * it uses one text.  Otherwise it uses another.
     */
    private void updateEmptyText() {
        List<Integer> calendarsSelected = PLUtil.getSetting("calendars_selected_native");
        // Requires the setting to yield a non-null list; an empty list means no calendars are
        // enabled.
        if (calendarsSelected.isEmpty()) {
            setEmptyText(R.string.no_calendars);
        } else {
            setEmptyText(R.string.no_events);
        }
    }

    /**
     * Class that receives a broadcast when the user adds or removes a calendar from their settings.
     */
    private class CalendarsChangedReceiver extends BroadcastReceiver {

        /**
         * Listens for the broadcast even when calendars are removed or added and refreshes the contents of the
         * list.  Basically, it just resets the whole activity.
         * @param context The context
         * @param intent data about the event
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            showLoading(true);

            updateEmptyText();

            completeEventListAdapter.clear();
            /* Clear the adapter used to display a single day */
            if (showCalendar) {
                EventListAdapter dayAdapter = (EventListAdapter)getListAdapter();
                dayAdapter.clear();
            }
            /* Load the events and update the calendar view */
            // A load still running is for the old selection, so it must not publish its events.
            if (backgroundTask != null) {
                backgroundTask.cancel(false);
            }
            DateTime firstOfThisMonth = DateMidnight.now().withDayOfMonth(1).toDateTime();
            backgroundTask = new EventLoader().execute(firstOfThisMonth.minusMonths(2), firstOfThisMonth.plusMonths(3));
            // Moves the calendar back to today once the reload has been started.
            calendar.setDate(DateTime.now().getMillis(), true, false);
        }
    }

    /**
     * AsyncTask that loads events from the database and makes an API call to get fresh data from the server and put it
     * in the database.
     */
    private class EventLoader extends AsyncTask<DateTime, List<CalendarEvent>, Void> {
        /** List of calendar IDs that are currently selected based on the user's settings.  */
        List<Integer> calendarIDs;

        /** Database access object for retrieving and storing CalendarEvent objects */
        Dao<CalendarEvent, String> eventDao;

        /** Prepares objects for the thread to run */
        @Override
        protected void onPreExecute() {
            // Read on the UI thread before doInBackground runs, so a settings change during
            // loading does not affect this task.
            calendarIDs = PLUtil.getSetting("calendars_selected_native");
            try {
                eventDao = db.getEvents();
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
                // Marks the task cancelled so that onCancelled, not onPostExecute, clears
                // backgroundTask at the end.
                this.cancel(false);
            }
        }

        /**
         * Calls EventsForCalendars() in the {@link Api} class to get events from the server and put them in the
         * database and then publishes the events from the database for that range.
         *
         * @param params Optional params containing start and end dates for which to retrieve events.  If null then it
         * will use each item in the {@link #monthsToLoad} queue until empty.
         * @return Always return null, but use the published progress to post new rows on UI thread
         */
        @Override
        protected Void doInBackground(DateTime... params) {
            /* If range params are passed in then just call the method once.  Otherwise, use the monthsToLoad queue */
            DateMidnight start, end = null;
            JSONObject eventJSON;
            // Exactly two dates select the single-range path. Null or any other count drains
            // monthsToLoad instead.
            if (params != null && params.length == 2) {
                start = params[0].toDateMidnight();
                end = params[1].toDateMidnight();
                /* Get events from the server */
                eventJSON = Api.EventsForCalendars(start, end);
                /* Save the events to the database */
                putJSONinDB(eventJSON);
                /* Publish the progress as well so it can get displayed to the user */
                publishProgress(getEventsFromDatabaseForRange(start.toDateTime(), end.toDateTime()));
            } else {
                /* Loop updating the data while the monthsToLoad queue has entries in it */
                while ((start = monthsToLoad.poll()) != null) {
                    // Each queued month is loaded as one month, from its first day to the same day
                    // a month later.
                    end = start.plusMonths(1);
                    /* Get events from the server */
                    eventJSON = Api.EventsForCalendars(start, end);
                    /* Save the events to the database */
                    putJSONinDB(eventJSON);
                    /* Publish the progress as well so it can get displayed to the user */
                    publishProgress(getEventsFromDatabaseForRange(start.toDateTime(), end.toDateTime()));
                }
            }
            /* Keep track of the last loaded month so we know what to load when the user scrolls further in the list */
            if (end != null) {
                // Written on the background thread. After loading from the first of two months
                // back to the first of three months ahead, it holds the latter. It is left
                // unchanged when nothing was loaded.
                nextMonthToLoad = end.toDateTime();
            }
            return null;
        }

        /**
         * Called each time publishProgress() is called.  Handles the events passed to it and posts them to the UI
         * list and turns the loading indicator off.
         *
         * @param data The event data to post in the list.
         */
        @Override
        protected void onProgressUpdate(List<CalendarEvent>... data) {
            // Each publishProgress call passes a single list, so only the first element is read.
            List<CalendarEvent> events = data[0];
            // Events always go into the full list, even while the calendar is shown, so switching
            // back to list mode shows them.
            completeEventListAdapter.addAll(events);
            if (!showCalendar) {
                setListAdapter(completeEventListAdapter);
            } else {
                // In calendar mode the list shows the loaded events of the day selected on the
                // calendar.
                DateTime selected = new DateTime(calendar.getDate());
                onSelectedDayChange(calendar, selected.getYear(), selected.getMonthOfYear() - 1, selected.getDayOfMonth());
            }
            // The first published batch, even an empty one, hides the loading indicator.
            showLoading(false);
        }

        /**
         * Called if this AsyncTask gets cancelled.  Clears the current running task.
         */
        @Override
        protected void onCancelled() {
            // Cleared so that onDestroy does not cancel a task that has already ended.
            backgroundTask = null;
        }

        /**
         * Called when this AsyncTask finishes normally.  Clears the currently running task.
         * @param v The result of doInBackground().  not used
         */
        @Override
        protected void onPostExecute(Void v) {
            backgroundTask = null;
        }

        /**
         * Converts a JSONObject containing event data from the server into individual CalendarEvent objects and
         * stores them into the database.  If an event already exists, it gets replaced.
         *
         * @param json Events in a JSON format to put into the database
         */
        private void putJSONinDB(JSONObject json) {
            // A null or empty response, or one with no "events" object, stores nothing.
            if (json == null || json.length() == 0) return;
            JSONObject events = json.optJSONObject("events");
            if (events == null || events.length() == 0) return;
            Iterator<String> i = events.keys();
            while (i.hasNext()) {
                // Keys are ignored; each value under "events" is parsed as one event.
                JSONObject eventJSON = events.optJSONObject(i.next());
                CalendarEvent evt = new CalendarEvent(eventJSON);
                try {
                    // createOrUpdate replaces a row with the same id, so reloading a range does
                    // not create duplicate rows.
                    eventDao.createOrUpdate(evt);
                } catch (SQLException e) {
                    // A row that fails to save is logged, and the remaining events are still
                    // stored.
                    PLLog.printStackTrace(e);
                }
            }
        }

        /** Retrieves the events from the database for the specified date range */
        private List<CalendarEvent> getEventsFromDatabaseForRange(DateTime start, DateTime end) {
            List<CalendarEvent> events;
            try {
                QueryBuilder<CalendarEvent, String> query = eventDao.queryBuilder();
                Where<CalendarEvent, String> where = query.where().in("calendarID", calendarIDs);
                where.and();
                where.between("start", start, end);
                where.between("end", start, end);
                where.lt("start", start).gt("end", end);
                where.or(3);

                Where<CalendarEvent, String> in = query.where();
                in.in("calendarID", calendarIDs);
                in.between("start", start, end);
                in.between("end", start, end);
                in.lt("start", start).and().gt("end", end);
                // or(3) joins the three clauses before it and and(2) joins that to the calendar
                // filter. An event of a selected calendar matches when it starts inside the range,
                // ends inside it, or starts before it and ends after it.
                in.or(3);
                in.and(2);

                events = in.query();
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
                // On a database error an empty list is returned, so publishing it still turns off
                // the loading indicator.
                events = Lists.newArrayList();
            }
            return events;
        }
    }

    /**
     * A class that shows all events in a long scrollable list.  It allows the object type for an item to be of the
     * {@link DateTime} type or the {@link CalendarEvent} type.  A DateTime entry means the row is simply showing a
     * header for the date.  CalendarEvent indicates a calendar event row.  If today has no events, then a row
     * is displayed indicating there are no events.
     *
     * When an item is added using the {@link #add} method, it is first determined whether the object is a DateTime
     * or a CalendarEvent.  This determines the internal data structure to which it is added.  If the object is a
     * CalendarEvent then it is keyed by the event start date.  If the event spans multiple days then it is displayed
     * under each corresponding date.  If the object is a DateTime only then the event is keyed accordingly.
     */
    private class EventListAdapter extends BaseAdapter {
        /**
         * Row kinds returned by getItemViewType. DATE rows are headers and EMPTY_TODAY rows hold
         * the placeholder string.
         */
        private static final int DATE = 0;
        private static final int EVENT = 1;
        private static final int EMPTY_TODAY = 2;
        private static final int LOADING = 3;

        private int count;
        /**
         * Map containing CalendarEvent objects organized by day. Each day gets its own row. The key is a DateTime set
         * to midnight for a particular day.  The value is a list of CalendarEvent objects for that day.
         * */
        private Map<DateTime, List> eventsByDay = Maps.newTreeMap();
        /**
         * Maps flat position to item and is filled by getItem for item rows only. add(), clear()
         * and remove() clear it because positions shift.
         */
        private SparseArray itemsByPosition = new SparseArray();
        private boolean showLoadingRow = false;

        private Drawable colorBar;
        /** The padding around the description within each row */
        private int rowPadding;
        private int headerBackgroundColor;
        /**
         * Stored in a day's list as a placeholder. getItemViewType treats any String item as
         * EMPTY_TODAY, and add() removes it once a real event lands on that day.
         */
        private String noEvents = "No events";
        private DateTime today;

        public EventListAdapter() {
            colorBar = PLApplication.getContext().getResources().getDrawable(R.drawable.rectangle);

            rowPadding = (int)PLApplication.getContext().getResources().getDimension(R.dimen.row_padding);
            headerBackgroundColor = PLApplication.getContext().getResources().getColor(R.color.LightDarkerGrey);

            today = DateTime.now().withTimeAtStartOfDay();
            // Seeds today with the placeholder so that an empty today still shows a "No events"
            // row. Its header and placeholder are two rows.
            eventsByDay.put(today, Lists.newArrayList(noEvents));
            count = 2;

            int height = (int)PLApplication.getContext().getResources().getDimension(R.dimen.one_line_row_height);
            // The bar is 10 dp wide and one single-line row tall, and is drawn to the left of each
            // event row.
            colorBar.setBounds(0, 0, PLUtil.toDP(10), height);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // The type is worked out first, so a recycled view is only refilled, not inflated
            // again.
            int itemType = getItemViewType(position);
            if (v == null) {
                switch (itemType) {
                    case DATE:
                        v = PLUtil.inflate(R.layout.simple_list_header, parent);
                        break;
                    case EVENT:
                        v = PLUtil.inflate(R.layout.simple_list_row, parent);
                        /* Set the right padding since we're using a compound drawable on the left */
                        v.setPadding(0, 0, rowPadding, 0);
                        break;
                    case EMPTY_TODAY:
                        v = PLUtil.inflate(R.layout.simple_list_row, parent);
                        break;
                    case LOADING:
                        v = PLUtil.inflate(R.layout.list_row_loading, parent);
                        break;
                }
            }
            switch (itemType) {
                case DATE:
                    DateTime date = (DateTime)getItem(position);
                    ((TextView)v).setText(date.toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy")));

                    // Today's header gets the highlight color; all other headers use the plain
                    // header grey.
                    if (DateMidnight.now().isEqual(date.toDateMidnight())) {
                        v.setBackgroundColor(EventCalendar.this.getResources().getColor(R.color.holo_blue_light));
                    } else {
                        v.setBackgroundColor(headerBackgroundColor);
                    }
                    break;
                case EVENT:
                    CalendarEvent event = (CalendarEvent)getItem(position);
                    // Each row gets its own copy of the bar, so that its color is its own.
                    Drawable bar = colorBar.getConstantState().newDrawable().mutate();
                    bar.setBounds(colorBar.getBounds());
                    ((TextView)v).setCompoundDrawables(bar, null, null, null);
                    TextView tView = ((TextView)v);
                    // MULTIPLY tints the bar with the color of the event's calendar.
                    tView.getCompoundDrawables()[0].setColorFilter(event.getCalendar().getColor(), PorterDuff.Mode.MULTIPLY);

                    SpannableString title = new SpannableString(event.getSummary());
                    // The true flag makes 18 and 14 density-independent sizes.
                    title.setSpan(new AbsoluteSizeSpan(18, true), 0, title.length(), 0);
                    title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);
                    SpannableString subtitle = new SpannableString(getEventDateString(event));
                    subtitle.setSpan(new AbsoluteSizeSpan(14, true), 0, subtitle.length(), 0);
                    subtitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, subtitle.length(), 0);

                    ((TextView)v).setText(TextUtils.concat(title, "\n", subtitle));
                    break;
                case EMPTY_TODAY:
                    ((TextView)v).setText("No events");
                    break;
                default:
                    break;
            }

            return v;
        }

        @Override
        public int getItemViewType(int position) {
            // Every item must be a DateTime, CalendarEvent or String. Anything else throws,
            // including a null from a position past the last row.
            Object item = getItem(position);
            if (item instanceof DateTime) {
                return DATE;
            } else if (item instanceof CalendarEvent) {
                return EVENT;
            } else if (item instanceof String) {
                return EMPTY_TODAY;
            } else {
                throw new InvalidParameterException(String.format("Item at position %1$s is not a valid type.", position));
            }
        }

        /**
         * Returns the number of rows this adapter will display
         * @return The number of items in the list
         */
        @Override
        public int getCount() {
            return showLoadingRow ? count + 1 : count;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Gets a specified item defined by the position.  This method searches the eventsByDay map and indexes into
         * a particular date's data set and returns the corresponding event.
         *
         * @param position The index of the item to retrieve
         * @return Object the corresponding item
         */
        @Override
        public Object getItem(int position) {
            // Walks the days in date order. Each day takes one header row followed by its items.
            // With day A holding two items and day B holding one, positions run 0 A header, 1 and
            // 2 A's items, 3 B header, 4 B's item, so position 4 resolves to B's first item. Only
            // item rows are cached; header lookups walk the map every time.
            Object result = itemsByPosition.get(position);
            if (result == null) {
                /* Cache under the flat list position, not the index within a day */
                int flatPosition = position;
                for (Map.Entry<DateTime, List> row : eventsByDay.entrySet()) {
                    if (position == 0) {
                        result = row.getKey();
                        break;
                    } else {
                        position -= 1;
                        if (position < row.getValue().size()) {
                            itemsByPosition.put(flatPosition, row.getValue().get(position));
                            result = row.getValue().get(position);
                            break;
                        } else {
                            position -= row.getValue().size();
                        }
                    }
                }
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            Object item = getItem(position);
            // Event rows use the hash of the event id; header and placeholder rows use their
            // position.
            return item instanceof CalendarEvent ? ((CalendarEvent)item).getId().hashCode() : position;
        }

        /**
         * Whether this list is empty or not.  An empty list is one where the map size is 0 or the only rows are
         * for today's date and there are no calendar events for today.
         */
        @Override
        public boolean isEmpty() {
            DateTime today = DateTime.now().withTimeAtStartOfDay();
            return eventsByDay.size() == 0 || eventsByDay.size() == 1 && eventsByDay.containsKey(today) && eventsByDay.get(today).isEmpty();
        }

        /**
         * Makes the loading row visible or hidden
         * @param visible Whether to show the loading row or not
         */
        public void toggleLoadingRow(boolean visible) {
            showLoadingRow = visible;
        }

        public List<CalendarEvent> getEventsForDate(DateTime date) {
            // Returns the stored list itself, so changing it changes this adapter. An unknown date
            // yields a new empty list.
            return eventsByDay.containsKey(date) ? eventsByDay.get(date) : Lists.<CalendarEvent>newArrayList();
        }

        /**
         * Adds an individual item to the list
         */
        public void add(Object item) {
            // Positions shift when rows are added.
            itemsByPosition.clear();
            if (item instanceof CalendarEvent) {
                CalendarEvent event = (CalendarEvent)item;

                // The start of each day is the key the event is filed under. The end is exclusive,
                // so an event that ends at midnight is not filed under the next day.
                DateTime start = event.getStart().withTimeAtStartOfDay();
                DateTime end = event.getEnd().minusMillis(1).withTimeAtStartOfDay();
                Days duration = Days.daysBetween(start, end);
                for (int i = 0; i <= duration.getDays(); i++) {
                    DateTime current = start.plusDays(i);
                    /* Get or create the row associated with this date */
                    if (!eventsByDay.containsKey(current)) {
                        // A new day adds one to count for its header row.
                        eventsByDay.put(current, new ArrayList<CalendarEvent>());
                        count++;
                    }
                    List<CalendarEvent> events = eventsByDay.get(current);
                    // An event already on this day is skipped, so reloading an overlapping range
                    // adds no duplicate rows.
                    if (!events.contains(event)) {
                        // The first real event on a day drops that day's "No events" placeholder.
                        if (events.remove(noEvents))
                            count--;
                        events.add(event);
                        // Kept in CalendarEvent's natural order after every insert.
                        Collections.sort(events);
                        count++;
                    }
                }
            } else if (item instanceof DateTime) {
                DateTime date = ((DateTime)item).withTimeAtStartOfDay();
                if (!eventsByDay.containsKey(date)) {
                    eventsByDay.put(date, new ArrayList<CalendarEvent>());
                }
                count++;
            }
        }

        public void addAll(Collection toAdd) {
            for (Object o : toAdd) {
                add(o);
            }
        }

        public void addAll(Object... toAdd) {
            for (Object o : toAdd) {
                add(o);
            }
        }

        /** Remove all data from this adapter */
        public void clear() {
            eventsByDay.clear();
            itemsByPosition.clear();
            showLoadingRow = false;
            count = 0;
        }

        /** Returns the flat position in the list of the passed in item. */
        public int getPosition(Object item) {
            /* First determine the data type of the item and convert to DateTime if necessary */
            if (item instanceof Date || item instanceof Calendar) {
                // Only Date and Calendar are converted. Anything else, such as a long, is searched
                // for as an event.
                item = new DateTime(item);
            }
            int pos;
            if (item instanceof DateTime) {
                /* Round down to the whole day since the eventsByDay map only contains whole days */
                DateTime date = ((DateTime)item).withTimeAtStartOfDay();
                /* Now go through the map in order of the dates. The dates are already sorted since eventsByDay is
                 * a SortedMap.  If the date we are looking for is in the map then the size of each list up to that
                 * position in the map will give us the flat position in the list for that date */
                List<DateTime> dates = Lists.newArrayList(eventsByDay.keySet());
                int indexOfDate = dates.indexOf(date);
                // Counts one header plus all rows for each earlier day, landing on the first row
                // after the date's header. With day A holding two items, B's result is 1 + 1 + 2 =
                // 4, one past B's header at 3. For a date not in the map, indexOf gives -1, the
                // loop is skipped and the result is 1.
                pos = 1;
                for (int i = 0; i < indexOfDate; i++) {
                    pos++;          // one for the date row header
                    pos += eventsByDay.get(dates.get(i)).size();
                }
            } else {
                /* Otherwise it is an entire CalendarEvent so we have to search the lists for the matching one. */
                pos = 0;
                boolean found = false;
                Iterator<List> it = eventsByDay.values().iterator();
                while (it.hasNext() && !found) {
                    // Each day adds one for its header before its items are counted, so a match at
                    // index 0 of the first day returns 1.
                    pos++;
                    List<CalendarEvent> items = it.next();
                    if (items.contains(item)) {
                        found = true;
                        pos += items.indexOf(item);
                    } else {
                        pos += items.size();
                    }
                }
                /* If it is not found then return -1 to indicate its not in the list */
                if (!found) {
                    pos = -1;
                }
            }
            return pos;
        }

        public void remove(Object item) {
            if (item instanceof DateTime) {
                PLLog.debug("Removing all events for date " + item);
                // The key must equal the stored DateTime exactly.
                List list = eventsByDay.remove(item);
                if (list != null) {
                    count -= list.size();
                    itemsByPosition.clear();
                }
            } else {
                for (List<CalendarEvent> eventList : eventsByDay.values()) {
                    // Only the first list that contains the item is changed; an event filed under
                    // several days stays on the others.
                    if (eventList.remove(item)) {
                        itemsByPosition.clear();
                        count--;
                        return;
                    }
                }
            }
        }
    }
}
