/*
 * Wraps the district server's resources as static calls on top of the inherited request helpers.
 * Each method builds a Parameters list of name/value pairs, sent either as plain parameters or as
 * a UTF-8 form body through FormEntity, and passes it with a Resource key to MakeApiRequest. It
 * then turns the reply text into JSON with MakeJSONObject or MakeJSONArray. Many calls also read
 * selections saved in PLUtil settings, or the device's GCM registration id when no login is used.
 * AlertTriggersGet and AlertTriggersPut share the ALERT_TRIGGERS cache time: the first stores and
 * stamps it, and the second clears it. ExternalImage and GoogleTokenExchange open java.net.URL
 * connections of their own instead of going through MakeApiRequest.
 */
package net.dorrilin.rowland;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gcm.GCMRegistrar;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.PLUtil.ResourceSetting;
import net.dorrilin.common.model.Organization;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.joda.time.DateMidnight;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's calls to the district server, on top of the shared ones in common.Api.
 */
public class Api extends net.dorrilin.common.Api {
	// ------------------------------------------------------------------
	/**
	 * Not cached: Inbox fetches the counts each time ALERTS_COUNT is stale, and nothing sets its time.
	 */
	public static JSONObject AlertsCountGet() {
		return MakeJSONObject(MakeApiRequest(Resource.ALERTS_COUNT, new Parameters("count", 1)));
	}

	// ------------------------------------------------------------------
	public static JSONObject AlertsGet(String alertType) {
		// The alert type picks which kind of alert the server lists.
		return MakeJSONObject(MakeApiRequest(Resource.ALERTS, new Parameters("alertType", alertType)));
	}

	// ------------------------------------------------------------------
	public static void AlertsMarkAsRead(String alertType) {
		// Here the alert type travels in a form-encoded body, not as a plain parameter as in
		// AlertsGet.
		MakeApiRequest(Resource.ALERTS_MARK_READ, FormEntity(new Parameters("alertType", alertType)));
	}

	// ------------------------------------------------------------------
	public static void AlertTriggersDeleteAnonymous() {
		// With no login, the device is identified by its GCM registration id.
		MakeApiRequest(Resource.ALERT_TRIGGERS_DELETE, new Parameters("token", GCMRegistrar.getRegistrationId(PLApplication.getContext())));
	}

	// ------------------------------------------------------------------
	/**
	 * Also caches the array text in the setting "alertTriggers", which Settings reads while
	 * ALERT_TRIGGERS is fresh.
	 */
	public static JSONArray AlertTriggersGet() {
		// The raw reply text is kept so that it can be cached unchanged below.
		String result = MakeApiRequest(Resource.ALERT_TRIGGERS);
		JSONArray triggers = MakeJSONArray(result);
		// Only a reply that parses as an array is cached and stamped, so a failed or malformed
		// reply leaves the previous cache and its time as they were.
		if (triggers != null) {
			PLUtil.addSetting("alertTriggers", result);
			PLUtil.setUpdatedTime(Resource.ALERT_TRIGGERS);
		}
		return triggers;
	}

	// ------------------------------------------------------------------
	public static void AlertTriggersPut(String alertType, boolean mobile, String threshold) {
		// Booleans go to the server as 1 or 0.
		Parameters params = new Parameters("alertType", alertType).add("mobile", mobile ? 1 : 0);
		// A null threshold leaves the field out of the form entirely.
		if (threshold != null) {
			params.add("threshold", threshold);
		}
		MakeApiRequest(Resource.ALERT_TRIGGERS_PUT, FormEntity(params));
		// The cached triggers are out of date now, so Settings fetches them again.
		PLUtil.clearUpdatedTime(Resource.ALERT_TRIGGERS);
	}

	// ------------------------------------------------------------------
	public static void AlertTriggersPutAnonymous(Set<Integer> organizationIDs, boolean enable) {
		// The set of ids is sent as the single text value that PLUtil.join builds, for example the
		// set {3, 7}. The token tells the server which device to update.
		Parameters params = new Parameters("organizationIDs", PLUtil.join(organizationIDs)).add("enable", enable ? 1 : 0)
				.add("token", GCMRegistrar.getRegistrationId(PLApplication.getContext()));
		MakeApiRequest(Resource.ALERT_TRIGGERS_PUT, FormEntity(params));
	}

	// ------------------------------------------------------------------
	public static void AlertTypeDelete(String alertType) {
		MakeApiRequest(Resource.ALERTS_DELETE, new Parameters("alertType", alertType));
	}

