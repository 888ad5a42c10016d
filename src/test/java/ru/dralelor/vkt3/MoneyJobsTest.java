/*
 * Robolectric tests that drive the money screens (social profiles, balance history, withdrawal,
 * cancelling a withdrawal, referrals) against the stub backend, plus helpers that other test
 * classes import. Each test creates its users on the backend and seeds state through direct API
 * posts such as withdraw, cancel_withdraw, reg and check_vk. It then opens a screen through
 * fromMenu and waits with loaded or waitFor until the asynchronous load ends before it reads any
 * view. Amounts pass between helpers as kopecks, and money turns them into the screens'
 * two-decimal text, so expected strings come from the same numbers the backend reports.
 */
package ru.dralelor.vkt3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dralelor.vkt3.LoginJobsTest.uniqueAccount;
import static ru.dralelor.vkt3.TaskListJobsTest.openList;
import static ru.dralelor.vkt3.TaskListJobsTest.row;
import static ru.dralelor.vkt3.TaskListJobsTest.rows;
import static ru.dralelor.vkt3.TestSupport.PASSWORD;
import static ru.dralelor.vkt3.TestSupport.backend;
import static ru.dralelor.vkt3.TestSupport.idleFor;
import static ru.dralelor.vkt3.TestSupport.logIn;
import static ru.dralelor.vkt3.TestSupport.newUser;
import static ru.dralelor.vkt3.TestSupport.next;
import static ru.dralelor.vkt3.TestSupport.post;
import static ru.dralelor.vkt3.TestSupport.sendPage;
import static ru.dralelor.vkt3.TestSupport.text;
import static ru.dralelor.vkt3.TestSupport.waitFor;

