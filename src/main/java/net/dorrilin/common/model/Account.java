/*
 * ORMLite entity for a user account, built from server JSON or loaded from the Account table. It
 * keeps the raw "organizations" JSON text and a serialized list of the ids in it. getOrganizations
 * rebuilds that list from the text when it is empty, writes it back through the DAO and then
 * queries the organization table by id. updateFromJSON merges a newer JSON object into the fields
 * without saving, so the caller must persist the result. Delivery addresses and relationships are
 * eager foreign collections that point back through their "account" field.
 */
package net.dorrilin.common.model;

import com.google.common.collect.Lists;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Account")
public class Account implements PLFilter.PLFilterable {

	@DatabaseField(id = true, columnName = "_id")
	private Integer id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String title;

	@DatabaseField
	private String organizations;

	/**
	 * Stored as one serialized value, so the ids cannot be filtered in SQL.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<Integer> organizationIDs;

	@DatabaseField
	private Integer permissions;

	@DatabaseField
	private String profilePicUrl;

	@DatabaseField(columnName = "canConfigureAlerts")
	private boolean configureAlerts;

	@ForeignCollectionField(eager = true, foreignFieldName = "account")
	private ForeignCollection<ContactInfo> deliveryAddresses;

	@ForeignCollectionField(eager = true, foreignFieldName = "account")
	private ForeignCollection<Relationship> relationships;

	protected final int PERMISSION_ALL = 255;

	public Account() {
	}

	public Account(int id, String name, List<Integer> organizations) {
		this.id = id;
		this.name = name;
		// The cast requires an ArrayList; any other List type throws ClassCastException.
		this.organizationIDs = (ArrayList<Integer>) organizations;
	}

	public Account(JSONObject jAccount) {
		this.id = jAccount.optInt("id");
		this.name = jAccount.optString("name");
		this.title = jAccount.optString("title");
		this.profilePicUrl = jAccount.optString("profilePicURL");
		// optString gives the array's JSON text, so the same value is stored raw here and parsed
		// into ids below.
		this.organizations = jAccount.optString("organizations");

		// cache mine
		organizationIDs = Lists.newArrayList();
		// Needs an "organizations" array in the JSON; an element without "id" adds 0.
		JSONArray jMine = jAccount.optJSONArray("organizations");
		for (int i = 0; i < jMine.length(); i++) {
			JSONObject o = jMine.optJSONObject(i);
			organizationIDs.add(o.optInt("id"));
		}

		this.configureAlerts = jAccount.optBoolean("canConfigureAlerts");
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Integer> getOrganizationIDs() {
		return organizationIDs;
	}

	public void setOrganizationIDs(List<Integer> organizationIDs) {
		this.organizationIDs = (ArrayList<Integer>) organizationIDs;
	}

	public <ORM extends Data> List<? extends Organization> getOrganizations(
			ORM db) {
		// An empty list is rebuilt from the raw text, e.g. [{"id":4},{"id":9}] gives [4, 9], and
		// then saved. Bad JSON returns an empty list, while a failed save is only logged and the
		// query still runs.
		if (organizationIDs == null || organizationIDs.isEmpty()) {
			organizationIDs = Lists.newArrayList();
			try {
				JSONArray jOrganizations = new JSONArray(organizations);
				for (int i = 0; i < jOrganizations.length(); i++) {
					organizationIDs.add(jOrganizations.optJSONObject(i)
							.optInt("id"));
				}
				db.getAccounts().update(this);
			} catch (JSONException e) {
				PLLog.printStackTrace(e);
				return Lists.newArrayList();
			} catch (SQLException e) {
				PLLog.printStackTrace(e);
			}
		}

		List<? extends Organization> list;
		try {
			// IN query on "_id"; a failure is logged and an empty list is returned.
			list = db.getOrganizations().queryBuilder().where()
					.in("_id", organizationIDs).query();
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			list = Lists.newArrayList();
		}
		return list;
	}

	public Integer getPermissions() {
		return permissions;
	}

	public void setPermissions(Integer permissions) {
		this.permissions = permissions;
	}

	public String getProfilePicUrl() {
		return profilePicUrl;
	}

	public void setProfilePicUrl(String profilePicUrl) {
		this.profilePicUrl = profilePicUrl;
	}

	public ForeignCollection<ContactInfo> getDeliveryAddresses() {
		return deliveryAddresses;
	}

	public ForeignCollection<Relationship> getRelationships() {
		return relationships;
	}

	@Override
	public String getFilterString() {
		return name;
	}

	public void updateFromJSON(JSONObject jAccount) {
		// optString returns an empty string for a missing key, so a missing name, title or URL
		// becomes empty rather than null.
		if (name == null || !name.equals(jAccount.optString("name"))) {
			name = jAccount.optString("name");
		}
		if (title == null || !title.equals(jAccount.optString("title"))) {
			title = jAccount.optString("title");
		}
		if (profilePicUrl == null
				|| !profilePicUrl.equals(jAccount.optString("profilePicURL"))) {
			// When a known URL changes, the local file "profilepic-<id>" kept for the old URL is
			// deleted.
			if (profilePicUrl != null) {
				new File(PLApplication.getContext().getFilesDir(),
						"profilepic-" + id).delete();
			}
			profilePicUrl = jAccount.optString("profilePicURL");
		}
		configureAlerts = jAccount.optBoolean("canConfigureAlerts");
		// Ids are rebuilt only when the raw text changed, using the same loop as the JSON
		// constructor.
		if (organizations == null
				|| !organizations.equals(jAccount.optString("organizations"))) {
			organizations = jAccount.optString("organizations");
			organizationIDs = Lists.newArrayList();
			JSONArray jMine = jAccount.optJSONArray("organizations");
			for (int i = 0; i < jMine.length(); i++) {
				JSONObject o = jMine.optJSONObject(i);
				organizationIDs.add(o.optInt("id"));
			}
		}
	}
}
