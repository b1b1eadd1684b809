// Working replacement of the app's backend (which can't be had): a small HTTP server on the JDK's
// com.sun.net.httpserver that serves every request the app makes (listed in shared/SERVER.md). It
// keeps users, children, records and their files, heights and weights, feedback, backups, comments
// and sounds in memory, and serves stories, garments and tasks from the files in data/.
// Start: java -cp <classes> backend.BackendServer [port]   (port 8080 by default)
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer implements HttpHandler {

	static final String ROOT = "/neobabyService/resources";
	static final String IMAGES = "/neobabyService/files/images/";
	static final String MEDIA = "/neobabyService/files/media/";
	static final String REALM = "realm";
	static final Charset UTF8 = StandardCharsets.UTF_8;
	static final long DAY = 24L * 60 * 60 * 1000;
	static final int COMMENT_PAGE = 10;

	static class User {
		long id, childId;
		String email, hash, token, avatar;
		byte[] avatarBytes;
		long wallTime;
		Map<String, Object> child = new LinkedHashMap<String, Object>();
		Set<Long> doneTasks = new HashSet<Long>();
	}

	static class Rec {
		long id, uid, time, seal;
		boolean marker;
		String content, title;
	}

	static class Stored {
		long id, uid, recordId;
		boolean img;
		String name;
		byte[] data;
	}

	static class Measure {
		long id, childId, time;
		boolean height;
		double value;
	}

	static class Comment {
		long taskId, star, time;
		String content, userName;
	}

	static class Req {
		String method, path, uri, base;
		Map<String, String> q = new HashMap<String, String>();
		com.sun.net.httpserver.Headers headers;
		byte[] body;
	}

	static class Reply {
		int code;
		String type;
		byte[] body;
		boolean ranged;
		Map<String, String> headers = new LinkedHashMap<String, String>();
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	private long nextId = 1;
	private long lastCommentTime;
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<Long, Rec> records = new LinkedHashMap<Long, Rec>();
	private final Map<Long, Stored> files = new LinkedHashMap<Long, Stored>();
	private final Map<Long, Measure> measures = new LinkedHashMap<Long, Measure>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final Map<String, byte[]> sounds = new HashMap<String, byte[]>();
	private final TreeMap<Integer, byte[]> releases = new TreeMap<Integer, byte[]>();
	private final List<String> feedbacks = new ArrayList<String>();
	private final List<String> mails = new ArrayList<String>();
	private final Set<String> nonces = new HashSet<String>();

	private BackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this);
	}

	/** Starts a server on the port (0 = a free port). */
	public static BackendServer start(int port) {
		try {
			BackendServer s = new BackendServer(port);
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Feedback texts received, oldest first. */
	public synchronized List<String> feedbacks() {
		return new ArrayList<String>(feedbacks);
	}

	/** Mails the server has sent (password resets), each "To: email\n...". */
	public synchronized List<String> mails() {
		return new ArrayList<String>(mails);
	}

	/** Publishes an app release that the version check offers to older versions. */
	public synchronized void addRelease(int versionCode, byte[] apk) {
		releases.put(versionCode, apk);
	}

	public static void main(String[] args) {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Backend replacement listening on port " + s.port() + ", base path " + ROOT);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply rep;
		try {
			Req r = new Req();
			r.method = ex.getRequestMethod();
			r.path = ex.getRequestURI().getPath();
			r.uri = ex.getRequestURI().getRawPath()
					+ (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
			r.headers = ex.getRequestHeaders();
			String host = r.headers.getFirst("Host");
			r.base = "http://" + (host != null ? host : "localhost:" + port());
			r.q = pairs(ex.getRequestURI().getRawQuery(), false);
			try (InputStream in = ex.getRequestBody()) {
				r.body = in.readAllBytes();
			}
			synchronized (this) {
				rep = route(r);
			}
		} catch (IllegalArgumentException | ClassCastException | NullPointerException e) {
			rep = text(400, "bad request: " + e);
		} catch (Exception e) {
			e.printStackTrace();
			rep = text(500, e.toString());
		}
		try {
			send(ex, rep);
		} catch (IOException e) {
			// the client went away (a download that only wanted the headers)
		} finally {
			ex.close();
		}
	}

	private void send(HttpExchange ex, Reply rep) throws IOException {
		byte[] body = rep.body;
		int code = rep.code;
		if (rep.ranged) {
			rep.headers.put("Accept-Ranges", "bytes");
			String range = ex.getRequestHeaders().getFirst("Range");
			Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range.trim());
			if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
				long len = body.length, from, to;
				if (m.group(1).isEmpty()) {
					from = Math.max(0, len - Long.parseLong(m.group(2)));
					to = len - 1;
				} else {
					from = Long.parseLong(m.group(1));
					to = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Long.parseLong(m.group(2)));
				}
				if (from > to) {
					rep.headers.put("Content-Range", "bytes */" + len);
					code = 416;
					body = null;
				} else {
					rep.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + len);
					code = 206;
					body = Arrays.copyOfRange(body, (int) from, (int) to + 1);
				}
			}
		}
		for (Map.Entry<String, String> h : rep.headers.entrySet()) {
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		if (rep.type != null) {
			ex.getResponseHeaders().set("Content-Type", rep.type);
		}
		boolean empty = body == null || body.length == 0 || "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, empty ? -1 : body.length);
		if (!empty) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	// ---- routing

	private Reply route(Req r) throws IOException {
		if (r.path.startsWith(IMAGES)) {
			return userFile(r.path.substring(IMAGES.length()));
		}
		if (r.path.startsWith(MEDIA)) {
			return media(r.path.substring(MEDIA.length()));
		}
		if (!r.path.startsWith(ROOT + "/")) {
			return status(404);
		}
		String[] s = r.path.substring(ROOT.length() + 1).split("/");
		boolean get = is(r, "GET"), post = is(r, "POST");
		switch (s[0]) {
		case "users":
			return s.length > 1 ? status(404) : post ? register(r) : get ? forgotPassword(r) : status(405);
		case "protected":
			return s.length == 2 && s[1].equals("users") && get ? login(r) : status(404);
		case "feedbacks":
			return post ? feedback(r) : status(405);
		case "versions":
			return s.length == 1 ? version(r) : apk(s[1]);
		case "stories":
			return stories(r);
		case "cgarments":
			return garments(r);
		case "audios":
			return s.length == 1 ? (post ? postSound(r) : status(405)) : sound(s[1]);
		case "filter":
			return s.length < 2 ? status(404) : filter(r, s);
		default:
			return status(404);
		}
	}

	private Reply filter(Req r, String[] s) throws IOException {
		User u = byToken(r.q.get("tocken"));
		String last = s[s.length - 1];
		if (s[1].equals("users")) {
			if (u == null || s.length < 3 || !s[2].equals(String.valueOf(u.id))) {
				return status(401);
			}
			return userPath(r, u, s);
		}
		if (last.equals("cmts") && s.length == 3) {
			return comments(r, u, Long.parseLong(s[1]));
		}
		if (u == null) {
			return status(401);
		}
		if (s[1].equals("images")) {
			return s.length == 2 ? (is(r, "POST") ? postImage(r, u) : status(405)) : getImage(u, s[2]);
		}
		if (s[1].equals("tasks")) {
			return tasks(r, u, s);
		}
		if (last.startsWith("b2r")) {
			return backup(r, u, s);
		}
		return status(404);
	}

	private Reply userPath(Req r, User u, String[] s) {
		if (s.length == 3) {
			String type = String.valueOf(r.q.get("type"));
			if (type.equals("msg") && is(r, "PUT")) {
				Map<String, String> form = pairs(new String(r.body, UTF8), true);
				if (form.containsKey("password")) {
					u.hash = form.get("password");
					u.token = newToken();
					return text(202, u.token);
				}
				if (form.containsKey("children")) {
					Map<String, Object> c = map(Json.parse(form.get("children")));
					for (String k : new String[] { "birthday", "sex", "childName", "address", "neckName" }) {
						if (c.containsKey(k)) {
							u.child.put(k, c.get(k));
						}
					}
					return status(202);
				}
				return text(400, "password or children expected");
			}
			if (type.equals("child") && is(r, "PUT")) {
				if (r.body.length == 0) {
					return text(400, "image expected");
				}
				u.avatar = "avatar_" + u.id + "_" + (nextId++) + ".jpg";
				u.avatarBytes = r.body;
				return text(202, u.avatar);
			}
			if (type.equals("child") && is(r, "GET")) {
				if (u.avatar == null) {
					return status(404);
				}
				Reply rep = bytes(200, "image/jpeg", u.avatarBytes);
				rep.headers.put("Content-Disposition", "attachment; filename=\"" + u.avatar + "\"");
				return rep;
			}
			if (type.equals("img") && is(r, "PUT")) {
				u.wallTime = System.currentTimeMillis();
				return status(202);
			}
			return status(404);
		}
		if (s[3].equals("records")) {
			return s.length == 4 ? records(r, u) : s.length == 5 && is(r, "DELETE") ? deleteRecord(u, s[4]) : status(404);
		}
		if (s[3].equals("childs") && s.length >= 6) {
			if (!s[4].equals(String.valueOf(u.childId))) {
				return status(404);
			}
			boolean height = s[5].equals("heights");
			if (!height && !s[5].equals("weights")) {
				return status(404);
			}
			return s.length == 6 ? measures(r, u, height) : s.length == 7 ? measure(r, u, height, Long.parseLong(s[6])) : status(404);
		}
		return status(404);
	}

	// ---- accounts

	private Reply register(Req r) {
		String auth = r.headers.getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			Reply rep = status(401);
			rep.headers.put("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
			return rep;
		}
		String pair = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), UTF8);
		int colon = pair.indexOf(':');
		if (colon <= 0 || colon == pair.length() - 1) {
			return text(400, "email:password expected");
		}
		String email = pair.substring(0, colon);
		if (byEmail(email) != null) {
			return status(401);
		}
		User u = new User();
		u.id = nextId++;
		u.childId = nextId++;
		u.email = email;
		u.hash = sha256(pair.substring(colon + 1));
		u.token = newToken();
		users.put(u.id, u);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("uri", userUri(r, u));
		m.put("childID", u.childId);
		return json(200, m);
	}

	/** HTTP Digest (RFC 2617, MD5, qop auth); the password is the hash the app sends. */
	private Reply login(Req r) {
		String auth = r.headers.getFirst("Authorization");
		if (auth != null && auth.startsWith("Digest ")) {
			Map<String, String> p = new HashMap<String, String>();
			Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
			while (m.find()) {
				p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
			}
			User u = byEmail(p.get("username"));
			String nonce = p.get("nonce"), qop = p.get("qop");
			if (u != null && REALM.equals(p.get("realm")) && nonces.contains(nonce) && r.uri.equals(p.get("uri"))) {
				String ha1 = md5(u.email + ":" + REALM + ":" + u.hash);
				String ha2 = md5(r.method + ":" + p.get("uri"));
				String expected = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
						: md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
				if (expected.equals(p.get("response"))) {
					Map<String, Object> res = new LinkedHashMap<String, Object>();
					res.put("uri", userUri(r, u));
					res.put("children", childJson(u));
					return json(200, res);
				}
			}
		}
		String nonce = newToken();
		nonces.add(nonce);
		Reply rep = status(401);
		rep.headers.put("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce
				+ "\", algorithm=MD5");
		return rep;
	}

	private Map<String, Object> childJson(User u) {
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("childID", u.childId);
		c.putAll(u.child);
		if (u.avatar != null) {
			c.put("avatar", u.avatar);
		}
		for (boolean height : new boolean[] { true, false }) {
			Measure latest = null;
			for (Measure me : measures.values()) {
				if (me.childId == u.childId && me.height == height && (latest == null || me.time >= latest.time)) {
					latest = me;
				}
			}
			if (latest != null) {
				c.put(height ? "height" : "weight", latest.value);
			}
		}
		return c;
	}

	/** Mails a new password to a known address (the server keeps only the hash of the old one). */
	private Reply forgotPassword(Req r) {
		User u = byEmail(r.q.get("email"));
		if (u == null) {
			return status(401);
		}
		String password = newToken().substring(0, 8);
		u.hash = sha256(password);
		mails.add("To: " + u.email + "\n您的新密码是：" + password);
		return status(202);
	}

	private Reply feedback(Req r) {
		Object content = map(Json.parse(new String(r.body, UTF8))).get("content");
		if (!(content instanceof String)) {
			return text(400, "content expected");
		}
		feedbacks.add((String) content);
		return status(202);
	}

	private Reply version(Req r) {
		int version = Integer.parseInt(r.q.get("version"));
		Integer newer = releases.higherKey(version);
		if (newer == null) {
			return status(402);
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("uri", r.base + ROOT + "/versions/" + newer);
		return json(200, m);
	}

	private Reply apk(String code) {
		byte[] b = code.matches("\\d+") ? releases.get(Integer.valueOf(code)) : null;
		return b == null ? status(404) : bytes(200, "application/vnd.android.package-archive", b);
	}

	// ---- records, their files, sounds

	private Reply records(Req r, User u) {
		if (is(r, "POST")) {
			Map<String, Object> m = map(Json.parse(new String(r.body, UTF8)));
			Rec rec = addRecord(u, m.get("record_time") == null ? System.currentTimeMillis() : num(m.get("record_time")),
					str(m.get("content")));
			return text(202, String.valueOf(rec.id));
		}
		if (!is(r, "GET")) {
			return status(405);
		}
		Long after = longOrNull(r.q.get("lastTime")), before = longOrNull(r.q.get("latterTime"));
		Long max = longOrNull(r.q.get("max"));
		List<Object> list = new ArrayList<Object>();
		for (Rec rec : sortedRecords(u, false, after == null ? Long.MIN_VALUE : after + 1,
				before == null ? Long.MAX_VALUE : before)) {
			if (max != null && list.size() >= max) {
				break;
			}
			List<Object> images = new ArrayList<Object>();
			for (Stored f : filesOf(rec, true)) {
				images.add(one("uri", r.base + ROOT + "/filter/images/" + f.id + "?tocken=" + u.token));
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("recordId", rec.id);
			m.put("content", rec.content);
			m.put("recordTime", rec.time);
			m.put("refer", one("images", images));
			list.add(m);
		}
		return json(200, list);
	}

	private Rec addRecord(User u, long time, String content) {
		Rec rec = new Rec();
		rec.id = nextId++;
		rec.uid = u.id;
		rec.time = time;
		rec.content = content;
		records.put(rec.id, rec);
		return rec;
	}

	/** The user's records (or milestones), newest first, with from <= time < to. */
	private List<Rec> sortedRecords(User u, boolean marker, long from, long to) {
		List<Rec> list = new ArrayList<Rec>();
		for (Rec rec : records.values()) {
			if (rec.uid == u.id && rec.marker == marker && rec.time >= from && rec.time < to) {
				list.add(rec);
			}
		}
		list.sort((a, b) -> Long.compare(b.time, a.time));
		return list;
	}

	private List<Stored> filesOf(Rec rec, boolean img) {
		List<Stored> list = new ArrayList<Stored>();
		for (Stored f : files.values()) {
			if (f.recordId == rec.id && f.img == img) {
				list.add(f);
			}
		}
		return list;
	}

	private Reply deleteRecord(User u, String id) {
		Rec rec = id.matches("\\d+") ? records.get(Long.valueOf(id)) : null;
		if (rec == null || rec.uid != u.id) {
			return status(403);
		}
		records.remove(rec.id);
		files.values().removeIf(f -> f.recordId == rec.id);
		return status(202);
	}

	private Reply postImage(Req r, User u) {
		Long rid = longOrNull(r.q.get("ref-id"));
		Rec rec = rid == null ? null : records.get(rid);
		if (rec == null || rec.uid != u.id) {
			return status(404);
		}
		if (r.body.length == 0) {
			return text(400, "image expected");
		}
		long id = nextId++;
		return text(202, String.valueOf(addFile(u, rec.id, true, id + ".jpg", r.body, id).id));
	}

	private Stored addFile(User u, long recordId, boolean img, String name, byte[] data, long id) {
		Stored f = new Stored();
		f.id = id;
		f.uid = u.id;
		f.recordId = recordId;
		f.img = img;
		f.name = name;
		f.data = data;
		files.put(f.id, f);
		return f;
	}

	private Reply getImage(User u, String id) {
		Stored f = id.matches("\\d+") ? files.get(Long.valueOf(id)) : null;
		return f == null || f.uid != u.id ? status(404) : bytes(200, contentType(f.name), f.data);
	}

	/** {imgPath}{userName}/{name}: the files of a user, by the name the restore lists. */
	private Reply userFile(String rest) {
		int slash = rest.lastIndexOf('/');
		User u = slash < 0 ? null : byEmail(rest.substring(0, slash));
		if (u != null) {
			for (Stored f : files.values()) {
				if (f.uid == u.id && f.name.equals(rest.substring(slash + 1))) {
					return bytes(200, contentType(f.name), f.data);
				}
			}
		}
		return status(404);
	}

	private Reply postSound(Req r) {
		String name = r.headers.getFirst("Content-Disposition");
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		if (name == null || !name.matches("[0-9a-fA-F]{32}\\.\\w{1,8}") || r.body.length == 0) {
			m.put("success", false);
			m.put("reason", "需要声音文件和它的名字(md5+扩展名)");
		} else {
			sounds.put(name, r.body);
			m.put("success", true);
			m.put("resource", r.base + ROOT + "/audios/" + name);
		}
		return json(200, m);
	}

	private Reply sound(String name) {
		byte[] b = sounds.get(name);
		if (b == null) {
			return status(404);
		}
		Reply rep = bytes(200, contentType(name), b);
		rep.ranged = true;
		return rep;
	}

	// ---- heights and weights

	private Reply measures(Req r, User u, boolean height) {
		if (is(r, "POST")) {
			Map<String, String> form = pairs(new String(r.body, UTF8), true);
			Measure me = addMeasure(u, height, form.get("recordTime") == null ? System.currentTimeMillis()
					: num(form.get("recordTime")), Double.parseDouble(form.get("value")));
			return text(202, String.valueOf(me.id));
		}
		if (!is(r, "GET")) {
			return status(405);
		}
		Long after = longOrNull(r.q.get("lastTime"));
		List<Object> list = new ArrayList<Object>();
		for (Measure me : sortedMeasures(u, height, after == null ? Long.MIN_VALUE : after + 1, Long.MAX_VALUE)) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", me.id);
			m.put("recordTime", me.time);
			m.put(height ? "height" : "weight", me.value);
			list.add(m);
		}
		return json(200, list);
	}

	private Reply measure(Req r, User u, boolean height, long id) {
		Measure me = measures.get(id);
		if (me == null || me.childId != u.childId || me.height != height) {
			return status(404);
		}
		if (is(r, "DELETE")) {
			measures.remove(id);
			return status(202);
		}
		if (!is(r, "PUT")) {
			return status(405);
		}
		Map<String, String> form = pairs(new String(r.body, UTF8), true);
		if (form.get("value") != null) {
			me.value = Double.parseDouble(form.get("value"));
		}
		if (form.get("recordTime") != null) {
			me.time = num(form.get("recordTime"));
		}
		return status(202);
	}

	private Measure addMeasure(User u, boolean height, long time, double value) {
		Measure me = new Measure();
		me.id = nextId++;
		me.childId = u.childId;
		me.height = height;
		me.time = time;
		me.value = value;
		measures.put(me.id, me);
		return me;
	}

	private List<Measure> sortedMeasures(User u, boolean height, long from, long to) {
		List<Measure> list = new ArrayList<Measure>();
		for (Measure me : measures.values()) {
			if (me.childId == u.childId && me.height == height && me.time >= from && me.time < to) {
				list.add(me);
			}
		}
		list.sort((a, b) -> Long.compare(b.time, a.time));
		return list;
	}

	// ---- backup and restore (b2r*)

	private Reply backup(Req r, User u, String[] s) {
		String what = s[s.length - 1];
		boolean measure = what.equals("b2rheight") || what.equals("b2rweight");
		boolean post = is(r, "POST");
		if (!post && !is(r, "GET")) {
			return status(405);
		}
		if (s.length != (measure ? 4 : 3)) {
			return status(404);
		}
		if (!s[1].equals(String.valueOf(u.id))) {
			return failure("查无此用户");
		}
		if (measure && !s[2].equals(String.valueOf(u.childId))) {
			return failure("查无此小孩");
		}
		long from = r.q.get("bTime") == null ? Long.MIN_VALUE : num(r.q.get("bTime"));
		long to = r.q.get("eTime") == null ? Long.MAX_VALUE : num(r.q.get("eTime"));
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("success", true);
		if (what.equals("b2rfile")) {
			return post ? backupFiles(r, u) : status(405);
		} else if (what.equals("b2rrecord") || what.equals("b2rmilestore")) {
			boolean marker = what.equals("b2rmilestore");
			if (post) {
				List<Object> ids = new ArrayList<Object>();
				for (Object o : list(Json.parse(new String(r.body, UTF8)))) {
					Map<String, Object> m = map(o);
					Rec rec = addRecord(u, num(m.get("recordTime")), str(m.get("content")));
					rec.marker = marker;
					if (marker) {
						rec.title = str(m.get("title"));
					} else {
						rec.seal = m.get("seal") == null ? 0 : num(m.get("seal"));
					}
					ids.add(pair("lID", m.get("lID"), "sID", rec.id));
				}
				res.put("resource", ids);
			} else {
				List<Object> list = new ArrayList<Object>();
				for (Rec rec : sortedRecords(u, marker, from, to)) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("recordId", rec.id);
					m.put("recordTime", rec.time);
					m.put("content", rec.content);
					if (marker) {
						m.put("title", rec.title);
					} else {
						m.put("seal", rec.seal);
					}
					for (boolean img : new boolean[] { true, false }) {
						List<Object> fl = new ArrayList<Object>();
						for (Stored f : filesOf(rec, img)) {
							fl.add(pair("id", f.id, "name", f.name));
						}
						m.put(img ? "imgs" : "auds", fl);
					}
					list.add(m);
				}
				res.put("resource", one("records", list));
			}
		} else if (measure) {
			boolean height = what.equals("b2rheight");
			List<Object> list = new ArrayList<Object>();
			if (post) {
				for (Object o : list(Json.parse(new String(r.body, UTF8)))) {
					Map<String, Object> m = map(o);
					Measure me = addMeasure(u, height, num(m.get("recordTime")), Double.parseDouble(String.valueOf(m.get("value"))));
					list.add(pair("lID", m.get("lID"), "sID", me.id));
				}
			} else {
				for (Measure me : sortedMeasures(u, height, from, to)) {
					Map<String, Object> m = pair("id", me.id, "recordTime", me.time);
					m.put("value", me.value);
					list.add(m);
				}
			}
			res.put("resource", list);
		} else {
			return status(404);
		}
		return json(200, res);
	}

	/** Multipart: one part per file named by its MD5, and "desc" {"md5":[{"lID","rID","ext","type"}]}. */
	private Reply backupFiles(Req r, User u) {
		Map<String, byte[]> parts = multipart(r);
		if (parts.get("desc") == null) {
			return failure("缺少desc");
		}
		List<Object> ok = new ArrayList<Object>(), failed = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : map(Json.parse(new String(parts.get("desc"), UTF8))).entrySet()) {
			byte[] data = parts.get(e.getKey());
			boolean intact = data != null && md5(data).equalsIgnoreCase(e.getKey());
			for (Object o : list(e.getValue())) {
				Map<String, Object> d = map(o);
				Rec rec = records.get(num(d.get("rID")));
				String ext = str(d.get("ext"));
				if (!intact || rec == null || rec.uid != u.id || !ext.matches("\\.\\w{1,8}")) {
					failed.add(pair("lID", d.get("lID"), "reason", !intact ? "文件缺失或不完整" : "记录或扩展名无效"));
				} else {
					Stored f = addFile(u, rec.id, "img".equals(d.get("type")), e.getKey().toLowerCase() + ext, data, nextId++);
					ok.add(pair("lID", d.get("lID"), "sID", f.id));
				}
			}
		}
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("success", true);
		res.put("sResource", ok);
		res.put("fResource", failed);
		return json(200, res);
	}

	private static Map<String, byte[]> multipart(Req r) {
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		String type = String.valueOf(r.headers.getFirst("Content-Type"));
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!bm.find()) {
			return parts;
		}
		byte[] b = r.body;
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') {
				break;
			}
			int next = indexOf(b, delim, start);
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(b, start, headEnd - start, StandardCharsets.ISO_8859_1);
			Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (nm.find() && !parts.containsKey(nm.group(1))) {
				parts.put(nm.group(1), Arrays.copyOfRange(b, headEnd + 4, next - 2));
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] b, byte[] x, int from) {
		outer: for (int i = from; i <= b.length - x.length; i++) {
			for (int j = 0; j < x.length; j++) {
				if (b[i + j] != x[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- comments and tasks

	private Reply comments(Req r, User u, long taskId) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		if (is(r, "POST")) {
			if (u == null) {
				return status(401);
			}
			Map<String, Object> m = map(Json.parse(new String(r.body, UTF8)));
			String content = str(m.get("content"));
			if (content == null || content.trim().isEmpty()) {
				return failure("评论内容不能为空");
			}
			Comment c = new Comment();
			c.taskId = taskId;
			c.content = content;
			c.star = m.get("starLevel") == null ? 0 : num(m.get("starLevel"));
			c.time = lastCommentTime = Math.max(System.currentTimeMillis(), lastCommentTime + 1);
			c.userName = u.email;
			comments.add(c);
			res.put("success", true);
			return json(200, res);
		}
		if (!is(r, "GET")) {
			return status(405);
		}
		Long before = longOrNull(r.q.get("bTime"));
		List<Object> list = new ArrayList<Object>();
		for (int i = comments.size() - 1; i >= 0 && list.size() < COMMENT_PAGE; i--) {
			Comment c = comments.get(i);
			if (c.taskId == taskId && (before == null || c.time < before)) {
				Map<String, Object> m = pair("content", c.content, "starLevel", c.star);
				m.put("cTime", c.time);
				m.put("userName", c.userName);
				list.add(m);
			}
		}
		res.put("success", true);
		res.put("resource", list);
		return json(200, res);
	}

	/** Tasks from data/tasks.json; today's list is computed from the child's age and data. */
	private Reply tasks(Req r, User u, String[] s) throws IOException {
		Map<String, Object> data = map(Json.parse(new String(shipped("tasks.json"), UTF8)));
		if (s.length == 3) {
			Map<String, Object> task = null;
			for (Object o : list(data.get("tasks"))) {
				if (String.valueOf(map(o).get("taskId")).equals(s[2])) {
					task = map(o);
				}
			}
			if (task == null) {
				return status(404);
			}
			if (is(r, "PUT")) {
				u.doneTasks.add(num(task.get("taskId")));
				return status(202);
			}
			if ("img".equals(r.q.get("type"))) {
				byte[] img = task.get("img") == null ? null : data(str(task.get("img")));
				return img == null ? status(404) : bytes(200, contentType(str(task.get("img"))), img);
			}
			return json(200, pair("taskId", task.get("taskId"), "content", task.get("content")));
		}
		if (s.length != 2 || !is(r, "GET")) {
			return status(404);
		}
		List<Object> all = new ArrayList<Object>(), today = new ArrayList<Object>();
		Object birthday = u.child.get("birthday");
		long ageDays = birthday == null ? -1 : (System.currentTimeMillis() - num(birthday)) / DAY;
		for (Object o : list(data.get("tasks"))) {
			Map<String, Object> t = new LinkedHashMap<String, Object>(map(o));
			t.remove("content");
			if (t.remove("img") != null) {
				t.put("has_img", 1);
			}
			all.add(t);
			if (ageDays >= num(t.get("beginDay")) && ageDays <= num(t.get("endDay")) && !u.doneTasks.contains(num(t.get("taskId")))) {
				today.add(t);
			}
		}
		String type = r.q.get("type");
		if (type != null && r.q.containsKey("all")) {
			List<Object> list = new ArrayList<Object>();
			for (Object t : all) {
				if (String.valueOf(map(t).get("topType")).equals(type)) {
					list.add(t);
				}
			}
			return json(200, list);
		}
		if (type != null) {
			Set<Long> types = new TreeSet<Long>();
			for (Object t : today) {
				types.add(num(map(t).get("topType")));
			}
			return json(200, new ArrayList<Object>(types));
		}
		long now = System.currentTimeMillis();
		List<Object> sys = new ArrayList<Object>();
		if (sortedMeasures(u, true, now - 30 * DAY, Long.MAX_VALUE).isEmpty()) {
			sys.add(one("topType", -2));
		}
		if (sortedMeasures(u, false, now - 30 * DAY, Long.MAX_VALUE).isEmpty()) {
			sys.add(one("topType", -3));
		}
		if (sortedRecords(u, false, now - 7 * DAY, Long.MAX_VALUE).isEmpty()) {
			sys.add(one("topType", -4));
		}
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		res.put("sys_tasks", sys);
		res.put("box_tasks", today);
		res.put("ad_tasks", data.get("ads"));
		return json(200, res);
	}

	// ---- shipped data: stories, garments, their files

	private Reply stories(Req r) throws IOException {
		Map<String, Object> m = map(Json.parse(new String(shipped("stories.json"), UTF8)));
		if (!String.valueOf(m.get("partner")).equals(r.q.get("partner"))) {
			return status(404);
		}
		for (Object o : list(m.get("list"))) {
			for (String k : new String[] { "story_pic_url", "story_mp3_url", "story_lyric_url" }) {
				map(o).put(k, r.base + MEDIA + map(o).get(k));
			}
		}
		return json(200, m);
	}

	private Reply garments(Req r) throws IOException {
		Map<String, Object> m = map(Json.parse(new String(shipped("garments.json"), UTF8)));
		for (Object o : list(m.get("list"))) {
			List<Object> urls = new ArrayList<Object>();
			for (Object name : list(map(o).get("pic_urls"))) {
				urls.add(r.base + MEDIA + name);
			}
			map(o).put("pic_urls", urls);
		}
		return json(200, m);
	}

	private Reply media(String name) throws IOException {
		byte[] b = name.endsWith(".json") ? null : data(name);
		if (b == null) {
			return status(404);
		}
		Reply rep = bytes(200, contentType(name), b);
		rep.ranged = true;
		return rep;
	}

	private static byte[] shipped(String name) throws IOException {
		byte[] b = data(name);
		if (b == null) {
			throw new IOException("data file missing: " + name);
		}
		return b;
	}

	/** A shipped file: from the class path (backend/data/) or the directory -Dbackend.data (default stubs/backend/data). */
	static byte[] data(String name) throws IOException {
		if (!name.matches("\\w[\\w.-]*")) {
			return null;
		}
		try (InputStream in = BackendServer.class.getResourceAsStream("data/" + name)) {
			if (in != null) {
				return in.readAllBytes();
			}
		}
		File f = new File(System.getProperty("backend.data", "stubs/backend/data"), name);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	// ---- helpers

	private User byToken(String token) {
		for (User u : users.values()) {
			if (u.token.equals(token)) {
				return u;
			}
		}
		return null;
	}

	private User byEmail(String email) {
		for (User u : users.values()) {
			if (u.email.equals(email)) {
				return u;
			}
		}
		return null;
	}

	private static String userUri(Req r, User u) {
		return r.base + ROOT + "/filter/users/" + u.id + "?tocken=" + u.token;
	}

	private String newToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return hex(b);
	}

	private static boolean is(Req r, String method) {
		return r.method.equals(method);
	}

	/** Query (raw, '+' kept: the app does not encode) or form body (URL-encoded) pairs. */
	private static Map<String, String> pairs(String s, boolean form) {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null && !s.isEmpty()) {
			for (String p : s.split("&")) {
				int eq = p.indexOf('=');
				String k = eq < 0 ? p : p.substring(0, eq), v = eq < 0 ? "" : p.substring(eq + 1);
				try {
					m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(form ? v : v.replace("+", "%2B"), "UTF-8"));
				} catch (Exception e) {
					m.put(k, v);
				}
			}
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return (List<Object>) o;
	}

	private static long num(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : (long) Double.parseDouble(String.valueOf(o));
	}

	private static Long longOrNull(String s) {
		return s != null && s.matches("-?\\d+") ? Long.valueOf(s) : null;
	}

	private static String str(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	private static Map<String, Object> one(String k, Object v) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(k, v);
		return m;
	}

	private static Map<String, Object> pair(String k1, Object v1, String k2, Object v2) {
		Map<String, Object> m = one(k1, v1);
		m.put(k2, v2);
		return m;
	}

	private static Reply failure(String reason) {
		return json(200, pair("success", false, "reason", reason));
	}

	private static Reply bytes(int code, String type, byte[] body) {
		Reply rep = new Reply();
		rep.code = code;
		rep.type = type;
		rep.body = body;
		return rep;
	}

	private static Reply status(int code) {
		return bytes(code, null, null);
	}

	private static Reply text(int code, String s) {
		return bytes(code, "text/plain; charset=UTF-8", s.getBytes(UTF8));
	}

	private static Reply json(int code, Object o) {
		return bytes(code, "application/json; charset=UTF-8", Json.write(o).getBytes(UTF8));
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "mp3": return "audio/mpeg";
		case "amr": return "audio/amr";
		case "lrc": return "text/plain; charset=GBK";
		default: return "application/octet-stream";
		}
	}

	static String md5(String s) {
		return md5(s.getBytes(UTF8));
	}

	static String md5(byte[] b) {
		return digest("MD5", b);
	}

	/** The hash cn.talsarel.utils.CipherUtil.generatePassword makes: SHA-256 of the UTF-8 text, lower-case hex. */
	static String sha256(String s) {
		return digest("SHA-256", s.getBytes(UTF8));
	}

	private static String digest(String algorithm, byte[] b) {
		try {
			return hex(MessageDigest.getInstance(algorithm).digest(b));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
