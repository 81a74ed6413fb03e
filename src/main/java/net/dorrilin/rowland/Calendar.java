/*
 * Shows calendar events for a sixteen-month window, from three months back to twelve ahead. They
 * appear either as a swipeable month grid with a list for the chosen day, or as one scrolling
 * agenda list, and an action-bar item switches between the two. Events are fetched a few months at
 * a time by background tasks, written to the local CalendarEvent table, then read back and spread
 * into a sorted day-to-events map that both the month pages and the agenda adapter read. A
 * per-month state array (not loaded, loading, loaded) decides what still needs fetching. Page
 * changes, scrolling near the end of the list and each finished task all feed back into loadEvents
 * until every month is loaded. A broadcast about a changed calendar selection throws away the map
 * and the states and starts over.
 */
package net.dorrilin.rowland;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PLPagerTabStrip;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFragmentActivity;
import net.dorrilin.widget.MonthView;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for day taps on month pages, pager page changes and agenda list
 * scrolling, so the callbacks below all share the fields of this one activity.
 */
public class Calendar extends PLFragmentActivity implements MonthView.DaySelectionListener, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener
{
        /**
         * True when the agenda list is shown instead of the month pager; it is saved in onDestroy
         * and read back in onCreate, and onScroll only fetches more while it is true.
         */
        private boolean mListShown = false;
        /**
         * True while at least one month is in the LOADING state; onPostExecute recomputes it from
         * mLoadedMonthsList, and it keeps both scroll-driven and automatic loading from starting
         * another chunk.
         */
        private boolean mEventsLoading = false;
        /**
         * Set by onScroll just before a scroll-driven load so the next rebuild of the agenda list
         * keeps the reader's position instead of jumping back to today; update resets it.
         */
        private boolean mRestoreScrollPosition = false;
        /**
         * True once all sixteen month states are LOADED; it stops onScroll from loading more,
         * drops the trailing loading row from the agenda list and starts the cleanup task.
         */
        private boolean mDoneLoading = false;
        
        private MonthPagerAdapter mMonthPagerAdapter;
        private ViewPager mMonthViewPager;
        private ViewSwitcher mViewSwitcher;
        private ViewSwitcher mListViewSwitcher;
        private ViewSwitcher mMonthViewSwitcher;
        private ViewSwitcher mMonthEventListViewSwitcher;
        private ViewSwitcher mMonthLoadingViewSwitcher;
        
        private ListView mDayEvents;
        private ListView mEventList;
        
        /**
         * Day of month to select on whichever page is shown; it carries across page changes and is
         * clamped to the month's length in onPageSelected, so 31 becomes 30 on an April page.
         */
        private int mCurrentDay = DateMidnight.now().getDayOfMonth();
        
        private CompleteEventListAdapter mCompleteEventListAdapter;
        private String[] mSelectedCalendars;
        /**
         * Maps each calendar day to the events that touch it, with multi-day events listed under
         * every day they cover; as a TreeMap it keeps the keys in date order, which the agenda
         * list relies on to build its date headers in sequence.
         */
        private TreeMap<DateMidnight, List<ContentValues>> mDateMap = new TreeMap<DateMidnight, List<ContentValues>>();
        /**
         * First day of the month at pager position 0, three months before the current month; page
         * titles, getCurrentMonth and the cleanup cutoff all count from it. In June it is March 1.
         */
        private DateMidnight mBeginningDateMidnight = DateMidnight.now().withDayOfMonth(1).minusMonths(CUR_MONTH_INDEX);
        
        private CalendarsChangedReceiver mReceiver = new CalendarsChangedReceiver();
        private CleanupEventsTask mCleanupEventsTask;
        
        /**
         * Every load task started, kept so onDestroy and the calendars-changed receiver can cancel
         * them.
         */
        private ArrayList<LoadEvents> mLoadEventsTaskList = new ArrayList<LoadEvents>();
        /**
         * Sixteen pages: positions 0 to 2 are past months, 3 is the current month and 4 to 15 are
         * the next twelve.
         */
        private static final int MONTH_COUNT = 16;
        private static final int CUR_MONTH_INDEX = 3;
        /**
         * Per-month load states kept in mLoadedMonthsList; NOT_LOADED is 0, so a freshly created
         * int array starts with every month unloaded, which the receiver relies on when it
         * replaces the array.
         */
        private static final int NOT_LOADED = 0;
        private static final int LOADING = 1;
        private static final int LOADED = 2;
        private int[] mLoadedMonthsList = new int[MONTH_COUNT];
        
