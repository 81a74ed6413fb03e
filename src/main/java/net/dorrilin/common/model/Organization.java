package net.dorrilin.common.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.google.common.base.Charsets;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.PLUtil.Resource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A school or the district itself, keyed by the server's id. Screens also read the row with raw
 * SQL, so the column names are fixed: phone, zip, hasStaff (never NULL) and principals (a BLOB
 * holding the JSON array text).
 */
@DatabaseTable(tableName = "Organization")
public class Organization implements Serializable, PLFilter.PLFilterable {

	@DatabaseField(id = true, columnName = "_id")
	private int id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String shortName;

	/**
	 * Also the section header under which lists group the organization.
	 */
	@DatabaseField
	private String type;

	@DatabaseField
	private String timezone;

	@DatabaseField
	private String image;

	@DatabaseField
	private String thumbnail;

	@DatabaseField
	private String phone;

	@DatabaseField
	private String email;

	@DatabaseField
	private String addressLine1;

	@DatabaseField
	private String addressLine2;

	@DatabaseField
	private String city;

	@DatabaseField
	private String state;

	@DatabaseField
	private String zip;

	@DatabaseField
	private String url;

	@DatabaseField
	private boolean hasStaff;

	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	private byte[] principals;

	public Organization() {
	}

	/**
	 * Reads one object of the /schools list. The server's phoneNumber and postCode go into phone
	 * and zip.
	 */
	public Organization(JSONObject jOrg) {
		this.id = jOrg.optInt("id");
		this.name = jOrg.optString("name");
		this.shortName = jOrg.optString("shortName");
		this.type = jOrg.optString("type");
		this.timezone = jOrg.optString("timezone");
		this.image = jOrg.optString("image");
		this.thumbnail = jOrg.optString("thumbnail");
		this.phone = jOrg.optString("phoneNumber");
		this.email = jOrg.optString("email");
		this.addressLine1 = jOrg.optString("addressLine1");
		this.addressLine2 = jOrg.optString("addressLine2");
		this.city = jOrg.optString("city");
		this.state = jOrg.optString("state");
		this.zip = jOrg.optString("postCode");
		this.url = jOrg.optString("url");
		this.hasStaff = jOrg.optBoolean("hasStaff");
		JSONArray jPrincipals = jOrg.optJSONArray("principals");
		if (jPrincipals != null) {
			this.principals = jPrincipals.toString().getBytes(Charsets.UTF_8);
		}
	}

	/**
	 * Stores every organization of the district. The SCHOOLS loading flag is up while it runs, and
	 * the update time is set only when the server answered.
	 */
	public static void fetchAllFromServer(Data db) {
		PLUtil.loadingStarted(Resource.SCHOOLS);
		JSONArray jOrgs = Api.OrganizationsGet(false, false);
		if (jOrgs != null) {
			for (int i = 0; i < jOrgs.length(); i++) {
				db.insertOrganization(jOrgs.optJSONObject(i));
			}
			PLUtil.setUpdatedTime(Resource.SCHOOLS);
		}
		PLUtil.loadingStopped(Resource.SCHOOLS);
	}

	/**
	 * Returns the organizations of the query (all of them when it is null) sorted by type and then
	 * name, with each type as a String header before its group. For example ["District",
	 * district, "High School", east, west].
	 */
	public static List getSortedOrgList(PreparedQuery<Organization> pq) {
		List<Organization> orgs;
		Data db = (Data) OpenHelperManager.getHelper(PLApplication.getContext());
		try {
			orgs = (pq == null) ? db.getOrganizations().queryForAll() : db.getOrganizations().query(pq);
		} catch (SQLException e) {
			PLLog.printStackTrace(e);
			orgs = Lists.newArrayList();
		} finally {
			OpenHelperManager.releaseHelper();
		}
		Collections.sort(orgs, new Comparator<Organization>() {
			@Override
			public int compare(Organization a, Organization b) {
				return ComparisonChain.start()
						.compare(a.type, b.type, Ordering.natural().nullsFirst())
						.compare(a.name, b.name, Ordering.natural().nullsFirst())
						.result();
			}
		});
		List<Object> rows = Lists.newArrayList();
		String header = null;
		for (Organization o : orgs) {
			if (PLUtil.validateString(o.type) && !o.type.equals(header)) {
				rows.add(header = o.type);
			}
			rows.add(o);
		}
		return rows;
	}

	/**
	 * Runs the query, which must select the organization's type as "type", and returns its rows as
	 * ContentValues grouped by type under String headers. The sort is stable, so the query's own
	 * order is kept within each type.
	 */
	public static List<Object> getSortedOrgListRawQuery(String sql) {
		List<ContentValues> cvs = Lists.newArrayList();
		Data db = (Data) OpenHelperManager.getHelper(PLApplication.getContext());
		Cursor c = db.getReadableDatabase().rawQuery(sql, null);
		while (c.moveToNext()) {
			ContentValues cv = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, cv);
			cvs.add(cv);
		}
		c.close();
		OpenHelperManager.releaseHelper();
		Collections.sort(cvs, new Comparator<ContentValues>() {
			@Override
			public int compare(ContentValues a, ContentValues b) {
				return Ordering.natural().nullsFirst().compare(a.getAsString("type"), b.getAsString("type"));
			}
		});
		List<Object> rows = Lists.newArrayList();
		String header = null;
		for (ContentValues cv : cvs) {
			String type = cv.getAsString("type");
			if (PLUtil.validateString(type) && !type.equals(header)) {
				rows.add(header = type);
			}
			rows.add(cv);
		}
		return rows;
	}

	@Override
	public String getFilterString() {
		return name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}

	public String getImage() {
		return image;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	public String getUrl() {
		return url;
	}

	public boolean hasStaff() {
		return hasStaff;
	}

	/**
	 * The UTF-8 text of the JSON array [{name, accountID, title, thumbnail}], or null.
	 */
	public byte[] getPrincipals() {
		return principals;
	}

	/**
	 * Null when the server gave none, because DateTimeZone.forID("") throws.
	 */
	public String getTimezone() {
		return PLUtil.validateString(timezone) ? timezone : null;
	}
}