	// ------------------------------------------------------------------
	/**
	 * Events of the selected native calendars from the first given month to the end of the last.
	 */
	public static JSONObject CalendarEventsForMonthsGet(List<DateMidnight> months) {
		// The earliest month gives the start. The end is the start of the latest month plus one
		// month, minus one second, which is the last second of that month. For two months given as
		// their first days, the range runs from midnight on the first day of the earlier month to
		// 23:59:59 on the last day of the later one. An empty list makes Collections.min throw
		// NoSuchElementException.
		Parameters params = new Parameters("calendarIDs", PLUtil.getSetting("calendars_selected_native", ""))
				.add("startDate", Collections.min(months).toString(PLUtil.getApiDateFormat()))
				.add("endDate", Collections.max(months).toDateTime().plusMonths(1).minusSeconds(1).toString(PLUtil.getApiDateFormat()));
		return MakeJSONObject(MakeApiRequest(Resource.CALENDAR_EVENTS, params));
	}

	// ------------------------------------------------------------------
	public static JSONArray CalendarsGet(Organization o) {
		// Only native calendars are fetched, and only those of this organization.
		Parameters params = new Parameters("organizationID", o.getId()).add("calendarType", Constants.CALENDAR_NATIVE);
		return MakeJSONArray(MakeApiRequest(Resource.CALENDARS, params));
	}

	// ------------------------------------------------------------------
	public static JSONArray CalendarsGetAllNative() {
		return MakeJSONArray(MakeApiRequest(Resource.CALENDARS, new Parameters("calendarType", Constants.CALENDAR_NATIVE)));
	}

	// ------------------------------------------------------------------
	public static JSONArray CalendarsGetAllWeb() {
		// This is the same resource as CalendarsGetAllNative, asked for web calendars instead.
		return MakeJSONArray(MakeApiRequest(Resource.CALENDARS, new Parameters("calendarType", Constants.CALENDAR_WEB)));
	}

	// ------------------------------------------------------------------
	/**
	 * There is no password resource, so this updates the user's own account. The reply holds
	 * "error" on failure.
	 */
	public static JSONObject ChangePassword(String currentPassword, String newPassword) {
		Parameters params = new Parameters("currentPassword", currentPassword).add("newPassword", newPassword);
		// The Object[] supplies the URL arguments of ACCOUNT_UPDATE, which here are the logged-in
		// user's own account id.
		return MakeJSONObject(MakeApiRequest(Resource.ACCOUNT_UPDATE, FormEntity(params), new Object[] { PLUtil.getMyAccountID() }));
	}

	// ------------------------------------------------------------------
	public static JSONObject ChangeUserPassword(String currentPassword, String newPassword) {
		// This simply hands on to ChangePassword, with the same result.
		return ChangePassword(currentPassword, newPassword);
	}

	// ------------------------------------------------------------------
	public static JSONObject EventsForCalendars(DateMidnight start, DateMidnight end) {
		// Unlike CalendarEventsForMonthsGet, start and end are sent exactly as given, with no
		// widening to whole months.
		Parameters params = new Parameters("calendarIDs", PLUtil.getSetting("calendars_selected_native", ""))
				.add("startDate", start.toString(PLUtil.getApiDateFormat())).add("endDate", end.toString(PLUtil.getApiDateFormat()));
		return MakeJSONObject(MakeApiRequest(Resource.CALENDAR_EVENTS, params));
	}

	// ------------------------------------------------------------------
	/**
	 * Download an image from another host, without the district's AUTH_TOKEN
	 */
	public static Bitmap ExternalImage(String url) {
		try {
			// A plain openStream sends none of the request settings that MakeApiRequest adds.
			InputStream in = new URL(url).openStream();
			try {
				// BitmapFactory.decodeStream returns null when the data is not an image it can
				// read, so null can come back even without an IOException.
				return BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed even when decoding throws.
				in.close();
			}
		} catch (IOException e) {
			PLLog.printStackTrace(e);
		}
		return null;
	}

	// ------------------------------------------------------------------
	/**
	 * Takes entry IDs mapped to their last modified time ("0" when not stored); the server
	 * returns the entries that are new or changed.
	 */
	public static JSONArray FeedEntriesGet(Map<String, String> entries) {
		// new JSONObject(entries) makes a single object keyed by entry id. For example, {"12":"0"}
		// asks for entry 12 as one this device has not stored.
		return MakeJSONArray(MakeApiRequest(Resource.FEED_ENTRIES, new Parameters("feedEntries", new JSONObject(entries).toString())));
	}

	// ------------------------------------------------------------------
	public static JSONObject FeedEntryGet(Integer id, boolean full) {
		// A single id with "0" makes the server treat the entry as not stored, so it is sent back.
		// fullContent is 1 or 0.
		Parameters params = new Parameters("feedEntries", new JSONObject(ImmutableMap.of(id.toString(), "0")).toString()).add("fullContent", full ? 1 : 0);
		JSONArray entries = MakeJSONArray(MakeApiRequest(Resource.FEED_ENTRIES, params));
		// optJSONObject(0) gives null for an empty array, so a missing entry and a failed request
		// both return null.
		return entries != null ? entries.optJSONObject(0) : null;
	}

