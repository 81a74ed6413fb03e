/*
 * Holds one occurrence of a calendar event as a row of the CalendarEvent table, built from the
 * API's JSON. The constructor links the occurrence to its calendar. When the calendar is not
 * stored yet, it saves a calendar row holding only the id, which Cal.updateFromJSON completes
 * later during a native fetch. Start and end are parsed with the API format and moved into the
 * organization's time zone when one is known. Events sort by start time.
 */
package net.dorrilin.rowland.model;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.rowland.DataModel;
import net.dorrilin.rowland.PLUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

@DatabaseTable(tableName = "CalendarEvent")
public class CalendarEvent implements PLFilter.PLFilterable, Comparable<CalendarEvent> {
    /**
     * Key taken from eventInstanceID, so each occurrence has its own row, while event holds the
     * calendarEventID that all its occurrences share.
     */
    @DatabaseField(id = true, columnName = "_id")
    private String id;
    @DatabaseField(columnName = "eventID")
    private int event;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "calendarID")
    private Cal calendar;
    @DatabaseField(dataType = DataType.DATE_TIME)
    private DateTime start;
    @DatabaseField(dataType = DataType.DATE_TIME)
    private DateTime end;
    @DatabaseField
    private boolean allDay;
    @DatabaseField
    private String summary;
    @DatabaseField
    private String description;
    @DatabaseField
    private String location;
    @DatabaseField
    private String rrule;

    public CalendarEvent() { }

    /**
     * Gets and releases a database helper within the call, and may insert a calendar row as a side
     * effect.
     */
    public CalendarEvent(JSONObject jEvent) {
        this.id = jEvent.optString("eventInstanceID");
        this.event = jEvent.optInt("calendarEventID");

        DataModel db = null;
        try {
            db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);

            this.calendar = db.getCalendars().queryForId(jEvent.optInt("calendarID"));
            // Saving a calendar row with only its id lets the foreign key resolve; such a row has
            // no organization and color 0 until a native fetch fills it in.
            if(this.calendar == null) {
                this.calendar = new Cal();
                this.calendar.setId(jEvent.optInt("calendarID"));
                db.getCalendars().create(this.calendar);
            }
        } catch (SQLException ex) {
            PLLog.printStackTrace(ex);
            // On a database error the calendar is built in memory with only its id and is not
            // saved.
            this.calendar = new Cal();
            this.calendar.setId(jEvent.optInt("calendarID"));
        } finally {
            OpenHelperManager.releaseHelper();
        }

        this.start = DateTime.parse(jEvent.optString("startDateTime"), PLUtil.getApiDateFormat());
        this.end = DateTime.parse(jEvent.optString("endDateTime"), PLUtil.getApiDateFormat());

        // A calendar without an organization, such as a new id-only row, leaves both times in the
        // zone the parser gave them.
        if (this.calendar.getOrganization() != null) {
            // withZone keeps the instant and changes only the zone used for display: 18:00 UTC
            // becomes 13:00 in a zone at UTC-5.
            this.start = this.start.withZone(DateTimeZone.forID(this.calendar.getOrganization().getTimezone()));
            this.end = this.end.withZone(DateTimeZone.forID(this.calendar.getOrganization().getTimezone()));
        }

        // optBoolean gives false when the key is absent.
        this.allDay = jEvent.optBoolean("allDay");
        this.summary = jEvent.optString("summary");
        this.description = jEvent.optString("description");
        this.location = jEvent.optString("location");
        this.rrule = jEvent.optString("rrule");
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public Cal getCalendar() {
        return calendar;
    }

    public void setCalendar(Cal calendar) {
        this.calendar = calendar;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DateTime getEnd() {
        return end;
    }

    public void setEnd(DateTime end) {
        this.end = end;
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public DateTime getStart() {
        return start;
    }

    public void setStart(DateTime start) {
        this.start = start;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public String getFilterString() {
        return summary;
    }

    @Override
    public int compareTo(CalendarEvent calendarEvent) {
        return this.start.compareTo(calendarEvent.start);
    }
}
