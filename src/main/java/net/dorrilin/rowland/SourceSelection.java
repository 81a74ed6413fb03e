/*
 * Lets the user pick which news and sports feeds, native calendars and inbox notifications to
 * follow, one organization at a time. onCreate copies the saved selections into two maps, original
 * and updated, and starts CreateOrganizationAdapter to list the organizations. Tapping an
 * organization runs CreateSourceAdapter, which shows that organization's sources as checkable
 * rows; each check edits updated and the organization's selectedCount. Back or any menu item
 * returns to the organization list. Binding an organization row downloads its stale sources
 * through GetOrganizationSources. onPause saves, and broadcasts, each type whose updated set
 * differs from original.
 */
package net.dorrilin.rowland;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.ViewHolder;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.SquareImageView;
import net.dorrilin.rowland.model.Cal;
import net.dorrilin.rowland.model.Feed;

import org.holoeverywhere.widget.CheckedTextView;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;

public class SourceSelection extends PLListActivity {
  /**
   * Shared drawables for feed rows, replaced on each onCreate with network and given 20dp bounds
   * there; the FEED case in SourceListAdapter.getView picks one by the feed's type.
   */
  private static Drawable RSS_ICON;
  private static Drawable FACEBOOK_ICON;
  private static Drawable TWITTER_ICON;
  private static Drawable YOUTUBE_ICON;

  /**
   * Helper taken in the constructor and released in onDestroy; gives the feed, calendar and
   * organization DAOs used by the tasks and adapters.
   */
  private DataModel db;

  /**
   * The task currently running; each onPostExecute clears it, and onDestroy cancels it when it is
   * still set.
   */
  private AsyncTask backgroundTask;

  /**
   * Source kinds this screen edits, read from the intent; every lookup in original and updated
   * uses a key taken from this set.
   */
  private EnumSet<SourceType> types;
  /**
   * Saved selection per requested type, held as the baseline onPause compares against:
   * organization IDs for NOTIFICATIONS, feed IDs for NEWS and SPORTS, calendar IDs for CALENDARS.
   */
  private Map<SourceType, Set<Integer>> original;
  /**
   * Working copy of original, changed by updateSource as rows are checked and read by getView to
   * set each row's check.
   */
  private Map<SourceType, Set<Integer>> updated;

  /**
   * Set once the organization list loads; the list view switches between it and a per-organization
   * SourceListAdapter.
   */
  private SourceOrganizationAdapter organizationAdapter;

  /**
   * Organizations with a GetOrganizationSources run in progress, so that a rebind of the same row
   * does not start a second run; getView adds to it and the runnable removes from it.
   */
  private Set<Organization> currentlyLoading;

