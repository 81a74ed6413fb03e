/*
 * Runs the searchable directory, keeping one list adapter per category label in the adapters map.
 * onCreate chooses the categories: organizations always, and staff when the viewStaffDirectory
 * setting is on. When the organizations table is stale or empty, it shows the loading child and
 * starts LoadOrganizations. That task fetches the organizations and then adds their adapter,
 * restores the category spinner and calls updateListAdapter. updateListAdapter picks the adapter
 * for the spinner's selection, or the first key when there is no spinner, and keeps the loading
 * view up while work is pending. OrganizationAdapterWithRecent puts a "recently viewed" row above
 * the organizations and handles clicks on both kinds of row.
 */
package net.dorrilin.rowland;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.EnumSet;

import net.dorrilin.common.AccountAdapterBase;
import net.dorrilin.common.DirectoryBase;
import net.dorrilin.common.OrganizationAdapterBase;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.model.Organization;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class Directory extends DirectoryBase {

	//To load schools list in the background
	private LoadOrganizations loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		EnumSet<DirectoryBase.Type> s = EnumSet.of(DirectoryBase.Type.ORGANIZATIONS);

		// Staff search is offered only when the viewStaffDirectory setting is true; it defaults to
		// false.
		if(PLUtil.<Boolean>getSetting("viewStaffDirectory", false))
			s.add(DirectoryBase.Type.STAFF);

		// The categories are put on the intent before super.onCreate, so the base class's setup
		// already sees them.
		getIntent().putExtra("searchCategories", s);

		super.onCreate(savedInstanceState);

		db = OpenHelperManager.getHelper(this, DataModel.class);

		if(categories.contains(Type.ORGANIZATIONS)) {
				try {
					// An empty organizations table forces a fetch just as a stale resource does,
					// so a first launch with no rows loads them.
					if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.SCHOOLS) || db.getOrganizations().countOf() == 0l) {
						//Schools missing or stale, show the loading screen while we fetch them
						if (searchCategory != null) {
							searchCategory.setVisibility(View.GONE);
							//Can't filter a non-existent list.
						}
						// LoadOrganizations switches to the content when done.
						viewSwitcher.setDisplayedChild(Constants.CHILD_LOADING);

						loader = new LoadOrganizations();
						loader.execute();
					} else {
						//List is already populated, no need to load it now
                        adapters.put(getString(PLUtil.isK12Market() ? R.string.schools : R.string.organizations), new OrganizationAdapterWithRecent());
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}
		if (categories.contains(Type.STAFF)) {
				adapters.put("Staff", new AccountListAdapter(this, "STAFF", 1,true));
		}
	}


	@Override
	protected void updateListAdapter(){
		// There is nothing to show yet, e.g. organizations are still loading and staff is not
		// enabled.
		if(adapters.keySet().size() == 0) {
			return;
		}


		String adapterKey;
		if (searchCategory == null) {
			// Without a category spinner, the first key is used and the category index is pinned
			// at 0.
			adapterKey = Lists.newArrayList(adapters.keySet()).get(0);
			currentCategory = 0;
		} else {
			adapterKey = (String) searchCategory.getSelectedItem();
			currentCategory = searchCategory.getSelectedItemPosition();
		}

        PLArrayAdapter newAdapter = adapters.get(adapterKey);

		if(getListAdapter() == null || !getListAdapter().equals(newAdapter))
		{
            // A missing adapter means the selected label has no entry yet, e.g. the organizations
            // label chosen before loading has put its adapter.
            if(newAdapter == null) {
                throw new IllegalStateException("Directory's adapter cannot be null.");
            }
			setListAdapter(newAdapter);
		}

        // The loading view stays while the fetch runs or while a staff adapter is still filtering.
        if( (loader != null && loader.getStatus() != AsyncTask.Status.FINISHED)
			|| (getListAdapter() instanceof AccountAdapterBase && ((AccountAdapterBase) getListAdapter()).isCurrentlyFiltering()))
			showLoading(true);
		else
			showLoading(false);
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ((android.widget.AdapterView.OnItemClickListener)mAdapter).onItemClick(l, v, position, id);
    }

	protected class LoadOrganizations extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
            // Runs off the main thread, with the fetched organizations written through db.
            Organization.fetchAllFromServer(db);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			viewSwitcher.setDisplayedChild(Constants.CHILD_CONTENT);
            // After a fresh fetch too, this adapter opens the tapped organization and heads the list
            // with the recently viewed row.
            adapters.put(getString(PLUtil.isK12Market() ? R.string.schools : R.string.organizations),
                    new OrganizationAdapterWithRecent());
			if(searchCategory != null) {
				// Shown again now that there is a list to filter, as onCreateOptionsMenu would.
				searchCategory.setVisibility(categories.size() > 1 ? View.VISIBLE : View.GONE);
				setCategoryAdapter();
			}

			// The loader is cleared before updateListAdapter, so its status check no longer keeps
			// the loading view up.
			loader = null;
			updateListAdapter();
		}

	}

    private class OrganizationAdapterWithRecent extends OrganizationAdapterBase{

        private final static int RECENT = 2;

        public OrganizationAdapterWithRecent(){
            super(Directory.this);
            // A null item at position 0 marks the recently viewed row. getItemViewType maps null
            // to RECENT, and getView and onItemClick branch on that type.
            insert(null, 0);
        }

        @Override
        public int getItemViewType(int position){
            return getItem(position) == null ? RECENT: super.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type= getItemViewType(position);
            View row;
            if(type != RECENT){
                row = super.getView(position, convertView, parent);
            }else{
                if(convertView == null){
                    row = PLUtil.inflate(R.layout.simple_list_row, parent);
                }else{
                    row = convertView;
                }
                ((TextView)row).setText(R.string.recently_viewed);
            }
            return row;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
            int type = getItemViewType(position);
            Intent i = new Intent();
            if(type == RECENT){
                // The recently viewed row opens the recents screen instead of an organization.
                i.setClass(Directory.this, DirectoryRecents.class);
            }else{
                Organization selected = (Organization) this.getItem(position);
                i.setClass(Directory.this, OrganizationInfo.class);
                i.putExtra("org", selected);
                // Records the organization's id in the directory_recent_orgs list before opening
                // its details.
                PLUtil.updateRecent("directory_recent_orgs", selected.getId());
            }
            startActivity(i);
        }
    }
}
