/*
 * Lets the user pick a link of the kind named by the "type" intent extra, first from a list of
 * recently viewed links and organizations, then from one organization's links. onCreate starts
 * LoadOrganizationInfo. That task gets the organization IDs from the API when they are stale, or
 * from a cached setting. It then builds one mixed row list: a header string, the recent links in
 * recency order, then the organizations. Clicking an organization runs LoadSourceInfo, which swaps
 * in that organization's links, and back returns to the kept organization list. Clicking a link
 * sets the result code to its id, records it as recent and finishes. backgroundTask always holds
 * the task in flight so onDestroy can cancel it.
 */
package net.dorrilin.rowland;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.ViewHolder;
import net.dorrilin.common.model.Organization;
import net.dorrilin.rowland.model.Link;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;

public class SportsPageSelector extends PLListActivity
{
  /**
   * Helper obtained while the activity is constructed; both background tasks use it for their
   * queries.
   */
  private DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
  /**
   * Cleared in each onPostExecute, so it is non-null only while a load is running.
   */
  private AsyncTask backgroundTask;

  /**
   * Keys the cached settings and the staleness checks, and filters the link query.
   */
  private String mType;
  /**
   * Assigned on the background thread in LoadOrganizationInfo. onListItemClick and onBackPressed
   * compare it with the current adapter to tell which list is showing.
   */
  private OrganizationListAdapter organizations;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Leaving without a pick, for example by pressing back on the organization list, returns
    // RESULT_CANCELED.
    setResult(RESULT_CANCELED);

