/*
 * Stand-in for the app's server: its state (kept in memory) and every call of /api, plus the stored uploads.
 * Each call does the real work on that state and answers in the shapes of the contract (shared
 * notes/server-contract.md): success {"error":null,"result":{...}}, failure {"error":"500 <message>","result":{}}.
 * Only the operator's content (carousels, health articles, latest version) comes from the seed.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class Api {
	private static final int FEED_PAGE = 10, RANK_PAGE = 20, COMMENT_PAGE = 20;
	private static final long CODE_LIFE = 10 * 60 * 1000L;
	private static final String[] PROFILE = {"nickName", "userImg", "gender", "userSignature", "birthday", "age",
			"height", "weight", "waistline", "hipline"};
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static final class Fail extends RuntimeException {
		Fail(String message) {
			super(message);
		}
	}

	static final class User {
		String id, token, publicToken, mobile, salt, passwordHash, platForm, platId;
		final Map<String, String> profile = new HashMap<String, String>();
		long registered, commentReadAt, praiseReadAt, followerReadAt;
		final Set<LocalDate> activeDays = new HashSet<LocalDate>();

		String get(String key) {
			String v = profile.get(key);
			return v == null ? "" : v;
		}
	}

	static final class Follow {
		User from, to;
		long time;
	}

	static final class Pic {
		String imgPath, highImgPath;
		int width, height;
	}

	static final class Article {
		String id, txt, city;
		User author;
		long time;
		final List<Pic> pictures = new ArrayList<Pic>();
	}

	static final class Comment {
		String id, txt;
		Article article;
		User user;
		long time;
	}

	/** A praise or a collection: (user, article, time). */
	static final class Mark {
		User user;
		Article article;
		long time;
	}

	static final class Ride {
		String id;
		User user;
		long time;
		int calorie, minutes, distance, heartbeat;
	}

	static final class Guest {
		String id, content, qq, replay = "";
		User user;
		long time;
	}

	private final String base;
	private final JSONObject seed;
	private final ZoneId zone = ZoneId.systemDefault();
	private final SecureRandom random = new SecureRandom();

	private final Map<String, User> users = new LinkedHashMap<String, User>(); // by id, in registration order
	private final Map<String, User> bySession = new HashMap<String, User>(), byPublic = new HashMap<String, User>();
	private final Map<String, String[]> codes = new HashMap<String, String[]>(); // mobile -> {code, created millis}
	private final List<Follow> follows = new ArrayList<Follow>();
	private final Map<String, Article> articles = new LinkedHashMap<String, Article>(); // oldest first
	private final Map<String, Comment> comments = new LinkedHashMap<String, Comment>(); // oldest first
	private final List<Mark> praises = new ArrayList<Mark>(), collections = new ArrayList<Mark>();
	private final List<Ride> rides = new ArrayList<Ride>();
	private final List<Guest> guestbook = new ArrayList<Guest>();
	private final List<JSONObject> crashReports = new ArrayList<JSONObject>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private int lastId;
	private long lastTime;

	Api(String base, JSONObject seed) {
		this.base = base;
		this.seed = seed;
	}

	JSONObject call(Map<String, String> p) {
		String m = str(p, "method");
		try {
			switch (m) {
			case "addAttentionUser": return ok(addAttentionUser(p));
			case "addDiscover": return ok(addDiscover(p));
			case "addDiscoverCollection": return ok(addDiscoverCollection(p));
			case "comment": return ok(comment(p));
			case "deleteComment": return ok(deleteComment(p));
			case "deleteDiscover": return ok(deleteDiscover(p));
			case "detailDiscover": return ok(detailDiscover(p));
			case "detailRecord": return ok(detailRecord(p));
			case "editUserInfo": return ok(editUserInfo(p));
			case "forgotPassword": return o("result", forgotPassword(p)); // a success with no "error" key
			case "guestbook": return ok(guestbook(p));
			case "index": return ok(index(p));
			case "listAttentionUser": return ok(listAttentionUser(p));
			case "listComment": return ok(listComment(p));
			case "listDiscover": return ok(listDiscover(p));
			case "listFollower": return ok(listFollower(p));
			case "listOtherUserInfo": return ok(listOtherUserInfo(p));
			case "listPraiseDiscoverUser": return ok(listPraiseDiscoverUser(p));
			case "listRank": return ok(listRank(p));
			case "listRecord": return ok(listRecord(p));
			case "listUserInfo": return ok(listUserInfo(p));
			case "login": return login(p);
			case "my": return ok(my(p));
			case "myguestbook": return ok(myguestbook(p));
			case "praiseDiscover": return ok(praiseDiscover(p));
			case "record": return ok(record(p));
			case "recordError": return recordError(p);
			case "register": return register(p);
			case "removeAttentionUser": return ok(removeAttentionUser(p));
			case "removeDiscoverCollection": return ok(removeDiscoverCollection(p));
			case "sendSms": return ok(sendSms(p));
			case "start": return ok(start(p));
			default: throw new Fail(m.isEmpty() ? "no method" : "unknown method " + m);
			}
		} catch (RuntimeException e) {
			String msg = "500 " + (e instanceof Fail ? e.getMessage() : "server error " + e.getClass().getSimpleName());
			// guestbook and myguestbook callers take any object "result" as success
			if (m.equals("guestbook") || m.equals("myguestbook")) return o("error", msg);
			return o("error", msg, "result", new JSONObject());
		}
	}

	// ---------------------------------------------------------------- accounts

	private JSONObject sendSms(Map<String, String> p) {
		String mobile = str(p, "mobile").trim();
		if (mobile.isEmpty()) throw new Fail("mobile is required");
		String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
		codes.put(mobile, new String[] {code, String.valueOf(now())});
		System.setProperty("stub.sms." + mobile, code); // the SMS (none is sent); register and forgotPassword check it
		return o();
	}

	private void checkCode(String mobile, String code) {
		String[] c = codes.get(mobile);
		if (c == null || System.currentTimeMillis() - Long.parseLong(c[1]) > CODE_LIFE || !c[0].equals(code.trim()))
			throw new Fail("wrong or expired verification code");
	}

	private JSONObject register(Map<String, String> p) {
		String plat = str(p, "platForm");
		if (!plat.isEmpty()) { // third-party sign-in: upsert by (platForm, platform user id)
			String platId = str(p, "username");
			if (platId.isEmpty()) throw new Fail("username is required");
			User u = null;
			for (User x : users.values()) {
				if (plat.equals(x.platForm) && platId.equals(x.platId)) u = x;
			}
			boolean created = u == null;
			if (created) {
				u = newUser();
				u.platForm = plat;
				u.platId = platId;
				u.profile.put("nickName", str(p, "nickName"));
				u.profile.put("userImg", str(p, "userImg"));
				u.profile.put("gender", str(p, "gender"));
			}
			u.activeDays.add(today());
			return o("error", null, "isFirstRegister", created, "result", o("appUserInfoResults", arr(self(u))));
		}
		String mobile = str(p, "mobile").trim(), password = str(p, "password");
		if (mobile.isEmpty() || password.isEmpty()) throw new Fail("mobile and password are required");
		if (byMobile(mobile) != null) throw new Fail("this mobile is already registered");
		checkCode(mobile, str(p, "verifycode"));
		codes.remove(mobile);
		User u = newUser();
		u.mobile = mobile;
		setPassword(u, password);
		return ok(o("msgToken", u.token, "appUserInfoResults", arr(self(u))));
	}

	private JSONObject login(Map<String, String> p) {
		User u = byMobile(str(p, "username").trim());
		if (u == null || !u.passwordHash.equals(hash(u.salt, str(p, "password"))))
			throw new Fail("wrong mobile or password");
		u.activeDays.add(today());
		return o("error", null, "isFirstRegister", false, "result", o("appUserInfoResults", arr(self(u))));
	}

	private JSONObject forgotPassword(Map<String, String> p) {
		String mobile = str(p, "mobile").trim(), password = str(p, "password");
		if (byMobile(mobile) == null) throw new Fail("this mobile is not registered");
		if (password.isEmpty()) throw new Fail("password is required");
		checkCode(mobile, str(p, "verifycode"));
		codes.remove(mobile);
		setPassword(byMobile(mobile), password);
		return o("info", "password changed");
	}

	private JSONObject editUserInfo(Map<String, String> p) {
		User u = need(p);
		for (String key : PROFILE) {
			if (p.containsKey(key)) u.profile.put(key, p.get(key));
		}
		return o("appUserInfoResults", arr(self(u)));
	}

	private JSONObject index(Map<String, String> p) {
		User u = viewer(p);
		if (u == null) return new JSONObject(); // HOME just redraws from its prefs
		JSONObject me = self(u);
		for (String key : new String[] {"userSignature", "gender", "age", "height", "waistline", "hipline", "weight",
				"birthday"}) {
			put(me, key, u.get(key));
		}
		put(me, "sumRecord", sumRecord(u));
		return o("appUserInfoResult", arr(me));
	}

	private JSONObject my(Map<String, String> p) {
		User u = need(p);
		int fans = 0, newFans = 0, newComments = 0, newPraises = 0;
		for (Follow f : follows) {
			if (f.to != u) continue;
			fans++;
			if (f.time > u.followerReadAt) newFans++;
		}
		for (Comment c : comments.values()) {
			if (c.article.author == u && c.user != u && c.time > u.commentReadAt) newComments++;
		}
		for (Mark m : praises) {
			if (m.article.author == u && m.user != u && m.time > u.praiseReadAt) newPraises++;
		}
		return o("userImg", u.get("userImg"), "nickName", u.get("nickName"), "userRank", rank(u),
				"gender", u.get("gender"), "userSignature", u.get("userSignature"), "birthday", u.get("birthday"),
				"age", u.get("age"), "height", u.get("height"), "waistline", u.get("waistline"),
				"hipline", u.get("hipline"), "weight", u.get("weight"), "followerCount", fans, "sumRecord", sumRecord(u),
				"newCommentCount", newComments, "newFollowerCount", newFans, "newPraiseCount", newPraises);
	}

	private JSONObject listUserInfo(Map<String, String> p) {
		User u = need(p);
		return o("userImg", u.get("userImg"), "onlineDays", u.activeDays.size(), "sumRecord", sumRecord(u));
	}

	// ---------------------------------------------------------------- rides, reports, ranks

	private JSONObject record(Map<String, String> p) {
		User u = need(p);
		Ride r = new Ride();
		r.id = "r" + (++lastId);
		r.user = u;
		r.time = now();
		r.calorie = num(p, "calorie", 0);
		r.minutes = num(p, "time", 0);
		r.distance = num(p, "distance", 0);
		r.heartbeat = num(p, "heartbeat", 0);
		rides.add(r);
		return o("id", r.id);
	}

	private JSONObject listRecord(Map<String, String> p) {
		User u = need(p);
		String type = str(p, "type");
		LocalDate today = today(), from;
		if (type.equals("week")) from = today.minusDays(today.getDayOfWeek().getValue() - 1);
		else if (type.equals("month")) from = today.withDayOfMonth(1);
		else if (type.equals("year")) from = today.withDayOfYear(1);
		else throw new Fail("type must be week, month or year");
		// per day (per month for a year): calorie, distance, max and min of the non-zero heartbeats
		TreeMap<LocalDate, int[]> sums = new TreeMap<LocalDate, int[]>();
		int n = 0, calorie = 0, distance = 0, minutes = 0, beats = 0, beatSum = 0;
		for (Ride r : rides) {
			LocalDate d = day(r.time);
			if (r.user != u || d.isBefore(from) || d.isAfter(today)) continue;
			LocalDate key = type.equals("year") ? d.withDayOfMonth(1) : d;
			int[] s = sums.get(key);
			if (s == null) sums.put(key, s = new int[4]);
			s[0] += r.calorie;
			s[1] += r.distance;
			if (r.heartbeat > 0) {
				s[2] = Math.max(s[2], r.heartbeat);
				s[3] = s[3] == 0 ? r.heartbeat : Math.min(s[3], r.heartbeat);
				beats++;
				beatSum += r.heartbeat;
			}
			n++;
			calorie += r.calorie;
			distance += r.distance;
			minutes += r.minutes;
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<LocalDate, int[]> e : sums.entrySet()) {
			int[] s = e.getValue();
			list.put(o("date", e.getKey().toString(), "calorie", s[0], "distance", s[1], "maxHeartbeat", s[2],
					"minHeartbeat", s[3]));
		}
		return o("avgCalorie", n == 0 ? "0" : String.valueOf(Math.round((double) calorie / n)),
				"avgDistance", n == 0 ? "0" : String.format(Locale.US, "%.2f", distance / 1000.0 / n),
				"avgSpeed", minutes == 0 ? "0" : String.format(Locale.US, "%.2f", distance / 1000.0 / (minutes / 60.0)),
				"avgHeartbeat", beats == 0 ? "0" : String.valueOf(Math.round((double) beatSum / beats)),
				"sumRecords", list);
	}

	private JSONObject detailRecord(Map<String, String> p) {
		User u = need(p);
		LocalDate date;
		try {
			String[] ymd = str(p, "date").trim().split("-");
			date = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
		} catch (RuntimeException e) {
			throw new Fail("date must be year-month-day");
		}
		int calorie = 0, distance = 0, minutes = 0, max = 0, min = 0;
		TreeSet<LocalDate> days = new TreeSet<LocalDate>();
		for (Ride r : rides) {
			if (r.user != u) continue;
			days.add(day(r.time));
			if (!day(r.time).equals(date)) continue;
			calorie += r.calorie;
			distance += r.distance;
			minutes += r.minutes;
			if (r.heartbeat > 0) {
				max = Math.max(max, r.heartbeat);
				min = min == 0 ? r.heartbeat : Math.min(min, r.heartbeat);
			}
		}
		JSONArray dayList = new JSONArray();
		for (LocalDate d : days) dayList.put(d.toString());
		return o("allSumRecord", o("calorie", calorie, "distance", distance, "time", minutes, "maxHeartbeat", max,
				"minHeartbeat", min), "articles", seedList("healthArticles"), "days", dayList);
	}

	private JSONObject listRank(Map<String, String> p) {
		User v = need(p);
		int page = Math.max(1, num(p, "page", 1));
		Map<User, Integer> now = ranks(Long.MAX_VALUE), before = ranks(startOfToday());
		List<User> order = new ArrayList<User>(now.keySet());
		JSONArray rows = new JSONArray();
		for (User u : page(order, page, RANK_PAGE)) rows.put(rankRow(u, now, before));
		return o("appUserInfoResults", rows, "mainUserinfoResult", rankRow(v, now, before));
	}

	private JSONObject rankRow(User u, Map<User, Integer> now, Map<User, Integer> before) {
		int[] t = totals(u);
		Integer last = before.get(u); // no rank at the start of today: the current one
		return o("id", u.id, "userImg", u.get("userImg"), "nickName", u.get("nickName"), "calorie", t[2],
				"distance", t[1], "userRank", now.get(u), "lastUserRank", last == null ? now.get(u) : last);
	}

	/** Users registered before `until`, ranked by their rides before it: distance desc, calorie desc, registration. */
	private Map<User, Integer> ranks(long until) {
		final Map<User, long[]> sums = new HashMap<User, long[]>();
		List<User> order = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.registered < until) {
				sums.put(u, new long[2]);
				order.add(u);
			}
		}
		for (Ride r : rides) {
			long[] s = sums.get(r.user);
			if (s != null && r.time < until) {
				s[0] += r.distance;
				s[1] += r.calorie;
			}
		}
		Collections.sort(order, (a, b) -> sums.get(a)[0] != sums.get(b)[0] ? Long.compare(sums.get(b)[0], sums.get(a)[0])
				: sums.get(a)[1] != sums.get(b)[1] ? Long.compare(sums.get(b)[1], sums.get(a)[1])
				: Long.compare(a.registered, b.registered));
		Map<User, Integer> ranks = new LinkedHashMap<User, Integer>();
		for (User u : order) ranks.put(u, ranks.size() + 1);
		return ranks;
	}

	private int rank(User u) {
		return ranks(Long.MAX_VALUE).get(u);
	}

	/** {minutes, metres, kcal} over all the user's rides. */
	private int[] totals(User u) {
		int[] t = new int[3];
		for (Ride r : rides) {
			if (r.user != u) continue;
			t[0] += r.minutes;
			t[1] += r.distance;
			t[2] += r.calorie;
		}
		return t;
	}

	private JSONObject sumRecord(User u) {
		int[] t = totals(u);
		return o("time", t[0], "distance", t[1], "calorie", t[2]);
	}

	// ---------------------------------------------------------------- app, feedback, crash reports

	private JSONObject start(Map<String, String> p) {
		JSONObject v = seed.optJSONObject("version");
		String needUpdate = "N";
		try {
			needUpdate = v.optInt("versionCode") > Integer.parseInt(str(p, "appVersion").trim()) ? "Y" : "N";
		} catch (NumberFormatException e) {
			// an unparseable version: no update
		}
		return o("versionCheck", o("needUpdate", needUpdate, "allowSkip", v.optString("allowSkip", "Y"),
				"verDesc", v.optString("verDesc"), "downloadUrl", abs(v.optString("downloadUrl"))));
	}

	private JSONObject recordError(Map<String, String> p) {
		User u = viewer(p);
		crashReports.add(o("error", str(p, "error"), "deviceId", str(p, "deviceId"), "platDesc", str(p, "platDesc"),
				"requestId", str(p, "requestId"), "userId", u == null ? "" : u.id, "date", dateTime(now())));
		return o("result", new JSONObject()); // no "error" key: its caller would toast "null"
	}

	private JSONObject guestbook(Map<String, String> p) {
		Guest g = new Guest();
		g.user = need(p);
		g.id = "g" + (++lastId);
		g.content = str(p, "content");
		g.qq = str(p, "qq");
		g.time = now();
		guestbook.add(g);
		return new JSONObject();
	}

	private JSONObject myguestbook(Map<String, String> p) {
		User u = need(p);
		JSONArray list = new JSONArray();
		for (Guest g : guestbook) {
			if (g.user == u) list.put(o("content", g.content, "replay", g.replay, "date", dateTime(g.time), "userImg",
					u.get("userImg")));
		}
		return o("listGuestBook", list);
	}

	// ---------------------------------------------------------------- discovery: posts

	private JSONObject addDiscover(Map<String, String> p) {
		User v = need(p);
		Article a = new Article();
		JSONArray in;
		try {
			in = new JSONArray(str(p, "contentPictures"));
		} catch (JSONException e) {
			throw new Fail("contentPictures must be a JSON array");
		}
		if (in.length() == 0) throw new Fail("a post needs at least one picture");
		for (int i = 0; i < in.length(); i++) {
			JSONObject j = in.optJSONObject(i);
			if (j == null) throw new Fail("each picture must be an object");
			Pic pic = new Pic();
			pic.imgPath = j.optString("imgPath");
			String prefix = base + "/files/";
			if (!pic.imgPath.startsWith(prefix) || !uploads.containsKey(pic.imgPath.substring(prefix.length())))
				throw new Fail("imgPath is not a file uploaded to this server");
			String high = j.optString("highImgPath");
			pic.highImgPath = high.isEmpty() ? pic.imgPath : high;
			pic.width = dimension(j, "width");
			pic.height = dimension(j, "height");
			a.pictures.add(pic);
		}
		a.id = "a" + (++lastId);
		a.author = v;
		a.txt = str(p, "txt");
		a.city = str(p, "city");
		a.time = now();
		articles.put(a.id, a);
		return o("article", article(a, v));
	}

	private static int dimension(JSONObject j, String key) {
		Object v = j.opt(key);
		double d = v instanceof Number ? ((Number) v).doubleValue()
				: v instanceof String && ((String) v).matches("\\d{1,9}") ? Integer.parseInt((String) v) : -1;
		if (d < 0 || d != Math.floor(d) || d > Integer.MAX_VALUE) throw new Fail(key + " must be a non-negative integer");
		return (int) d;
	}

	private JSONObject deleteDiscover(Map<String, String> p) {
		User v = need(p);
		final Article a = article(p);
		if (a.author != v) throw new Fail("only the author can delete a post");
		articles.remove(a.id);
		comments.values().removeIf(c -> c.article == a);
		praises.removeIf(m -> m.article == a);
		collections.removeIf(m -> m.article == a);
		return new JSONObject();
	}

	private JSONObject listDiscover(Map<String, String> p) {
		User v = viewer(p);
		int page = Math.max(1, num(p, "page", 1));
		List<Article> feed = new ArrayList<Article>();
		if (flag(p, "isCollection")) {
			for (int i = collections.size() - 1; i >= 0; i--) { // newest collection first
				if (v != null && collections.get(i).user == v) feed.add(collections.get(i).article);
			}
		} else if (flag(p, "isAttention")) {
			for (Article a : newestArticles()) {
				if (follows(v, a.author)) feed.add(a);
			}
		} else {
			feed = newestArticles();
			if (flag(p, "isHot")) Collections.sort(feed, (a, b) -> ups(b) - ups(a));
		}
		JSONObject r = new JSONObject();
		if (page == 1) {
			put(r, "carousels", seedList("carousels"));
			List<User> others = new ArrayList<User>();
			for (User u : users.values()) {
				if (u != v && !follows(v, u)) others.add(u);
			}
			Collections.sort(others, (a, b) -> fans(b) - fans(a));
			JSONArray rec = new JSONArray();
			for (User u : page(others, 1, 20)) rec.put(userRow(u, v));
			put(r, "recommendUsers", rec);
		}
		JSONArray list = new JSONArray();
		for (Article a : page(feed, page, FEED_PAGE)) list.put(article(a, v));
		return put(r, "articles", list);
	}

	private JSONObject detailDiscover(Map<String, String> p) {
		User v = viewer(p);
		Article a = article(p);
		JSONArray praiseUser = new JSONArray(), list = new JSONArray();
		for (int i = praises.size() - 1; i >= 0; i--) { // newest first
			Mark m = praises.get(i);
			if (m.article == a) praiseUser.put(put(userRow(m.user, v), "praiseDate", dateTime(m.time)));
		}
		for (Comment c : comments.values()) { // oldest first
			if (c.article == a) list.put(comment(c));
		}
		return o("article", article(a, v), "praiseUser", praiseUser, "comments", list);
	}

	private JSONObject praiseDiscover(Map<String, String> p) {
		User v = need(p);
		Article a = article(p);
		Mark m = mark(praises, v, a);
		if (m != null) praises.remove(m);
		else praises.add(newMark(v, a));
		return o("isPraise", m == null, "ups", ups(a));
	}

	private JSONObject addDiscoverCollection(Map<String, String> p) {
		User v = need(p);
		Article a = article(p);
		if (mark(collections, v, a) == null) collections.add(newMark(v, a));
		return new JSONObject();
	}

	private JSONObject removeDiscoverCollection(Map<String, String> p) {
		final User v = need(p);
		final String id = str(p, "id");
		collections.removeIf(m -> m.user == v && m.article.id.equals(id));
		return new JSONObject();
	}

	private JSONObject comment(Map<String, String> p) {
		User v = need(p);
		Article a = article(p);
		String txt = str(p, "txt").trim();
		if (txt.isEmpty()) throw new Fail("the comment is empty");
		Comment c = new Comment();
		c.id = "c" + (++lastId);
		c.article = a;
		c.user = v;
		c.txt = txt;
		c.time = now();
		comments.put(c.id, c);
		return new JSONObject();
	}

	private JSONObject deleteComment(Map<String, String> p) {
		User v = need(p);
		Comment c = comments.get(str(p, "id"));
		if (c == null) throw new Fail("no such comment");
		if (c.user != v && c.article.author != v) throw new Fail("not allowed to delete this comment");
		comments.remove(c.id);
		return new JSONObject();
	}

	private JSONObject listComment(Map<String, String> p) {
		User v = need(p);
		int page = Math.max(1, num(p, "page", 1));
		List<Comment> mine = new ArrayList<Comment>();
		for (Comment c : comments.values()) {
			if (c.article.author == v && c.user != v) mine.add(0, c); // newest first
		}
		JSONArray list = new JSONArray();
		for (Comment c : page(mine, page, COMMENT_PAGE)) {
			list.put(put(comment(c), "contentPictures", arr(o("imgPath", c.article.pictures.get(0).imgPath))));
		}
		if (page == 1) v.commentReadAt = now();
		return o("comments", list);
	}

	private JSONObject listPraiseDiscoverUser(Map<String, String> p) {
		User v = need(p);
		int max = num(p, "pagesize", 999);
		JSONArray list = new JSONArray();
		for (int i = praises.size() - 1; i >= 0 && list.length() < max; i--) {
			Mark m = praises.get(i);
			if (m.article.author != v || m.user == v) continue;
			list.put(o("article", o("id", m.article.id, "createDate", dateTime(m.article.time), "contentPictures",
					arr(o("imgPath", m.article.pictures.get(0).imgPath))),
					"appUserInfoResult", o("id", m.user.id, "nickName", m.user.get("nickName"), "userImg",
							m.user.get("userImg"), "msgToken", m.user.publicToken),
					"praiseDate", dateTime(m.time)));
		}
		v.praiseReadAt = now();
		return o("praises", list);
	}

	// ---------------------------------------------------------------- discovery: people

	private JSONObject addAttentionUser(Map<String, String> p) {
		User v = need(p);
		User to = users.get(str(p, "id"));
		if (to == null) throw new Fail("no such user");
		if (to == v) throw new Fail("you cannot follow yourself");
		if (!follows(v, to)) {
			Follow f = new Follow();
			f.from = v;
			f.to = to;
			f.time = now();
			follows.add(f);
		}
		return new JSONObject();
	}

	private JSONObject removeAttentionUser(Map<String, String> p) {
		final User v = need(p);
		final String id = str(p, "id");
		follows.removeIf(f -> f.from == v && f.to.id.equals(id));
		return new JSONObject();
	}

	private JSONObject listAttentionUser(Map<String, String> p) {
		User owner = owner(p);
		JSONArray list = new JSONArray();
		for (int i = follows.size() - 1; i >= 0; i--) { // newest follow first
			Follow f = follows.get(i);
			// ATT shows a row as followed only when isAttention is true
			if (f.from == owner) list.put(put(put(userRow(f.to, owner), "isFollower", true), "isAttention", true));
		}
		return o("appUserInfoResults", list);
	}

	private JSONObject listFollower(Map<String, String> p) {
		User owner = owner(p);
		int max = num(p, "pagesize", 999);
		JSONArray list = new JSONArray();
		for (int i = follows.size() - 1; i >= 0 && list.length() < max; i--) {
			Follow f = follows.get(i);
			if (f.to == owner) list.put(userRow(f.from, owner)); // isAttention: true, isFollower: followed back
		}
		if (owner.token.equals(str(p, "msgToken"))) owner.followerReadAt = now();
		return o("appUserInfoResults", list);
	}

	private JSONObject listOtherUserInfo(Map<String, String> p) {
		User v = viewer(p);
		String id = str(p, "id");
		User u = users.get(id);
		if (u == null) throw new Fail("no such user");
		int page = Math.max(1, num(p, "page", 1)), praiseCount = 0;
		List<Article> posts = new ArrayList<Article>();
		for (Article a : newestArticles()) {
			if (a.author != u) continue;
			posts.add(a);
			praiseCount += ups(a);
		}
		JSONArray list = new JSONArray();
		for (Article a : page(posts, 1, FEED_PAGE * page)) list.put(article(a, v)); // cumulative: the first 10·page
		return o("id", u.id, "nickName", u.get("nickName"), "userImg", u.get("userImg"),
				"msgToken", u == v ? u.token : u.publicToken, "age", u.get("age"), "comeFrom", "",
				"gender", u.get("gender"), "height", u.get("height"), "weight", u.get("weight"),
				"userSignature", u.get("userSignature"), "isFollower", follows(v, u), "praiseCount", praiseCount,
				"listArticle", list);
	}

	// ---------------------------------------------------------------- uploads

	JSONObject upload(byte[] file, Map<String, String> fields) {
		if (file == null || file.length == 0) return uploadFailure("no file in the upload");
		String type = imageType(file);
		if (type == null) return uploadFailure("the file is not a PNG, JPEG or GIF picture");
		int[] size = imageSize(file, type);
		if (size == null) size = new int[] {toInt(fields.get("zoomWidth")), toInt(fields.get("zoomHeight"))};
		String name = "f" + (++lastId) + "." + (type.equals("jpeg") ? "jpg" : type);
		uploads.put(name, file);
		return o("error", null, "fileUrl", "/files/" + name, "absoluteFileUrl", base + "/files/" + name,
				"width", size[0], "height", size[1]);
	}

	JSONObject uploadFailure(String message) {
		return o("error", "500 " + message, "fileUrl", "", "absoluteFileUrl", "");
	}

	byte[] storedFile(String name) {
		return uploads.get(name);
	}

	/** "png", "jpeg", "gif" from the magic bytes, or null. */
	static String imageType(byte[] b) {
		if (b.length >= 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
		if (b.length >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) return "jpeg";
		if (b.length >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return "gif";
		return null;
	}

	/** {width, height} from the image header, or null. */
	private static int[] imageSize(byte[] b, String type) {
		if (type.equals("png") && b.length >= 24) return new int[] {be(b, 16, 4), be(b, 20, 4)};
		if (type.equals("gif") && b.length >= 10)
			return new int[] {(b[6] & 0xFF) | (b[7] & 0xFF) << 8, (b[8] & 0xFF) | (b[9] & 0xFF) << 8};
		if (type.equals("jpeg")) {
			for (int i = 2; i + 9 < b.length; ) { // walk the segments up to a start-of-frame
				if ((b[i] & 0xFF) != 0xFF) return null;
				int marker = b[i + 1] & 0xFF;
				if (marker == 0xFF) {
					i++;
					continue;
				}
				if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
					return new int[] {be(b, i + 7, 2), be(b, i + 5, 2)};
				i += 2 + be(b, i + 2, 2);
			}
		}
		return null;
	}

	private static int be(byte[] b, int at, int n) {
		int v = 0;
		for (int i = 0; i < n; i++) v = v << 8 | (b[at + i] & 0xFF);
		return v;
	}

	private static int toInt(String s) {
		try {
			return Math.max(0, Integer.parseInt(s == null ? "" : s.trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- shapes

	/** SELF: the user's own entry, with the session token. */
	private JSONObject self(User u) {
		return o("isAdmin", true, "id", u.id, "msgToken", u.token, "nickName", u.get("nickName"),
				"userImg", u.get("userImg"), "userRank", rank(u));
	}

	/** USERROW: another user as seen by viewer v (null = anonymous), with the public token. */
	private JSONObject userRow(User u, User v) {
		return o("id", u.id, "msgToken", u.publicToken, "nickName", u.get("nickName"), "userImg", u.get("userImg"),
				"userSignature", u.get("userSignature"), "isFollower", follows(v, u), "isAttention", follows(u, v));
	}

	private JSONObject article(Article a, User v) {
		JSONArray pics = new JSONArray();
		for (Pic pic : a.pictures) {
			pics.put(o("imgPath", pic.imgPath, "highImgPath", pic.highImgPath, "width", pic.width, "height", pic.height));
		}
		return o("id", a.id, "txt", a.txt, "city", a.city, "createDate", dateTime(a.time), "ups", ups(a),
				"commentCounts", commentCounts(a), "isPraise", mark(praises, v, a) != null,
				"isCollection", mark(collections, v, a) != null, "appUserInfoResult", userRow(a.author, v),
				"contentPictures", pics);
	}

	private JSONObject comment(Comment c) {
		return o("id", c.id, "contentId", c.article.id, "userId", c.user.id, "msgToken", c.user.publicToken,
				"nickName", c.user.get("nickName"), "userImg", c.user.get("userImg"), "txt", c.txt,
				"createDate", dateTime(c.time), "replayNickName", "", "replayUserImg", "", "replayUserId", "");
	}

	/** A seed list of {title, titleImg, url}, with absolute URLs. */
	private JSONArray seedList(String key) {
		JSONArray in = seed.optJSONArray(key), out = new JSONArray();
		for (int i = 0; in != null && i < in.length(); i++) {
			JSONObject j = in.optJSONObject(i);
			out.put(o("title", j.optString("title"), "titleImg", abs(j.optString("titleImg")), "url", abs(j.optString("url"))));
		}
		return out;
	}

	private String abs(String url) {
		return url.startsWith("/") ? base + url : url;
	}

	// ---------------------------------------------------------------- lookups

	private User newUser() {
		User u = new User();
		u.id = "u" + (++lastId);
		u.token = token();
		u.publicToken = "p" + token();
		u.registered = now();
		u.activeDays.add(day(u.registered));
		users.put(u.id, u);
		bySession.put(u.token, u);
		byPublic.put(u.publicToken, u);
		return u;
	}

	private User byMobile(String mobile) {
		for (User u : users.values()) {
			if (mobile.equals(u.mobile)) return u;
		}
		return null;
	}

	/** The session token's owner, or null (anonymous: no, empty or unknown token). */
	private User viewer(Map<String, String> p) {
		User u = bySession.get(str(p, "msgToken"));
		if (u != null) u.activeDays.add(today());
		return u;
	}

	private User need(Map<String, String> p) {
		User u = viewer(p);
		if (u == null) throw new Fail(str(p, "msgToken").isEmpty() ? "please log in" : "unknown token, please log in again");
		return u;
	}

	/** List owner: by session or public token. */
	private User owner(Map<String, String> p) {
		User u = viewer(p);
		if (u == null) u = byPublic.get(str(p, "msgToken"));
		if (u == null) throw new Fail("unknown token");
		return u;
	}

	private Article article(Map<String, String> p) {
		Article a = articles.get(str(p, "id"));
		if (a == null) throw new Fail("no such post");
		return a;
	}

	private List<Article> newestArticles() {
		List<Article> list = new ArrayList<Article>(articles.values());
		Collections.reverse(list);
		return list;
	}

	private boolean follows(User from, User to) {
		for (Follow f : follows) {
			if (from != null && f.from == from && f.to == to) return true;
		}
		return false;
	}

	private int fans(User u) {
		int n = 0;
		for (Follow f : follows) {
			if (f.to == u) n++;
		}
		return n;
	}

	private Mark mark(List<Mark> list, User u, Article a) {
		for (Mark m : list) {
			if (u != null && m.user == u && m.article == a) return m;
		}
		return null;
	}

	private Mark newMark(User u, Article a) {
		Mark m = new Mark();
		m.user = u;
		m.article = a;
		m.time = now();
		return m;
	}

	private int ups(Article a) {
		int n = 0;
		for (Mark m : praises) {
			if (m.article == a) n++;
		}
		return n;
	}

	private int commentCounts(Article a) {
		int n = 0;
		for (Comment c : comments.values()) {
			if (c.article == a) n++;
		}
		return n;
	}

	private static <T> List<T> page(List<T> all, int page, int size) {
		int from = Math.min(all.size(), (page - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	// ---------------------------------------------------------------- time, tokens, passwords

	/** Now in millis, strictly increasing, so that "newer than" and orders are exact. */
	private long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	private String dateTime(long millis) {
		return DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(zone));
	}

	private LocalDate day(long millis) {
		return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
	}

	private LocalDate today() {
		return day(System.currentTimeMillis());
	}

	private long startOfToday() {
		return today().atStartOfDay(zone).toInstant().toEpochMilli();
	}

	private String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return hex(b);
	}

	private void setPassword(User u, String password) {
		u.salt = token();
		u.passwordHash = hash(u.salt, password);
	}

	private static String hash(String salt, String password) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	// ---------------------------------------------------------------- params and JSON

	private static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static int num(Map<String, String> p, String key, int absent) {
		String v = str(p, key).trim();
		if (v.isEmpty()) return absent;
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new Fail(key + " must be a whole number");
		}
	}

	private static boolean flag(Map<String, String> p, String key) {
		return "true".equalsIgnoreCase(str(p, key).trim());
	}

	private static JSONObject ok(JSONObject result) {
		return o("error", null, "result", result);
	}

	/** A JSON object from key, value pairs; a null value is written as JSON null. */
	static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
		return j;
	}

	static JSONObject put(JSONObject j, String key, Object value) {
		try {
			j.put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return j;
	}

	private static JSONArray arr(Object... items) {
		JSONArray a = new JSONArray();
		for (Object x : items) a.put(x);
		return a;
	}
}
