/*
 * Maps a district link resource from the API's JSON to the DistrictResource table. The icon is
 * chosen from the MIME type guessed from the URL's extension, and any audio URL gets the AUDIO
 * icon. The organization is built from the ids and names in the same JSON, or the caller supplies
 * it through the second builder.
 */
package net.dorrilin.rowland.model;

import android.webkit.MimeTypeMap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.PLFilter;
import net.dorrilin.common.model.Organization;

import org.json.JSONObject;

@DatabaseTable(tableName = "DistrictResource")
public class DistrictResource implements PLFilter.PLFilterable {
    @DatabaseField(id = true, columnName = "_id")
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String url;

    @DatabaseField
    private String thumbnail;

    @DatabaseField
    private String icon;

    @DatabaseField(foreign = true, columnName = "organizationID", foreignAutoRefresh = true)
    private Organization organization;

    /**
     * Builds the resource from JSON alone without reading the database.
     */
    public static DistrictResource fromJSON(JSONObject jLink) {
        DistrictResource r = new DistrictResource();

        r.id = jLink.optInt("customLinkID");
        r.name = jLink.optString("name");
        r.url = jLink.optString("url");
        r.thumbnail = jLink.optString("thumbnail");

        // For a URL ending "talk.mp3" the extension is "mp3", which maps to an audio MIME type, so
        // the icon becomes AUDIO; an unknown extension gives a null MIME type, and then the JSON
        // iconID is used.
        String extension = MimeTypeMap.getFileExtensionFromUrl(r.url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if(mimeType != null && mimeType.startsWith("audio")) {
            r.icon = "AUDIO"; // always override MP3's
        } else {
            r.icon = jLink.optString("iconID");
        }

        // This organization carries only the id and name from the JSON, not a row read from the
        // database.
        r.organization = new Organization();
        r.organization.setId(jLink.optInt("orgID"));
        r.organization.setName(jLink.optString("orgName"));

        return r;
    }

    /**
     * Same as the single-argument builder, but the organization built from the JSON is replaced by
     * the one passed in.
     */
    public static DistrictResource fromJSON(JSONObject jLink, Organization organization) {
        DistrictResource r = fromJSON(jLink);
        r.organization = organization;
        return r;
    }

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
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

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

    /**
     * Filtering matches against the resource name.
     */
    @Override
    public String getFilterString() {
        return name;
    }
}
