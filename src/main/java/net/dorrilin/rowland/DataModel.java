/*
 * Keeps the app's local SQLite store in step with the server. As an ORMLite open helper it creates
 * and clears the entity tables listed in tables and hands out lazily cached DAOs. Its static
 * helpers each borrow the shared helper from OpenHelperManager, run one raw SQL operation and
 * release it, and BeginTransaction and EndTransaction wrap batches of those calls.
 * RefreshHomeScreen, UpdateInbox and LoadAccount fetch JSON through Api, write rows through the
 * DAOs or the raw helpers, and record choices and flags as PLUtil settings. Many of those settings
 * are seeded only when absent, so a user's later choices survive repeated refreshes.
 */
package net.dorrilin.rowland;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.util.SparseArray;

import com.google.android.gcm.GCMRegistrar;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.ContactInfo;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.model.Relationship;
import net.dorrilin.rowland.model.Address;
import net.dorrilin.rowland.model.AlertTrigger;
import net.dorrilin.rowland.model.Article;
import net.dorrilin.rowland.model.Cal;
import net.dorrilin.rowland.model.CalendarEvent;
import net.dorrilin.rowland.model.DistrictResource;
import net.dorrilin.rowland.model.EmailAddress;
import net.dorrilin.rowland.model.Feed;
import net.dorrilin.rowland.model.Link;
import net.dorrilin.rowland.model.Message;
import net.dorrilin.rowland.model.PhoneNumber;
import net.dorrilin.rowland.model.Staff;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends Data, which supplies the base schema and the inherited getAccounts, getOrganizations and
 * getDeliveryAddresses DAOs used below. This class adds the entity tables in tables on top of that
 * schema.
 */
public class DataModel extends Data {
    /**
     * File name removed by ClearDatabase. Deleting the file drops every table and row at once,
     * whereas clearDB keeps the schema and only empties rows.
     */
    private static final String dbName = "database.db";

    /**
     * DAO caches filled on first use by the matching getter below; a null field means the DAO has
     * not been created yet.
     */
    private Dao<Message, Integer> messages;
    private Dao<AlertTrigger, String> alertTriggers;
    private Dao<Feed, Integer> feeds;
    private Dao<Article, Integer> articles;
    private Dao<Cal, Integer> calendars;
    private Dao<DistrictResource, Integer> resources;
    private Dao<CalendarEvent, String> events;
    private Dao<Link, Integer> links;
    private Dao<PhoneNumber, Integer> phoneNumbers;
    private Dao<EmailAddress, Integer> emailAddresses;
    private Dao<Address, Integer> physicalAddresses;
    private Dao<Relationship, Integer> relationships;
    private Dao<Staff, Integer> staff;

    /**
     * Entity classes whose tables onCreate creates and clearDB empties, in this order. A class
     * missing from this list gets neither treatment from these two methods.
     */
    private List<Class> tables = new ArrayList<Class>(Arrays.asList(
            AlertTrigger.class,
            Article.class,
            CalendarEvent.class,
            DistrictResource.class,
            Feed.class,
            Cal.class,
            Link.class,
            Message.class,
            Organization.class,
            Staff.class,
            Address.class,
            EmailAddress.class,
            PhoneNumber.class
    ));

