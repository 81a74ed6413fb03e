/*
 * ORMLite entity for one contact entry of an account: a phone number, an email address or a postal
 * address, all kept in one table and told apart by type. value holds the number, the email address
 * or the first address line, and the other address fields are filled only for addresses. The JSON
 * constructor picks the type from which key is present, and toJSON writes the same keys back along
 * with the enable and remove permissions. Each row belongs to one Account through the non-null
 * accountID foreign column.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class ContactInfo implements Serializable {

	public enum Type {
		PHONE, EMAIL, ADDRESS;

		@Override
		public String toString() {
			String s = super.toString();
			char[] chars = s.toCharArray();
			chars[0] = Character.toTitleCase(chars[0]);
			return new String(chars);
		}

		/**
		 * Returns the position in declaration order (PHONE 0, EMAIL 1, ADDRESS 2) or -1 for null;
		 * e.g. indexOf(EMAIL) gives 1.
		 */
		public static int indexOf(Type type) {
			int position = -1;
			if (type != null) {
				switch (type) {
				case PHONE:
					position = 0;
					break;
				case EMAIL:
					position = 1;
					break;
				case ADDRESS:
					position = 2;
					break;
				}
			}
			return position;
		}
	}

	/**
	 * ENUM_STRING stores the constant's name, so stored rows depend on the constant names rather
	 * than their order.
	 */
	@DatabaseField(dataType = DataType.ENUM_STRING)
	private Type type;

	@DatabaseField(id = true, columnName = "_id")
	private Integer id;

	@DatabaseField
	private String value;

	@DatabaseField
	private String value2;

	@DatabaseField
	private String fullAddress;

	@DatabaseField
	private String location;

	/**
	 * These flags default to false; each constructor other than the no-arg one sets them.
	 */
	@DatabaseField
	private Boolean enableAllowed = false;

	@DatabaseField
	private Boolean removeAllowed = false;

	@DatabaseField
	private Boolean enabled = false;

	/**
	 * Only the account's id is stored in accountID, and a row cannot be saved without an account.
	 */
	@DatabaseField(canBeNull = false, columnName = "accountID", foreign = true)
	private Account account;

	@DatabaseField
	private String city;

	@DatabaseField
	private String state;

	@DatabaseField
	private String postal;

	@DatabaseField
	private String latitude;

	@DatabaseField
	private String longitude;

	/**
	 * Sort position; no constructor sets it, so it is 0 unless it is loaded from the database or
	 * set through setOrder.
	 */
	@DatabaseField
	private int order;

	public ContactInfo() {
	}

	public ContactInfo(Type type, int id, Account account, String value,
			String location, Boolean enabled, Boolean removeAllowed,
			Boolean enableAllowed) {
		super();
		this.type = type;
		this.id = id;
		this.account = account;
		this.value = value;
		this.location = location;
		this.removeAllowed = removeAllowed;
		this.enableAllowed = enableAllowed;
		this.enabled = enabled;
	}

	public ContactInfo(Type type, int id, Account account, String line1,
			String location, Boolean enabled, Boolean removeAllowed,
			Boolean enableAllowed, String line2, String city, String state,
			String postal, String lat, String lng) {
		// Reuses the shorter constructor for the shared fields, with line1 as value, then adds the
		// address parts.
		this(type, id, account, line1, location, enabled, removeAllowed,
				enableAllowed);
		this.city = city;
		this.latitude = lat;
		this.location = location;
		this.longitude = lng;
		this.postal = postal;
		this.state = state;
		this.value2 = line2;
	}

	public ContactInfo(JSONObject jContactInfo, Account account) {
		this.account = account;
		this.id = jContactInfo.optInt("id");
		this.location = jContactInfo.optString("location");
		this.enabled = jContactInfo.optBoolean("enable");
		JSONObject permissions = jContactInfo.optJSONObject("permissions");
		// Expects a "permissions" object holding the "enable" and "remove" flags.
		this.enableAllowed = permissions.optBoolean("enable");
		this.removeAllowed = permissions.optBoolean("remove");

		// The type comes from the first key found, checked as phone and then email, and anything
		// else is an address. So an entry with only "emailAddress" gives EMAIL, and one with both
		// keys gives PHONE.
		if (jContactInfo.has("phoneNumber")) {
			type = Type.PHONE;
			value = jContactInfo.optString("phoneNumber");
		} else if (jContactInfo.has("emailAddress")) {
			type = Type.EMAIL;
			value = jContactInfo.optString("emailAddress");
		} else {
			type = Type.ADDRESS;
			value = jContactInfo.optString("addressLine1");
			value2 = jContactInfo.optString("addressLine2");
			city = jContactInfo.optString("city");
			state = jContactInfo.optString("state");
			postal = jContactInfo.optString("postCode");
			fullAddress = jContactInfo.optString("address");
			latitude = jContactInfo.optString("latitude");
			longitude = jContactInfo.optString("longitude");
		}
	}

	/**
	 * Needs type set, since switching on a null enum throws. JSONObject.put with a null value
	 * removes the key, so unset fields are left out. "address" is read by the JSON constructor but
	 * is not written here.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject jAddress = new JSONObject();

		jAddress.put("id", id);
		jAddress.put("location", location);
		jAddress.put("enable", enabled);

		JSONObject permissions = new JSONObject();
		permissions.put("enable", enableAllowed);
		permissions.put("remove", removeAllowed);
		jAddress.put("permissions", permissions);

		String valueKey = null;
		switch (type) {
		case PHONE:
			valueKey = "phoneNumber";
			break;
		case EMAIL:
			valueKey = "emailAddress";
			break;
		case ADDRESS:
			valueKey = "addressLine1";
			jAddress.put("addressLine2", value2);
			jAddress.put("city", city);
			jAddress.put("state", state);
			jAddress.put("postCode", postal);
			jAddress.put("latitude", latitude);
			jAddress.put("longitude", longitude);
			break;
		}
		if (valueKey != null) {
			jAddress.put(valueKey, value);
		}

		return jAddress;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Account getAccount() {
		return account;
	}

	public Boolean getEnableAllowed() {
		return enableAllowed;
	}

	public Integer getId() {
		return id;
	}

	public Boolean isRemoveAllowed() {
		return removeAllowed;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String lat) {
		this.latitude = lat;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String lng) {
		this.longitude = lng;
	}

	public String getPostal() {
		return postal;
	}

	public void setPostal(String postal) {
		this.postal = postal;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public String getFullAddress() {
		return fullAddress;
	}

	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