  /**
   * The helper comes from the application context, so the DAOs exist before onCreate runs.
   */
  public SourceSelection() {
    db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
    currentlyLoading = Sets.newHashSet();
    original = Maps.newHashMap();
    updated = Maps.newHashMap();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // With no network, only a dialog is shown; it cannot be dismissed except by OK, which finishes
    // the activity, and no task is started.
    if (!PLUtil.isNetworkOn()) {
      PLUtil.getAlertDialogBuilder(this)
            .setTitle(R.string.error)
            .setMessage(R.string.network_required)
            .setCancelable(false)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialogInterface, final int i) {
                finish();
              }
            })
            .show();
    }
    else {
      RSS_ICON = getResources().getDrawable(R.drawable.ic_rss_small);
      FACEBOOK_ICON = getResources().getDrawable(R.drawable.ic_facebook);
      TWITTER_ICON = getResources().getDrawable(R.drawable.ic_twitter_small);
      YOUTUBE_ICON = getResources().getDrawable(R.drawable.ic_youtube_small);

      // setCompoundDrawables draws a drawable at its own bounds, so each icon needs explicit
      // bounds, here 20dp converted by toDP.
      int size = PLUtil.toDP(20);

      RSS_ICON.setBounds(0, 0, size, size);
      FACEBOOK_ICON.setBounds(0, 0, size, size);
      TWITTER_ICON.setBounds(0, 0, size, size);
      YOUTUBE_ICON.setBounds(0, 0, size, size);

      // The caller passes the requested kinds as a serializable EnumSet under "types".
      types = (EnumSet<SourceType>)getIntent().getSerializableExtra("types");

      // Each type gets two separate TreeSets built from one saved list, so editing updated leaves
      // original as the baseline. Example: saved [5, 3] gives both {3, 5}; checking feed 7 makes
      // updated {3, 5, 7}, and onPause sees the difference.
      List<Integer> selected;
      if (types.contains(SourceType.NEWS)) {
        selected = PLUtil.getSetting("news_selected");
        original.put(SourceType.NEWS, Sets.newTreeSet(selected));
        updated.put(SourceType.NEWS, Sets.newTreeSet(selected));
      }
      if (types.contains(SourceType.SPORTS)) {
        selected = PLUtil.getSetting("sports_selected");
        original.put(SourceType.SPORTS, Sets.newTreeSet(selected));
        updated.put(SourceType.SPORTS, Sets.newTreeSet(selected));
      }
      if (types.contains(SourceType.CALENDARS)) {
        selected = PLUtil.getSetting("calendars_selected_native");
        original.put(SourceType.CALENDARS, Sets.newTreeSet(selected));
        updated.put(SourceType.CALENDARS, Sets.newTreeSet(selected));
      }
      if (types.contains(SourceType.NOTIFICATIONS)) {
        selected = PLUtil.getSetting("inbox_following");
        original.put(SourceType.NOTIFICATIONS, Sets.newTreeSet(selected));
        updated.put(SourceType.NOTIFICATIONS, Sets.newTreeSet(selected));
      }

      // The result becomes organizationAdapter in onPostExecute.
      backgroundTask = new CreateOrganizationAdapter().execute();
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean returnValue;

    // While a source list is showing, any menu item returns to the organization list instead of
    // the default handling; notifyDataSetChanged first makes the organization rows redraw with
    // their changed selectedCount.
    if (getListAdapter() != null && !getListAdapter().equals(organizationAdapter)) {
      organizationAdapter.notifyDataSetChanged();
      setListAdapter(organizationAdapter);

      returnValue = true;
    }
    else {
      returnValue = super.onOptionsItemSelected(item);
    }

    return returnValue;
  }

  @Override
  protected void onDestroy() {
    // cancel(false) lets a running doInBackground finish, but AsyncTask then skips onPostExecute,
    // so no adapter is set on the finishing activity.
    if (backgroundTask != null) {
      backgroundTask.cancel(false);
    }

    // Balances the getHelper call in the constructor.
    OpenHelperManager.releaseHelper();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // types is only set when onCreate found a network connection
    if (types == null) {
      super.onPause();
      return;
    }

    // The inbox selection is saved only while the network is on, since it is also sent to the
    // server; the local setting, broadcast and server calls all sit inside this branch.
    if (types.contains(SourceType.NOTIFICATIONS) &&
        !original.get(SourceType.NOTIFICATIONS).equals(updated.get(SourceType.NOTIFICATIONS)) &&
        PLUtil.isNetworkOn()) {
      // compute deltas and send
      PLUtil.clearUpdatedTime(Resource.INBOX);
      PLUtil.addSetting("inbox_following", updated.get(SourceType.NOTIFICATIONS));
      PLUtil.sendBroadcast("BROADCAST_INBOX_CHANGED");

      PLUtil.Load(new Runnable() {
        @Override
        public void run() {
          // disable deselected
          Set<Integer> orgIDsToDisable = original.get(SourceType.NOTIFICATIONS);
          orgIDsToDisable.removeAll(updated.get(SourceType.NOTIFICATIONS));

          if (orgIDsToDisable.size() != 0) {
            Api.AlertTriggersPutAnonymous(orgIDsToDisable, false);
          }

          // add
          if (!updated.get(SourceType.NOTIFICATIONS).isEmpty()) {
            // The whole updated set is sent as enabled, not only the newly added IDs.
            Api.AlertTriggersPutAnonymous(updated.get(SourceType.NOTIFICATIONS), true);
          }
        }
      });
    }

    // Set equality compares contents, so checking a feed and unchecking it again counts as no
    // change and nothing is saved. Clearing the feed entry time for the news mash makes the news
    // list reload with the new feeds.
    if (types.contains(SourceType.NEWS) &&
        !original.get(SourceType.NEWS).equals(updated.get(SourceType.NEWS))) {
      // save news settings and send broadcasts
      PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, PLUtil.MashName(Constants.MASH_ID_NEWS));
      PLUtil.addSetting("news_selected", updated.get(SourceType.NEWS));
      PLUtil.sendBroadcast("BROADCAST_NEWS_CHANGED");
    }
    // Same save, clear and broadcast sequence as news, keyed to the sports mash.
    if (types.contains(SourceType.SPORTS) &&
        !original.get(SourceType.SPORTS).equals(updated.get(SourceType.SPORTS))) {
      // save sports settings and send broadcasts
      PLUtil.clearUpdatedTime(Resource.FEED_ENTRY_IDS, PLUtil.MashName(Constants.MASH_ID_SPORTS));
      PLUtil.addSetting("sports_selected", updated.get(SourceType.SPORTS));
      PLUtil.sendBroadcast("BROADCAST_SPORTS_CHANGED");
    }
    // Calendar events time is cleared so events are fetched again for the new calendar selection.
    if (types.contains(SourceType.CALENDARS) &&
        !original.get(SourceType.CALENDARS).equals(updated.get(SourceType.CALENDARS))) {
      // clear updated time for calendar_events
      PLUtil.clearUpdatedTime(Resource.CALENDAR_EVENTS);
      // save calendar settings and send broadcasts
      PLUtil.addSetting("calendars_selected_native", updated.get(SourceType.CALENDARS));
      PLUtil.sendBroadcast("BROADCAST_CALENDAR_CHANGED");

    }

    super.onPause();
  }

  @Override
  public void onBackPressed() {

    // Same switch as the menu handler: back from a source list shows the organization list; back
    // from that list leaves the activity.
    if (getListAdapter() != null && !getListAdapter().equals(organizationAdapter)) {
      organizationAdapter.notifyDataSetChanged();
      setListAdapter(organizationAdapter);
    }
    else {
      super.onBackPressed();
    }
  }

  /**
   * Both adapters implement OnItemClickListener, so the click goes to whichever list is showing.
   */
  @Override
  protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
    ((AdapterView.OnItemClickListener)getListAdapter()).onItemClick(l, v, position, id);
  }

  /**
   * Builds the rows for one organization: an "All" string first, then, for each requested type
   * that has items, a SourceType header followed by those items. Example: types {NEWS, CALENDARS},
   * two news feeds and no native calendars give ["All", NEWS, feedA, feedB].
   */
  private class CreateSourceAdapter extends AsyncTask<Organization, Void, SourceListAdapter> {
    @Override
    protected void onPreExecute() {
      showLoading(true);
    }

    @Override
    protected SourceListAdapter doInBackground(final Organization... orgs) {
      // Raw list because rows mix String, SourceType, Organization, Feed and Cal; getItemViewType
      // tells them apart with instanceof.
      List sources = Lists.newArrayList();

      sources.add(getString(R.string.all));

      if (types.contains(SourceType.NOTIFICATIONS)) {
        sources.add(SourceType.NOTIFICATIONS);
        // For notifications the organization itself is the single checkable row, bound as an INBOX
        // row.
        sources.add(orgs[0]);
      }

      // Any database error returns null, which onPostExecute turns into an error dialog that
      // finishes the activity.
      try {
        if (types.contains(SourceType.NEWS)) {
          // News and sports feeds share one table and differ by mashID, so each query filters on
          // both organization and mash.
          List<Feed> feeds = db.getFeeds().queryBuilder().where().eq("organizationID",
                                                                     orgs[0].getId()).and().eq("mashID", Constants.MASH_ID_NEWS)
                               .query();
          if (!feeds.isEmpty()) {
            sources.add(SourceType.NEWS);
            sources.addAll(feeds);
          }
        }

        if (types.contains(SourceType.SPORTS)) {
          List<Feed> feeds = db.getFeeds().queryBuilder().where().eq("organizationID",
                                                                     orgs[0].getId()).and().eq("mashID", Constants.MASH_ID_SPORTS)
                               .query();
          if (!feeds.isEmpty()) {
            sources.add(SourceType.SPORTS);
            sources.addAll(feeds);
          }
        }

        if (types.contains(SourceType.CALENDARS)) {
          // Only NATIVE calendars are listed, matching what getSourceCountForOrganization counts.
          List<Cal> cals = db.getCalendars().queryBuilder().where().eq("organizationID",
                                                                       orgs[0].getId()).and()
                             .eq("type", "NATIVE").query();
          if (!cals.isEmpty()) {
            sources.add(SourceType.CALENDARS);
            sources.addAll(cals);
          }
        }
      }
      catch (SQLException e) {
        PLLog.printStackTrace(e);
        return null;
      }


      return new SourceListAdapter(sources);
    }

    @Override
    protected void onPostExecute(final SourceListAdapter adapter) {
      showLoading(false);

      if (adapter != null) {
        setListAdapter(adapter);
        // Multiple choice mode makes the list view keep a checked flag per position; getView sets
        // it from updated and onItemClick reads it.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      }
      else {
        PLUtil.getAlertDialogBuilder(SourceSelection.this)
              .setTitle(R.string.error)
              .setMessage("Unable to load sources for setup. Please try again later.")
              .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                  finish();
                }
              })
              .show();
      }

      backgroundTask = null;
    }
  }

  /**
   * Loads the organization list. For a list without notifications it narrows the organizations to
   * those with at least one requested source; otherwise pq stays null and goes to getSortedOrgList
   * as is.
   */
  private class CreateOrganizationAdapter extends AsyncTask<Void, Void, SourceOrganizationAdapter> {

    @Override
    protected SourceOrganizationAdapter doInBackground(final Void... voids) {
      PreparedQuery<Organization> pq = null;

      // The stored organizations are refreshed from the server first when their timestamp is
      // stale.
      if (PLUtil.isResourceStale(Resource.SCHOOLS)) {
        Organization.fetchAllFromServer(db);
      }


      if (!types.contains(SourceType.NOTIFICATIONS)) {
        List<Integer> orgIDs = Lists.newArrayList();

        if (types.contains(SourceType.NEWS)) {
          // The ID list is fetched only when stale, then stored with a fresh timestamp; a null
          // response aborts the whole load and onPostExecute shows the empty text. optInt yields 0
          // for an entry that is not a number.
          if (PLUtil.isResourceStale(Resource.FEEDS_ORGS, "news")) {
            JSONArray jOrgsWithSources = Api.OrganizationsWithNews();
            if (jOrgsWithSources == null) {
              return null;
            }
            else {
              List<Integer> orgs = Lists.newArrayList();
              for (int i = 0; i < jOrgsWithSources.length(); i++) {
                orgs.add(jOrgsWithSources.optInt(i));
              }

              PLUtil.addSetting("orgsWithNews", orgs);
              PLUtil.setUpdatedTime(Resource.FEEDS_ORGS, "news");
            }
          }

          // Read back from settings whether just fetched or cached, so both paths give the same
          // list.
          orgIDs.addAll(PLUtil.<Integer>getSetting("orgsWithNews"));
        }

        if (types.contains(SourceType.SPORTS)) {
          if (PLUtil.isResourceStale(Resource.FEEDS_ORGS, "sports")) {
            JSONArray jOrgsWithSources = Api.OrganizationsWithSports();
            if (jOrgsWithSources == null) {
              return null;
            }
            else {
              List<Integer> orgs = Lists.newArrayList();
              for (int i = 0; i < jOrgsWithSources.length(); i++) {
                orgs.add(jOrgsWithSources.optInt(i));
              }

              PLUtil.addSetting("orgsWithSports", orgs);
              PLUtil.setUpdatedTime(Resource.FEEDS_ORGS, "sports");
            }
          }

          // An organization on several lists appears more than once in orgIDs, but the IN match
          // below returns it once.
          orgIDs.addAll(PLUtil.<Integer>getSetting("orgsWithSports"));
        }

        if (types.contains(SourceType.CALENDARS)) {
          if (PLUtil.isResourceStale(Resource.CALENDAR_ORGS)) {
            JSONArray jOrgsWithSources = Api.OrganizationsWithCalendars();
            if (jOrgsWithSources == null) {
              return null;
            }
            else {
              List<Integer> orgs = Lists.newArrayList();

              for (int i = 0; i < jOrgsWithSources.length(); i++) {
                orgs.add(jOrgsWithSources.optInt(i));
              }

              PLUtil.addSetting("orgsWithCalendars", orgs);
              PLUtil.setUpdatedTime(Resource.CALENDAR_ORGS);
            }
          }

          orgIDs.addAll(PLUtil.<Integer>getSetting("orgsWithCalendars"));
        }

        try {
          // Selects only the organizations whose IDs were gathered above.
          pq = db.getOrganizations().queryBuilder().where().in("_id", orgIDs).prepare();
        }
        catch (SQLException e) {
          PLLog.printStackTrace(e);
          return null;
        }
      }

      // Strings are kept as section headers; each organization is wrapped with both counts at -1,
      // which getView reads as not yet computed.
      List dataList = Lists.newArrayList();

      List sortedOrgs = Organization.getSortedOrgList(pq);
      for (Object o : sortedOrgs) {
        if (o instanceof String) {
          dataList.add(o);
        }
        else {
          OrganizationWithSources ows = new OrganizationWithSources();
          ows.organization = (Organization)o;
          dataList.add(ows);
        }
      }

      return new SourceOrganizationAdapter(dataList);
    }

    @Override
    protected void onPostExecute(final SourceOrganizationAdapter adapter) {
      // On failure the list keeps no adapter and shows this text; the loading indicator is hidden
      // either way.
      if (adapter == null) {
        setEmptyText("Unable to load organizations.\n\nPlease try again later.");
      }
      else {
        organizationAdapter = adapter;
        setListAdapter(organizationAdapter);
      }
      showLoading(false);

      backgroundTask = null;
    }
  }

  /**
   * Runs off the UI thread, started by SourceOrganizationAdapter.getView for an organization with
   * a stale requested resource. For each requested type it fetches the list, saves each row, and
   * sets the timestamp only when the list arrived and every save succeeded.
   */
  private class GetOrganizationSources implements Runnable {
    Organization organization;

    public GetOrganizationSources(final Organization organization) {
      this.organization = organization;
    }

    @Override
    public void run() {
      if (types.contains(SourceType.NEWS) &&
          PLUtil.isResourceStale(Resource.FEEDS, organization.getId(), "news")) {

        boolean problems = false;
        JSONArray jFeeds = Api.FeedsNewsGet(organization);
        if (jFeeds != null) {
          for (int i = 0; i < jFeeds.length(); i++) {
            // Rows that Feed.fromJSON cannot parse are skipped without marking a problem, so they
            // do not block the timestamp.
            Feed f = Feed.fromJSON(jFeeds.optJSONObject(i), organization);
            if (f != null) {
              try {
                db.getFeeds().createOrUpdate(f);
              }
              catch (SQLException e) {
                PLLog.printStackTrace(e);
                problems = true;
              }
            }
          }

          if (!problems) {
            PLUtil.setUpdatedTime(Resource.FEEDS, organization.getId(), "news");
          }
        }
      }

      if (types.contains(SourceType.SPORTS) &&
          PLUtil.isResourceStale(Resource.FEEDS, organization.getId(), "sports")) {
        boolean problems = false;
        JSONArray jFeeds = Api.FeedsSportsGet(organization);
        if (jFeeds != null) {
          for (int i = 0; i < jFeeds.length(); i++) {
            Feed f = Feed.fromJSON(jFeeds.optJSONObject(i), organization);
            if (f != null) {
              try {
                db.getFeeds().createOrUpdate(f);
              }
              catch (SQLException e) {
                PLLog.printStackTrace(e);
                problems = true;
              }
            }
          }

          if (!problems) {
            PLUtil.setUpdatedTime(Resource.FEEDS, organization.getId(), "sports");
          }
        }
      }

      if (types.contains(SourceType.CALENDARS) &&
          PLUtil.isResourceStale(Resource.CALENDARS, organization.getId(), "native")) {
        boolean problems = false;
        JSONArray jCalendars = Api.CalendarsGet(organization);
        if (jCalendars != null) {
          for (int i = 0; i < jCalendars.length(); i++) {
            JSONObject jCal = jCalendars.optJSONObject(i);

            try {
              Cal c;
              // A new calendar takes the next color from Cal.getNextColor; an existing one is
              // loaded and updated from the JSON, keeping the color it already has.
              if (!db.getCalendars().idExists(jCal.optInt("calendarID"))) {
                c = Cal.fromJSON(jCal, organization);
                c.setColor(Cal.getNextColor());
              }
              else {
                c = db.getCalendars().queryForId(jCal.optInt("calendarID"));
                c.updateFromJSON(jCal);
              }
              db.getCalendars().createOrUpdate(c);
            }
            catch (SQLException e) {
              PLLog.printStackTrace(e);
              problems = true;
            }
          }
        }

        // The timestamp is set only when the list came and every row was saved, so a failed request
        // or save leaves the resource stale and getView requests it again.
        if (!problems && jCalendars != null) {
          PLUtil.setUpdatedTime(Resource.CALENDARS, organization.getId(), "native");
        }
      }

      // The change is posted to the UI thread so the row rebinds; its counts are still -1 and are
      // computed now that the data is fresh. A resource still stale failed to load: the row is not
      // rebound for it, as that bind would start the download again at once; a later bind does.
      if (organizationAdapter != null) {
        currentlyLoading.remove(organization);
        if (!(types.contains(SourceType.NEWS) && PLUtil.isResourceStale(Resource.FEEDS, organization.getId(), "news")) &&
            !(types.contains(SourceType.SPORTS) && PLUtil.isResourceStale(Resource.FEEDS, organization.getId(), "sports")) &&
            !(types.contains(SourceType.CALENDARS) && PLUtil.isResourceStale(Resource.CALENDARS, organization.getId(), "native"))) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              organizationAdapter.notifyDataSetChanged();
            }
          });
        }
      }
    }
  }

  /**
   * Organization row model; counts stay -1 until getView computes them, and updateSource adjusts
   * selectedCount of the currently selected organization as checks change.
   */
  private class OrganizationWithSources implements PLFilter.PLFilterable {
    Organization organization;
    int selectedCount = -1;
    int availableCount = -1;

    @Override
    public String getFilterString() {
      return organization.getFilterString();
    }
  }

  /**
   * Kinds of source the caller can request; also used as section headers in SourceListAdapter.
   */
  public enum SourceType {
    NEWS,
    SPORTS,
    CALENDARS,
    NOTIFICATIONS;

    @Override
    public String toString() {
      // Capitalizes only the first letter for display: NEWS becomes "News", CALENDARS becomes
      // "Calendars".
      String name = super.toString();
      return name().charAt(0) + name.substring(1).toLowerCase();
    }
  }

  /**
   * Checkable source rows for one organization. View types: 0 for SourceType headers, INBOX, FEED,
   * CALENDAR, and ALL for the "All" string.
   */
  private class SourceListAdapter extends PLArrayAdapter implements AdapterView.OnItemClickListener {
    private static final int INBOX = 1;
    private static final int FEED = 2;
    private static final int CALENDAR = 3;
    private static final int ALL = 4;


    public SourceListAdapter(final List rows) {
      super(rows, SourceType.class, PLFilter.PLFilterable.class);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      int type = getItemViewType(position);

      Drawable d;
      // Views are recycled per view type, so a calendar row keeps the circle set here and only
      // needs its tint changed on each bind.
      if (convertView == null) {
        if (type == 0) {
          convertView = PLUtil.inflate(R.layout.simple_list_header, parent);
        }
        else {
          convertView = PLUtil.inflate(R.layout.simple_list_row_checkable, parent);
          if (type == CALENDAR) {
            d = getResources().getDrawable(R.drawable.circle);
            int _20dp = PLUtil.toDP(20);
            d.setBounds(0, 0, _20dp, _20dp);

            ((CheckedTextView)convertView).setCompoundDrawables(d, null, null, null);
          }
        }
      }

      switch (type) {
      case 0: {
        ((TextView)convertView).setText(getItem(position).toString());
      }
      break;

      case INBOX: {
        Organization o = (Organization)getItem(position);

        ((CheckedTextView)convertView).setText(getString(R.string.Receive_inbox_messages));
        // The check is set through the list view, not the CheckedTextView, so it matches the
        // checked flag onItemClick reads.
        getListView().setItemChecked(position, updated.get(SourceType.NOTIFICATIONS).contains(o.getId()));
      }
      break;

      case FEED: {
        Feed f = (Feed)getItem(position);
        ((CheckedTextView)convertView).setText(f.getName());

        d = null;
        if ("RSS".equals(f.getType())) {
          d = RSS_ICON;
        }
        else if ("FACEBOOK".equals(f.getType())) {
          d = FACEBOOK_ICON;
        }
        else if ("TWITTER".equals(f.getType())) {
          d = TWITTER_ICON;
        }
        else if ("YOUTUBE".equals(f.getType())) {
          d = YOUTUBE_ICON;
        }
        ((CheckedTextView)convertView).setCompoundDrawables(d, null, null, null);

        // A feed whose mashID is not the news mash is looked up in the sports set.
        getListView().setItemChecked(position, updated.get((f.getMashID() == Constants.MASH_ID_NEWS)
                                                           ? SourceType.NEWS
                                                           : SourceType.SPORTS)
                                                      .contains(f.getId()));
      }
      break;

      case CALENDAR: {
        Cal c = (Cal)getItem(position);
        ((CheckedTextView)convertView).setText(c.getName());
        ((CheckedTextView)convertView).getCompoundDrawables()[0].setColorFilter(c.getColor(), PorterDuff.Mode.MULTIPLY);

        getListView().setItemChecked(position, updated.get(SourceType.CALENDARS).contains(c.getId()));
      }
      break;

      // All is checked only when every source of the open organization is selected. Example: 3 of
      // 3 checks it, 2 of 3 leaves it unchecked.
      case ALL: {
        ((CheckedTextView)convertView).setText((String)getItem(position));

        OrganizationWithSources ows = organizationAdapter.getCurrentlySelected();
        getListView().setItemChecked(position, (ows.selectedCount == ows.availableCount));
      }
      break;
      }

      return convertView;
    }

    @Override
    public int getItemViewType(final int position) {
      Object item = getItem(position);
      return (item instanceof Organization)
             ? INBOX
             : (item instanceof Feed)
               ? FEED
               : (item instanceof Cal)
                 ? CALENDAR
                 : (item instanceof SourceType)
                   ? 0
                   : (item instanceof String)
                     ? ALL
                     : -1;
    }

    @Override
    public int getViewTypeCount() {
      // The values getItemViewType returns for rows run from 0 to 4, all within this count.
      return 6;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView,
                            final View view,
                            final int i,
                            final long l) {

      int type = getItemViewType(i);
      // In multiple choice mode the list view has already toggled the row, so this is its new
      // state.
      boolean checked = getListView().isItemChecked(i);

      // for all type, cycle through each element and apply appropriate type
      if (type == ALL) {
        // For All, every row is applied with All's new state; headers and the All string fall
        // through updateSource's default. Example: unchecking All with 2 of 3 selected lowers
        // selectedCount by 2 to 0.
        for (Object o : base) {
          updateSource(getItemViewType(getPosition(o)), o, checked);
        }
      }
      else {
        updateSource(type, getItem(i), checked);
      }

      // Rebinding sets every row's check from updated and re-evaluates the All row.
      notifyDataSetChanged();
    }

    /**
     * Adds or removes the ID in the matching updated set; selectedCount changes only when the set
     * actually changes, so applying the same state twice leaves the count right.
     */
    private void updateSource(final int type, final Object o, final boolean checked) {
      switch (type) {
      case INBOX: {
        Integer orgID = ((Organization)o).getId();
        if (checked) {
          if (!updated.get(SourceType.NOTIFICATIONS).contains(orgID)) {
            updated.get(SourceType.NOTIFICATIONS).add(orgID);
            organizationAdapter.getCurrentlySelected().selectedCount++;
          }
        }
        else if (updated.get(SourceType.NOTIFICATIONS).contains(orgID)) {
          updated.get(SourceType.NOTIFICATIONS).remove(orgID);
          organizationAdapter.getCurrentlySelected().selectedCount--;
        }

      }
      break;

      case FEED: {
        Feed f = (Feed)o;
        Integer feedID = f.getId();
        if (f.getMashID() == Constants.MASH_ID_NEWS) {
          if (checked) {
            if (!updated.get(SourceType.NEWS).contains(feedID)) {
              updated.get(SourceType.NEWS).add(feedID);
              organizationAdapter.getCurrentlySelected().selectedCount++;
            }
          }
          else if (updated.get(SourceType.NEWS).contains(feedID)) {
            updated.get(SourceType.NEWS).remove(feedID);
            organizationAdapter.getCurrentlySelected().selectedCount--;
          }
        }
        else {
          if (checked) {
            if (!updated.get(SourceType.SPORTS).contains(feedID)) {
              updated.get(SourceType.SPORTS).add(feedID);
              organizationAdapter.getCurrentlySelected().selectedCount++;
            }
          }
          else if (updated.get(SourceType.SPORTS).contains(feedID)) {
            updated.get(SourceType.SPORTS).remove(feedID);
            organizationAdapter.getCurrentlySelected().selectedCount--;
          }
        }
      }
      break;
      case CALENDAR: {
        Cal c = (Cal)o;
        Integer calID = c.getId();
        if (checked) {
          if (!updated.get(SourceType.CALENDARS).contains(calID)) {
            updated.get(SourceType.CALENDARS).add(calID);
            organizationAdapter.getCurrentlySelected().selectedCount++;
          }
        }
        else if (updated.get(SourceType.CALENDARS).contains(calID)) {
          updated.get(SourceType.CALENDARS).remove(calID);
          organizationAdapter.getCurrentlySelected().selectedCount--;
        }
      }
      break;

      default:
        break;
      }
    }
  }

  /**
   * Organization list with string headers; clicking an organization opens its sources, and binding
   * a row triggers source and thumbnail downloads as needed.
   */
  private class SourceOrganizationAdapter extends PLArrayAdapter<String, OrganizationWithSources>
      implements AdapterView.OnItemClickListener {

    /**
     * Thumbnail URLs with a download in progress.
     */
    private Set<String> loadingImages = Sets.newHashSet();

    /**
     * The organization whose sources are showing, set on click and read by SourceListAdapter for
     * its counts.
     */
    private OrganizationWithSources currentSelected = null;

    public SourceOrganizationAdapter(final List rows) {
      super(rows, String.class, OrganizationWithSources.class);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      int type = getItemViewType(position);
      ViewHolder.TwoLineRowWithImage holder = null;

      if (convertView == null) {
        if (type == 0) {
          convertView = PLUtil.inflate(R.layout.simple_list_header, parent);
        }
        else {
          convertView = PLUtil.inflate(R.layout.two_line_image_row, parent);
          holder = new ViewHolder.TwoLineRowWithImage();
          holder.line1 = (TextView)convertView.findViewById(R.id.line1);
          holder.line2 = (TextView)convertView.findViewById(R.id.line2);
          holder.image = (SquareImageView)convertView.findViewById(R.id.image);

          convertView.setTag(holder);
        }
      }
      else {
        // Header views carry no tag, so holder is null for them, but headers never use it.
        holder = (ViewHolder.TwoLineRowWithImage)convertView.getTag();
      }

      if (type == 0) {
        ((TextView)convertView).setText((String)getItem(position));
      }
      else {
        OrganizationWithSources ows = (OrganizationWithSources)getItem(position);
        holder.line1.setText(ows.organization.getName());

        // First bind with unknown counts: if any requested resource is stale, a download starts
        // once and the row shows loading; otherwise the counts are computed and cached in the row
        // model.
        if (ows.availableCount == -1) {
          boolean newsStale = PLUtil.isResourceStale(Resource.FEEDS, ows.organization.getId(), "news");
          boolean sportsStale = PLUtil.isResourceStale(Resource.FEEDS, ows.organization.getId(), "sports");
          boolean calendarsStale = PLUtil.isResourceStale(Resource.CALENDARS, ows.organization.getId(), "native");

          if ((types.contains(SourceType.NEWS) && newsStale) ||
              (types.contains(SourceType.SPORTS) && sportsStale) ||
              (types.contains(SourceType.CALENDARS) && calendarsStale)) {

            if (!currentlyLoading.contains(ows.organization)) {
              currentlyLoading.add(ows.organization);
              PLUtil.execute(new GetOrganizationSources(ows.organization));
            }

            holder.line2.setText(R.string.loading);
          }
          else {
            if (ows.availableCount == -1) {
              try {
                ows.availableCount = getSourceCountForOrganization(ows.organization);
                ows.selectedCount = getSelectedSourceCountForOrganization(ows.organization);
              }
              catch (SQLException e) {
                PLLog.printStackTrace(e);
              }
            }

            // Example: 2 selected of 5 available shows "2 of 5 selected".
            holder.line2.setText(
                String.format("%1$s of %2$s selected", ows.selectedCount, ows.availableCount));
          }
        }
        else {
          holder.line2.setText(
              String.format("%1$s of %2$s selected", ows.selectedCount, ows.availableCount));
        }

        // getCachedFile maps the URL to a local file: no file gives the default image, an existing
        // file is shown, otherwise the default is shown while the image downloads.
        String url = ows.organization.getThumbnail();
        if (PLUtil.validateString(url)) {
          File thumbnail = PLUtil.getCachedFile(url);
          if (thumbnail == null) {
            holder.image.setImageResource(R.drawable.organization_default);
          }
          else if (thumbnail.exists()) {
            holder.image.setSquareImage(thumbnail);
          }
          else {
            holder.image.setImageResource(R.drawable.organization_default);
            // Only one download per URL at a time; the loader removes the URL when done.
            if (loadingImages.add(url)) {
              PLUtil.execute(new OrganizationImageLoader(url));
            }
          }
        }
        else {
          holder.image.setImageResource(R.drawable.organization_default);
        }
      }

      return convertView;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView,
                            final View view,
                            final int i,
                            final long l) {
      currentSelected = (OrganizationWithSources)getItem(i);
      // The chosen organization is stored before the task starts, since the source rows read its
      // counts.
      backgroundTask = new CreateSourceAdapter().execute(((OrganizationWithSources)getItem(i)).organization);
    }

    /**
     * One for the inbox row when notifications are requested, plus the organization's news and
     * sports feeds and native calendars. The SelectArg lets one prepared count run with the news
     * mash, then the sports mash. Example: types {NEWS, CALENDARS}, 4 news feeds and 2 native
     * calendars give 6.
     */
    private int getSourceCountForOrganization(Organization o) throws SQLException {
      Dao<Feed, Integer> feeds = db.getFeeds();
      int total = 0;

      if (types.contains(SourceType.NOTIFICATIONS)) {
        total++;
      }

      SelectArg mashID = new SelectArg();
      PreparedQuery<Feed> feedCount =
          feeds.queryBuilder().setCountOf(true).where().eq("organizationID", o.getId()).and()
               .eq("mashID", mashID).prepare();

      if (types.contains(SourceType.NEWS)) {
        mashID.setValue(Constants.MASH_ID_NEWS);
        total += feeds.countOf(feedCount);
      }
      if (types.contains(SourceType.SPORTS)) {
        mashID.setValue(Constants.MASH_ID_SPORTS);
        total += feeds.countOf(feedCount);
      }

      if (types.contains(SourceType.CALENDARS)) {
        total += db.getCalendars().countOf(
            db.getCalendars().queryBuilder().setCountOf(true).where().eq("organizationID", o.getId())
              .and().eq("type", "NATIVE").prepare());
      }

      return total;
    }

    /**
     * Counts the IDs in updated that belong to this organization and type, so selections from
     * other organizations do not add. Example: updated news {3, 9, 12} with this organization's
     * news feeds 3 and 7 gives 1.
     */
    private int getSelectedSourceCountForOrganization(Organization o) throws SQLException {
      Dao<Feed, Integer> feeds = db.getFeeds();
      int total = 0;

      if (types.contains(SourceType.NOTIFICATIONS) && updated.get(SourceType.NOTIFICATIONS).contains(o.getId())) {
        total++;
      }

      if (types.contains(SourceType.NEWS)) {
        total += feeds.countOf(feeds.queryBuilder().setCountOf(true).where().eq("organizationID", o.getId()).
                                    and().eq("mashID", Constants.MASH_ID_NEWS).and()
                                    .in("_id", updated.get(SourceType.NEWS)).prepare());
      }
      if (types.contains(SourceType.SPORTS)) {
        total += feeds.countOf(feeds.queryBuilder().setCountOf(true).where().eq("organizationID", o.getId()).
                                    and().eq("mashID", Constants.MASH_ID_SPORTS).and()
                                    .in("_id", updated.get(SourceType.SPORTS)).prepare());
      }

      if (types.contains(SourceType.CALENDARS)) {
        total += db.getCalendars()
                   .countOf(db.getCalendars().queryBuilder().setCountOf(true).where()
                              .eq("organizationID", o.getId()).and()
                                .eq("type", "NATIVE").and()
                              .in("_id", updated.get(SourceType.CALENDARS)).prepare());
      }

      return total;
    }

    public OrganizationWithSources getCurrentlySelected() {
      return currentSelected;
    }

    /**
     * Downloads one thumbnail off the UI thread, trying GetImage a second time on null, writes it
     * as PNG to the cache file, then notifies the adapter on the UI thread so the row shows it.
     */
    protected class OrganizationImageLoader implements Runnable {
      private String url;

      public OrganizationImageLoader(final String url) {
        this.url = url;
      }

      @Override
      public void run() {
        // Uses the PLUtil and Api of the common package, named in full to tell them from the
        // same-named classes used elsewhere here.
        if (net.dorrilin.common.PLUtil.isNetworkOn()) {
          try {
            File image = PLUtil.getCachedFile(url);
            if (!image.exists()) {
              Bitmap img = net.dorrilin.common.Api.GetImage(url);

              if (img == null) {
                img = net.dorrilin.common.Api.GetImage(url);
              }

              if (img != null) {
                img.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    SourceOrganizationAdapter.this.notifyDataSetChanged();
                  }
                });
              }
            }
            // Lets a later bind start a new download of this URL if the file is still missing.
            loadingImages.remove(url);
          }
          catch (IOException e) {
            PLLog.printStackTrace(e);
          }
        }
      }
    }
  }
}