/** Jobs J17-J21: social profiles, balance history, withdrawal, cancelling it, referrals. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
    /**
     * Endpoint for the direct posts: withdraw, cancel_withdraw, history, auth and check_vk all go
     * here.
     */
    static final String API = "https://service.example/api/all.php";

    // ---- helpers shared with other tests ----

    /** The screen a button of the logged-in user's main menu opens. */
    static <T extends Activity> T fromMenu(int button, Class<T> cls) {
        // Builds and fully sets up a fresh menu for whichever user is logged in, so callers must
        // log in first; next then gives the activity that the click started as a cls instance.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(button).performClick();
        return next(menu, cls);
    }

    static History loaded(History h) {
        // Ready only when the rows have arrived and the loading image is gone, so assertions never
        // read a half-loaded screen.
        waitFor(() -> h.historyJsonArray != null && h.loadingimage.getVisibility() == View.GONE);
        return h;
    }

    static Referals loaded(Referals r) {
        // The hidden loading image alone marks the end of the load, which also works for a user
        // with no referrals, whose list stays empty.
        waitFor(() -> r.loadingImage.getVisibility() == View.GONE);
        return r;
    }

    /** Row i of the list as its adapter draws it. */
    static View historyRow(History h, int i) {
        // A null convertView makes the adapter inflate a new row, so rows that are not on screen
        // can be read too.
        return h.lvHistory.getAdapter().getView(i, null, h.lvHistory);
    }

    static int statusIcon(History h, int i) {
        // Reads, through Robolectric's shadow, the drawable resource id behind the row's status
        // image, so tests compare it with R.drawable constants.
        return shadowOf(((ImageView) historyRow(h, i).findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId();
    }

    static void withdraw(String sid, String sum) throws Exception {
        // Posts a QIWI withdrawal with a fixed purse straight to the API, bypassing the screens;
        // the answer must contain 200, so a refused request fails the test here.
        assertTrue(post(API, "action=withdraw&method=qiwi&purse=79001234567&sum=" + sum, sid).contains("200"));
    }

    /** The withdrawal screen's page of this method, chosen by its tab. */
    static WithdrawPageFragment page(WithdrawNew w, int position) {
        ((TabLayout) w.findViewById(R.id.tabs)).getTabAt(position).select();
        // A one-element array lets the lambda below store the fragment it finds, since a lambda
        // may capture only effectively final locals.
        WithdrawPageFragment[] found = new WithdrawPageFragment[1];
        waitFor(() -> {
            // Scans every attached fragment because several withdrawal pages can be attached at
            // once; only the one with this pageNumber and an inflated view qualifies.
            for (Fragment f : w.getSupportFragmentManager().getFragments()) {
                if (f instanceof WithdrawPageFragment && ((WithdrawPageFragment) f).pageNumber == position && f.getView() != null) {
                    found[0] = (WithdrawPageFragment) f;
                }
            }
            // Also requires the pager to show this position, so the returned page is the one on
            // screen.
            return found[0] != null && w.pager.getCurrentItem() == position;
        });
        return found[0];
    }

    /** Fills a page and sends it; waits until the page shows its message. */
    static String send(WithdrawPageFragment page, String purse, String sum) {
        page.purseEditText.setText(purse);
        page.sumEditText.setText(sum);
        // Hiding the message first makes the wait below end on this send's answer rather than on a
        // message still shown from an earlier send.
        page.messageTextView.setVisibility(View.GONE);
        page.withdrawButton.performClick();
        waitFor(() -> page.messageTextView.getVisibility() == View.VISIBLE);
        return page.messageTextView.getText().toString();
    }

    /** A user registered with the referrer's code, as the registration screen sends it; returns its session id (= its name). */
    static String registerReferral(int referrerUid) throws Exception {
        // The session id also serves as the unique e-mail prefix, which is why the user's name
        // equals it.
        String sid = "ref" + System.nanoTime();
        // Requesting the images makes the backend create a captcha for this session; its solution
        // is then read from the backend rather than solved.
        post("https://app.example/api/all.php?action=get_images", "", sid);
        int[] c = backend().captchaSolution(sid);
        // Sends the four captcha answers as cats[] and carries the referrer's uid in the ref
        // cookie, which is how the backend ties the new user to the referrer.
        String answer = post("https://app.example/api/all.php", "action=reg&email=" + sid + "@mail.example&pass=" + PASSWORD
                + "&js_on=2026&timezone_diff=0&cats[]=" + c[0] + "&cats[]=" + c[1] + "&cats[]=" + c[2] + "&cats[]=" + c[3],
                sid + "; ref=" + referrerUid);   // the cookie becomes "PHPSESSID=<sid>; ref=<uid>; a=1"
        // The server's answer is the failure message, so a refused registration shows why.
        assertTrue(answer, answer.contains("200"));
        return sid;
    }

    /** A VK task (type 1, 0.50) that a new advertiser orders; returns its id. The list shows it first. */
    static int orderVkTask(int quantity) throws Exception {
        // Each call uses a new advertiser created with 100, so every order has funds and every
        // task is newer than all earlier ones, which is why the list shows it first.
        String adv = "adv" + System.nanoTime();
        post(API, "action=auth&email=" + newUser(100) + "&password=" + PASSWORD, adv);
        return new JSONObject(post("https://campaigns.example/api/all.php", "action=add_task&wtype=1&type=1&task_name=R&url=vk.com/club"
                + adv + "&text=&quantity=" + quantity, adv)).getInt("tid");
    }

    /** The session's user links a VK account and performs n new VK tasks; returns its balance, in kopecks. */
    static long performVkTasks(String sid, int n) throws Exception {
        // Links a fresh VK account to the session's user; each check_vk below must name this same
        // vk_id.
        int account = uniqueAccount();
        post("https://service.example/app_handlers/update_vk.php", "token=" + account, sid);
        JSONObject done = null;
        // Each round orders its own one-slot task and completes it; n must be at least 1, because
        // the balance is read from the last answer.
        for (int i = 0; i < n; i++) {
            done = new JSONObject(post(API, "action=check_vk&vk_type=1&vk_id=" + account + "&tid=" + orderVkTask(1), sid));
            assertEquals("200", done.getString("code"));
        }
        // The balance arrives in rubles as a double; rounding after multiplying by 100 keeps a
        // value like 0.4999999 as 50 kopecks instead of truncating it to 49.
        return Math.round(done.getDouble("balance") * 100);
    }

    /** Makes the HTMLOUT interface get a page with this token, as the ulogin token page's script does. */
    static void pageGivesToken(Profile profile, int token) throws Exception {
        sendPage(profile.mWebview, "<html><script>var token = '" + token + "';</script></html>");
    }

    static String money(long kopecks) {
        // Example: 1750 kopecks gives 17.5f, printed as "17.50".
        return String.format("%.2f", kopecks / 100f);
    }

    static AlertDialog latestDialog() {
        // Robolectric remembers the last dialog shown, so tests call this right after the click
        // that should open one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // ---- the jobs ----

    @Test
    public void j17_profileLinksNetworkAndItsTasksOpen() throws Exception {
        logIn(newUser(0));
        ProfileList profiles = fromMenu(R.id.menu_profile_intention, ProfileList.class);
        profiles.findViewById(R.id.vk_profile_button).performClick();
        Profile profile = next(profiles, Profile.class);
        assertEquals(profile.getString(R.string.vkontake), text(profile, R.id.profile_network_name));
        // Attaching must show the embedded WebView loaded with the ulogin URL the screen holds.
        profile.attachButton.performClick();
        assertEquals(View.VISIBLE, profile.mWebview.getVisibility());
        assertEquals(profile.uloginUrl, shadowOf(profile.mWebview).getLastLoadedUrl());
        int account = uniqueAccount();
        pageGivesToken(profile, account);
        // The success block appears only after the token has been handled, so the wait precedes
        // the text check.
        waitFor(() -> profile.successBlock.getVisibility() == View.VISIBLE);
        assertEquals(profile.getString(R.string.profile_account_attached, profile.getString(R.string.vkontake)), text(profile, R.id.profile_success_text));
        assertEquals(View.GONE, profile.attachButton.getVisibility());

        // Ordered after linking, so this task is the newest and must head the list.
        int tid = orderVkTask(1);
        ListTasks list = openList();
        // The list's social object carries the linked vk_id, showing the link reached the task
        // list.
        assertEquals(account, list.socialObj.getInt("vk_id"));
        assertEquals(tid, rows(list).get(0).getInt("id"));
        // Clicking the first row must start TaskDescription.
        list.lvList.performItemClick(row(list, 0), 0, 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(TaskDescription.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void j18_historyShowsBalanceAndRowsPagesAndReloads() throws Exception {
        // Worked numbers: start at 20.00; each of six withdraw-and-cancel rounds leaves two rows
        // (the cancelled request, now inactive, and its refund) and no net change; the final 2.50
        // stays pending, giving 13 rows and a balance of 17.50.
        String email = newUser(20);
        String sid = logIn(email);
        for (int i = 0; i < 6; i++) {
            withdraw(sid, "1.00");
            post(API, "action=cancel_withdraw", sid);
        }
        withdraw(sid, "2.50");
        History h = loaded(fromMenu(R.id.balance_list_intention, History.class));
        assertEquals("17.50", text(h, R.id.history_balance));
        // A page holds 10 rows, newest first: the pending 2.50, then the last refund, then the
        // last cancelled request.
        assertEquals(10, h.lvHistory.getAdapter().getCount());
        assertEquals("2.50", text(historyRow(h, 0), R.id.history_item_sum));
        assertEquals(new SimpleDateFormat("dd.MM.yy").format(new Date()), text(historyRow(h, 0), R.id.history_item_date));
        int[] icons = {R.drawable.history_clock, R.drawable.history_opacity_plus, R.drawable.history_cancel};   // pending, Возврат, Не активна
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], statusIcon(h, i));
            // Only the pending row offers the cancel button.
            assertEquals(i == 0, historyRow(h, i).findViewById(R.id.history_cancel_withdraw).getVisibility() == View.VISIBLE);
        }

        // The second page holds the remaining 13 - 10 = 3 rows, labelled by offsets.
        h.padgingRight.performClick();
        waitFor(() -> h.lvHistory.getAdapter().getCount() == 3);
        assertEquals("10 - 20", h.pagingNumber.getText().toString());
        h.padgingLeft.performClick();
        waitFor(() -> h.lvHistory.getAdapter().getCount() == 10);
        assertEquals("0 - 10", h.pagingNumber.getText().toString());

        // Paying out the 2.50 clears the pending request, so a new 1.00 one is accepted: 17.50 -
        // 1.00 = 16.50 and 14 rows, of which page two holds 4.
        backend().payOut(email);
        withdraw(sid, "1.00");
        // onRefresh reloads the first page and the balance.
        h.onRefresh();
        waitFor(() -> text(h, R.id.history_balance).equals("16.50"));
        assertEquals("1.00", text(historyRow(h, 0), R.id.history_item_sum));
        assertEquals(R.drawable.history_opacity_dollar, statusIcon(h, 1));   // paid out

        h.padgingRight.performClick();
        waitFor(() -> h.lvHistory.getAdapter().getCount() == 4);
        // An empty page shows the no-history text but keeps the balance and the paging controls,
        // so the user can page back.
        h.padgingRight.performClick();   // past the last page
        waitFor(() -> h.noHistoryTextView.getVisibility() == View.VISIBLE);
        // Gives any late update time to change the balance or hide the paging before they are
        // checked.
        idleFor(500);
        assertEquals("16.50", text(h, R.id.history_balance));
        assertEquals(View.VISIBLE, h.historyPaging.getVisibility());
        h.padgingLeft.performClick();
        // The wait tolerates a list without an adapter while it returns from the empty page.
        waitFor(() -> h.lvHistory.getAdapter() != null && h.lvHistory.getAdapter().getCount() == 4);
    }

    @Test
    public void j19_eachWithdrawalPageSendsItsRequest() throws Exception {
        String email = newUser(50);
        logIn(email);
        History h = loaded(fromMenu(R.id.balance_list_intention, History.class));
        h.withdraw_button.performClick();
        WithdrawNew w = next(h, WithdrawNew.class);
        assertEquals("50.00", w.toolbarMoney.getText().toString());
        // One purse for each method page, in tab order.
        String[] purses = {"79001234567", "79007654321", "410011234567890", "R123456789012", "me@mail.example"};
        for (int i = 0; i < 5; i++) {
            // Page i sends i + 1 rubles, so after it the total sent is (i + 1)(i + 2) / 2 rubles;
            // after page 4 that is 15, leaving 5000 - 1500 = 3500 kopecks, "35.00".
            String left = money(5000 - 100 * (i + 1) * (i + 2) / 2);
            assertEquals(w.getString(R.string.withdraw_success, left), send(page(w, i), purses[i], (i + 1) + ".00"));
            assertEquals(left, w.toolbarMoney.getText().toString());
            // Paying out each request but the last clears the pending one so the next page is not
            // refused; the 5.00 request stays pending.
            if (i < 4) backend().payOut(email);
        }
        assertEquals("35.00", backend().balance(email));

        WithdrawPageFragment mobile = page(w, 0);
        // With 35.00 left, 35.01 is over the limit, an empty sum or purse gives the fill-fields
        // message, and a valid request meets the pending 5.00, so the server's refusal text is
        // shown.
        assertEquals(w.getString(R.string.withdraw_sum_above_balance), send(mobile, purses[0], "35.01"));
        assertEquals(w.getString(R.string.withdraw_fill_fields), send(mobile, purses[0], ""));
        assertEquals(w.getString(R.string.withdraw_fill_fields), send(mobile, "", "1"));
        assertEquals("У вас уже есть заявка на рассмотрении: дождитесь выплаты или отмените её", send(mobile, purses[0], "1"));
        // None of the refused sends changed the balance.
        assertEquals("35.00", backend().balance(email));

        // Going back opens a fresh History that lists the five withdrawals, with the pending one
        // on top.
        w.onBackPressed();
        History after = loaded(next(w, History.class));
        assertEquals("35.00", text(after, R.id.history_balance));
        assertEquals(5, after.lvHistory.getAdapter().getCount());
        assertEquals("5.00", text(historyRow(after, 0), R.id.history_item_sum));
        assertEquals(R.drawable.history_clock, statusIcon(after, 0));
    }

    @Test
    public void j20_pendingRowAsksCancelsAndTheMoneyComesBack() throws Exception {
        // Start at 10.00 with a 4.00 request pending, so the screen shows 6.00.
        String email = newUser(10);
        withdraw(logIn(email), "4.00");
        History h = loaded(fromMenu(R.id.balance_list_intention, History.class));
        assertEquals("6.00", text(h, R.id.history_balance));
        // Uses the row the list has drawn, so the click reaches the listener the screen set.
        View cancel = h.lvHistory.getChildAt(0).findViewById(R.id.history_cancel_withdraw);
        cancel.performClick();
        assertEquals(h.getString(R.string.history_sure_about_decline), ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // Declining must do nothing: three seconds later the screen is still open and the balance
        // unchanged.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(3000);
        assertFalse(h.isFinishing());
        assertEquals("6.00", backend().balance(email));

        cancel.performClick();
        // Confirming cancels: the screen shows its success mark, then finishes and starts History
        // again.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> h.littleProgressBarSuccess.getVisibility() == View.VISIBLE);
        idleFor(2000);
        assertTrue(h.isFinishing());
        History again = loaded(next(h, History.class));
        // The refund brings the balance back to 10.00; the top row is the refund, and the request
        // below it is inactive and no longer cancellable.
        assertEquals("10.00", text(again, R.id.history_balance));
        assertEquals(R.drawable.history_opacity_plus, statusIcon(again, 0));
        assertEquals("4.00", text(historyRow(again, 0), R.id.history_item_sum));
        assertEquals(R.drawable.history_cancel, statusIcon(again, 1));
        assertEquals(View.GONE, historyRow(again, 1).findViewById(R.id.history_cancel_withdraw).getVisibility());
    }

    @Test
    public void j21_referralsShowLinkIncomeCountListPagingSortingAndDetails() throws Exception {
        // Eleven referrals fill one page of 10 and leave 1 for the second page.
        String email = newUser(0);
        int uid = backend().uidOf(email);
        String[] refs = new String[11];
        for (int i = 0; i < refs.length; i++) refs[i] = registerReferral(uid);
        // earned is the referral's balance in kopecks; the referrer's share is a tenth of it,
        // rounded down by integer division.
        long earned = performVkTasks(refs[0], 1);   // the first one is now the last active
        logIn(email);
        Referals r = loaded(fromMenu(R.id.menu_referals_intention, Referals.class));
        // The link text begins with a space and ends with the referrer's uid.
        assertEquals(" http://referral-app.example/?ref=" + uid, text(r, R.id.referals_ref_link));
        assertEquals(money(earned / 10), text(r, R.id.referals_partnership_profit));
        assertEquals("11", text(r, R.id.referals_ref_count));
        assertEquals(10, r.lvReferals.getAdapter().getCount());
        // The default order puts the newest registration first, so refs[10] heads page one and
        // refs[0] is alone on page two.
        assertEquals(refs[10], r.referalsItems.get(0).ref_name);   // newest registration first

        r.padgingRight.performClick();
        waitFor(() -> r.lvReferals.getAdapter().getCount() == 1);
        assertEquals(refs[0], r.referalsItems.get(0).ref_name);
        r.padgingLeft.performClick();
        waitFor(() -> r.lvReferals.getAdapter().getCount() == 10);
        assertEquals(refs[10], r.referalsItems.get(0).ref_name);

        // The screen is told of a user interaction before the spinner changes, as a real touch
        // would do.
        r.onUserInteraction();
        ((Spinner) r.findViewById(R.id.referals_sorting_spinner)).setSelection(2);   // last activity
        // Position 2 sorts by last activity, and refs[0] is the only active referral, so it comes
        // first.
        waitFor(() -> r.referalsItems.size() == 10 && r.referalsItems.get(0).ref_name.equals(refs[0]));
        View first = r.lvReferals.getAdapter().getView(0, null, r.lvReferals);
        assertEquals(r.getString(R.string.referals_item_income, money(earned / 10)), text(first, R.id.referals_item_income));
        // A row click opens a dialog with that referral's registration date, last activity and
        // source.
        r.lvReferals.performItemClick(first, 0, 0);
        AlertDialog details = latestDialog();
        assertTrue(details.isShowing());
        assertEquals(r.referalsItems.get(0).reg_date, ((TextView) details.findViewById(R.id.referals_reg_date)).getText().toString());
        assertEquals(r.referalsItems.get(0).last_login, ((TextView) details.findViewById(R.id.referals_last_activity)).getText().toString());
        assertEquals(r.referalsItems.get(0).from, ((TextView) details.findViewById(R.id.referals_came_from)).getText().toString());

        // A user without referrals still gets a link but sees count 0, the no-referrals text and
        // no list block.
        String lonely = newUser(0);
        logIn(lonely);
        Referals none = loaded(fromMenu(R.id.menu_referals_intention, Referals.class));
        assertEquals(" http://referral-app.example/?ref=" + backend().uidOf(lonely), text(none, R.id.referals_ref_link));
        assertEquals("0", text(none, R.id.referals_ref_count));
        assertEquals(View.VISIBLE, none.noReferalsTextView.getVisibility());
        assertEquals(View.GONE, none.referalsBlock.getVisibility());
    }
}
