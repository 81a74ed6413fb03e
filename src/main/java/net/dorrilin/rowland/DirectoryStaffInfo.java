/*
 * Shows one staff member's contact details. The name, title and organization come from the
 * launching intent. A background task fills mCV from the local Staff table, or from the directory
 * API when no row exists or the cached data is stale, and saves a fetched record back to the
 * table. It then turns mCV into a flat list of String headers and ContentValues rows for
 * StaffInfoAdapter. Only when that task finishes does it start LoadImage, which reads the picture
 * URL from the same mCV. Tapping a phone or email row opens a dialer or mail app with the value
 * held in mCV.
 */
package net.dorrilin.rowland;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLListActivity;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

public class DirectoryStaffInfo extends PLListActivity {
	/**
	 * Holds the staff record that both tasks and the click handler share. It is written only
	 * inside LoadStaffInfo.doInBackground and read only after that task ends, because LoadImage
	 * starts from its onPostExecute and list rows exist only once the adapter is set.
	 */
	private ContentValues mCV = new ContentValues();
	private LoadStaffInfo mLoadStaffInfoTask;
	private LoadImage mLoadImageTask;
	private int mStaffID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 marks a missing id; the staff list screen passes the account id under "id".
		mStaffID = getIntent().getIntExtra("id", -1);
		if (mStaffID == -1) {
			Toast.makeText(this, "Staff member not specified.",
					Toast.LENGTH_SHORT).show();
			finish();
		}

