/*
 * Central static helper for the app. getResourceInfo maps each Resource to its endpoint path
 * template, HTTP method, staleness window and last-fetched key. Update times and loading flags are
 * stored in two SharedPreferences files under keys built from that last-fetched key plus
 * hyphen-joined qualifiers. A third preferences file holds general settings such as the auth
 * token, account ID and virtual host, read and written through typed getSetting/addSetting
 * overloads. Other members run background work on a shared thread pool, send local broadcasts when
 * loading ends, and help with views, the keyboard, fonts, cache files and hashing. All static
 * state is built at class load from PLApplication.getContext(), so that context must exist before
 * any member is touched.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpStatus;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Declared abstract and holds only static members, so it is used without instances.
 */
public abstract class PLUtil {

	/**
	 * Each constant is resolved by getResourceInfo. Constants that share a last-fetched key there
	 * also share update times and loading flags, such as ACCOUNT and ACCOUNT_UPDATE, or the
	 * MESSAGE_* group.
	 */
	public static enum Resource {
		ACCOUNTS, ACCOUNT, ACCOUNT_UPDATE,
		ALERT_TRIGGERS, ALERT_TRIGGERS_DELETE, ALERT_TRIGGERS_PUT,
		ALERTS, ALERTS_COUNT, ALERTS_DELETE, ALERTS_MARK_READ,
		BATCHES_GET, BATCHES_DEFAULT_OPTIONS,
		BATCH_CREATE, BATCH_INFO, BATCH_PROGRESS, BATCH_SAMPLE, BATCH_SAMLE_AUDIO,
		CALENDARS, CALENDAR_EVENTS, CALENDAR_ORGS,
		DEPRECATED, DEVICE_TOKEN_POST, DEVICE_TOKEN_DELETE, DEVICE_TOKEN_PUT,
		FEEDS, FEED_ENTRIES, FEED_ENTRY_IDS, FEED_VALIDITY, FEEDS_ORGS,
		HOME_SCREEN,
		INBOX, INBOX_MESSAGE, INBOX_MESSAGE_AUDIO, INBOX_MESSAGE_DELETE, INBOX_MESSAGE_MARK_READ,
		LINKS, LINKS_ORGS,
		MESSAGES, MESSAGE_NEW, MESSAGE_UPDATE, MESSAGE_DELETE, MESSAGE_INFO, MESSAGE_AUDIO, MESSAGE_LOCALIZED_CONTENT,
		LOGIN, LOGIN_FACEBOOK, LOGIN_GOOGLE,
		RECIPIENTS, RECIPIENTS_COUNT,
		SCHOOLS, SCHOOL_INFO, SCHOOL_SEARCH,
		SUPER_BIO,
		SUBMIT_TIP,
		SURVEYS, SURVEY_INFO, SURVEY_SUBMIT,
		TEST_CALL, TEST_CALL_PHONE, TEST_CALL_INFO, TEST_CALL_CANCEL,
		TOP_STORIES,
		TRANSLATION_LANGUAGES,
		USER_INFO, USER_LOGOUT
	}

	/**
	 * Selects which attribute getResourceInfo returns, and the caller casts the Object result:
	 * String for LAST_FETCHED_KEY and RESOURCE_URL, Integer for STALE_MINUTES and SUCCESS_CODE,
	 * HttpMethod for HTTP_METHOD.
	 */
	public static enum ResourceSetting {
		LAST_FETCHED_KEY, STALE_MINUTES, RESOURCE_URL, HTTP_METHOD, SUCCESS_CODE
	}

	public static enum HttpMethod {
		GET, PUT, POST, DELETE;

		/**
		 * Each of the four constants has a case, so the result is never null and equals the
		 * constant's name.
		 */
		@Override
		public String toString() {
			String s = null;
			switch (this) {
				case GET:
					s = "GET";
					break;
				case POST:
					s = "POST";
					break;
				case DELETE:
					s = "DELETE";
					break;
				case PUT:
					s = "PUT";
					break;
			}
			return s;
		}
	}

