// Stand-in backend for the app's tests (not the real service): balance history, withdrawals and referrals.
package stubs.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import stubs.backend.Store.Row;
import stubs.backend.Store.User;

/**
 * Rules: a withdrawal of a sum above zero and at most the balance, by one of the five methods to a
 * non-empty purse, is taken from the balance at once as a pending "На рассмотрении" row; a user
 * has at most one pending, since the app's cancel names none. cancel_withdraw cancels it: its row
 * becomes "Не активна" and a "Возврат" row gives the money back. Referrals are the users who
 * registered with the user's uid as ref; the referrer earns 10% of what they earn from tasks (see
 * Tasks).
 */
final class Money {
    private static final Set<String> METHODS = Set.of("mobile", "qiwi", "yandex", "webmoney", "paypal");

    static Object history(Req r) throws JSONException {
        User u = r.user();
        JSONArray out = new JSONArray().put(Store.obj("balance", Store.money(u.balance)));
        for (Row row : Store.page(r, u.history)) out.put(Store.obj("sum", Store.money(row.sum), "status", row.status, "date", row.date));
        return out;
    }

    static Object withdraw(Req r) throws JSONException {
        User u = r.user();
        long sum;
        try {
            sum = Store.cents(r.p("sum"));
        } catch (RuntimeException e) {
            sum = 0;
        }
        if (!METHODS.contains(r.p("method"))) return Store.err("300", "Неизвестный способ вывода");
        if (r.p("purse").trim().isEmpty()) return Store.err("300", "Укажите номер кошелька или счёта");
        if (sum <= 0) return Store.err("300", "Укажите сумму больше нуля");
        if (sum > u.balance) return Store.err("300", "Сумма больше вашего баланса");
        if (pending(u) != null) return Store.err("300", "У вас уже есть заявка на рассмотрении: дождитесь выплаты или отмените её");
        u.balance -= sum;
        u.history.add(0, new Row(sum, "На рассмотрении"));
        return Store.obj("code", 200, "balance", Store.money(u.balance));
    }

    static Object cancelWithdraw(Req r) throws JSONException {
        User u = r.user();
        Row row = pending(u);
        if (row == null) return Store.err("300", "Нет заявки на рассмотрении");
        row.status = "Не активна";
        u.balance += row.sum;
        u.history.add(0, new Row(row.sum, "Возврат"));
        return Store.obj("code", 200);
    }

    /** The operator pays the pending withdrawal out: its row becomes "Отправлено". */
    static void payOut(User u) {
        Row row = pending(u);
        if (row != null) row.status = "Отправлено";
    }

    private static Row pending(User u) {
        for (Row row : u.history) {
            if (row.status.equals("На рассмотрении")) return row;
        }
        return null;
    }

    /** get_userinfo_full (first page by registration date) or get_refs (sorted_by 1 reg date, 3 income, 5 last active; paged). */
    static Object referrals(Req r, boolean full) throws JSONException {
        User u = r.user();
        List<User> refs = new ArrayList<>();
        long income = 0;
        for (User x : r.s.users.values()) {
            if (Integer.valueOf(u.uid).equals(x.referrer)) {
                refs.add(x);
                income += x.refGiven;
            }
        }
        int sortedBy = full ? 1 : r.i("sorted_by", 1);
        Comparator<User> order = sortedBy == 3 ? Comparator.comparingLong((User x) -> x.refGiven)
                : sortedBy == 5 ? Comparator.comparingLong((User x) -> x.lastActive) : Comparator.comparingInt((User x) -> x.uid);
        refs.sort(order.thenComparingInt(x -> x.uid).reversed());
        JSONArray table = new JSONArray();
        for (User x : full ? refs.subList(0, Math.min(10, refs.size())) : Store.page(r, refs)) {
            table.put(Store.obj("from", "Реферальная ссылка", "income", Store.money(x.refGiven), "last_login", x.lastSeen,
                    "ref_name", x.first, "ref_uid", String.valueOf(x.uid), "reg_date", x.regDate));
        }
        JSONObject out = Store.obj("refs", Store.obj("firstRefTable", table));
        if (full) {
            out.put("id", String.valueOf(u.uid)).put("ref_income", Store.money(income))
                    .put("ref_count", new JSONArray().put(String.valueOf(refs.size())));
        }
        return out;
    }
}
