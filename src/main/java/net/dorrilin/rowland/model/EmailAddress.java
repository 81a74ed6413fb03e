/*
 * Maps one e-mail entry from the server's JSON onto the EmailAddress table, adding the address
 * text to the shared columns.
 */
package net.dorrilin.rowland.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.model.Account;

import org.json.JSONObject;

@DatabaseTable(tableName = "EmailAddress")
public class EmailAddress extends DeliveryAddress {
    @DatabaseField
    private String emailAddress;

    public EmailAddress() {
    }

    public EmailAddress(JSONObject jEmail, Account account) {
        super(jEmail, account);
        this.emailAddress = jEmail.optString("emailAddress");
    }

    public String getValue() {
        return emailAddress;
    }
}