	/**
	 * Works in two passes. The first switch fills the resource's URL template, method, staleness
	 * and key, keeping GET, 60 minutes and HTTP 200 wherever a case sets nothing; the second
	 * switch picks the requested attribute. No case changes successCode, so SUCCESS_CODE is 200
	 * for every resource.
	 */
	public static Object getResourceInfo(Resource resource, ResourceSetting setting) {
		Object o = null;
		String resourceUrl = null; // Will always get assigned by the end
		HttpMethod httpMethod = HttpMethod.GET; // Default to GET
		int staleMinutes = 60; // Default to 1 hour
		int successCode = HttpStatus.SC_OK;
		// URL templates use positional format placeholders (%1$s, plus %2$s for
		// MESSAGE_LOCALIZED_CONTENT) that callers fill in. o doubles as the last-fetched key and
		// is overwritten only when another setting is asked for.
		switch (resource) {
			case ACCOUNTS:
				resourceUrl = "/accounts";
				o = "accounts";
				break;
			case ACCOUNT:
				resourceUrl = "/accounts/%1$s";
				o = "account";
				break;
			case ACCOUNT_UPDATE:
				resourceUrl = "/accounts/%1$s";
				o = "account";
				httpMethod = HttpMethod.PUT;
				break;
			case ALERT_TRIGGERS:
				resourceUrl = "/alerts/triggers";
				o = "alert_triggers";
				break;
			case ALERT_TRIGGERS_DELETE:
				resourceUrl = "/alerts/triggers";
				httpMethod = HttpMethod.DELETE;
				o = "alert_triggers_delete";
				break;
			case ALERT_TRIGGERS_PUT:
				resourceUrl = "/alerts/triggers";
				httpMethod = HttpMethod.PUT;
				o = "alert_triggers_put";
				break;
			case ALERTS:
				resourceUrl = "/alerts";
				o = "alerts";
				break;
			case ALERTS_COUNT:
				resourceUrl = "/alerts";
				o = "alerts_count";
				break;
			case ALERTS_DELETE:
				resourceUrl = "/alerts";
				httpMethod = HttpMethod.DELETE;
				o = "alerts_delete";
				break;
			case ALERTS_MARK_READ:
				resourceUrl = "/alerts";
				httpMethod = HttpMethod.PUT;
				o = "alerts_mark_read";
				break;
			case BATCHES_GET:
				resourceUrl = "/batches";
				httpMethod = HttpMethod.GET;
				o = "batches";
				break;
			case BATCHES_DEFAULT_OPTIONS:
				resourceUrl = "/batches/defaultOptions";
				httpMethod = HttpMethod.GET;
				o = "batches_default";
				break;
			case BATCH_CREATE:
				resourceUrl = "/batches";
				httpMethod = HttpMethod.POST;
				o = "batches";
				break;
			case BATCH_INFO:
				resourceUrl = "/batches/%1$s";
				httpMethod = HttpMethod.GET;
				o = "batch";
				break;
			case BATCH_PROGRESS:
				resourceUrl = "/batches/%1$s/progress";
				httpMethod = HttpMethod.GET;
				o = "batch";
				break;
			case BATCH_SAMPLE:
				resourceUrl = "/batches/%1$s/sample";
				httpMethod = HttpMethod.GET;
				o = "batch";
				break;
			case BATCH_SAMLE_AUDIO:
				resourceUrl = "/batches/%1$s/sampleAudio";
				httpMethod = HttpMethod.GET;
				o = "batch";
				break;
			case CALENDARS:
				resourceUrl = "/calendars";
				o = "calendars";
				// Calendar staleness comes from an integer resource, so it can differ per build,
				// while the other resources use fixed values.
				staleMinutes = PLApplication.getContext().getResources().getInteger(R.integer.calendar_refresh_frequency_minutes);
				break;
			case CALENDAR_EVENTS:
				resourceUrl = "/calendars/events";
				o = "calendars_events";
				staleMinutes = PLApplication.getContext().getResources().getInteger(R.integer.calendar_refresh_frequency_minutes);
				break;
			case CALENDAR_ORGS:
				resourceUrl = "/calendars/organizationIDs";
				o = "calendar_organization";
				break;
			case DEPRECATED:
				resourceUrl = "/apiDeprecated";
				httpMethod = HttpMethod.GET;
				o = "deprecated";
				staleMinutes = 60 * 24; // 1 Day
				break;
			case DEVICE_TOKEN_POST:
				resourceUrl = "/deviceToken";
				httpMethod = HttpMethod.POST;
				o = "device_token_add";
				break;
			case DEVICE_TOKEN_DELETE:
				resourceUrl = "/deviceToken";
				httpMethod = HttpMethod.DELETE;
				o = "device_token_remove";
				break;
			case DEVICE_TOKEN_PUT:
				resourceUrl = "/deviceToken";
				httpMethod = HttpMethod.PUT;
				o = "device_token_update";
				break;
			case FEEDS:
				resourceUrl = "/feeds";
				o = "feeds";
				break;
			case FEED_ENTRIES:
				resourceUrl = "/feeds/entries";
				o = "feed_entries";
				break;
			case FEED_ENTRY_IDS:
				resourceUrl = "/feeds/entries/ids";
				o = "feed_entry_ids";
				break;
			case FEED_VALIDITY:
				resourceUrl = "/feeds/validity";
				o = "feed_validity";
				break;
			case FEEDS_ORGS:
				resourceUrl = "/feeds/organizationIDs";
				o = "feed_organizations";
				break;
			case HOME_SCREEN:
				resourceUrl = "/community/app/home";
				o = "home_screen";
				break;
			case INBOX:
				resourceUrl = "/inbox";
				o = "inbox";
				break;
			case INBOX_MESSAGE:
				resourceUrl = "/inbox/%1$s";
				o = "inbox_message";
				break;
			case INBOX_MESSAGE_AUDIO:
				resourceUrl = "/inbox/%1$s/audio";
				o = "inbox_message_audio";
				break;
			case INBOX_MESSAGE_DELETE:
				resourceUrl = "/inbox/%1$s";
				o = "inbox_message_delete";
				httpMethod = HttpMethod.DELETE;
				break;
			case INBOX_MESSAGE_MARK_READ:
				resourceUrl = "/inbox/%1$s/markAsRead";
				o = "inbox_message_mark_read";
				httpMethod = HttpMethod.PUT;
				break;
			case LINKS:
				resourceUrl = "/customLinks";
				o = "links";
				break;
			case LINKS_ORGS:
				resourceUrl = "/customLinks/organizationIDs";
				o = "links";
				break;
			case LOGIN:
				resourceUrl = "/user";
				o = "login";
				break;
			case LOGIN_FACEBOOK:
				resourceUrl = "/facebookAuthentication";
				httpMethod = HttpMethod.POST;
				o = "login_facebook";
				break;
			case LOGIN_GOOGLE:
				resourceUrl = "/googleAuthentication";
				httpMethod = HttpMethod.POST;
				o = "login_google";
				break;
			case MESSAGES:
				resourceUrl = "/messages";
				httpMethod = HttpMethod.GET;
				o = "messages";
				break;
			case MESSAGE_NEW:
				resourceUrl = "/messages";
				httpMethod = HttpMethod.POST;
				o = "message";
				break;
			case MESSAGE_UPDATE:
				resourceUrl = "/messages/%1$s";
				httpMethod = HttpMethod.PUT;
				o = "message";
				break;
			case MESSAGE_DELETE:
				resourceUrl = "/messages/%1$s";
				httpMethod = HttpMethod.DELETE;
				o = "message";
				break;
			case MESSAGE_INFO:
				resourceUrl = "/messages/%1$s";
				httpMethod = HttpMethod.GET;
				o = "message";
				break;
			case MESSAGE_AUDIO:
				resourceUrl = "/messages/%1$s/audio";
				httpMethod = HttpMethod.GET;
				o = "message";
				break;

			case MESSAGE_LOCALIZED_CONTENT:
				resourceUrl = "/messages/%1$s/%2$s/content";
				httpMethod = HttpMethod.GET;
				o = "message";
				break;
			case RECIPIENTS:
				resourceUrl = "/recipients";
				httpMethod = HttpMethod.GET;
				o = "recipients";
				break;
			case RECIPIENTS_COUNT:
				resourceUrl = "/recipients/count";
				httpMethod = HttpMethod.POST;
				o = "recipients-count";
				break;
			case SCHOOLS:
				resourceUrl = "/schools";
				o = "schools";
				staleMinutes = 60 * 24; // 1 Day
				break;
			case SCHOOL_INFO:
				resourceUrl = "/schools/info";
				o = "school_info";
				break;
			case SCHOOL_SEARCH:
				resourceUrl = "/schools";
				o = "school_search";
				break;
			case SUPER_BIO:
				resourceUrl = "/accounts/superintendent/bio";
				o = "super_bio";
				break;
			case SUBMIT_TIP:
				resourceUrl = "/tipline/entries";
				httpMethod = HttpMethod.POST;
				o = "submit_tip";
				break;
			case SURVEYS:
				resourceUrl = "/surveys";
				o = "surveys";
				break;
			case SURVEY_INFO:
				resourceUrl = "/surveys/%1$s";
				o = "surveys";
				break;
			case SURVEY_SUBMIT:
				resourceUrl = "/surveys";
				httpMethod = HttpMethod.POST;
				o = "";
				break;
			case TEST_CALL:
				resourceUrl = "/testCall";
				httpMethod = HttpMethod.POST;
				o = "test_call";
				break;
			case TEST_CALL_PHONE:
				resourceUrl = "/testCall/phoneNumber";
				httpMethod = HttpMethod.POST;
				o = "test_call";
				break;
			case TEST_CALL_INFO:
				resourceUrl = "/testCall/%1$s";
				httpMethod = HttpMethod.GET;
				o = "test_call";
				break;
			case TEST_CALL_CANCEL:
				resourceUrl = "/testCall/%1$s";
				httpMethod = HttpMethod.DELETE;
				o = "test_call";
				break;
			case TOP_STORIES:
				resourceUrl = "/community/app/topStories";
				httpMethod = HttpMethod.GET;
				o = "top_stories";
				break;
			case TRANSLATION_LANGUAGES:
				resourceUrl = "/translation/languages";
				httpMethod = HttpMethod.GET;
				o = "translation_languages";
				staleMinutes = 60 * 24 * 2; // 2 Days
				break;
			case USER_INFO:
				resourceUrl = "/user";
				httpMethod = HttpMethod.GET;
				o = "user";
				break;
			case USER_LOGOUT:
				resourceUrl = "/user/logout";
				httpMethod = HttpMethod.DELETE;
				o = "user";
				break;
		}

		// LAST_FETCHED_KEY needs no assignment because o already holds the key set above.
		switch (setting) {
			case LAST_FETCHED_KEY:
				break;
			case STALE_MINUTES:
				o = staleMinutes;
				break;
			case RESOURCE_URL:
				o = resourceUrl;
				break;
			case HTTP_METHOD:
				o = httpMethod;
				break;
			case SUCCESS_CODE:
				o = successCode;
				break;
		}
		return o;
	}

