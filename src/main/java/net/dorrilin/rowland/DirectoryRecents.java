/*
 * Lists the organizations and staff the user opened recently, each group under its own title.
 * onCreate reads two stored id lists, loads the matching records through the ORMLite DAOs, and
 * sorts each group into its stored order. RecentAdapter picks a header, organization or staff
 * layout from each item's class and shows only cached images. A tap opens the matching detail
 * screen and records that item as recent again.
 */
package net.dorrilin.rowland;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.google.common.collect.Lists;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLArrayAdapter;
import net.dorrilin.common.PLListActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.SquareImageView;
import net.dorrilin.rowland.model.Staff;

import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class DirectoryRecents extends PLListActivity
{
	/**
	 * ORMLite helper used only for the two queries in onCreate.
	 */
	private DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		((TextView)findViewById(android.R.id.empty)).setText(getString(R.string.no_recent_activity));
		((ViewSwitcher)findViewById(R.id.switcher)).setDisplayedChild(Constants.CHILD_CONTENT);
		
		List rows = Lists.newArrayList();

		// Each list's order is the display order for its group. The comparators below restore it.
		final List<Integer> staff = PLUtil.getSetting("directory_recent_staff");
		final List<Integer> orgs = PLUtil.getSetting("directory_recent_orgs");
		
		if (!orgs.isEmpty() || !staff.isEmpty())
		{
			try
			{
				// The IN query returns rows in database order, not in the stored order, which is
				// why each list is sorted afterwards.
				List<Organization> orgsList = db.getOrganizations().queryBuilder().where().in("_id", orgs).query();
				List<Staff> staffList = db.getStaff().queryBuilder().where().in("_id", staff).query();
				
				if (!orgsList.isEmpty())
				{
					rows.add(PLUtil.getOrganizationsTitle());
					// Sorts by position in the stored list. For example, with orgs [7, 3, 9] and
					// fetched ids 3, 9, 7, the indexes are 1, 2, 0, so the display order is 7, 3,
					// 9.
					Collections.sort(orgsList, new Comparator<Organization>(){
						@Override
						public int compare(Organization a, Organization b)
						{
							Integer indexA = orgs.indexOf(a.getId());
							Integer indexB = orgs.indexOf(b.getId());
							return indexA.compareTo(indexB);
						}
					});
					rows.addAll(orgsList);
				}
				
				if (!staffList.isEmpty())
				{
					rows.add(this.getString(R.string.staff));
					Collections.sort(staffList, new Comparator<Staff>(){
						@Override
						public int compare(Staff lhs, Staff rhs)
						{
							Integer indexA = staff.indexOf(lhs.getId());
							Integer indexB = staff.indexOf(rhs.getId());
							return indexA.compareTo(indexB);
						}
					});
					rows.addAll(staffList);
				}
			}
			catch (SQLException e)
			{
				// Rows added before the failure are still handed to the adapter below.
				PLLog.printStackTrace(e);
			}
			setListAdapter(new RecentAdapter(rows));
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		Object o = l.getItemAtPosition(position);
		
		if (o instanceof Organization) {
			Intent i = new Intent(this, OrganizationInfo.class);
			i.putExtra("org", (Organization) o);
			startActivity(i);
			// Moves this organization to the recents list. Reopening this screen rebuilds the
			// order from the updated setting.
			PLUtil.updateRecent(
					"directory_recent_orgs",
					((Organization)o).getId());
			return;
		}
		
		// Organizations are handled first by class, so any remaining non-header row is checked by
		// view type.
		if (l.getAdapter().getItemViewType(position) == RecentAdapter.STAFF) {
			Intent i = new Intent(this, DirectoryStaffInfo.class);
			i.putExtra("id", ((Staff)o).getId());
			// The detail screen gets "Surname GivenName", while this list shows "Surname,
			// GivenName".
			i.putExtra("name", String.format("%1$s %2$s", ((Staff)o).getSurname(),((Staff)o).getGivenName()));
			i.putExtra("accountTitle", ((Staff)o).getTitle());
			i.putExtra("orgName", ((Staff)o).getOrganization().getName());
			startActivity(i);
			PLUtil.updateRecent(
					"directory_recent_staff",
					((Staff)o).getId());
			return;
		}
	}
	
	private class RecentAdapter extends PLArrayAdapter {
		
		/**
		 * Type 0 is used for the String group titles.
		 */
		static final int ORGANIZATION = 1;
		static final int STAFF = 2;
		
		public RecentAdapter(List recents) {
			super(recents);
		}
		
		private class ViewHolder {
			TextView line2, name;
			SquareImageView image;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup)
		{
			int type = getItemViewType(i);
			if (view == null) {
				// Each ViewHolder caches the child views once per inflated row. Organization rows
				// hide line2 and leave the holder's line2 null.
				if (type == 0)
					view = PLUtil.inflate(R.layout.list_header_simple, viewGroup);
				else if (type == ORGANIZATION)
				{
					view = PLUtil.inflate(R.layout.two_line_image_row, viewGroup);
					view.findViewById(R.id.line2).setVisibility(View.GONE);
					ViewHolder tag = new ViewHolder();
					tag.name = (TextView)view.findViewById(R.id.line1);
					tag.image = (SquareImageView)view.findViewById(R.id.image);
					view.setTag(tag);
				}
				else if (type == STAFF)
				{
					view = PLUtil.inflate(R.layout.two_line_image_row, viewGroup);
					ViewHolder tag = new ViewHolder();
					tag.name = (TextView)view.findViewById(R.id.line1);
					tag.line2 = (TextView)view.findViewById(R.id.line2);
					tag.image = (SquareImageView)view.findViewById(R.id.image);
					view.setTag(tag);
				}
			}
			
			if (type == 0)
				((TextView) view).setText((String) getItem(i));
			
			else if (type == ORGANIZATION)
			{
				Organization org = (Organization) getItem(i);
				ViewHolder tag = (ViewHolder)view.getTag();
				tag.name.setText(org.getName());
				String path = org.getThumbnail();
				if (PLUtil.validateString(path))
				{
					File f = PLUtil.getCachedFile(path);
					if (f.exists())
					{
						tag.image.setSquareImage(f);
					}
					else {
						tag.image.setImageResource(R.drawable.organization_default);
					}
				}
				else
					tag.image.setImageResource(R.drawable.organization_default);
			}
			
			else if (type == STAFF)
			{
				Staff s = (Staff)getItem(i);
				ViewHolder tag = (ViewHolder)view.getTag();
				tag.name.setText(String.format("%1$s, %2$s", s.getSurname(), s.getGivenName()));
				// For example, title "Principal" at "Rowland High" gives "Principal (Rowland
				// High)". With no valid title, only the organization name is shown.
				String secondLine = (PLUtil.validateString(s.getTitle()) ? (s.getTitle() + " (" + s.getOrganization().getName() + ")") : s.getOrganization().getName());
				tag.line2.setText(secondLine);
				// Nothing is downloaded here. Only an already cached file is shown, otherwise the
				// default picture.
				String path = s.getImage();
				if (PLUtil.validateString(path))
				{
					File f = PLUtil.getCachedFile(path);
					if (f.exists())
					{
						tag.image.setSquareImage(f);
					}
					else
					{
						tag.image.setImageResource(R.drawable.account_default);
					}
				}
				else
					tag.image.setImageResource(R.drawable.account_default);
			}
			return view;
		}

		@Override
		public int getItemViewType(int i) {
			final Object item = getItem(i);
			// Anything that is neither a String nor Staff is treated as an organization.
			return (item instanceof String) ? 0 : (item instanceof Staff) ? STAFF : ORGANIZATION;
		}
	}
}