	// ------------------------------------------------------------------
	public static JSONObject FeedEntryIDsGet(int mashID) {
		// Which feeds count as selected is read from the setting named after the mash plus
		// "_selected".
		Parameters params = new Parameters("mashID", mashID).add("feedIDs", PLUtil.getSetting(PLUtil.MashName(mashID) + "_selected", ""));
		return MakeJSONObject(MakeApiRequest(Resource.FEED_ENTRY_IDS, params));
	}

	// ------------------------------------------------------------------
	public static JSONArray FeedsGet(String type) {
		// The type is upper-cased, so "news" and "NEWS" send the same request.
		return MakeJSONArray(MakeApiRequest(Resource.FEEDS, new Parameters("type", type.toUpperCase())));
	}

	// ------------------------------------------------------------------
	public static JSONArray FeedsNewsGet(Organization o) {
		Parameters params = new Parameters("organizationID", o.getId()).add("mashID", Constants.MASH_ID_NEWS);
		return MakeJSONArray(MakeApiRequest(Resource.FEEDS, params));
	}

	// ------------------------------------------------------------------
	public static JSONArray FeedsSportsGet(Organization o) {
		Parameters params = new Parameters("organizationID", o.getId()).add("mashID", Constants.MASH_ID_SPORTS);
		return MakeJSONArray(MakeApiRequest(Resource.FEEDS, params));
	}

	// ------------------------------------------------------------------
	/**
	 * A null tokenID removes this device's own registration
	 */
	public static void GcmTokenDelete(String tokenID) {
		// The registration id is read only when no token is given.
		String token = tokenID != null ? tokenID : GCMRegistrar.getRegistrationId(PLApplication.getContext());
		MakeApiRequest(Resource.DEVICE_TOKEN_DELETE, new Parameters("token", token));
	}

	// ------------------------------------------------------------------
	public static void GcmTokenRegister() {
		String token = GCMRegistrar.getRegistrationId(PLApplication.getContext());
		// Nothing is posted unless PLUtil.validateString accepts the registration id.
		if (PLUtil.validateString(token)) {
			MakeApiRequest(Resource.DEVICE_TOKEN_POST, FormEntity(new Parameters("token", token)));
		}
	}

	// ------------------------------------------------------------------
	public static JSONObject GoogleLogin(String accessToken) {
		// Sends the Google access token, and returns the server's login reply as JSON.
		return MakeJSONObject(MakeApiRequest(Resource.LOGIN_GOOGLE, FormEntity(new Parameters("accessToken", accessToken))));
	}

