/*
 * Wraps the app's server API: each public method picks a Resource, builds query Parameters or a
 * form entity, and hands them to MakeApiRequest, which returns the response body as text on HTTP
 * 200 and null otherwise. That text is then parsed by MakeJSONObject or MakeJSONArray, which also
 * return null on failure, so callers see null for any network, HTTP or parse error. Binary
 * downloads go through MakeStaticRequest instead. The two SearchForSchools overloads and the
 * credentials login open their own connections. The class keeps no fields; host, auth token,
 * language and build number all come from PLUtil and PLApplication.
 */
package net.dorrilin.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Base64;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import net.dorrilin.common.PLUtil.HttpMethod;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.PLUtil.ResourceSetting;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Api {
	// ------------------------------------------------------------------
	public static JSONObject AccountGet(int accountID) {
		// Wrapping the id in an Object[] makes overload resolution pick the varargs form, so the
		// id is formatted into the ACCOUNT URL template rather than sent as a query parameter.
		return MakeJSONObject(MakeApiRequest(Resource.ACCOUNT, new Object[] { accountID }));
	}

	// ------------------------------------------------------------------
	public static boolean Deprecated() {
		// Any response text containing "true" counts as deprecated; a failed request gives null
		// and so reports false.
		String result = MakeApiRequest(Resource.DEPRECATED);
		if (result != null) {
			return result.contains("true");
		}
		return false;
	}

	// ------------------------------------------------------------------
	public static JSONArray DirectoryGet(int organizationID) {
		return MakeJSONArray(MakeApiRequest(Resource.ACCOUNTS, new Parameters("organizationID", organizationID)));
	}

	// ------------------------------------------------------------------
	public static JSONObject DirectoryStaffInfoGet(int accountID) {
		// Uses both parameter kinds: directoryView=1 goes into the query string and accountID is
		// formatted into the URL template.
		return MakeJSONObject(MakeApiRequest(Resource.ACCOUNT, new Parameters("directoryView", 1), new Object[] { accountID }));
	}

	// ------------------------------------------------------------------
	public static JSONArray DirectorySearchAccounts(String SearchString) {
		return MakeJSONArray(MakeApiRequest(Resource.ACCOUNTS, new Parameters("searchString", SearchString).add("directory", "1")));
	}

	// ------------------------------------------------------------------
	public static JSONObject DirectorySearchAccounts(String roleType, String searchString, boolean loggedIn) {
		// A null roleType defaults to STAFF.
		if (roleType == null) {
			roleType = "STAFF";
		}
		Parameters query = new Parameters("roleType", roleType).add("searchString", searchString);
		// The directory flag is only added for callers that are not logged in; e.g. (null, "ann",
		// false) sends roleType=STAFF&searchString=ann&directory=1.
		if (!loggedIn) {
			query.add("directory", 1);
		}

		return MakeJSONObject(MakeApiRequest(Resource.ACCOUNTS, query));
	}

	// ------------------------------------------------------------------
	public static JSONObject FacebookLogin(String accessToken) {
		JSONObject returnJSON = null;

		try {
			// The form entity is passed as params, so MakeApiRequest writes it as the request body
			// when the resource is configured as POST or PUT. If the entity can't be built, the
			// method returns null.
			returnJSON = MakeJSONObject(MakeApiRequest(Resource.LOGIN_FACEBOOK, new UrlEncodedFormEntity(new Parameters("accessToken", accessToken))));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return returnJSON;
	}

	// ------------------------------------------------------------------
	public static void GcmTokenUpdate() {
		String token = com.google.android.gcm.GCMRegistrar.getRegistrationId(PLApplication.getContext());
		// Only a token that passes validateString is sent. The local gcm_token setting is deleted
		// afterwards whatever the request returned, because the result of MakeApiRequest is
		// ignored.
		if (PLUtil.validateString(token)) {
			Parameters params = new Parameters("token", token).add("userLogout", "1");
			try {
				Api.MakeApiRequest(Resource.DEVICE_TOKEN_PUT, new UrlEncodedFormEntity(params, "utf8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			PLUtil.deleteSetting("gcm_token");
		}
	}

	// ------------------------------------------------------------------
	/**
	 * Download bitmap image file from server
	 */
	public static Bitmap GetImage(String imageURL) {

		Bitmap bm = null;
		byte[] data = null;

		try {
			// With forStatic true, an absolute http URL is used unchanged, and a relative path
			// gets only the virtual host prepended, without the /api/v1 prefix.
			URL getURL = buildRequestURL(imageURL, null, true);
			data = MakeStaticRequest(getURL);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if (data != null) {
			// decodeByteArray yields null for bytes it cannot decode, so bm is null on both
			// download and decode failure.
			bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return bm;
	}

	// ------------------------------------------------------------------
	/**
	 * Retrieves the home screen object and caches it in a local file
	 */
	public static JSONObject HomeScreenInfoGet() {
		JSONObject hsinfo = MakeJSONObject(MakeApiRequest(Resource.HOME_SCREEN));

		if (hsinfo != null) {
			try {
				// The private file home_screen.json is replaced on each successful fetch. A write
				// failure is only logged; the parsed object is still returned.
				FileOutputStream fos = PLApplication.getContext().openFileOutput("home_screen.json", Context.MODE_PRIVATE);
				fos.write(hsinfo.toString().getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return hsinfo;
	}

	// ------------------------------------------------------------------
	public static byte[] MessageGetAudio(Integer MessageID) {
		URL getURL;
		byte[] RetData = null;

		// The MESSAGE_AUDIO URL is a format template that takes the message id. Because forStatic
		// is false it is built under /api/v1, yet it is fetched through MakeStaticRequest, so the
		// raw bytes come back and only AUTH_TOKEN is sent.
		String URL = (String) PLUtil.getResourceInfo(Resource.MESSAGE_AUDIO, ResourceSetting.RESOURCE_URL);

		try {
			getURL = buildRequestURL(String.format(URL, MessageID), null, false);
			RetData = MakeStaticRequest(getURL);
		} catch (Exception e) {
			PLLog.printStackTrace(e);
		}

		return RetData;
	}

	// ------------------------------------------------------------------
	public static JSONArray OrganizationAccounts(Integer organizationID, String type, Boolean loggedIn) {
		// roleType and organizationID are sent as query parameters, in that order.
		Parameters params = new Parameters("roleType", type).add("organizationID", organizationID);
		return MakeJSONArray(MakeApiRequest(Resource.ACCOUNTS, params));
	}

	// ------------------------------------------------------------------
	public static JSONObject OrganizationAnonymousInfoGet() {
		return MakeJSONObject(MakeApiRequest(Resource.SCHOOL_INFO));
	}

	// ------------------------------------------------------------------
	public static JSONArray OrganizationsGet(boolean loginOrg, boolean checkSendPermissions) {
		// For the login organization the server returns a single object, which is wrapped in a
		// one-element array so both branches return a JSONArray.
		if (loginOrg) {
			JSONArray ret = new JSONArray();
			ret.put(MakeJSONObject(MakeApiRequest(Resource.SCHOOLS, new Parameters("loginOrg", 1))));
			return ret;
		}

		// The boolean is sent as the text "true" or "false", through Parameters' use of toString.
		return MakeJSONArray(MakeApiRequest(Resource.SCHOOLS, new Parameters("checkSendPermissions", checkSendPermissions)));
	}
	
	// ------------------------------------------------------------------
	public static JSONArray SearchForSchools(String name) {
		URL url = null;
		HttpURLConnection conn;

		// A "vh:" prefix names a virtual host directly instead of searching.
		if (name.startsWith("vh:")) {
			// For "vh:myhost" this builds [{"name":"myhost","virtualHost":"myhost"}] and makes no
			// network call.
			String vhost = name.split("vh:")[1];
			Map<String, String> hashMap = Maps.newHashMap();
			hashMap.put("name", vhost);
			hashMap.put("virtualHost", vhost);
			JSONObject vschool = new JSONObject(hashMap);
			return new JSONArray(Lists.newArrayList(vschool));
		}

		try {
			// The name is URL-encoded so spaces or '&' don't break the query. The search goes to a
			// fixed host, not the virtual host from PLUtil, and any IOException, including one
			// raised for an error response, yields null.
			String encName = URLEncoder.encode(name, "utf-8");
			url = new URL("https://api.schoolalerts.example/api/v1/schools/search?searchString=" + encName);

			conn = (HttpURLConnection) url.openConnection();
			conn.connect();

			// get the result
			InputStream in = conn.getInputStream();
			String s = CharStreams.toString(new InputStreamReader(in));

			return MakeJSONArray(s);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	// ------------------------------------------------------------------
	public static JSONArray SearchForSchools(Location location) {
		URL url;
		HttpURLConnection conn;
		String s = null;

		String rootAPI = "https://api.schoolalerts.example/api/v1";

		try {
			String method = "/schools/search";
			// The coordinates are formatted as a UTF-8 query, e.g. ?latitude=40.5&longitude=-74.2.
			String getparams = "?" + URLEncodedUtils.format(new Parameters("latitude", location.getLatitude()).add("longitude", location.getLongitude()), "utf-8");
			url = new URL(rootAPI + method + getparams);

			conn = (HttpURLConnection) url.openConnection();
			conn.connect();

			// get the result
			InputStream in = conn.getInputStream();
			s = CharStreams.toString(new InputStreamReader(in));

			return MakeJSONArray(s);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	// ------------------------------------------------------------------
	public static JSONObject UserGet() {
		// Relies on the stored auth token, which MakeApiRequest sends as a header; no credentials
		// are passed.
		return MakeJSONObject(MakeApiRequest(Resource.LOGIN));
	}

	// ------------------------------------------------------------------
	/**
	 * Login with the UserID and Password
	 * throws exception for invalid credentials
	 * throws exception for everything else 
	 * @throws InvalidCredentialsException
	 * @throws HttpException 
	 */
	public static JSONObject UserGet(String UserID, String Password) throws InvalidCredentialsException, HttpException {
		URL endpoint;
		String apiCall = (String) PLUtil.getResourceInfo(Resource.LOGIN, ResourceSetting.RESOURCE_URL);
		// The query carries appName, token=1 and the build number.
		Parameters params = new Parameters("appName", "Android Common").add("token", 1).add("build", PLUtil.getBuildNumber());

		try {
			endpoint = buildRequestURL(apiCall, params, false);

			HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();
			// NO_WRAP keeps the Base64 of "user:password" on one line, as a header value must be.
			conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((UserID + ":" + Password).getBytes(), Base64.NO_WRAP));
			conn.connect();

			int responseCode = conn.getResponseCode();

			// HTTP 200 returns the parsed user object. A 401 throws InvalidCredentialsException
			// and any other status throws HttpException; neither is an IOException, so both reach
			// the caller, while connection failures return null.
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				String s = CharStreams.toString(new InputStreamReader(conn.getInputStream()));
				return MakeJSONObject(s);
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				throw new InvalidCredentialsException();
			default:
				throw new HttpException("Unknown error logging in.");
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	// ------------------------------------------------------------------
	public static URL buildRequestURL(String urlPortion, Parameters params, boolean forStatic) throws MalformedURLException {
		String baseURL = "";

		if (!(urlPortion.startsWith("http") && forStatic)) {
			baseURL = String.format("https://%1$s", PLUtil.getVirtualHost());
		}

		urlPortion = String.format("%1$s%2$s%3$s", baseURL, forStatic ? "" : "/api/v1", urlPortion);
		if (params != null && !params.isEmpty()) {
			urlPortion = urlPortion + "?" + URLEncodedUtils.format(params, "utf-8");
		}

		URL url = new URL(urlPortion);

		// handle non-ssl servers
		String host = url.getHost();
		// For hosts whose name contains one of these fragments, the scheme is switched to http;
		// port, path and query (getFile) are kept.
		if ("https".equalsIgnoreCase(url.getProtocol()) && host != null
				&& (host.contains("hobbit") || host.contains("test03") || host.contains("django") || host.contains("calculon"))) {
			url = new URL("http", host, url.getPort(), url.getFile());
		}

		return url;
	}

	// ------------------------------------------------------------------
	/**
	 * Make a resource call using the supplied parameters
	 */
    protected static String MakeApiRequest(Resource r, Object params) {
	    // The cast makes substitutions null, so the three-argument overload skips String.format
	    // and uses the URL template as stored.
	    return MakeApiRequest(r,params, (Object[])null);
	}

	// ------------------------------------------------------------------
	/**
	 * Make a resource call using the supplied substitutions
	 */
	protected static String MakeApiRequest(Resource r, Object... substitutions) {
	    // Passing (Object)null selects the three-argument overload with no params, so nothing is
	    // added to the query or body.
	    return MakeApiRequest(r, (Object)null, substitutions);
	}
	
	// ------------------------------------------------------------------
	/**
	 * Make the API request
	 */
	protected static String MakeApiRequest(Resource r, Object params, Object... substitutions) {
        HttpMethod method = (HttpMethod)PLUtil.getResourceInfo(r, ResourceSetting.HTTP_METHOD);
        String APICall = (String) PLUtil.getResourceInfo(r, ResourceSetting.RESOURCE_URL);
        if (substitutions != null) {
            // The substitutions fill the resource's template; e.g. a template ending in %1$s with
            // substitution 42 ends in 42.
            APICall = String.format(APICall, substitutions);
        }
        HttpURLConnection conn = null;
        URL endpoint = null;
        try {
            // if this is a get or a delete, we encode the Params as a query
            if (HttpMethod.GET.equals(method) || HttpMethod.DELETE.equals(method) ) {
                endpoint = buildRequestURL(APICall, (Parameters)params, false);
            }
            else if (HttpMethod.POST.equals(method) || HttpMethod.PUT.equals(method)) {
                // if this is a post or a put, we leave the Params as is, (a prepared post handler)
                endpoint = buildRequestURL(APICall, null, false); // we leave off the Params
            }
        }
        catch (MalformedURLException e1) {
            e1.printStackTrace();
            return null;
        }
        
        PLLog.debug(">>>>>>>>> making Api Request. " + method + ": " + endpoint);

        try {
            conn = (HttpURLConnection) endpoint.openConnection();
            conn.setRequestMethod(method.toString());
            // Every request carries the auth token, the package-build version string and the
            // Android release.
            conn.setRequestProperty("AUTH_TOKEN", PLUtil.getAuthToken());
            conn.setRequestProperty("APP_VERSION", PLApplication.getContext().getPackageName() + "-" + PLUtil.getBuildNumber());
            conn.setRequestProperty("ANDROID_VERSION", android.os.Build.VERSION.RELEASE);
            conn.setReadTimeout(50000); // read timeout in milliseconds
            
            // The language chosen in settings wins; an empty setting falls back to the device
            // locale's language code.
            String currentLanguageID = PLUtil.getSetting("selectedLanguageID","");
            // fall back to the device language when none is selected
            if (currentLanguageID.length() == 0) {
                currentLanguageID = PLApplication.getContext().getResources().getConfiguration().locale.getLanguage();
            }
            conn.addRequestProperty("PL_TRANSLATION_LANGUAGE", currentLanguageID);

            switch (method) {
            case POST:
            case PUT:
                if (params != null) {
                    // Fixed-length streaming needs the entity's length before connecting, and
                    // setDoOutput must also be set before connect.
                    conn.setFixedLengthStreamingMode((int)((HttpEntity)params).getContentLength());
                    conn.setDoOutput(true);
                    // multipart entities are sent with a fixed boundary
                    if (params instanceof MultipartEntity) {
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + Constants.BOUNDARY);
                    }
                }
                // The body is written only after connect, to the connection's output stream.
                conn.connect();
                if (params != null) {
                    ((HttpEntity)params).writeTo(conn.getOutputStream());
                }
                break;
            default:
                conn.connect();
            }
            // Reading the response code completes the request, including any POST or PUT body.
            int responseCode = conn.getResponseCode();
            switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                String s;
                try {
                    // A body too large to hold in memory is logged with its declared length and
                    // returns null instead of crashing.
                    s = CharStreams.toString(new InputStreamReader(conn.getInputStream()));
                }
                catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    Log.e(PLApplication.getContext().getPackageName(), "String received by API call to large to parse. Size = " + conn.getContentLength());
                    return null;
                }
                return s;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // A 401 that carries WWW-Authenticate broadcasts a logout and returns null. A 401
                // without it falls through to the default branch, which logs the body.
                if (conn.getHeaderField("WWW-Authenticate") != null) {
                    PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
                    break;
                }
            default:
                s = CharStreams.toString(new InputStreamReader(conn.getInputStream()));
                PLLog.error(s);
                break;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs on every path, including after the 200 body has been read and returned.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

	// ------------------------------------------------------------------
	protected static byte[] MakeStaticRequest(URL endpoint) {
		byte[] result = null;

		try {
			PLUtil.Log(">>>>>>>>> making static Api Request. GET: " + endpoint);

			// HttpURLConnection, as in MakeApiRequest: the host's framework keeps an older Apache
			// SSLSocketFactory that DefaultHttpClient cannot use for https.
			HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();
			// Set the API authentication token
			conn.setRequestProperty("AUTH_TOKEN", PLUtil.getAuthToken());

			// getResponseCode connects implicitly. Any status but 200 throws an HttpException,
			// which the catch below turns into a null result.
			int statusCode = conn.getResponseCode();

			switch (statusCode) {
			case HttpURLConnection.HTTP_OK:
				result = ByteStreams.toByteArray(conn.getInputStream());
				break;
			default:
				HttpException e = new HttpException(String.format("HTTP Status Code %1$s received when trying to download static file.", statusCode));
				throw (e);
			}
		}
		catch (Exception e) {
			PLLog.printStackTrace(e);
		}

		return result;
	}

	// ------------------------------------------------------------------
	public static JSONObject MakeJSONObject(String JSON) {
		JSONObject jsonObject = null;
		try {
			// Malformed or null input raises an exception inside the constructor, which is logged
			// and turned into a null return.
			jsonObject = new JSONObject(JSON);
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}

		return jsonObject;
	}

	// ------------------------------------------------------------------
	public static JSONArray MakeJSONArray(String JSON) {
		JSONArray jsonArray = null;
		try {
			// Same contract as MakeJSONObject: any parse failure returns null.
			jsonArray = new JSONArray(JSON);
		}
		catch (Exception e2) {
			e2.printStackTrace();
		}
		return jsonArray;
	}

	// ------------------------------------------------------------------
	public static class Parameters extends ArrayList<NameValuePair> {
		public Parameters() {
		}

		public Parameters(String key, Object value) {
			// Each value is stored through toString, so a null value throws NullPointerException,
			// and numbers and booleans become their text form.
			add(new BasicNameValuePair(key, value.toString()));
		}

		/**
		 * Returns this so calls chain, e.g. new Parameters("a", 1).add("b", true) holds a=1,
		 * b=true in insertion order.
		 */
		public Parameters add(String key, Object value) {
			add(new BasicNameValuePair(key, value.toString()));
			return this;
		}
	}
}
