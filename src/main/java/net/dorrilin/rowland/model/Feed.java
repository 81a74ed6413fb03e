/*
 * Maps feed records from the server's JSON into ORMLite rows of the Feed table and reads them back
 * per organization. fetchAllFromServer pulls the list for a type only when that resource is stale.
 * It turns each object into a Feed through fromJSON, saves it by id, then stamps the update time.
 * The query methods filter stored rows by organization id and a mash id constant, each borrowing
 * the shared DataModel helper from OpenHelperManager.
 */
package net.dorrilin.rowland.model;

import com.google.common.collect.Maps;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.model.Organization;
import net.dorrilin.rowland.Api;
import net.dorrilin.rowland.Constants;
import net.dorrilin.rowland.DataModel;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "Feed")
public class Feed implements PLFilter.PLFilterable, BasicInfo {
	
	/**
	 * Attaches the stored Organization whose id is the JSON "organizationID", or an unsaved one
	 * holding only that id when no row exists. On a SQLException the placeholder from the
	 * two-argument overload stays. finally releases the helper so the getHelper call is matched.
	 */
	public static Feed fromJSON (JSONObject jFeed) {
		Feed f = fromJSON(jFeed, null);
		try {
			f.organization = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class)
					.getOrganizations().queryForId(jFeed.optInt("organizationID"));
			if (f.organization == null) {
				f.organization = new Organization();
				f.organization.setId(jFeed.optInt("organizationID"));
			}
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return f;
	}
	
	/**
	 * optInt/optString turn missing keys into 0 or an empty string. A given Organization is used
	 * as is; with null, a new unsaved one carrying only "organizationID" is attached.
	 */
	public static Feed fromJSON(JSONObject jFeed, Organization o) {
		Feed f = new Feed();
		f.id = jFeed.optInt("feedID");
		f.name = jFeed.optString("name");
		f.url = jFeed.optString("url");
		f.mashID = jFeed.optInt("mashID");
		f.type = jFeed.optString("type");
		if (o == null) {
			o = new Organization();
			o.setId(jFeed.optInt("organizationID"));
		}
		f.organization = o;
		return f;
	}
	
	public static void fetchAllFromServer(String type) {
		// No network call is made while the stored update time for this type is still fresh.
		if (net.dorrilin.rowland.PLUtil.isResourceStale(PLUtil.Resource.FEEDS, type)) {
			JSONArray feeds = Api.FeedsGet(type);
			if (feeds != null) {
				Dao<Feed,Integer> dao;
				JSONObject feed;
				// Set when any single save fails; the loop goes on, but the update time is not
				// stamped, so the next call fetches again.
				boolean problems = false;
				Feed f;
				try {
					dao = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class).getFeeds();
					for (int i = 0; i < feeds.length(); i++) {
						feed = feeds.optJSONObject(i);
						f = fromJSON(feed);
						try {
							// Keyed on the _id column, so a feed already stored with the same
							// feedID is overwritten, not duplicated.
							dao.createOrUpdate(f);
						} catch (SQLException e) {
							PLLog.printStackTrace(e);
							problems = true;
						}
					}
					if (!problems) {
						net.dorrilin.rowland.PLUtil.setUpdatedTime(PLUtil.Resource.FEEDS, type);
					}
				} catch (SQLException e) {
					PLLog.printStackTrace(e);
				}
			}
		}
	}
	
	public static List<Feed> newsForOrganization(Organization o) throws SQLException {
		// Both keys must match: a feed of this organization with another mash id is left out.
		Map<String,Object> where = Maps.newHashMap();
		where.put("organizationID", o.getId());
		where.put("mashID", Constants.MASH_ID_NEWS);
		List<Feed> feeds = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class)
				.getFeeds().queryForFieldValues(where);
		OpenHelperManager.releaseHelper();
		return feeds;
	}
	
	public static List<Feed> sportsForOrganization(Organization o) throws SQLException {
		Map<String,Object> where = Maps.newHashMap();
		where.put("organizationID", o.getId());
		where.put("mashID", Constants.MASH_ID_SPORTS);
		List<Feed> feeds = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class)
				.getFeeds().queryForFieldValues(where);
		OpenHelperManager.releaseHelper();
		return feeds;
	}
	
	@Override
	public String getFilterString() {
		return name;
	}
	
	@DatabaseField(columnName="_id",id=true)
	private int id;
	
	@DatabaseField
	private String name;
	
	/**
	 * Only the organization's id is written to organizationID; foreignAutoRefresh makes ORMLite
	 * load the full Organization when a Feed is read.
	 */
	@DatabaseField(columnName="organizationID", foreign=true, foreignAutoRefresh=true)
	private Organization organization;
	
	@DatabaseField
	private String type;
	
	@DatabaseField
	private String url;
	
	@DatabaseField
	private Integer mashID;

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Integer getMashID() {
		return mashID;
	}

	public void setMashID(Integer mashID) {
		this.mashID = mashID;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