	/**
	 * General settings, loading flags and last-update times live in separate preferences files, so
	 * each can be cleared on its own.
	 */
	private static final SharedPreferences commonSettings = PLApplication.getContext().getSharedPreferences("common", Context.MODE_PRIVATE);
	private static final SharedPreferences loadingFlags = PLApplication.getContext().getSharedPreferences("loadingFlags", Context.MODE_PRIVATE);
	private static final SharedPreferences updatedTimes = PLApplication.getContext().getSharedPreferences("updatedTimes", Context.MODE_PRIVATE);
	private static final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(PLApplication.getContext());
	/**
	 * The joiner drops null items, and the splitter trims and drops empty pieces, so
	 * split(join(x)) round-trips a list of non-null numbers.
	 */
	private static final Joiner commaJoin = Joiner.on(",").skipNulls();
	private static final Splitter commaSplit = Splitter.on(",").omitEmptyStrings().trimResults();
	/**
	 * Joda formatters are immutable and thread-safe, so one shared instance serves every caller.
	 */
	private static final DateTimeFormatter apiDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * Font cache shared by getActionbarTitleFont and setupActionBarTitle; it stays null until one
	 * of them loads the font.
	 */
	private static Typeface HelviticaNeue;
	/**
	 * 0 means not yet resolved, so a failed lookup is retried on the next call.
	 */
	private static int actionBarTitleID = 0;

