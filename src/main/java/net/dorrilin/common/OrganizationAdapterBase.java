package net.dorrilin.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.j256.ormlite.stmt.PreparedQuery;

import java.io.File;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.SquareImageView;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;

/**
 * The organizations of a query (all of them when it is null) under their type headers, each row
 * showing the name and the cached thumbnail. The query runs in the constructor.
 */
public class OrganizationAdapterBase extends PLArrayAdapter<String, Organization> implements
		AdapterView.OnItemClickListener {
	protected Activity activity;

	public OrganizationAdapterBase(Activity activity) {
		this(activity, null, Organization.class);
	}

	public OrganizationAdapterBase(Activity activity, PreparedQuery<Organization> query) {
		this(activity, query, Organization.class);
	}

	public OrganizationAdapterBase(Activity activity, PreparedQuery<Organization> query, Class<Organization> itemClass) {
		super(Organization.getSortedOrgList(query), String.class, itemClass);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (convertView == null) {
			if (type == 0) {
				convertView = PLUtil.inflate(activity, R.layout.simple_list_header, parent);
			} else {
				convertView = PLUtil.inflate(activity, R.layout.two_line_image_row, parent);
				// Organization rows show the name only.
				convertView.findViewById(R.id.line2).setVisibility(View.GONE);
				ViewHolder.TwoLineRowWithImage holder = new ViewHolder.TwoLineRowWithImage();
				holder.line1 = (TextView) convertView.findViewById(R.id.line1);
				holder.image = (SquareImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			}
		}

		if (type == 0) {
			((TextView) convertView).setText((String) getItem(position));
		} else {
			Organization org = (Organization) getItem(position);
			ViewHolder.TwoLineRowWithImage holder = (ViewHolder.TwoLineRowWithImage) convertView.getTag();
			holder.line1.setText(org.getName());
			// Only a thumbnail already in the cache is shown, as in the recents list.
			File f = PLUtil.validateString(org.getThumbnail()) ? PLUtil.getCachedFile(org.getThumbnail()) : null;
			if (f != null && f.exists())
				holder.image.setSquareImage(f);
			else
				holder.image.setImageResource(R.drawable.organization_default);
		}
		return convertView;
	}

	/**
	 * Does nothing: screens that open the tapped organization override it, the others handle
	 * clicks in their own onListItemClick.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	}
}
