/*
 * Builds CustomLink rows from the server's JSON and stores them. FetchAll requests the links of a
 * type and constructs a Link from each object, which resolves its organization against the
 * database and inserts any missing one. It then writes each link by id and stamps the update time
 * for that type. The empty constructor is the one ORMLite uses to build rows it reads.
 */
package net.dorrilin.rowland.model;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.model.Organization;
import net.dorrilin.rowland.Api;
import net.dorrilin.rowland.DataModel;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "CustomLink")
public class Link implements PLFilter.PLFilterable, BasicInfo {
	
	public Link() {
		
	}
	
	/**
	 * The organization id comes from "orgID", not "organizationID" as in Feed. If no stored
	 * Organization has it, a new one with only that id is inserted so the foreign key points at a
	 * real row; on a SQLException an unsaved placeholder with the same id is kept instead.
	 */
	public Link(JSONObject jLink) {
		this.id = jLink.optInt("customLinkID");
		this.name = jLink.optString("name");
		this.url = jLink.optString("url");
		this.type = jLink.optString("type");
		int orgID = jLink.optInt("orgID");
		try {
			DataModel db = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class);
			this.organization = db.getOrganizations().queryForId(orgID);
			if (this.organization == null) {
				this.organization = new Organization();
				this.organization.setId(orgID);
				db.getOrganizations().create(this.organization);
			}
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			this.organization = new Organization();
			this.organization.setId(orgID);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
	
	@DatabaseField(columnName="_id",id=true)
	private int id;
	
	@DatabaseField
	private String name;
	
	@DatabaseField
	private String url;
	
	@DatabaseField
	private String type;
	
	@DatabaseField(columnName="organizationID", foreign=true, foreignAutoRefresh=true)
	private Organization organization;

	@Override
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	@Override
	public String getFilterString() {
		return name;
	}
	
	/**
	 * Runs on every call, with no staleness check. A SQLException from any save leaves the loop
	 * and propagates, so the update time is stamped only when every link was written.
	 */
	public static void FetchAll( String type ) throws SQLException {
		JSONArray jLinks = Api.LinksGet(type);
		if (jLinks != null) {
			Link l;
			JSONObject jLink;
			Dao<Link,Integer> dbLinks = OpenHelperManager.getHelper(PLApplication.getContext(), DataModel.class).getLinks();
			for (int i = 0; i < jLinks.length(); i++) {
				jLink = jLinks.optJSONObject(i);
				l = new Link(jLink);
				// Keyed on customLinkID, so a link seen again replaces its stored row.
				dbLinks.createOrUpdate(l);
			}
			net.dorrilin.rowland.PLUtil.setUpdatedTime(PLUtil.Resource.LINKS, type);
		}
	}
}