    public DataModel(Context context) {
        super(context);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // The base class creates its own tables before the ones listed here.
        super.onCreate(sqLiteDatabase, connectionSource);
        // Each table is handled on its own, so one failure is logged and the remaining tables are
        // still created. createTableIfNotExists leaves an existing table untouched.
        for (Class c : tables) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, c);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i1) {

    }

    @Override
    public void clearDB() {
        super.clearDB();
        // Only rows are removed and the tables remain. A table that fails to clear is logged and
        // the loop moves on to the next class.
        for (Class c : tables) {
            try {
                TableUtils.clearTable(connectionSource, c);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }
    }

    /**
     * Works through the application context rather than an open helper, so it can run without
     * holding this helper.
     */
    public static void ClearDatabase() {
        Context context = PLApplication.getContext();
        context.deleteDatabase(dbName);
    }

    /**
     * Creates the DAO on the first call and returns the cached one afterwards. If getDao throws,
     * the field stays null and the next call tries again.
     */
    public Dao<Message, Integer> getMessages() throws SQLException {
        if (messages == null) {
            messages = getDao(Message.class);
        }
        return messages;
    }

    /**
     * AlertTrigger rows are keyed by a String id, as are CalendarEvent rows in getEvents; the
     * other DAOs here use Integer keys.
     */
    public Dao<AlertTrigger, String> getAlertTriggers() throws SQLException {
        if (alertTriggers == null) {
            alertTriggers = getDao(AlertTrigger.class);
        }
        return alertTriggers;
    }

    public Dao<Feed, Integer> getFeeds() throws SQLException {
        if (feeds == null) {
            feeds = getDao(Feed.class);
        }
        return feeds;
    }

    public Dao<Article, Integer> getArticles() throws SQLException {
        if (articles == null) {
            articles = getDao(Article.class);
        }
        return articles;
    }

    public Dao<Cal, Integer> getCalendars() throws SQLException {
        if (calendars == null) {
            calendars = getDao(Cal.class);
        }
        return calendars;
    }

    public Dao<DistrictResource, Integer> getResources() throws SQLException {
        if (resources == null) {
            resources = getDao(DistrictResource.class);
        }
        return resources;
    }

    public Dao<CalendarEvent, String> getEvents() throws SQLException {
        if (events == null) {
            events = getDao(CalendarEvent.class);
        }
        return events;
    }

    public Dao<Link, Integer> getLinks() throws SQLException {
        if (links == null) {
            links = getDao(Link.class);
        }
        return links;
    }

    public Dao<PhoneNumber, Integer> getPhoneNumbers() throws SQLException {
        if (phoneNumbers == null) {
            phoneNumbers = getDao(PhoneNumber.class);
        }
        return phoneNumbers;
    }

    public Dao<EmailAddress, Integer> getEmailAddresses() throws SQLException {
        if (emailAddresses == null) {
            emailAddresses = getDao(EmailAddress.class);
        }
        return emailAddresses;
    }

    public Dao<Address, Integer> getPhysicalAddresses() throws SQLException {
        if (physicalAddresses == null) {
            physicalAddresses = getDao(Address.class);
        }
        return physicalAddresses;
    }

    public Dao<Relationship, Integer> getRelationships() throws SQLException {
        if (relationships == null) {
            relationships = getDao(Relationship.class);
        }
        return relationships;
    }

    public Dao<Staff, Integer> getStaff() throws SQLException {
        if (staff == null) {
            staff = getDao(Staff.class);
        }
        return staff;
    }

    /**
     * Borrows the helper without releasing it, so the database stays open while the helper calls
     * made inside the transaction borrow and release their own references. Android ties SQLite
     * transactions to the calling thread, so EndTransaction must follow on the same thread.
     */
    public static void BeginTransaction() {
        DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
        SQLiteDatabase d = db.getWritableDatabase();
        d.beginTransaction();
    }

    public static void EndTransaction() {
        DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
        SQLiteDatabase d = db.getWritableDatabase();
        // Marks the transaction successful unconditionally. Whatever was written before this call
        // is committed, including when callers reach it from a finally block.
        d.setTransactionSuccessful();
        d.endTransaction();
        OpenHelperManager.releaseHelper();
    }

    /**
     * The rows are read before the helper is released, which closes the database when nobody else
     * holds it. The caller owns the cursor and must close it.
     */
    public static Cursor SelectFromDB(String storedProc) {
        DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
        SQLiteDatabase d = db.getReadableDatabase();
        Cursor c = d.rawQuery(storedProc, null);
        // getCount makes SQLite run the query and fill the cursor window now, rather than on first
        // access.
        c.getCount();
        OpenHelperManager.releaseHelper();
        return c;
    }

    /**
     * Inserts a row into the given sqlite database table. Replaces the row if it exists.
     *
     * @param tableName The name of the table.
     * @param values    The values to put.
     */
    public static void InsertToDB(String tableName, ContentValues values) {
        // CONFLICT_REPLACE deletes any row that clashes on a unique key and inserts a fresh one.
        // Columns absent from values therefore fall back to their defaults instead of keeping
        // their old contents.
        DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
        SQLiteDatabase d = db.getWritableDatabase();
        d.insertWithOnConflict(tableName, "", values, SQLiteDatabase.CONFLICT_REPLACE);
        OpenHelperManager.releaseHelper();
    }

    /**
     * Inserts a row into the given sqlite database table. Ignore the insertion if row
     * exists.
     *
     * @param tableName The name of the table.
     * @param values    The values to put.
     */
    public static void InsertToDBIgnore(String tableName, ContentValues values) {
        DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
        SQLiteDatabase d = db.getWritableDatabase();
        // With CONFLICT_IGNORE an existing row with the same key is left exactly as it is, and the
        // insert returns -1.
        d.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        OpenHelperManager.releaseHelper();
    }

    /**
     * whereClause is raw SQL with no bound arguments, so any literal in it must already be quoted.
     * A null clause updates every row of the table.
     */
    public static void UpdateInDB(String tableName, ContentValues values, String whereClause) {
        DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
        SQLiteDatabase d = db.getWritableDatabase();
        d.updateWithOnConflict(tableName, values, whereClause, null, SQLiteDatabase.CONFLICT_REPLACE);
        OpenHelperManager.releaseHelper();
    }

    /**
     * As in UpdateInDB, the clause is raw SQL without arguments, and a null clause deletes every
     * row.
     */
    public static void RemoveFromDB(String tableName, String whereClause) {
        DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
        SQLiteDatabase dB = db.getWritableDatabase();
        dB.delete(tableName, whereClause, null);
        OpenHelperManager.releaseHelper();
    }

    /**
     * Unlike SelectFromDB, this does not force the query to run before the helper is released. The
     * caller owns and must close the cursor.
     */
    public static Cursor RawQuery(String query) {
        DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
        SQLiteDatabase dB = db.getWritableDatabase();
        Cursor c = dB.rawQuery(query, null);
        OpenHelperManager.releaseHelper();
        return c;
    }

    /**
     * This method downloads the home screen information from the API and stores
     * it in the database and the settings.
     *
     * @return True if we refreshed, false otherwise.
     */
    public static boolean RefreshHomeScreen() {
        // The DAOs used below, including the inherited getOrganizations, come from this helper
        // reference.
        DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
        JSONObject root = Api.HomeScreenInfoGet();
        // A null root means the request failed. Nothing is stored and no setting changes, so the
        // caller can retry later.
        if (root == null) {
            return false;
        }

        // True only for the first successful refresh after logging in with public info enabled.
        // The flag it checks is set at the very end of this method, so a refresh that returns
        // early keeps it true for the next attempt.
        boolean firstLogin = PLUtil.isLoggedIn() &&
                PLUtil.isPublicInfoEnabled() &&
                !PLUtil.checkForSetting("requestedHomeInfoAfterLoggingIn");

        ContentValues cv = new ContentValues();
        // download all button header images.
        JSONArray buttons = root.optJSONArray("buttons");
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject button = buttons.optJSONObject(i);
            if (button != null) {
                String imageUrl = button.optString("imageUrl");
                if (PLUtil.validateString(imageUrl)) {
                    // Images are cached per URL. A download happens only when no file exists for
                    // that URL, so repeated refreshes reuse earlier downloads.
                    File cachedImage = PLUtil.getCachedFile(imageUrl);
                    if (cachedImage == null || !(cachedImage.exists())) {
                        Bitmap bmp = Api.GetImage(imageUrl);
                        try {
                            // A failed download writes no file, so the image is asked for again.
                            if (bmp != null) {
                                bmp.compress(Bitmap.CompressFormat.PNG, 100,
                                        new FileOutputStream(cachedImage));
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (OutOfMemoryError ignored) {
                            // skip images that cannot be compressed in memory
                        }
                    }
                }
            }
        }

        // SaveAccount runs before my_orgs is read below. For the user's own account it rewrites
        // my_orgs, so myOrgIDs reflects the freshly saved organization list.
        JSONObject accountInfo = root.optJSONObject("accountInfo");
        if (accountInfo != null) {
            SaveAccount(accountInfo);
            // A missing key reads as false through optBoolean, which matches the default in the
            // else branch.
            PLUtil.addSetting("can_configure_alerts", accountInfo.optBoolean("canConfigureAlerts"));
        } else {
            // by default, user cannot configure alerts.
            PLUtil.addSetting("can_configure_alerts", false);
        }

        HashSet<Integer> myOrgIDs = Sets.newHashSet(PLUtil.<Integer>getSetting("my_orgs"));
        // The login organization is recorded only once. Later refreshes skip this whole block,
        // including the alert-trigger update and the organization download.
        if (!PLUtil.checkForSetting("login_organization")) {
            // optInt yields 0 when the key is missing, and that 0 is then stored as the login
            // organization.
            final int loginOrgID = root.optInt("loginOrgID");
            PLUtil.addSetting("login_organization", loginOrgID);
            if (GCMRegistrar.isRegistered(PLApplication.getContext())) {
                // The anonymous triggers are deleted before the login organization's trigger is
                // put. Reversing the order would remove the new trigger.
                PLUtil.Load(new Runnable() {
                    @Override
                    public void run() {
                        Api.AlertTriggersDeleteAnonymous();
                        if (PLUtil.isPublicInfoEnabled()) {
                            Api.AlertTriggersPutAnonymous(Sets.newHashSet(loginOrgID), true);
                        }
                    }
                });
            } else {
                // Without a GCM registration the trigger change is only flagged here, to be
                // applied once registration exists.
                PLUtil.addSetting("alert_triggers_need_updating", true);
            }
            if (PLUtil.isPublicInfoEnabled()) {
                PLUtil.addSetting("inbox_following", String.valueOf(loginOrgID));
            }
            JSONArray jOrgs = Api.OrganizationsGet(true, false);
            // Only the first organization returned is stored, and none when the request failed.
            // createIfNotExists keeps an existing row unchanged.
            JSONObject jOrg = jOrgs == null ? null : jOrgs.optJSONObject(0);
            if (jOrg != null) {
                Organization o = new Organization(jOrg);
                try {
                    db.getOrganizations().createIfNotExists(o);
                } catch (SQLException e) {
                    PLLog.printStackTrace(e);
                }
            }
        }

        if (firstLogin) {
            // On first login the user's own organizations are merged into the followed inbox set,
            // and anonymous alert triggers are put for the same ids.
            Set<Integer> inbox = Sets.newHashSet(PLUtil.<Integer>getSetting("inbox_following"));
            inbox.addAll(myOrgIDs);
            PLUtil.addSetting("inbox_following", inbox);
            Api.AlertTriggersPutAnonymous(myOrgIDs, true);
        }

        JSONArray jsonArray = root.optJSONArray("feeds");
        if (jsonArray != null) {
            // The current selections for the news, sports and super mashes are preloaded, so
            // existing choices are kept and only additions are made.
            SparseArray<HashSet<Integer>> selectedMap = new SparseArray<HashSet<Integer>>();
            selectedMap.put(Constants.MASH_ID_NEWS, Sets.newHashSet(PLUtil.<Integer>getSetting(PLUtil.MashName(Constants.MASH_ID_NEWS) + "_selected")));
            selectedMap.put(Constants.MASH_ID_SPORTS, Sets.newHashSet(PLUtil.<Integer>getSetting(PLUtil.MashName(Constants.MASH_ID_SPORTS) + "_selected")));
            selectedMap.put(Constants.MASH_ID_SUPER, Sets.newHashSet(PLUtil.<Integer>getSetting(PLUtil.MashName(Constants.MASH_ID_SUPER) + "_selected")));

            try {
                Dao<Organization, Integer> organizations = db.getOrganizations();
                Dao<Feed, Integer> feeds = db.getFeeds();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jFeed = jsonArray.optJSONObject(i);
                    // The organization is looked up by the feed's organizationID. queryForId
                    // returns null when that organization is not stored locally.
                    Feed f = Feed.fromJSON(jFeed, organizations.queryForId(jFeed.optInt("organizationID")));

                    // The existence check must run before createOrUpdate below, or every feed
                    // would look old. Example: stored feeds {3}, server sends 3 and 7; feed 7 is
                    // newly selected, and 3 is added only on first login when its organization is
                    // one of the user's.
                    if (!feeds.idExists(f.getId()) || (firstLogin && myOrgIDs.contains(f.getOrganization().getId()))) {
                        // A feed whose mash id is not one of the three keys loaded above has no
                        // set in selectedMap.
                        selectedMap.get(f.getMashID()).add(f.getId());
                    }
                    feeds.createOrUpdate(f);
                }
                // The merged selections are saved back as joined strings, one setting per mash.
                PLUtil.addSetting(PLUtil.MashName(Constants.MASH_ID_NEWS) + "_selected", PLUtil.join(selectedMap.get(Constants.MASH_ID_NEWS)));
                PLUtil.addSetting(PLUtil.MashName(Constants.MASH_ID_SPORTS) + "_selected", PLUtil.join(selectedMap.get(Constants.MASH_ID_SPORTS)));
                PLUtil.addSetting(PLUtil.MashName(Constants.MASH_ID_SUPER) + "_selected", PLUtil.join(selectedMap.get(Constants.MASH_ID_SUPER)));
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }

        jsonArray = root.optJSONArray("latestNewsFeedEntries");
        if (jsonArray != null) {
            try {
                Dao<Article, Integer> dao = db.getArticles();
                // Entry ids are kept in the server's order, so the stored marquee list follows the
                // response order.
                ArrayList<Integer> entryIDs = new ArrayList<Integer>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject f = jsonArray.optJSONObject(i);
                    Article a = Article.fromJSON(f);
                    dao.createOrUpdate(a);
                    entryIDs.add(f.optInt("feedEntryID"));
                }
                PLUtil.addSetting("marquee_entry_ids", PLUtil.join(entryIDs));
                PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.TOP_STORIES);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }
        }

        PLUtil.addSetting("super_bio", root.optBoolean("superHasBio"));
        PLUtil.addSetting("super_updates", root.optBoolean("superHasFeeds"));

        // Builds keys per network. For "Facebook" it reads hasMultipleFacebookFeeds and
        // defaultFacebookFeed, and writes facebook_multiple, facebook_selected and
        // facebook_recent.
        for (String name : new String[]{"Facebook", "Twitter", "YouTube"}) {
            PLUtil.addSetting(String.format("%1$s_multiple", name.toLowerCase()), root.optBoolean(String.format("hasMultiple%1$sFeeds", name)));
            JSONObject feed = root.optJSONObject(String.format("default%1$sFeed", name));
            if (feed != null) {
                Feed f = Feed.fromJSON(feed);
                String k = String.format("%1$s_selected", name.toLowerCase());
                // The server default becomes the selection and seeds the recent list only when
                // nothing is selected yet; after that the user's choice wins.
                if (!PLUtil.checkForSetting(k)) {
                    PLUtil.addSetting(k, f.getId());
                    PLUtil.addSetting(name.toLowerCase() + "_recent", Lists.newArrayList(f.getId()));
                }
                try {
                    db.getFeeds().createOrUpdate(f);
                } catch (SQLException e) {
                    PLLog.printStackTrace(e);
                }
                cv.clear();
            }
        }

        // Always sports updates, even when not logged in.
        PLUtil.addSetting("sports_updates", root.optBoolean("hasSportsFeeds"));
        PLUtil.addSetting("sports_scores", root.optBoolean("hasSportsScoreLink"));
        PLUtil.addSetting("sports_sites", root.optBoolean("hasSportsWebSite"));
        PLUtil.addSetting("sports_scores_multiple", root.optBoolean("hasMultipleSportsScoreLinks"));
        PLUtil.addSetting("sports_sites_multiple", root.optBoolean("hasMultipleSportsWebSites"));
        // cv is reused for each raw insert below and cleared after each use, so no column carries
        // over into the next row.
        JSONObject jsonObject = root.optJSONObject("defaultSportsScoreLink");
        if (jsonObject != null) {
            cv.put(BaseColumns._ID, jsonObject.optInt("customLinkID"));
            cv.put("name", jsonObject.optString("name"));
            cv.put("organizationID", jsonObject.optInt("orgID"));
            cv.put("url", jsonObject.optString("url"));
            cv.put("type", jsonObject.optString("type"));
            // Seeded once. The selected id is stored as an integer and the recent entry as its
            // string form.
            if (!PLUtil.checkForSetting("sports_scores_selected")) {
                PLUtil.addSetting("sports_scores_selected", cv.getAsInteger(BaseColumns._ID));
                PLUtil.addSetting("SPORTSCORE_recent", cv.getAsString(BaseColumns._ID));
            }
            InsertToDB("CustomLink", cv);
            cv.clear();
        }

        // When several score links exist, the full list is fetched by a separate job passed to
        // PLUtil.Load.
        if (root.optBoolean("hasMultipleSportsScoreLinks")) {
            PLUtil.Load(new Runnable() {
                @Override
                public void run() {
                    JSONArray links = Api.LinksGet("SPORTSCORE");
                    if (links == null) {
                        return;
                    }
                    // The job builds its own ContentValues instead of sharing cv with the
                    // enclosing method.
                    ContentValues cv = new ContentValues();
                    // Each InsertToDB in the loop borrows and releases the helper on its own. The
                    // finally block ends the transaction even if a row throws.
                    BeginTransaction();
                    try {
                        for (int i = 0; i < links.length(); i++) {
                            JSONObject link = links.optJSONObject(i);
                            cv.put(BaseColumns._ID, link.optInt("customLinkID"));
                            cv.put("name", link.optString("name"));
                            cv.put("organizationID", link.optInt("orgID"));
                            cv.put("url", link.optString("url"));
                            cv.put("type", link.optString("type"));
                            InsertToDB("CustomLink", cv);
                            cv.clear();
                        }
                    } finally {
                        EndTransaction();
                    }
                    // The update time is recorded only when the list arrived and the loop finished
                    // without an exception.
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "SPORTSCORE");
                }
            });
        }

        jsonObject = root.optJSONObject("defaultSportsWebSite");
        if (jsonObject != null) {
            cv.put(BaseColumns._ID, jsonObject.optInt("customLinkID"));
            cv.put("name", jsonObject.optString("name"));
            cv.put("organizationID", jsonObject.optInt("orgID"));
            cv.put("url", jsonObject.optString("url"));
            cv.put("type", jsonObject.optString("type"));
            InsertToDB("CustomLink", cv);
            if (!PLUtil.checkForSetting("sports_sites_selected")) {
                PLUtil.addSetting("sports_sites_selected", cv.getAsInteger(BaseColumns._ID));
                PLUtil.addSetting("SPORTWEBSITE_recent", cv.getAsString(BaseColumns._ID));
            }
            cv.clear();
        }

        // Same pattern as the score links, for the SPORTWEBSITE link type.
        if (root.optBoolean("hasMultipleSportsWebSites")) {
            PLUtil.Load(new Runnable() {
                @Override
                public void run() {
                    JSONArray links = Api.LinksGet("SPORTWEBSITE");
                    if (links == null) {
                        return;
                    }
                    ContentValues cv = new ContentValues();
                    BeginTransaction();
                    try {
                        for (int i = 0; i < links.length(); i++) {
                            JSONObject link = links.optJSONObject(i);
                            cv.put(BaseColumns._ID, link.optInt("customLinkID"));
                            cv.put("name", link.optString("name"));
                            cv.put("organizationID", link.optInt("orgID"));
                            cv.put("url", link.optString("url"));
                            cv.put("type", link.optString("type"));
                            InsertToDB("CustomLink", cv);
                            cv.clear();
                        }
                    } finally {
                        EndTransaction();
                    }
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "SPORTWEBSITE");
                }
            });
        }

        if (root.has("tipLineCategories")) {
            // Strips quotes and brackets from the JSON text, e.g. ["Bullying","Drugs"] becomes
            // Bullying,Drugs.
            PLUtil.addSetting("tip_categories", root.optJSONArray("tipLineCategories").toString().replaceAll("[\"\\[\\]]", ""));
        }

        // Calendars
        PLUtil.addSetting("native_calendars", root.optBoolean("hasNativeCals"));
        PLUtil.addSetting("web_calendars", root.optBoolean("hasWebCals"));
        PLUtil.addSetting("web_calendars_multiple", root.optBoolean("hasMultipleWebCals"));
        // A stored default view is kept unless its calendar type is no longer offered. Example:
        // the native view is stored but hasNativeCals is now false, so the server's
        // defaultCalendarView decides again.
        if (PLUtil.checkForSetting("calendar_defaultview_native")) {
            boolean nativeIsDefault = PLUtil.getSetting("calendar_defaultview_native", false);
            if ((nativeIsDefault && !root.optBoolean("hasNativeCals")) || (!nativeIsDefault && !root.optBoolean("hasWebCals"))) {
                PLUtil.addSetting("calendar_defaultview_native", "NATIVE".equals(root.optString("defaultCalendarView")));
            }
        } else {
            PLUtil.addSetting("calendar_defaultview_native", "NATIVE".equals(root.optString("defaultCalendarView")));
        }

        Dao<Cal, Integer> calendars = null;
        try {
            // The calendar DAO is fetched through a separate helper reference that is released
            // immediately; the DAO object stays usable for the loop below.
            calendars = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class).getCalendars();
        } catch (SQLException e) {
            PLLog.printStackTrace(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        // Starts from the stored native selection. If the response has no calendars array, the
        // same value is written back unchanged below.
        String nativeCalendars = PLUtil.getSetting("calendars_selected_native", "");
        jsonObject = root.optJSONObject("defaultWebCalendar");
        if (jsonObject != null) {
            // The default web calendar is stored as a raw row through InsertToDB, so an existing
            // row with this id is replaced.
            cv.put("_id", jsonObject.optInt("calendarID"));
            cv.put("name", jsonObject.optString("name"));
            cv.put("organizationID", jsonObject.optInt("organizationID"));
            cv.put("type", jsonObject.optString("calendarType"));
            cv.put("url", jsonObject.optString("url"));
            InsertToDB("Calendar", cv);
            // Seeded once, like the sports selections: the integer id becomes the selection and
            // its string form the recent entry.
            if (!PLUtil.checkForSetting("calendars_web_selected")) {
                PLUtil.addSetting("calendars_web_selected", cv.getAsInteger("_id"));
                PLUtil.addSetting("WEB_recent", cv.getAsString("_id"));
            }
            cv.clear();
        }
        JSONArray jCalendars = root.optJSONArray("calendars");
        if (jCalendars != null) {
            // Selected ids are compared as strings, which is why calendarID is converted with
            // String.valueOf below.
            List<String> selectedCalendars = Lists.newArrayList(PLUtil.split(nativeCalendars));

            BeginTransaction();
            try {
                for (int i = 0; i < jCalendars.length(); i++) {
                    JSONObject jCal = jCalendars.optJSONObject(i);
                    int calendarID = jCal.optInt("calendarID");
                    try {
                        // Existing calendars are updated in place and keep their color. Only new
                        // ones get the next color from Cal.getNextColor.
                        Cal cal = calendars.queryForId(calendarID);
                        boolean exists = (cal != null);
                        if (exists) {
                            cal.updateFromJSON(jCal);
                            calendars.update(cal);
                        } else {
                            cal = Cal.fromJSON(jCal);
                            cal.setColor(Cal.getNextColor());
                            calendars.create(cal);
                        }
                        // Adds native calendars that are new, or on first login belong to one of
                        // the user's organizations. Example: selection "4,9" and new native
                        // calendar 12 gives "4,9,12"; ids already present are not added twice.
                        if ((!exists ||
                                (firstLogin && myOrgIDs.contains(cal.getOrganization().getId()))
                            ) && "NATIVE".equals(cal.getType())) {
                            String id = String.valueOf(calendarID);
                            if (!selectedCalendars.contains(id)) {
                                selectedCalendars.add(id);
                            }
                        }
                    } catch (java.sql.SQLException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                EndTransaction();
            }
            nativeCalendars = PLUtil.join(selectedCalendars);
        }
        PLUtil.addSetting("calendars_selected_native", nativeCalendars);

        // Stores the lengths without brackets, e.g. [7,10] becomes 7,10.
        PLUtil.addSetting("valid_phone_lengths", root.optJSONArray("phoneLengths").toString().replaceAll("[\\[\\]]", ""));
        PLUtil.addSetting("timezone", root.optString("timezoneName"));

        PLUtil.addSetting("tipLineShow911Alert", root.optBoolean("tipLineShow911Alert"));
        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.HOME_SCREEN);

        // On first login the news and sports feed entry id timestamps are cleared, so those
        // entries are treated as stale and downloaded again.
        if (firstLogin) {
            // invalidate feed entry ids of mash type 1 & 2 to redownload them
            List<String> mashNames = Arrays.asList(PLUtil.MashName(Constants.MASH_ID_NEWS), PLUtil.MashName(Constants.MASH_ID_SPORTS));
            for (String s : mashNames) {
                PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.FEED_ENTRY_IDS, s);
            }
            // Setting this flag makes firstLogin false on every later refresh.
            PLUtil.addSetting("requestedHomeInfoAfterLoggingIn", true);
        }

        return true;
    }

    /**
     * Returns true without a request while the inbox is still fresh, and false only when the
     * download fails.
     */
    public static boolean UpdateInbox() {
        if (!PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.INBOX)) {
            return true;
        }
        JSONArray messages = Api.InboxMessagesGet();
        if (messages == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        BeginTransaction();
        try {
            // Collects every id the server sent, so rows for messages no longer on the server can
            // be removed after the inserts.
            ArrayList<Integer> messagesFromServer = Lists.newArrayList();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject msg = messages.optJSONObject(i);
                if (msg != null) {
                    messagesFromServer.add(msg.optInt("messageID"));
                    insertInboxMessage(msg, cv);
                }
            }
            // Runs inside the same transaction as the inserts. Example: the server returns 5 and
            // 8, so every Message row with another _id is deleted.
            DataModel.RemoveFromDB("Message", String.format("_id NOT IN (%1$s)", PLUtil.join(Lists.newArrayList(messagesFromServer))));
        } finally {
            EndTransaction();
        }
        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
        return true;
    }

    /**
     * Convenience form for a single message, using a fresh ContentValues.
     */
    public static void insertInboxMessage(JSONObject msg) {
        insertInboxMessage(msg, new ContentValues());
    }

    public static void insertInboxMessage(JSONObject msg, ContentValues cv) {
        // Cleared first because UpdateInbox passes one ContentValues for the whole batch.
        cv.clear();
        cv.put("_id", msg.optInt("messageID"));
        cv.put("sender", msg.optString("sender"));
        cv.put("date", msg.optString("date"));
        cv.put("subject", msg.optString("subject"));
        // The server's "new" flag is inverted: new=1 stores read=0, and any other value stores
        // read=1. A message without the key is stored as unread.
        if (msg.has("new")) {
            cv.put("read", msg.optInt("new", 0) == 1 ? 0 : 1);
        } else {
            cv.put("read", 0);
        }
        cv.put("regarding", msg.optString("regarding"));
        // Only the key's presence counts. A message carrying anonymous with any value, even false,
        // is stored with anonymous=1.
        cv.put("anonymous", msg.has("anonymous") ? 1 : 0);
        cv.put("content", msg.optString("message"));
        cv.put("plainText", msg.optString("plaintext"));
        cv.put("audioLength", msg.optDouble("audioLength", 0));
        cv.put("deleted", 0);
        // Ignore on conflict keeps an existing row untouched, so local read and deleted values
        // survive later downloads of the same message.
        DataModel.InsertToDBIgnore("Message", cv);
    }

    /**
     * Returns true without a request while the account's data is fresh, and false when the
     * download fails.
     */
    public static boolean LoadAccount(int accountID) {
        if (!PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ACCOUNT, accountID)) {
            return true;
        }
        JSONObject root = Api.AccountGet(accountID);
        if (root == null) {
            return false;
        }
        SaveAccount(root);
        return true;
    }

    /**
     * ORMLite path for saving an account. A stored account is updated from the JSON so that fields
     * the JSON omits keep their stored values; otherwise a new Account is built.
     */
    public Account saveAccount(JSONObject jAccount) throws SQLException {
        if (jAccount == null) return null;

        Account a;
        if (getAccounts().idExists(jAccount.optInt("id"))) {
            a = getAccounts().queryForId(jAccount.optInt("id"));
            a.updateFromJSON(jAccount);
        } else {
            a = new Account(jAccount);
        }
        getAccounts().createOrUpdate(a);
        // Each delivery address is written twice: as its typed row and as a ContactInfo row that
        // records its position.
        Dao<ContactInfo, Integer> addresses = getDeliveryAddresses();

        // TODO refactor into function
        JSONObject contactInfo;
        JSONArray phone, emails, physicals;
        contactInfo = jAccount.optJSONObject("deliveryAddresses");
        phone = contactInfo.optJSONArray("Phone numbers");
        for (int i = 0; i < phone.length(); i++) {
            JSONObject number = phone.optJSONObject(i);
            PhoneNumber p = new PhoneNumber(number, a);
            getPhoneNumbers().createOrUpdate(p);
            ContactInfo ci = new ContactInfo(number, a);
            // The order index restarts at 0 for each address type, so it gives the position within
            // phones, emails or addresses separately.
            ci.setOrder(i);
            addresses.createOrUpdate(ci);
        }
        emails = contactInfo.optJSONArray("Email addresses");
        for (int i = 0; i < emails.length(); i++) {
            JSONObject email = emails.optJSONObject(i);
            EmailAddress e = new EmailAddress(email, a);
            getEmailAddresses().createOrUpdate(e);
            ContactInfo ci = new ContactInfo(email, a);
            ci.setOrder(i);
            addresses.createOrUpdate(ci);
        }
        physicals = contactInfo.optJSONArray("Addresses");
        for (int i = 0; i < physicals.length(); i++) {
            JSONObject jAddress = physicals.optJSONObject(i);
            Address address = new Address(jAddress, a);
            getPhysicalAddresses().createOrUpdate(address);
            ContactInfo ci = new ContactInfo(jAddress, a);
            ci.setOrder(i);
            addresses.createOrUpdate(ci);
        }
        return a;
    }

    /**
     * Raw-SQL path for saving an account: it refreshes the Account row, the user's organization
     * list and the account's delivery addresses, then stamps the account as updated.
     */
    public static void SaveAccount(JSONObject root) {
        int accountID = root.optInt("id");

        // delete profile picture if the url has changed.
        ContentValues cv = new ContentValues();
        // The id is an int, so concatenating it into the SQL yields a plain numeric literal.
        Cursor c = SelectFromDB("SELECT profilePicUrl FROM Account WHERE _id = " + accountID);
        String newPicUrl = root.optString("profilePicURL");

        // if the cursor is empty, we either don't have any account
        // information stored, or we have a new account. Because of this,
        // we don't have to delete any old account pictures.
        if (c.moveToFirst()) {
            // Copies the stored row into cv. Those keys are overwritten below before cv is
            // inserted again.
            DatabaseUtils.cursorRowToContentValues(c, cv);
            String oldPicUrl = cv.getAsString("profilePicUrl");
            if (oldPicUrl != null) {
                if (!oldPicUrl.equals(newPicUrl)) {
                    // The cached picture file is named after the account id. Deleting it on a URL
                    // change makes the new picture load instead of the stale one.
                    PLApplication.getContext().deleteFile("profilepic-" + accountID);
                }
            }
        }
        c.close();

        cv.put("_id", accountID);
        cv.put("name", root.optString("name"));
        cv.put("profilePicUrl", root.optString("profilePicURL"));
        cv.put("organizations", root.optJSONArray("organizations").toString());
        // my_orgs is written only for the signed-in user's own account, never for other accounts
        // loaded here.
        if (accountID == PLUtil.getMyAccountID()) {
            List<Integer> myOrgs = Lists.newArrayList();
            JSONArray jMine = root.optJSONArray("organizations");
            for (int i = 0; i < jMine.length(); i++) {
                JSONObject o = jMine.optJSONObject(i);
                myOrgs.add(o.optInt("id"));
            }
            PLUtil.addSetting("my_orgs", myOrgs);
        }
        cv.put("canConfigureAlerts", root.optBoolean("canConfigureAlerts"));
        // Insert with replace, so the stored account row is fully rewritten from this JSON.
        DataModel.InsertToDB("Account", cv);

        // TODO verify that I don't have to account for deleted details
        // TODO i.e. remove permissions on delivery addresses.
        JSONObject deliveryAddresses = root.optJSONObject("deliveryAddresses");
        JSONArray phoneNumbers = deliveryAddresses.optJSONArray("Phone numbers");
        if (phoneNumbers != null) {
            for (int i = 0; i < phoneNumbers.length(); i++) {
                JSONObject phoneNumber = phoneNumbers.optJSONObject(i);
                // Each address gets a fresh ContentValues, so columns of one row never leak into
                // the next.
                ContentValues cv1 = new ContentValues();
                PopulateSharedAddressContentValues(accountID, phoneNumber, cv1);
                cv1.put("phoneNumber", phoneNumber.optString("phoneNumber"));
                DataModel.InsertToDB("PhoneNumber", cv1);
            }
        }
        JSONArray addresses = deliveryAddresses.optJSONArray("Addresses");
        if (addresses != null) {
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject address = addresses.optJSONObject(i);
                ContentValues cv1 = new ContentValues();
                PopulateSharedAddressContentValues(accountID, address, cv1);
                cv1.put("addressLine1", address.optString("addressLine1"));
                cv1.put("addressLine2", address.optString("addressLine2"));
                cv1.put("city", address.optString("city"));
                cv1.put("state", address.optString("state"));
                cv1.put("postCode", address.optString("postCode"));
                cv1.put("latitude", address.optString("latitude"));
                cv1.put("longitude", address.optString("longitude"));
                DataModel.InsertToDB("Address", cv1);
            }
        }
        JSONArray emailAddresses = deliveryAddresses.optJSONArray("Email addresses");
        if (emailAddresses != null) {
            for (int i = 0; i < emailAddresses.length(); i++) {
                JSONObject emailAddress = emailAddresses.optJSONObject(i);
                ContentValues cv1 = new ContentValues();
                PopulateSharedAddressContentValues(accountID, emailAddress, cv1);
                cv1.put("emailAddress", emailAddress.optString("emailAddress"));
                DataModel.InsertToDB("EmailAddress", cv1);
            }
        }
        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.ACCOUNT, accountID);
    }

    /**
     * Fills the columns that phone, email and physical address rows share, before the caller adds
     * the type-specific ones.
     */
    private static void PopulateSharedAddressContentValues(int accountID, JSONObject address, ContentValues cv) {
        JSONObject permissions = address.optJSONObject("permissions");
        cv.put("_id", address.optInt("id"));
        cv.put("accountID", accountID);
        cv.put("location", address.optString("location"));
        // The remove column comes from the nested permissions object, not from the address object
        // itself.
        cv.put("remove", permissions.optBoolean("remove"));
        // The JSON key is "enable" while the column is "enabled"; a missing key stores false.
        cv.put("enabled", address.optBoolean("enable"));
    }
}
