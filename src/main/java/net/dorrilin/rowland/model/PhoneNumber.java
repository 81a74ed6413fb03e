/*
 * Maps one phone entry from the server's JSON onto the PhoneNumber table, adding the number text
 * to the shared columns.
 */
package net.dorrilin.rowland.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.model.Account;

import org.json.JSONObject;

@DatabaseTable(tableName = "PhoneNumber")
public class PhoneNumber extends DeliveryAddress {
    @DatabaseField
    private String phoneNumber;

    public PhoneNumber() {
    }

    /**
     * The number is read from "phoneNumber", and is an empty string when that key is missing.
     */
    public PhoneNumber(JSONObject jPhone, Account account) {
        super(jPhone, account);
        this.phoneNumber = jPhone.optString("phoneNumber");
    }

    public String getValue() {
        return phoneNumber;
    }
}
