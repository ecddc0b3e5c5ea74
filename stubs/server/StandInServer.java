// Stand-in for every server the app talks to, so that it runs on this machine without the network:
//  - the app's own portal API (R.string.application_api_url = http://127.0.0.1:8088, paths /api/<action>),
//  - the outside hosts whose URLs the code fixes, told apart by the Host header on ports 80 and 443:
//    the portal's pages (www.tourportal.example), Geonames (weather, Wikipedia places), Foursquare, Qype, Yelp,
//    the Google URL shortener (goo.gl), Twitter and Facebook (OAuth sign-in and posts), and the place pages and
//    pictures those services link to (foursquare.com/venue, www.qype.com / www.qype.co.uk/place, www.yelp.com/biz,
//    en.wikipedia.org).
// It keeps in memory what it is sent (users, tokens, tours, photos, live points, posts, check-ins, ...) and answers
// from that and from the data files beside it (seed.txt, places.txt, stations.txt); nothing is a fixed reply.
// Listens on 127.0.0.1 only. Run from /work/main:  java stubs/server/StandInServer.java
// (HTTPS uses target/stubs.jks, password changeit, made by stubs/make-cert.sh; the app's JVM resolves the host
// names through -Djdk.net.hosts.file=stubs/hosts.)
import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	static final String DIR = "stubs/server/", KEYSTORE = "target/stubs.jks", PASSWORD = "changeit";
	static final Charset UTF8 = StandardCharsets.UTF_8;
	static final String CREATED = "created", FAILED = "unsuccesfull"; // the app tests for both words (sic)
	static final SecureRandom RANDOM = new SecureRandom();

	/* ---------------- what the servers keep ---------------- */

	static class User {
		int id; String email, password, name, token, log = "allowed"; boolean test;
		Set<Integer> friends = new TreeSet<>();
		Map<String, String[]> tokens = new LinkedHashMap<>(); // provider -> token, secret, refresh, expires
		List<String> payments = new ArrayList<>();
		String regId = "", osVersion = "", photoName = ""; byte[] photo;
		List<Note> notes = new ArrayList<>();
		Map<String, String> logs = new LinkedHashMap<>(); // crash log file name / tour id -> content
	}
	static class Note { String text; long time = System.currentTimeMillis(); boolean read; Note(String t) { text = t; } }
	static class Tour { // an uploaded tour (id > 0) or a live tour (guid, live)
		int id; String guid, name, privacy, category; User user; boolean live, finished; long started = System.currentTimeMillis();
		Map<String, String> info = new LinkedHashMap<>();
		List<double[]> points = new ArrayList<>(); // lat, lng, time ms
		Map<Integer, byte[]> photos = new TreeMap<>(); int photosCount;
	}
	static class Post { User user; String network, type, message, caption, image, link, title, description, category, token, ref; double lat = Double.NaN, lng = Double.NaN; long time = System.currentTimeMillis(); }
	static class Place { String id, name, category, street, number, postcode, city, wiki, summary; double lat, lng; }
	static class Station { String icao, name, condition, clouds; double lat, lng, temperature; }

	static final Map<Integer, User> users = new LinkedHashMap<>();
	static final List<String[]> categories = new ArrayList<>(), groups = new ArrayList<>(), options = new ArrayList<>();
	static final List<Place> places = new ArrayList<>();
	static final List<Station> stations = new ArrayList<>();
	static final Map<Integer, Tour> tours = new LinkedHashMap<>();
	static final Map<String, Tour> lives = new LinkedHashMap<>();
	static final List<Post> posts = new ArrayList<>();
	static final Map<String, List<String>> checkins = new LinkedHashMap<>(); // provider:venue -> tokens that checked in
	static final Map<String, String> shortToLong = new LinkedHashMap<>();
	static final Map<String, String[]> requestTokens = new HashMap<>(); // OAuth 1: token -> secret, callback, verifier
	static final Map<String, String> accessTokens = new HashMap<>(); // OAuth 1/2 token -> account name
	static final Map<String, String> codes = new HashMap<>(); // OAuth 2 code -> service
	static int nextUser = 1, nextTour = 1, nextPost = 1;

	/* ---------------- start ---------------- */

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		for (String[] f : rows("seed.txt")) {
			switch (f[0]) {
			case "user" -> {
				User u = new User(); u.id = Integer.parseInt(f[1]); u.email = f[2]; u.password = f[3]; u.name = f[4]; u.token = f[5];
				for (String id : f[6].split(",")) if (!id.isBlank()) u.friends.add(Integer.parseInt(id.trim()));
				u.log = f[7]; u.test = Boolean.parseBoolean(f[8]);
				users.put(u.id, u); nextUser = Math.max(nextUser, u.id + 1);
			}
			case "category" -> categories.add(Arrays.copyOfRange(f, 1, 6));
			case "group" -> groups.add(Arrays.copyOfRange(f, 1, 3));
			case "option" -> options.add(Arrays.copyOfRange(f, 1, 5));
			case "live" -> {
				Tour t = new Tour(); t.live = true; t.guid = f[1]; t.user = users.get(Integer.parseInt(f[2])); t.name = f[3]; t.privacy = f[4]; t.category = f[5];
				for (String p : f[6].split(";")) { String[] ll = p.split(","); t.points.add(new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1]), t.started}); }
				lives.put(t.guid, t);
			}
			}
		}
		for (String[] f : rows("places.txt")) {
			Place p = new Place(); p.id = f[0]; p.name = f[1]; p.lat = Double.parseDouble(f[2]); p.lng = Double.parseDouble(f[3]); p.category = f[4];
			p.street = f[5]; p.number = f[6]; p.postcode = f[7]; p.city = f[8]; p.wiki = f[9].equals("-") ? null : f[9]; p.summary = f.length > 10 ? f[10] : "";
			places.add(p);
		}
		for (String[] f : rows("stations.txt")) {
			Station s = new Station(); s.icao = f[0]; s.name = f[1]; s.lat = Double.parseDouble(f[2]); s.lng = Double.parseDouble(f[3]);
			s.temperature = Double.parseDouble(f[4]); s.condition = f[5].equals("-") ? "" : f[5]; s.clouds = f[6];
			stations.add(s);
		}
		// one thread serves all three ports, so the kept state needs no locks
		var one = Executors.newSingleThreadExecutor();
		HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
		api.createContext("/", ex -> serve(ex, StandInServer::api));
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		web.createContext("/", ex -> serve(ex, StandInServer::hosts));
		HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(KEYSTORE), PASSWORD.toCharArray()), PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
		tls.createContext("/", ex -> serve(ex, StandInServer::hosts));
		for (HttpServer s : List.of(api, web, tls)) { s.setExecutor(one); s.start(); }
		System.out.println("stand-in server: 127.0.0.1:8088 (app API), :80 and :443 (outside hosts); "
				+ users.size() + " users, " + places.size() + " places, " + stations.size() + " stations");
	}

	static List<String[]> rows(String file) throws IOException {
		return Files.readAllLines(Path.of(DIR + file), UTF8).stream().filter(l -> !l.isBlank() && !l.startsWith("#"))
				.map(l -> l.split("\\|", -1)).collect(Collectors.toList());
	}

	/* ---------------- requests and replies ---------------- */

	static class Req {
		HttpExchange ex; String method, host, path, query, body; byte[] raw;
		Map<String, String> p = new LinkedHashMap<>(); // query and form parameters, decoded leniently
		String p(String k) { String v = p.get(k); return v == null ? "" : v; }
		boolean has(String k) { return p.containsKey(k); }
		Map<String, String> oauth() { // OAuth 1 parameters from the Authorization header or the parameters
			Map<String, String> m = new HashMap<>();
			String h = ex.getRequestHeaders().getFirst("Authorization");
			if (h != null && h.startsWith("OAuth ")) {
				Matcher mt = Pattern.compile("([\\w]+)=\"([^\"]*)\"").matcher(h);
				while (mt.find()) m.put(mt.group(1), decode(mt.group(2)));
			}
			for (var e : p.entrySet()) if (e.getKey().startsWith("oauth_")) m.putIfAbsent(e.getKey(), e.getValue());
			return m;
		}
		String cookie(String name) {
			for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
				for (String part : c.split(";")) { String[] kv = part.trim().split("=", 2); if (kv.length == 2 && kv[0].equals(name)) return kv[1]; }
			return null;
		}
	}
	static class Res {
		int code; String type; byte[] body; Map<String, String> headers = new LinkedHashMap<>();
		Res(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
		Res header(String k, String v) { headers.put(k, v); return this; }
	}

	static void serve(HttpExchange ex, Function<Req, Res> handler) {
		Res res;
		Req r = new Req();
		try {
			r.ex = ex; r.method = ex.getRequestMethod();
			r.host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("").replaceAll(":\\d+$", "").toLowerCase();
			r.path = ex.getRequestURI().getPath().trim();
			r.query = ex.getRequestURI().getRawQuery();
			r.raw = ex.getRequestBody().readAllBytes();
			r.body = new String(r.raw, UTF8);
			r.p.putAll(form(r.query));
			r.p.putAll(form(r.body));
			res = handler.apply(r);
		} catch (Exception e) {
			e.printStackTrace();
			res = text(500, "text/plain", "stand-in server error: " + e);
		}
		try {
			for (var h : res.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
			ex.getResponseHeaders().set("Content-Type", res.type);
			ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
			ex.getResponseBody().write(res.body);
		} catch (IOException e) {
			System.out.println("stand-in: reply failed: " + e);
		}
		ex.close();
		System.out.println("stand-in: " + ex.getLocalAddress().getPort() + " " + r.method + " " + r.host + r.path + " -> " + res.code);
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null) return m;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			m.put(decode(i < 0 ? pair : pair.substring(0, i)).trim(), i < 0 ? "" : decode(pair.substring(i + 1)));
		}
		return m;
	}
	static String decode(String s) { // the app does not always URL-encode its values
		try { return URLDecoder.decode(s, UTF8); } catch (IllegalArgumentException e) { return s; }
	}
	static String enc(String s) { return URLEncoder.encode(s, UTF8); }

	static Res text(int code, String type, String s) { return new Res(code, type + "; charset=utf-8", s.getBytes(UTF8)); }
	static Res json(int code, Object o) { return text(code, "application/json", json(o)); }
	static Res reply(String status, Object message) { return json(200, obj("status", status, "message", message)); }
	static Res redirect(String to) { return redirect(302, to); }
	static Res redirect(int code, String to) { return text(code, "text/html", "<a href=\"" + esc(to) + "\">" + esc(to) + "</a>").header("Location", to); }

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
		return m;
	}
	static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
		if (o instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
		if (o instanceof Collection<?> c) return c.stream().map(StandInServer::json).collect(Collectors.joining(",", "[", "]"));
		StringBuilder b = new StringBuilder("\"");
		for (char ch : String.valueOf(o).toCharArray()) {
			switch (ch) {
			case '"' -> b.append("\\\""); case '\\' -> b.append("\\\\"); case '\n' -> b.append("\\n"); case '\r' -> b.append("\\r"); case '\t' -> b.append("\\t");
			default -> { if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch)); else b.append(ch); }
			}
		}
		return b.append('"').toString();
	}
	static String esc(String s) { return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
	static Res page(String title, String body) {
		return text(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
	}

	static String token(String prefix) { return prefix + String.format("%016x", RANDOM.nextLong()); }
	static double num(String s, double dflt) { try { return Double.parseDouble(s.trim()); } catch (Exception e) { return dflt; } }
	static byte[] hex(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int hi = -1;
		for (char c : s.toCharArray()) {
			int d = Character.digit(c, 16);
			if (d < 0) continue;
			if (hi < 0) hi = d; else { out.write(hi * 16 + d); hi = -1; }
		}
		return out.toByteArray();
	}
	static byte[] unzip(byte[] b) { // the first entry of a zip, or the bytes themselves
		if (b.length < 2 || b[0] != 'P' || b[1] != 'K') return b;
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(b))) {
			return z.getNextEntry() == null ? new byte[0] : z.readAllBytes();
		} catch (IOException e) { return new byte[0]; }
	}
	static double distance(double lat1, double lng1, double lat2, double lng2) { // metres
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}
	/** places within radius metres of lat/lng, nearest first (at most max) */
	static List<Place> near(double lat, double lng, double radius, int max) {
		return places.stream().filter(p -> distance(lat, lng, p.lat, p.lng) <= radius)
				.sorted(Comparator.comparingDouble(p -> distance(lat, lng, p.lat, p.lng))).limit(max).collect(Collectors.toList());
	}
	static Place place(String idOrWiki) {
		for (Place p : places) if (p.id.equals(idOrWiki) || idOrWiki.equals(p.wiki)) return p;
		return null;
	}
	static double[] ll(String s) { // "lat,lng"
		String[] a = s.split(",");
		return a.length == 2 ? new double[] {num(a[0], Double.NaN), num(a[1], Double.NaN)} : null;
	}
	static User byToken(String token) {
		for (User u : users.values()) if (u.token.equals(token)) return u;
		return null;
	}
	static User byServiceToken(String token) { // the portal user who registered this token with /api/add-token
		for (User u : users.values()) for (String[] t : u.tokens.values()) if (t[0].equals(token)) return u;
		return null;
	}

	/* ---------------- the app's own API (port 8088) ---------------- */

	static Res api(Req r) {
		if (r.path.equals("/health")) return text(200, "text/plain", "ok");
		if (!r.path.startsWith("/api/")) return json(404, obj("status", FAILED, "message", "unknown path " + r.path));
		String action = r.path.substring(5);
		switch (action) {
		case "login" -> {
			User u = users.values().stream().filter(x -> x.email.equalsIgnoreCase(r.p("email").trim())).findFirst().orElse(null);
			if (u == null) return reply(FAILED, "invalid email");
			if (!u.password.equals(r.p("password"))) return reply(FAILED, "invalid password");
			return json(200, obj("status", CREATED, "message", "logged in as " + u.name, "access_token", u.token));
		}
		case "create-user" -> {
			String email = r.p("email").trim();
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return reply(FAILED, "invalid email");
			if (users.values().stream().anyMatch(x -> x.email.equalsIgnoreCase(email))) return reply(FAILED, "email already registered");
			if (r.p("password").length() < 6) return reply(FAILED, "password too short");
			User u = new User(); u.id = nextUser++; u.email = email; u.password = r.p("password");
			u.name = r.p("user_name").isBlank() ? email : r.p("user_name"); u.token = token("tok-");
			users.put(u.id, u);
			return json(200, obj("status", CREATED, "message", "user " + u.name + " created", "access_token", u.token));
		}
		case "get-around-me-options" -> {
			Map<String, Object> m = obj("mapping", groups.stream().map(g -> obj("id", Integer.parseInt(g[0]), "group", g[1])).collect(Collectors.toList()));
			for (String[] g : groups)
				m.put(g[0], options.stream().filter(o -> o[1].equals(g[0]))
						.map(o -> obj("param_id", Integer.parseInt(o[0]), "param_name", o[2], "param_value", Integer.parseInt(o[3]))).collect(Collectors.toList()));
			return json(200, obj("message", m));
		}
		case "get-around-me-params" -> {
			return reply("ok", options.stream().map(o -> "&" + o[2] + "=" + o[3]).collect(Collectors.joining()));
		}
		}
		User u = byToken(r.p("access_token").trim());
		if (u == null) return reply(FAILED, "invalid access token");
		switch (action) {
		case "get-categories" -> {
			return json(200, obj("response", obj("categories", categories.stream()
					.map(c -> obj("name", c[0], "gps_accuracy", c[1], "min_distance", c[2], "check_pause_distance", c[3], "check_pause_time", c[4])).collect(Collectors.toList()))));
		}
		case "get-user-friends", "get-live-tracking-friends" -> {
			boolean liveOnly = action.equals("get-live-tracking-friends");
			List<Object> friends = new ArrayList<>();
			for (int id : u.friends) {
				User f = users.get(id);
				if (f != null && (!liveOnly || lives.values().stream().anyMatch(t -> t.user == f && !t.finished && !t.privacy.equalsIgnoreCase("Private"))))
					friends.add(obj("user_id", f.id, "displayname", f.name));
			}
			return reply(CREATED, obj("friends", friends));
		}
		case "set-live-tracking-data" -> {
			double lat = num(r.p("lat"), Double.NaN), lng = num(r.p("long"), Double.NaN);
			if (Double.isNaN(lat) || Double.isNaN(lng)) return reply(FAILED, "invalid position");
			String type = r.p("type");
			Tour t;
			if (type.equalsIgnoreCase("start")) {
				t = new Tour(); t.live = true; t.user = u; t.guid = r.p("guid").isBlank() ? UUID.randomUUID().toString() : r.p("guid");
				t.name = r.p("tour_name"); t.privacy = r.p("tour_privacy"); t.category = r.p("tour_category");
				lives.put(t.guid, t);
			} else {
				t = lives.values().stream().filter(x -> x.user == u && !x.finished).reduce((a, b) -> b).orElse(null);
				if (t == null) return reply(FAILED, "no live tour started");
			}
			t.points.add(new double[] {lat, lng, System.currentTimeMillis()});
			if (type.equalsIgnoreCase("finish")) t.finished = true;
			return reply(CREATED, "live tracking point " + t.points.size() + " of " + t.name + " saved");
		}
		case "add-token" -> {
			if (r.p("provider").isBlank()) return reply(FAILED, "no provider");
			u.tokens.put(r.p("provider"), new String[] {r.p("token"), r.p("token_secret"), r.p("token_refresh"), r.p("expires")});
			return reply(CREATED, r.p("provider") + " token saved");
		}
		case "get-tokens" -> {
			return reply(CREATED, obj("tokens", u.tokens.entrySet().stream()
					.map(e -> obj("provider", e.getKey(), "token", e.getValue()[0], "token_secret", e.getValue()[1])).collect(Collectors.toList())));
		}
		case "post-activity-v2", "post-activity" -> {
			Post p = new Post(); p.user = u; p.network = "portal"; p.type = r.p("type"); p.message = r.p("message"); p.caption = r.p("caption");
			p.image = r.p("image_url"); p.link = r.p("link").trim(); p.title = r.p("title"); p.category = r.p("tour_category"); p.ref = String.valueOf(nextPost++);
			Map<String, String> at = form(p.link.contains("?") ? p.link.substring(p.link.indexOf('?') + 1) : "");
			Matcher markers = Pattern.compile("markers=([-0-9.]+),([-0-9.]+)").matcher(p.image);
			if (at.containsKey("lat")) { p.lat = num(at.get("lat"), Double.NaN); p.lng = num(at.get("long"), Double.NaN); }
			else if (markers.find()) { p.lat = num(markers.group(1), Double.NaN); p.lng = num(markers.group(2), Double.NaN); }
			posts.add(p);
			for (int id : u.friends) if (users.containsKey(id)) users.get(id).notes.add(new Note(u.name + ": " + p.message.replaceAll("<[^>]*>", "")));
			return reply(CREATED, "activity " + p.ref + " posted");
		}
		case "add-user-payement" -> {
			String type = r.p("payement_type");
			if (!List.of("extratest", "noads", "funfeatures").contains(type)) return reply(FAILED, "unknown payment type");
			if (!u.payments.contains(type)) u.payments.add(type);
			return reply(CREATED, "payment " + type + " saved");
		}
		case "is-log-allowed" -> { return reply(CREATED, u.log); }
		case "is-test-user" -> { return reply(CREATED, String.valueOf(u.test)); }
		case "save-register-id" -> {
			if (r.p("reg_id").isBlank()) return reply(FAILED, "no register id");
			u.regId = r.p("reg_id"); u.osVersion = r.p("os_version");
			return reply(CREATED, "register id saved");
		}
		case "set-profile-photo" -> {
			byte[] photo = hex(r.p("photo_data"));
			if (photo.length == 0) return reply(FAILED, "no photo data");
			u.photo = photo; u.photoName = r.p("photo_name");
			return reply(CREATED, "profile photo saved");
		}
		case "save-crash-log" -> {
			byte[] data = unzip(hex(r.p("file_data")));
			if (data.length == 0) return reply(FAILED, "no file data");
			u.logs.put(r.p("file_name"), new String(data, UTF8));
			return reply(CREATED, "crash log saved");
		}
		case "save-tour-log" -> {
			u.logs.put("tour " + r.p("tour_id"), r.p("log_data"));
			return reply(CREATED, "tour log saved");
		}
		case "save-tour" -> {
			String gpx = new String(unzip(hex(r.p("tour_data"))), UTF8);
			if (!gpx.contains("<gpx")) return reply(FAILED, "no gpx file in tour_data");
			// the same tour sent again (a resumed upload) keeps its portal id
			Tour t = tours.values().stream().filter(x -> x.user == u && !r.p("guid").isBlank() && r.p("guid").equals(x.guid)).findFirst().orElse(null);
			if (t == null) { t = new Tour(); t.id = nextTour++; t.user = u; tours.put(t.id, t); }
			t.guid = r.p("guid"); t.name = r.p("tour_name"); t.privacy = r.p("tour_privacy"); t.category = r.p("tour_category");
			t.info.clear();
			for (var e : r.p.entrySet()) if (!e.getKey().equals("access_token") && !e.getKey().equals("tour_data")) t.info.put(e.getKey(), e.getValue());
			t.points.clear();
			Matcher m = Pattern.compile("<trkpt([^>]*)>(.*?)</trkpt>", Pattern.DOTALL).matcher(gpx);
			while (m.find()) {
				Matcher lat = Pattern.compile("lat=\"([^\"]*)\"").matcher(m.group(1)), lon = Pattern.compile("lon=\"([^\"]*)\"").matcher(m.group(1));
				Matcher time = Pattern.compile("<time>([^<]*)</time>").matcher(m.group(2));
				if (lat.find() && lon.find()) t.points.add(new double[] {num(lat.group(1), 0), num(lon.group(1), 0), time.find() ? utc(time.group(1).replace('T', ' ')) : 0});
			}
			return reply(CREATED, String.valueOf(t.id));
		}
		case "save-tour-photo" -> {
			Tour t = tours.get((int) num(r.p("tour_id"), -1));
			if (t == null || t.user != u) return reply(FAILED, "unknown tour " + r.p("tour_id"));
			byte[] photo = hex(r.p("photo_data"));
			if (photo.length == 0) return reply(FAILED, "no photo data");
			t.photos.put((int) num(r.p("photo_id"), t.photos.size()), photo);
			t.photosCount = (int) num(r.p("photos_count"), t.photos.size());
			return reply(CREATED, "photo " + t.photos.size() + " of " + t.photosCount + " saved");
		}
		case "notify-friend-added" -> {
			User f = users.get((int) num(r.p("friend_id"), -1));
			if (f == null || !u.friends.contains(f.id)) return reply(FAILED, "not a friend");
			f.notes.add(new Note(u.name + " added you to the team of the tour " + r.p("tour_name")));
			return reply(CREATED, f.name + " notified");
		}
		case "get-notifications-count" -> {
			return reply(CREATED, String.valueOf(u.notes.stream().filter(n -> !n.read).count()));
		}
		}
		return json(404, obj("status", FAILED, "message", "unknown action " + action));
	}

	static long utc(String s) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(s.trim()).getTime();
		} catch (Exception e) { return -1; }
	}
	static String utcText(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t)) + " UTC";
	}

	/* ---------------- outside hosts (ports 80 and 443) ---------------- */

	static Res hosts(Req r) {
		switch (r.host) {
		case "api.geonames.org": return geonames(r);
		case "api.foursquare.com": case "foursquare.com": return foursquare(r);
		case "api.qype.com": case "www.qype.com": case "www.qype.co.uk": return qype(r);
		case "api.yelp.com": case "www.yelp.com": return yelp(r);
		case "www.googleapis.com": case "goo.gl": return shortener(r);
		case "api.twitter.com": return twitter(r);
		case "graph.facebook.com": case "www.facebook.com": return facebook(r);
		// A /wiki/ path gets this server's own page for the matching place, looked up by place id
		// or wiki name, not the Wikipedia article. Any other path on this host goes to image(), so
		// a thumbnail link gives a generated picture.
		case "en.wikipedia.org": return r.path.startsWith("/wiki/") ? placePage(r.path.substring(6)) : image(r);
		default: return portal(r);
		}
	}

	/**
	 * The real hosts send the picture stored at the URL. Here any path ending in .png, .jpg or
	 * .jpeg gets a 64x64 image in one flat colour, and every other path gets 404. The colour comes
	 * from the hash of host plus path, so the same URL always gets the same colour. OR-ing with
	 * 0x404040 keeps each channel at 0x40 or above, so the image is never black.
	 */
	static Res image(Req r) { // pictures and icons the services link to: a small generated image
		if (!r.path.matches(".*\\.(png|jpe?g)$")) return text(404, "text/plain", "not found: " + r.host + r.path);
		boolean png = r.path.endsWith(".png");
		BufferedImage img = new BufferedImage(64, 64, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color((r.host + r.path).hashCode() | 0x404040));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try { ImageIO.write(img, png ? "png" : "jpg", out); } catch (IOException e) { throw new UncheckedIOException(e); }
		return new Res(200, png ? "image/png" : "image/jpeg", out.toByteArray());
	}

	static Res placePage(String idOrWiki) {
		Place p = place(idOrWiki);
		if (p == null) return text(404, "text/html", "<h1>Not found</h1>");
		int count = checkins.entrySet().stream().filter(e -> e.getKey().endsWith(":" + p.id)).mapToInt(e -> e.getValue().size()).sum();
		return page(p.name, "<p>" + esc(p.category) + "</p><p>" + esc(p.street + " " + p.number + ", " + p.postcode + " " + p.city) + "</p><p>"
				+ esc(p.summary) + "</p><p>" + p.lat + ", " + p.lng + "</p><p>Check-ins: " + count + "</p>");
	}

	/* Geonames: weather of the nearest station, Wikipedia articles near a position */
	static Res geonames(Req r) {
		// Geonames refuses requests that lack a registered username parameter. This server never
		// reads username and answers any request that has a numeric lat and lng.
		double lat = num(r.p("lat"), Double.NaN), lng = num(r.p("lng"), Double.NaN);
		if (Double.isNaN(lat) || Double.isNaN(lng))
			return text(200, "text/xml", "<geonames><status message=\"invalid lat/lng\" value=\"14\"/></geonames>");
		if (r.path.equals("/findNearByWeatherXML")) {
			Station s = stations.stream().min(Comparator.comparingDouble(x -> distance(lat, lng, x.lat, x.lng))).get();
			return text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><geonames><observation><ICAO>" + s.icao + "</ICAO><stationName>"
					+ esc(s.name) + "</stationName><lat>" + s.lat + "</lat><lng>" + s.lng + "</lng><temperature>" + s.temperature + "</temperature>"
					+ "<weatherCondition code=\"" + s.condition + "\"/><clouds code=\"" + s.clouds + "\"/></observation></geonames>");
		}
		if (r.path.equals("/findNearbyWikipediaJSON")) {
			double radius = Math.min(num(r.p("radius"), 10), 20) * 1000;
			List<Object> list = new ArrayList<>();
			for (Place p : near(lat, lng, radius, places.size()).stream().filter(x -> x.wiki != null).limit((int) num(r.p("maxRows"), 5)).collect(Collectors.toList())) {
				list.add(obj("title", p.name, "summary", p.summary, "lat", p.lat, "lng", p.lng,
						"distance", String.format(Locale.ROOT, "%.4f", distance(lat, lng, p.lat, p.lng) / 1000),
						"wikipediaUrl", "en.wikipedia.org/wiki/" + p.wiki, "thumbnailImg", "http://en.wikipedia.org/thumb/" + p.id + ".jpg"));
			}
			return json(200, obj("geonames", list));
		}
		return text(404, "text/plain", "unknown geonames service " + r.path);
	}

	/* Foursquare v2: venue search, OAuth 2 sign-in, check-ins, venue pages */
	static Res foursquare(Req r) {
		if (r.host.equals("foursquare.com")) {
			// Foursquare shows a real sign-in form and checks client_id and redirect_uri before it
			// redirects. This page only links back to redirect_uri with a fresh one-time code, and
			// it checks no parameter at all.
			if (r.path.equals("/oauth2/authenticate")) return authorizePage("Foursquare", r.p("redirect_uri"), "code=" + code("foursquare"));
			if (r.path.equals("/oauth2/access_token")) {
				// Foursquare's token exchange also needs client_id, client_secret, grant_type and
				// the matching redirect_uri. Here only the code is checked. It must have come from
				// code("foursquare"), and remove() makes it usable once, so a second exchange with
				// the same code gets invalid_grant.
				if (!"foursquare".equals(codes.remove(r.p("code")))) return json(400, obj("error", "invalid_grant"));
				String t = token("fsq-"); accessTokens.put(t, "foursquare user");
				return json(200, obj("access_token", t));
			}
			if (r.path.startsWith("/venue/")) return placePage(r.path.substring(7));
			return image(r);
		}
		if (r.path.equals("/v2/venues/search")) {
			double[] at = ll(r.p("ll"));
			if (at == null || Double.isNaN(at[0]) || Double.isNaN(at[1])) return json(400, obj("meta", obj("code", 400, "errorType", "param_error", "errorDetail", "Must provide parameter ll")));
			// Foursquare checks the credentials it is sent. Here any non-blank client_id or
			// oauth_token is accepted, and the search runs on the seeded places.
			if (r.p("client_id").isBlank() && r.p("oauth_token").isBlank()) return json(400, obj("meta", obj("code", 400, "errorType", "invalid_auth", "errorDetail", "Missing access credentials")));
			List<Object> venues = new ArrayList<>();
			for (Place p : near(at[0], at[1], num(r.p("radius"), 5000), (int) num(r.p("limit"), 30))) {
				Map<String, Object> loc = obj("address", p.street + " " + p.number, "lat", p.lat, "lng", p.lng,
						"distance", Math.round(distance(at[0], at[1], p.lat, p.lng)), "postalCode", p.postcode, "city", p.city);
				venues.add(obj("id", p.id, "name", p.name, "location", loc, "categories", List.of(obj("id", slug(p.category), "name", p.category,
						"icon", "https://foursquare.com/img/categories/" + slug(p.category) + ".png"))));
			}
			return json(200, obj("response", obj("venues", venues)));
		}
		if (r.path.equals("/v2/checkins/add")) {
			String t = r.p("oauth_token");
			// Foursquare rejects a token it did not issue. Here any non-blank token other than the
			// text "null" passes, even one never handed out at the access_token step. Check-ins
			// are counted per token and venue in checkins.
			if (t.isBlank() || t.equals("null")) return json(401, obj("meta", obj("code", 401, "errorType", "invalid_auth", "errorDetail", "OAuth token invalid or revoked.")));
			Place p = place(r.p("venueId"));
			if (p == null) return json(400, obj("meta", obj("code", 400, "errorType", "param_error", "errorDetail", "Value " + r.p("venueId") + " is invalid for venue id")));
			List<String> who = checkins.computeIfAbsent("foursquare:" + p.id, k -> new ArrayList<>());
			if (who.contains(t)) return json(409, obj("meta", obj("code", 409, "errorType", "duplicate", "errorDetail", "Already checked in at " + p.name)));
			who.add(t);
			return json(200, obj("response", obj("checkin", obj("id", "c" + who.size() + "-" + p.id, "venue", obj("id", p.id, "name", p.name)))));
		}
		return json(404, obj("meta", obj("code", 404, "errorType", "endpoint_error", "errorDetail", "Endpoint not found")));
	}
	static String slug(String s) { return java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"); }
	static String code(String service) { String c = token("code-"); codes.put(c, service); return c; }
	static Res authorizePage(String service, String redirect, String answer) { // the sign-in page: its link goes back to the app
		String to = redirect + (redirect.contains("?") ? "&" : "?") + answer;
		return page("Sign in to " + service, "<p>Allow the app to use your " + esc(service) + " account?</p><p><a id=\"allow\" href=\"" + esc(to) + "\">Allow</a></p>");
	}

	/* Qype: place search, OAuth 1 sign-in, check-ins, place pages */
	static Res qype(Req r) {
		if (r.path.startsWith("/oauth/") || r.path.equals("/mobile/authorize")) return oauth1(r, "Qype");
		if (r.host.startsWith("www.")) return r.path.startsWith("/place/") ? placePage(r.path.substring(7)) : image(r);
		Matcher search = Pattern.compile("/v1/positions/([-0-9.]+),([-0-9.]+)/places").matcher(r.path);
		if (search.matches()) {
			if (r.p("consumer_key").isBlank()) return json(401, obj("error", "consumer_key missing"));
			double lat = num(search.group(1), 0), lng = num(search.group(2), 0);
			List<Object> results = new ArrayList<>();
			for (Place p : near(lat, lng, num(r.p("radius"), 2) * 1000, 30)) {
				Map<String, Object> place = obj("id", "tag:api.qype.com,2007:/places/" + p.id, "title", p.name, "point", p.lat + "," + p.lng,
						// QypePOI multiplies the distance by 100 to get metres
						"distance", String.format(Locale.ROOT, "%.2f", distance(lat, lng, p.lat, p.lng) / 100),
						"address", obj("street", p.street, "housenumber", p.number, "postcode", p.postcode, "city", p.city),
						"image", obj("medium2x", "http://www.qype.com/img/place/" + p.id + ".jpg"),
						"categories", List.of(obj("id", "tag:api.qype.com,2007:/categories/" + slug(p.category), "full_title", obj("value", p.category))),
						"links", List.of(obj("rel", "self", "href", "http://api.qype.com/v1/places/" + p.id),
								obj("rel", "alternate", "hreflang", "en", "href", "http://www.qype.co.uk/place/" + p.id),
								obj("rel", "alternate", "hreflang", "de", "href", "http://www.qype.com/place/" + p.id)));
				results.add(obj("place", place));
			}
			return json(200, obj("results", results));
		}
		Matcher checkin = Pattern.compile("/v1/places/([^/]+)/checkins").matcher(r.path);
		if (checkin.matches()) {
			String t = r.oauth().getOrDefault("oauth_token", "");
			if (t.isBlank() || t.equals("null")) return json(401, obj("error", "not signed in"));
			Place p = place(checkin.group(1));
			if (p == null) return json(404, obj("error", "unknown place " + checkin.group(1)));
			List<String> who = checkins.computeIfAbsent("qype:" + p.id, k -> new ArrayList<>());
			if (who.contains(t)) return json(409, obj("error", "already checked in at " + p.name));
			who.add(t);
			return json(201, obj("checkin", obj("id", who.size(), "place", obj("id", "tag:api.qype.com,2007:/places/" + p.id, "title", p.name))));
		}
		return json(404, obj("error", "not found"));
	}

	/* OAuth 1.0a (Qype, Twitter): request token, authorize page, access token, callback page */
	static Res oauth1(Req r, String service) {
		// Real OAuth 1.0a providers verify oauth_signature, the consumer key, the timestamp and
		// the nonce, and refuse a request that fails. None of these is read here. The token
		// secrets handed out are not stored either, so nothing is ever checked against them.
		Map<String, String> oa = r.oauth();
		if (r.path.endsWith("/request_token")) {
			String t = token("rt-"), secret = token("rs-");
			requestTokens.put(t, new String[] {secret, oa.getOrDefault("oauth_callback", "oob"), null});
			return text(200, "application/x-www-form-urlencoded", "oauth_token=" + t + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		}
		if (r.path.endsWith("/authorize")) {
			String[] rt = requestTokens.get(r.p("oauth_token"));
			if (rt == null) return text(400, "text/html", "<h1>Invalid request token</h1>");
			rt[2] = token("v-");
			return authorizePage(service, rt[1], "oauth_token=" + r.p("oauth_token") + "&oauth_verifier=" + rt[2]);
		}
		if (r.path.endsWith("/access_token")) {
			String[] rt = requestTokens.get(oa.getOrDefault("oauth_token", ""));
			// The access_token step passes only when three things hold: the request token exists,
			// /authorize has set its verifier, and the verifier sent matches that value. The
			// request token is then removed, so a second exchange with the same token gets 401.
			if (rt == null || rt[2] == null || !rt[2].equals(oa.get("oauth_verifier"))) return text(401, "text/plain", "Invalid request token or verifier");
			requestTokens.remove(oa.get("oauth_token"));
			String t = token("at-"), secret = token("as-"), name = service.toLowerCase() + "_user_" + (accessTokens.size() + 1);
			accessTokens.put(t, name);
			return text(200, "application/x-www-form-urlencoded", "oauth_token=" + t + "&oauth_token_secret=" + secret + "&user_id=" + (accessTokens.size()) + "&screen_name=" + name);
		}
		return page(service + " sign-in", "<p>Signed in, returning to the app.</p>"); // the callback page
	}

	/* Yelp v2 search and business pages */
	static Res yelp(Req r) {
		if (r.host.equals("www.yelp.com")) return r.path.startsWith("/biz/") ? placePage(r.path.substring(5)) : image(r);
		if (!r.path.equals("/v2/search")) return json(404, obj("error", obj("id", "NOT_FOUND", "text", "Resource not found")));
		// Yelp's v2 API refuses a request whose OAuth signature does not verify. Here the only
		// check is that an oauth_consumer_key is present, in the Authorization header or the
		// parameters.
		if (!r.oauth().containsKey("oauth_consumer_key")) return json(400, obj("error", obj("id", "MISSING_PARAMETER", "text", "One or more parameters are missing in request", "field", "oauth_consumer_key")));
		double[] at = ll(r.p("ll"));
		if (at == null || Double.isNaN(at[0]) || Double.isNaN(at[1])) return json(400, obj("error", obj("id", "INVALID_PARAMETER", "text", "One or more parameters are invalid in request", "field", "ll")));
		List<Object> list = new ArrayList<>();
		for (Place p : near(at[0], at[1], Math.min(num(r.p("radius_filter"), 40000), 40000), (int) num(r.p("limit"), 20)))
			list.add(obj("id", p.id, "name", p.name, "image_url", "http://www.yelp.com/img/biz/" + p.id + ".jpg", "mobile_url", "http://www.yelp.com/biz/" + p.id,
					"location", obj("address", List.of(p.street + " " + p.number), "city", p.city, "postal_code", p.postcode),
					"categories", List.of(List.of(p.category, slug(p.category)))));
		return json(200, obj("businesses", list));
	}

	/* Google URL shortener and the short links it hands out */
	static Res shortener(Req r) {
		if (r.host.equals("goo.gl")) {
			// Only short links made by this process resolve. They live in shortToLong in memory,
			// so after a restart every earlier goo.gl link gives 404.
			String to = shortToLong.get("http://goo.gl" + r.path);
			return to == null ? text(404, "text/html", "<h1>Not found</h1>") : redirect(301, to);
		}
		if (!r.path.equals("/urlshortener/v1/url")) return json(404, obj("error", obj("code", 404, "message", "Not Found")));
		if (r.method.equals("GET")) {
			String to = shortToLong.get(r.p("shortUrl"));
			return to == null ? json(404, obj("error", obj("code", 404, "message", "Not Found")))
					: json(200, obj("kind", "urlshortener#url", "id", r.p("shortUrl"), "longUrl", to, "status", "OK"));
		}
		// the app sends {"longUrl": "<url>"} with the URL unescaped, or the form longUrl=<url>
		Matcher m = Pattern.compile("\"longUrl\"\\s*:\\s*\"(.*)\"\\s*}", Pattern.DOTALL).matcher(r.body);
		String longUrl = m.find() ? m.group(1) : r.p("longUrl");
		if (longUrl.isBlank()) return json(400, obj("error", obj("code", 400, "message", "Required parameter: longUrl")));
		String id = shortToLong.entrySet().stream().filter(e -> e.getValue().equals(longUrl)).map(Map.Entry::getKey).findFirst()
				.orElseGet(() -> { String s = "http://goo.gl/" + Integer.toString(shortToLong.size() + 1000, 36); shortToLong.put(s, longUrl); return s; });
		return json(200, obj("kind", "urlshortener#url", "id", id, "longUrl", longUrl));
	}

	/* Twitter: OAuth 1 sign-in and status updates */
	static Res twitter(Req r) {
		if (r.path.startsWith("/oauth/")) return oauth1(r, "Twitter");
		if (r.path.equals("/1.1/statuses/update.json")) {
			String t = r.oauth().getOrDefault("oauth_token", "");
			// Twitter checks the OAuth signature and whether the token is valid. Here any
			// non-blank oauth_token is accepted, even one this server never issued. byServiceToken
			// then ties the tweet to a portal user only if that token was saved with
			// /api/add-token.
			if (t.isBlank()) return json(401, obj("errors", List.of(obj("code", 215, "message", "Bad Authentication data."))));
			String status = r.p("status");
			if (status.isBlank()) return json(403, obj("errors", List.of(obj("code", 170, "message", "Missing required parameter: status."))));
			if (status.codePointCount(0, status.length()) > 140) return json(403, obj("errors", List.of(obj("code", 186, "message", "Status is over 140 characters."))));
			if (posts.stream().anyMatch(p -> p.network.equals("twitter") && t.equals(p.token) && status.equals(p.message)))
				return json(403, obj("errors", List.of(obj("code", 187, "message", "Status is a duplicate."))));
			Post p = new Post(); p.network = "twitter"; p.user = byServiceToken(t); p.token = t; p.message = status; p.ref = String.valueOf(nextPost++);
			posts.add(p);
			return json(200, obj("id", Long.parseLong(p.ref), "id_str", p.ref, "text", status, "user", obj("screen_name", accessTokens.getOrDefault(t, "twitter_user"))));
		}
		if (r.path.equals("/1.1/statuses/user_timeline.json")) { // the tweets sent with this token, newest first
			String t = r.oauth().getOrDefault("oauth_token", "");
			List<Object> list = new ArrayList<>();
			for (int i = posts.size() - 1; i >= 0; i--)
				if (posts.get(i).network.equals("twitter") && posts.get(i).token.equals(t)) list.add(obj("id_str", posts.get(i).ref, "text", posts.get(i).message));
			return json(200, list);
		}
		return json(404, obj("errors", List.of(obj("code", 34, "message", "Sorry, that page does not exist."))));
	}

	/* Facebook: OAuth dialog, token exchange, feed posts */
	static Res facebook(Req r) {
		// Facebook's dialog signs the user in and checks client_id and redirect_uri. This page
		// only links back with a one-time code, and it checks no parameter.
		if (r.path.equals("/dialog/oauth")) return authorizePage("Facebook", r.p("redirect_uri"), "code=" + code("facebook"));
		if (r.path.equals("/connect/login_success.html")) return page("Success", "<p>Signed in, returning to the app.</p>");
		if (r.path.equals("/oauth/access_token")) {
			// Facebook's token exchange also requires client_id, client_secret and the same
			// redirect_uri. Here only the one-time code from code("facebook") is checked, and
			// remove() makes it usable once.
			if (!"facebook".equals(codes.remove(r.p("code"))))
				return json(400, obj("error", obj("message", "Invalid verification code format.", "type", "OAuthException", "code", 100)));
			String t = token("fb-"); accessTokens.put(t, "facebook user");
			return text(200, "text/plain", "access_token=" + t + "&expires=5183999");
		}
		if (r.path.equals("/me/feed") && r.method.equals("POST")) {
			String t = r.p("access_token");
			// Facebook rejects a token it did not issue. Here any non-blank access_token is
			// accepted, even one this server never handed out.
			if (t.isBlank()) return json(400, obj("error", obj("message", "An active access token must be used to query information about the current user.", "type", "OAuthException", "code", 2500)));
			if (r.p("message").isBlank() && r.p("link").isBlank()) return json(400, obj("error", obj("message", "(#100) Missing message or attachment", "type", "OAuthException", "code", 100)));
			Post p = new Post(); p.network = "facebook"; p.user = byServiceToken(t); p.message = r.p("message"); p.image = r.p("picture"); p.link = r.p("link");
			p.caption = r.p("caption"); p.title = r.p("name"); p.description = r.p("description"); p.token = t; p.ref = String.valueOf(nextPost++);
			posts.add(p);
			return json(200, obj("id", Math.abs(t.hashCode()) + "_" + p.ref));
		}
		if (r.path.equals("/me/feed")) { // the posts sent with this token, newest first
			List<Object> list = new ArrayList<>();
			for (int i = posts.size() - 1; i >= 0; i--) {
				Post p = posts.get(i);
				if (p.network.equals("facebook") && p.token.equals(r.p("access_token")))
					list.add(obj("id", p.ref, "message", p.message, "picture", p.image, "link", p.link, "caption", p.caption, "name", p.title, "description", p.description));
			}
			return json(200, obj("data", list));
		}
		return json(404, obj("error", obj("message", "Unknown path components: " + r.path, "type", "OAuthException", "code", 2500)));
	}

	/* ---------------- the portal's pages (www.tourportal.example) ---------------- */

	static Res portal(Req r) {
		User u = byToken(Optional.ofNullable(r.cookie("portal_session")).orElse(r.has("access_token") ? r.p("access_token") : r.p("at")));
		String path = r.path;
		Matcher photo = Pattern.compile("/photo/(\\d+)/(\\d+)\\.jpg").matcher(path);
		if (photo.matches()) {
			Tour t = tours.get(Integer.parseInt(photo.group(1)));
			byte[] b = t == null ? null : t.photos.get(Integer.parseInt(photo.group(2)));
			return b == null ? text(404, "text/plain", "no such photo") : new Res(200, "image/jpeg", b);
		}
		Matcher profile = Pattern.compile("/profile-photo/(\\d+)\\.jpg").matcher(path);
		if (profile.matches()) {
			User owner = users.get(Integer.parseInt(profile.group(1)));
			return owner == null || owner.photo == null ? text(404, "text/plain", "no profile photo") : new Res(200, "image/jpeg", owner.photo);
		}
		if (path.endsWith("/login")) { // /login and /socialdna/auth/login
			if (r.method.equals("POST")) {
				User who = users.values().stream().filter(x -> x.email.equalsIgnoreCase(r.p("email").trim()) && x.password.equals(r.p("password"))).findFirst().orElse(null);
				if (who != null) return redirect("/members/home").header("Set-Cookie", "portal_session=" + who.token + "; Path=/");
				return page("Log in", "<p>Wrong e-mail or password.</p>" + loginForm(path));
			}
			return page("Log in", (u == null ? "" : "<p>Logged in as " + esc(u.name) + ". <a href=\"/members/home\">Home</a></p>") + loginForm(path));
		}
		if (path.startsWith("/members/home")) {
			if (u == null) return redirect("/login");
			StringBuilder b = new StringBuilder();
			if (u.photo != null) b.append("<img src=\"/profile-photo/").append(u.id).append(".jpg\" alt=\"").append(esc(u.photoName)).append("\">");
			b.append("<h2>Friends</h2><ul>");
			for (int id : u.friends) if (users.containsKey(id)) b.append("<li>").append(esc(users.get(id).name)).append("</li>");
			b.append("</ul>").append(tourList(u, 0, Long.MAX_VALUE)).append(postList(posts.stream().filter(p -> p.user == u && p.network.equals("portal")).collect(Collectors.toList())));
			return page(u.name, b.toString());
		}
		if (path.startsWith("/activity/notifications")) {
			if (u == null) return redirect("/login");
			StringBuilder b = new StringBuilder("<ul>");
			for (int i = u.notes.size() - 1; i >= 0; i--) {
				Note n = u.notes.get(i);
				b.append("<li").append(n.read ? "" : " class=\"unread\"").append(">").append(esc(n.text)).append(" <small>").append(utcText(n.time)).append("</small></li>");
				n.read = true;
			}
			return page("Notifications", b.append("</ul>").toString());
		}
		if (path.contains("live-tour")) { // live tour page: id is the tour's guid with '-' written as 'x'
			Tour t = lives.values().stream().filter(x -> x.guid.replace('-', 'x').equals(r.p("id").replace('-', 'x'))).findFirst().orElse(null);
			if (t == null) return text(404, "text/html", "<h1>No such live tour</h1>");
			return page(t.name, "<p>" + esc(t.user.name) + " &middot; " + esc(t.category) + " &middot; " + (t.finished ? "finished" : "live now") + "</p>" + track(t.points));
		}
		if (r.has("start_date") || r.has("st")) { // tour animation (access_token, start_date, end_date) and tour book (at, st, et)
			if (u == null) return text(403, "text/html", "<h1>Unknown access token</h1>");
			long from = utc(r.has("st") ? r.p("st") : r.p("start_date")), to = utc(r.has("et") ? r.p("et") : r.p("end_date"));
			if (from < 0 || to < 0) return text(200, "text/html", "");
			List<double[]> points = new ArrayList<>();
			for (Tour t : allTours(u)) for (double[] pt : t.points) if (pt[2] >= from && pt[2] <= to) points.add(pt);
			return page(r.has("st") ? "Tour book" : "Tour animation", tourList(u, from, to) + track(points));
		}
		double lat = num(r.p("lat"), Double.NaN), lng = num(r.has("lng") ? r.p("lng") : r.p("long"), Double.NaN);
		if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
			if (r.has("type")) return liveMap(r, u, lat, lng);
			if (r.has("lang")) return aroundMe(r, lat, lng);
			StringBuilder b = new StringBuilder("<p>" + lat + ", " + lng + "</p><ul>"); // a shared location
			for (Place p : near(lat, lng, 1000, 10)) b.append("<li>").append(esc(p.name)).append(" (").append(Math.round(distance(lat, lng, p.lat, p.lng))).append(" m)</li>");
			return page("Location", b.append("</ul>").append(weather(lat, lng)).toString());
		}
		if (path.equals("/") || path.isEmpty()) {
			StringBuilder b = new StringBuilder("<h2>Live now</h2><ul>");
			for (Tour t : lives.values()) if (!t.finished && t.privacy.equalsIgnoreCase("Public"))
				b.append("<li><a href=\"/tourbook/live-tour?id=").append(t.guid.replace('-', 'x')).append("\">").append(esc(t.name)).append("</a></li>");
			return page("Tour portal", b.append("</ul>").append(postList(posts.stream().filter(p -> p.network.equals("portal")).collect(Collectors.toList()))).toString());
		}
		if (r.path.matches(".*\\.(png|jpe?g)$")) return image(r);
		// help, FAQ, policy, terms, imprint, forgot password, ...: a page named after its path
		String name = path.replaceAll(".*/", "").replaceAll("\\.\\w+$", "").replaceAll("[-_]+", " ");
		return page(name.isEmpty() ? "Tour portal" : Character.toUpperCase(name.charAt(0)) + name.substring(1),
				"<p>Tour portal page " + esc(path) + ".</p><p><a href=\"mailto:support@tourportal.example\">support@tourportal.example</a></p>");
	}

	static String loginForm(String path) {
		return "<form method=\"post\" action=\"" + esc(path) + "\"><input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\"><button>Log in</button></form>";
	}
	static List<Tour> allTours(User u) {
		List<Tour> list = new ArrayList<>();
		for (Tour t : tours.values()) if (t.user == u) list.add(t);
		for (Tour t : lives.values()) if (t.user == u) list.add(t);
		return list;
	}
	static String tourList(User u, long from, long to) {
		StringBuilder b = new StringBuilder("<h2>Tours</h2><ul>");
		for (Tour t : tours.values()) {
			long start = utc(t.info.getOrDefault("start_date", "")), end = utc(t.info.getOrDefault("end_date", ""));
			if (t.user != u || end < from || start > to) continue;
			b.append("<li>").append(esc(t.name)).append(" (").append(esc(t.category)).append(", ").append(esc(t.info.getOrDefault("start_date", ""))).append(" &ndash; ")
					.append(esc(t.info.getOrDefault("end_date", ""))).append(", ").append(esc(t.info.getOrDefault("total_distance", ""))).append(" ")
					.append(esc(t.info.getOrDefault("distance_unit", ""))).append(", ").append(t.points.size()).append(" points)");
			for (int i : t.photos.keySet()) b.append(" <img width=\"64\" src=\"/photo/").append(t.id).append("/").append(i).append(".jpg\">");
			b.append("</li>");
		}
		return b.append("</ul>").toString();
	}
	static String postList(List<Post> list) {
		StringBuilder b = new StringBuilder("<h2>Activities</h2><ul>");
		for (int i = list.size() - 1; i >= 0; i--) {
			Post p = list.get(i);
			b.append("<li><b>").append(esc(p.user == null ? "" : p.user.name)).append("</b> ").append(esc(p.type)).append(": ").append(esc(p.message))
					.append(" <small>").append(esc(p.title)).append(" ").append(esc(p.caption)).append("</small></li>");
		}
		return b.append("</ul>").toString();
	}
	static String track(List<double[]> points) { // the points and a small script drawing them in order
		String js = points.stream().map(p -> "[" + p[0] + "," + p[1] + "]").collect(Collectors.joining(",", "[", "]"));
		return "<p>" + points.size() + " points</p><canvas id=\"track\" width=\"300\" height=\"300\"></canvas><script>var track=" + js + ";"
				+ "(function(){var c=document.getElementById('track').getContext('2d');if(track.length==0)return;"
				+ "var la=track.map(function(p){return p[0]}),ln=track.map(function(p){return p[1]}),a=Math.min.apply(0,la),b=Math.max.apply(0,la)-a||1e-4,"
				+ "d=Math.min.apply(0,ln),e=Math.max.apply(0,ln)-d||1e-4,i=0;function step(){if(i>=track.length)return;var x=(track[i][1]-d)/e*280+10,y=290-(track[i][0]-a)/b*280;"
				+ "if(i==0)c.moveTo(x,y);else c.lineTo(x,y);c.stroke();i++;setTimeout(step,200);}step();})();</script>";
	}
	static String weather(double lat, double lng) {
		Station s = stations.stream().min(Comparator.comparingDouble(x -> distance(lat, lng, x.lat, x.lng))).get();
		return "<h2>Weather</h2><p>" + esc(s.name) + ": " + s.temperature + " &deg;C " + esc(s.condition) + " " + esc(s.clouds) + "</p>";
	}

	static Res liveMap(Req r, User u, double lat, double lng) { // friends' live tours: type all, friend or team (ids)
		if (u == null) return text(403, "text/html", "<h1>Unknown access token</h1>");
		Set<String> ids = new HashSet<>(Arrays.asList(r.p("ids").split(",")));
		StringBuilder b = new StringBuilder("<ul>");
		List<double[]> last = new ArrayList<>();
		for (Tour t : lives.values()) {
			if (t.finished || t.points.isEmpty()) continue;
			boolean friend = u.friends.contains(t.user.id), visible = t.user == u || t.privacy.equalsIgnoreCase("Public") || (friend && !t.privacy.equalsIgnoreCase("Private"));
			boolean chosen = switch (r.p("type")) { case "friend" -> friend && visible; case "team" -> ids.contains(String.valueOf(t.user.id)) && visible; default -> visible; };
			if (!chosen) continue;
			double[] p = t.points.get(t.points.size() - 1);
			last.add(p);
			b.append("<li><a href=\"/tourbook/live-tour?id=").append(t.guid.replace('-', 'x')).append("\">").append(esc(t.user.name)).append(": ").append(esc(t.name))
					.append("</a> (").append(esc(t.category)).append(", ").append(Math.round(distance(lat, lng, p[0], p[1]))).append(" m away)</li>");
		}
		return page("Live tracking", b.append("</ul>").append(track(last)).toString());
	}

	static Res aroundMe(Req r, double lat, double lng) { // sections by the around-me options the app appends (&name=0|1)
		double radius = 5000;
		StringBuilder b = new StringBuilder();
		for (String[] o : options) {
			if (!(r.has(o[2]) ? r.p(o[2]) : o[3]).equals("1")) continue;
			b.append("<h2>").append(esc(o[2])).append("</h2><ul>");
			switch (o[2]) {
			case "comments", "commentedCheckin" -> {
				for (Post p : posts) {
					boolean checkin = "checkin".equals(p.type);
					if (Double.isNaN(p.lat) || distance(lat, lng, p.lat, p.lng) > radius || checkin != o[2].equals("commentedCheckin") || p.message.isBlank()) continue;
					b.append("<li><b>").append(esc(p.user.name)).append("</b>: ").append(esc(p.message.replaceAll("<[^>]*>", ""))).append(" <small>").append(esc(p.title)).append("</small></li>");
				}
			}
			case "ratedCheckin" -> {
				for (Place p : near(lat, lng, radius, 50)) {
					int n = checkins.entrySet().stream().filter(e -> e.getKey().endsWith(":" + p.id)).mapToInt(e -> e.getValue().size()).sum();
					if (n > 0) b.append("<li>").append(esc(p.name)).append(": ").append(n).append(" check-ins</li>");
				}
			}
			case "photos" -> {
				for (Tour t : tours.values())
					if (t.points.stream().anyMatch(p -> distance(lat, lng, p[0], p[1]) <= radius))
						for (int i : t.photos.keySet()) b.append("<li><img width=\"64\" src=\"/photo/").append(t.id).append("/").append(i).append(".jpg\"> ").append(esc(t.name)).append("</li>");
			}
			case "Wikipedia" -> {
				for (Place p : near(lat, lng, radius, 20)) if (p.wiki != null)
					b.append("<li><a href=\"http://en.wikipedia.org/wiki/").append(esc(p.wiki)).append("\">").append(esc(p.name)).append("</a> ").append(esc(p.summary)).append("</li>");
			}
			case "Qype" -> {
				for (Place p : near(lat, lng, radius, 20))
					b.append("<li><a href=\"http://www.qype.com/place/").append(p.id).append("\">").append(esc(p.name)).append("</a> ").append(esc(p.category))
							.append(", ").append(Math.round(distance(lat, lng, p.lat, p.lng))).append(" m</li>");
			}
			case "Weather" -> b.append("<li>").append(weather(lat, lng).replaceAll("<h2>.*</h2>", "")).append("</li>");
			}
			b.append("</ul>");
		}
		return page("Around me", "<p>" + lat + ", " + lng + "</p>" + b);
	}
}
