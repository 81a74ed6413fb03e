/*
 * Shows the organizations that have resource links, and on a tap replaces that list with the
 * chosen organization's resources, which open in a viewer or an in-app audio dialog. onCreate
 * starts CheckOrgsWithCustomLink at once, or through a receiver once schools finish loading. That
 * task builds the organization adapter from the local table, filtered by ids from the server or
 * from a stored setting. Whether resourcesAdapter is null decides which list is showing;
 * onListItemClick and onBackPressed switch on it. Thumbnails download on worker threads into cache
 * files, and the list refreshes when each file lands.
 */
package net.dorrilin.rowland;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.OrganizationAdapterBase;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLAudioPlayer;
import net.dorrilin.rowland.model.DistrictResource;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;

public class DistrictResources extends PLListActivity {
    /**
     * The running organization-list task, cleared by its onPostExecute and cancelled in onDestroy.
     */
    private AsyncTask orgListBuilder;
    /**
     * The latest resource task; a new tap on an organization cancels the previous one first.
     */
    private AsyncTask resourceFetcher;
    private OrganizationAdapterBase organizationAdapter;
    /**
     * Non-null exactly while a resource list is on screen; null means the organization list is
     * showing.
     */
    private ResourceAdapter resourcesAdapter;
    /**
     * Acquired when the activity is constructed and used for both DAOs below.
     */
    private DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
    private Dao<DistrictResource, Integer> dbResources;
    private Dao<Organization, Integer> dbOrganizations;
    private PLAudioPlayer player;
    /**
     * Thumbnail URLs whose download has been queued; a loader removes its URL once the file is
     * written.
     */
    private Set<String> loadingImages = Sets.newHashSet();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setEmptyText(R.string.No_resources_found);

        // A failure here is only logged, leaving the DAO fields null.
        try {
            dbResources = db.getResources();
            dbOrganizations = db.getOrganizations();
        } catch (SQLException e) {
            PLLog.printStackTrace(e);
        }

