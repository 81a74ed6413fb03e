/*
 * Wraps the app's SQLite database through ORMLite. On first open it creates the account, contact
 * info, relationship and organization tables, and it hands out DAOs for three of them, each built
 * on first request and reused for the life of that helper instance. A static query method opens a
 * short-lived helper for one raw query. A static parser copies an organization's sign-in and
 * visibility flags from a JSON object into app settings.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ORMLite open helper for the local database. Account, ContactInfo, Relationship and Organization
 * tables are created on first open.
 */
public class Data extends OrmLiteSqliteOpenHelper
{
	private static final String DB_NAME = "database.db";
	private static final int DB_VERSION = 2;
	
	private Dao<Account, Integer> accounts;
	private Dao<ContactInfo, Integer> deliveryAddresses;
	private Dao<Organization, Integer> organizations;
	
	public Data(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connection)
	{
		// Each call skips a table that already exists. A failure is only printed, and the tables
		// after the failing one in this list are not created.
		try
		{
			TableUtils.createTableIfNotExists(connection, Account.class);
            TableUtils.createTableIfNotExists(connection, ContactInfo.class);
            TableUtils.createTableIfNotExists(connection, Relationship.class);
            TableUtils.createTableIfNotExists(connection, Organization.class);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connection, int oldVersion, int newVersion)
	{
	}
	
	public static Cursor SelectFromDB(String query)
	{
		// A new helper on the application context, separate from any other instance.
		Data data = new Data(PLApplication.getContext());
		// The rows are read before this helper is closed. The caller owns the returned cursor and
		// must close it.
		Cursor cursor = data.getReadableDatabase().rawQuery(query, null);
		// getCount makes the query run now, while the database is still open.
		cursor.getCount();
		data.close();
		return cursor;
	}
	
	public Dao<Account, Integer> getAccounts() throws SQLException
	{
		// Built once per helper and then reused. getDao's SQLException passes on to the caller.
		if(accounts == null)
			accounts = getDao(Account.class);
		return accounts;
	}
	
	public Dao<ContactInfo, Integer> getDeliveryAddresses() throws SQLException
	{
		if(deliveryAddresses == null)
			deliveryAddresses = getDao(ContactInfo.class);
		return deliveryAddresses;
	}
	
	public Dao<Organization, Integer> getOrganizations() throws SQLException
	{
		if(organizations == null)
			organizations = getDao(Organization.class);
		return organizations;
	}
	
	public Organization insertOrganization(JSONObject org)
	{
		Organization o = new Organization(org);
		// createOrUpdate inserts the row, or updates the row with the same id. On failure the
		// error is only logged and the object is still returned.
		try
		{
			getOrganizations().createOrUpdate(o);
		}
		catch (SQLException e)
		{
			PLLog.printStackTrace(e);
		}
		return o;
	}

    public void clearDB()
    {
        try
        {
            // Empties only the account and contact info tables. Relationship and organization rows
            // stay.
            TableUtils.clearTable(connectionSource, Account.class);
            TableUtils.clearTable(connectionSource, ContactInfo.class);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    public static void processOrgAnonInfo(JSONObject jInfo)
    {
        if(jInfo == null)
            return;

        JSONArray thirdPartyLoginOptions = jInfo.optJSONArray("thirdPartyLoginOptions");
        // With no array, both provider flags keep their stored values. With one, a flag is true
        // only if its exact, case-sensitive name appears: ["Google"] stores false for the first
        // and true for the second.
        if(thirdPartyLoginOptions != null)
        {
            boolean facebook = false, google = false;
            for(int i = 0; i < thirdPartyLoginOptions.length(); i++)
            {
                String option = thirdPartyLoginOptions.optString(i);
                if("Facebook".equals(option))
                    facebook = true;
                else if("Google".equals(option))
                    google = true;
            }

            PLUtil.addSetting("facebookLogin", facebook);
            PLUtil.addSetting("googleLogin", google);
        }

        // optBoolean gives false for a missing key here, while viewStaffDirectory defaults to true
        // below.
        PLUtil.addSetting("loginEnabled", jInfo.optBoolean("communityAppLoginEnabled"));
        PLUtil.addSetting("publicInfoEnabled", jInfo.optBoolean("communityAppPublicInfoEnabled"));

        PLUtil.addSetting("viewStaffDirectory", jInfo.optBoolean("viewStaffDirectory", true));

        // A missing name gives null. The name is stored only when it passes validateString and
        // differs from one fixed literal.
        String orgName = jInfo.optString("orgName", null);
        if(PLUtil.validateString(orgName) && !"ParentLink".equals(orgName))
            PLUtil.setOrgName(orgName);

        // Records the school info refresh time whether or not any field was present.
        PLUtil.setUpdatedTime(PLUtil.Resource.SCHOOL_INFO);
    }
}