        /**
         * Builds the views, restores list or month mode from the saved setting, then selects the
         * current month page and starts the first load. updateEmptyListText must run before
         * loadEvents because it fills mSelectedCalendars, which the load query uses to pick
         * calendars.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.calendar);
                
                // The saved mode defaults to the month pager when the setting has never been
                // written.
                mListShown = PLUtil.getSetting("calendar_native_list_view", false);
                
                mMonthViewPager = (ViewPager) findViewById(R.id.pager);
                
                mViewSwitcher = (ViewSwitcher) findViewById(R.id.native_calendar_view);
                mListViewSwitcher = (ViewSwitcher) findViewById(R.id.list_view_switcher);
                mMonthViewSwitcher = (ViewSwitcher) findViewById(R.id.month_view_switcher);
                mMonthLoadingViewSwitcher = (ViewSwitcher) findViewById(R.id.month_loading_empty_view_switcher);
                mMonthEventListViewSwitcher = (ViewSwitcher) findViewById(R.id.month_event_list_view_switcher);
                
                // List mode shows the second child of this switcher and month mode the first; the
                // menu toggle in onOptionsItemSelected uses the same mapping.
                mViewSwitcher.setDisplayedChild(mListShown ? 1 : 0);
                
                mMonthPagerAdapter = new MonthPagerAdapter();
                mMonthViewPager.setAdapter(mMonthPagerAdapter);
                mMonthViewPager.setOnPageChangeListener(this);
                
                PLPagerTabStrip pts = (PLPagerTabStrip) findViewById(R.id.tabs);
                pts.setTabIndicatorColorResource(R.color.holo_blue_light);
                pts.setTabIndicatorHeight((int) getResources().getDimension(R.dimen._5dp));
                
                mDayEvents = (ListView) findViewById(R.id.day_events);
                mDayEvents.setOnItemClickListener(new EventClickListener());
                
                mCompleteEventListAdapter = new CompleteEventListAdapter();
                mEventList = (ListView) findViewById(R.id.all_events);
                mEventList.setAdapter(mCompleteEventListAdapter);
                mEventList.setOnItemClickListener(new EventClickListener());
                mEventList.setEmptyView(findViewById(R.id.listEmpty));
                mEventList.setOnScrollListener(this);
                
                updateEmptyListText();
                
                PLUtil.registerReceiver(mReceiver, "BROADCAST_CALENDAR_CHANGED");
                
                // Page CUR_MONTH_INDEX is the current month, and loadEvents with that index
                // fetches positions 0 to 4 in one task: the three past months, this month and the
                // next.
                mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);
                loadEvents(CUR_MONTH_INDEX);
        }
        
        public static final int[] COLORS = { R.color.calendar_red, R.color.calendar_orange, R.color.calendar_yellow, R.color.calendar_green, R.color.calendar_blue,
                        R.color.calendar_purple, R.color.calendar_brown };
        
        /**
         * Keeps the menu in action_menu so the list/month toggle can later change its own title
         * and icon. The toggle names the mode it would switch to: Month with a calendar icon while
         * the list is up, List with an agenda icon otherwise. The web-calendar item is only added
         * when the web_calendars setting is on.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
                super.onCreateOptionsMenu(menu);
                action_menu = menu;
                
                menu.add(0, R.id.today, 0, R.string.today).setIcon(R.drawable.ic_menu_today).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                
                menu.add(0, R.id.ab_switch, 0, mListShown ? R.string.month : R.string.list).setIcon(mListShown ? R.drawable.ic_menu_calendar : R.drawable.ic_menu_agenda)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                
                menu.add(0, R.id.ab_settings, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                
                if (PLUtil.getSetting("web_calendars", false))
                        menu.add(0, R.id.ab_switch_calendars, 0, R.string.switch_to_web_calendars).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                
                return true;
        }
        
        /**
         * Handles the four items added above and passes anything else to the superclass. Settings
         * opens source selection limited to calendar sources; the web-calendar item turns off the
         * native default view setting before starting the web calendar and finishing this
         * activity.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
                Intent i;
                boolean ret = true;
                switch(item.getItemId()) {
                case R.id.ab_settings:
                        i = new Intent(this, SourceSelection.class);
                        i.putExtra("types", EnumSet.of(SourceSelection.SourceType.CALENDARS));
                        i.putExtra("title", getString(R.string.setup_calendars));
                        i.putExtra("logo", R.drawable.ic_calendar);
                        startActivityForResult(i, 0);
                        break;
                
                case R.id.ab_switch:
                        // The mode, the shown view and the toggle item change together, so the
                        // item always names the other mode.
                        mListShown = !mListShown;
                        mViewSwitcher.setDisplayedChild(mListShown ? 1 : 0);
                        action_menu.findItem(R.id.ab_switch).setTitle(mListShown ? R.string.month : R.string.list);
                        action_menu.findItem(R.id.ab_switch).setIcon(mListShown ? R.drawable.ic_menu_calendar : R.drawable.ic_menu_agenda);
                        break;
                
                case R.id.ab_switch_calendars:
                        PLUtil.addSetting("calendar_defaultview_native", false);
                        i = new Intent(this, CalendarWeb.class);
                        startActivity(i);
                        finish();
                        break;
                    
                case R.id.today:
                        selectToday();
                        break;
                
                default:
                        ret = super.onOptionsItemSelected(item);
                        break;
                }
                return ret;
        }
        
        @Override
        protected void onPostResume()
        {
                mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem());
                super.onPostResume();
        }
        
        /**
         * Unregisters the receiver, stores the current list/month mode for the next onCreate and
         * cancels every load task, allowing running ones to be interrupted, so their onPostExecute
         * does not run against a destroyed activity.
         */
        @Override
        protected void onDestroy()
        {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
                PLUtil.addSetting("calendar_native_list_view", mListShown);
                if (mLoadEventsTaskList != null)
                        for (LoadEvents loadEventsTask : mLoadEventsTaskList)
                                if (loadEventsTask != null)
                                        loadEventsTask.cancel(true);
                super.onDestroy();
        }
        
        /**
         * Called by a month page when a day is tapped, and directly by onPageSelected and
         * selectToday. A date before or after the shown month only moves the pager one page toward
         * it; mCurrentDay is already set, so when that page is selected onPageSelected picks the
         * same day there. For example, tapping July 2 on the June page stores 2, moves to July,
         * and onPageSelected then selects July 2. A date inside the month fills the day list from
         * mDateMap and shows the empty label when that day has no events.
         */
        @Override
        public void onDaySelected(int year, int month, int day)
        {
                DateMidnight selected = new DateMidnight(year, month, day);
                mCurrentDay = day;
                
                DateMidnight currentPage = mMonthPagerAdapter.getCurrentMonth();
                
                if (selected.isBefore(currentPage))
                        mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() - 1, true);
                else if (selected.isAfter(currentPage.dayOfMonth().withMaximumValue()))
                        mMonthViewPager.setCurrentItem(mMonthViewPager.getCurrentItem() + 1, true);
                else {
                        mDayEvents.setAdapter(new DailyEventListAdapter(selected));
                        if (mDayEvents.getAdapter().isEmpty())
                                findViewById(R.id.dayEmpty).setVisibility(View.VISIBLE);
                        else
                                findViewById(R.id.dayEmpty).setVisibility(View.GONE);
                }
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        
        @Override
        public void onPageScrollStateChanged(int state) { }
        