	// ------------------------------------------------------------------
	/**
	 * Trade the authorization code from Google's sign-in page for an access token
	 */
	public static JSONObject GoogleTokenExchange(String authCode) {
		// These are the form fields of an OAuth 2.0 authorization-code grant. redirect_uri has to
		// match the one used on the sign-in page.
		Parameters params = new Parameters("code", authCode).add("client_id", Constants.GOOGLE_CLIENT_ID)
				.add("client_secret", Constants.GOOGLE_CLIENT_SECRET).add("redirect_uri", Constants.OAUTH2_REDIRECT)
				.add("grant_type", "authorization_code");

		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(Constants.OAUTH2_ENDPOINT + "token").openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			// URLEncodedUtils.format percent-encodes the pairs into name=value&name=value text, so
			// the bytes written are plain ASCII.
			conn.getOutputStream().write(URLEncodedUtils.format(params, "utf-8").getBytes());
			// For an HTTP error status, getInputStream throws an IOException, which ends in the
			// catch below and a null result.
			return MakeJSONObject(CharStreams.toString(new InputStreamReader(conn.getInputStream())));
		} catch (IOException e) {
			PLLog.printStackTrace(e);
		}
		return null;
	}

	// ------------------------------------------------------------------
	/**
	 * Downloads the message's audio into the cache and returns the file's path, or null
	 */
	public static String InboxAudioGet(Integer messageID) {
		// The resource URL is a format pattern whose slot is filled with the message id.
		String url = (String) PLUtil.getResourceInfo(Resource.INBOX_MESSAGE_AUDIO, ResourceSetting.RESOURCE_URL);

		try {
			byte[] data = MakeStaticRequest(buildRequestURL(String.format(url, messageID), null, false));
			if (data != null) {
				// Each message has a fixed file name, so downloading the same message again
				// overwrites the earlier file.
				File f = new File(PLUtil.getCache(), "message-audio-" + messageID);
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(data);
				fos.close();
				return f.getAbsolutePath();
			}
		} catch (IOException e) {
			PLLog.printStackTrace(e);
		}
		return null;
	}

	// ------------------------------------------------------------------
	public static void InboxMessageDelete(Integer messageID) {
		// The message id fills the resource URL, and no other parameters are sent.
		MakeApiRequest(Resource.INBOX_MESSAGE_DELETE, new Object[] { messageID });
	}

	// ------------------------------------------------------------------
	public static JSONObject InboxMessageGet(Integer messageID) {
		return MakeJSONObject(MakeApiRequest(Resource.INBOX_MESSAGE, new Object[] { messageID }));
	}

	// ------------------------------------------------------------------
	public static void InboxMessageMarkAsRead(Integer messageID) {
		MakeApiRequest(Resource.INBOX_MESSAGE_MARK_READ, new Object[] { messageID });
	}

	// ------------------------------------------------------------------
	/**
	 * Logged out, the inbox holds the messages of the organizations followed on this device
	 */
	public static JSONArray InboxMessagesGet() {
		// When logged in, the parameters stay empty and the server picks the inbox.
		Parameters params = new Parameters();
		if (!PLUtil.isLoggedIn()) {
			// The ids of the organizations followed are read from the "inbox_following" setting,
			// with an empty value when it is unset.
			params.add("organizationIDs", PLUtil.getSetting("inbox_following", ""));
		}
		return MakeJSONArray(MakeApiRequest(Resource.INBOX, params));
	}

	// ------------------------------------------------------------------
	public static JSONArray LinksGet(String type) {
		return MakeJSONArray(MakeApiRequest(Resource.LINKS, new Parameters("type", type)));
	}

	// ------------------------------------------------------------------
	public static JSONArray LinksGet(String type, Integer organizationID) {
		return MakeJSONArray(MakeApiRequest(Resource.LINKS, new Parameters("type", type).add("organizationID", organizationID)));
	}

	// ------------------------------------------------------------------
	public static JSONArray LinksGet(String type, Organization o) {
		// This unwraps the organization to its id and uses the overload above.
		return LinksGet(type, o.getId());
	}

	// ------------------------------------------------------------------
	public static JSONArray OrganizationsWithCalendars() {
		return MakeJSONArray(MakeApiRequest(Resource.CALENDAR_ORGS));
	}

	// ------------------------------------------------------------------
	public static JSONArray OrganizationsWithLinks(String type) {
		return MakeJSONArray(MakeApiRequest(Resource.LINKS_ORGS, new Parameters("type", type)));
	}

	// ------------------------------------------------------------------
	public static JSONArray OrganizationsWithNews() {
		// Lists the organizations that have news feeds. OrganizationsWithSports asks the same
		// resource with the sports mash id.
		return MakeJSONArray(MakeApiRequest(Resource.FEEDS_ORGS, new Parameters("mashID", Constants.MASH_ID_NEWS)));
	}

	// ------------------------------------------------------------------
	public static JSONArray OrganizationsWithSports() {
		return MakeJSONArray(MakeApiRequest(Resource.FEEDS_ORGS, new Parameters("mashID", Constants.MASH_ID_SPORTS)));
	}

	// ------------------------------------------------------------------
	/**
	 * The superintendent's bio, as HTML
	 */
	public static String SuperBioGet() {
		// The reply text is returned as it is, with no JSON parsing.
		return MakeApiRequest(Resource.SUPER_BIO);
	}

	// ------------------------------------------------------------------
	public static JSONArray TopStories() {
		// Top stories are limited to the news feeds selected in the "news_selected" setting.
		return MakeJSONArray(MakeApiRequest(Resource.TOP_STORIES, new Parameters("feedIDs", PLUtil.getSetting("news_selected", ""))));
	}

	// ------------------------------------------------------------------
	public static JSONArray TranslationLanguages() {
		return MakeJSONArray(MakeApiRequest(Resource.TRANSLATION_LANGUAGES));
	}

	// ------------------------------------------------------------------
	/**
	 * Posts the tip as the multipart entity TipLine builds
	 */
	public static JSONObject tipSubmit(MultipartEntity entity) {
		// The multipart entity is sent unchanged as the request body.
		return MakeJSONObject(MakeApiRequest(Resource.SUBMIT_TIP, entity));
	}

	// ------------------------------------------------------------------
	private static UrlEncodedFormEntity FormEntity(Parameters params) {
		try {
			// "utf8" names the charset. If it were unsupported, the exception is printed and null
			// is returned.
			return new UrlEncodedFormEntity(params, "utf8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
