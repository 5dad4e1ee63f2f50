// Stands in for the app's comics backend and the Tencent/Sina Weibo APIs, which can't be had here.
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
	private static final int[] EXP = { 1, 2, 2 }, SCORE = { 1, 3, -1 };
	private static final String[] ALREADY = { "已经喜欢过了", "已经送过鲜花了", "已经扔过鸡蛋了" };
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
	private final List<JSONObject> comics = new ArrayList<>(), comments = new ArrayList<>(), likes = new ArrayList<>(),
			follows = new ArrayList<>(), msgs = new ArrayList<>(), dts = new ArrayList<>(), posts = new ArrayList<>();
	private final List<JSONObject> binds, boards, topics, albums, tqqAccounts, sinaUsers, tqqPosts = new ArrayList<>();
	private final JSONArray tqqIdols, sinaPairs;
	private final Map<Integer, byte[]> voices = new HashMap<>();

	private static class Refused extends Exception {
		Refused(String msg) {
			super(msg);
		}
	}

	private StubServer(int port) throws Exception {
		// All data lives in memory, read fresh from stubs/data.json on each start and dropped on
		// stop, so a new server comes back with the seed and none of the changes made through it,
		// unlike the backend and the Weibos it stands for, which keep what they are sent.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), UTF_8));
		binds = list(seed.getJSONArray("binds"));
		boards = list(seed.getJSONArray("boards"));
		topics = list(seed.getJSONArray("topics"));
		albums = list(seed.getJSONArray("albums"));
		tqqAccounts = list(seed.getJSONObject("tqq").getJSONArray("accounts"));
		tqqIdols = seed.getJSONObject("tqq").getJSONArray("idols");
		sinaUsers = list(seed.getJSONObject("sina").getJSONArray("users"));
		sinaPairs = seed.getJSONObject("sina").getJSONArray("bilateral");
		for (JSONObject u : list(seed.getJSONArray("users")))
			joined(u);
		for (JSONObject c : list(seed.getJSONArray("comics"))) {
			comics.add(c);
			dt(c.getInt("uid"), 1011, c.getInt("id"), 0, c.getInt("datetime"));
			if (!c.getString("wbid").isEmpty())
				tqqPosts.add(new JSONObject().put("id", c.getString("wbid")));
		}
		for (JSONObject c : list(seed.getJSONArray("comments"))) {
			commented(c);
			if (c.getInt("type") == 1)
				voices.put(c.getInt("id"), silence(c.getInt("last")));
		}
		for (JSONObject l : list(seed.getJSONArray("likes")))
			attituded(l);
		for (JSONObject f : list(seed.getJSONArray("follows")))
			followed(f);
		for (JSONObject r : list(seed.getJSONArray("recommended")))
			note(r.getInt("uid"), 1001, 1, 0, r.getInt("tid"), r.getInt("datetime"));
		for (List<JSONObject> l : List.of(dts, msgs)) {
			l.sort(Comparator.comparingInt(o -> o.optInt("datetime")));
			for (int i = 0; i < l.size(); i++)
				l.get(i).put("id", i + 1);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		http.start();
	}

	public static StubServer start(int port) throws Exception {
		System.setProperty("java.awt.headless", "true");
		return new StubServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public synchronized List<JSONObject> posts() {
		return new ArrayList<>(posts);
	}

	public synchronized List<JSONObject> likes() {
		return new ArrayList<>(likes);
	}

	/** Test set-up: a new user (fields as in the seed) who follows the user to. */
	public synchronized void addFan(JSONObject u, int to) throws Exception {
		joined(u);
		followed(new JSONObject().put("from", u.getInt("id")).put("to", to).put("datetime", u.getInt("joined")));
	}

	// ---- HTTP

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
		byte[] out;
		try {
			// Any name under /pic/ gets a 240 by 180 image of one colour picked from the name's
			// hash, so a picture is never missing here, whereas a server of stored images answers
			// only for files it has.
			if (path.startsWith("/pic/")) {
				out = png(path.substring(5));
				type = "image/png";
			} else if (path.startsWith("/voice/")) {
				synchronized (this) {
					out = voices.get(Integer.parseInt(path.substring(7, path.indexOf('.'))));
				}
				type = "audio/mpeg";
			} else {
				Map<String, byte[]> form = form(ex);
				synchronized (this) {
					out = (path.equals("/api") ? api(form) : weibo(path, form)).toString().getBytes(UTF_8);
				}
			}
		} catch (Exception e) {
			// A request that throws, such as one with a missing or non-numeric count, page,
			// startindex or reqnum, gets an empty 404 here instead of the JSON error body the
			// Weibo APIs send.
			e.printStackTrace();
			out = null;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
		try (OutputStream o = ex.getResponseBody()) {
			if (out != null)
				o.write(out);
		}
	}

	/** A url-encoded or multipart/form-data body as field name → bytes. */
	private static Map<String, byte[]> form(HttpExchange ex) throws IOException {
		Map<String, byte[]> m = new HashMap<>();
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (ct.startsWith("multipart/form-data")) {
			String s = new String(body, ISO_8859_1);
			for (String part : s.split(Pattern.quote("--" + ct.substring(ct.indexOf("boundary=") + 9)))) {
				int h = part.indexOf("\r\n\r\n"), n = part.indexOf("name=\"");
				if (h > 0 && n > 0 && n < h)
					m.put(part.substring(n + 6, part.indexOf('"', n + 6)), part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1));
			}
		} else {
			for (String kv : new String(body, UTF_8).split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8).getBytes(UTF_8));
			}
		}
		return m;
	}

	private static String str(Map<String, byte[]> f, String k) {
		return f.containsKey(k) ? new String(f.get(k), UTF_8) : "";
	}

	/** A solid colour derived from the name. */
	private static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.45f, 0.9f);
		for (int y = 0; y < 180; y++)
			for (int x = 0; x < 240; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	/** Silent MP3 frames (MPEG-1 layer III, 128 kbit/s, 44.1 kHz) lasting about ms. */
	private static byte[] silence(int ms) {
		byte[] b = new byte[417 * Math.max(1, ms / 26)];
		for (int i = 0; i < b.length; i += 417) {
			b[i] = (byte) 0xff;
			b[i + 1] = (byte) 0xfb;
			b[i + 2] = (byte) 0x90;
			b[i + 3] = 0x64;
		}
		return b;
	}

	// ---- small helpers

	private static List<JSONObject> list(JSONArray a) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	/** The entries whose fields equal the given values: key, value, key, value… */
	private static List<JSONObject> where(List<JSONObject> l, Object... kv) {
		List<JSONObject> r = new ArrayList<>();
		next: for (JSONObject o : l) {
			for (int i = 0; i < kv.length; i += 2)
				if (!String.valueOf(o.opt((String) kv[i])).equals(String.valueOf(kv[i + 1])))
					continue next;
			r.add(o);
		}
		return r;
	}

	private static JSONObject find(List<JSONObject> l, Object... kv) {
		List<JSONObject> r = where(l, kv);
		return r.isEmpty() ? null : r.get(0);
	}

	private static List<JSONObject> newest(List<JSONObject> l, String key) {
		List<JSONObject> r = new ArrayList<>(l);
		r.sort(Comparator.comparingInt(o -> -o.optInt(key)));
		return r;
	}

	/** Of a newest-first list: direction 0 the first limit, 2 those below offset, 1 those above it. */
	private static List<JSONObject> page(List<JSONObject> l, JSONObject d, String key) {
		int off = d.optInt("offset"), dir = d.optInt("direction");
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject o : l)
			if (r.size() < d.optInt("limit", 10) && !(dir == 2 && o.optInt(key) >= off) && !(dir == 1 && o.optInt(key) <= off))
				r.add(o);
		return r;
	}

	private static List<JSONObject> first(List<JSONObject> l, int n) {
		return l.subList(0, Math.min(n, l.size()));
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private static int nextId(List<JSONObject> l) {
		int m = 0;
		for (JSONObject o : l)
			m = Math.max(m, o.optInt("id"));
		return m + 1;
	}

	private static JSONObject ok(Object data) throws Exception {
		return new JSONObject().put("ret", 0).put("data", data);
	}

	private static JSONObject fail(int ret, String msg) throws Exception {
		return new JSONObject().put("ret", ret).put("msg", msg);
	}

	private String pic(String name) {
		return name.startsWith("http") ? name : url() + "/pic/" + name + ".png";
	}

	private JSONObject comic(int id) throws Refused {
		JSONObject c = find(comics, "id", id);
		if (c == null)
			throw new Refused("漫画不存在");
		return c;
	}

	private JSONObject userOf(int id) throws Refused {
		JSONObject u = users.get(id);
		if (u == null)
			throw new Refused("用户不存在");
		return u;
	}

	private static JSONObject must(JSONObject me) throws Refused {
		if (me == null)
			throw new Refused("请先登录");
		return me;
	}

	private static void add(JSONObject u, String k, int n) throws Exception {
		u.put(k, Math.max(0, u.optInt(k) + n));
	}

	// ---- state changes, shared by the seed and the ports

	private void dt(int uid, int type, int tid, int cid, int time) throws Exception {
		dts.add(new JSONObject().put("id", nextId(dts)).put("uid", uid).put("type", type).put("tid", tid).put("cid", cid).put("datetime", time));
	}

	/** A message to uid; sub is the content's own type (reply, recommendation, welcome). */
	private void note(int uid, int type, int sub, int from, int tid, int time) throws Exception {
		if (uid != from)
			msgs.add(new JSONObject().put("id", nextId(msgs)).put("uid", uid).put("type", type).put("sub", sub).put("from", from)
					.put("tid", tid).put("datetime", time));
	}

	private void joined(JSONObject u) throws Exception {
		users.put(u.getInt("id"), u);
		dt(u.getInt("id"), 1001, 0, 0, u.getInt("joined"));
		note(u.getInt("id"), 1001, 2, 0, 0, u.getInt("joined"));
	}

	private void commented(JSONObject c) throws Exception {
		comments.add(c);
		int uid = c.getInt("uid"), tid = c.getInt("tid"), author = comic(tid).getInt("uid"), time = c.getInt("datetime");
		dt(uid, 1013, tid, c.getInt("id"), time);
		note(author, 1011, 0, uid, tid, time);
		JSONObject p = find(comments, "id", c.optInt("pid"));
		if (p != null && p.getInt("uid") != author)
			note(p.getInt("uid"), 1011, 1, uid, tid, time);
		add(users.get(uid), "exp", 3);
	}

	private void attituded(JSONObject l) throws Exception {
		likes.add(l);
		int uid = l.getInt("uid"), tid = l.getInt("tid"), type = l.getInt("type"), author = comic(tid).getInt("uid");
		if (type == 0)
			dt(uid, 1012, tid, 0, l.getInt("datetime"));
		if (type < 2)
			note(author, type == 0 ? 1012 : 1013, 0, uid, tid, l.getInt("datetime"));
		add(users.get(uid), "exp", EXP[type]);
		add(users.get(author), "score", SCORE[type]);
	}

	private void followed(JSONObject f) throws Exception {
		follows.add(f);
		note(f.getInt("to"), 1021, 0, f.getInt("from"), 0, f.getInt("datetime"));
	}

	// ---- answer objects

	private JSONObject user(JSONObject u) throws Exception {
		int id = u.getInt("id"), exp = u.optInt("exp"), lv = exp / 100 + 1;
		return new JSONObject().put("id", id).put("nickname", u.getString("nickname")).put("photo", pic(u.getString("photo")))
				.put("info", u.optString("info")).put("sex", u.optInt("sex")).put("birthday", u.optString("birthday"))
				.put("exp", exp).put("nextexp", lv * 100).put("lv", lv).put("score", u.optInt("score"))
				.put("fans", where(follows, "to", id).size()).put("follows", where(follows, "from", id).size())
				.put("favs", where(likes, "uid", id, "type", 0).size()).put("tmp", u.optString("tmp", "0"));
	}

	private JSONArray users(List<JSONObject> l) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject u : l)
			a.put(user(u));
		return a;
	}

	private JSONObject comment(JSONObject c) throws Exception {
		int id = c.getInt("id"), type = c.getInt("type");
		JSONObject o = new JSONObject().put("id", id).put("offset", id).put("tid", c.getInt("tid")).put("pid", c.optInt("pid"))
				.put("type", type).put("txt", c.optString("txt")).put("last", c.optInt("last")).put("datetime", c.getInt("datetime"))
				.put("url", type == 1 ? url() + "/voice/" + id + ".mp3" : "");
		JSONObject p = find(comments, "id", c.optInt("pid"));
		if (p != null)
			o.put("pauthor", user(users.get(p.getInt("uid"))));
		return new JSONObject().put("comment", o).put("author", user(users.get(c.getInt("uid"))));
	}

	private JSONObject manhua(JSONObject c, JSONObject me) throws Exception {
		int id = c.getInt("id");
		JSONArray short3 = new JSONArray();
		for (JSONObject cm : first(newest(where(comments, "tid", id), "id"), 3))
			short3.put(comment(cm));
		return new JSONObject().put("id", id).put("uid", c.getInt("uid")).put("title", c.getString("title"))
				.put("descrip", c.getString("descrip")).put("largepicurl", pic(c.getString("pic"))).put("tabnum", c.getInt("tabnum"))
				.put("datetime", c.getInt("datetime")).put("wbid", c.getString("wbid")).put("comments", where(comments, "tid", id).size())
				.put("favs", where(likes, "tid", id, "type", 0).size()).put("flowers", where(likes, "tid", id, "type", 1).size())
				.put("eggs", where(likes, "tid", id, "type", 2).size()).put("commentlist", short3)
				.put("haslike", me != null && find(likes, "tid", id, "type", 0, "uid", me.getInt("id")) != null ? 1 : 0);
	}

	/** A list entry: {offset, manhua, author}. */
	private JSONObject item(JSONObject c, JSONObject me) throws Exception {
		return new JSONObject().put("offset", c.getInt("id")).put("manhua", manhua(c, me)).put("author", user(users.get(c.getInt("uid"))));
	}

	private JSONArray items(List<JSONObject> l, JSONObject me) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject c : l)
			a.put(item(c, me));
		return a;
	}

	private List<JSONObject> comicsOf(JSONArray ids) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < ids.length(); i++)
			l.add(comic(ids.getInt(i)));
		return l;
	}

	private JSONObject topic(JSONObject t) throws Exception {
		int cnum = 0;
		for (JSONObject c : comicsOf(t.getJSONArray("comics")))
			cnum += where(comments, "tid", c.getInt("id")).size();
		return new JSONObject().put("id", t.getInt("id")).put("offset", t.getInt("id")).put("title", t.getString("title"))
				.put("pic", pic(t.getString("pic"))).put("cnum", String.valueOf(cnum));
	}

	private JSONArray topics(List<JSONObject> l) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject t : l)
			a.put(topic(t));
		return a;
	}

	private JSONObject msg(JSONObject m) throws Exception {
		JSONObject c = new JSONObject().put("type", m.getInt("sub")), from = users.get(m.getInt("from"));
		if (from != null)
			c.put("uid", from.getInt("id")).put("nickname", from.getString("nickname")).put("photo", pic(from.getString("photo")));
		if (m.getInt("type") == 1021)
			c.put("follower", m.getInt("from"));
		JSONObject p = find(comics, "id", m.getInt("tid"));
		if (p != null)
			c.put("picid", p.getInt("id")).put("ptitle", p.getString("title")).put("ppic", pic(p.getString("pic")));
		return new JSONObject().put("id", m.getInt("id")).put("type", m.getInt("type")).put("datetime", m.getInt("datetime"))
				.put("content", c.toString());
	}

	/** content: {ptitle, ppic, pid} of the comic (ppic relative to the site root), and the comment's fields. */
	private JSONObject dtRow(JSONObject d) throws Exception {
		JSONObject c = new JSONObject(), p = find(comics, "id", d.getInt("tid")), cm = find(comments, "id", d.getInt("cid"));
		if (p != null)
			c.put("pid", p.getInt("id")).put("ptitle", p.getString("title")).put("ppic", "pic/" + p.getString("pic") + ".png");
		if (cm != null) {
			JSONObject o = comment(cm).getJSONObject("comment");
			c.put("type", o.getInt("type")).put("content", o.getString("txt")).put("last", o.getInt("last")).put("url", o.getString("url"));
		}
		return new JSONObject().put("id", d.getInt("id")).put("uid", d.getInt("uid")).put("type", d.getInt("type"))
				.put("datetime", d.getInt("datetime")).put("content", c.toString());
	}

	// ---- the comics backend: POST /api json={port, data, attach}

	private JSONObject api(Map<String, byte[]> form) throws Exception {
		JSONObject req = new JSONObject(str(form, "json")), d = req.optJSONObject("data"), a = req.optJSONObject("attach");
		d = d == null ? new JSONObject() : d;
		JSONObject u = a == null ? null : users.get(a.optInt("uid"));
		JSONObject me = u != null && u.getString("loginhash").equals(a.optString("loginhash")) ? u : null;
		try {
			switch (req.optString("port")) {
			case "auth/login": return login(d, me);
			case "find/all": return findAll(d, me);
			case "detail/info": return ok(item(comic(d.optInt("tid")), me));
			case "detail/commentlist": return commentList(d);
			case "detail/comment": return comment(d, must(me), form);
			case "detail/attitude": return attitude(d, must(me));
			case "detail/unlike": return unlike(d, must(me));
			case "zhuti/rec": return ok(topics(first(where(topics, "rec", true), d.optInt("limit", 3))));
			case "zhuti/normal": return ok(topics(page(newest(topics, "id"), d, "id")));
			case "zhuti/info": return zhutiInfo(d, me);
			case "zhuti/manhualist": return zhutiManhuaList(d, me);
			case "jingxuan/downlist": return downList(d, me);
			case "user/info": return ok(user(userOf(d.optInt("uid"))));
			case "user/dt": return userDt(d);
			case "user/comic": return ok(new JSONObject().put("list", items(page(newest(where(comics, "uid", userOf(d.optInt("uid")).getInt("id")), "id"), d, "id"), me)));
			case "user/likeComic": return likeComic(d, me);
			case "user/fans": return friends(d, "to", "from");
			case "user/follows": return friends(d, "from", "to");
			case "user/rec": return userRec(must(me));
			case "user/search": return search(d);
			case "user/follow": return follow(d, must(me));
			case "user/unfollow": return unfollow(d, must(me));
			case "user/getUid": return getUid(d);
			case "user/msg": return userMsg(d, must(me));
			case "user/msgcount": return msgCount(d, must(me));
			case "user/boards": return userBoards(d);
			case "user/updateInfo": return updateInfo(d, must(me));
			case "board/defaultBoard": return boardList(d, 0, me);
			case "board/picList": return boardList(d, d.optInt("cid"), me);
			case "rank/score": return rank(must(me), "score");
			case "rank/exp": return rank(must(me), "exp");
			case "rank/flowers": return rank(must(me), "flowers");
			default: return fail(404, "未知接口");
			}
		} catch (Exception e) {
			if (!(e instanceof Refused))
				e.printStackTrace();
			return fail(e instanceof Refused ? 1 : 500, String.valueOf(e.getMessage()));
		}
	}

	/** data {type 0 Tencent Weibo, 1 Sina Weibo, 2 QQ, userinfo: {id, nickname, photo, token}}. */
	private JSONObject login(JSONObject d, JSONObject me) throws Exception {
		int type = d.getInt("type");
		JSONObject info = new JSONObject(d.getString("userinfo")), b = find(binds, "type", type, "pid", info.getString("id")), u;
		if (me != null || b == null) {
			u = me;
			if (u == null) {
				u = new JSONObject().put("id", Math.max(1001, users.keySet().stream().max(Integer::compare).orElse(0) + 1))
						.put("nickname", info.getString("nickname")).put("photo", info.getString("photo")).put("exp", 0).put("score", 0)
						.put("tmp", "0").put("loginhash", UUID.randomUUID().toString().replace("-", "")).put("joined", now());
				joined(u);
			}
			binds.remove(b);
			binds.add(new JSONObject().put("type", type).put("pid", info.getString("id")).put("uid", u.getInt("id")));
		} else
			u = users.get(b.getInt("uid"));
		return ok(user(u).put("uid", u.getInt("id")).put("loginhash", u.getString("loginhash")));
	}

	/** direction 0 with a timestamp: only the comics newer than it. */
	private JSONObject findAll(JSONObject d, JSONObject me) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject c : newest(comics, "id"))
			if (d.optInt("direction") != 0 || c.getInt("datetime") > d.optInt("timestamp"))
				l.add(c);
		return ok(items(page(l, d, "id"), me));
	}

	private JSONObject commentList(JSONObject d) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject c : page(newest(where(comments, "tid", comic(d.optInt("tid")).getInt("id")), "id"), d, "id"))
			a.put(comment(c));
		return ok(new JSONObject().put("commentlist", a));
	}

	/** type 0 text (content), 1 voice: the file part named by data.filename, last in ms. */
	private JSONObject comment(JSONObject d, JSONObject me, Map<String, byte[]> form) throws Exception {
		int tid = comic(d.optInt("tid")).getInt("id"), type = d.optInt("type");
		byte[] file = form.get(d.optString("filename", "comment"));
		if (type == 1 && file == null)
			return fail(2, "语音上传失败");
		JSONObject c = new JSONObject().put("id", nextId(comments)).put("tid", tid).put("uid", me.getInt("id")).put("pid", d.optInt("pid"))
				.put("type", type).put("txt", d.optString("content")).put("last", d.optInt("last")).put("datetime", now());
		if (type == 1)
			voices.put(c.getInt("id"), file);
		commented(c);
		return ok(comment(c).getJSONObject("comment").put("exp", 3));
	}

	/** type 0 like, 1 flower, 2 egg; each once per user and comic. */
	private JSONObject attitude(JSONObject d, JSONObject me) throws Exception {
		int tid = comic(d.optInt("tid")).getInt("id"), type = d.optInt("type");
		if (type < 0 || type > 2)
			return fail(2, "参数错误");
		if (find(likes, "uid", me.getInt("id"), "tid", tid, "type", type) != null)
			return fail(3, ALREADY[type]);
		attituded(new JSONObject().put("uid", me.getInt("id")).put("tid", tid).put("type", type).put("datetime", now()).put("sync", d.optInt("sync")));
		return ok(new JSONObject().put("exp", EXP[type]));
	}

	private JSONObject unlike(JSONObject d, JSONObject me) throws Exception {
		int tid = comic(d.optInt("tid")).getInt("id"), uid = me.getInt("id");
		JSONObject l = find(likes, "uid", uid, "tid", tid, "type", 0);
		if (l == null)
			return fail(3, "还没有喜欢过");
		likes.remove(l);
		dts.removeAll(where(dts, "uid", uid, "type", 1012, "tid", tid));
		return ok(manhua(comic(tid), me));
	}

	private JSONObject zhutiInfo(JSONObject d, JSONObject me) throws Exception {
		JSONObject t = find(topics, "id", d.optInt("id"));
		if (t == null)
			return fail(2, "主题不存在");
		return ok(topic(t).put("recmanhua", item(comic(t.getInt("recmanhua")), me)));
	}

	private JSONObject zhutiManhuaList(JSONObject d, JSONObject me) throws Exception {
		JSONObject t = find(topics, "id", d.optInt("id"));
		if (t == null)
			return fail(2, "主题不存在");
		return ok(new JSONObject().put("manhualist", items(page(newest(comicsOf(t.getJSONArray("comics")), "id"), d, "id"), me)));
	}

	/** Featured albums: {offset, title, size, pic, piclist: [{picurl, tabnum, manhua, author}]}. */
	private JSONObject downList(JSONObject d, JSONObject me) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject al : page(newest(albums, "id"), d, "id")) {
			JSONArray pics = new JSONArray();
			for (JSONObject c : comicsOf(al.getJSONArray("comics"))) {
				JSONObject it = item(c, me);
				pics.put(it.put("picurl", pic(c.getString("pic"))).put("tabnum", c.getInt("tabnum")));
			}
			a.put(new JSONObject().put("id", al.getInt("id")).put("offset", al.getInt("id")).put("title", al.getString("title"))
					.put("size", pics.length() + "张").put("pic", pics.getJSONObject(0).getString("picurl")).put("piclist", pics));
		}
		return ok(a);
	}

	private JSONObject userDt(JSONObject d) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject r : page(newest(where(dts, "uid", userOf(d.optInt("uid")).getInt("id")), "id"), d, "id"))
			a.put(dtRow(r));
		return ok(a);
	}

	private JSONObject likeComic(JSONObject d, JSONObject me) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject k : where(likes, "uid", userOf(d.optInt("uid")).getInt("id"), "type", 0))
			l.add(comic(k.getInt("tid")));
		return ok(new JSONObject().put("list", items(page(newest(l, "id"), d, "id"), me)));
	}

	/** Fans (key "to") or follows (key "from"), newest first; offset is a row index and the answer's offset the next one. */
	private JSONObject friends(JSONObject d, String key, String other) throws Exception {
		List<JSONObject> l = newest(where(follows, key, userOf(d.optInt("uid")).getInt("id")), "datetime");
		int from = Math.min(d.optInt("direction") == 2 ? d.optInt("offset") : 0, l.size()), to = Math.min(l.size(), from + d.optInt("limit", 10));
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject f : l.subList(from, to))
			r.add(users.get(f.getInt(other)));
		return ok(new JSONObject().put("list", users(r)).put("offset", to));
	}

	/** Users that me doesn't follow yet, highest score first. */
	private JSONObject userRec(JSONObject me) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject u : users.values())
			if (u != me && find(follows, "from", me.getInt("id"), "to", u.getInt("id")) == null)
				l.add(u);
		return ok(users(first(newest(l, "score"), 10)));
	}

	private JSONObject search(JSONObject d) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject u : users.values())
			if (!d.optString("keyword").isEmpty() && u.getString("nickname").contains(d.optString("keyword")))
				l.add(u);
		return ok(new JSONObject().put("list", users(l)));
	}

	private JSONObject follow(JSONObject d, JSONObject me) throws Exception {
		JSONObject t = userOf(d.optInt("uid"));
		if (t == me || find(follows, "from", me.getInt("id"), "to", t.getInt("id")) != null)
			return fail(2, t == me ? "不能关注自己" : "已经关注过了");
		followed(new JSONObject().put("from", me.getInt("id")).put("to", t.getInt("id")).put("datetime", now()));
		return ok(user(t));
	}

	private JSONObject unfollow(JSONObject d, JSONObject me) throws Exception {
		JSONObject t = userOf(d.optInt("uid")), f = find(follows, "from", me.getInt("id"), "to", t.getInt("id"));
		if (f == null)
			return fail(2, "还没有关注");
		follows.remove(f);
		return ok(user(t));
	}

	/** type 1 Tencent Weibo, 2 Sina Weibo; id: platform ids joined by commas → {platform id: uid} of those bound. */
	private JSONObject getUid(JSONObject d) throws Exception {
		JSONObject r = new JSONObject();
		for (String id : d.optString("id").split(","))
			if (!id.isEmpty() && find(binds, "type", d.optInt("type") - 1, "pid", id) != null)
				r.put(id, find(binds, "type", d.optInt("type") - 1, "pid", id).getInt("uid"));
		return ok(r);
	}

	/** type 0 all, else that type (1012 also holds flowers, 1013). */
	private JSONObject userMsg(JSONObject d, JSONObject me) throws Exception {
		int type = d.optInt("type");
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject m : where(msgs, "uid", me.getInt("id")))
			if (type == 0 || m.getInt("type") == type || (type == 1012 && m.getInt("type") == 1013))
				l.add(m);
		JSONArray a = new JSONArray();
		for (JSONObject m : page(newest(l, "id"), d, "id"))
			a.put(msg(m));
		return ok(a);
	}

	/** Unread: newer than data.datetime. count {"0": all, and per type; 1012 also counts flowers}. */
	private JSONObject msgCount(JSONObject d, JSONObject me) throws Exception {
		JSONObject count = new JSONObject();
		for (int t : new int[] { 0, 1001, 1011, 1012, 1013, 1021 })
			count.put(String.valueOf(t), 0);
		for (JSONObject m : where(msgs, "uid", me.getInt("id")))
			if (m.getInt("datetime") > d.optInt("datetime"))
				for (String k : new String[] { "0", String.valueOf(m.getInt("type")), m.getInt("type") == 1013 ? "1012" : "" })
					if (count.has(k))
						count.put(k, count.getInt(k) + 1);
		return ok(new JSONObject().put("count", count));
	}

	/** The default album (id 0, the comics in no album) and the user's albums: {id, title, count, pic}. */
	private JSONObject userBoards(JSONObject d) throws Exception {
		int uid = userOf(d.optInt("uid")).getInt("id");
		List<JSONObject> bs = new ArrayList<>();
		bs.add(new JSONObject().put("id", 0).put("name", "默认画册"));
		bs.addAll(where(boards, "uid", uid));
		JSONArray a = new JSONArray();
		for (JSONObject b : bs) {
			List<JSONObject> cs = newest(where(comics, "uid", uid, "board", b.getInt("id")), "id");
			a.put(new JSONObject().put("id", b.getInt("id")).put("title", b.getString("name")).put("count", cs.size())
					.put("pic", cs.isEmpty() ? "" : pic(cs.get(0).getString("pic"))));
		}
		return ok(new JSONObject().put("list", a));
	}

	/** Entries carry "ce": {id, name} of the album. */
	private JSONObject boardList(JSONObject d, int cid, JSONObject me) throws Exception {
		int uid = userOf(d.optInt("uid")).getInt("id");
		JSONObject b = cid == 0 ? new JSONObject().put("id", 0).put("name", "默认画册") : find(boards, "id", cid, "uid", uid);
		if (b == null)
			return fail(2, "画册不存在");
		JSONArray a = items(page(newest(where(comics, "uid", uid, "board", cid), "id"), d, "id"), me);
		for (int i = 0; i < a.length(); i++)
			a.getJSONObject(i).put("ce", new JSONObject().put("id", cid).put("name", b.getString("name")));
		return ok(new JSONObject().put("list", a));
	}

	/** Fields tmp (the cover a1..a12 as its index "0".."11"), nickname, info, sex, birthday, those present. */
	private JSONObject updateInfo(JSONObject d, JSONObject me) throws Exception {
		for (String k : new String[] { "tmp", "nickname", "info", "birthday" })
			if (d.has(k))
				me.put(k, d.getString(k));
		if (d.has("sex"))
			me.put("sex", d.getInt("sex"));
		return ok(user(me));
	}

	/** rank: the top 20 by key with uid and the value; urank: me's value and place (idx, from 1). */
	private JSONObject rank(JSONObject me, String key) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject u : users.values()) {
			int flowers = 0;
			for (JSONObject c : where(comics, "uid", u.getInt("id")))
				flowers += where(likes, "tid", c.getInt("id"), "type", 1).size();
			l.add(user(u).put("uid", u.getInt("id")).put("flowers", flowers));
		}
		l = newest(l, key);
		JSONObject mine = find(l, "uid", me.getInt("id"));
		return ok(new JSONObject().put("rank", new JSONArray(first(l, 20)))
				.put("urank", new JSONObject().put(key, mine.getInt(key)).put("idx", l.indexOf(mine) + 1)));
	}

	// ---- the two Weibos' friend and post calls (form posts; the owner is found by the access token "<id>_token")

	private JSONObject weibo(String path, Map<String, byte[]> f) throws Exception {
		// The owner is read off the token text alone, so any listed account can be used by sending
		// its id followed by _token, with no OAuth step; the real Weibos accept only tokens they
		// issued.
		String tok = str(f, "access_token"), owner = tok.endsWith("_token") ? tok.substring(0, tok.length() - 6) : "";
		if (path.startsWith("/tqq/")) {
			if (find(tqqAccounts, "openid", owner) == null)
				return new JSONObject().put("ret", 3).put("errcode", 36).put("msg", "access_token无效");
			if (path.startsWith("/tqq/friends/"))
				return tqqFriends(owner, path.contains("fans"), f);
			if (path.endsWith("/re_add") && find(tqqPosts, "id", str(f, "reid")) == null)
				return new JSONObject().put("ret", 4).put("errcode", 20).put("msg", "原微博不存在");
			// Every other Tencent path is treated as a post, whatever the endpoint: the form is
			// recorded with a new id and nothing is published, so the post can be seen only
			// through posts().
			JSONObject p = post("tqq", path, owner, f);
			tqqPosts.add(p);
			return new JSONObject().put("ret", 0).put("errcode", 0).put("msg", "ok")
					.put("data", new JSONObject().put("id", p.getString("id")).put("time", now()));
		}
		JSONObject me = find(sinaUsers, "id", owner);
		if (me == null)
			return new JSONObject().put("error", "invalid_access_token").put("error_code", 21332).put("request", path);
		if (path.equals("/sina/statuses/update")) {
			// A status is only recorded, not published, and the answer carries just id, idstr,
			// text and user, far fewer fields than a real Sina Weibo status.
			JSONObject p = post("sina", path, owner, f);
			return new JSONObject().put("id", Long.parseLong(p.getString("id"))).put("idstr", p.getString("id"))
					.put("text", p.getString("status")).put("user", sinaUser(me));
		}
		// Any Sina path other than statuses/update answers with the owner's bilateral friends,
		// whatever endpoint was asked for, where the real API serves each endpoint on its own.
		JSONArray users = new JSONArray();
		for (int i = 0; i < sinaPairs.length(); i++)
			for (int k = 0; k < 2; k++)
				if (String.valueOf(sinaPairs.getJSONArray(i).get(k)).equals(owner))
					users.put(sinaUser(find(sinaUsers, "id", sinaPairs.getJSONArray(i).get(1 - k))));
		// Both count and page must be sent here, or parsing fails and the call ends as an empty
		// 404; Sina Weibo falls back to defaults when they are left out.
		int count = Integer.parseInt(str(f, "count")), from = (Integer.parseInt(str(f, "page")) - 1) * count;
		JSONArray r = new JSONArray();
		for (int i = from; i < Math.min(users.length(), from + count); i++)
			r.put(users.get(i));
		return new JSONObject().put("users", r).put("total_number", users.length());
	}

	/** Those bound to an app user (install 1) or not (2), among owner's fans or idols. */
	private JSONObject tqqFriends(String owner, boolean fans, Map<String, byte[]> f) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < tqqIdols.length(); i++) {
			JSONArray p = tqqIdols.getJSONArray(i);
			JSONObject a = find(tqqAccounts, "openid", p.getString(fans ? 0 : 1));
			if (p.getString(fans ? 1 : 0).equals(owner) && (find(binds, "type", 0, "pid", a.getString("openid")) != null) == str(f, "install").equals("1"))
				l.add(new JSONObject().put("openid", a.getString("openid")).put("name", a.getString("name")).put("nick", a.getString("nick"))
						.put("head", url() + "/pic/" + a.getString("openid")));
		}
		int from = Integer.parseInt(str(f, "startindex")), to = Math.min(l.size(), from + Integer.parseInt(str(f, "reqnum")));
		return new JSONObject().put("ret", 0).put("errcode", 0).put("msg", "ok").put("data", new JSONObject()
				.put("info", new JSONArray(l.subList(Math.min(from, to), to))).put("hasnext", to < l.size() ? 0 : 1).put("nextstartpos", to));
	}

	private JSONObject sinaUser(JSONObject u) throws Exception {
		return new JSONObject().put("id", u.getLong("id")).put("screen_name", u.getString("screen_name")).put("name", u.getString("screen_name"))
				.put("profile_image_url", pic("sina_" + u.getLong("id")));
	}

	/** Records a post: site, api path, owner, id and the fields sent (a file part as its size). */
	private JSONObject post(String site, String path, String owner, Map<String, byte[]> f) throws Exception {
		JSONObject p = new JSONObject().put("site", site).put("api", path).put("owner", owner).put("id", String.valueOf(1000000 + posts.size() + 1));
		for (Map.Entry<String, byte[]> e : f.entrySet())
			if (!List.of("access_token", "openid", "format").contains(e.getKey()))
				p.put(e.getKey().equals("pic") ? "pic_bytes" : e.getKey(), e.getKey().equals("pic") ? (Object) e.getValue().length : str(f, e.getKey()));
		posts.add(p);
		return p;
	}
}