	private static LayoutInflater inflater;
	private static ExecutorService loader;

	public static void setAuthToken(String authToken) {
		PLUtil.addSetting("auth_token", authToken);
	}

	public static String getAuthToken() {
		return PLUtil.getSetting("auth_token", "YOUR_DEFAULT_AUTH_TOKEN");
	}

	static {
		// The inflater is bound to the application context, so inflate(int, ViewGroup) does not
		// apply an activity theme; use the Context overload for themed views.
		PLUtil.inflater = LayoutInflater.from(PLApplication.getContext());
		// A cached pool creates threads on demand with no upper bound and reuses idle ones, so
		// execute and submit never wait behind a busy thread.
		PLUtil.loader = Executors.newCachedThreadPool();
	}

	public static void execute(Runnable r) {
		PLUtil.loader.execute(r);
	}

	/**
	 * Once the Runnable finishes, the returned Future's get() yields null, or rethrows the
	 * Runnable's exception wrapped in ExecutionException.
	 */
	public static Future submit(Runnable r) {
		return PLUtil.loader.submit(r);
	}

	/**
	 * attachToRoot is false, so parent only supplies layout parameters and the caller adds the
	 * view itself.
	 */
	public static View inflate(int resID, ViewGroup parent) {
		return PLUtil.inflater.inflate(resID, parent, false);
	}

	public static View inflate(Context c, int resID, ViewGroup parent) {
		return LayoutInflater.from(c).inflate(resID, parent, false);
	}

	private static void setupPreferences() {
		// Nothing here yet.
	}

	/**
	 * commit writes synchronously on the calling thread, and its success result is ignored; the
	 * other overloads behave the same way.
	 */
	public static void addSetting(String key, String value) {
		commonSettings.edit().putString(key, value).commit();
	}

	public static void addSetting(String key, Boolean value) {
		commonSettings.edit().putBoolean(key, value).commit();
	}

	public static void addSetting(String key, Integer value) {
		commonSettings.edit().putInt(key, value).commit();
	}

	public static void addSetting(String key, Float value) {
		commonSettings.edit().putFloat(key, value).commit();
	}

	public static void addSetting(String key, Long value) {
		commonSettings.edit().putLong(key, value).commit();
	}

	/**
	 * Stored as a comma-joined string, e.g. [3, null, 7] becomes "3,7"; read it back with
	 * getSetting(String).
	 */
	public static void addSetting(String key, Collection<Integer> value) {
		commonSettings.edit().putString(key, PLUtil.join(value)).commit();
	}

	/**
	 * Stored as epoch milliseconds; getSetting(String, DateTime) treats 0 as absent.
	 */
	public static void addSetting(String key, DateTime value) {
		commonSettings.edit().putLong(key, value.getMillis()).commit();
	}

	/**
	 * The key is the resource's last-fetched key followed by each non-null qualifier, all
	 * hyphen-joined; e.g. INBOX_MESSAGE with qualifier 42 gives "inbox_message-42". The literal
	 * null fills Joiner's second parameter and is skipped.
	 */
	public static void setUpdatedTime(Resource r, Object... qualifiers) {
		String key = (String) getResourceInfo(r, ResourceSetting.LAST_FETCHED_KEY);
		key = Joiner.on("-").skipNulls().join(key, null, qualifiers);
		updatedTimes.edit().putLong(key, DateTime.now().getMillis()).commit();
	}

