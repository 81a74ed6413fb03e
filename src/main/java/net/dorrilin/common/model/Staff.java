package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * A staff member of the directory. The app's subclass gives the table, the id and the
 * organization; these columns are shared. AccountViewBase reads sections as a JSON array of
 * {name} objects.
 */
public class Staff {

	@DatabaseField(columnName = "firstName")
	protected String givenName;

	@DatabaseField(columnName = "lastName")
	protected String surname;

	@DatabaseField
	private String title;

	@DatabaseField
	private String email;

	@DatabaseField
	private String phone;

	@DatabaseField
	private String image;

	@DatabaseField
	private String bio;

	@DatabaseField
	private String sections;

	/**
	 * "Jane Smith", or "Smith, Jane" when surnameFirst is true.
	 */
	public String getFullName(boolean surnameFirst) {
		return surnameFirst ? surname + ", " + givenName : givenName + " " + surname;
	}

	public String getTitle() {
		return title;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getImage() {
		return image;
	}

	public String getBio() {
		return bio;
	}

	public String getSections() {
		return sections;
	}
}
