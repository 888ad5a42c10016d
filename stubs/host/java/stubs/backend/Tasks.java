// Stand-in backend for the app's tests (not the real service): task lists, the list's captcha, settings, complaints and checks.
package stubs.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import stubs.backend.Store.Task;
import stubs.backend.Store.User;

/**
 * Rules. get_list lists at most 10 of the available tasks, newest first. The list's captcha: every
 * n-th get_list of a user (n = listCaptchaEvery, 0 = never) answers vkt_captcha 1 without tasks
 * until check_vktcaptcha gets the right order; the get_list right after it doesn't count.
 * Checks can't look at a network: a task counts as performed when the user has the task's network
 * linked (G+ uses the YouTube account; app tasks need none) and has not done it; an Instagram
 * subscription is looked for on the account that the task's link names (another username: plain
 * "1", not subscribed). Then the price is credited with a "Выполнено" history row, the campaign
 * counts the performer and the money spent, a referrer gets 10% on top, and the answer is code 200
 * with the balance and, in "task"[1], the next task that did not fit in the user's list. Refusals:
 * code 331 with desc (a task gone invalid: plain "2" for Instagram, "3" for YouTube).
 */
final class Tasks {
    static final int LIST_SIZE = 10, REFERRAL_PERCENT = 10;

    static Object list(Req r) throws JSONException {
        User u = r.user();
        Store s = r.s;
        if (!u.listCaptcha && s.listCaptchaEvery > 0 && ++u.listRequests >= s.listCaptchaEvery) {
            u.listCaptcha = true;
            u.listRequests = 0;
        }
        List<Task> avail = s.available(u);
        JSONObject social = new JSONObject();
        for (Map.Entry<Integer, String> n : Store.NETS.entrySet()) {
            Integer account = u.accounts.get(n.getKey());
            social.put(n.getValue(), account != null);
            if (account != null && n.getKey() != 4) social.put(n.getValue() + "_id", n.getKey() == 3 ? String.valueOf(account) : account);
        }
        JSONArray permissions = new JSONArray();
        for (Map.Entry<Integer, Integer> p : u.permissions.entrySet()) permissions.put(Store.obj("type", p.getKey(), "value", p.getValue()));
        JSONArray out = new JSONArray().put(Store.obj("social", social, "user_balance", Store.money(u.balance),
                "permissions", permissions, "available", avail.size(), "count_done", u.done.size(),
                "count_invalid", u.invalid.size(), "vkt_captcha", u.listCaptcha ? 1 : 0));
        if (!u.listCaptcha) for (Task t : avail.subList(0, Math.min(LIST_SIZE, avail.size()))) out.put(s.taskJson(t));
        return out;
    }

    static Object listCaptcha(Req r) throws JSONException {
        User u = r.user();
        if (!Accounts.solve(r.session(false), r.all("images[]"))) return Store.err("300", "Неверно указан порядок картинок");
        u.listCaptcha = false;
        u.listRequests = -1;
        return Store.obj("code", "200");
    }

    static Object doneOrInvalid(Req r, boolean done) throws JSONException {
        User u = r.user();
        List<Map.Entry<Integer, String>> rows = new ArrayList<>((done ? u.done : u.invalid).entrySet());
        Collections.reverse(rows);
        JSONArray out = new JSONArray().put(Store.obj("count_done", u.done.size(), "count_invalid", u.invalid.size()));
        for (Map.Entry<Integer, String> e : Store.page(r, rows)) out.put(r.s.taskJson(r.s.tasks.get(e.getKey())).put("date", e.getValue()));
        return out;
    }

    static Object longTasks(Req r) {
        return r.s.longTasks;
    }

    static Object contrCheck(Req r) throws JSONException {
        r.user().appReports.put(r.i("cid", -1), r.i("result", 0));
        return Store.obj("code", "200");
    }

    static Object permissions(Req r) throws JSONException {
        int type = r.i("permission_type", -1), value = r.i("permission_value", -1);
        if (!r.user().permissions.containsKey(type) || (value != 0 && value != 1)) return Store.err("300", "Неверная настройка");
        r.user().permissions.put(type, value);
        return Store.obj("code", "200");
    }

    static Object invalid(Req r) throws JSONException {
        User u = r.user();
        Task t = r.s.tasks.get(r.i("tid", -1));
        if (t == null || t.deleted) return Store.err("300", "Задание не найдено");
        if (u.done.containsKey(t.id)) return Store.err("300", "Задание уже выполнено");
        u.invalid.putIfAbsent(t.id, Store.now());
        return Store.obj("code", 200);
    }

    /** The check of network wtype (1 VK, 2 FB, 3 TW, 4 IN, 5 YT, 7 G+, 8 OK, 9 app). */
    static Object check(Req r, int wtype) throws JSONException {
        Store s = r.s;
        User u = r.user();
        Task t = s.tasks.get(r.i("tid", -1));
        if (t != null && u.done.containsKey(t.id)) return Store.err("331", "Вы уже выполнили это задание");
        if (t == null || t.wtype != wtype || !t.running() || t.owner == u.uid || u.invalid.containsKey(t.id)) {
            if (wtype == 4) return "2";
            if (wtype == 5) return "3";
            return Store.err("331", "Задание недействительно");
        }
        int net = wtype == 7 ? 5 : wtype;
        if (wtype != 9 && !u.accounts.containsKey(net)) {
            return Store.err("331", "Привяжите аккаунт " + Store.NET_NAMES.get(net) + " в профиле, чтобы выполнять его задания");
        }
        if (wtype == 4 && r.p("instagram_type").equals("subscribe")
                && !r.p("username").equals(t.url.replaceFirst("^(www\\.)?instagram\\.com/", "").split("/")[0])) return "1";
        u.done.put(t.id, Store.now());
        u.balance += t.price;
        u.history.add(0, new Store.Row(t.price, "Выполнено"));
        t.people++;
        t.spent += t.price;
        User referrer = u.referrer == null ? null : s.users.get(u.referrer);
        if (referrer != null) {
            long share = t.price * REFERRAL_PERCENT / 100;
            referrer.balance += share;
            u.refGiven += share;
        }
        JSONObject answer = Store.obj("code", "200", "balance", Store.money(u.balance));
        List<Task> avail = s.available(u);
        if (avail.size() >= LIST_SIZE) {
            answer.put("task", new JSONArray().put(Store.obj("available", avail.size())).put(s.taskJson(avail.get(LIST_SIZE - 1))));
        }
        return answer;
    }
}
