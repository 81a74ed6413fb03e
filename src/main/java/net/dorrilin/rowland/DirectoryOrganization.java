/*
 * Displays one organization's details as a list and turns taps on its rows into actions. getRows
 * reads the organization's database row and flattens it into a mixed list: ContentValues rows
 * carrying a "type" key, and plain String labels that act as sub-headers. The adapter picks a
 * layout from each item's type and fills it in. onListItemClick maps the type to a dial, mail,
 * map, web or in-app intent. Images load off the UI thread: ImageLoader fetches the header
 * picture, showing the thumbnail first, and ProfilePicRunnable caches principal thumbnails, with
 * loadingImages keeping each path from being queued twice.
 */
package net.dorrilin.rowland;

import android.content.ActivityNotFoundException;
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
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryOrganization extends PLListActivity {

	/**
	 * Number of view types. getViewTypeCount returns it, so each type constant below must stay
	 * between 0 and TYPES - 1 for the list to recycle rows correctly.
	 */
	final int TYPES = 8;
	final int HEADER = 0;
	final int SUB_HEADER = 1;
	final int CONTACT_PHONE = 2;
	final int CONTACT_EMAIL = 3;
	final int CONTACT_ADDRESS = 4;
	final int CONTACT_WEBSITE = 5;
	final int PRINCIPALS = 6;
	final int SIMPLE = 7;
	/**
	 * Comes from the "orgID" extra and defaults to 0 when the extra is absent. It is passed on to
	 * the staff list when the SIMPLE row is tapped.
	 */
	private int mOrgID;
	int organization;
	/**
	 * Set as a side effect of getRows. Click handling reads it for the principal and staff-list
	 * intents, so rows must be built before any click can arrive.
	 */
	private String mOrgName;
	/**
	 * Created only when the header row is first inflated with a non-empty image, so it can still
	 * be null in onDestroy.
	 */
	private ImageLoader mImageLoader;
	/**
	 * Thumbnail paths whose download has been queued. getView adds a path on the UI thread, and
	 * ProfilePicRunnable removes it once the file is written.
	 */
	private Set<String> loadingImages = Sets.newHashSet();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!PLUtil.isK12Market())
			setTitle(R.string.organization_info);
		setContentView(R.layout.list_items);
		
		 mOrgID = getIntent().getIntExtra("orgID", 0);
		 // getRows also fills mOrgName, which the click handler depends on.
		 setListAdapter(new OrganizationHomeListAdapter(getRows(mOrgID)));
		 ((ViewSwitcher)findViewById(R.id.switcher)).setDisplayedChild(Constants.CHILD_CONTENT);
	}

	 @Override
	 protected void onDestroy()
	 {
		 super.onDestroy();
		 if(mImageLoader != null)
			 mImageLoader.cancel(false);
	 }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// isEnabled disables header and sub-header rows, so a clicked item is always one of the
		// ContentValues rows.
		ContentValues cv = (ContentValues)l.getItemAtPosition(position);
		String value = cv.getAsString("value");
		Intent i = new Intent();
		int type = cv.getAsInteger("type");
		switch(type)
		{
		case CONTACT_PHONE:
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse("tel:" + value));
			break;
		case CONTACT_EMAIL:
			i.setAction(Intent.ACTION_SENDTO);
			i.setData(Uri.parse("mailto:" + value));
			break;
		case CONTACT_ADDRESS:
			i.setAction(Intent.ACTION_VIEW);
			// Uses "location", not "value", so the query carries the organization name. For
			// example, "1 Main St\nSpringfield, IL  62701 (Rowland High)".
			i.setData(Uri.parse("http://maps.google.com/maps?q=" + cv.getAsString("location")));
			break;
		case CONTACT_WEBSITE:
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse(value));
			break;
		case PRINCIPALS:
			i.setClass(this,DirectoryStaffInfo.class);
			i.putExtra("id",cv.getAsInteger("id"));
			i.putExtra("name",cv.getAsString("name"));
			i.putExtra("accountTitle",cv.getAsString("title"));
			i.putExtra("orgName", mOrgName);
			// Records the principal under the same key that DirectoryRecents reads to build its
			// staff section.
			PLUtil.updateRecent("directory_recent_staff", cv.getAsInteger("id"));
			break;
		case SIMPLE:
			i.putExtra("orgID", mOrgID);
			i.putExtra("orgName", mOrgName);
			i.setClass(this, DirectoryStaffList.class);
			break;
		}
		// Phone, email, address and website intents name no class. When no installed app accepts
		// one, the exception is caught and a toast is shown instead.
		try{
			startActivity(i);
		}
		catch (ActivityNotFoundException e){
			e.printStackTrace();
			Toast.makeText(this, "No application found to handle request...", Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Row order is the list order. The header comes first, then a String label followed by its row
	 * for each present contact field, then the staff link, then one row per principal. Returns an
	 * empty list when no organization has this id.
	 */
	public List getRows(int id) {
		List<Object> rows = new ArrayList<Object>();
		Cursor c = DataModel.SelectFromDB("SELECT * FROM Organization WHERE _id = " + id);
		if (!c.moveToFirst())
			return rows;
		ContentValues cv = new ContentValues();
		// Copies the row into ContentValues so the cursor can be closed before the values are
		// used.
		DatabaseUtils.cursorRowToContentValues(c, cv);
		c.close();
		ContentValues row = new ContentValues();
		row.put("type", HEADER);
		mOrgName = cv.getAsString("name");
		row.put("name", mOrgName);
		row.put("image", cv.getAsString("image"));
		row.put("thumbnail", cv.getAsString("thumbnail"));
		rows.add(row);

		String phone = cv.getAsString("phone");
		if (PLUtil.validateString(phone)) {
			rows.add(getString(R.string.phone));
			ContentValues row1 = new ContentValues();
			row1.put("type", CONTACT_PHONE);
			row1.put("label", "Phone");
			row1.put("value", phone);
			rows.add(row1);
		}

		String email = cv.getAsString("email");
		if (PLUtil.validateString(email)) {
			rows.add(getString(R.string.email));
			ContentValues row1 = new ContentValues();
			row1.put("type", CONTACT_EMAIL);
			row1.put("value", email);
			rows.add(row1);
		}

		String address1 = cv.getAsString("addressLine1");
		String address2 = cv.getAsString("addressLine2");
		String city = cv.getAsString("city");
		String state = cv.getAsString("state");
		String zip = cv.getAsString("zip");
		String address = "";
		if (PLUtil.validateString(address1)) {
			address += address1 + "\n";
			if (PLUtil.validateString(address2))
				address += address2 + "\n";
		}
		if (PLUtil.validateString(city))
			address += city + ", " + state + "  " + zip;
		if (PLUtil.validateString(address)) {
			rows.add(getString(R.string.address));
			ContentValues row1 = new ContentValues();
			row1.put("type", CONTACT_ADDRESS);
			row1.put("value", address);
			row1.put("location", address + " (" + mOrgName + ")");
			rows.add(row1);
		}

		String url = cv.getAsString("url");
		if (PLUtil.validateString(url)) {
			rows.add(getString(R.string.website));
			ContentValues row1 = new ContentValues();
			row1.put("type", CONTACT_WEBSITE);
			row1.put("value", url);
			rows.add(row1);
		}
		
		// A non-zero flag adds a Staff label and a SIMPLE "view all" row that opens the staff
		// list.
		if (cv.getAsInteger("hasStaff") != 0)
		{
			rows.add(getString(R.string.staff));
			ContentValues row1 = new ContentValues();
			row1.put("type", SIMPLE);
			row1.put("value", getString(R.string.view_all));
			rows.add(row1);
		}
		
		try {
			// Principals are stored as the bytes of a JSON array text. When the column is null
			// there are no principal rows and the list is returned as built so far.
			byte[] principalsByteArray = cv.getAsByteArray("principals");
			
			if (principalsByteArray == null)
				return rows;
			
			JSONArray principals = new JSONArray(new String(principalsByteArray));
			
			for (int i = 0; i < principals.length(); i++) {
				JSONObject p = principals.getJSONObject(i);
				ContentValues row1 = new ContentValues();
				row1.put("type", PRINCIPALS);
				row1.put("name", p.optString("name"));
				// optInt and optString return 0 and "" for missing keys, so a principal without an
				// accountID opens staff info with id 0.
				row1.put("id", p.optInt("accountID"));
				row1.put("title", p.optString("title"));
				row1.put("thumbnail", p.optString("thumbnail"));
				rows.add(row1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rows;
	}

	private class OrganizationHomeListAdapter extends ArrayAdapter {

		public OrganizationHomeListAdapter(List rows) {
			// The resource id is -1 because getView inflates every row itself and never uses the
			// ArrayAdapter default layout.
			super(DirectoryOrganization.this, -1, rows);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Recycled views come back only for the same view type. Inflation happens once per new
			// view, and the content is bound again on every call.
			int type = getItemViewType(i);
			if (view == null) {
				switch (type) {
				case HEADER:
					view = PLUtil.inflate(R.layout.organization_header_row, viewGroup);
					// getRows always adds the header first, so item 0 holds the image paths. The
					// loader starts only when a header view is inflated, not when one is recycled.
					ContentValues cv = (ContentValues)getItem(0);
					if(PLUtil.validateString(cv.getAsString("image")))
					{
						((ImageView)view.findViewById(R.id.organization_image)).setImageResource(R.drawable.transparent_overlay);
						mImageLoader = new ImageLoader();
						mImageLoader.execute(cv.getAsString("thumbnail"), cv.getAsString("image"));
					}
					break;
				case SUB_HEADER:
					view = PLUtil.inflate(R.layout.list_header_item, viewGroup);
					break;
				case CONTACT_PHONE:
				case CONTACT_EMAIL:
				case CONTACT_WEBSITE:
					view = PLUtil.inflate(R.layout.list_row_simple, viewGroup);
					break;
				case CONTACT_ADDRESS:
				case SIMPLE:
					view = PLUtil.inflate(R.layout.list_row_simple, viewGroup);
					// Address and staff-link rows get the two-line height, since an address can
					// span several lines.
					view.getLayoutParams().height = (int)getResources().getDimension(R.dimen.two_line_row_height);
					break;
				case PRINCIPALS:
					view = PLUtil.inflate(R.layout.two_line_image_row, viewGroup);
					break;
				}

			}
			Object item = getItem(i);
			switch (type) {
			case HEADER:
				((TextView) view.findViewById(R.id.organization_name))
						.setText(((ContentValues) item).getAsString("name"));
				break;
			case SUB_HEADER:
				((TextView) view).setText((String) item);
				break;
			case CONTACT_PHONE:
			case CONTACT_EMAIL:
			case CONTACT_ADDRESS:
			case CONTACT_WEBSITE:
			case SIMPLE:
				((TextView) view).setText(((ContentValues) item).getAsString(
						"value"));
				break;
			case PRINCIPALS:
				ContentValues cv = (ContentValues)item;
				((TextView) view.findViewById(R.id.line1))
						.setText(cv.getAsString("name"));
				((TextView) view.findViewById(R.id.line2))
				.setText(cv.getAsString("title"));
				// A cached file is shown directly. Otherwise the default picture is shown and a
				// single download is queued for the path. When it finishes, the runnable calls
				// notifyDataSetChanged, and this code runs again and finds the file.
				String path = cv.getAsString("thumbnail");
				if (PLUtil.validateString(path)) {
					File f = PLUtil.getCachedFile(path);
					if (f.exists())
						((ImageView) view.findViewById(R.id.image)).setImageURI(Uri.fromFile(f));
					else {
						((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.account_default);
						if (!loadingImages.contains(path)) {
							loadingImages.add(path);
							PLUtil.execute(new ProfilePicRunnable(path));
						}
					}
				}
				else
					((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.account_default);
				break;
			}
			return view;
		}

		@Override
		public int getItemViewType(int i) {
			Object item = getItem(i);
			if (String.class.isInstance(item))
				return SUB_HEADER;
			// Strings are always sub-headers, and every ContentValues row carries its type key
			// from getRows.
			return ((ContentValues) item).getAsInteger("type");
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int i) {
			int itemType = getItemViewType(i);
			// Header and sub-header rows are not clickable, which lets the click handler cast
			// every item to ContentValues.
			return (itemType != HEADER && itemType != SUB_HEADER);
		}

		@Override
		public int getViewTypeCount() {
			return TYPES;
		}
	}
	
	private class ProfilePicRunnable implements Runnable {
		/**
		 * Number of GetImage attempts before giving up on a thumbnail.
		 */
		private static final int MAX_RETRIES = 2;

		private String path;

		public ProfilePicRunnable(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			Bitmap bmp = null;
			for (int i = 0; i < MAX_RETRIES; i++) {
				bmp = Api.GetImage(path);
				if (bmp != null)
					break;
			}
			if (bmp != null) {
				try {
					File f = PLUtil.getCachedFile(path);
					bmp.compress(Bitmap.CompressFormat.PNG, 9, new FileOutputStream(f));
					// notifyDataSetChanged must run on the UI thread, and this runnable is handed
					// to PLUtil.execute.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							((ArrayAdapter)getListAdapter()).notifyDataSetChanged();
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
	 * Parameters are [0] the thumbnail path and [1] the full image path. The task returns the
	 * cached full image, or null when it is offline with no cache, a download fails or a write
	 * fails, which shows school_default.
	 */
	class ImageLoader extends AsyncTask<String, File, File>
	{

		/**
		 * When the full image is already cached it is returned at once, with no thumbnail step.
		 * Otherwise the thumbnail is fetched if it is not cached, published, and then the full
		 * image is downloaded into the cache.
		 */
		@Override
		protected File doInBackground(String... image_paths)
		{
			File cachedFile = null;
			try
			{
				cachedFile = PLUtil.getCachedFile(image_paths[1]);
				
				if(!PLUtil.NetworkOn() && !cachedFile.exists()) return null;
				
				if(!cachedFile.exists())
				{
					File thumbnail = PLUtil.getCachedFile(image_paths[0]);
					if(!thumbnail.exists())
					{
						Bitmap thumb = Api.GetImage(image_paths[0]);
						if (thumb != null)
							thumb.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(thumbnail));
					}
					
					// show the thumbnail while the full image downloads
					publishProgress(thumbnail);
					
					// Once cached, later visits skip the download through the exists() check
					// above. A failed download returns null, which shows school_default.
					Bitmap img = Api.GetImage(image_paths[1]);
					if (img == null)
						return null;
					img.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(cachedFile));
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				cachedFile = null;
			}
			
			return cachedFile;
		}
		
		@Override
		protected void onProgressUpdate(File ... images)
		{
			// Runs on the UI thread with the thumbnail file. The tap opens the thumbnail in
			// FullScreenImage until onPostExecute replaces both the image and the listener with
			// the full image.
			ImageView imageView = (ImageView)findViewById(R.id.organization_image);
			final Uri uri = Uri.fromFile(images[0]);
			imageView.setImageURI(uri);
			imageView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					Intent i = new Intent(DirectoryOrganization.this, FullScreenImage.class);
					i.putExtra("URI_KEY", uri);
					startActivity(i);
				}
				
			});
			imageView.invalidate();
		}
		
		@Override
		protected void onPostExecute(File image)
		{
			ImageView imageView = (ImageView)findViewById(R.id.organization_image);
			if(image != null)
			{
				final Uri uri = Uri.fromFile(image);
				imageView.setImageURI(Uri.fromFile(image));
				imageView.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View view)
					{
						Intent i = new Intent(DirectoryOrganization.this, FullScreenImage.class);
						i.putExtra("URI_KEY", uri);
						startActivity(i);
					}
					
				});
				imageView.postInvalidate();
			}
			else
			{
				imageView.setImageResource(R.drawable.school_default);
			}
		}
		
	}

}
