// Stand-in for the comics web service, which cannot be reached here: a small HTTP server that
// answers the app's services (POST or GET, form parameters) from catalog.json and in-memory state
// (users, flags, reviews, votes, page flips), and serves generated pages, previews, banners,
// navigation.xml and the books' web pages. It stands in for the cover host too: a client whose
// HTTP proxy is this server gets each book's cover at the cover path. Unknown services, ids and
// files answer 404.
package comicsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ComicsServer {
	private static final String CATALOG = "stubs/comicsserver/catalog.json";
	private static final String COVERS = "sites/default/files/styles/novel-cover/public/book_images/covers/";
	private static final String AES_KEY = "YOUR_AES_KEY";
	private static final String[] LIST_FIELDS = {"nid", "title", "type", "image", "field_age_rating", "field_admin_notes", "weight",
			"speech_bubble", "field_writers", "field_artist_s", "field_cover_art_by", "field_colorist", "field_letterer", "uid",
			"issue_number", "number_series"};
	private static final String[] DETAIL_FIELDS = {"field_total_pages", "year_of_publication", "about_book", "field_next_read"};
	private static final String[] ROLES = {"field_writers", "field_artist_s", "field_cover_art_by", "field_letterer", "field_colorist"};
	private static final Map<String, ComicsServer> running = new HashMap<>();

	private final String base;
	private final JSONObject catalog;
	private final Map<String, JSONObject> books = new LinkedHashMap<>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private final ExecutorService pool;
	private final HttpServer http;
	private final Thread watcher;

	private Map<String, JSONObject> users;
	private Map<String, List<String>> flags;
	private Map<String, List<JSONObject>> reviews;
	private Map<String, int[]> votes;
	private Map<String, Integer> flips;
	private int nextUid;

	/** Starts a server on baseUrl's host and port, or returns the one already running there. */
	public static synchronized ComicsServer start(String baseUrl) {
		String url = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
		ComicsServer s = running.get(url);
		if (s == null) {
			try {
				s = new ComicsServer(url);
			} catch (Exception e) {
				throw new IllegalStateException("comics server cannot start at " + url, e);
			}
			running.put(url, s);
		}
		return s;
	}

	private ComicsServer(String url) throws Exception {
		base = url;
		catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOG)), StandardCharsets.UTF_8));
		JSONArray arr = catalog.getJSONArray("books");
		for (int i = 0; i < arr.length(); i++) {
			books.put(arr.getJSONObject(i).getString("nid"), arr.getJSONObject(i));
		}
		reset();
		System.setProperty("java.awt.headless", "true");
		ImageIO.setUseCache(false);

		// A server of this URL left by another class loader (another Robolectric sandbox) holds the
		// port: its watcher thread stops it when interrupted.
		String name = "comicsserver " + url;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(name)) {
				t.interrupt();
				t.join(5000);
			}
		}
		URI u = new URI(url);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(u.getHost()), u.getPort() < 0 ? 80 : u.getPort()), 0);
		final String path = u.getPath().isEmpty() ? "/" : u.getPath();
		http.createContext(path, ex -> handle(ex, ex.getRequestURI().getPath().substring(path.length())));
		pool = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "comicsserver-worker");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		// started from a daemon thread, so the dispatcher is a daemon too and never keeps a JVM alive
		pool.submit(() -> http.start()).get();
		watcher = new Thread(() -> {
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
			}
			http.stop(0);
			pool.shutdownNow();
			synchronized (ComicsServer.class) {
				running.remove(base, this);
			}
		}, name);
		watcher.setDaemon(true);
		watcher.start();
	}

	public void stop() {
		watcher.interrupt();
		try {
			watcher.join();
		} catch (InterruptedException e) {
		}
	}

	/** Drops what was added at run time: users, flags, reviews, votes and page flips are the catalog's again. */
	public synchronized void reset() {
		users = new LinkedHashMap<>();
		flags = new HashMap<>();
		reviews = new HashMap<>();
		votes = new HashMap<>();
		flips = new HashMap<>();
		nextUid = 1;
		try {
			JSONArray arr = catalog.getJSONArray("users");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject u = new JSONObject(arr.getJSONObject(i).toString());
				users.put(u.getString("uid"), u);
				flags.put(u.getString("uid"), strings(u.optJSONArray("flags")));
				nextUid = Math.max(nextUid, u.getInt("uid") + 1);
			}
			for (JSONObject b : books.values()) {
				JSONArray r = b.optJSONArray("reviews");
				for (int i = 0; r != null && i < r.length(); i++) {
					reviews.computeIfAbsent(b.getString("nid"), k -> new ArrayList<>()).add(new JSONObject(r.getJSONObject(i).toString()));
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Total page flips received for a book. */
	public synchronized int pageFlips(String nid) {
		return flips.getOrDefault(nid, 0);
	}

	private void handle(HttpExchange ex, String rel) throws IOException {
		int code = 200;
		String type = "application/json";
		byte[] out = null;
		try {
			Map<String, String> p = params(ex);
			if (rel.endsWith(".php") || rel.startsWith("ajax/")) {
				Object o = service(rel, p);
				out = o == null ? null : o.toString().getBytes(StandardCharsets.UTF_8);
			} else {
				out = file(rel);
				type = rel.endsWith(".jpg") ? "image/jpeg" : rel.endsWith(".xml") ? "text/xml" : "text/html; charset=utf-8";
			}
		} catch (Exception e) {
			out = null;
		}
		if (out == null) {
			code = 404;
			type = "text/plain";
			out = "not found".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		String q = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new HashMap<>();
		for (String pair : ((q == null ? "" : q) + "&" + body).split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				p.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
			}
		}
		return p;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The answer of a service, or null for 404. */
	private synchronized Object service(String s, Map<String, String> p) throws Exception {
		final String nid = p.get("nid"), uid = p.get("uid"), op = p.getOrDefault("op", "");
		final JSONObject b = nid == null ? null : books.get(nid);
		JSONObject u = uid == null ? null : users.get(uid);
		if (nid != null && b == null || uid != null && u == null) {
			return null;
		}
		switch (s) {
		case "webservice_home_screen.php": {
			JSONArray post = new JSONArray().put(new JSONObject().put("books", books.size()));
			JSONArray cs = catalog.getJSONArray("collections");
			for (int i = 0; i < cs.length(); i++) {
				post.put(new JSONObject().put("id", cs.getJSONObject(i).getString("tid")).put("title", cs.getJSONObject(i).getString("title")));
			}
			return new JSONObject().put("post", post);
		}
		case "webservice_get_collection_comicv1.php": {
			JSONObject c = find("collections", "tid", p.get("tid"));
			if (c == null) {
				return null;
			}
			final List<String> ids = strings(c.getJSONArray("books"));
			JSONArray comic = new JSONArray();
			for (String id : ids) {
				comic.put(book(books.get(id)));
			}
			return new JSONObject().put("post", new JSONObject().put("comic", comic));
		}
		case "webservice_series_by_nid.php":
			return b == null || !b.optString("type").equals("series") ? null
					: new JSONObject().put("comic", select(e -> nid.equals(e.optString("number_series"))));
		case "webservice_get_comic_of_same_author.php":
			return u == null ? null : new JSONObject().put("post", select(e -> uid.equals(e.optString("uid"))));
		case "webservice_get_comic_detail_by_nid.php":
			return b == null ? null : new JSONObject().put("array", new JSONArray().put(details(b)));
		case "webservice_get_similar_books.php":
			return b == null ? null : new JSONObject().put("post", select(e -> e != b && sharesGenre(e, b)));
		case "webservice_get_list_of_creators.php": {
			JSONObject cr = new JSONObject();
			for (String role : ROLES) {
				LinkedHashSet<String> names = new LinkedHashSet<>();
				for (JSONObject e : books.values()) {
					names.addAll(names(e, role));
				}
				cr.put(role, new JSONArray(names));
			}
			return new JSONObject().put("creators", cr);
		}
		case "webservice_get_list_of_publishers.php":
			return new JSONObject().put("publishers", catalog.getJSONArray("publishers"));
		case "webservice_genrlist.php":
			return new JSONObject().put("array", catalog.getJSONArray("genres"));
		case "webservice_get_comic_of_creator.php": {
			final String who = p.getOrDefault("creator", "").trim();
			JSONArray a = select(e -> {
				for (String role : ROLES) {
					for (String n : names(e, role)) {
						if (n.equalsIgnoreCase(who)) {
							return true;
						}
					}
				}
				return false;
			});
			return a.length() == 0 ? null : new JSONObject().put("post", new JSONObject().put("comic", a));
		}
		case "webservice_get_comic_of_same_publisher.php": {
			final String sn = p.get("sn");
			return find("publishers", "sn", sn) == null ? null : new JSONObject().put("books", select(e -> e.optString("publisher").equals(sn)));
		}
		case "webservice_get_comic_of_same_genre.php": {
			final String tid = p.get("tid");
			return find("genres", "tid", tid) == null ? null : new JSONObject().put("post", select(e -> strings(e.optJSONArray("genres")).contains(tid)));
		}
		case "webservice_add_user.php": {
			String mail = p.getOrDefault("email", "").trim();
			if (mail.isEmpty()) {
				return msg("An e-mail address is required.");
			}
			if (byMail(mail) != null) {
				return msg("The e-mail address " + mail + " is already taken.");
			}
			// no password: a Facebook sign-up, which can then sign in only through Facebook
			String pw = null;
			if (!p.getOrDefault("password", "").isEmpty() && (pw = decrypt(p.get("password"))) == null) {
				return msg("The password could not be read.");
			}
			String name = p.getOrDefault("username", "");
			JSONObject nu = new JSONObject().put("uid", String.valueOf(nextUid++)).put("mail", mail).put("password", pw).put("paid", false)
					.put("name", name.isEmpty() ? mail.split("@")[0] : name);
			users.put(nu.getString("uid"), nu);
			return user(nu);
		}
		case "webservice_login.php": {
			JSONObject lu = byMail(p.getOrDefault("email", ""));
			String pw = p.getOrDefault("password", "");
			boolean ok = lu != null && (pw.isEmpty() ? !p.getOrDefault("facebook_id", "").isEmpty()
					: lu.has("password") && lu.getString("password").equals(decrypt(pw)));
			return ok ? user(lu) : msg("Wrong e-mail or password.");
		}
		case "webservice_user_detail_by_id.php":
			return u == null ? null : user(u);
		case "webservice_user_permissions.php":
			return u == null ? null : new JSONObject().put("access", u.getBoolean("paid"));
		case "webservice_update_user.php": {
			JSONObject mu = byMail(p.getOrDefault("email", ""));
			if (mu == null) {
				return null;
			}
			String m = p.getOrDefault("membership", "").split("\\$")[0];
			if (m.equals("paid") || m.equals("cancel")) {
				mu.put("paid", m.equals("paid"));
			}
			return new JSONObject().put("mail", mu.getString("mail")).put("membership", mu.getBoolean("paid") ? "paid" : "cancel");
		}
		case "webservice_flags.php": {
			if (u == null) {
				return null;
			}
			List<String> f = flags.computeIfAbsent(uid, k -> new ArrayList<>());
			if (op.equals("flag")) {
				String action = p.getOrDefault("action", "");
				if (b == null || !action.equals("flag") && !action.equals("unflag")) {
					return null;
				}
				f.remove(nid);
				if (action.equals("flag")) {
					f.add(0, nid);
				}
				return new JSONObject().put("flagged", f.contains(nid));
			}
			JSONArray a = new JSONArray();
			for (String id : f) {
				a.put(details(books.get(id)));
			}
			return op.equals("get_flags") ? a : null;
		}
		case "webservice_reviews.php": {
			if (b == null || u == null || !op.equals("0") && !op.equals("1")) {
				return null;
			}
			List<JSONObject> r = reviews.computeIfAbsent(nid, k -> new ArrayList<>());
			String text = p.getOrDefault("review", "").trim();
			if (op.equals("1") && !text.isEmpty()) {
				r.removeIf(e -> uid.equals(e.optString("uid")));
				r.add(new JSONObject().put("review", text).put("uid", uid));
			}
			return new JSONObject().put("array", new JSONArray(r));
		}
		case "webservice_fivestar_vote.php": {
			if (b == null || u == null || !op.equals("0") && !op.equals("1")) {
				return null;
			}
			String k = nid + "/" + uid;
			if (op.equals("1")) {
				votes.put(k, new int[] {num(p, "vote_story", 5), num(p, "vote_art", 5), num(p, "vote_overall", 5)});
			}
			int[] v = votes.getOrDefault(k, new int[3]);
			return new JSONObject().put("vote_story", v[0]).put("vote_art", v[1]).put("vote_overall", v[2]);
		}
		case "ajax/page_flip_add":
			if (b == null) {
				return null;
			}
			flips.merge(nid, num(p, "incr", Integer.MAX_VALUE), Integer::sum);
			return new JSONObject().put("nid", nid).put("flips", flips.get(nid));
		}
		return null;
	}

	/** A generated file, or null for 404. */
	private byte[] file(String rel) throws Exception {
		String[] s = rel.split("/");
		String last = s[s.length - 1];
		int n = last.matches("\\d{3}\\.jpg") ? Integer.parseInt(last.substring(0, 3)) : -1;
		if (rel.equals(COVERS + last)) {
			for (JSONObject b : books.values()) {
				if (b.optString("image").equals(last)) {
					int nid = Integer.parseInt(b.getString("nid"));
					return image(rel, 90 + nid % 7 * 8, 140, nid * 0.137f, 0);
				}
			}
			return null;
		}
		if (s.length == 2 && s[0].equals("comics")) {
			return last.equals("about") ? page("About", "page-about", "<h1>About</h1><p>Comics for every reader.</p>") : bookPage(last);
		}
		JSONObject b = s.length > 1 ? books.get(s[0].equals("banners") ? last.replace(".jpg", "") : s[1]) : null;
		if (b == null) {
			return null;
		}
		float hue = Integer.parseInt(b.getString("nid")) * 0.13f;
		if (s.length == 4 && s[0].equals("files") && s[2].equals("pages") && n >= 1 && n <= b.optInt("field_total_pages")) {
			return image(rel, 100 + n, 150, hue + n * 0.17f, n);
		}
		if (s.length == 4 && s[0].equals("files") && s[2].equals("preview_pages") && n >= 6 && n <= 8) {
			return image(rel, 100 + n, 150, hue + n * 0.17f, n);
		}
		if (s.length == 5 && s[0].equals("files") && s[2].equals("preview_pages") && s[3].equals("thumbs") && n >= 6 && n <= 8) {
			return image(rel, 50 + n, 75, hue + n * 0.17f, n);
		}
		if (s.length == 3 && s[0].equals("files") && last.equals("navigation.xml") && b.has("panels")) {
			return navigation(b);
		}
		if (s.length == 2 && s[0].equals("banners") && last.endsWith(".jpg") && b.optBoolean("banner")) {
			return image(rel, 320, 120, hue, 0);
		}
		return null;
	}

	/** The book whose slug is given: comics/harbor-lights. */
	private byte[] bookPage(String slug) throws JSONException {
		for (JSONObject b : books.values()) {
			if (slug(b).equals(slug)) {
				String nid = b.getString("nid");
				return page(b.getString("title"), "page-node page-node- page-node-" + nid + " node-type-" + (b.optString("type").equals("series") ? "series" : "issue"),
						"<h1>" + b.getString("title") + "</h1><p>" + b.optString("about_book") + "</p>");
			}
		}
		return null;
	}

	// a standard page: its doctype line has a space at index 9, where the app's scraper looks when
	// no page-node id is found
	private static byte[] page(String title, String bodyClass, String content) {
		return ("<!DOCTYPE html>\n<html><head><title>" + title + "</title></head>\n<body class=\"html not-front not-logged-in " + bodyClass + "\">\n"
				+ content + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
	}

	private byte[] image(String key, int w, int h, float hue, int marks) throws IOException {
		byte[] bytes = images.get(key);
		if (bytes == null) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.getHSBColor(hue % 1, 0.5f, 0.9f));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.DARK_GRAY);
			g.drawRect(3, 3, w - 7, h - 7);
			for (int i = 0; i < marks; i++) {
				g.fillRect(8 + i * 10, 8, 6, 6);
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			bytes = out.toByteArray();
			images.put(key, bytes);
		}
		return bytes;
	}

	// <navigation timeout-default="3"><page number="1"><area shape="rect" coords="0,0,100,70" timeout="2"/>...
	private static byte[] navigation(JSONObject b) throws JSONException {
		JSONObject nav = b.getJSONObject("panels");
		int def = nav.optInt("timeout", 3);
		StringBuilder x = new StringBuilder("<navigation timeout-default=\"" + def + "\">\n");
		for (int i = 0; i < b.optInt("field_total_pages"); i++) {
			x.append("<page number=\"").append(i + 1).append("\">");
			JSONArray areas = nav.getJSONArray("pages").optJSONArray(i);
			for (int j = 0; areas != null && j < areas.length(); j++) {
				JSONArray a = areas.getJSONArray(j);
				x.append(String.format("<area shape=\"rect\" coords=\"%d,%d,%d,%d\" timeout=\"%d\"/>", a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3), a.optInt(4, def)));
			}
			x.append("</page>\n");
		}
		return x.append("</navigation>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A book as the lists carry it. */
	private JSONObject book(JSONObject e) throws JSONException {
		JSONObject o = new JSONObject(e, LIST_FIELDS);
		String nid = e.getString("nid");
		o.put("admin_notes", e.optString("field_admin_notes"));
		o.put("age", e.optString("field_age_rating"));
		o.put("field_fp_banner", e.optBoolean("banner") ? base + "banners/" + nid + ".jpg" : "");
		if (e.optString("type").equals("series")) {
			o.put("issue_number", String.valueOf(select(x -> nid.equals(x.optString("number_series"))).length()));
		}
		if (o.has("issue_number")) {
			o.put("field_issue_number", o.get("issue_number"));
		}
		return o;
	}

	private JSONObject details(JSONObject e) throws JSONException {
		JSONObject d = book(e);
		for (String k : DETAIL_FIELDS) {
			if (e.has(k)) {
				d.put(k, e.get(k));
			}
		}
		String sn = e.optString("number_series");
		d.put("age_rating", e.optString("field_age_rating"));
		d.put("writers", String.join(",", names(e, "field_writers")));
		d.put("artists", String.join(",", names(e, "field_artist_s")));
		d.put("cover_art_by", String.join(",", names(e, "field_cover_art_by")));
		d.put("number_series", sn);
		d.put("series", books.containsKey(sn) ? books.get(sn).getString("title") : "");
		d.put("genresId", String.join(",", strings(e.optJSONArray("genres"))));
		d.put("files_directory", base + "files/" + e.getString("nid") + "/pages");
		d.put("path_alias", base + "comics/" + slug(e));
		return d;
	}

	private JSONArray select(Predicate<JSONObject> which) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject e : books.values()) {
			if (which.test(e)) {
				a.put(book(e));
			}
		}
		return a;
	}

	private static boolean sharesGenre(JSONObject a, JSONObject b) {
		List<String> g = strings(a.optJSONArray("genres"));
		g.retainAll(strings(b.optJSONArray("genres")));
		return !g.isEmpty();
	}

	private static List<String> names(JSONObject e, String role) {
		JSONArray a = e.optJSONArray(role);
		List<String> l = a != null ? strings(a) : new ArrayList<>(Arrays.asList(e.optString(role).split(",")));
		l.removeIf(String::isEmpty);
		return l;
	}

	private static List<String> strings(JSONArray a) {
		List<String> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) {
			l.add(a.optString(i).trim());
		}
		return l;
	}

	private static String slug(JSONObject b) {
		return b.optString("title").toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}

	private JSONObject find(String list, String key, String value) throws JSONException {
		JSONArray a = catalog.getJSONArray(list);
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).getString(key).equals(value)) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	// a '+' the sender left unescaped arrives as a space
	private JSONObject byMail(String mail) {
		for (JSONObject u : users.values()) {
			if (u.optString("mail").equalsIgnoreCase(mail.trim().replace(' ', '+'))) {
				return u;
			}
		}
		return null;
	}

	private static JSONObject user(JSONObject u) throws JSONException {
		return new JSONObject().put("uid", u.getString("uid")).put("name", u.getString("name")).put("mail", u.getString("mail"))
				.put("roles", u.getBoolean("paid") ? "authenticated user, paid" : "authenticated user");
	}

	private static JSONObject msg(String text) throws JSONException {
		return new JSONObject().put("msg", text);
	}

	private static int num(Map<String, String> p, String name, int max) {
		try {
			return Math.max(0, Math.min(max, Integer.parseInt(p.getOrDefault(name, "0").trim())));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Base64 of OpenSSL "Salted__" AES-256-CBC (EVP_BytesToKey, MD5, one round) with the app's key; null when unreadable. */
	static String decrypt(String b64) {
		try {
			byte[] data = Base64.getMimeDecoder().decode(b64.replace(' ', '+'));
			if (!new String(data, 0, 8, StandardCharsets.US_ASCII).equals("Salted__")) {
				return null;
			}
			byte[] pass = AES_KEY.getBytes(StandardCharsets.US_ASCII), keyIv = new byte[48], d = new byte[0];
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (int n = 0; n < 48; n += 16) {
				md5.update(d);
				md5.update(pass);
				md5.update(data, 8, 8);
				d = md5.digest();
				System.arraycopy(d, 0, keyIv, n, 16);
			}
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));
			return new String(c.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** Runs alone: the base URL is args[0], else the app's server_url setting. */
	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : null;
		if (url == null) {
			NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/res/values/settings.xml"))
					.getElementsByTagName("string");
			for (int i = 0; i < l.getLength(); i++) {
				if (((Element) l.item(i)).getAttribute("name").equals("server_url")) {
					url = l.item(i).getTextContent().trim();
				}
			}
		}
		if (url == null) {
			throw new IllegalStateException("no server_url in src/main/res/values/settings.xml");
		}
		start(url);
		System.out.println("Comics server running at " + url);
		Thread.currentThread().join();
	}
}