		setContentView(R.layout.staff_info);
		((TextView) findViewById(android.R.id.empty)).setText(R.string.no_contact_info_available);
		((TextView) findViewById(R.id.staff_name)).setText(this.getIntent().getStringExtra("name"));
		// When PLUtil.validateString rejects the title, the view is removed from the layout with
		// GONE rather than left as a blank line.
		if (!PLUtil.validateString(getIntent().getStringExtra("accountTitle"))) {
			findViewById(R.id.staff_title).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.staff_title)).setText(this.getIntent().getStringExtra("accountTitle"));
		}
		((TextView) findViewById(R.id.staff_organization)).setText(getIntent().getStringExtra("orgName"));
		
		mLoadStaffInfoTask = new LoadStaffInfo();
		mLoadStaffInfoTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(false) lets a running doInBackground finish but keeps onPostExecute from running,
		// so neither task updates views of a destroyed activity.
		if (mLoadStaffInfoTask != null) {
			mLoadStaffInfoTask.cancel(false);
		}
		if (mLoadImageTask != null) {
			mLoadImageTask.cancel(false);
		}
	}
	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ContentValues row = ((ContentValues) getListAdapter().getItem(position)); 
		Intent i = new Intent();
		// The click uses the value kept in mCV, which is the same string the row shows as
		// key_title. Rows of any other type leave the action null, so nothing is started.
		if ("phone".equals(row.getAsString("key_type"))) {
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse("tel:" + mCV.getAsString("phone")));
		} 
		if ("email".equals(row.getAsString("key_type"))) {
			i.setAction(Intent.ACTION_SENDTO);
			i.setData(Uri.parse("mailto:" + mCV.getAsString("email")));
		}
		if (i.getAction() != null)
			startActivity(i);
	}

	/**
	 * Returns null only when the API fetch fails. Otherwise each String is a section header
	 * followed by its ContentValues rows; for example, a phone and an email give [phone label,
	 * {phone row}, email label, {email row}].
	 */
	private class LoadStaffInfo extends AsyncTask<Void, Void, List> {
		@Override
		protected void onPreExecute() {
			((ViewSwitcher) findViewById(R.id.switcher)).setDisplayedChild(Constants.CHILD_LOADING);
		}
		
		@Override
		protected List doInBackground(Void... unused) {
			Cursor cursor = DataModel.SelectFromDB("SELECT * FROM Staff WHERE _id = " + mStaffID);
			
			// Goes to the API when the Staff table has no row for this id or the account's
			// directory data is stale; otherwise the cached row is copied into mCV.
			if (cursor.getCount() == 0 || 
					(PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ACCOUNT, mStaffID, "directory"))) {
				JSONObject info = Api.DirectoryStaffInfoGet(mStaffID);
				if (info == null) {
					return null;
				} else {
					mCV.put("_id", mStaffID);
					mCV.put("firstName", info.optString("firstName"));
					mCV.put("lastName", info.optString("lastName"));
					// Only the first listed organization's id is kept.
					mCV.put("organizationID", info.optJSONArray("organizations").optJSONObject(0).optInt("id"));
					mCV.put("title", info.optString("title"));
					mCV.put("email", info.optString("directoryEmail"));
					mCV.put("phone", info.optString("directoryPhone"));
					mCV.put("image", info.optString("profilePicURL"));
					mCV.put("bio", info.optString("bio"));
					List<String> classesStrings = new ArrayList<String>();
					// Each section contributes its name. The names are stored as one joined string
					// in the Staff row and split back on commas further down.
					if (info.has("sections") && info.optJSONArray("sections").length() > 0) {
						JSONArray classes = info.optJSONArray("sections");
						for (int i = 0; i < classes.length(); i++) {
							classesStrings.add(classes.optJSONObject(i).optString("name"));
						}
					}
					mCV.put("sections", PLUtil.join(classesStrings));
					DataModel.InsertToDB("Staff", mCV);
					// The timestamp is set only after a successful fetch and insert, so a failed
					// fetch leaves the data stale and the next visit tries again.
					PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.ACCOUNT, mStaffID, "directory");
				}
			} else {
				cursor.moveToFirst();
				DatabaseUtils.cursorRowToContentValues(cursor, mCV);
			}
			
			List rows = new ArrayList();
			String phone = mCV.getAsString("phone");
			if (PLUtil.validateString(phone)) {
				ContentValues rowCV = new ContentValues();
				rows.add(getString(R.string.phone));
				rowCV.put("key_title", phone);
				rowCV.put("key_type", "phone");
				rows.add(rowCV);
			}
			String email = mCV.getAsString("email");
			if (PLUtil.validateString(email)) {
				ContentValues rowCV = new ContentValues();
				rows.add(getString(R.string.Email));
				rowCV.put("key_title", email);
				rowCV.put("key_type", "email");
				rows.add(rowCV);
			}
			String classes = mCV.getAsString("sections");
			if (PLUtil.validateString(classes)) {
				rows.add(getString(R.string.classes));
				// One header covers every class, and each comma-separated part gets its own row;
				// "Math,Art" gives the header and then two rows.
				for (String section : classes.split(",")) {
					ContentValues rowCV = new ContentValues();
					rowCV.put("key_title", section);
					rowCV.put("key_type", "class");
					rows.add(rowCV);
				}
			}
			String bio = mCV.getAsString("bio");
			if (PLUtil.validateString(bio)) {
				rows.add(getString(R.string.bio));
				ContentValues rowCV = new ContentValues();
				rowCV.put("key_title", bio);
				rowCV.put("key_type", "bio");
				rows.add(rowCV);
			}
			cursor.close();
			return rows;
		}

		@Override
		protected void onPostExecute(List info) {
			// A null result swaps the switcher for the error view, and the message depends on
			// whether the network is up.
			if (info == null) {
				findViewById(R.id.switcher).setVisibility(View.GONE);
				findViewById(R.id.error).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.error_message)).setText(getString(
						PLUtil.NetworkOn() ? R.string.unable_to_retrieve : R.string.internet_needed_for,
						getString(R.string.staff_info).toLowerCase()));
			} else {
				setListAdapter(new StaffInfoAdapter(info));
			}
			((ViewSwitcher) findViewById(R.id.switcher)).setDisplayedChild(Constants.CHILD_CONTENT);
			// The image task starts here in both branches, so it never reads mCV before this task
			// has finished filling it.
			mLoadImageTask = new LoadImage();
			mLoadImageTask.execute();
		}
	}

	private class LoadImage extends AsyncTask<Void, Void, File> {
		@Override
		protected File doInBackground(Void... unused) {
			File image;
			String url = mCV.getAsString("image");
			if (!PLUtil.validateString(url)) {
				image = null;
			} else {
				// getCachedFile maps the URL to a local file. An existing file is used as is, so a
				// picture is downloaded only while its cache file is absent.
				image = PLUtil.getCachedFile(url);
				if (!image.exists()) {
					Bitmap bmp = Api.GetImage(url);
					try {
						bmp.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
					} catch (Exception e) {
						// Drop any partially written file so it is not treated as cached
						image.delete();
						image = null;
					}
				}
			}
			return image;
		}

		@Override
		protected void onPostExecute(File image) {
			// Only an existing cached file is shown and made tappable. A tap opens FullScreenImage
			// with the file's Uri under "URI_KEY".
			if (image != null && image.exists()) {
				ImageView imageView = (ImageView) findViewById(R.id.staff_image);
				final Uri uri = Uri.fromFile(image);
				imageView.setImageURI(uri);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(DirectoryStaffInfo.this,
								FullScreenImage.class);
						i.putExtra("URI_KEY", uri);
						startActivity(i);
					}
				});
			}
		}
	}
	
	/**
	 * Backs the list with mixed items: String entries are drawn as headers, and ContentValues
	 * entries as text rows showing key_title.
	 */
	class StaffInfoAdapter extends ArrayAdapter {
		int TYPES = 2;
		int DATA = 0;
		int HEADER = 1;

		public StaffInfoAdapter(List data) {
			super(DirectoryStaffInfo.this, -1, data);
		}
		
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			int type = getItemViewType(i);
			// A recycled view is reused as is. ListView hands back a view only for a position of
			// the same type, because getItemViewType splits headers from data rows.
			if (view == null) {
				if (type == HEADER) {
					view = PLUtil.GetInflater().inflate(R.layout.list_header_item, viewGroup, false);
				} else {
					view = PLUtil.GetInflater().inflate(R.layout.list_row_simple, viewGroup, false);
				}
			}
			if (type == HEADER) {
				((TextView) view).setText((String) getItem(i));
			} else {
				((TextView) view).setText(((ContentValues) getItem(i)).getAsString("key_title"));
				// A bio row has its height set to WRAP_CONTENT so that long text can make the row
				// taller.
				if ("bio".equals(((ContentValues) getItem(i)).getAsString("key_type"))) {
					AbsListView.LayoutParams lp = (AbsListView.LayoutParams) view.getLayoutParams();
					lp.height = AbsListView.LayoutParams.WRAP_CONTENT;
					view.setLayoutParams(lp);
				}
			}
			return view;
		}

        @Override
        public int getItemViewType(int i){
        	Object item = getItem(i);
        	return item instanceof String ? HEADER : DATA;
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

	    @Override
	    public boolean isEnabled(int i) {
	    	Object item = getItem(i);
	        return !(item instanceof String) && !"class".equals(((ContentValues) item).getAsString("key_type"));
	    }
                
        @Override
        public int getViewTypeCount(){
        	return TYPES;
        }
	}

}
