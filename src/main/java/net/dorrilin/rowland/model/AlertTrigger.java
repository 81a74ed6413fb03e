/*
 * ORMLite-mapped row of the AlertTrigger table, holding one alert type with its descriptions,
 * enabled flag and threshold; it is filled by the constructor or by ORMLite, and afterwards only
 * the threshold can be changed through a setter.
 */
package net.dorrilin.rowland.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AlertTrigger")
public class AlertTrigger {
    /**
     * The type string is the primary key, stored in the _id column, so there is one row per alert
     * type.
     */
    @DatabaseField(id = true, columnName = "_id")
    private String type;

    @DatabaseField
    private String shortDescription;

    @DatabaseField
    private String longDescription;

    @DatabaseField
    private Boolean enabled;

    /**
     * The threshold is kept as text, so any numeric meaning is up to the reader.
     */
    @DatabaseField
    private String threshold;

    /**
     * ORMLite needs this no-argument constructor to build rows read from the database.
     */
    public AlertTrigger() {}

    public AlertTrigger(String type, String shortDescription, String longDescription, Boolean enabled, String threshold) {
        this.type = type;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.enabled = enabled;
        this.threshold = threshold;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getThreshold() {
        return threshold;
    }

    public String getType() {
        return type;
    }

    public void setThreshold(String threshold) {
        this.threshold = threshold;
    }
}
