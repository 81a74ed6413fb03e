/*
 * Lets the user choose an organization for the tip line and returns it, with its id, as a
 * RESULT_OK intent. LoadOrgs refreshes the stored organizations from the server when they are
 * stale, then builds an OrganizationAdapterBase that becomes the list. A search view in the action
 * bar filters that adapter as the query changes, and collapsing the search resets the adapter and
 * hides the keyboard. The nested OrganizationListAdapter holds header strings and ContentValues
 * rows. Its own filter keeps a header only above rows whose name has a word starting with the
 * query.
 */
package net.dorrilin.rowland;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.PreparedQuery;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.OrganizationAdapterBase;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.PLSearchView;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class TipLineOrgChooser extends PLListActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener
{
  /**
   * Null until LoadOrgs finishes; the query and collapse handlers check for that.
   */
  private PLArrayAdapter organizatons;
  private AsyncTask fetchOrgs;

  @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
    // Backing out without a choice returns RESULT_CANCELED.
    setResult(RESULT_CANCELED);

    fetchOrgs = new LoadOrgs().execute();
	}

  @Override
  protected void onDestroy()
  {
    if(fetchOrgs != null) fetchOrgs.cancel(true);
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    super.onCreateOptionsMenu(menu);

    PLSearchView searchView = new PLSearchView(getSupportActionBar().getThemedContext());
    searchView.setOnQueryTextListener(this);

    // The search view collapses into its menu item and is always shown in the action bar.
    menu.add(0, R.id.menu_search, 0, R.string.search)
        .setActionView(searchView)
        .setOnActionExpandListener(this)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;
    switch(item.getItemId())
    {
      case R.id.menu_search:
        getSupportActionBar().setIcon(R.drawable.plmark);
        item.getActionView().requestFocus();
        break;

      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id)
  {
    Intent i = new Intent();
    // The row is cast to Organization, so this relies on the list's items being Organizations.
    Organization org = (Organization)l.getItemAtPosition(position);

    i.putExtra("org", org);
    i.putExtra("orgID", org.getId());
    setResult(RESULT_OK, i);

    finish();
  }

  @Override
  public boolean onQueryTextSubmit(String s)
  {
    // Submitting filters the same way as typing.
    return onQueryTextChange(s);
  }

  @Override
  public boolean onQueryTextChange(String s)
  {
    // The list is still loading while the adapter is null; there is nothing to filter yet.
    if(organizatons != null) organizatons.getFilter().filter(s);
    return true;
  }

  @Override
  public boolean onMenuItemActionExpand(MenuItem menuItem)
  {
    return true;
  }

  @Override
  public boolean onMenuItemActionCollapse(MenuItem menuItem)
  {
    // The reset is skipped while the list is still loading.
    if(organizatons != null) organizatons.reset();

    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the keyboard using the collapsing search view's window token.
    imm.hideSoftInputFromWindow(menuItem.getActionView().getWindowToken(), 0);

    return true;
  }

  public class LoadOrgs extends AsyncTask<Void,Void,PLArrayAdapter>
	{
		@Override
		protected void onPreExecute()
		{
			showLoading(true);
		}

		@Override
		protected PLArrayAdapter doInBackground(Void... params)
		{
      if(PLUtil.isResourceStale(PLUtil.Resource.SCHOOLS))
      {
        // The helper is taken just for the fetch and released right after, so the two calls stay
        // paired.
        Organization.fetchAllFromServer(OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class));
        OpenHelperManager.releaseHelper();
      }

      // Assigned on the background thread so the search handlers can reach the adapter once it
      // exists.
      return organizatons = new OrganizationAdapterBase(TipLineOrgChooser.this, (PreparedQuery)null);
		}

		@Override
		protected void onPostExecute(PLArrayAdapter organizationList)
		{
			showLoading(false);
      setListAdapter(organizationList);
      // Cleared so onDestroy doesn't cancel a finished task.
      fetchOrgs = null;
		}
	}

  class OrganizationListAdapter extends ArrayAdapter
  {
    Filter filter;
    int TYPES;
    int DATA;
    int HEADER;

    List<Object> rows;
    List<Object> filtered;

    public OrganizationListAdapter(List<Object> orgList)
    {
      super(TipLineOrgChooser.this, -1, orgList);
      // rows is a separate copy of the full list, so every filter starts from all rows. The clear
      // and add calls in publishResults only change the list handed to super.
      rows = new ArrayList<Object>(orgList);
      filtered = new ArrayList<Object>();

      TYPES = 2;
      DATA = 0;
      HEADER = 1;
      filter = new OrganizationFilter();
    }

    @Override
    public Filter getFilter()
    {
      return filter;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
      if(view == null)
      {
        if(getItemViewType(i) == HEADER)
          view = PLUtil.GetInflater().inflate(R.layout.list_header_simple, viewGroup, false);
        else
          view = PLUtil.GetInflater().inflate(R.layout.list_row_simple, viewGroup, false);
      }

      if(getItemViewType(i) == HEADER)
        ((TextView)view).setText((String)getItem(i));
      else
        ((TextView)view).setText(((ContentValues)getItem(i)).getAsString("name"));

      return view;
    }

    @Override
    public int getItemViewType(int i)
    {
      // Strings are headers and all other rows are data; the getView, isEnabled and filter code
      // depends on this split.
      return String.class.isInstance(getItem(i)) ? HEADER : DATA;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
      return false;
    }

    @Override
    public boolean isEnabled(int i)
    {
      // Header rows can't be clicked.
      return getItemViewType(i) != HEADER;
    }

    @Override
    public int getViewTypeCount()
    {
      return TYPES;
    }

    private class OrganizationFilter extends Filter
    {
      @Override
      protected FilterResults performFiltering(CharSequence charSequence)
      {
        FilterResults results = new FilterResults();
        // An empty or blank query returns every row.
        results.values = new ArrayList<Object>(rows);
        results.count = rows.size();

        // The query is lower-cased and trimmed before matching.
        String toFind = ((String)charSequence).toLowerCase().trim();
        if(toFind != null && toFind.toString().length() > 0)
        {
          ArrayList<Object> tmpFiltered = new ArrayList<Object>();
          String header = null;
          boolean headerAdded = false;
          // Walks the rows and adds each header once, just before the first matching row under it.
          // E.g. rows ["A", "Oak Park", "Elm", "B", "Big Oak"] with query "oak" give ["A", "Oak
          // Park", "B", "Big Oak"].
          for(Object o : rows)
          {
            if(String.class.isInstance(o))
            {
              headerAdded = false;
              header = (String)o;
              continue;
            }

            // Names are split on single spaces, and each word is compared by case-insensitive
            // prefix.
            for(String s : ((ContentValues)o).getAsString("name").split(" "))
            {
              if(s.toLowerCase().startsWith(toFind))
              {
                if(!headerAdded)
                {
                  tmpFiltered.add(header);
                  headerAdded = true;
                }

                tmpFiltered.add(o);
                // Stops after the first matching word so a row is added only once.
                break;
              }
            }
          }

          results.values = tmpFiltered;
          results.count = tmpFiltered.size();
        }

        return results;
      }

      @Override
      protected void publishResults(CharSequence charSequence, FilterResults filterResults)
      {
        filtered = (ArrayList<Object>)filterResults.values;

        // Replaces the adapter's displayed rows with the filtered list, then notifies the list to
        // redraw.
        clear();
        for(int i = 0; i < filtered.size(); i++)
          add(filtered.get(i));

        notifyDataSetChanged();
      }
    }
  }

}