	public static DateTime getUpdateTime(Resource r, Object... qualifiers) {
		String key = (String) getResourceInfo(r, ResourceSetting.LAST_FETCHED_KEY);
		key = Joiner.on("-").skipNulls().join(key, null, qualifiers);
		// A stored 0 and a missing key both give null, meaning the resource was never fetched.
		Long millis = updatedTimes.getLong(key, 0);
		return millis != 0 ? new DateTime(millis) : null;
	}

	public static void clearUpdatedTime(Resource r, Object... qualifiers) {
		String key = (String) getResourceInfo(r, ResourceSetting.LAST_FETCHED_KEY);
		key = Joiner.on("-").skipNulls().join(key, null, qualifiers);
		updatedTimes.edit().remove(key).commit();
	}

	public static void clearUpdatedTimes() {
		updatedTimes.edit().clear().commit();
	}

	/**
	 * A resource is stale when it was never fetched or when its window has passed; e.g. ALERTS
	 * fetched at 10:00 with the default 60 minutes is stale from just after 11:00.
	 */
	public static boolean isResourceStale(Resource r, Object... qualifiers) {
		DateTime updatedAt = getUpdateTime(r, qualifiers);
		Integer threshold = (Integer) getResourceInfo(r, ResourceSetting.STALE_MINUTES);
		return (updatedAt == null) || updatedAt.plusMinutes(threshold).isBeforeNow();
	}

	public static String getSetting(String key, String defaultValue) {
		return commonSettings.getString(key, defaultValue);
	}

	public static Boolean getSetting(String key, Boolean defaultValue) {
		return commonSettings.getBoolean(key, defaultValue);
	}

	public static Integer getSetting(String key, Integer defaultValue) {
		return commonSettings.getInt(key, defaultValue);
	}

	public static Float getSetting(String key, Float defaultValue) {
		return commonSettings.getFloat(key, defaultValue);
	}

	public static Long getSetting(String key, Long defaultValue) {
		return commonSettings.getLong(key, defaultValue);
	}

	public static DateTime getSetting(String key, DateTime time) {
		Long millis = commonSettings.getLong(key, 0);
		return millis != 0 ? new DateTime(millis) : time;
	}

	/**
	 * Parses the comma list stored by addSetting(String, Collection); e.g. "3, 7,,9" gives [3, 7,
	 * 9], and a missing key gives an empty list. The outer copy forces the lazy transform to run
	 * here, so a non-numeric piece throws NumberFormatException at this call.
	 */
	public static List<Integer> getSetting(String key) {
		String value = getSetting(key, "");
		return Lists.newArrayList(Lists.transform(Lists.newArrayList(PLUtil.split(value)), stringToInt));

	}

	public static void deleteSetting(String key) {
		commonSettings.edit().remove(key).commit();
	}

	/**
	 * Removes the key equal to the constant's enum name, not its last-fetched key.
	 */
	public static void deleteSetting(Resource res) {
		commonSettings.edit().remove(res.toString()).commit();
	}

	public static Boolean checkForSetting(String key) {
		return commonSettings.contains(key);
	}

	public static void setOrgName(String orgName) {
		PLUtil.addSetting("org_name", orgName);
	}

	public static void setVirtualHost(String virtualHost) {
		PLUtil.addSetting("virtual_host", virtualHost);
	}

	/**
	 * Branded builds take the name from a string resource and ignore the stored value.
	 */
	public static String getOrgName() {
		return isBranded() ? PLApplication.getContext().getString(R.string.organization_name) : PLUtil.getSetting("org_name", "ParentLink");
	}

	/**
	 * Returns null when the build is not branded and no host is stored; isHostReachable relies on
	 * that to decide whether to store a temporary host.
	 */
	public static String getVirtualHost() {
		return isBranded() ? PLApplication.getContext().getString(R.string.virtual_host) : PLUtil.getSetting("virtual_host", (String) null);
	}

	/**
	 * True when the is_mcs boolean resource is false.
	 */
	public static boolean isK12Market() {
		return !PLApplication.getContext().getResources().getBoolean(R.bool.is_mcs);
	}

	public static void setMyAccountID(int accountID) {
		PLUtil.addSetting("my_account_id", accountID);
	}

	public static int getMyAccountID() {
		return PLUtil.getSetting("my_account_id", 0);
	}

	/**
	 * Account ID 0 is the unset default, so clearing settings makes this false.
	 */
	public static Boolean isLoggedIn() {
		return getMyAccountID() != 0;
	}

