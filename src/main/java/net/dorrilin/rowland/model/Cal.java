/*
 * Maps a calendar to the Calendar table and keeps the stored calendars in step with the server.
 * fetchAllFromServer opens one helper and refreshes the native and web lists separately, each only
 * when its resource is marked stale. It updates or creates rows and records the refresh time.
 * Colors come from getNextColor, which moves through a palette index kept in the app settings, so
 * each new calendar gets the next color in turn.
 */
package net.dorrilin.rowland.model;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Organization;
import net.dorrilin.rowland.Api;
import net.dorrilin.rowland.Calendar;
import net.dorrilin.rowland.DataModel;
import net.dorrilin.rowland.PLUtil;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "Calendar")
public class Cal implements BasicInfo {
    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String type;

    @DatabaseField
    private String url;

    /**
     * Package-private foreign key to organizationID, loaded automatically when a calendar is read.
     */
    @DatabaseField(foreign = true, columnName = "organizationID", foreignAutoRefresh = true)
    Organization organization;

    /**
     * The resolved color value, not a palette index; 0 marks a calendar that has no color yet, as
     * the checks in this class assume.
     */
    @DatabaseField
    private int color;

    /**
     * Builds a calendar from the JSON and resolves its organization from the local database; if
     * the lookup throws, the calendar is returned with its fields set but no organization.
     */
    public static Cal fromJSON(JSONObject jCal) {
        Cal c = fromJSON(jCal, null);

        try {
            DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
            c = new Cal();

            c.id = jCal.optInt("calendarID");
            c.type = jCal.optString("calendarType");
            c.url = jCal.optString("url");
            c.name = jCal.optString("name");

            // look up the owning organization, or reference it by id only
            c.organization = db.getOrganizations().queryForId(jCal.optInt("organizationID"));
            if (c.organization == null) {
                c.organization = new Organization();
                c.organization.setId(jCal.optInt("organizationID"));
            }
        } catch (SQLException ex) {
            PLLog.printStackTrace(ex);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        return c;
    }

    /**
     * Builds a calendar without touching the database, using the organization passed in; its color
     * stays 0.
     */
    public static Cal fromJSON(JSONObject jCal, Organization organization) {
        Cal c = new Cal();

        c.id = jCal.optInt("calendarID");
        c.name = jCal.optString("name");
        c.type = jCal.optString("calendarType");
        c.url = jCal.optString("url");
        c.organization = organization;

        return c;
    }

    /**
     * Reads the stored index, turns the palette entry at that index into a color, then stores the
     * next index modulo 7, so stored index 6 returns entry 6 and stores 0.
     */
    public static int getNextColor() {
        int index = PLUtil.getSetting("calendar_color_index", 0);
        int color = PLApplication.getContext().getResources().getColor(Calendar.COLORS[index]);

        PLUtil.addSetting("calendar_color_index", (index + 1) % 7);

        return color;
    }

    /**
     * Fetches the native and web calendar lists and merges them into the table; a stale check lets
     * each list be skipped on its own.
     */
    public static void fetchAllFromServer() {
        Dao<Cal, Integer> calendars;

        try {
            calendars = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class).getCalendars();
        } catch (SQLException ex) {
            PLLog.printStackTrace(ex);
            // The helper has to be released here, because the release at the end of the method is
            // never reached on this path.
            OpenHelperManager.releaseHelper();
            return;
        }

        // NATIVE
        if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, "native")) {
            // The refresh time is recorded only if the request answered and every row saved, so a
            // failed request or row leaves the resource stale and it is retried next time.
            boolean problems = false;
            Cal cal;

            // When this returns null, nothing is written and the refresh time is not recorded.
            JSONArray jNative = Api.CalendarsGetAllNative();

            if (jNative != null) {
                for (int i = 0; i < jNative.length(); i++) {
                    JSONObject jCal = jNative.optJSONObject(i);

                    try {
                        cal = calendars.queryForId(jCal.optInt("calendarID"));

                        // Existing rows keep their color because updateFromJSON leaves a set
                        // color untouched. Newly created calendars take the next color.
                        if(cal != null) {
                            cal.updateFromJSON(jCal);
                            calendars.update(cal);
                        } else {
                            cal = fromJSON(jCal);
                            cal.setColor(getNextColor());
                            calendars.create(cal);
                        }
                    } catch (SQLException ex) {
                        PLLog.printStackTrace(ex);
                        problems = true;
                    }
                }
            }

            if (jNative != null && !problems) {
                PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDARS, "native");
            }
        }

        // WEB
        if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDARS, "web")) {
            boolean problems = false;
            Cal cal;

            JSONArray jWeb = Api.CalendarsGetAllWeb();

            if (jWeb != null) {
                for (int i = 0; i < jWeb.length(); i++) {
                    // This fromJSON also looks up the organization, so each web calendar carries
                    // its stored organization when one exists.
                    cal = fromJSON(jWeb.optJSONObject(i));

                    try {
                        // The stored color is kept; a new calendar, or one stored without a
                        // color, takes the next one.
                        Cal stored = calendars.queryForId(cal.getId());
                        cal.setColor(stored != null && stored.getColor() != 0 ? stored.getColor() : getNextColor());
                        // createOrUpdate inserts a new id or replaces the whole row for an
                        // existing one, which is why the color is restored first.
                        calendars.createOrUpdate(cal);
                    } catch (SQLException e) {
                        problems = true;
                        e.printStackTrace();
                    }
                }

                // The time is recorded only when every row was saved, so a partial failure makes
                // the next call try the web list again.
                if (!problems) {
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDARS, "web");
                }
            }
        }

        // The DAO above belongs to this helper, so it is released only after the last use.
        OpenHelperManager.releaseHelper();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Copies the id, name, type and URL. Color and organization stay as stored; a placeholder row
     * that an event saved has neither, so it takes the next color and the organization by id.
     */
    public void updateFromJSON(JSONObject jCal) {
        this.id = jCal.optInt("calendarID");
        this.name = jCal.optString("name");
        this.type = jCal.optString("calendarType");
        this.url = jCal.optString("url");
        if (this.organization == null) {
            this.organization = new Organization();
            this.organization.setId(jCal.optInt("organizationID"));
        }
        if (this.color == 0)
            this.color = getNextColor();
    }

}
