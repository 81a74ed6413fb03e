/*
 * Stand-in for the district's "school alerts" server, and for the Google OAuth token endpoint
 * (https://accounts.google.com/o/oauth2/token) where the app trades a sign-in code for an access
 * token. One HTTPS server on 127.0.0.1 answers, by the Host header:
 *   api.schoolalerts.example  the district search (/api/v1/schools/search),
 *   accounts.google.com       the code-for-token exchange (/o/oauth2/token),
 *   any other host            the district of the data folder: its API under /api/v1, the account
 *                             web pages (/m/accounts/<id>/) and static files (/images/*.png,
 *                             /files/*.pdf, /audio/*.wav, generated here).
 * It works from its input and the district's JSON files (described in stubs/district/README.md).
 * What the app changes (sessions, read and deleted messages and alerts, alert triggers, device
 * tokens, tips, passwords) is kept in memory only. JDK only, Java 17.
 *
 * Run from the repository root (port 443 needs the right to bind it):
 *   java stubs/server/DistrictServer.java stubs/district [port]
 * The port defaults to 443 (or -Dport=N). The key store is stand-in.p12 next to the data folder
 * (or -Dkeystore=FILE, password changeit or -DkeystorePassword=...). "ready" is printed once it
 * listens. A client JVM reaches it with
 *   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/stand-in.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class DistrictServer {
	static final DateTimeFormatter API_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final String ANONYMOUS = "YOUR_DEFAULT_AUTH_TOKEN", SEARCH_HOST = "api.schoolalerts.example", GOOGLE_HOST = "accounts.google.com";
	/** API paths open to anonymous callers even when the district publishes no public information. */
	static final Set<String> OPEN = Set.of("/schools/info", "/apiDeprecated", "/user", "/facebookAuthentication", "/googleAuthentication",
			"/deviceToken", "/alerts/triggers", "/translation/languages");
	static final String[] SOCIAL = { "Facebook", "Twitter", "YouTube" };

	static Map<String, Object> district, home, directory, google;
	static List<Map<String, Object>> orgs, accounts, feeds, articles, calendars, events, links, messages, alerts, triggers, languages;
	static String vhost;
	static ZoneId zone;
	/** Dates in the data are offsets from the start of this run, so the sample is always current. */
	static LocalDateTime now;

	static final Map<String, Integer> sessions = new HashMap<>(), deviceTokens = new LinkedHashMap<>();
	static final Map<String, Set<Integer>> anonymousTriggers = new LinkedHashMap<>();
	static final Map<Integer, Set<Integer>> readMessages = new HashMap<>(), deletedMessages = new HashMap<>(),
			viewedAlerts = new HashMap<>(), deletedAlerts = new HashMap<>();
	static final List<Map<String, Object>> tips = new ArrayList<>();
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/server/DistrictServer.java <district folder> [port]");
			System.exit(2);
		}
		System.setProperty("java.awt.headless", "true");
		Path dir = Paths.get(args[0]).toAbsolutePath();
		load(dir);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("port", 443);
		Path keys = Paths.get(System.getProperty("keystore", dir.getParent().resolve("stand-in.p12").toString()));
		char[] password = System.getProperty("keystorePassword", "changeit").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keys)) {
			store.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", DistrictServer::exchange);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("district " + vhost + " on https://127.0.0.1:" + port);
		System.out.println("ready");
		System.out.flush();
	}

	// ------------------------------------------------------------------ data
	static void load(Path dir) throws IOException {
		district = asMap(read(dir, "district.json"));
		home = asMap(read(dir, "home.json"));
		directory = asMap(read(dir, "directory.json"));
		google = asMap(read(dir, "google.json"));
		orgs = maps(read(dir, "organizations.json"));
		accounts = maps(read(dir, "accounts.json"));
		feeds = maps(read(dir, "feeds.json"));
		articles = maps(read(dir, "articles.json"));
		calendars = maps(read(dir, "calendars.json"));
		events = maps(read(dir, "events.json"));
		links = maps(read(dir, "links.json"));
		messages = maps(read(dir, "messages.json"));
		alerts = maps(read(dir, "alerts.json"));
		triggers = maps(read(dir, "triggers.json"));
		languages = maps(read(dir, "languages.json"));
		vhost = s(district, "virtualHost").toLowerCase();
		zone = ZoneId.of(s(district, "timezoneName"));
		now = LocalDateTime.now(zone).truncatedTo(ChronoUnit.MINUTES);
		check(feeds, "organizationID", orgs, "id");
		check(articles, "feedID", feeds, "feedID");
		check(calendars, "organizationID", orgs, "id");
		check(events, "calendarID", calendars, "calendarID");
		check(links, "orgID", orgs, "id");
		check(alerts, "studentAccountID", accounts, "id");
	}

	static Object read(Path dir, String name) throws IOException {
		try {
			return Json.parse(Files.readString(dir.resolve(name)));
		} catch (RuntimeException e) {
			throw new IOException(name + ": " + e.getMessage(), e);
		}
	}

	static void check(List<Map<String, Object>> from, String key, List<Map<String, Object>> to, String id) {
		for (Map<String, Object> m : from)
			if (find(to, id, i(m, key)) == null)
				throw new IllegalStateException(key + " " + m.get(key) + " of " + m + " is unknown");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> asMap(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> maps(Object o) {
		return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Map<String, Object> m, String k) {
		Object o = m == null ? null : m.get(k);
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	/** A JSON object from key/value pairs; null values are left out. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String s(Map<String, Object> m, String k) {
		Object o = m == null ? null : m.get(k);
		return o == null ? "" : o.toString();
	}

	static int i(Map<String, Object> m, String k) {
		Object o = m == null ? null : m.get(k);
		return o instanceof Number ? ((Number) o).intValue() : o == null || o.toString().isEmpty() ? 0 : Integer.parseInt(o.toString());
	}

	static double d(Map<String, Object> m, String k) {
		Object o = m.get(k);
		return o instanceof Number ? ((Number) o).doubleValue() : 0;
	}

	static boolean b(Map<String, Object> m, String k) {
		return m != null && Boolean.TRUE.equals(m.get(k));
	}

	static boolean truthy(String v) {
		return "1".equals(v) || "true".equalsIgnoreCase(v);
	}

	static Set<Integer> ints(Collection<Object> l) {
		return l.stream().map(o -> ((Number) o).intValue()).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** A comma list of ids; null when the parameter is absent, so callers can tell "none" from "all". */
	static Set<Integer> ints(String csv) {
		if (csv == null)
			return null;
		Set<Integer> ids = new LinkedHashSet<>();
		for (String p : csv.split(","))
			if (p.trim().matches("\\d{1,9}"))
				ids.add(Integer.valueOf(p.trim()));
		return ids;
	}

	static Map<String, Object> find(List<Map<String, Object>> l, String k, int id) {
		for (Map<String, Object> m : l)
			if (i(m, k) == id)
				return m;
		return null;
	}

	static <T> List<T> where(List<T> l, Predicate<T> p) {
		return l.stream().filter(p).collect(Collectors.toList());
	}

	static String date(LocalDateTime t) {
		return t.format(API_DATE);
	}

	static LocalDateTime ago(Map<String, Object> m, String k) {
		return now.minusMinutes(Math.round(d(m, k) * 60));
	}

	static Map<String, Object> account(int id) {
		return find(accounts, "id", id);
	}

	static String name(Map<String, Object> a) {
		return s(a, "firstName") + " " + s(a, "lastName");
	}

	static Set<Integer> relatives(Map<String, Object> a) {
		return ints(list(a, "relatives"));
	}

	/** The account's organizations and those of its relatives (a parent's children's schools). */
	static Set<Integer> followedOrgs(Map<String, Object> a) {
		Set<Integer> ids = new LinkedHashSet<>(ints(list(a, "organizationIDs")));
		for (int r : relatives(a))
			ids.addAll(ints(list(account(r), "organizationIDs")));
		return ids;
	}

	static String orgName(int id) {
		return s(find(orgs, "id", id), "name");
	}

	static Map<String, Object> districtOrg() {
		return find(orgs, "id", i(district, "loginOrgID"));
	}

	static Set<Integer> viewed(Map<Integer, Set<Integer>> state, int account) {
		return state.computeIfAbsent(account, k -> new LinkedHashSet<>());
	}

	static String newSession(Map<String, Object> a) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		String token = HexFormat.of().formatHex(bytes);
		sessions.put(token, i(a, "id"));
		return token;
	}

	// ------------------------------------------------------------------ HTTP
	static class Req {
		final String method, path, host, contentType;
		final Headers headers;
		final Map<String, String> query, form;
		final byte[] body;
		String sub; // the path below /api/v1
		List<Integer> ids = new ArrayList<>();
		Map<String, Object> me; // the signed-in account, null when anonymous

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getPath();
			headers = ex.getRequestHeaders();
			String h = headers.getFirst("Host");
			host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
			query = parseForm(ex.getRequestURI().getRawQuery());
			body = ex.getRequestBody().readAllBytes();
			contentType = headers.getFirst("Content-Type") == null ? "" : headers.getFirst("Content-Type");
			// The app writes form bodies without a Content-Type, so any non-multipart body is read as a form.
			form = contentType.toLowerCase().startsWith("multipart/") ? Map.of() : parseForm(new String(body, UTF_8));
		}

		String param(String k) {
			String v = query.get(k);
			return v != null ? v : form.get(k);
		}

		int meID() {
			return me == null ? 0 : i(me, "id");
		}
	}

	static class Res {
		int status;
		String type;
		byte[] body;
		Map<String, String> headers = new LinkedHashMap<>();

		Res(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Map<String, String> parseForm(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
				} catch (IllegalArgumentException e) {
					// not form text: the pair is skipped
				}
			}
		return m;
	}

	static void exchange(HttpExchange ex) throws IOException {
		Res res;
		Req req = null;
		try {
			req = new Req(ex);
			synchronized (DistrictServer.class) {
				res = route(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = json(500, obj("error", String.valueOf(e)));
		}
		// The access log on standard output: "<method> <host><path?query> [form] [as <account>] -> <status>".
		System.out.println(ex.getRequestMethod() + " " + (req == null ? "" : req.host) + ex.getRequestURI()
				+ (req == null || req.form.isEmpty() ? "" : " " + req.form) + (req == null || req.me == null ? "" : " as " + req.meID()) + " -> " + res.status);
		ex.getResponseHeaders().set("Content-Type", res.type);
		res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
		boolean empty = res.body.length == 0 || ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(res.status, empty ? -1 : res.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			if (!empty)
				os.write(res.body);
		}
	}

	static Res json(int status, Object o) {
		return new Res(status, "application/json; charset=utf-8", Json.write(o).getBytes(UTF_8));
	}

	static Res ok(Object o) {
		return json(200, o);
	}

	static Res error(int status, String message) {
		return json(status, obj("error", message));
	}

	static Res unauthorized(String message) {
		Res r = error(401, message);
		r.headers.put("WWW-Authenticate", "Basic realm=\"" + vhost + "\"");
		return r;
	}

	static Res html(int status, String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
		return new Res(status, "text/html; charset=utf-8", page.getBytes(UTF_8));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Matches the method and a path pattern below /api/v1, where # stands for a numeric id (collected in r.ids). */
	static boolean at(Req r, String method, String pattern) {
		String[] want = pattern.split("/", -1), got = r.sub.split("/", -1);
		if (!r.method.equals(method) || want.length != got.length)
			return false;
		List<Integer> ids = new ArrayList<>();
		for (int k = 0; k < want.length; k++)
			if (want[k].equals("#") && got[k].matches("\\d{1,9}"))
				ids.add(Integer.valueOf(got[k]));
			else if (!want[k].equals(got[k]))
				return false;
		r.ids = ids;
		return true;
	}

	static Res route(Req r) throws IOException {
		// For accounts.google.com only the token exchange is served, and any other path gets 404,
		// whereas Google's host serves much more.
		if (r.host.equals(GOOGLE_HOST))
			return r.method.equals("POST") && r.path.equals("/o/oauth2/token") ? googleToken(r) : json(404, obj("error", "not_found"));
		if (r.path.equals("/api/v1/schools/search") && !r.host.equals(vhost))
			return r.method.equals("GET") ? search(r) : error(405, "GET only");
		if (r.host.equals(SEARCH_HOST))
			return error(404, "Only the district search is served on " + SEARCH_HOST);
		if (!r.path.startsWith("/api/v1/"))
			return page(r);
		r.sub = r.path.substring("/api/v1".length());

		String auth = r.headers.getFirst("Authorization");
		if (at(r, "GET", "/user") && auth != null && auth.startsWith("Basic "))
			return login(r, auth);
		String token = r.headers.getFirst("AUTH_TOKEN");
		if (token != null && !token.isEmpty() && !token.equals(ANONYMOUS)) {
			Integer id = sessions.get(token);
			if (id == null)
				return unauthorized("Your session has expired. Please log in again.");
			r.me = account(id);
		}
		if (r.me == null && !b(district, "communityAppPublicInfoEnabled") && !OPEN.contains(r.sub))
			return error(403, "Please log in.");

		if (at(r, "GET", "/schools/info"))
			return ok(obj("thirdPartyLoginOptions", list(district, "thirdPartyLoginOptions"),
					"communityAppLoginEnabled", b(district, "communityAppLoginEnabled"),
					"communityAppPublicInfoEnabled", b(district, "communityAppPublicInfoEnabled"),
					"viewStaffDirectory", b(district, "viewStaffDirectory"), "orgName", s(districtOrg(), "name")));
		if (at(r, "GET", "/schools"))
			return ok(truthy(r.param("loginOrg")) ? orgJson(districtOrg()) : orgs.stream().map(DistrictServer::orgJson).collect(Collectors.toList()));
		if (at(r, "GET", "/apiDeprecated"))
			return ok(deprecated(r.headers.getFirst("APP_VERSION")));
		if (at(r, "GET", "/user"))
			return r.me == null ? unauthorized("Please log in.") : ok(userJson(r.me, r.headers.getFirst("AUTH_TOKEN")));
		if (at(r, "POST", "/facebookAuthentication"))
			return thirdParty(r, "Facebook", "facebookTokens");
		if (at(r, "POST", "/googleAuthentication"))
			return thirdParty(r, "Google", "googleTokens");

		if (at(r, "GET", "/accounts"))
			return directorySearch(r);
		if (at(r, "GET", "/accounts/superintendent/bio")) {
			Map<String, Object> sup = asMap(account(i(district, "superintendentID")).get("directory"));
			return sup.containsKey("bioPage") ? new Res(200, "text/html; charset=utf-8", s(sup, "bioPage").getBytes(UTF_8)) : error(404, "No biography");
		}
		if (at(r, "GET", "/accounts/#"))
			return accountGet(r, r.ids.get(0));
		if (at(r, "PUT", "/accounts/#"))
			return changePassword(r, r.ids.get(0));

		if (at(r, "GET", "/community/app/home"))
			return ok(translated(homeJson(r.me), r.headers.getFirst("PL_TRANSLATION_LANGUAGE")));
		if (at(r, "GET", "/community/app/topStories")) {
			Set<Integer> ids = ints(r.param("feedIDs"));
			if (ids == null)
				ids = homeFeeds(r.me).stream().filter(f -> i(f, "mashID") == 1).map(f -> i(f, "feedID")).collect(Collectors.toSet());
			return ok(topStories(ids));
		}

		if (at(r, "GET", "/feeds"))
			return ok(where(feeds, feedFilter(r)));
		if (at(r, "GET", "/feeds/organizationIDs"))
			return ok(where(feeds, feedFilter(r)).stream().map(f -> i(f, "organizationID")).distinct().collect(Collectors.toList()));
		if (at(r, "GET", "/feeds/entries/ids"))
			return entryIDs(r);
		if (at(r, "GET", "/feeds/entries"))
			return entries(r);

		if (at(r, "GET", "/calendars"))
			return ok(where(calendars, calendarFilter(r, null)));
		if (at(r, "GET", "/calendars/organizationIDs"))
			return ok(where(calendars, calendarFilter(r, "NATIVE")).stream().map(c -> i(c, "organizationID")).distinct().collect(Collectors.toList()));
		if (at(r, "GET", "/calendars/events"))
			return events(r);

		if (at(r, "GET", "/customLinks"))
			return ok(where(links, linkFilter(r)).stream().map(DistrictServer::linkJson).collect(Collectors.toList()));
		if (at(r, "GET", "/customLinks/organizationIDs"))
			return ok(where(links, linkFilter(r)).stream().map(l -> i(l, "orgID")).distinct().collect(Collectors.toList()));

		if (r.sub.startsWith("/inbox"))
			return inbox(r);
		if (r.sub.equals("/alerts/triggers"))
			return alertTriggers(r);
		if (r.sub.equals("/alerts"))
			return alerts(r);
		if (r.sub.equals("/deviceToken"))
			return deviceToken(r);
		if (at(r, "POST", "/tipline/entries"))
			return tip(r);
		if (at(r, "GET", "/translation/languages"))
			return ok(languages);
		return error(404, "No such resource: " + r.method + " " + r.path);
	}

	// ------------------------------------------------------------------ district, login
	static boolean deprecated(String appVersion) {
		// APP_VERSION is "<package>-<versionCode>"; builds below the district's minimum are obsolete.
		Matcher m = Pattern.compile("-(\\d+)$").matcher(appVersion == null ? "" : appVersion.trim());
		return m.find() && Integer.parseInt(m.group(1)) < i(district, "minimumBuild");
	}

	static Res login(Req r, String auth) {
		String[] up;
		try {
			up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).split(":", 2);
		} catch (IllegalArgumentException e) {
			return unauthorized("Malformed credentials");
		}
		Map<String, Object> a = null;
		for (Map<String, Object> x : accounts)
			if (up.length == 2 && s(x, "username").equalsIgnoreCase(up[0]) && !s(x, "password").isEmpty() && s(x, "password").equals(up[1]))
				a = x;
		if (a == null)
			return unauthorized("Invalid username or password");
		if (!b(district, "communityAppLoginEnabled"))
			return error(403, "Login is not enabled for " + s(districtOrg(), "name"));
		return ok(userJson(a, truthy(r.param("token")) ? newSession(a) : null));
	}

	static Map<String, Object> userJson(Map<String, Object> a, String token) {
		return obj("accountID", i(a, "id"), "name", name(a), "token", token, "canLoginToCommunityApp", b(a, "canLoginToCommunityApp"),
				"roleTypes", list(a, "roles"), "permissions", obj("addEditRemoveMyAddresses", b(a, "addEditRemoveMyAddresses")));
	}

	static Res thirdParty(Req r, String provider, String tokensKey) {
		String token = r.param("accessToken");
		if (!b(district, "communityAppLoginEnabled") || !list(district, "thirdPartyLoginOptions").contains(provider))
			return ok(obj("ERROR", provider + " login is not enabled for " + s(districtOrg(), "name") + "."));
		if (token == null || token.isEmpty())
			return ok(obj("ERROR", "No " + provider + " access token was sent."));
		List<Object> found = new ArrayList<>();
		for (Map<String, Object> a : accounts)
			if (list(a, tokensKey).contains(token)) {
				String role = list(a, "roles").isEmpty() ? "" : list(a, "roles").get(0).toString();
				found.add(obj("token", newSession(a), "myID", s(a, "username"), "name", name(a),
						"roleType", role.isEmpty() ? "" : role.charAt(0) + role.substring(1).toLowerCase(),
						"orgNames", ints(list(a, "organizationIDs")).stream().map(DistrictServer::orgName).collect(Collectors.toList())));
			}
		return ok(found.isEmpty() ? obj("ERROR", "This " + provider + " account is not linked to an account at " + s(districtOrg(), "name") + ".")
				: obj("SUCCESS", found));
	}

	static Res googleToken(Req r) {
		// Only the authorization_code grant is taken here; Google's token endpoint also takes
		// refresh_token grants, which this answers with unsupported_grant_type.
		if (!"authorization_code".equals(r.param("grant_type")))
			return json(400, obj("error", "unsupported_grant_type"));
		if (!list(google, "clientIDs").contains(r.param("client_id")) || google.containsKey("clientSecret") && !s(google, "clientSecret").equals(r.param("client_secret")))
			return json(401, obj("error", "invalid_client"));
		if (!s(google, "redirectUri").equals(r.param("redirect_uri")))
			return json(400, obj("error", "redirect_uri_mismatch"));
		// The code is looked up in google.json and never used up, so the same code keeps giving
		// the same token, unlike Google, which accepts an authorization code only once.
		Object token = asMap(google.get("codes")).get(r.param("code"));
		// The answer holds only access_token, token_type and a fixed expires_in of 3600, with no
		// refresh or ID token whatever was asked for.
		return token == null ? json(400, obj("error", "invalid_grant"))
				: ok(obj("access_token", token, "token_type", "Bearer", "expires_in", 3600));
	}

	// ------------------------------------------------------------------ district search
	/** The search directory: the other districts of directory.json and this district with its schools. */
	static List<Map<String, Object>> searchDirectory() {
		List<Map<String, Object>> all = new ArrayList<>(maps(directory.get("districts")));
		Map<String, Object> d = new LinkedHashMap<>(districtOrg());
		d.put("virtualHost", vhost);
		d.put("schools", where(orgs, o -> o != districtOrg()));
		all.add(d);
		return all;
	}

	static Res search(Req r) {
		String q = r.param("searchString"), lat = r.param("latitude"), lon = r.param("longitude");
		List<Object> rows = new ArrayList<>();
		if (q != null) {
			String needle = q.trim().toLowerCase();
			if (needle.isEmpty())
				return ok(rows);
			List<Map<String, Object>> all = searchDirectory();
			all.sort(Comparator.comparing(x -> s(x, "name")));
			for (Map<String, Object> d : all) {
				Predicate<Map<String, Object>> hit = x -> s(x, "name").toLowerCase().contains(needle);
				List<Map<String, Object>> schools = maps(d.get("schools"));
				if (hit.test(d) || schools.stream().anyMatch(hit))
					rows.add(searchRow(d, hit.test(d) ? schools : where(schools, hit)));
			}
		} else if (lat != null && lon != null) {
			double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
			Map<Map<String, Object>, Double> km = new HashMap<>();
			for (Map<String, Object> d : searchDirectory()) {
				double best = distance(la, lo, d);
				for (Map<String, Object> sc : maps(d.get("schools")))
					best = Math.min(best, distance(la, lo, sc));
				if (best <= d(directory, "radiusKm"))
					km.put(d, best);
			}
			km.keySet().stream().sorted(Comparator.comparing(km::get)).forEach(d -> rows.add(searchRow(d, maps(d.get("schools")))));
		} else
			return error(400, "searchString, or latitude and longitude, are required");
		int max = i(directory, "maxResults");
		if (rows.size() > max) {
			rows.subList(max, rows.size()).clear();
			rows.add(obj("moreRow", true));
		}
		return ok(rows);
	}

	/**
	 * A subscribed district is one row with its virtual host. A district whose schools subscribe on
	 * their own comes with the given (matching) schools as children; any other district has no host.
	 */
	static Map<String, Object> searchRow(Map<String, Object> d, List<Map<String, Object>> schools) {
		Map<String, Object> row = obj("name", s(d, "name"), "city", s(d, "city"), "state", s(d, "state"));
		if (!s(d, "virtualHost").isEmpty())
			row.put("virtualHost", s(d, "virtualHost"));
		else if (maps(d.get("schools")).stream().anyMatch(sc -> !s(sc, "virtualHost").isEmpty()))
			row.put("children", schools.stream().map(sc -> searchRow(sc, List.of())).collect(Collectors.toList()));
		return row;
	}

	static double distance(double lat, double lon, Map<String, Object> place) {
		if (!place.containsKey("latitude"))
			return Double.MAX_VALUE;
		double p1 = Math.toRadians(lat), p2 = Math.toRadians(d(place, "latitude"));
		double dp = p2 - p1, dl = Math.toRadians(d(place, "longitude") - lon);
		double a = Math.pow(Math.sin(dp / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ------------------------------------------------------------------ organizations, accounts
	static Map<String, Object> orgJson(Map<String, Object> o) {
		Map<String, Object> j = new LinkedHashMap<>(o);
		List<Object> principals = new ArrayList<>();
		for (Object id : list(o, "principalIDs")) {
			Map<String, Object> p = account(((Number) id).intValue());
			principals.add(obj("accountID", i(p, "id"), "name", name(p), "title", s(p, "title"), "thumbnail", s(p, "profilePicURL")));
		}
		j.remove("principalIDs");
		j.put("hasStaff", accounts.stream().anyMatch(a -> a.get("directory") != null && list(a, "organizationIDs").contains(o.get("id"))));
		j.put("principals", principals);
		return j;
	}

	static List<Object> orgList(Map<String, Object> a) {
		return ints(list(a, "organizationIDs")).stream().map(id -> (Object) obj("id", id, "name", orgName(id))).collect(Collectors.toList());
	}

	static Map<String, Object> accountJson(Map<String, Object> a) {
		Map<String, Object> in = asMap(a.get("deliveryAddresses")), out = new LinkedHashMap<>();
		boolean edit = b(a, "addEditRemoveMyAddresses");
		for (String kind : new String[] { "Phone numbers", "Email addresses", "Addresses" }) {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> x : maps(in.get(kind))) {
				Map<String, Object> y = new LinkedHashMap<>(x);
				y.remove("locked");
				y.put("permissions", obj("enable", edit, "remove", edit && !b(x, "locked")));
				if (kind.equals("Addresses"))
					y.put("address", String.join(", ", where(List.of(s(x, "addressLine1"), s(x, "addressLine2"), s(x, "city"),
							(s(x, "state") + " " + s(x, "postCode")).trim()), v -> !v.isEmpty())));
				l.add(y);
			}
			out.put(kind, l);
		}
		return obj("id", i(a, "id"), "name", name(a), "title", s(a, "title"), "profilePicURL", s(a, "profilePicURL"),
				"canConfigureAlerts", b(a, "canConfigureAlerts"), "organizations", orgList(a), "deliveryAddresses", out);
	}

	static boolean mayView(Map<String, Object> me, int id) {
		return me != null && (i(me, "id") == id || relatives(me).contains(id));
	}

	static Res accountGet(Req r, int id) {
		Map<String, Object> a = account(id);
		if (a == null)
			return error(404, "No such account");
		if (truthy(r.param("directoryView"))) {
			Map<String, Object> dir = asMap(a.get("directory"));
			if (a.get("directory") == null)
				return error(404, "Not listed in the directory");
			if (r.me == null && !b(district, "viewStaffDirectory"))
				return error(403, "The staff directory is not public");
			return ok(obj("firstName", s(a, "firstName"), "lastName", s(a, "lastName"), "title", s(a, "title"),
					"directoryEmail", s(dir, "email"), "directoryPhone", s(dir, "phone"), "profilePicURL", s(a, "profilePicURL"),
					"bio", s(dir, "bio"), "organizations", orgList(a),
					"sections", list(dir, "sections").stream().map(x -> obj("name", x)).collect(Collectors.toList())));
		}
		return mayView(r.me, id) ? ok(accountJson(a)) : error(403, "Not your account");
	}

	static Res changePassword(Req r, int id) {
		if (r.me == null || r.meID() != id)
			return error(403, "Not your account");
		if (!s(r.me, "password").equals(r.param("currentPassword")))
			return ok(obj("error", "The current password is not correct."));
		String pw = r.param("newPassword");
		if (pw == null || pw.length() < 6)
			return ok(obj("error", "The new password must have at least 6 characters."));
		r.me.put("password", pw);
		return ok(obj("success", "Your password was changed."));
	}

	/** /accounts: by organization or public search gives groups by role; a signed-in search by role type gives names by school. */
	static Res directorySearch(Req r) {
		if (r.me == null && !b(district, "viewStaffDirectory"))
			return error(403, "The staff directory is not public");
		String q = r.param("searchString") == null ? "" : r.param("searchString").trim().toLowerCase(), role = r.param("roleType");
		Set<Integer> org = ints(r.param("organizationID"));
		List<Map<String, Object>> staff = where(accounts, a -> a.get("directory") != null
				&& (role == null || list(a, "roles").contains(role.toUpperCase()))
				&& (org == null || list(a, "organizationIDs").stream().anyMatch(o -> org.contains(((Number) o).intValue())))
				&& (name(a) + " " + s(a, "title")).toLowerCase().contains(q));
		staff.sort(Comparator.comparing((Map<String, Object> a) -> s(a, "lastName")).thenComparing(a -> s(a, "firstName")));
		if (org != null || truthy(r.param("directory")) || role == null) {
			List<Object> groups = new ArrayList<>();
			for (Object roleName : list(district, "directoryRoles")) {
				List<Object> members = new ArrayList<>();
				for (Map<String, Object> a : staff)
					if (roleName.equals(asMap(a.get("directory")).get("roleName"))) {
						List<Integer> in = new ArrayList<>(ints(list(a, "organizationIDs")));
						members.add(obj("accountID", i(a, "id"), "name", s(a, "lastName") + ", " + s(a, "firstName"), "title", s(a, "title"),
								"orgName", orgName(org == null ? in.get(0) : where(in, org::contains).get(0)), "thumbnail", s(a, "profilePicURL")));
					}
				if (!members.isEmpty())
					groups.add(obj("roleName", roleName, "accounts", members));
			}
			return ok(groups);
		}
		Map<String, Object> byOrg = new LinkedHashMap<>();
		List<Object> names = new ArrayList<>();
		for (Map<String, Object> o : orgs) {
			List<Object> members = new ArrayList<>();
			for (Map<String, Object> a : where(staff, a -> list(a, "organizationIDs").contains(o.get("id"))))
				members.add(obj("id", i(a, "id"), "name", name(a), "orgName", s(o, "name"), "title", s(a, "title"), "thumbnail", s(a, "profilePicURL")));
			if (!members.isEmpty()) {
				names.add(s(o, "name"));
				byOrg.put(s(o, "name"), members);
			}
		}
		byOrg.put("organizationNames", names);
		return ok(byOrg);
	}

	// ------------------------------------------------------------------ home, feeds, articles
	static Set<Integer> homeOrgs(Map<String, Object> me) {
		Set<Integer> ids = new LinkedHashSet<>(List.of(i(district, "loginOrgID")));
		if (me != null)
			ids.addAll(followedOrgs(me));
		return ids;
	}

	/** The feeds the home screen offers: news, sports and superintendent feeds of the caller's organizations. */
	static List<Map<String, Object>> homeFeeds(Map<String, Object> me) {
		Set<Integer> ids = homeOrgs(me);
		return where(feeds, f -> i(f, "mashID") >= 1 && i(f, "mashID") <= 3 && ids.contains(i(f, "organizationID")));
	}

	static List<Map<String, Object>> ofType(String type) {
		return where(feeds, f -> s(f, "type").equalsIgnoreCase(type));
	}

	static List<Map<String, Object>> linksOf(String type) {
		return where(links, l -> s(l, "type").equals(type));
	}

	static boolean superHasBio() {
		return asMap(asMap(account(i(district, "superintendentID"))).get("directory")).containsKey("bioPage");
	}

	static boolean offered(String type, Map<String, Object> me) {
		switch (type) {
		case "NEWS":
			return feeds.stream().anyMatch(f -> i(f, "mashID") == 1);
		case "SPORTS":
			return feeds.stream().anyMatch(f -> i(f, "mashID") == 2) || !linksOf("SPORTSCORE").isEmpty() || !linksOf("SPORTWEBSITE").isEmpty();
		case "SUPERCORNER":
			return superHasBio() || feeds.stream().anyMatch(f -> i(f, "mashID") == 3);
		case "CALENDAR":
			return !calendars.isEmpty();
		case "FACEBOOK": case "TWITTER": case "YOUTUBE":
			return !ofType(type).isEmpty();
		case "DIRECTORY":
			return me != null || b(district, "viewStaffDirectory");
		case "RESOURCES":
			return !linksOf("RESOURCE").isEmpty();
		case "LOGIN":
			return me == null && b(district, "communityAppLoginEnabled");
		case "MYACCOUNT":
			return me != null;
		default:
			return true;
		}
	}

	static Map<String, Object> homeJson(Map<String, Object> me) {
		Map<String, Object> h = new LinkedHashMap<>();
		List<Object> buttons = new ArrayList<>();
		for (Map<String, Object> button : maps(home.get("buttons"))) {
			String type = s(button, "type");
			if (type.equals("ACCOUNT")) {
				// One button per relative of the signed-in account (a parent's children).
				if (me != null)
					for (int id : relatives(me))
						buttons.add(obj("type", type, "title", s(account(id), "firstName"), "imageID", s(button, "imageID"), "accountID", id));
			} else if (offered(type, me)) {
				Map<String, Object> out = new LinkedHashMap<>(button);
				if (type.equals("MYACCOUNT"))
					out.put("accountID", i(me, "id"));
				buttons.add(out);
			}
		}
		h.put("buttons", buttons);
		if (me != null)
			h.put("accountInfo", accountJson(me));
		h.put("loginOrgID", i(district, "loginOrgID"));
		List<Map<String, Object>> hf = homeFeeds(me);
		h.put("feeds", hf);
		h.put("latestNewsFeedEntries", topStories(hf.stream().filter(f -> i(f, "mashID") == 1).map(f -> i(f, "feedID")).collect(Collectors.toSet())));
		h.put("superHasBio", superHasBio());
		h.put("superHasFeeds", feeds.stream().anyMatch(f -> i(f, "mashID") == 3));
		for (String name : SOCIAL) {
			List<Map<String, Object>> fs = ofType(name);
			h.put("hasMultiple" + name + "Feeds", fs.size() > 1);
			if (!fs.isEmpty())
				h.put("default" + name + "Feed", fs.get(0));
		}
		h.put("hasSportsFeeds", feeds.stream().anyMatch(f -> i(f, "mashID") == 2));
		for (String[] kind : new String[][] { { "SPORTSCORE", "SportsScoreLink" }, { "SPORTWEBSITE", "SportsWebSite" } }) {
			List<Map<String, Object>> ls = linksOf(kind[0]);
			h.put("has" + kind[1], !ls.isEmpty());
			h.put("hasMultiple" + kind[1] + "s", ls.size() > 1);
			if (!ls.isEmpty())
				h.put("default" + kind[1], linkJson(ls.get(0)));
		}
		h.put("tipLineCategories", list(district, "tipLineCategories"));
		h.put("tipLineShow911Alert", b(district, "tipLineShow911Alert"));
		List<Map<String, Object>> web = where(calendars, c -> s(c, "calendarType").equals("WEB"));
		h.put("hasNativeCals", calendars.stream().anyMatch(c -> s(c, "calendarType").equals("NATIVE")));
		h.put("hasWebCals", !web.isEmpty());
		h.put("hasMultipleWebCals", web.size() > 1);
		h.put("defaultCalendarView", s(district, "defaultCalendarView"));
		if (!web.isEmpty())
			h.put("defaultWebCalendar", web.get(0));
		Set<Integer> ids = homeOrgs(me);
		h.put("calendars", where(calendars, c -> ids.contains(i(c, "organizationID"))));
		h.put("phoneLengths", list(district, "phoneLengths"));
		h.put("timezoneName", s(district, "timezoneName"));
		return h;
	}

	/** The buttons' titles in the app's translation language, where the button's "titles" has one. */
	static Map<String, Object> translated(Map<String, Object> h, String language) {
		for (Map<String, Object> button : maps(h.get("buttons"))) {
			Map<String, Object> titles = asMap(button.remove("titles"));
			if (titles.containsKey(language))
				button.put("title", titles.get(language));
		}
		return h;
	}

	static boolean recent(Map<String, Object> a) {
		return d(a, "hoursAgo") <= 24 * d(district, "feedMaxAgeDays");
	}

	/** Entries of the given feeds within the district's maximum age, newest first. */
	static List<Map<String, Object>> newest(Set<Integer> feedIDs) {
		List<Map<String, Object>> l = where(articles, a -> feedIDs.contains(i(a, "feedID")) && recent(a));
		l.sort(Comparator.comparing(a -> d(a, "hoursAgo")));
		return l;
	}

	static List<Object> topStories(Set<Integer> feedIDs) {
		return newest(feedIDs).stream().limit(i(district, "topStoriesCount")).map(a -> articleJson(a, false)).collect(Collectors.toList());
	}

	/** Lists leave the summary (the article's HTML body) out; the app asks for it with fullContent=1 when an article is opened. */
	static Map<String, Object> articleJson(Map<String, Object> a, boolean full) {
		LocalDateTime posted = ago(a, "hoursAgo");
		return obj("feedEntryID", i(a, "feedEntryID"), "feedID", i(a, "feedID"), "title", s(a, "title"), "author", s(a, "author"),
				"summary", full ? s(a, "summary") : null, "link", s(a, "link"), "imgUrl", s(a, "imgUrl"), "imgThumbnailUrl", s(a, "imgThumbnailUrl"),
				"eID", s(a, "eID"), "dateTime", date(posted), "lastModified", date(a.containsKey("modifiedHoursAgo") ? ago(a, "modifiedHoursAgo") : posted));
	}

	static int mash(String name) {
		return List.of("news", "sports", "super").indexOf(name.toLowerCase()) + 1;
	}

	/** Filters feeds by organizationID, mashID and type (a feed type, or news/sports/super for a mash). */
	static Predicate<Map<String, Object>> feedFilter(Req r) {
		Set<Integer> org = ints(r.param("organizationID"));
		String type = r.param("type");
		Set<Integer> mashIDs = ints(r.param("mashID"));
		int mashID = mashIDs != null ? mashIDs.stream().findFirst().orElse(-1) : type != null ? mash(type) : 0;
		String feedType = type != null && mash(type) == 0 ? type : null;
		return f -> (org == null || org.contains(i(f, "organizationID"))) && (mashID == 0 || i(f, "mashID") == mashID)
				&& (feedType == null || s(f, "type").equalsIgnoreCase(feedType));
	}

	static Res entryIDs(Req r) {
		Predicate<Map<String, Object>> filter = feedFilter(r);
		Set<Integer> selected = ints(r.param("feedIDs"));
		Set<Integer> ids = where(feeds, f -> filter.test(f) && (selected == null || selected.contains(i(f, "feedID"))))
				.stream().map(f -> i(f, "feedID")).collect(Collectors.toSet());
		return ok(obj("feedEntryIDs", newest(ids).stream().map(a -> i(a, "feedEntryID")).collect(Collectors.toList()),
				"maxAge", i(district, "feedMaxAgeDays") + " days"));
	}

	/** feedEntries maps entry ids to the caller's last-modified time ("0" when it has none): answers entries that are new or changed. */
	static Res entries(Req r) {
		Map<String, Object> have;
		try {
			have = asMap(Json.parse(r.param("feedEntries") == null ? "{}" : r.param("feedEntries")));
		} catch (RuntimeException e) {
			return error(400, "feedEntries must be a JSON object");
		}
		boolean full = truthy(r.param("fullContent"));
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map.Entry<String, Object> e : have.entrySet()) {
			Map<String, Object> a = e.getKey().matches("\\d{1,9}") ? find(articles, "feedEntryID", Integer.parseInt(e.getKey())) : null;
			if (a != null) {
				Map<String, Object> j = articleJson(a, full);
				if (full || !j.get("lastModified").equals(String.valueOf(e.getValue())))
					out.add(j);
			}
		}
		out.sort(Comparator.comparing(j -> j.get("dateTime").toString(), Comparator.reverseOrder()));
		return ok(out);
	}

	// ------------------------------------------------------------------ calendars, links
	static Predicate<Map<String, Object>> calendarFilter(Req r, String defaultType) {
		String type = r.param("calendarType") != null ? r.param("calendarType") : r.param("type") != null ? r.param("type") : defaultType;
		Set<Integer> org = ints(r.param("organizationID"));
		return c -> (type == null || s(c, "calendarType").equalsIgnoreCase(type)) && (org == null || org.contains(i(c, "organizationID")));
	}

	/** Instances of the calendars' events (recurring ones expanded) that overlap startDate..endDate. */
	static Res events(Req r) {
		LocalDateTime from, to;
		try {
			from = LocalDateTime.parse(r.param("startDate"), API_DATE);
			to = LocalDateTime.parse(r.param("endDate"), API_DATE);
		} catch (RuntimeException e) {
			return error(400, "startDate and endDate (yyyy-MM-dd HH:mm:ss) are required");
		}
		Set<Integer> ids = ints(r.param("calendarIDs"));
		Map<String, Object> found = new LinkedHashMap<>(), instanceIDs = new LinkedHashMap<>();
		for (Map<String, Object> c : calendars)
			if (s(c, "calendarType").equals("NATIVE") && (ids == null || ids.contains(i(c, "calendarID"))))
				instanceIDs.put(s(c, "calendarID"), new ArrayList<>());
		for (Map<String, Object> e : events) {
			@SuppressWarnings("unchecked")
			List<Object> instances = (List<Object>) instanceIDs.get(s(e, "calendarID"));
			if (instances == null)
				continue;
			for (Map<String, Object> x : occurrences(e)) {
				LocalDateTime start = LocalDateTime.parse(s(x, "startDateTime"), API_DATE), end = LocalDateTime.parse(s(x, "endDateTime"), API_DATE);
				if (!start.isAfter(to) && (end.isAfter(from) || start.equals(from))) {
					found.put(s(x, "eventInstanceID"), x);
					instances.add(s(x, "eventInstanceID"));
				}
			}
		}
		return ok(obj("events", found, "eventInstanceIDs", instanceIDs));
	}

	/**
	 * An event falls "day" days after the server's start day (in its organization's time zone), all
	 * day for "days" days or from "start" to "end" (HH:mm). An rrule (FREQ=DAILY|WEEKLY|MONTHLY,
	 * INTERVAL, COUNT) repeats it.
	 */
	static List<Map<String, Object>> occurrences(Map<String, Object> e) {
		Map<String, Object> org = find(orgs, "id", i(find(calendars, "calendarID", i(e, "calendarID")), "organizationID"));
		LocalDate first = now.atZone(zone).withZoneSameInstant(ZoneId.of(s(org, "timezone"))).toLocalDate().plusDays(i(e, "day"));
		Map<String, String> rule = new HashMap<>();
		for (String part : s(e, "rrule").split(";"))
			if (part.contains("="))
				rule.put(part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
		int count = rule.containsKey("FREQ") ? Integer.parseInt(rule.getOrDefault("COUNT", "10")) : 1;
		int step = Integer.parseInt(rule.getOrDefault("INTERVAL", "1"));
		List<Map<String, Object>> l = new ArrayList<>();
		for (int n = 0; n < count; n++) {
			String freq = rule.getOrDefault("FREQ", "DAILY");
			LocalDate day = freq.equals("MONTHLY") ? first.plusMonths((long) n * step) : first.plusDays((long) n * step * (freq.equals("WEEKLY") ? 7 : 1));
			LocalDateTime start, end;
			if (b(e, "allDay")) {
				start = day.atStartOfDay();
				end = start.plusDays(Math.max(1, i(e, "days")));
			} else {
				start = day.atTime(LocalTime.parse(s(e, "start")));
				end = day.atTime(LocalTime.parse(s(e, "end")));
				if (end.isBefore(start))
					end = end.plusDays(1);
			}
			l.add(obj("eventInstanceID", i(e, "calendarEventID") + "-" + day.toString().replace("-", ""), "calendarEventID", i(e, "calendarEventID"),
					"calendarID", i(e, "calendarID"), "startDateTime", date(start), "endDateTime", date(end), "allDay", b(e, "allDay"),
					"summary", s(e, "summary"), "description", s(e, "description"), "location", s(e, "location"), "rrule", s(e, "rrule")));
		}
		return l;
	}

	static Predicate<Map<String, Object>> linkFilter(Req r) {
		String type = r.param("type");
		Set<Integer> org = ints(r.param("organizationID"));
		return l -> (type == null || s(l, "type").equalsIgnoreCase(type)) && (org == null || org.contains(i(l, "orgID")));
	}

	static Map<String, Object> linkJson(Map<String, Object> l) {
		Map<String, Object> j = new LinkedHashMap<>(l);
		j.put("orgName", orgName(i(l, "orgID")));
		return j;
	}

	// ------------------------------------------------------------------ inbox
	/**
	 * A message with recipients is personal; one without is a public announcement to its
	 * organizationIDs. Anonymous callers follow organizations with the organizationIDs parameter;
	 * a signed-in account also sees announcements of the district and of its own (and its
	 * children's) organizations.
	 */
	static boolean visible(Map<String, Object> m, Req r, Set<Integer> following) {
		if (!list(m, "recipients").isEmpty())
			return r.me != null && ints(list(m, "recipients")).contains(r.meID());
		return following == null || ints(list(m, "organizationIDs")).stream().anyMatch(following::contains);
	}

	static Map<String, Object> messageJson(Map<String, Object> m, Req r, boolean full) {
		int id = i(m, "messageID");
		boolean read = r.me != null && viewed(readMessages, r.meID()).contains(id);
		Map<String, Object> j = obj("messageID", id, "sender", s(m, "sender"), "date", date(ago(m, "hoursAgo")), "subject", s(m, "subject"),
				"regarding", m.containsKey("regarding") ? s(m, "regarding") : null, "new", read ? 0 : 1,
				"anonymous", list(m, "recipients").isEmpty() ? Boolean.TRUE : null);
		if (full) {
			j.put("message", s(m, "message"));
			j.put("plaintext", s(m, "plaintext"));
			j.put("audioLength", i(m, "audioSeconds"));
		}
		return j;
	}

	static Res inbox(Req r) {
		if (at(r, "GET", "/inbox")) {
			Set<Integer> following = ints(r.param("organizationIDs"));
			if (following == null)
				following = new LinkedHashSet<>();
			if (r.me != null)
				following.addAll(homeOrgs(r.me));
			List<Map<String, Object>> l = new ArrayList<>();
			for (Map<String, Object> m : messages)
				if (visible(m, r, following) && !(r.me != null && viewed(deletedMessages, r.meID()).contains(i(m, "messageID"))))
					l.add(m);
			l.sort(Comparator.comparing(m -> d(m, "hoursAgo")));
			return ok(l.stream().map(m -> messageJson(m, r, false)).collect(Collectors.toList()));
		}
		boolean get = at(r, "GET", "/inbox/#"), audio = !get && at(r, "GET", "/inbox/#/audio");
		boolean read = !get && !audio && at(r, "PUT", "/inbox/#/markAsRead"), delete = !get && !audio && !read && at(r, "DELETE", "/inbox/#");
		if (!(get || audio || read || delete))
			return error(404, "No such resource: " + r.method + " " + r.path);
		Map<String, Object> m = find(messages, "messageID", r.ids.get(0));
		if (m == null || !visible(m, r, null))
			return error(404, "No such message");
		if (get)
			return ok(messageJson(m, r, true));
		if (audio)
			return i(m, "audioSeconds") > 0 ? new Res(200, "audio/x-wav", wav(i(m, "audioSeconds"))) : error(404, "This message has no audio");
		if (r.me == null)
			return error(403, "Please log in.");
		viewed(read ? readMessages : deletedMessages, r.meID()).add(i(m, "messageID"));
		return ok(obj());
	}

	// ------------------------------------------------------------------ alerts, triggers, device tokens
	/** Academic alerts about the account itself or its children, minus those it deleted. */
	static List<Map<String, Object>> alertsFor(Map<String, Object> me) {
		Set<Integer> students = new LinkedHashSet<>(relatives(me));
		students.add(i(me, "id"));
		return where(alerts, a -> students.contains(i(a, "studentAccountID")) && !viewed(deletedAlerts, i(me, "id")).contains(i(a, "alertID")));
	}

	static Res alerts(Req r) {
		if (r.me == null || !b(r.me, "canConfigureAlerts"))
			return error(403, "Academic alerts are not available for this account.");
		String type = r.param("alertType");
		List<Map<String, Object>> mine = alertsFor(r.me);
		Set<Integer> seen = viewed(viewedAlerts, r.meID());
		if (r.method.equals("GET") && truthy(r.param("count"))) {
			List<Object> detail = new ArrayList<>();
			for (Map.Entry<String, Object> t : asMap(district.get("alertTypes")).entrySet()) {
				List<Map<String, Object>> ofType = where(mine, a -> s(a, "alertType").equals(t.getKey()));
				if (!ofType.isEmpty())
					detail.add(obj("alertType", t.getKey(), "description", t.getValue(), "unviewedCount", ofType.stream().filter(a -> !seen.contains(i(a, "alertID"))).count()));
			}
			return ok(obj("alertDetail", detail));
		}
		if (r.method.equals("GET")) {
			Map<String, Object> byType = new LinkedHashMap<>();
			for (String t : asMap(district.get("alertTypes")).keySet())
				if (type == null || type.equals(t)) {
					List<Object> l = new ArrayList<>();
					for (Map<String, Object> a : where(mine, a -> s(a, "alertType").equals(t))) {
						Map<String, Object> j = new LinkedHashMap<>(a);
						j.remove("alertID");
						j.remove("alertType");
						j.put("studentName", name(account(i(a, "studentAccountID"))));
						l.add(j);
					}
					byType.put(t, l);
				}
			return ok(obj("alerts", byType));
		}
		if (type == null || !asMap(district.get("alertTypes")).containsKey(type))
			return error(400, "alertType must be one of " + asMap(district.get("alertTypes")).keySet());
		if (!r.method.equals("PUT") && !r.method.equals("DELETE"))
			return error(405, "GET, PUT or DELETE");
		Set<Integer> target = r.method.equals("PUT") ? seen : viewed(deletedAlerts, r.meID());
		where(mine, a -> s(a, "alertType").equals(type)).forEach(a -> target.add(i(a, "alertID")));
		return ok(obj());
	}

	static Res alertTriggers(Req r) {
		String token = r.param("token") == null ? "" : r.param("token");
		if (r.method.equals("DELETE")) {
			// The device's announcement subscriptions (anonymous triggers) end.
			anonymousTriggers.remove(token);
			return ok(obj());
		}
		if (r.method.equals("PUT") && r.param("organizationIDs") != null) {
			Set<Integer> ids = ints(r.param("organizationIDs")), subscribed = anonymousTriggers.computeIfAbsent(token, k -> new LinkedHashSet<>());
			if (truthy(r.param("enable")))
				subscribed.addAll(ids);
			else
				subscribed.removeAll(ids);
			return ok(obj());
		}
		// Callers without academic alerts, anonymous ones too, have only the new-message alert (on unless turned off).
		boolean academic = r.me != null && b(r.me, "canConfigureAlerts");
		if (r.method.equals("GET")) {
			List<Map<String, Object>> mine = where(triggers, t -> i(t, "accountID") == r.meID() && (academic || s(t, "alertType").equals("NewMessage")));
			if (mine.stream().noneMatch(t -> s(t, "alertType").equals("NewMessage")))
				mine.add(0, obj("alertType", "NewMessage", "mobile", true));
			return ok(mine.stream().map(t -> {
				Map<String, Object> j = new LinkedHashMap<>(t);
				j.remove("accountID");
				return j;
			}).collect(Collectors.toList()));
		}
		if (!r.method.equals("PUT"))
			return error(405, "GET, PUT or DELETE");
		String type = r.param("alertType");
		if (type == null || !(type.equals("NewMessage") || asMap(district.get("alertTypes")).containsKey(type)))
			return error(400, "Unknown alertType " + type);
		if (!academic && !type.equals("NewMessage"))
			return error(403, "Alerts cannot be configured for this account.");
		if (r.me == null)
			return ok(obj()); // an anonymous device keeps its choice itself
		Map<String, Object> t = where(triggers, x -> i(x, "accountID") == r.meID() && s(x, "alertType").equals(type)).stream().findFirst().orElse(null);
		if (t == null)
			triggers.add(t = obj("accountID", r.meID(), "alertType", type));
		t.put("mobile", truthy(r.param("mobile")));
		if (r.param("threshold") != null)
			t.put("threshold", r.param("threshold"));
		return ok(obj());
	}

	static Res deviceToken(Req r) {
		String token = r.param("token") != null ? r.param("token") : r.param("tokenID");
		if (token == null || token.isEmpty())
			return error(400, "token is required");
		if (r.method.equals("DELETE"))
			deviceTokens.remove(token);
		else if (r.method.equals("POST") || r.method.equals("PUT"))
			// A token is bound to the signed-in account; userLogout=1 unbinds it.
			deviceTokens.put(token, truthy(r.param("userLogout")) ? 0 : r.meID());
		else
			return error(405, "POST, PUT or DELETE");
		return ok(obj());
	}

	// ------------------------------------------------------------------ tip line
	static Res tip(Req r) {
		Map<String, Object> parts = multipart(r.body, r.contentType);
		String text = parts.get("text") instanceof String ? ((String) parts.get("text")).trim() : "";
		String category = parts.get("category") instanceof String ? (String) parts.get("category") : "";
		Set<Integer> org = ints(parts.get("organizationID") instanceof String ? (String) parts.get("organizationID") : "");
		if (text.isEmpty())
			return error(400, "The tip has no text.");
		if (org.size() != 1 || find(orgs, "id", org.iterator().next()) == null)
			return error(400, "Unknown organizationID");
		if (!category.isEmpty() && !list(district, "tipLineCategories").contains(category))
			return error(400, "Unknown category " + category);
		String receipt = s(district, "tipReceiptPrefix") + (1001 + tips.size());
		boolean anonymous = "1".equals(parts.get("anonymous")), photo = parts.get("photo") instanceof Upload;
		tips.add(obj("receipt", receipt, "accountID", r.meID(), "received", date(LocalDateTime.now(zone)), "parts", parts));
		// The tip as kept, in the access log (a photo shows as its file name, type and size).
		System.out.println("tip " + receipt + " " + parts);
		return ok(obj("receiptMessage", "Thank you" + (anonymous || s(parts, "name").isBlank() ? "" : ", " + s(parts, "name").trim())
				+ ". Your " + (anonymous ? "anonymous " : "") + "tip" + (category.isEmpty() ? "" : " about " + category)
				+ (photo ? " with a photo" : "") + " was sent to " + orgName(org.iterator().next()) + ". Your receipt number is " + receipt + "."));
	}

	static class Upload {
		final String filename, contentType;
		final byte[] bytes;

		Upload(String filename, String contentType, byte[] bytes) {
			this.filename = filename;
			this.contentType = contentType;
			this.bytes = bytes;
		}

		@Override
		public String toString() {
			return filename + " (" + contentType + ", " + bytes.length + " bytes)";
		}
	}

	/**
	 * The app's Content-Type names a fixed boundary while httpmime writes the body, so the boundary
	 * is taken from the body's first line and from the header only when the body does not start with one.
	 */
	static Map<String, Object> multipart(byte[] body, String contentType) {
		String all = new String(body, ISO_8859_1);
		int eol = all.indexOf("\r\n");
		String first = eol > 0 ? all.substring(0, eol).trim() : "";
		Matcher h = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		String boundary = first.startsWith("--") ? first.substring(2) : h.find() ? h.group(1) : "";
		Map<String, Object> parts = new LinkedHashMap<>();
		if (boundary.isEmpty())
			return parts;
		for (String chunk : all.split(Pattern.quote("--" + boundary))) {
			int split = chunk.indexOf("\r\n\r\n");
			if (chunk.startsWith("--") || split < 0)
				continue;
			String head = chunk.substring(0, split), content = chunk.substring(split + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			Matcher name = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(head);
			if (!name.find())
				continue;
			byte[] bytes = content.getBytes(ISO_8859_1);
			parts.put(name.group(1), file.find() ? new Upload(file.group(1), type.find() ? type.group(1).trim() : "", bytes) : new String(bytes, UTF_8));
		}
		return parts;
	}

	// ------------------------------------------------------------------ pages and static files
	static Res page(Req r) throws IOException {
		if (!r.method.equals("GET") && !r.method.equals("HEAD"))
			return error(405, "GET only");
		String p = r.path;
		if (p.equals("/"))
			return html(200, s(districtOrg(), "name"), "<p>School alerts for " + esc(s(districtOrg(), "name")) + ". Use the mobile app.</p>");
		Matcher m = Pattern.compile("/m/accounts/(\\d{1,9})/?").matcher(p);
		if (m.matches())
			return accountPage(r, Integer.parseInt(m.group(1)));
		String file = p.substring(p.lastIndexOf('/') + 1), stem = file.replaceAll("\\.[^.]*$", "");
		if (p.startsWith("/images/") && file.endsWith(".png"))
			return new Res(200, "image/png", png(p));
		if (p.startsWith("/files/") && file.endsWith(".pdf"))
			return new Res(200, "application/pdf", pdf(stem));
		if (p.startsWith("/audio/") && file.endsWith(".wav"))
			return new Res(200, "audio/x-wav", wav(3));
		return html(404, "Not found", "<p>" + esc(p) + "</p>");
	}

	/** The account page the app's web views open, signed in by the authToken cookie. */
	static Res accountPage(Req r, int id) {
		String cookie = r.headers.getFirst("Cookie") == null ? "" : r.headers.getFirst("Cookie");
		Matcher t = Pattern.compile("(?:^|;\\s*)authToken=([^;]*)").matcher(cookie);
		Integer me = t.find() ? sessions.get(t.group(1)) : null;
		Map<String, Object> a = account(id);
		if (a == null || !mayView(me == null ? null : account(me), id))
			return html(403, "Please sign in", "<p>Sign in with the app to see this account.</p>");
		Map<String, Object> j = accountJson(a);
		StringBuilder b = new StringBuilder("<p>" + esc(s(a, "title")) + "</p><ul>");
		for (Object o : list(j, "organizations"))
			b.append("<li>").append(esc(s(asMap(o), "name"))).append("</li>");
		b.append("</ul><h2>Contact information</h2><ul>");
		Map<String, Object> da = asMap(j.get("deliveryAddresses"));
		for (Map<String, Object> x : maps(da.get("Phone numbers")))
			b.append("<li>").append(esc(s(x, "location"))).append(": <a href=\"tel:").append(esc(s(x, "phoneNumber"))).append("\">")
					.append(esc(s(x, "phoneNumber"))).append("</a></li>");
		for (Map<String, Object> x : maps(da.get("Email addresses")))
			b.append("<li>").append(esc(s(x, "location"))).append(": <a href=\"mailto:").append(esc(s(x, "emailAddress"))).append("\">")
					.append(esc(s(x, "emailAddress"))).append("</a></li>");
		for (Map<String, Object> x : maps(da.get("Addresses")))
			b.append("<li>").append(esc(s(x, "location"))).append(": <a href=\"http://maps.google.com/maps?q=")
					.append(esc(URLEncoder.encode(s(x, "address"), UTF_8))).append("\">").append(esc(s(x, "address"))).append("</a></li>");
		return html(200, name(a), b.append("</ul>").toString());
	}

	/** A PNG drawn from the path: its colour comes from the path, its size from a "-<w>x<h>" suffix (default 128x128). */
	static byte[] png(String path) throws IOException {
		Matcher m = Pattern.compile("-(\\d{1,4})x(\\d{1,4})\\.png$").matcher(path);
		boolean sized = m.find();
		int w = sized ? Integer.parseInt(m.group(1)) : 128, h = sized ? Integer.parseInt(m.group(2)) : 128;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		float hue = (path.hashCode() & 0xffff) / 65535f;
		g.setColor(Color.getHSBColor(hue, 0.55f, 0.85f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.getHSBColor(hue, 0.25f, 1f));
		int r = Math.min(w, h) / 2;
		g.fillOval(w / 2 - r / 2, h / 2 - r / 2, r, r);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A one-page PDF titled after the file name and the district. */
	static byte[] pdf(String stem) {
		String title = Pattern.compile("\\b\\w").matcher(stem.replace('-', ' ')).replaceAll(x -> x.group().toUpperCase());
		String text = "BT /F1 24 Tf 72 700 Td (" + title.replaceAll("([()\\\\])", "\\\\$1") + ") Tj 0 -36 Td /F1 14 Tf ("
				+ s(districtOrg(), "name").replaceAll("([()\\\\])", "\\\\$1") + ") Tj ET";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder b = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int k = 0; k < objects.length; k++) {
			offsets.add(b.length());
			b.append(k + 1).append(" 0 obj\n").append(objects[k]).append("\nendobj\n");
		}
		int xref = b.length();
		b.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		offsets.forEach(o -> b.append(String.format("%010d 00000 n \n", o)));
		b.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return b.toString().getBytes(ISO_8859_1);
	}

	/** A mono 8 kHz 8-bit WAV of a soft two-tone chime lasting the given seconds. */
	static byte[] wav(int seconds) {
		int rate = 8000, n = rate * seconds;
		byte[] b = new byte[44 + n];
		String[] tags = { "RIFF", "WAVE", "fmt ", "data" };
		int[] at = { 0, 8, 12, 36 };
		for (int k = 0; k < 4; k++)
			System.arraycopy(tags[k].getBytes(ISO_8859_1), 0, b, at[k], 4);
		le(b, 4, 36 + n, 4);
		le(b, 16, 16, 4);
		le(b, 20, 1, 2); // PCM
		le(b, 22, 1, 2); // mono
		le(b, 24, rate, 4);
		le(b, 28, rate, 4); // byte rate
		le(b, 32, 1, 2); // block align
		le(b, 34, 8, 2); // bits per sample
		le(b, 40, n, 4);
		for (int k = 0; k < n; k++) {
			double hz = (k / (rate / 2)) % 2 == 0 ? 660 : 440, fade = Math.min(1, Math.min(k, n - k) / 400.0);
			b[44 + k] = (byte) (128 + 60 * fade * Math.sin(2 * Math.PI * hz * k / rate));
		}
		return b;
	}

	static void le(byte[] b, int at, int value, int bytes) {
		for (int k = 0; k < bytes; k++)
			b[at + k] = (byte) (value >>> (8 * k));
	}
}

/** A small JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
class Json {
	final String s;
	int i;

	Json(String s) {
		this.s = s;
	}

	static Object parse(String s) {
		Json j = new Json(s);
		Object v = j.value();
		j.ws();
		if (j.i < s.length())
			throw j.error("trailing text");
		return v;
	}

	RuntimeException error(String what) {
		return new IllegalArgumentException(what + " at offset " + i);
	}

	void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	boolean take(char c) {
		ws();
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	void expect(char c) {
		if (!take(c))
			throw error("expected '" + c + "'");
	}

	Object value() {
		ws();
		if (i >= s.length())
			throw error("unexpected end");
		char c = s.charAt(i);
		if (take('{')) {
			Map<String, Object> m = new java.util.LinkedHashMap<>();
			if (take('}'))
				return m;
			do {
				ws();
				String k = string();
				expect(':');
				m.put(k, value());
			} while (take(','));
			expect('}');
			return m;
		}
		if (take('[')) {
			List<Object> l = new java.util.ArrayList<>();
			if (take(']'))
				return l;
			do
				l.add(value());
			while (take(','));
			expect(']');
			return l;
		}
		if (c == '"')
			return string();
		for (Object literal : new Object[] { true, false, null })
			if (s.startsWith(String.valueOf(literal), i)) {
				i += String.valueOf(literal).length();
				return literal;
			}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String n = s.substring(start, i);
		if (n.isEmpty())
			throw error("unexpected '" + c + "'");
		return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
	}

	String string() {
		if (i >= s.length() || s.charAt(i) != '"')
			throw error("expected a string");
		i++;
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"';) {
			if (c != '\\') {
				b.append(c);
				continue;
			}
			c = s.charAt(i++);
			switch (c) {
			case 'n': b.append('\n'); break;
			case 't': b.append('\t'); break;
			case 'r': b.append('\r'); break;
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	static String write(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	/** Non-ASCII characters are written as \\u escapes, so the text reads the same in any charset. */
	static void write(StringBuilder b, Object o) {
		if (o == null || o instanceof Number || o instanceof Boolean)
			b.append(o);
		else if (o instanceof Map) {
			String sep = "";
			b.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (o instanceof Collection) {
			String sep = "";
			b.append('[');
			for (Object x : (Collection<?>) o) {
				b.append(sep);
				write(b, x);
				sep = ",";
			}
			b.append(']');
		} else
			quote(b, o.toString());
	}

	static void quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray())
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		b.append('"');
	}
}
