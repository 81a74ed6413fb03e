/*
 * Lets the user pick a calendar or feed source of one type from a sectioned list, and passes the
 * chosen row's _id back to the calling activity as the result code. onCreate reads the "type"
 * extra and starts LoadInfo. LoadInfo refreshes that type's rows from the server and builds a
 * mixed list of header strings and wrapped rows: a recently viewed section first, then every
 * source of the type as returned by Organization.getSortedOrgListRawQuery. It hands a
 * SourceListAdapter to the list on the UI thread. The adapter reports each row's _id as its item
 * id, which onListItemClick either returns through setResult or, for youtube, uses to open the
 * feed's url.
 */
package net.dorrilin.rowland;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Organization;
import net.dorrilin.rowland.model.BasicInfo;
import net.dorrilin.rowland.model.Cal;
import net.dorrilin.rowland.model.Feed;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class WebViewSelector extends PLListActivity {
    
    /**
     * The source type from the "type" extra. "WEB" reads calendars and any other value reads
     * feeds; its upper-cased form filters rows, it names the recent setting, and "youtube" makes
     * clicks open the url.
     */
    private String mType;
    // The application's context: this activity has no base context yet when its fields are set.
    private DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
    
    /**
     * Kept so onDestroy can cancel the load when the activity goes away.
     */
    private LoadInfo mLoadInfoTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // default to cancelled
        setResult(RESULT_CANCELED);

        mType = getIntent().getStringExtra("type");
        PLLog.debug(">>>>>> WebViewSelector type: " + mType);

        // load nested list data on a separate thread
        mLoadInfoTask = new LoadInfo();
        mLoadInfoTask.execute();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadInfoTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so no adapter is set on a destroyed
            // activity.
            mLoadInfoTask.cancel(true);
        }
    }

    /**
     * Does the server fetch and the database queries off the UI thread. It returns null when the
     * fetch or DAO lookup throws SQLException, and onPostExecute shows that as an error.
     */
    class LoadInfo extends AsyncTask<Void, Void, SourceListAdapter> {

        @Override
        protected SourceListAdapter doInBackground(Void... arg0) {
            // if there is no "recent" this returns an empty list, not null
            List<Integer> recent = PLUtil.getSetting(mType+"_recent");

            String table;
            Dao mDao;
            try {
                // Refreshing from the server first means both lists below see the latest rows. An
                // SQLException here aborts the whole load.
                if ("WEB".equals(mType)) {
                    Cal.fetchAllFromServer();
                    mDao = db.getCalendars();
                    table = "Calendar";
                } else {
                    Feed.fetchAllFromServer(mType);
                    mDao = db.getFeeds();
                    table = "Feed";
                }
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
                return null;
            }

            // Holds header Strings and FeedContentValues only, because the adapter picks the view
            // type from each item's class.
            List<Object> fcvlist = Lists.newArrayList();
            if (! "youtube".equals(mType)) { // don't use recently viewed for youtube, that doesn't really make sense
                if (! recent.isEmpty()) { // there is a recent section
                    List<BasicInfo> bilist;
                    try {
                        // Selects this type's rows whose _id is in the recent list. The query sets
                        // no order, hence the sort below.
                        bilist = mDao.queryBuilder()
                                .where().eq("type", mType.toUpperCase())
                                .and().in("_id", recent)
                                .query();
                        if (! bilist.isEmpty()) {
                            Collections.sort(bilist, new Comparator<BasicInfo>() {
                                @Override
                                public int compare(BasicInfo object1,
                                                   BasicInfo object2) {
                                    // Orders rows by their position in the recent list. With
                                    // recent [7, 3], row 7 gets index 0 and row 3 gets index 1, so
                                    // 7 is listed first.
                                    return ((Integer)recent.indexOf(object1.getId()))
                                                         .compareTo(
                                              (Integer)recent.indexOf(object2.getId()));
                                }
                            });
                            // The header is added only when some recent id still matched a row, so
                            // stale ids leave no empty section.
                            fcvlist.add(getString(R.string.recently_viewed));
                            for (BasicInfo bi : bilist) {
                                ContentValues cv = new ContentValues();
                                cv.put("_id", bi.getId());
                                cv.put("name", bi.getName());
                                cv.put("orgName", bi.getOrganization().getName());
                                fcvlist.add(new FeedContentValues(cv));
                            }
                        }

                    } catch (SQLException e) {
                        // A failed recent query only drops that section; the full list below still
                        // loads.
                        PLLog.printStackTrace(e);
                    }
                }
            }
            // quotes in the type are doubled so it stays inside the SQL string literal
            String query = String.format("SELECT %1$s._id, %1$s.name name, "
                    + "Organization._id orgID, Organization.name orgName, "
                    + "Organization.type FROM %1$s "
                    + "JOIN Organization on %1$s.organizationID = Organization._id "
                    + "WHERE %1$s.type ='%2$s' "
                    + "ORDER BY Organization.name, %1$s.name",
                    table, mType.toUpperCase().replace("'", "''"));
            // Returns Strings, which are copied as headers, and ContentValues, which are wrapped
            // so the adapter can draw and filter them.
            List<Object> fcvlistFromQuery = Organization.getSortedOrgListRawQuery(query);
            Iterator it2 = fcvlistFromQuery.iterator();
            while (it2.hasNext()) {
               Object o = it2.next();
               if (String.class.isInstance(o)) {
                   fcvlist.add(o);
               } else {
                   fcvlist.add(new FeedContentValues((ContentValues)o));
               }


           }
            return new SourceListAdapter(fcvlist);
        }

        @Override
        protected void onPostExecute(SourceListAdapter result) {
            // Child 1 is shown even when result is null, so the loading state always ends and the
            // empty text can appear.
            setListAdapter(result);
            ((ViewSwitcher)findViewById(R.id.switcher))
            .setDisplayedChild(1);
            if (result == null) {
                setEmptyText("Error loading sources.");
            }
        }
    }
 
    private class FeedContentValues implements PLFilter.PLFilterable
    {
        int selectedCount = -1, availableCount = -1;
        Organization organization;
        ContentValues contentValues;
        
        public FeedContentValues(ContentValues cv)
        {
            contentValues = cv;
        }
        
        public String getFilterString()
        {
            // Filtering matches the source name only, not its organization.
            return contentValues.getAsString("name");
        }
        
        public ContentValues getContentValues()
        {
            return contentValues;
        }
    }
    
    class SourceListAdapter extends PLArrayAdapter<String,FeedContentValues>
    {   
        public SourceListAdapter(List list)
        {
            // The two classes tell PLArrayAdapter which items are headers (String) and which are
            // rows (FeedContentValues).
            super(list, String.class, FeedContentValues.class);
        }

        @Override
        public View getView(int position, View convertview, ViewGroup parent)
        {
            int type = this.getItemViewType(position);
            View view = convertview;

            // Only row views get a ViewHolder; ListView recycles views per item view type, so a
            // recycled header is always a plain TextView.
            if (view == null)
            {
                if (type == 0) { // view type 0 is our header
                    view = PLUtil.inflate(R.layout.list_header_simple, parent);
                } else {
                    view = PLUtil.inflate(R.layout.list_row, parent);
                    ViewHolder holder = new ViewHolder();
                    holder.org = (TextView)view.findViewById(R.id.title);
                    holder.page_name = (TextView)view.findViewById(R.id.subtext);
                    view.setTag(holder);
                }
            }
            if (type == 0) { // view type 0 is our header
                ((TextView)view).setText((String)this.getItem(position));
            } else {
                FeedContentValues item = (FeedContentValues)this.getItem(position);
                ContentValues cv = item.getContentValues();
                ViewHolder holder = (ViewHolder)view.getTag();
                holder.org.setText(cv.getAsString("orgName"));
                holder.page_name.setText(cv.getAsString("name"));
            }
                
            return view;
        }
        
        public long getItemId(int position)
        {
            // Headers report -1, while rows report their database _id, which arrives in
            // onListItemClick as id.
            if (this.getItemViewType(position) == 0) {
                return -1;
            } else {
                FeedContentValues item = (FeedContentValues)this.getItem(position);
                ContentValues cv = item.getContentValues();
                
                return cv.getAsInteger("_id");
            }
        }
        
        private class ViewHolder {
            TextView org;
            TextView page_name;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Only youtube sets a table, so every other type returns its selection to the caller.
        String table = null;
        // TODO - fix this video youtube logic
        if ("youtube".equals(mType)) {
            table = "Feed";
        }
        if (table != null) {
            // For an id of 12 this runs "SELECT url FROM Feed WHERE _id = 12", and the first
            // column of the first row is the url.
            String query = "SELECT url FROM " + table + " WHERE _id = " + id;
            Cursor row = DataModel.SelectFromDB(query);
            row.moveToFirst();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(row.getString(0)));
            startActivity(i);
            // The cursor is closed only after its url has been read into the intent.
            row.close();
        } else {
            // The caller gets the chosen source's _id as the result code, for example 12, rather
            // than RESULT_OK with extras.
            setResult((int)id);
            finish();
        }
    }

}
