/*
 * Lists an organization's staff grouped by role. A background task either downloads the directory
 * JSON and caches it in a per-organization file, or reads that file back when the cache is fresh.
 * The parsed array becomes a flat list of role-name headers, each followed by ContentValues rows,
 * which StaffListAdapter draws with thumbnails from the file cache. Missing thumbnails are fetched
 * by LoadProfilePic and tracked by path in loadingImages; a finished download refreshes the
 * adapter so the row picks up the file. Tapping a person opens DirectoryStaffInfo with the extras
 * it reads.
 */
package net.dorrilin.rowland;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.widget.SquareImageView;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryStaffList extends PLListActivity {
	private LoadStaff loadStaffTask;
	private String mOrgName;
	/**
	 * Holds the paths whose download is already queued, so repeated getView calls for one row
	 * start a single LoadProfilePic. A path whose download fails stays here and is not requested
	 * again while this activity lives.
	 */
	private Set<String> loadingImages = Sets.newHashSet();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		mOrgName = this.getIntent().getStringExtra("orgName");
		loadStaffTask = new LoadStaff();
		// orgID falls back to 0 when the intent does not carry it.
		loadStaffTask.execute(this.getIntent().getIntExtra("orgID", 0));
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling keeps onPostExecute from touching the list or showing a dialog after the
		// activity is gone.
		if (loadStaffTask != null) {
			loadStaffTask.cancel(false);
		}
		super.onDestroy();
	}

	class StaffListAdapter extends ArrayAdapter {
		int TYPES = 2;
		int DATA = 0;
		int HEADER = 1;

		public StaffListAdapter(List<Object> rows) {
			super(DirectoryStaffList.this, -1, rows);
		}
		
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// New data views get a ViewHolder tag so that later binds skip findViewById. A
			// recycled view matches its position's type because getViewTypeCount and
			// getItemViewType separate headers from people.
			if (view == null) {
				if (getItemViewType(i) == HEADER) {
					view = PLUtil.GetInflater().inflate(
							R.layout.list_header_simple, viewGroup, false);
				} else {
					view = PLUtil.GetInflater().inflate(
							R.layout.two_line_image_row, viewGroup, false);
					ViewHolder tag = new ViewHolder();
					tag.title = (TextView) view.findViewById(R.id.line1);
					tag.subtext = (TextView) view.findViewById(R.id.line2);
					tag.image = (SquareImageView) view
							.findViewById(R.id.image);
					view.setTag(tag);
				}
			}
			if (getItemViewType(i) == HEADER) {
				((TextView) view).setText((String) getItem(i));
			} else {
				ContentValues cv = (ContentValues) getItem(i);
				ViewHolder tag = (ViewHolder) view.getTag();
				tag.title.setText(cv.getAsString("name"));
				// title is stored as null when the JSON lacks it, and such rows hide the subtitle
				// line.
				if (PLUtil.validateString(cv.getAsString("title"))) {
					tag.subtext.setText(cv.getAsString("title"));
					tag.subtext.setVisibility(View.VISIBLE);
				} else {
					tag.subtext.setVisibility(View.GONE);
				}
				String path = cv.getAsString("thumbnail");
				if (PLUtil.validateString(path)) {
					tag.image.setVisibility(View.VISIBLE);
					File f = PLUtil.getCachedFile(path);
					// A cached thumbnail is shown at once. Otherwise the default picture stands in
					// until LoadProfilePic writes the file and refreshes the list.
					if (f.exists()) {
						tag.image.setSquareImage(f);
					} else {
						tag.image.setImageResource(R.drawable.account_default);
						if (!loadingImages.contains(path)) {
							loadingImages.add(path);
							PLUtil.execute(new LoadProfilePic(path, f));
						}
					}
				} else {
					tag.image.setImageResource(R.drawable.account_default);
				}
			}
			return view;
		}

        @Override
        public int getItemViewType(int i){
        	return String.class.isInstance(getItem(i)) ? HEADER : DATA;
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

	    @Override
	    public boolean isEnabled(int i) {
	        return getItemViewType(i) != HEADER;
	    }
                
        @Override
        public int getViewTypeCount(){
        	return TYPES;
        }
        
        private class ViewHolder {
        	SquareImageView image;
			TextView title;
			TextView subtext;
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ContentValues cv = (ContentValues) l.getItemAtPosition(position);
		Intent i = new Intent(this, DirectoryStaffInfo.class);
		i.putExtra("id", cv.getAsInteger("_id"));
		// Builds the display name first-then-last: lastName Smith and firstName Jane give "Jane
		// Smith". An empty firstName leaves a leading space.
		i.putExtra("name", String.format("%1$s %2$s", cv.getAsString("firstName"), cv.getAsString("lastName")));
		i.putExtra("accountTitle", cv.getAsString("title"));
		i.putExtra("orgName", mOrgName);
		startActivity(i);
		PLUtil.updateRecent("directory_recent_staff", cv.getAsInteger("_id"));
	}

	@SuppressWarnings("unchecked")
	class LoadStaff extends AsyncTask<Integer, Void, List> {
		@Override
		protected void onPreExecute() {
			((ViewSwitcher) DirectoryStaffList.this.findViewById(R.id.switcher)).setDisplayedChild(Constants.CHILD_LOADING);
		}

		@Override
		protected List doInBackground(Integer... ids) {
			List<Object> rows = new ArrayList<Object>();
			Integer orgID = ids[0];
			File file = PLUtil.getCachedFile("staff_list_" + orgID + ".json");
			String jsonStr = "";
			// When stale, the API result is written to staff_list_<orgID>.json, and the updated
			// time is set only if the API returned data. Otherwise the cached file is read and its
			// lines joined back into one string.
			if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ACCOUNTS, orgID, "directory")) {
				JSONArray directory = Api.DirectoryGet(orgID);
				if (directory != null ) {
					try {
						jsonStr = directory.toString();
						new FileOutputStream(file).write(jsonStr.getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
					PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.ACCOUNTS, orgID, "directory");
				}
			} else {
				try {
					jsonStr = Joiner.on("").skipNulls().join(Files.readLines(file, Charsets.UTF_8));
				} catch (IOException e) {
					PLLog.printStackTrace(e);
				}
			}
			// rows holds only what this parse adds, so when no JSON text is obtained or it fails
			// to parse, the list stays empty and onPostExecute shows the error dialog.
			try {
				JSONArray directory = new JSONArray(jsonStr);
				for (int i = 0; i < directory.length(); i++) {
					JSONObject employeeCategory = (JSONObject) directory.opt(i);
					JSONArray employees = employeeCategory.optJSONArray("accounts");
					// The role name goes in as a header String ahead of that role's people.
					rows.add(employeeCategory.optString("roleName"));
					for (int j = 0; j < employees.length(); j++) {
						ContentValues cv = new ContentValues();
						cv.put("roleName", employeeCategory.optString("roleName"));
						JSONObject employee = employees.optJSONObject(j);
						// Names are read as "Last, First": "Smith, Jane" gives lastName Smith and
						// firstName Jane. A name with no ", " leaves firstName empty. A name made
						// only of separators, such as ", ", splits into zero parts and is skipped.
						String[] names = employee.optString("name").split(", ");
						if (names.length == 0) { //Skip entries whose name yields no parts.
							continue;
						}
						cv.put("_id", employee.optInt("accountID"));
						cv.put("lastName", names[0]);
						if (names.length > 1) {
							cv.put("firstName", names[1]);
						} else {
							cv.put("firstName", "");
						}
						cv.put("title", employee.optString("title", null));
						cv.put("organizationID", orgID);
						cv.put("name", employee.optString("name"));
						cv.put("orgName", employee.optString("orgName"));
						cv.put("thumbnail", employee.optString("thumbnail"));
						rows.add(cv);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return rows;
		}

		@Override
		protected void onPostExecute(List rows) {
			// An empty list means nothing could be loaded, so a dialog that cannot be dismissed by
			// cancelling closes the screen when OK is tapped.
			if (rows.size() == 0) {
				PLUtil.getAlertDialogBuilder(DirectoryStaffList.this)
				.setTitle(R.string.error)
				.setMessage(getString(R.string.network_required))
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						DirectoryStaffList.this.finish();
					}
				}).show();
			} else {
				setListAdapter(new StaffListAdapter(rows));
			}
			((ViewSwitcher) DirectoryStaffList.this.findViewById(
					R.id.switcher)).setDisplayedChild(Constants.CHILD_CONTENT);
		}
	}


	/**
	 * Task for downloading a user profile photo asynchronously.
	 *
	 */
	private class LoadProfilePic implements Runnable {
		/**
		 * This counts attempts, not retries: GetImage is called at most twice per path.
		 */
		private static final int MAX_RETRIES = 2;
		private String path;
		private File storage;
		
		public LoadProfilePic(String path, File storage) {
			this.path = path;
			this.storage = storage;
		}
		
		@Override
		public void run() {
			Bitmap bmp = null;
			for (int i = 0; i < MAX_RETRIES; i++) {
				bmp = Api.GetImage(path);
				if (bmp != null) { 
					break;
				}
			}
			if (bmp != null) {
				try {
					bmp.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(storage));
					// notifyDataSetChanged is posted to the UI thread; the redraw makes getView
					// find the new file and show it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((ArrayAdapter)getListAdapter()).notifyDataSetChanged();
						}
					});
					// The path leaves loadingImages only after the bitmap has been compressed into
					// the cache file without an exception.
					loadingImages.remove(path);
				} catch (IOException e) {
					PLLog.printStackTrace(e);
				}
			}
		}
	}
}
