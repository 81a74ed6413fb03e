package net.dorrilin.rowland;

/**
 * Adds app-specific values to the shared constants. A field declared here with the same name hides
 * the parent's.
 */
public class Constants extends net.dorrilin.common.Constants {

    public static final String COMM_AUTH_TOKEN = "YOUR_COMM_AUTH_TOKEN";

    // v - Keys - v //
    public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
    public static final String GOOGLE_CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    /**
     * Scopes are space-separated in one string, as OAuth 2.0 expects.
     */
    public static final String OAUTH2_SCOPE = "https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
    /**
     * Out-of-band redirect: the authorization code is shown to the user instead of being sent to a
     * redirect URI.
     */
    public static final String OAUTH2_REDIRECT = "urn:ietf:wg:oauth:2.0:oob";
    public static final String OAUTH2_ENDPOINT = "https://accounts.google.com/o/oauth2/";
    // ^ - Keys - ^ //

    // v - Key Ids - v //
    public static final String BROADCAST_INBOX_CHANGED = "BROADCAST_INBOX_CHANGED";
    /**
     * MASH_ID values must stay distinct, since each one selects a different module kind.
     */
    public static final int MASH_ID_NEWS = 1; // ID value for News Only modules.
    public static final int MASH_ID_SPORTS = 2; // ID value for Sports Only modules.
    public static final int MASH_ID_SUPER = 3; // ID value for Sports News Modules
    // ^ - Key Id - ^ //

    // v - Calendar Related - v //
    public static final String CALENDAR_WEB = "WEB";
    public static final String CALENDAR_NATIVE = "NATIVE";
    public static final String CALENDAR_NATIVE_MONTH = "MONTH";
    public static final String CALENDAR_NATIVE_LIST = "LIST";
    // ^ - Calendar Related - ^ //

    public static final String BROADCAST_SPORTS_CHANGED = "BROADCAST_SPORTS_CHANGED";
    public static final String BROADCAST_NEWS_CHANGED = "BROADCAST_NEWS_CHANGED";
    public static final String BROADCAST_CALENDAR_CHANGED = "BROADCAST_CALENDAR_CHANGED";

	public static final String SPORT_SITES = "SPORTWEBSITE";
	public static final String SPORT_SCORES = "SPORTSCORE";

	/** List states */
	public static final int LIST_LOADING = 0;
	public static final int LIST_CONTENT = 1;

	/************ Detail List Adapter ************/
	/** Adapter item types */
	public static final int VALUE_HEADER = 11;

	/** Adapter keys */
	public static final String KEY_TITLE = "key_title";
	public static final String KEY_SUBTITLE = "key_subtitle";
	public static final String KEY_DETAIL = "key_detail";
	public static final String KEY_TYPE = "key_type";

}