        /**
         * Also called after each load task finishes, from instantiateItem and from the receiver,
         * so it has to cope with pages not yet created and months still loading.
         */
        @Override
        public void onPageSelected(int position)
        {
                PLUtil.Log("onPageSelected: " + position);
                MonthView widget;
                DateMidnight currentMonth = mMonthPagerAdapter.getCurrentMonth();
                
                // A month that is not loaded shows child 0 of the event list switcher and starts
                // loading, and a loaded one shows child 1. The position argument picks the load
                // state, but the dates come from the pager's current item.
                if (mLoadedMonthsList[position] == NOT_LOADED) {
                        mMonthEventListViewSwitcher.setDisplayedChild(0);
                        loadEvents(position);
                } else {
                        // Uses the page cached by the adapter, falling back to the pager's child
                        // at that index when the cache has none.
                        widget = mMonthPagerAdapter.views[position];
                        if (widget == null)
                                widget = (MonthView) mMonthViewPager.getChildAt(position);
                        
                        // Without a page there is nothing to draw on yet; instantiateItem calls
                        // back here once the shown page has been created.
                        if (widget == null) {
                                PLUtil.Log("WIDGET NULL RETURNING ))))))))))))))))))))))))");
                                return;
                        } else if (mLoadedMonthsList[position] == LOADED) {
                                mMonthEventListViewSwitcher.setDisplayedChild(1);
                                // Day marks are put on the page before the day is selected, so the
                                // grid and the day list both reflect the loaded data.
                                addEventsToMonthView(widget);
                                // Clamps the carried day to the month's length; for example, 31 on
                                // a February 2024 page becomes 29.
                                if (mCurrentDay > currentMonth.dayOfMonth().getMaximumValue())
                                        mCurrentDay = currentMonth.dayOfMonth().getMaximumValue();
                                
                                DateMidnight selected = currentMonth.withDayOfMonth(mCurrentDay);
                                widget.setSelectedDay(mCurrentDay);
                                onDaySelected(selected.getYear(), selected.getMonthOfYear(), mCurrentDay);
                        } else
                                mMonthEventListViewSwitcher.setDisplayedChild(0);
                }
        }
        