        // If schools are still loading, build the list only after the LOAD_FINISHED broadcast
        // arrives.
        if (PLUtil.isLoading(net.dorrilin.common.PLUtil.Resource.SCHOOLS)) {
            // Wait for the organizations to finish loading before building the list
            PLUtil.registerReceiver(new OrganizationLoadCompleteReceiver(), "LOAD_FINISHED");
        } else {
            orgListBuilder = new CheckOrgsWithCustomLink().execute();
        }
    }

    @Override
    protected void onDestroy() {
        // cancel(false) doesn't interrupt running work; it stops onPostExecute from touching the
        // destroyed activity, and ResourceRetriever polls isCancelled to stop early.
        if (orgListBuilder != null) {
            orgListBuilder.cancel(false);
        }
        if (resourceFetcher != null) {
            resourceFetcher.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * Broadcasts for other resources are ignored and leave the receiver registered; the first
     * SCHOOLS broadcast builds the list and unregisters, so it is built once.
     */
    private class OrganizationLoadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Serializable key = intent.getSerializableExtra("key");
            if (key instanceof net.dorrilin.common.PLUtil.Resource
                    && key == net.dorrilin.common.PLUtil.Resource.SCHOOLS) {
                orgListBuilder = new CheckOrgsWithCustomLink().execute();
                PLUtil.unregisterReceiver(this);
            }
        }
    }

    /**
     * Runs its queries on a background thread and only stores the adapter; onPostExecute attaches
     * it on the UI thread.
     */
    private class CheckOrgsWithCustomLink extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Check if we have organizations... this can be slow the first load
                int numOrgs = (int) dbOrganizations.countOf();
                // With no organizations stored, fetch them here; the fetch is synchronous, so the
                // list is built from the stored table right after.
                if (numOrgs == 0) {
                    Organization.fetchAllFromServer(OpenHelperManager.getHelper(DistrictResources.this,
                            DataModel.class));
                    // Pairs the acquire above; the activity's own helper in db stays held.
                    OpenHelperManager.releaseHelper();
                }
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }

            List<Integer> orgs = Lists.newArrayList();
            // When the links are stale, the server's ids are stored even when the response is
            // null, in which case an empty list is stored.
            if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES")) {
                JSONArray orgsWithResources = Api.OrganizationsWithLinks("RESOURCE");
                if (orgsWithResources != null) {
                    // For example a response of [3, 7] gives orgs [3, 7], and the query below
                    // keeps only organizations whose _id is 3 or 7; optInt yields 0 for a
                    // non-numeric entry.
                    for (int i = 0; i < orgsWithResources.length(); ++i) {
                        orgs.add(orgsWithResources.optInt(i));
                    }
                }
                PLUtil.addSetting("orgsWithResources", orgs);
            } else {
                // Fresh links: the ids stored by the last fetch.
                orgs = PLUtil.getSetting("orgsWithResources");
            }

            try {
                PreparedQuery<Organization> validOrgs = dbOrganizations.queryBuilder().where().in("_id", orgs).prepare();
                organizationAdapter = new OrganizationAdapterBase(DistrictResources.this, validOrgs, null);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Null only if building the query threw, so an error message replaces the empty text.
            if (organizationAdapter == null) {
                setEmptyText(R.string.error);
            } else {
                setListAdapter(organizationAdapter);
            }
            // Clearing the field keeps onDestroy from cancelling a finished task.
            orgListBuilder = null;
            showLoading(false);
        }
    }

    /**
     * Takes one Organization, refreshes its stored links when stale, then builds a ResourceAdapter
     * from the table.
     */
    private class ResourceRetriever extends AsyncTask<Organization, Void, Void> {

        @Override
        protected Void doInBackground(Organization... orgs) {
            Organization o = orgs[0];
            // Make SURE the resources are up to date
            if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES", o.getId())) {
                // Set when any row fails to save; the refresh time is then not recorded, so the
                // next tap fetches again.
                boolean problems = false;
                JSONArray resources = Api.LinksGet("RESOURCE", o);
                for (int i = 0; i < resources.length(); ++i) {
                    // An early return also skips recording the refresh time, so a cancelled fetch
                    // is repeated later.
                    if (isCancelled()) {
                        return null;
                    }
                    DistrictResource r = DistrictResource.fromJSON(resources.optJSONObject(i), o);
                    // Entries that fromJSON returns null for are skipped.
                    if (r != null) {
                        try {
                            dbResources.createOrUpdate(r);
                        } catch (SQLException e) {
                            PLLog.printStackTrace(e);
                            problems = true;
                        }
                    }
                }
                if (!problems) {
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "RESOURCES", o.getId());
                }
            }

            try {
                // A raw List so it can hold the String header together with DistrictResource rows.
                List resourceList = dbResources.queryBuilder().where().eq("organizationID", o.getId()).query();
                if (!resourceList.isEmpty()) {
                    String organization = ((DistrictResource) resourceList.get(0)).getOrganization().getName();
                    // The organization name becomes row 0, which ResourceAdapter draws as a
                    // header; an empty result gets no header.
                    resourceList.add(0, organization);
                }
                resourcesAdapter = new ResourceAdapter(resourceList);
            } catch (SQLException e) {
                PLLog.printStackTrace(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // If the query failed, the organization list stays in place.
            if (resourcesAdapter != null) {
                setListAdapter(resourcesAdapter);
            }
            showLoading(false);
        }

    }

    @Override
    protected void onListItemClick(ListView list, View v, int position, long id) {
        // The organization list is showing, so the tapped row is an Organization and its resources
        // are loaded.
        if (resourcesAdapter == null) {
            showLoading(true);

            if (resourceFetcher != null) {
                resourceFetcher.cancel(false);
            }

            resourceFetcher = new ResourceRetriever().execute((Organization) list.getItemAtPosition(position));
        } else {
            DistrictResource r = (DistrictResource) list.getItemAtPosition(position);
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The icon string picks how to open the URL: IMAGE views it with an image MIME type,
            // PDF wraps it in an embedded web-viewer URL, AUDIO clears the intent to use the
            // in-app player, and anything else views the plain URL.
            if ("IMAGE".equals(r.getIcon())) {
                Uri target = Uri.parse(r.getUrl());
                i.setDataAndType(target, "image/*");
            } else if ("PDF".equals(r.getIcon())) {
                Uri target = Uri.parse("http://docs.google.com/viewer?embedded=true&url=" + r.getUrl());
                i.setData(target);
            } else if ("AUDIO".equals(r.getIcon())) {
                i = null;
            } else {
                i.setData(Uri.parse(r.getUrl()));
            }

            if (i == null) {
                // Just do the basic player from a dialog
                Uri target = Uri.parse(r.getUrl());
                // One player is kept and reused across dialogs; reset drops the previous stream
                // before the new target is set.
                if (player == null) {
                    player = new PLAudioPlayer(this);
                    player.setMode(PLAudioPlayer.Mode.STREAM);
                    int padding = (int) getResources().getDimension(R.dimen.row_padding);
                    // Vertical padding is double the horizontal: a row_padding of 8px gives 8, 16,
                    // 8, 16.
                    player.setPadding(padding, padding * 2, padding, padding * 2);
                } else {
                    player.reset();
                }
                player.setTarget(target);

                PLUtil.getAlertDialogBuilder(this)
                        .setTitle(r.getName())
                        .setView(player)
                        .setNeutralButton(android.R.string.ok, null)
                        .show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // A View can have only one parent, so the player is detached from this
                        // dialog to be added to the next one.
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        ((ViewGroup) player.getParent()).removeView(player);
                    }
                });

            } else {
                startActivity(i);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back from a resource list returns to the organizations instead of leaving the activity.
        if (resourcesAdapter != null) {
            resourcesAdapter = null;
            setListAdapter(organizationAdapter);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Downloads one thumbnail on a worker thread, saves it to the cache file and refreshes the
     * list so getView picks the file up.
     */
    private class LinkIconLoader implements Runnable {
        /**
         * Counts total attempts, so at most two downloads are tried.
         */
        private static final int MAX_RETRIES = 2;
        private String path;
        private File storage;

        public LinkIconLoader(String path, File storage) {
            this.path = path;
            this.storage = storage;
        }

        @Override
        public void run() {
            Bitmap bmp = null;

            // Retry a few times
            for (int i = 0; i < MAX_RETRIES; ++i) {
                bmp = Api.ExternalImage(path);
                if (bmp != null) {
                    break;
                }
            }

            // If every attempt fails nothing is written, and the next getView for that row queues
            // another download.
            if (bmp != null) {
                try {
                    bmp.compress(Bitmap.CompressFormat.PNG, 9, new FileOutputStream(storage));
                    // notifyDataSetChanged has to run on the UI thread; it refreshes whichever
                    // adapter is showing at that moment.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
                        }
                    });
                    loadingImages.remove(path);
                } catch (IOException e) {
                    PLLog.printStackTrace(e);
                }
            }
        }
    }

    /**
     * getView treats view type 0 as the String header row and casts every other row to
     * DistrictResource.
     */
    private class ResourceAdapter extends PLArrayAdapter<String, DistrictResource> {

        public ResourceAdapter(List items) {
            super(items, String.class, DistrictResource.class);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            // A recycled convertView is reused as it is; only a null one is inflated, from the
            // layout that fits the row type.
            if (convertView == null) {
                if (type == 0) {
                    convertView = PLUtil.inflate(R.layout.simple_list_header, parent);
                } else {
                    convertView = PLUtil.inflate(R.layout.simple_list_row, parent);
                }
            }
            if (type == 0) {
                ((TextView) convertView).setText((String) getItem(position));
            } else {
                DistrictResource r = (DistrictResource) getItem(position);
                ((TextView) convertView).setText(r.getName());
                // The default icon is found by name: an icon of "PDF" looks up the drawable
                // "pdf_default".
                int iconID = getResources().getIdentifier(r.getIcon().toLowerCase() + "_default", "drawable", getPackageName());
                Drawable icon = null;
                int size = (int) getResources().getDimension(R.dimen.one_line_row_height);

                // A cached thumbnail is drawn from its file; otherwise a download is queued and
                // the default icon shows until the refresh.
                if (PLUtil.validateString(r.getThumbnail())) {
                    File f = PLUtil.getCachedFile(r.getThumbnail());
                    if (f.exists()) {
                        icon = Drawable.createFromPath(f.getPath());
                    } else {
                        // Only load what we are viewing
                        loadingImages.add(r.getThumbnail());
                        PLUtil.execute(new LinkIconLoader(r.getThumbnail(), f));
                    }
                }

                if (icon == null) {
                    icon = getResources().getDrawable(iconID);
                }

                // setCompoundDrawables needs explicit bounds, so each icon is drawn as a square
                // one row-height wide.
                icon.setBounds(0, 0, size, size);
                ((TextView) convertView).setCompoundDrawables(icon, null, null, null);
            }

            return convertView;
        }

    }
}