	public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
		return new AlertDialog.Builder(context);
	}

	/**
	 * With focus, versions before Ice Cream Sandwich toggle the input, which can hide a keyboard
	 * that is already shown; later versions post showSoftInput so it runs after the view has
	 * settled in its window. Without focus, it posts a hide that uses the view's window token.
	 */
	public static void toggleSoftKeyboard(final View v) {
		if (v.hasFocus()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
			} else {
				v.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager keyboard = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						keyboard.showSoftInput(v, 0);
					}
				});
			}
		} else {
			v.post(new Runnable() {
				@Override
				public void run() {
					InputMethodManager keyboard = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			});
		}
	}

	/**
	 * Behaves like toggleSoftKeyboard, but looks up the InputMethodManager once and shares it with
	 * the posted Runnables.
	 */
	public static void updateKeyboardVisibility(final View v) {
		final InputMethodManager manager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (v.hasFocus()) {
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				manager.toggleSoftInput(0, 0);
			} else {
				v.post(new Runnable() {
					@Override
					public void run() {
						manager.showSoftInput(v, 0);
					}
				});
			}
		} else {
			v.post(new Runnable() {
				@Override
				public void run() {
					manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			});
		}

	}

	/**
	 * Returns -1 when the package lookup fails.
	 */
	public static int getBuildNumber(Context c) {
		int build = -1;
		try {
			build = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return build;
	}

	/**
	 * Returns "" when the package lookup fails.
	 */
	public static String getVersionName(Context c) {
		String version = "";
		try {
			version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Same as the Context overload, using the application context.
	 */
	public static int getBuildNumber() {
		Context c = PLApplication.getContext();
		int build = -1;
		try {
			build = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return build;
	}

	public static String getVersionName() {
		Context c = PLApplication.getContext();
		String version = "";
		try {
			version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static Boolean isBranded() {
		return PLApplication.getContext().getResources().getBoolean(R.bool.is_branded);
	}

	public static void setLoginID(String loginID) {
		PLUtil.addSetting("loginID", loginID);
	}

	public static String getLoginID() {
		return PLUtil.getSetting("loginID", "");
	}

	/**
	 * A build without the force_login resource counts as not forced.
	 */
	public static Boolean isLoginForced() {
		Boolean b;
		try {
			b = PLApplication.getContext().getResources().getBoolean(R.bool.force_login);
		} catch (Resources.NotFoundException e) {
			b = false;
		}
		return b;
	}

	public static DateTimeFormatter getApiDateFormat() {
		return apiDateFormat;
	}

	/**
	 * separator is a regular expression passed to String.split; e.g. "a/b/c" with "/" gives "c",
	 * input with no match comes back whole, and null gives "".
	 */
	public static String substringAfterLast(String input, String separator) {
		String s;
		if (input == null) {
			s = "";
		} else {
			List<String> parts = Lists.newArrayList(input.split(separator));
			s = parts.get(parts.size() - 1);
		}
		return s;
	}

	public static String join(Iterable items) {
		return commaJoin.join(items);
	}

	public static List<String> split(String line) {
		return Lists.newArrayList(commaSplit.split(line));
	}

	/**
	 * Rejects null, the empty string and the literal texts "None" and "null"; calling equals on
	 * the literals keeps a null argument from throwing.
	 */
	public static boolean validateString(String s) {
		return !"".equals(s) && (s != null) && !"None".equals(s) && !"null".equals(s);
	}

	/**
	 * True if any network reports connected or connecting.
	 */
	public static Boolean isNetworkOn() {
		boolean good2go = false;
		ConnectivityManager cm = (ConnectivityManager) PLApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo ni : cm.getAllNetworkInfo()) {
			if (ni.isConnectedOrConnecting()) {
				good2go = true;
			}
		}
		return good2go;
	}

	/**
	 * Success only means a connection opened; the HTTP response is never read. Any exception,
	 * including a malformed URL, gives false.
	 */
	public static Boolean isHostReachable(String url) {
		boolean vhReset = false;
		Boolean b;
		try {
			// Temporarily use the given host when none is stored
			if (!validateString(getVirtualHost())) {
				// Branded builds always get a resource value from getVirtualHost, so url takes
				// effect only for unbranded builds with no stored host.
				vhReset = true;
				setVirtualHost(url);
			}
			// buildRequestURL reads the virtual host, so the temporary host must be stored before
			// this call; it is removed right after, before the connection is made.
			URL host = Api.buildRequestURL("", null, true);
			if (vhReset) {
				deleteSetting("virtual_host");
			}
			HttpURLConnection connection = (HttpURLConnection) host.openConnection();
			connection.connect();
			connection.disconnect();
			b = true;
		} catch (Exception e) {
			PLLog.printStackTrace(e);
			b = false;
		}
		return b;
	}

	/**
	 * Copies the raw font to a cache-dir file once, because Typeface.createFromFile needs a path,
	 * then keeps the Typeface in HelviticaNeue. If the copy fails, it returns the default typeface
	 * without caching it, so the next call tries again.
	 */
	public static Typeface getActionbarTitleFont() {
		if (HelviticaNeue == null) {
			Context ctx = PLApplication.getContext();
			String filename = ctx.getResources().getResourceEntryName(R.raw.helvitica_neue_condensed_bold);
			File font = new File(ctx.getCacheDir(), filename);
			if (!font.exists()) {
				try {
					InputStream is = ctx.getResources().openRawResource(R.raw.helvitica_neue_condensed_bold);
					byte[] bytes = new byte[is.available()];
					is.read(bytes);

					FileOutputStream fos = new FileOutputStream(font);
					fos.write(bytes);
				} catch (Exception e) {
					Log.e(ctx.getPackageName(), "Unable to load font from resource.");
					return Typeface.DEFAULT;
				}
			}
			HelviticaNeue = Typeface.createFromFile(font);
		}
		return HelviticaNeue;
	}

	/**
	 * Clears all three preferences files, dropping the auth token, account ID, update times and
	 * loading flags together.
	 */
	public static void clearSettings() {
		commonSettings.edit().clear().commit();
		updatedTimes.edit().clear().commit();
		loadingFlags.edit().clear().commit();
	}

	/**
	 * Creates CookieSyncManager before CookieManager is used, as older platform versions require.
	 * Every top-level cache entry except one named "lib" is then removed recursively.
	 */
	public static void clearCache() {
		CookieSyncManager.createInstance(PLApplication.getContext());
		CookieManager.getInstance().removeSessionCookie();
		CookieManager.getInstance().removeAllCookie();
		File cache = getCache();
		if (cache.exists()) {
			String[] children = cache.list();
			for (String s : children) {
				if (!s.equals("lib")) {
					File f = new File(cache, s);
					deleteDirectory(f);
				}
			}
		}
	}

	/**
	 * Works depth-first: children go before their directory because File.delete only removes empty
	 * directories. It stops at the first failure and returns false, leaving the remaining entries.
	 */
	private static boolean deleteDirectory(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDirectory(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Registration completes asynchronously. Only UnsupportedOperationException is caught, so any
	 * other failure from these calls reaches the caller.
	 */
	public static void registerGCM() {
		try {
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(PLApplication.getContext());
			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(PLApplication.getContext());
			GCMRegistrar.register(PLApplication.getContext(), "YOUR_GCM_SENDER_ID");
		} catch (UnsupportedOperationException e) {
			// GCM is not available on this device.
		}
	}

	/**
	 * Multiplies by display density and truncates; e.g. 10 at density 1.5 gives 15, and at 1.33
	 * gives 13.
	 */
	public static int toDP(int value) {
		return (int) (value * PLApplication.getContext().getResources().getDisplayMetrics().density);
	}

	/**
	 * Finds the action bar title view ID by reflection: before Honeycomb from the
	 * ActionBarSherlock R class, otherwise from the platform's internal R class. On failure it
	 * prints the stack trace and returns 0.
	 */
	public static int getActionBarTitleID() {
		if (actionBarTitleID == 0) {

			try {
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					// use sherlock
					Class<?> holoId = Class.forName("com.actionbarsherlock.R$id");
					Field f = holoId.getField("abs__action_bar_title");
					actionBarTitleID = f.getInt(null);
				} else {
					// use regular
					Class<?> holoId = Class.forName("com.android.internal.R$id");
					Field f = holoId.getField("action_bar_title");
					actionBarTitleID = f.getInt(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return actionBarTitleID;
	}

	/**
	 * Flags are persisted, so a flag set here stays true until loadingStopped or clearSettings,
	 * even across process restarts.
	 */
	public static void loadingStarted(String key) {
		loadingFlags.edit().putBoolean(key, true).commit();
	}

	/**
	 * Builds the same hyphen-joined key as setUpdatedTime, so flags are tracked per resource and
	 * qualifier set.
	 */
	public static void loadingStarted(Resource key, Object... qualifiers) {
		String keyString = Joiner.on("-").skipNulls().join(getResourceInfo(key, ResourceSetting.LAST_FETCHED_KEY), null, qualifiers);
		loadingFlags.edit().putBoolean(keyString, true).commit();
	}

	/**
	 * Clears the flag before broadcasting LOAD_FINISHED, so a receiver that calls isLoading sees
	 * false. Here the key extra is the String itself.
	 */
	public static void loadingStopped(String key) {
		loadingFlags.edit().putBoolean(key, false).commit();
		Intent i = new Intent("LOAD_FINISHED");
		i.putExtra("key", key);
		sendBroadcast(i);
	}

	/**
	 * Here the key extra carries the Resource enum rather than the built key string, so receivers
	 * must handle both extra types.
	 */
	public static void loadingStopped(Resource key, Object... qualifiers) {
		String keyString = Joiner.on("-").skipNulls().join(getResourceInfo(key, ResourceSetting.LAST_FETCHED_KEY), null, qualifiers);
		loadingFlags.edit().putBoolean(keyString, false).commit();
		Intent i = new Intent("LOAD_FINISHED");
		i.putExtra("key", key);
		i.putExtra("qualifiers", qualifiers.toString());
		sendBroadcast(i);
	}

	public static boolean isLoading(String key) {
		return loadingFlags.getBoolean(key, false);
	}

	/**
	 * A missing key reads as not loading.
	 */
	public static boolean isLoading(Resource key, Object... qualifiers) {
		String keyString = Joiner.on("-").skipNulls().join(getResourceInfo(key, ResourceSetting.LAST_FETCHED_KEY), null, qualifiers);
		return loadingFlags.getBoolean(keyString, false);
	}

	/**
	 * LocalBroadcastManager delivers only within this process, to receivers registered through
	 * registerReceiver here.
	 */
	public static void sendBroadcast(String action) {
		lbm.sendBroadcast(new Intent(action));
	}

	public static void sendBroadcast(Intent i) {
		lbm.sendBroadcast(i);
	}

	/**
	 * Filters on the single given action; the manager keeps a reference to the receiver until
	 * unregisterReceiver is called.
	 */
	public static <T extends BroadcastReceiver> void registerReceiver(T receiver, String action) {
		lbm.registerReceiver(receiver, new IntentFilter(action));
	}

	public static <T extends BroadcastReceiver> void unregisterReceiver(T receiver) {
		lbm.unregisterReceiver(receiver);
	}

	/**
	 * Prefers the external cache when external storage is mounted, otherwise the internal cache;
	 * the choice is made on each call.
	 */
	public static File getCache() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? PLApplication.getContext().getExternalCacheDir() : PLApplication.getContext().getCacheDir();
	}

	/**
	 * The file name is the MD5 hex of the URL, so any URL maps to a 32-character name with no path
	 * separators.
	 */
	public static File getCachedFile(String url) {
		return new File(getCache(), getEncodedUrl(url));
	}

	/**
	 * Lines are joined without separators, e.g. "a\nb" reads as "ab". A missing file gives "",
	 * while a file that exists but cannot be opened gives null.
	 */
	public static String getStringFromFile(File file) {
		String s = "";
		if (file.exists()) {
			s = null;
			Scanner s1 = null;
			try {
				s1 = new Scanner(file);
				s = "";
			} catch (FileNotFoundException e) {
				return s;
			}
			while (s1.hasNextLine()) {
				s += s1.nextLine();
			}
			s1.close();
		}
		return s;
	}

	public static final String getEncodedUrl(String url) {
		return md5(url);
	}

	/**
	 * Hashes the platform-default-charset bytes of s. Each byte is masked to 0..255 and
	 * left-padded, e.g. 0x0A becomes "0a", giving 32 lowercase hex digits. Returns "" if MD5 is
	 * unavailable.
	 */
	public static final String md5(final String s) {
		String ret = "";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			ret = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static void Log(String log) {
	}

	/**
	 * Gives the package and subclasses access to the update-time preferences.
	 */
	protected static SharedPreferences getUpdatedTimes() {
		return updatedTimes;
	}

	/**
	 * Uses the file's image when the file exists and decodes, otherwise defaultImage.
	 * setCompoundDrawables draws nothing without bounds, so the drawable is first sized to a
	 * square of the one-line row height.
	 */
	public static void setTextViewProfileImage(TextView textView, File f, Drawable defaultImage) {
		Drawable d = null;

		if (f != null && f.exists()) {
			d = Drawable.createFromPath(f.getPath());
		}

		if (d == null) {
			d = defaultImage;
		}

		int size = (int) PLApplication.getContext().getResources().getDimension(R.dimen.one_line_row_height);
		d.setBounds(0, 0, size, size);
		textView.setCompoundDrawables(d, null, null, null);
	}

	public static String capitalize(String s) {
		// Title-case the first letter of each space-separated word
		List<String> buffer = Lists.newArrayList();

		// Splitting on single spaces keeps the empty pieces between consecutive spaces, so inner
		// runs of spaces survive the rejoin; e.g. "a  b" gives "A  B".
		for (String part : s.split(" ")) {
			char[] chars = part.toCharArray();
			if (chars.length > 0) {
				chars[0] = Character.toTitleCase(chars[0]);
			}
			buffer.add(new String(chars));
		}
		return TextUtils.join(" ", buffer);
	}

	/**
	 * Used by getSetting(String); throws NumberFormatException on any piece that is not a plain
	 * integer.
	 */
	public static Function<String, Integer> stringToInt = new Function<String, Integer>() {
		@Override
		public Integer apply(String s) {
			return Integer.parseInt(s);
		}
	};

	/**
	 * Loads the font the same way as getActionbarTitleFont and shares its cache. If loading fails,
	 * HelviticaNeue stays null and setTypeface(null) keeps the default font. The title view is
	 * found by the reflected ID and set to 24sp.
	 */
	public static void setupActionBarTitle(Activity ctx) {
		if (HelviticaNeue == null) {
			// Attempt to load the custom font
			String filename = ctx.getResources().getResourceEntryName(R.raw.helvitica_neue_condensed_bold);
			File font = new File(ctx.getCacheDir(), filename);
			try {

				if (!font.exists()) {
					InputStream is = ctx.getResources().openRawResource(R.raw.helvitica_neue_condensed_bold);
					byte[] bytes = new byte[is.available()];
					is.read(bytes);

					FileOutputStream fos = new FileOutputStream(font);
					fos.write(bytes);
				}
				HelviticaNeue = Typeface.createFromFile(font);
			} catch (Exception e) {
				PLLog.error("Unable to load font from resource.");
			}
		}

		// findViewById returns null when the ID lookup failed or the layout has no such view, and
		// the check then skips styling.
		TextView windowTitle = (TextView) ctx.findViewById(PLUtil.getActionBarTitleID());
		if (windowTitle != null) {
			windowTitle.setTypeface(HelviticaNeue);
			windowTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		}
	}

}
