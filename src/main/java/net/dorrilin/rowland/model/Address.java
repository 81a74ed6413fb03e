/*
 * Maps one postal address from the server's JSON onto the Address table. It adds street lines,
 * city, state, post code and coordinates to the shared columns that DeliveryAddress fills.
 */
package net.dorrilin.rowland.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.model.Account;

import org.json.JSONObject;

/**
 * A postal address. Latitude and longitude are kept as the server's text.
 */
@DatabaseTable(tableName = "Address")
public class Address extends DeliveryAddress {
    @DatabaseField
    private String addressLine1;

    @DatabaseField
    private String addressLine2;

    @DatabaseField
    private String city;

    @DatabaseField
    private String state;

    @DatabaseField
    private String postCode;

    @DatabaseField
    private String latitude;

    @DatabaseField
    private String longitude;

    public Address() {
    }

    public Address(JSONObject jAddress, Account account) {
        super(jAddress, account);
        this.addressLine1 = jAddress.optString("addressLine1");
        this.addressLine2 = jAddress.optString("addressLine2");
        this.city = jAddress.optString("city");
        this.state = jAddress.optString("state");
        this.postCode = jAddress.optString("postCode");
        // optString gives a numeric latitude or longitude as its text, and gives an empty string
        // when the key is missing.
        this.latitude = jAddress.optString("latitude");
        this.longitude = jAddress.optString("longitude");
    }
}
