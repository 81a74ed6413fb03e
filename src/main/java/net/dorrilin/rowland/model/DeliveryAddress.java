/*
 * Holds the row id, owning account, location and two flags common to the contact entries, and
 * fills them from one server JSON object.
 */
package net.dorrilin.rowland.model;

import com.j256.ormlite.field.DatabaseField;

import net.dorrilin.common.model.Account;

import org.json.JSONObject;

/**
 * Columns shared by PhoneNumber, EmailAddress and Address, the same ones
 * DataModel.PopulateSharedAddressContentValues writes. The "permissions" object must be present.
 */
public abstract class DeliveryAddress {
    @DatabaseField(id = true, columnName = "_id")
    private int id;

    @DatabaseField(foreign = true, columnName = "accountID")
    private Account account;

    @DatabaseField
    private String location;

    @DatabaseField
    private boolean remove;

    @DatabaseField
    private boolean enabled;

    protected DeliveryAddress() {
    }

    protected DeliveryAddress(JSONObject jAddress, Account account) {
        // optInt gives 0 when "id" is missing. Because id is the row key, such rows would all
        // share key 0.
        this.id = jAddress.optInt("id");
        this.account = account;
        this.location = jAddress.optString("location");
        this.remove = jAddress.optJSONObject("permissions").optBoolean("remove");
        // The JSON key is "enable", while the column is enabled. optBoolean gives false when the
        // key is missing.
        this.enabled = jAddress.optBoolean("enable");
    }
}
