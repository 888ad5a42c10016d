// Stand-in backend for the app's tests (not the real service): the tasks a user ordered (campaigns) and their creation.
package stubs.backend;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import stubs.backend.Store.Task;
import stubs.backend.Store.Type;
import stubs.backend.Store.User;

/**
 * Rules: creating a task takes price x quantity from the balance (refused with desc when short) and
 * runs it at once. Saving a new quantity takes or gives back price x the difference; it can't go
 * below the performers already counted. Stop pauses (the task leaves the lists), start runs it
 * again, delete removes it from the campaigns and the lists.
 */
final class Campaigns {

    static Object types(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (Type t : r.s.types.values()) {
            if (t.wtype == r.i("wtype", 0)) {
                out.put(Store.obj("type", t.type, "type_name", t.name, "price", Store.money(t.price), "text_needed", t.textNeeded ? 1 : 0));
            }
        }
        return out;
    }

    static Object add(Req r) throws JSONException {
        User u = r.user();
        Type ty = r.s.types.get(r.i("type", -1));
        int quantity = r.i("quantity", 0);
        if (ty == null || ty.wtype != r.i("wtype", -1)) return Store.err("300", "Выберите тип задания");
        String url = r.p("url").trim(), text = r.p("text").trim();
        if (ty.textNeeded ? text.isEmpty() : url.isEmpty()) return Store.err("300", ty.textNeeded ? "Введите текст задания" : "Введите ссылку");
        if (quantity < 1) return Store.err("300", "Укажите количество выполнений");
        long cost = ty.price * quantity;
        if (cost > u.balance) return Store.err("300", "Недостаточно средств на балансе: нужно " + Store.money(cost));
        u.balance -= cost;
        Task t = r.s.addTask(u.uid, ty, r.p("task_name").trim(), url, text, quantity);
        return Store.obj("code", 200, "tid", t.id, "balance", Store.money(u.balance));
    }

    /** The list (status 1 running, 2 paused, none all; paged), or with tid the one campaign. */
    static Object tasks(Req r) throws JSONException {
        User u = r.user();
        if (r.has("tid")) {
            Task t = own(r, u, r.i("tid", -1));
            return t == null ? Store.err("300", "Задание не найдено") : new JSONArray().put(full(r.s, t));
        }
        String status = r.i("status", 0) == 1 ? Store.RUNNING : r.i("status", 0) == 2 ? Store.PAUSED : null;
        List<Task> mine = new ArrayList<>();
        for (Task t : r.s.tasks.descendingMap().values()) {
            if (t.owner == u.uid && !t.deleted && (status == null || status.equals(t.status))) mine.add(t);
        }
        JSONArray out = new JSONArray().put(Store.obj("balance", Store.money(u.balance)));
        for (Task t : Store.page(r, mine)) {
            out.put(Store.obj("id", t.id, "url", t.url, "task_name", t.name, "type_name", r.s.types.get(t.type).name,
                    "status_name", t.status, "wtype", t.wtype));
        }
        return out;
    }

    static Object state(Req r) throws JSONException {
        Task t = own(r, r.user(), r.i("task_id", -1));
        if (t == null) return Store.err("300", "Задание не найдено");
        switch (r.i("state", 0)) {
            case 1:
                if (t.status.equals("Заблокировано")) return Store.err("300", "Задание заблокировано");
                t.status = Store.RUNNING;
                break;
            case 2: t.status = Store.PAUSED; break;
            case 3: t.deleted = true; break;
            default: return Store.obj("response", 0);
        }
        return Store.obj("response", 1);
    }

    static Object update(Req r) throws JSONException {
        User u = r.user();
        Task t = own(r, u, r.i("tid", -1));
        if (t == null) return Store.err("300", "Задание не найдено");
        int quantity = r.i("limit", -1);
        if (quantity < Math.max(1, t.people)) return Store.err("300", "Количество должно быть не меньше " + Math.max(1, t.people));
        long cost = t.price * (quantity - t.quantity);
        if (cost > u.balance) return Store.err("300", "Недостаточно средств на балансе: нужно " + Store.money(cost));
        u.balance -= cost;
        t.quantity = quantity;
        String name = r.p("task_name").trim();
        t.name = name.isEmpty() ? "Без названия" : name;
        t.fromTime = r.p("from_time");
        t.untilTime = r.p("until_time");
        t.dailyLimit = r.p("daily_limit");
        return Store.obj("code", 200);
    }

    private static Task own(Req r, User u, int tid) {
        Task t = r.s.tasks.get(tid);
        return t == null || t.deleted || t.owner != u.uid ? null : t;
    }

    private static Object full(Store s, Task t) throws JSONException {
        return Store.obj("id", t.id, "type", t.type, "wtype", t.wtype, "url", t.url, "text", t.text, "task_name", t.name,
                "type_name", s.types.get(t.type).name, "status_name", t.status, "price", Store.money(t.price),
                "from_time", t.fromTime, "until_time", t.untilTime, "daily_limit", t.dailyLimit, "quantity", t.quantity,
                "date", t.date, "spent", Store.money(t.spent), "town_names", "", "min_age", "0", "max_age", "100",
                "people", t.people, "sex", 0);
    }
}
