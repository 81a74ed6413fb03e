/*
 * Lets the user pick a school district or school, either by typing a name or by using the device
 * location, and then passes the chosen host to a subclass's login or home screen. Typing starts
 * FindSchools after a 500 ms pause. The location toggle starts LocationBasedSearch with a
 * 10-second timeout. Both searches fill the list through createAdapter. Tapping a district with
 * children swaps in a child list and keeps the district list in districtAdapter so Back can
 * restore it, and goToNextActivity asks the subclass whether login is needed before opening the
 * next screen.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ChooseDistrictBase extends PLListActivity implements TextWatcher, LocationListener {

	/**
	 * Maps an exact lowercase search string to a host; onTextChanged skips the search and goes
	 * straight to that host when the typed text matches a key.
	 */
	protected static HashMap<String, String> backdoorVHs;
	static {
		backdoorVHs = new HashMap<String, String>() {{
			put("hobbit", "host01.test.example");
			put("hectorscout", "host02.test.example");
			put("test02", "host03.test.example");
			put("test03", "host04.test.example");
			put("spl9", "host05.test.example");
			put("pl9", "host06.test.example");
			put("legacytest", "host07.test.example");
			put("stuvinator", "host08.test.example");
			put("provoasp", "host09.test.example");
			put("denverasp", "host10.test.example");
			put("parleyasp", "host11.test.example");
			put("universityasp", "host12.test.example");
			put("ccsdccsd", "host13.test.example");
			put("selenium", "host14.test.example");
			put("cedartest", "host15.test.example");
			put("rcpstest", "host16.test.example");
			put("alpinetest", "host17.test.example");
			put("nebotest", "host18.test.example");
			put("milotest", "host19.test.example");
			put("devtest", "host20.test.example");
		}};
	}

	/**
	 * Single thread that only runs the delayed location-timeout task scheduled in
	 * onOptionsItemSelected.
	 */
	protected ScheduledExecutorService loader = Executors.newScheduledThreadPool(1);

	protected EditText searchField;
	protected FindSchools schoolSearchTask;
	protected LocationBasedSearch locationSearchTask;
	protected ListView list;
	private ViewFlipper flipper;
	/**
	 * Pending 10-second location timeout; it is cancelled once a location arrives, when the toggle
	 * is turned off, or when the activity is destroyed.
	 */
	protected ScheduledFuture stopLocationListener;
	/**
	 * Non-null only while a district's child list is shown; it holds the district list for
	 * onBackPressed and marks clicks and rows as school-level.
	 */
	protected ListAdapter districtAdapter;
	protected LoginSuccessfulReceiver loginReceiver = new LoginSuccessfulReceiver();
	/**
	 * Debounce timer for typing; each keystroke cancels the previous one so only the last pause
	 * starts a search.
	 */
	protected Timer fastTypingTimer;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        
        setContentView(R.layout.choose_district_v2);
        
        flipper = (ViewFlipper)findViewById(R.id.flipper);
        searchField = (EditText)findViewById(R.id.search_field);
        list = (ListView)findViewById(android.R.id.list);
        
        // The loading overlay is shown right away; showStartingImage below then switches the
        // flipper to its first child.
        findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
        
        if(!PLUtil.isNetworkOn()) {
        	PLUtil.getAlertDialogBuilder(this)
        		.setMessage(getString(R.string.network_required))
        		.setNegativeButton(android.R.string.ok, null)
        		.create().show();
        }
        
        searchField.addTextChangedListener(this);
        
        showStartingImage();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The location toggle is added only on devices that report a location feature, so
		// onOptionsItemSelected never sees menu_local otherwise.
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
			menu.add(Menu.NONE, R.id.menu_local, Menu.NONE, "")
				.setIcon(R.drawable.ic_menu_local_turn_on)
				.setCheckable(true)
				.setChecked(false)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		
		if(item.getItemId() == R.id.menu_local) {
			// The checked state is flipped first, so the branch below acts on the new state:
			// checked starts listening, unchecked stops everything.
			item.setChecked(!item.isChecked());
			
			final LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			
			if(item.isChecked()) {
				item.setIcon(R.drawable.ic_menu_local_turn_off);
				
				showLoading();
				for(String provider : lm.getProviders(true)) {
					// Listens on every enabled provider with zero minimum time and distance, so
					// the first fix from any of them reaches onLocationChanged.
					lm.requestLocationUpdates(provider, 0, 0, this);
				}
				
				// Give up if no location arrives in time; UI work must run on the main thread.
				stopLocationListener = loader.schedule(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChooseDistrictBase.this, "Unable to find location.", Toast.LENGTH_SHORT).show();
								item.setChecked(false);
								item.setIcon(R.drawable.ic_menu_local_turn_on);
								lm.removeUpdates(ChooseDistrictBase.this);
								showStartingImage();
								
								locationSearchTask = null;
							}
						});
					}
				}, 10, TimeUnit.SECONDS);
			} else {
				// Turning off undoes each step of turning on: the icon, the listener, the timeout
				// and any running search.
				item.setIcon(R.drawable.ic_menu_local_turn_on);
				lm.removeUpdates(this);
				showStartingImage();
				if(stopLocationListener != null) {
					stopLocationListener.cancel(false);
				}
				if(locationSearchTask != null) {
					locationSearchTask.cancel(false);
				}
				locationSearchTask = null;
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
		((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		if(stopLocationListener != null) {
			stopLocationListener.cancel(false);
		}
		if(locationSearchTask != null) {
			locationSearchTask.cancel(false);
		}
		super.onDestroy();
	}
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows are the maps built in createAdapter, so the keys checked below are those written
		// there.
		final Map<String, String> organization = (Map<String, String>)l.getItemAtPosition(position);
		
		// The "more matches" row is ignored when tapped.
		if(!organization.containsKey("moreRow")) {
			if(organization.containsKey("children")) {
				JSONArray children = Api.MakeJSONArray(organization.get("children"));
				// The current district list is saved before the child list replaces it, and the
				// search field is hidden while children are shown.
				districtAdapter = getListAdapter();
				setListAdapter(createAdapter(children));
				searchField.setVisibility(View.GONE);
			} else if(PLUtil.validateString(organization.get("virtualHost"))) {
				showLoading();
				PLUtil.execute(new Runnable() {
					@Override
					public void run() {
						goToNextActivity(organization.get("virtualHost"), organization.get("name"));
					}
				});
			} else {
				// A row with no children and no host is a school when a child list is showing, and
				// a district otherwise; this picks the message.
				final boolean school = districtAdapter != null;
				
				PLUtil.getAlertDialogBuilder(this)
				.setMessage(school ? R.string.not_subscribed_error_school : R.string.not_subscribed_error_district)
				.setPositiveButton(android.R.string.ok, null)
				.create().show();
			}
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(PLUtil.isNetworkOn()) {
			// Lowercasing lets backdoorVHs match whatever case the user types.
			final String searchStr = searchField.getText().toString().toLowerCase();
			
			// Any running search and pending timer are dropped so results from older text never
			// replace newer ones.
			if(schoolSearchTask != null) {
				schoolSearchTask.cancel(true);
				schoolSearchTask = null;
			}
			
			if(fastTypingTimer != null) {
				fastTypingTimer.cancel();
			}
			
			// With fewer than 2 characters no search starts, and the starting image is shown
			// instead.
			if(searchStr.length() >= 2) {
				final String vh = backdoorVHs.get(searchStr);
				if(vh != null) {
					showLoading();
					PLUtil.execute(new Runnable() {
						@Override
						public void run() {
							goToNextActivity(vh, vh);
						}
					});
				} else {
					// Add a slight delay before searching, so fast typing doesn't start a search for every keystroke.
					showLoading();
					
					fastTypingTimer = new Timer();
					fastTypingTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The timer fires on its own thread, so the AsyncTask is created and
							// started on the main thread, as AsyncTask requires.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									fastTypingTimer = null;
									
									schoolSearchTask = new FindSchools();
									schoolSearchTask.execute(searchStr);
								}
							});
						}
					}, 500);
				}
			} else {
				showStartingImage();
			}
		}
	}
	
	public void onBackPressed() {
		// Back first leaves a child list by restoring the saved district list; only from the
		// district level does it close the activity.
		if(districtAdapter != null && !districtAdapter.equals(getListAdapter())) {
			setListAdapter(districtAdapter);
			districtAdapter = null;
			searchField.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// The first location fix cancels the timeout, and only one search starts while
		// locationSearchTask is non-null, even if more fixes arrive.
		stopLocationListener.cancel(false);
		
		if(locationSearchTask == null) {
			locationSearchTask = new LocationBasedSearch();
			locationSearchTask.execute(location);
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {}
	
	@Override
	public void onProviderEnabled(String provider) {}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	/**
	 * Override this in the context of the activity!
	 */
	protected abstract void goToLogin();
	
	/**
	 * Override this in the context of the activity!
	 */
	protected abstract void goToHomescreen();
	
	/**
	 * Override this in the context of the activity!
	 */
	protected abstract Boolean organizationRequiresLogin();
	
	/**
	 * Called from PLUtil.execute runnables; the keyboard is hidden, the host is stored and
	 * anonymous organization info is fetched and processed, and then the screen change is posted
	 * to the main thread.
	 */
	protected void goToNextActivity(String virtualHost, String name) {
		InputMethodManager m = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		m.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), 0);
		
		PLUtil.setVirtualHost(virtualHost);

		JSONObject schoolInfo = Api.OrganizationAnonymousInfoGet();
		net.dorrilin.common.model.Data.processOrgAnonInfo(schoolInfo);
		
		// This one district name is replaced with a title-cased form; any other list name is used
		// only when no organization info came back.
		if("SAMPLE COUNTY SCHOOL DISTRICT".equals(name)) {
			PLUtil.setOrgName("Sample County School District");
		} else if(schoolInfo == null) {
			PLUtil.setOrgName(name);
		}
		
		final Boolean loginRequired = organizationRequiresLogin();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null answer from organizationRequiresLogin is shown as a settings error, and
				// closing the dialog ends the activity.
				if(loginRequired == null) {
					PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
						.setTitle(R.string.error)
						.setMessage(getString(R.string.unable_to_retrieve, "organization settings"))
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.show();
				} else if(loginRequired) {
					goToLogin();
					
					// The activity stays open during login and closes only when the login
					// broadcast reaches loginReceiver.
					PLUtil.registerReceiver(loginReceiver, Constants.BROADCAST_LOG_IN);
				} else {
					goToHomescreen();
					finish();
				}
			}
		});
	}
	
	/**
	 * Flipper children are 0 starting image, 1 results, 2 empty and 3 loading; only showEmpty
	 * makes the empty view visible.
	 */
	protected void showLoading() {
		flipper.setDisplayedChild(3);
		getEmptyView().setVisibility(View.GONE);
	}
	
	protected void showResults() {
		flipper.setDisplayedChild(1);
		
		getEmptyView().setVisibility(View.GONE);
	}
	
	protected void showStartingImage() {
		flipper.setDisplayedChild(0);
		
		getEmptyView().setVisibility(View.GONE);
	}
	
	protected void showEmpty() {
		flipper.setDisplayedChild(2);
		
		getEmptyView().setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds one row map per organization and returns null for a null array, so callers can tell a
	 * failed search from an empty one.
	 */
	protected ListAdapter createAdapter(JSONArray orgs) {
		SimpleAdapter adapter;
		
		ArrayList<Map<String, String>> rows = new ArrayList<Map<String,String>>();
		
		if(orgs != null) {
			for(int i=0; i<orgs.length(); ++i) {
				JSONObject organization = orgs.optJSONObject(i);
				
				HashMap<String, String> row = new HashMap<String, String>();
				// A "moreRow" entry becomes a row labelled with the more-matches text and carries
				// only its marker key, which onListItemClick ignores.
				if(organization.has("moreRow")) {
					row.put("name", getString(R.string.more_matches));
					row.put("moreRow", "true");
				} else {
					row.put("name", organization.optString("name"));
					
					// Builds the second line: city "Provo" and state "UT" give "Provo, UT", city
					// alone gives "Provo", state alone gives "UT", and neither gives "".
					String citystate = "";
					String city = organization.optString("city");
					String state = organization.optString("state");
					if(city != null && city.length() != 0) {
						citystate += city;
						if(state != null && state.length() != 0) {
							citystate += ", ";
						}
					}
					if(state != null && state.length() != 0) {
						citystate += state;
					}
					
					row.put("citystate", citystate);
					row.put("virtualHost", organization.optString("virtualHost"));
					
					if(organization.has("children")) {
						// Children are stored as JSON text because the row maps hold only strings;
						// onListItemClick parses them back.
						row.put("children", organization.optJSONArray("children").toString());
					}
				}
				
				rows.add(row);
			}
			
			// In a child list an extra "all other schools" row is appended and the one-line layout
			// is used; district lists use the two-line layout with city and state.
			if(districtAdapter != null) {
				Map<String,String> allOthers = Maps.newHashMap();
				allOthers.put("name", getString(R.string.all_other_schools_in_district));
				rows.add(allOthers);
				adapter = new SimpleAdapter(this, rows, R.layout.simple_list_row, new String[]{"name"}, new int[]{R.id.row_text});
			} else {
				adapter = new SimpleAdapter(this, rows, R.layout.simple_list_row_two_line, new String[]{"name", "citystate"}, new int[]{R.id.line1, R.id.line2});
			}
		} else {
			adapter = null;
		}
		
		return adapter;
	}
	
	protected class FindSchools extends AsyncTask<String, Void, ListAdapter> {
    	@Override
    	protected ListAdapter doInBackground(String... search) {
    		JSONArray orgs;
    		
    		// A "vh:" prefix bypasses the API and builds one result whose name and host are the
    		// rest of the text, so "vh:foo" gives host "foo".
    		if(search[0].startsWith("vh:")) {
    			String vh = search[0].replace("vh:", "");
    			
    			Map<String, String> org = Maps.newHashMap();
    			org.put("city", "");
    			org.put("state", "");
    			org.put("virtualHost", vh);
    			org.put("name", vh);
    			
    			orgs = new JSONArray();
    			orgs.put(new JSONObject(org));
    		} else {
    			orgs = Api.SearchForSchools(search[0]);
    		}
    		
    		// A cancelled search returns null instead of building an adapter for text that is no
    		// longer current.
    		return isCancelled() ? null : createAdapter(orgs);
    	}
		
    	@Override
    	protected void onPostExecute(ListAdapter adapter) {
    		// The adapter is set even when null; in that case the view is left unchanged.
    		setListAdapter(adapter);
    		if(adapter != null) {
	    		// The text is checked again because it may have been shortened below 2 characters
	    		// while the search ran, and then the prompt replaces the results.
	    		if(adapter.getCount() == 0 || searchField.getText().toString().length() < 2) {
	    			if(searchField.getText().toString().length() < 2) {
	    				setEmptyText(R.string.Enter_at_least_2_characters);
	    			} else {
	    				setEmptyText(R.string.No_results);
	    			}
	    			showEmpty();
	    		} else {
	    			showResults();
	    		}
    		}
    	}
    }
	
	protected class LocationBasedSearch extends AsyncTask<Location, Void, ListAdapter> {
    	@Override
    	protected ListAdapter doInBackground(Location... loc) {
    		JSONArray orgs = Api.SearchForSchools(loc[0]);
    		
    		ListAdapter adapter = null;
    		
    		// After a result comes back, listening stops; the adapter is built only when not
    		// cancelled and the API returned an array.
    		if(!isCancelled()) {
    			((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(ChooseDistrictBase.this);
    			
    			if(orgs != null) {
    				adapter = createAdapter(orgs);
    			}
    		}
    		
    		return adapter;
    	}
		
    	@Override
    	protected void onPostExecute(ListAdapter adapter) {
    		setListAdapter(adapter);
    		if(adapter != null) {
	    		// An empty result shows "No results"; the location toggle stays on.
	    		if(adapter.getCount() == 0) {
	    			setEmptyText(R.string.No_results);
	    			
	    			showEmpty();
	    		} else {
	    			showResults();
	    		}
    		} else {
    			// A null adapter means the location search failed, so the menu toggle, the view and
    			// the task are reset for a new try.
    			PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this)
    				.setTitle("Error")
    				.setMessage(R.string.location_error)
    				.setNeutralButton(android.R.string.ok, null)
    				.show();
    			
    			action_menu.findItem(R.id.menu_local).setChecked(false).setIcon(R.drawable.ic_menu_local_turn_on);
    			showStartingImage();
    			locationSearchTask = null;
    		}
    	}
    }
	
	/**
	 * Registered in goToNextActivity when login is required; on a successful login it closes this
	 * chooser and unregisters itself.
	 */
	protected class LoginSuccessfulReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
			
			PLUtil.unregisterReceiver(this);
		}
	}
}
