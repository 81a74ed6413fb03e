package net.dorrilin.common;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.model.Organization;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the organization of the "org" extra: a header with its name and image, then each contact
 * detail it has under a sub-header, the "view all" staff row and its principals. Phone, e-mail,
 * address and website rows open the dialer, mail, maps and browser; the staff row calls
 * viewStaff and a principal row calls viewPrincipal with the row's view tagged with the principal
 * JSONObject (accountID, name, title, thumbnail). Subclasses open their staff screens there.
 */
public class OrganizationInfo extends PLListActivity {

	/**
	 * Every view type below falls in 0..TYPES-1.
	 */
	static final int TYPES = 8;
	static final int HEADER = 0;
	static final int SUB_HEADER = 1;
	static final int CONTACT_PHONE = 2;
	static final int CONTACT_EMAIL = 3;
	static final int CONTACT_ADDRESS = 4;
	static final int CONTACT_WEBSITE = 5;
	static final int PRINCIPALS = 6;
	static final int SIMPLE = 7;

	protected Organization org;
	private ImageLoader imageLoader;
	private Set<String> loadingImages = Sets.newHashSet();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!PLUtil.isK12Market())
			setTitle(R.string.organization_info);
		setContentView(R.layout.list_items);

		org = (Organization) getIntent().getSerializableExtra("org");
		setListAdapter(new OrganizationListAdapter(getRows()));
		showLoading(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageLoader != null)
			imageLoader.cancel(false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only rows get here, because isEnabled turns off the header and the sub-headers.
		int type = l.getAdapter().getItemViewType(position);
		if (type == PRINCIPALS) {
			viewPrincipal(v);
			return;
		}
		if (type == SIMPLE) {
			viewStaff(v);
			return;
		}
		String value = ((ContentValues) l.getItemAtPosition(position)).getAsString("value");
		Intent i = new Intent(Intent.ACTION_VIEW);
		switch (type) {
			case CONTACT_PHONE:
				i.setData(Uri.parse("tel:" + value));
				break;
			case CONTACT_EMAIL:
				i.setAction(Intent.ACTION_SENDTO);
				i.setData(Uri.parse("mailto:" + value));
				break;
			case CONTACT_ADDRESS:
				// The map query also carries the organization name.
				i.setData(Uri.parse("http://maps.google.com/maps?q=" + value + " (" + org.getName() + ")"));
				break;
			case CONTACT_WEBSITE:
				i.setData(Uri.parse(value));
				break;
		}
		// Thrown when no installed app handles the tel:, mailto: or web intent.
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			PLLog.printStackTrace(e);
			Toast.makeText(this, "No application found to handle request...", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called by the "view all" staff row.
	 */
	public void viewStaff(View v) {
	}

	/**
	 * Called by a principal's row; v's tag is the principal's JSONObject.
	 */
	public void viewPrincipal(View v) {
	}

	/**
	 * The organization itself (the header), then each present section as a sub-header String
	 * followed by a ContentValues row of its type and value, then the principals as JSONObjects
	 * with no sub-header.
	 */
	protected List<Object> getRows() {
		List<Object> rows = new ArrayList<Object>();
		rows.add(org);
		addRow(rows, R.string.phone, CONTACT_PHONE, org.getPhone());
		addRow(rows, R.string.email, CONTACT_EMAIL, org.getEmail());

		// Example: "12 Main St\nSpringfield, IL  62701". The second line is only used when the
		// first is present, and the city line is built whenever city is valid.
		String address = "";
		if (PLUtil.validateString(org.getAddressLine1())) {
			address += org.getAddressLine1() + "\n";
			if (PLUtil.validateString(org.getAddressLine2()))
				address += org.getAddressLine2() + "\n";
		}
		if (PLUtil.validateString(org.getCity()))
			address += org.getCity() + ", " + org.getState() + "  " + org.getZip();
		addRow(rows, R.string.address, CONTACT_ADDRESS, address);
		addRow(rows, R.string.website, CONTACT_WEBSITE, org.getUrl());
		if (org.hasStaff())
			addRow(rows, R.string.staff, SIMPLE, getString(R.string.view_all));

		// A parse error keeps every row added before it.
		try {
			if (org.getPrincipals() != null) {
				JSONArray principals = new JSONArray(new String(org.getPrincipals()));
				for (int i = 0; i < principals.length(); i++)
					rows.add(principals.getJSONObject(i));
			}
		} catch (JSONException e) {
			PLLog.printStackTrace(e);
		}
		return rows;
	}

	private void addRow(List<Object> rows, int subHeader, int type, String value) {
		if (PLUtil.validateString(value)) {
			rows.add(getString(subHeader));
			ContentValues row = new ContentValues();
			row.put("type", type);
			row.put("value", value);
			rows.add(row);
		}
	}

	/**
	 * Returns the cached copy of the image at path, downloading it (up to two tries) when it is not
	 * cached yet, or null when that fails.
	 */
	private static File getImage(String path) {
		File f = PLUtil.getCachedFile(path);
		if (!f.exists()) {
			Bitmap bmp = Api.GetImage(path);
			if (bmp == null)
				bmp = Api.GetImage(path);
			if (bmp == null)
				return null;
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
			} catch (IOException e) {
				PLLog.printStackTrace(e);
				return null;
			}
		}
		return f;
	}

	private class OrganizationListAdapter extends ArrayAdapter<Object> {

		public OrganizationListAdapter(List<Object> rows) {
			// No layout resource is given because getView inflates its own per type.
			super(OrganizationInfo.this, -1, rows);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Recycled views are handed back by view type, so a reused view has this type's layout.
			int type = getItemViewType(i);
			if (view == null) {
				switch (type) {
					case HEADER:
						view = PLUtil.inflate(R.layout.organization_header_row, viewGroup);
						// The thumbnail shows while the full image downloads.
						if (PLUtil.validateString(org.getImage())) {
							ImageView image = (ImageView) view.findViewById(R.id.organization_image);
							image.setImageResource(R.drawable.transparent_overlay);
							imageLoader = new ImageLoader(image);
							imageLoader.execute(org.getThumbnail(), org.getImage());
						}
						break;
					case SUB_HEADER:
						view = PLUtil.inflate(R.layout.list_header_item, viewGroup);
						break;
					case PRINCIPALS:
						view = PLUtil.inflate(R.layout.two_line_image_row, viewGroup);
						break;
					default:
						view = PLUtil.inflate(R.layout.list_row_simple, viewGroup);
						// Address and "view all" rows are two lines high, since an address can
						// span several lines.
						if (type == CONTACT_ADDRESS || type == SIMPLE)
							view.getLayoutParams().height = (int) getResources().getDimension(R.dimen.two_line_row_height);
				}
			}

			Object item = getItem(i);
			switch (type) {
				case HEADER:
					((TextView) view.findViewById(R.id.organization_name)).setText(org.getName());
					break;
				case SUB_HEADER:
					((TextView) view).setText((String) item);
					break;
				case PRINCIPALS:
					JSONObject p = (JSONObject) item;
					view.setTag(p);
					((TextView) view.findViewById(R.id.line1)).setText(p.optString("name"));
					((TextView) view.findViewById(R.id.line2)).setText(p.optString("title"));
					ImageView image = (ImageView) view.findViewById(R.id.image);
					String path = p.optString("thumbnail");
					File f = PLUtil.validateString(path) ? PLUtil.getCachedFile(path) : null;
					if (f != null && f.exists()) {
						image.setImageURI(Uri.fromFile(f));
					} else {
						image.setImageResource(R.drawable.account_default);
						// One download per path at a time; a failed one is not retried on this
						// screen.
						if (f != null && loadingImages.add(path))
							PLUtil.execute(new ProfilePicRunnable(path));
					}
					break;
				default:
					((TextView) view).setText(((ContentValues) item).getAsString("value"));
			}
			return view;
		}

		@Override
		public int getItemViewType(int i) {
			Object item = getItem(i);
			if (item instanceof Organization)
				return HEADER;
			if (item instanceof String)
				return SUB_HEADER;
			if (item instanceof JSONObject)
				return PRINCIPALS;
			return ((ContentValues) item).getAsInteger("type");
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int i) {
			int type = getItemViewType(i);
			return type != HEADER && type != SUB_HEADER;
		}

		@Override
		public int getViewTypeCount() {
			return TYPES;
		}
	}

	private class ProfilePicRunnable implements Runnable {
		private String path;

		public ProfilePicRunnable(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			if (getImage(path) != null) {
				loadingImages.remove(path);
				// Adapter changes must happen on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ArrayAdapter) getListAdapter()).notifyDataSetChanged();
					}
				});
			}
		}
	}

	/**
	 * Parameters are [0] the thumbnail path and [1] the full image path. Shows school_default when
	 * the full image can't be had.
	 */
	private class ImageLoader extends AsyncTask<String, File, File> {
		private ImageView image;

		public ImageLoader(ImageView image) {
			this.image = image;
		}

		@Override
		protected File doInBackground(String... paths) {
			File cached = PLUtil.getCachedFile(paths[1]);
			if (cached.exists() || !PLUtil.isNetworkOn())
				return cached.exists() ? cached : null;
			File thumbnail = PLUtil.validateString(paths[0]) ? getImage(paths[0]) : null;
			if (thumbnail != null)
				publishProgress(thumbnail);
			return getImage(paths[1]);
		}

		@Override
		protected void onProgressUpdate(File... images) {
			image.setImageURI(Uri.fromFile(images[0]));
		}

		@Override
		protected void onPostExecute(File f) {
			if (f != null)
				image.setImageURI(Uri.fromFile(f));
			else
				image.setImageResource(R.drawable.school_default);
		}
	}
}
