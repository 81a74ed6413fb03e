/*
 * Shows organizations, loaded in the background by LoadOrgs, as a list grouped under String
 * headers, with an action-bar search field that filters it. onCreate sets a cancelled result and
 * starts the task. The task shows the loading child, fetches the list, then shows the content and
 * installs OrganizationListAdapter. Each change to the search text runs the adapter's filter,
 * which rebuilds the shown items from the full row copy. Tapping an organization returns its name
 * and id in the result intent and finishes.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Organization;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

/**
 * Lets the user pick an organization from a searchable list.
 */
public class SelectOrganization extends PLListActivity {
	public static final String ID_KEY = "_id";
	public static final String NAME_KEY = "name";
	private LoadOrgs mLoadOrgsTask;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is the default result, so backing out without a choice reports RESULT_CANCELED to
		// the caller.
		this.setResult(RESULT_CANCELED);
		this.setContentView(R.layout.list);
		mLoadOrgsTask = new LoadOrgs();
		mLoadOrgsTask.execute();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if (mLoadOrgsTask != null) {
			// cancel(true) may interrupt the background load, and AsyncTask then skips
			// onPostExecute, so no adapter is set on a destroyed activity.
			mLoadOrgsTask.cancel(true);
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see net.dorrilin.common.PLListActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		final MenuItem searchMenuItem = menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search)
			.setIcon(R.drawable.ic_menu_search)
			.setActionView(R.layout.search);
		// Shown as an icon that expands into the search layout; the cast below requires that
		// layout's root to be an EditText.
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		final EditText searchField = (EditText)searchMenuItem.getActionView();
		searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The keyboard is toggled on every focus gain and loss; losing focus clears the
				// text, and the TextWatcher then filters with "", which restores the full list.
				PLUtil.toggleSoftKeyboard(v);
				if (!hasFocus) {
					searchField.setText("");
				}
			}
		});
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence constraint, int i, int i1, int i2) {
				// Until LoadOrgs has set the adapter there is no list to filter.
				if (getListAdapter() != null) {
					((OrganizationListAdapter)getListAdapter()).filter.filter(constraint);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				// Hides the keyboard when the search view collapses; returning true allows the
				// collapse.
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

				return true;
			}
		});

		return true;
	}

	/* (non-Javadoc)
	 * @see net.dorrilin.common.PLListActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;

		if (item.getItemId() == R.id.menu_search) {
			// Focusing the field fires the focus listener above, which brings up the keyboard.
			getSupportActionBar().setIcon(R.drawable.ic_actionbar);
			item.getActionView().requestFocus();
			ret = true;
		} else {
			// Every other item, including home, goes to PLListActivity's handler.
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see org.holoeverywhere.app.ListActivity#onListItemClick(org.holoeverywhere.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Headers are disabled by isEnabled, so a clicked item is always an Organization.
		Organization item = (Organization)l.getItemAtPosition(position);

		//returning selected organization
		Intent result = new Intent();

		// Callers read the result with NAME_KEY ("name") and ID_KEY ("_id").
		result.putExtra(NAME_KEY, item.getName());
		result.putExtra(ID_KEY, item.getId());

		this.setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Adapter for organization rows grouped under string headers.
	 */
	class OrganizationListAdapter extends ArrayAdapter {
		Filter filter = new OrganizationFilter();
		/**
		 * ListView uses the view type as a recycling index, so DATA (0) and HEADER (1) must stay
		 * below TYPES (2).
		 */
		int TYPES = 2;
		int DATA = 0;
		int HEADER = 1;
		/**
		 * The filter always starts from this list, while the adapter's own items are replaced by
		 * publishResults.
		 */
		List<Object> rows = new ArrayList<Object>(); // copy of original list of rows
		List<Object> filtered;

		/**
		 * Instantiates a new organization list adapter.
		 *
		 * @param orgList
		 *            the org list
		 */
		public OrganizationListAdapter(List<Object> orgList) {
			// The -1 layout id is never used because getView is overridden; rows is a separate
			// copy, so clear() and add() in publishResults leave it unchanged.
			super(SelectOrganization.this, -1, orgList);
			this.rows = new ArrayList<Object>(orgList);
			this.filtered = new ArrayList<Object>();
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getFilter()
		 */
		@Override
		public Filter getFilter() {
			return filter;
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Because header and row view types differ, ListView recycles a view only into a
			// position of the same type, so a non-null v already has the right layout.
			if (v == null) {
				if (this.getItemViewType(position) == HEADER) {
					v = PLUtil.inflate(R.layout.simple_list_header, parent);
				} else {
					v = PLUtil.inflate(R.layout.simple_list_row, parent);
				}
			}
			if (this.getItemViewType(position) == HEADER) {
				((TextView)v).setText(
						(String)getItem(position));
			} else {
				((TextView)v).setText(
						((Organization)getItem(position)).getName());
			}
			return v;
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getItemViewType(int)
		 */
		@Override
		public int getItemViewType(int position) {
			// Any String is a section header; any other item is cast to Organization in getView.
			return String.class.isInstance(getItem(position)) ? HEADER : DATA;
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#areAllItemsEnabled()
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#isEnabled(int)
		 */
		@Override
		public boolean isEnabled(int position) {
			// Headers cannot be clicked, which is why onListItemClick can cast every clicked item
			// to Organization.
			return (getItemViewType(position) != HEADER);
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getViewTypeCount()
		 */
		@Override
		public int getViewTypeCount() {
			return TYPES;
		}

		/**
		 * Filters organizations by word prefix, keeping their section headers.
		 */
		private class OrganizationFilter extends Filter {
			/* (non-Javadoc)
			 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
			 */
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				//copy of table
				results.values = new ArrayList<Object>(rows);
				// Results start as a full copy, so a blank or whitespace-only constraint shows
				// every row.
				results.count = rows.size();

				//filter
				CharSequence prefix = ((String)constraint).toLowerCase().trim();
				if (prefix != null && prefix.toString().length() > 0) {
					ArrayList<Object> tmpFiltered = new ArrayList<Object>();
					String header = null;
					boolean headerAdded = false;
					// Example with prefix "b" and rows ["A", Acme Corp, Best Co, "B", Big Corp]:
					// Best Co matches on "best", so "A" is added before it; "B" resets
					// headerAdded; Big Corp matches, so "B" is added. The result is ["A", Best Co,
					// "B", Big Corp].
					for (Object o : rows) {
						if (String.class.isInstance(o)) {
							headerAdded = false;
							header = (String)o;
						} else {
							//compare prefix to words in name
							for (String s : ((Organization)o).getName().split(" ")) {
								if (s.toLowerCase().startsWith((String)prefix)) {
									if (!headerAdded) {
										tmpFiltered.add(header);
										headerAdded = true;
									}
									tmpFiltered.add(o);
									// Stops at the first matching word, so an organization that
									// matches several words is added only once.
									break;
								}
							}
						}
					}
					results.values = tmpFiltered;
					results.count = tmpFiltered.size();
				}
				return results;
			}

			/* (non-Javadoc)
			 * @see android.widget.Filter#publishResults(java.lang.CharSequence, android.widget.Filter.FilterResults)
			 */
			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				// The adapter's items are cleared and refilled from the result, then listeners are
				// told the data changed.
				filtered = (ArrayList<Object>)filterResults.values;
				OrganizationListAdapter.this.clear();
				for (int i = 0; i < filtered.size(); i++) {
					OrganizationListAdapter.this.add(filtered.get(i));
				}
				notifyDataSetChanged();
			}
		}
	}


	/**
	 * Loads the sorted organization list in the background.
	 */
	public class LoadOrgs extends AsyncTask<Void, Void, List> {
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			((ViewSwitcher)findViewById(R.id.switcher)).setDisplayedChild(Constants.CHILD_LOADING);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected List doInBackground(Void... voids) {
			// The adapter treats String entries as headers and everything else as Organization, so
			// the returned list must hold only those two kinds.
			return Organization.getSortedOrgList(null);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(List orgList) {
			((ViewSwitcher)findViewById(R.id.switcher)).setDisplayedChild(Constants.CHILD_CONTENT);
			// The adapter exists only from here on, so search text typed before this point was
			// ignored and is not applied again.
			setListAdapter(new OrganizationListAdapter(orgList));
		}
	}
}