    mType = getIntent().getStringExtra("type");
    backgroundTask = new LoadOrganizationInfo().execute();
  }

  @Override
  protected void onDestroy()
  {
    // cancel(false) lets a running doInBackground finish, but AsyncTask then skips onPostExecute,
    // so no adapter is set on a destroyed activity.
    if(backgroundTask != null)
      backgroundTask.cancel(false);

    super.onDestroy();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    Object o = getListAdapter().getItem(position);
    // The id comes from the current adapter's getItemId: an Organization id for organization rows,
    // and a Link id for recent rows and source-list rows.
    if(organizations.equals(getListAdapter()) && o instanceof Organization)
    {
      // item is an org, load children
      backgroundTask = new LoadSourceInfo().execute((int)id);
    }
    else
    {
      // item is a Link
      setResult((int) id);
      // Recents are stored per type under mType + "_recent", which LoadOrganizationInfo reads
      // back.
      PLUtil.updateRecent(mType + "_recent", (int) id);
      finish();
    }
  }

  @Override
  public void onBackPressed()
  {
    // The organization list adapter is reused as is, so going back needs no reload.
    if(organizations != null && !organizations.equals(getListAdapter())) setListAdapter(organizations);
    else super.onBackPressed();
  }

  private class LoadOrganizationInfo extends AsyncTask<Void, Void, OrganizationListAdapter>
  {
    @Override
    protected OrganizationListAdapter doInBackground(Void... params)
    {
      // make sure we have the latest list of orgs with pages for this source
      List<Integer> orgIDs;
      if(PLUtil.isResourceStale(PLUtil.Resource.LINKS, "orgs", mType))
      {
        // If the API returns null, orgIDs stays empty and the cached setting is left untouched.
        JSONArray orgsWithLinks = Api.OrganizationsWithLinks(mType);
        orgIDs = Lists.newArrayList();
        if(orgsWithLinks != null)
        {
          for(int i = 0; i < orgsWithLinks.length(); i++)
            orgIDs.add(orgsWithLinks.optInt(i));
          PLUtil.addSetting(mType + "-orgs", orgIDs);
        }
      }
      else orgIDs = PLUtil.getSetting(mType + "-orgs");

      // Refreshes the stored organizations so the query by ID below can find them.
      if (PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS))
        Organization.fetchAllFromServer(db);

      List<Object> rows = Lists.newArrayList();
      List<Integer> recent = PLUtil.getSetting(mType + "_recent");
      if(!recent.isEmpty())
      {
        try
        {
          // The in() query returns rows in database order, not in the order of the recent list.
          List<Link> recentLinks = db.getLinks().queryBuilder().where().in("_id", recent).query();
          // Sorts by position in the recent list; e.g. recent [7, 3, 9] gives links 7, 3, 9. An ID
          // with no stored link simply drops out.
          Collections.sort(recentLinks, new Comparator<Link>() {
            @Override
            public int compare(Link lhs, Link rhs)
            {
              Integer i1 = recent.indexOf(lhs.getId());
              Integer i2 = recent.indexOf(rhs.getId());

              return i1.compareTo(i2);
            }
          });
          // The header string gets view type 0 and so the header layout.
          rows.add(getString(R.string.recently_viewed));
          rows.addAll(recentLinks);
        }
        catch (SQLException e)
        {
          // On failure neither the header nor any recent link is added, but the organizations
          // still load.
          PLLog.printStackTrace(e);
        }
      }

      List<Organization> orgList;
      try
      {
        // Only organizations whose IDs came from the API or the cache are listed; a query failure
        // leaves the list empty.
        orgList = Organization.getSortedOrgList(db.getOrganizations().queryBuilder().where().in("_id", orgIDs).prepare());
      }
      catch (SQLException e)
      {
        PLLog.printStackTrace(e);
        orgList = Lists.newArrayList();
      }
      rows.addAll(orgList);

      return organizations = new OrganizationListAdapter(rows);
    }

    @Override
    protected void onPostExecute(OrganizationListAdapter orgs)
    {
      backgroundTask = null;
      setListAdapter(orgs);
      showLoading(false);
    }
  }

  private class LoadSourceInfo extends AsyncTask<Integer, Void, SourceListAdapter>
  {
    @Override
    protected void onPreExecute()
    {
      showLoading(true);
    }

    @Override
    protected SourceListAdapter doInBackground(Integer... params)
    {
      List<Link> linkRows = Lists.newArrayList();

      // Freshness is tracked per type and organization id.
      if(PLUtil.isResourceStale(PLUtil.Resource.LINKS, mType, params[0]))
      {
        // The API takes the type upper-cased, while the database query below matches mType as
        // given.
        JSONArray jLinks = Api.LinksGet(mType.toUpperCase(), params[0]);
        if(jLinks != null)
        {
          // The updated time is recorded only if every link was saved, so a partial save makes the
          // next visit fetch again. The fetched links are shown either way.
          boolean problems = false;
          for(int i = 0; i < jLinks.length(); i++)
          {
            Link l = new Link(jLinks.optJSONObject(i));
            linkRows.add(l);

            try
            {
              db.getLinks().createOrUpdate(l);
            }
            catch (SQLException e)
            {
              PLLog.printStackTrace(e);
              problems = true;
            }
          }

          if(!problems)
            PLUtil.setUpdatedTime(PLUtil.Resource.LINKS, mType, params[0]);
        }
      }
      else
      {
        try
        {
          // On failure linkRows stays the empty list made above.
          linkRows = db.getLinks().queryBuilder().where().eq("organizationID", params[0]).and().eq("type", mType).query();
        }
        catch (SQLException e)
        {
          PLLog.printStackTrace(e);
        }
      }

      return new SourceListAdapter(linkRows);
    }

    @Override
    protected void onPostExecute(SourceListAdapter links)
    {
      backgroundTask = null;
      setListAdapter(links);
      showLoading(false);
    }
  }

  /**
   * Rows are a header String (type 0), recent Links (type RECENT) and Organizations (any other
   * type).
   */
  private class OrganizationListAdapter extends PLArrayAdapter
  {
    private static final int RECENT = 2;

    public OrganizationListAdapter(List objects)
    {
      super(objects, String.class, PLFilter.PLFilterable.class);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
      int type = getItemViewType(i);
      if(view == null)
      {
        // Reused views always come from the same view type, so a view built here matches its row
        // on later binds.
        if(type == 0)
          view = PLUtil.inflate(R.layout.simple_list_header, viewGroup);
        else if(type == RECENT)
        {
          view = PLUtil.inflate(R.layout.simple_list_row_two_line, viewGroup);

          ViewHolder.TwoLineRow tag = new ViewHolder.TwoLineRowWithImage();
          tag.line1 = (TextView)view.findViewById(R.id.line1);
          tag.line2 = (TextView)view.findViewById(R.id.line2);
          view.setTag(tag);
        }
        else view = PLUtil.inflate(R.layout.simple_list_row, viewGroup);
      }

      if(type == 0) ((TextView)view).setText((String)getItem(i));
      else if(type == RECENT)
      {
        Link l = (Link)getItem(i);
        ViewHolder.TwoLineRow tag = (ViewHolder.TwoLineRow)view.getTag();
        // A recent row shows the link's organization name on the first line and the link name on
        // the second.
        tag.line1.setText(l.getOrganization().getName());
        tag.line2.setText(l.getName());
      }
      else
      {
        Organization o = (Organization)getItem(i);
        ((TextView)view).setText(o.getName());
      }

      return view;
    }

    @Override
    public int getViewTypeCount()
    {
      // Android requires every value from getItemViewType to be below this count; RECENT is 2.
      return 4;
    }

    @Override
    public int getItemViewType(int position)
    {
      return getItem(position) instanceof Link ? RECENT : super.getItemViewType(position);
    }

    @Override
    public long getItemId(int i)
    {
      int type = getItemViewType(i);
      // Header rows give -1; other rows give the Link or Organization id that onListItemClick
      // receives.
      return type == 0 ? -1 : type == RECENT ? ((Link)getItem(i)).getId() : ((Organization)getItem(i)).getId();
    }
  }

  private class SourceListAdapter extends PLArrayAdapter
  {
    public SourceListAdapter(List objects)
    {
      super(objects, String.class, Link.class);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
      if(view == null)
        view = PLUtil.inflate(R.layout.list_row_simple, viewGroup);

      ((TextView)view).setText(((Link)getItem(i)).getName());
      return view;
    }

    @Override
    public long getItemId(int position)
    {
      // Rows of view type 0 give -1; all other rows give the Link id, which becomes the activity's
      // result code.
      return getItemViewType(position) == 0 ? -1 : ((Link)getItem(position)).getId();
    }
  }
}