        /**
         * Loads the next chunk of months when the agenda list is within ten rows of its end. For
         * example, with 50 rows, the first visible at 35 and 6 visible, 41 reaches the threshold
         * of 40. Nothing happens while the list is empty, while a load is running or once every
         * month is loaded, so scrolling starts at most one load at a time.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
                // Do we have to load more items?
                if (mListShown && totalItemCount != 0 && !mDoneLoading && !mEventsLoading && (firstVisibleItem + visibleItemCount >= (totalItemCount - 10))) {
                        // Asks the next list rebuild to keep the current scroll position rather
                        // than jump to today.
                        mRestoreScrollPosition = true;
                        loadEvents(-1);
                }
        }
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }
        
        /**
         * Starts a background load for one chosen month, or, with -1, for the next unloaded
         * months, but only when the chosen month is still NOT_LOADED. The chosen months are marked
         * LOADING before the task starts, so another call for the same month, from instantiateItem
         * or onPageSelected, does nothing until the task finishes.
         */
        private void loadEvents(int monthIndex)
        {
                PLUtil.Log("loadEvents");
                if (monthIndex == -1 || mLoadedMonthsList[monthIndex] == NOT_LOADED) {
                        ArrayList<Integer> monthIndexesToLoad = new ArrayList<Integer>();
                        // The current month loads together with the three months before it and the
                        // one after, so the first task fills positions 0 to 4.
                        if (monthIndex == CUR_MONTH_INDEX) {
                                monthIndexesToLoad.add(0);
                                monthIndexesToLoad.add(1);
                                monthIndexesToLoad.add(2);
                                monthIndexesToLoad.add(3); // current
                                monthIndexesToLoad.add(4);
                        } else if (monthIndex == -1 && !mEventsLoading) {
                                // Auto choose which one to load
                                for (int i = 0; i < MONTH_COUNT; i++) {
                                        if (mLoadedMonthsList[i] == NOT_LOADED) {
                                                monthIndexesToLoad.add(i);
                                                if ((i + 1) < MONTH_COUNT)
                                                        monthIndexesToLoad.add(i + 1);
                                                break;
                                        }
                                }
                        } else
                                monthIndexesToLoad.add(monthIndex);
                        
                        // An empty list means there is nothing to load, so no state changes and no
                        // task starts.
                        if (monthIndexesToLoad.size() > 0) {
                                for (Integer index : monthIndexesToLoad)
                                        mLoadedMonthsList[index] = LOADING;
                                mEventsLoading = true;
                                
                                LoadEvents task = new LoadEvents(monthIndexesToLoad);
                                mLoadEventsTaskList.add(task);
                                // From Honeycomb on, execute runs tasks one after another, so the
                                // thread pool executor is named to let several load tasks run at
                                // once.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                                        task.execute();
                                else
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                }
        }
        
        /**
         * Scrolls the agenda list to today's header, or to the last row when the list has none,
         * and selects today on the month side. On the current month page it selects the day
         * directly; otherwise it moves the pager there and lets onPageSelected pick the day from
         * mCurrentDay.
         */
        private void selectToday()
        {
                if (mCompleteEventListAdapter.todaysIndex != -1)
                        mEventList.setSelection(mCompleteEventListAdapter.todaysIndex);
                else
                        mEventList.setSelection(mEventList.getCount() - 1);
                
                mCurrentDay = DateMidnight.now().getDayOfMonth();
                if (mMonthViewPager.getCurrentItem() == CUR_MONTH_INDEX) {
                        DateMidnight selected = mMonthPagerAdapter.getCurrentMonth().withDayOfMonth(mCurrentDay);
                        mMonthPagerAdapter.views[CUR_MONTH_INDEX].setSelectedDay(mCurrentDay);
                        onDaySelected(selected.getYear(), selected.getMonthOfYear(), mCurrentDay);
                } else
                        mMonthViewPager.setCurrentItem(CUR_MONTH_INDEX);
        }
        
        /**
         * Marks each day of the shown month that has a key in mDateMap. getCurrentMonth always
         * falls on day 1 because mBeginningDateMidnight does, so the loop starts on the 1st and
         * visits exactly the month's days, for example 30 for April.
         */
        private void addEventsToMonthView(MonthView widget)
        {
                DateMidnight curDate = new DateMidnight(mMonthPagerAdapter.getCurrentMonth());
                
                // Walk every day of the month until the date rolls over into the next month
                do {
                        if (mDateMap.containsKey(curDate))
                                widget.addEventToDay(curDate.getDayOfMonth());
                        curDate = curDate.plusDays(1);
                } while (curDate.getDayOfMonth() != 1);
        }
        
        /**
         * Reads the comma-separated calendar selection into mSelectedCalendars and sets the empty
         * labels of both the list and the month view to match. The label says no calendars when
         * the setting is missing or not valid, network required when offline, and no events
         * otherwise. For example, two IDs joined by a comma give a two-element array for the load
         * query.
         */
        private void updateEmptyListText()
        {
                String calString = PLUtil.getSetting("calendars_selected_native", (String) null);
                if (PLUtil.validateString(calString)) {
                        mSelectedCalendars = calString.split(",");
                        if (PLUtil.NetworkOn()) {
                                ((TextView) findViewById(R.id.listEmpty)).setText(R.string.no_events);
                                ((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.no_events);
                        } else {
                                ((TextView) findViewById(R.id.listEmpty)).setText(R.string.network_required);
                                ((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.network_required);
                        }
                } else {
                        mSelectedCalendars = new String[0];
                        ((TextView) findViewById(R.id.listEmpty)).setText(R.string.no_calendars);
                        ((TextView) findViewById(R.id.monthEmptyTextView)).setText(R.string.no_calendars);
                }
        }
        
        /**
         * Formats the time line shown under an event's summary in both event lists. All-day events
         * show the all-day string; timed events show start and end times, with weekday and date
         * added when the event reaches into another day.
         */
        private String getEventDateString(ContentValues cv)
        {
                // Start and end are stored as text in the API date format and parsed back here for
                // display.
                DateTime start = DateTime.parse(cv.getAsString("start"), PLUtil.getApiDateFormat());
                DateTime end = DateTime.parse(cv.getAsString("end"), PLUtil.getApiDateFormat());
                
                String s;
                if (cv.getAsInteger("allDay") == 0) {
                        DateTimeFormatter format;
                        // One minute is taken off the end so an event ending exactly at midnight
                        // counts as one day; for example, 22:00 to 00:00 the next day compares
                        // 23:59 with the start day and gets the short time format.
                        if (start.getDayOfMonth() != end.minusMinutes(1).getDayOfMonth())
                                // Event spans multiple days so include date in the string for both sides
                                format = DateTimeFormat.forPattern("EEE, d MMM h:mm a");
                        else
                                // Event is on a single day just show the time
                                format = DateTimeFormat.shortTime();
                        
                        s = String.format("%1$s - %2$s", start.toString(format), end.toString(format));
                } else
                        s = getString(R.string.all_day);
                
                return s;
        }
        
        /**
         * Agenda list adapter holding a flat mix of items: a DateMidnight for each date header, a
         * ContentValues for each event and one String for the trailing loading row. update
         * rebuilds it from mDateMap, and each item's class then decides its row type.
         */
        private class CompleteEventListAdapter extends ArrayAdapter<Object>
        {
                /**
                 * Row types for this adapter; LOADING here is the loading-row type, not the outer
                 * month state of the same name.
                 */
                final int HEADER = 0;
                final int HEADER_TODAY = 1;
                final int EVENT = 2;
                final int LOADING = 3;
                
                /**
                 * Position of today's header in the list, or -1 while the list is empty; it marks
                 * which header is highlighted and where the list scrolls to.
                 */
                int todaysIndex = -1;
                
                public CompleteEventListAdapter()
                {
                        super(Calendar.this, -1);
                }
                
                /**
                 * Inflates a layout for the row type only when no recycled view is given; the list
                 * hands back views of the same type, so a recycled event row already carries its
                 * EventTag holder.
                 */
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                        int type = getItemViewType(position);
                        EventTag t = null;
                        
                        if (convertView == null)
                                switch(type) {
                                case HEADER:
                                        convertView = PLUtil.GetInflater().inflate(R.layout.list_header_simple, parent, false);
                                        break;
                                
                                case HEADER_TODAY:
                                        convertView = PLUtil.GetInflater().inflate(R.layout.list_header_simple_highlighted, parent, false);
                                        break;
                                
                                case LOADING:
                                        convertView = PLUtil.GetInflater().inflate(R.layout.list_row_loading, parent, false);
                                        break;
                                
                                default:
                                        convertView = PLUtil.GetInflater().inflate(R.layout.event_row, parent, false);
                                        t = new EventTag();
                                        t.circle = (ImageView) convertView.findViewById(R.id.color_code);
                                        t.summary = (TextView) convertView.findViewById(R.id.event_summary);
                                        t.time = (TextView) convertView.findViewById(R.id.event_time);
                                        convertView.setTag(t);
                                        break;
                                }
                        
                        switch(type) {
                        case HEADER:
                        case HEADER_TODAY:
                                DateMidnight day = (DateMidnight) getItem(position);
                                TextView headerView = (TextView) convertView;
                                headerView.setText(day.toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy")));
                                break;
                        
                        case LOADING:
                                break;
                        
                        default:
                                t = (EventTag) convertView.getTag();
                                ContentValues cv = (ContentValues) getItem(position);
                                // The circle's drawable is tinted with the calendar's color by
                                // multiplying, so one drawable serves every calendar color.
                                t.circle.getDrawable().setColorFilter(cv.getAsInteger("color"), PorterDuff.Mode.MULTIPLY);
                                t.time.setText(getEventDateString(cv));
                                t.summary.setText(cv.getAsString("summary"));
                                break;
                        }
                        
                        return convertView;
                }
                
                /**
                 * Today's position wins over the item's class, so today's header is drawn
                 * highlighted whether it came from mDateMap or was inserted by update.
                 */
                @Override
                public int getItemViewType(int position)
                {
                        Object item = getItem(position);
                        if (position == todaysIndex)
                                return HEADER_TODAY;
                        else
                                return DateMidnight.class.isInstance(item) ? HEADER : (String.class.isInstance(item) ? LOADING : EVENT);
                }
                
                /**
                 * Only event rows are clickable, which is what lets EventClickListener cast every
                 * clicked item to ContentValues.
                 */
                @Override
                public boolean isEnabled(int position)
                {
                        int type = getItemViewType(position);
                        return !(type == HEADER || type == HEADER_TODAY || type == LOADING);
                }
                
                /**
                 * Must match the four row-type values, 0 to 3, returned by getItemViewType.
                 */
                @Override
                public int getViewTypeCount()
                {
                        return 4;
                }
                
                /**
                 * Rebuilds the whole list from mDateMap: for each date in order, a header and then
                 * that date's events. Today always gets a header: its own entry when it has
                 * events, otherwise one inserted before the first later date, or at the end when
                 * every date is past. For example, with dates June 1 and June 5 and today June 3,
                 * the list is the June 1 header, its events, the June 3 header, the June 5 header,
                 * its events, then the loading row while months remain.
                 */
                public void update()
                {
                        int index = -1;
                        int top = 0;
                        
                        // Saves the first visible row and its pixel offset before the items are
                        // replaced.
                        if (mRestoreScrollPosition) {
                                index = mEventList.getFirstVisiblePosition();
                                View v = mEventList.getChildAt(0);
                                top = (v == null) ? 0 : v.getTop();
                        }
                        
                        clear();
                        
                        Set<Map.Entry<DateMidnight, List<ContentValues>>> entries = mDateMap.entrySet();
                        todaysIndex = -1;
                        DateMidnight now = DateMidnight.now();
                        
                        for (Map.Entry<DateMidnight, List<ContentValues>> entry : entries) {
                                // When today has its own entry, its header is the next row added,
                                // so todaysIndex points at it.
                                if (entry.getKey().equals(now))
                                        todaysIndex = getCount();
                                else if (todaysIndex == -1 && entry.getKey().compareTo(now) == 1) {
                                        todaysIndex = getCount();
                                        add(now);
                                }
                                
                                add(entry.getKey());
                                for (ContentValues cv : entry.getValue())
                                        add(cv);
                        }
                        
                        // Every date was before today, so today's header goes after them at the
                        // end.
                        if (todaysIndex == -1 && entries.size() > 0) {
                                todaysIndex = getCount();
                                add(now);
                        }
                        
                        // A final loading row stays at the bottom only while some month is not yet
                        // loaded.
                        if (entries.size() > 0 && !mDoneLoading)
                                add(getString(R.string.loading));
                        
                        // Without a pending scroll restore, the list lands with today's header at
                        // the top.
                        if (!mRestoreScrollPosition) {
                                index = todaysIndex;
                                top = 0;
                        }
                        mRestoreScrollPosition = false;
                        
                        notifyDataSetChanged();
                        mEventList.setSelectionFromTop(index, top);
                }
                
                private class EventTag
                {
                        ImageView circle;
                        TextView summary;
                        TextView time;
                }
        }
        
        /**
         * Lists the events of one day from mDateMap, or nothing when the day has no entry, for the
         * list under the month page. Rows use the same event layout, color tint and time
         * formatting as the agenda list.
         */
        private class DailyEventListAdapter extends ArrayAdapter<ContentValues>
        {
                DateMidnight day;
                
                public DailyEventListAdapter(DateMidnight key)
                {
                        super(Calendar.this, -1, mDateMap.containsKey(key) ? mDateMap.get(key) : new ArrayList<ContentValues>());
                        day = key;
                }
                
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                        Tag t;
                        if (convertView == null) {
                                convertView = PLUtil.GetInflater().inflate(R.layout.event_row, parent, false);
                                
                                t = new Tag();
                                t.circle = (ImageView) convertView.findViewById(R.id.color_code);
                                t.summary = (TextView) convertView.findViewById(R.id.event_summary);
                                t.time = (TextView) convertView.findViewById(R.id.event_time);
                                convertView.setTag(t);
                        }
                        
                        t = (Tag) convertView.getTag();
                        ContentValues cv = getItem(position);
                        t.circle.getDrawable().setColorFilter(cv.getAsInteger("color"), PorterDuff.Mode.MULTIPLY);
                        t.time.setText(getEventDateString(cv));
                        t.summary.setText(cv.getAsString("summary"));
                        
                        return convertView;
                }
                
                private class Tag
                {
                        ImageView circle;
                        TextView summary;
                        TextView time;
                }
        }
        
        /**
         * Pager adapter with one MonthView per position. Each view is created once and kept in
         * views, so event marks and the selected day stay on a page while it is off screen;
         * destroyItem only detaches it from the pager.
         */
        private class MonthPagerAdapter extends PagerAdapter
        {
                MonthView[] views = new MonthView[MONTH_COUNT];
                
                public MonthPagerAdapter() { }
                
                @Override
                public int getCount()
                {
                        return MONTH_COUNT;
                }
                
                @Override
                public String getPageTitle(int position)
                {
                        // The title is the month at that position with its year; for example,
                        // position 3 in June shows June.
                        return mBeginningDateMidnight.plusMonths(position).toString("MMMM yyyy");
                }
                
                /**
                 * On first use, this starts loading the page's month if needed and builds its
                 * MonthView; later calls reattach the cached view.
                 */
                @Override
                public Object instantiateItem(ViewGroup container, final int position)
                {
                        MonthView mv;
                        
                        if (views[position] == null) {
                                loadEvents(position);
                                mv = new MonthView(Calendar.this);
                                // The month is passed as Joda's month of year minus one, so June
                                // goes in as 5.
                                mv.setMonth(mBeginningDateMidnight.plusMonths(position).getYear(), mBeginningDateMidnight.plusMonths(position).getMonthOfYear() - 1);
                                mv.setListener(Calendar.this);
                                mv.setSelectedDay(mCurrentDay);
                                views[position] = mv;
                                // The current month's events may have arrived before its page
                                // existed, so the page is shown as selected now.
                                if (position == mMonthViewPager.getCurrentItem())
                                        onPageSelected(position);
                        } else
                                mv = views[position];
                                
                        container.addView(mv);
                        return mv;
                }
                
                @Override
                public void destroyItem(ViewGroup container, int position, Object object)
                {
                        container.removeView((MonthView) object);
                }
                
                @Override
                public boolean isViewFromObject(View view, Object object)
                {
                        return view == object;
                }
                
                /**
                 * Month of the page now shown, always on its first day; for example, March 1 for
                 * position 0 in June.
                 */
                public DateMidnight getCurrentMonth()
                {
                        return mBeginningDateMidnight.plusMonths(mMonthViewPager.getCurrentItem());
                }
                
                /**
                 * Removes the event marks from every page built so far; the receiver calls it when
                 * the calendar selection changes.
                 */
                public void clearEvents()
                {
                        for (MonthView v : views)
                                if (v != null)
                                        v.clearEvents();
                }
        }
        
        /**
         * Shared by the agenda list and the day list. Shows a dialog with the event's details,
         * plus a button that hands the event to an app when one on the device handles an edit
         * intent for a calendar event.
         */
        private class EventClickListener implements AdapterView.OnItemClickListener
        {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
                {
                        // Every enabled row in both lists is an event, so the clicked item is a
                        // ContentValues row from the load query.
                        final ContentValues cv = (ContentValues) adapterView.getItemAtPosition(index);
                        DateTime eventStart = DateTime.parse(cv.getAsString("start"), PLUtil.getApiDateFormat());
                        DateTime eventEnd = DateTime.parse(cv.getAsString("end"), PLUtil.getApiDateFormat());
                        
                        // The detail lines mix section headers (when, where, notes) with content
                        // lines; EventDetailsAdapter tells them apart by comparing the text with
                        // the header strings.
                        List<String> values = Lists.newArrayList(getString(R.string.when));
                        // A same-day event, judged with one minute taken off the end as in
                        // getEventDateString, shows its date once with either an all-day note or a
                        // from-to time; otherwise start and end each get a full date and time.
                        if (eventStart.getDayOfMonth() == eventEnd.minusMinutes(1).getDayOfMonth()) {
                                if (cv.getAsInteger("allDay") != 0)
                                        values.add(eventStart.toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy")) + " (All Day)");
                                else {
                                        values.add(eventStart.toString(DateTimeFormat.forPattern("EEEE, MMMM d, yyyy")));
                                        values.add("From " + eventStart.toString(DateTimeFormat.forPattern("h:mm a")) + " to " + eventEnd.toString(DateTimeFormat.forPattern("h:mm a")));
                                }
                        } else {
                                DateTimeFormatter format = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a");
                                values.add(eventStart.toString(format));
                                values.add(eventEnd.toString(format));
                        }
                        
                        String location = cv.getAsString("location");
                        if (PLUtil.validateString(location)) {
                                values.add(getString(R.string.where));
                                values.add(location);
                        }
                        
                        values.add(getString(R.string.notes));
                        // calendar and organization are the column aliases for the calendar and
                        // organization names in the load query.
                        values.add(cv.getAsString("calendar"));
                        values.add(cv.getAsString("organization"));
                        
                        String infoStr = cv.getAsString("info");
                        if (PLUtil.validateString(infoStr))
                                values.add(infoStr);
                        
                        AlertDialog.Builder builder = PLUtil.getAlertDialogBuilder(Calendar.this).setTitle(cv.getAsString("summary")).setAdapter(new EventDetailsAdapter(values), null);

                        // The timezone setting, defaulting to the device zone's ID, is sent with
                        // the event to the receiving calendar app.
                        String tz = PLUtil.getSetting("timezone", TimeZone.getDefault().getID());
                        
                        // Both branches fill the edit intent with the event MIME type and the
                        // title, description, times, all-day flag, location and timezone; on Ice
                        // Cream Sandwich and later, a recurring event also gets dtstart set to its
                        // start time.
                        final Intent i = new Intent(android.content.Intent.ACTION_EDIT);
                        
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                i.setType("vnd.android.cursor.item/event");
                                i.putExtra("title", cv.getAsString("summary"));
                                i.putExtra("description", cv.getAsString("info"));
                                i.putExtra("allDay", cv.getAsInteger("allDay") != 0);
                                i.putExtra("eventLocation", cv.getAsString("location"));
                                i.putExtra("beginTime", eventStart.getMillis());
                                i.putExtra("endTime", eventEnd.getMillis());
                                i.putExtra("eventTimezone", tz);
                                
                                if (PLUtil.validateString(cv.getAsString("rrule"))) {
                                        i.putExtra("rrule", cv.getAsString("rrule"));
                                        i.putExtra("dtstart", eventStart.getMillis());
                                }
                        } else {
                                i.setType("vnd.android.cursor.item/event");
                                i.putExtra("title", cv.getAsString("summary"));
                                i.putExtra("description", cv.getAsString("info"));
                                i.putExtra("beginTime", eventStart.getMillis());
                                i.putExtra("endTime", eventEnd.getMillis());
                                i.putExtra("allDay", cv.getAsInteger("allDay") != 0);
                                i.putExtra("eventLocation", cv.getAsString("location"));
                                i.putExtra("eventTimezone", tz);
                                
                                if (PLUtil.validateString(cv.getAsString("rrule")))
                                        i.putExtra("rrule", cv.getAsString("rrule"));
                        }
                        
                        // The button is only added when at least one activity can handle the
                        // intent, so tapping it always has a target.
                        List<ResolveInfo> results = Calendar.this.getPackageManager().queryIntentActivities(i, 0);
                        if (!results.isEmpty())
                                builder.setNeutralButton(R.string.Add_to_calendar, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which)
                                        {
                                                startActivity(i);
                                                dialogInterface.dismiss();
                                        }
                                });
                        
                        builder.create().show();
                }
                
                /**
                 * Read-only list for the details dialog: header strings use the header layout, and
                 * every other line a small black text row that wraps to its content; no row is
                 * clickable.
                 */
                private class EventDetailsAdapter extends ArrayAdapter<String>
                {
                        ContentValues data;
                        
                        final int HEADER = 0;
                        final int CONTENT = 1;
                        
                        public EventDetailsAdapter(List<String> values)
                        {
                                super(Calendar.this, 0, values);
                        }
                        
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent)
                        {
                                if (convertView == null) {
                                        if (getItemViewType(position) == HEADER)
                                                convertView = PLUtil.GetInflater().inflate(R.layout.list_header_item, parent, false);
                                        else {
                                                convertView = PLUtil.GetInflater().inflate(R.layout.list_row_simple, parent, false);
                                                convertView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                                ((TextView) convertView).setTextAppearance(PLApplication.getContext(), R.style.ParentLink_TextAppearance_Small);
                                                ((TextView) convertView).setTextColor(Color.BLACK);
                                        }
                                }
                                
                                ((TextView) convertView).setText(getItem(position));
                                
                                return convertView;
                        }
                        
                        /**
                         * A line counts as a header when its text matches the when, where or notes
                         * string, so a content line with exactly that text is drawn as a header
                         * too.
                         */
                        @Override
                        public int getItemViewType(int position)
                        {
                                String value = getItem(position);
                                
                                return (getString(R.string.where).equals(value) || getString(R.string.when).equalsIgnoreCase(value) || getString(R.string.notes).equalsIgnoreCase(value))
                                                ? HEADER
                                                : CONTENT;
                        }
                        
                        @Override
                        public boolean isEnabled(int position)
                        {
                                return false;
                        }
                        
                        @Override
                        public int getViewTypeCount()
                        {
                                return 2;
                        }
                }
        }
        
        /**
         * Deletes stored events that ended before the first day of the oldest month in the pager,
         * for example before March 1 when the current month is June. It is started once all
         * sixteen months have loaded.
         */
        private class CleanupEventsTask extends AsyncTask<Void, Void, Void>
        {
                @Override
                protected Void doInBackground(Void... voids)
                {
                        DataModel.RemoveFromDB("CalendarEvent", "end < '" + mBeginningDateMidnight.toString(PLUtil.getApiDateFormat()) + "'");
                        return null;
                }
        }
        
        /**
         * Background task for one group of pager positions. It fetches their events from the
         * server, brings the CalendarEvent table for that window in line with the response, and
         * reads back the events of the selected calendars that overlap the window. onPostExecute
         * then merges the rows into mDateMap, marks the months loaded and refreshes the views.
         */
        private class LoadEvents extends AsyncTask<Void, Void, Cursor>
        {
                private ArrayList<Integer> mMonthIndexesToLoad = new ArrayList<Integer>();
                
                public LoadEvents(ArrayList<Integer> months)
                {
                        mMonthIndexesToLoad = months;
                }
                
                @Override
                protected void onPreExecute() { }
                
                @Override
                protected Cursor doInBackground(Void... voids)
                {
                        DateMidnight start = null;
                        DateTime end = null;
                        
                        ArrayList<DateMidnight> monthsToLoad = new ArrayList<DateMidnight>();
                        
                        for (Integer index : mMonthIndexesToLoad) {
                                // Index-to-month mapping: index 3 is the current month, the same
                                // mapping as mBeginningDateMidnight.plusMonths(index). Both
                                // take their offset from CUR_MONTH_INDEX. For example, in June,
                                // index 0 is March and index 15 is September of next year.
                                DateMidnight monthDate = DateMidnight.now().withDayOfMonth(1).plusMonths(index - CUR_MONTH_INDEX);
                                monthsToLoad.add(monthDate);
                                
                                // start ends up as the first day of the earliest month and end as
                                // the last second of the latest; for indices 0 to 4 in June, that
                                // is March 1 to July 31 at 23:59:59.
                                if (start == null || monthDate.isBefore(start))
                                        start = monthDate;
                                
                                if (end == null || monthDate.isAfter(end))
                                        end = new DateTime(monthDate).plusMonths(1).minusSeconds(1);
                        }
                        
                        // The response may be null; both steps below check for that, and the query
                        // at the end runs either way, so stored rows are still shown without a
                        // response.
                        JSONObject eventResponse = Api.CalendarEventsForMonthsGet(monthsToLoad);
                        
                        // Each task keeps its own response: tasks run in parallel.
                        JSONObject validEvents = eventResponse != null ? eventResponse.optJSONObject("eventInstanceIDs") : null;
                        // eventInstanceIDs maps each calendar ID to the instance IDs the server
                        // has for this window. For each calendar, stored rows in the window whose
                        // ID is not listed are deleted, so events removed on the server disappear
                        // locally.
                        if (validEvents != null && validEvents.length() > 0) {
                                List<String> valid = new ArrayList<String>();
                                
                                Iterator<String> it = validEvents.keys();
                                while (it.hasNext()) {
                                        String calendarID = it.next();
                                        
                                        JSONArray calendar = validEvents.optJSONArray(calendarID);
                                        for (int i = 0; i < calendar.length(); i++)
                                                valid.add(DatabaseUtils.sqlEscapeString(calendar.optString(i)));
                                        
                                        // An empty ID list becomes a single quoted empty string,
                                        // which keeps the NOT IN clause valid and removes every
                                        // row of that calendar in the window.
                                        if (valid.isEmpty())
                                                valid.add("''");
                                        
                                        DataModel.RemoveFromDB(
                                                        "CalendarEvent",
                                                        String.format(
                                                                        "calendarID = %1$s AND _id NOT IN (%2$s) AND start BETWEEN datetime('%3$s') AND datetime('%4$s')",
                                                                        DatabaseUtils.sqlEscapeString(calendarID), Joiner.on(",").skipNulls().join(valid), start.toString(PLUtil.getApiDateFormat()), end.toString(PLUtil.getApiDateFormat())));
                                        
                                        // valid is reused for the next calendar, so it is emptied
                                        // after each delete.
                                        valid.clear();
                                }
                        }
                        
                        if (eventResponse != null && eventResponse.length() > 0) {
                                ContentValues cv = new ContentValues();
                                JSONObject eventsObject = eventResponse.optJSONObject("events");
                                
                                if (eventsObject != null && eventsObject.length() != 0) {
                                        Iterator<String> it = eventsObject.keys();
                                        
                                        // All inserts run in one transaction, and EndTransaction
                                        // sits in finally so it runs even if an insert throws.
                                        DataModel.BeginTransaction();
                                        try {
                                                while (it.hasNext()) {
                                                        JSONObject event = eventsObject.optJSONObject(it.next());
                                                        // One ContentValues is refilled and then cleared for
                                                        // each event, mapping the server's field names onto
                                                        // the table's column names.
                                                        cv.put("_id", event.optString("eventInstanceID"));
                                                        cv.put("eventID", event.optString("calendarEventID"));
                                                        cv.put("calendarID", event.optString("calendarID"));
                                                        cv.put("start", event.optString("startDateTime"));
                                                        cv.put("end", event.optString("endDateTime"));
                                                        cv.put("summary", event.optString("summary"));
                                                        cv.put("description", event.optString("description"));
                                                        cv.put("location", event.optString("location"));
                                                        cv.put("allDay", event.optBoolean("allDay"));
                                                        cv.put("rrule", event.optString("rrule"));
                                                        
                                                        DataModel.InsertToDB("CalendarEvent", cv);
                                                        cv.clear();
                                                }
                                        } finally {
                                                DataModel.EndTransaction();
                                        }
                                }
                        }
                        
                        // The select aliases description as info, the calendar name as calendar
                        // and the organization name as organization; the dialog and adapters read
                        // those keys. An event is included when it starts or ends inside the
                        // window, or starts before it and ends after it, and rows come back in
                        // start order.
                        return DataModel.SelectFromDB(String.format(
                                        "SELECT CalendarEvent."
                                        + "start, CalendarEvent.end, CalendarEvent.allDay, CalendarEvent.rrule, CalendarEvent.summary, CalendarEvent.description info, CalendarEvent.location, "
                                        + "Calendar.color, Calendar.name calendar, Organization.name organization, CalendarEvent._id "
                                        + "FROM CalendarEvent "
                                        + "JOIN Calendar ON CalendarEvent.calendarID = Calendar._id "
                                        + "JOIN Organization ON Calendar.organizationID = Organization._id "
                                        + "WHERE CalendarEvent.calendarID IN (%1$s) "
                                        + "AND (start BETWEEN '%2$s' AND '%3$s' OR end BETWEEN '%2$s' AND '%3$s' OR (start < '%2$s' AND end > '%3$s')) "
                                        + "ORDER BY start",
                                        PLUtil.join(Lists.newArrayList(mSelectedCalendars)), start.toString(PLUtil.getApiDateFormat()), end.toString(PLUtil.getApiDateFormat())));
                }
                
                @Override
                protected void onPostExecute(Cursor c)
                {
                        // A null cursor is skipped, but the months are still marked loaded below.
                        if (c != null) {
                                while (c.moveToNext()) {
                                        ContentValues cv = new ContentValues();
                                        DatabaseUtils.cursorRowToContentValues(c, cv);
                                        
                                        DateMidnight startDate = DateTime.parse(cv.getAsString("start"), PLUtil.getApiDateFormat()).toDateMidnight();
                                        DateMidnight endDate = DateTime.parse(cv.getAsString("end"), PLUtil.getApiDateFormat()).toDateMidnight();
                                        
                                        // Each event is listed under every day from its start date
                                        // to its end date; all-day events stop before the end
                                        // date, while timed events include it. For example, an
                                        // all-day event from June 3 to June 5 lands on June 3 and
                                        // 4, and a timed one from June 3 22:00 to June 5 01:00
                                        // lands on June 3, 4 and 5. The do-while always lists an
                                        // event under at least its start day.
                                        boolean allDay = (cv.getAsInteger("allDay") != 0);
                                        
                                        do {
                                                if (mDateMap.containsKey(startDate)) {
                                                        // Tasks for different months can return the same
                                                        // event, and ContentValues compares by content, so a
                                                        // row already under a day is not added again.
                                                        if (!mDateMap.get(startDate).contains(cv))
                                                                mDateMap.get(startDate).add(cv);
                                                } else {
                                                        mDateMap.put(startDate, new ArrayList<ContentValues>());
                                                        mDateMap.get(startDate).add(cv);
                                                }
                                                
                                                startDate = startDate.plusDays(1);
                                        } while (allDay ? startDate.compareTo(endDate) < 0 : startDate.compareTo(endDate) <= 0);
                                }
                                c.close();
                        }
                        
                        for (Integer index : mMonthIndexesToLoad)
                                mLoadedMonthsList[index] = LOADED;
                        
                        // Both flags are recomputed from the whole state array because other tasks
                        // may still be running: loading while any month is LOADING, done only when
                        // all are LOADED.
                        boolean allDone = true;
                        boolean stillLoading = false;
                        // Run through all months to check if we are done loading
                        for (int i = 0; i < MONTH_COUNT; i++) {
                                if (mLoadedMonthsList[i] == LOADING)
                                        stillLoading = true;
                                if (mLoadedMonthsList[i] != LOADED)
                                        allDone = false;
                        }
                        
                        mDoneLoading = allDone;
                        mEventsLoading = stillLoading;
                        
                        if (mDoneLoading) {
                                mCleanupEventsTask = new CleanupEventsTask();
                                mCleanupEventsTask.execute();
                        }
                        
                        // Refreshes the shown page and the agenda list with the merged data.
                        onPageSelected(mMonthViewPager.getCurrentItem());
                        
                        mCompleteEventListAdapter.update();
                        
                        // When everything is loaded and nothing was found, the second child of the
                        // list and month-loading switchers is shown. With no events yet and
                        // nothing loading, the next unloaded months are requested at once instead
                        // of waiting for a scroll. As soon as any event exists, both the month and
                        // list switchers show their second child.
                        boolean hasEvents = mDateMap.size() != 0;
                        
                        if (mDoneLoading && !hasEvents) {
                                mListViewSwitcher.setDisplayedChild(1);
                                mMonthLoadingViewSwitcher.setDisplayedChild(1);
                        } else if (!hasEvents && !stillLoading)
                                loadEvents(-1);
                        else if (hasEvents) {
                                mMonthViewSwitcher.setDisplayedChild(1);
                                mListViewSwitcher.setDisplayedChild(1);
                        }
                }
        }
        
        /**
         * Restarts loading from scratch when the calendar selection changes. It reads the new
         * selection, drops every cached event and day mark, resets all months to NOT_LOADED,
         * starts the current-month load and puts each switcher back on its first child.
         */
        private class CalendarsChangedReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        // Runs first so the loads started below query the new selection.
                        updateEmptyListText();
                        // Cleanup: loads still running are for the old selection, so their
                        // results are dropped (a cancelled task skips onPostExecute).
                        for (LoadEvents loadEventsTask : mLoadEventsTaskList)
                                loadEventsTask.cancel(false);
                        mDateMap.clear();
                        mMonthPagerAdapter.clearEvents();
                        mLoadedMonthsList = new int[MONTH_COUNT];
                        
                        // Requery
                        loadEvents(CUR_MONTH_INDEX);
                        // A shown page outside positions 0 to 4 is still NOT_LOADED and starts its
                        // own load here; one inside that range is already LOADING and waits for
                        // the task.
                        onPageSelected(mMonthViewPager.getCurrentItem());
                        
                        // Update views
                        mMonthViewSwitcher.setDisplayedChild(0);
                        mMonthEventListViewSwitcher.setDisplayedChild(0);
                        mMonthLoadingViewSwitcher.setDisplayedChild(0);
                        mListViewSwitcher.setDisplayedChild(0);
                }
        }
}
