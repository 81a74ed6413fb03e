/*
 * Binds the shared staff columns to the Staff table, adds the row id and the owning organization,
 * and makes each entry filterable by name.
 */
package net.dorrilin.rowland.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.PLFilter;
import net.dorrilin.common.model.Organization;

/**
 * A directory entry. DirectoryStaffInfo writes the rows with raw SQL, with sections as the
 * comma-joined section names.
 */
@DatabaseTable(tableName = "Staff")
public class Staff extends net.dorrilin.common.model.Staff implements PLFilter.PLFilterable {
    @DatabaseField(id = true, columnName = "_id")
    private int id;

    /**
     * foreignAutoRefresh makes ORMLite load the whole Organization row whenever a Staff row is
     * read, so getOrganization has its fields, not only its id.
     */
    @DatabaseField(foreign = true, columnName = "organizationID", foreignAutoRefresh = true)
    private Organization organization;

    public int getId() {
        return id;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getSurname() {
        return surname;
    }

    public Organization getOrganization() {
        return organization;
    }

    @Override
    public String getFilterString() {
        // Filtering always matches the given-name-first form, such as "Jane Smith", and never
        // "Smith, Jane".
        return getFullName(false);
    }
}
