// Stand-in backend for the app's tests (not the real service): the in-memory store (users, sessions, tasks) and its seed.
package stubs.backend;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    static final String RUNNING = "Запущено", PAUSED = "Пауза";
    static final String DB_DOWN = "Невмозожно установить соединение с базой данных, приносим свои извинения.";
    /** Networks by wtype as get_list's "social" names them; G+ (7) uses the YouTube account. */
    static final Map<Integer, String> NETS = Map.of(1, "vk", 2, "fb", 3, "tw", 4, "in", 5, "yt", 8, "ok");
    static final Map<Integer, String> NET_NAMES = Map.of(1, "ВКонтакте", 2, "Facebook", 3, "Twitter", 4, "Instagram", 5, "YouTube", 7, "Google+", 8, "Одноклассники");

    static final class Session {
        final String id;
        User user;
        int failures;
        boolean captchaRequired;
        int[] captcha;          // marks on each pending image, 1..4
        JSONArray captchaImages;

        Session(String id) {
            this.id = id;
        }
    }

    static final class Row {
        final long sum;
        String status;
        final String date = now();

        Row(long sum, String status) {
            this.sum = sum;
            this.status = status;
        }
    }

    static final class User {
        int uid;
        String email, password, first, regDate, lastSeen;
        long balance, refGiven, lastActive;
        Integer referrer;
        final Map<Integer, Integer> accounts = new HashMap<>();          // wtype -> account id
        final Map<Integer, String> done = new LinkedHashMap<>();          // tid -> date
        final Map<Integer, String> invalid = new LinkedHashMap<>();
        final Map<Integer, Integer> permissions = new TreeMap<>();       // 1, 11..18 -> 0/1
        final Map<Integer, Integer> appReports = new HashMap<>();        // long task id -> 0/1
        final List<Row> history = new ArrayList<>();                     // newest first
        int listRequests;
        boolean listCaptcha;
    }

    static final class Type {
        int wtype, type;
        String name;
        long price;
        boolean textNeeded;
    }

    static final class Task {
        int id, owner, wtype, type, quantity, people;
        String url, text, name, status, fromTime = "00:00", untilTime = "23:59", dailyLimit = "0", date = now();
        long price, spent;
        boolean deleted;

        boolean running() {
            return !deleted && RUNNING.equals(status) && people < quantity;
        }
    }

    final Map<String, Session> sessions = new HashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final TreeMap<Integer, Task> tasks = new TreeMap<>();
    final Map<Integer, Type> types = new LinkedHashMap<>();   // type ids are unique across networks
    final JSONArray longTasks;
    final List<String> feedback = new ArrayList<>();
    int appVersion = 1, listCaptchaEvery, outage, nextUid = 1, nextTid = 1;
    long seq;
    final SecureRandom random = new SecureRandom();

    Store() throws IOException, JSONException {
        JSONObject seed;
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray seedTypes = seed.getJSONArray("types");
        for (int i = 0; i < seedTypes.length(); i++) {
            JSONArray t = seedTypes.getJSONArray(i);
            Type ty = new Type();
            ty.wtype = t.getInt(0);
            ty.type = t.getInt(1);
            ty.name = t.getString(2);
            ty.price = cents(t.getString(3));
            ty.textNeeded = t.getInt(4) == 1;
            types.put(ty.type, ty);
        }
        JSONObject adv = seed.getJSONObject("advertiser");
        User owner = addUser(adv.getString("email"), adv.getString("password"), cents(adv.getString("balance")));
        owner.first = adv.getString("first");
        JSONArray seedTasks = seed.getJSONArray("tasks");
        for (int i = 0; i < seedTasks.length(); i++) {
            JSONObject t = seedTasks.getJSONObject(i);
            addTask(owner.uid, types.get(t.getInt("type")), t.getString("task_name"), t.getString("url"), t.getString("text"), t.getInt("quantity"));
        }
        longTasks = seed.getJSONArray("long_tasks");
    }

    Session newSession() {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 26; i++) id.append(chars.charAt(random.nextInt(chars.length())));
        Session x = new Session(id.toString());
        sessions.put(x.id, x);
        return x;
    }

    User addUser(String email, String password, long balance) {
        User u = new User();
        u.uid = nextUid++;
        u.email = email.trim().toLowerCase(Locale.ROOT);
        u.password = password;
        u.first = u.email.substring(0, Math.max(0, u.email.indexOf('@')));
        u.balance = balance;
        u.regDate = now();
        u.permissions.put(1, 1);
        for (int p = 11; p <= 18; p++) u.permissions.put(p, 1);
        touch(u);
        users.put(u.uid, u);
        return u;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equals(email.trim().toLowerCase(Locale.ROOT))) return u;
        return null;
    }

    User ownerOf(int wtype, int account) {
        for (User u : users.values()) if (Integer.valueOf(account).equals(u.accounts.get(wtype))) return u;
        return null;
    }

    void touch(User u) {
        u.lastActive = ++seq;
        u.lastSeen = now();
    }

    Task addTask(int owner, Type ty, String name, String url, String text, int quantity) {
        Task t = new Task();
        t.id = nextTid++;
        t.owner = owner;
        t.wtype = ty.wtype;
        t.type = ty.type;
        t.price = ty.price;
        t.name = name.isEmpty() ? "Без названия" : name;
        t.url = url.replaceFirst("^https?://", "");
        t.text = text;
        t.quantity = quantity;
        t.status = RUNNING;
        tasks.put(t.id, t);
        return t;
    }

    /** The tasks u may perform, newest first: running, not u's own, not done or marked invalid, network allowed. */
    List<Task> available(User u) {
        List<Task> out = new ArrayList<>();
        for (Task t : tasks.descendingMap().values()) {
            if (t.running() && t.owner != u.uid && !u.done.containsKey(t.id) && !u.invalid.containsKey(t.id)
                    && u.permissions.getOrDefault(10 + t.wtype, 1) == 1) out.add(t);
        }
        return out;
    }

    JSONObject taskJson(Task t) throws JSONException {
        return obj("id", t.id, "wtype", t.wtype, "type", t.type, "type_name", types.get(t.type).name,
                "type_name_link", t.url, "url", t.url, "price", money(t.price), "text", t.text);
    }

    // ---- small shared helpers ----

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject err(String code, String desc) throws JSONException {
        return obj("code", code, "desc", desc);
    }

    static String money(long cents) {
        return String.format(Locale.ROOT, "%s%d.%02d", cents < 0 ? "-" : "", Math.abs(cents) / 100, Math.abs(cents) % 100);
    }

    /** "12.5" or "12,50" -> 1250; throws NumberFormatException/ArithmeticException on anything else. */
    static long cents(String v) {
        return new BigDecimal(v.trim().replace(',', '.')).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    static String now() {
        return LocalDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** A page of a list: offset (default 0) and limit (default 10). */
    static <T> List<T> page(Req r, List<T> all) {
        int from = Math.min(Math.max(0, r.i("offset", 0)), all.size());
        int limit = r.i("limit", 10);
        return all.subList(from, Math.min(all.size(), from + Math.max(0, limit)));
    }
}
