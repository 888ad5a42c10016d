/*
 * Robolectric tests for the limits behind the money flows: how the withdrawal screen and the
 * server each check a sum, what cancelling does when nothing is pending, how the ten-percent
 * referral share adds up, and how linking an account that another user owns is refused. They reuse
 * MoneyJobsTest's helpers, seed state with direct API posts and backend calls, then check both the
 * screens and the backend's balance.
 */
package ru.dralelor.vkt3;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.dralelor.vkt3.TestSupport.next;
import static ru.dralelor.vkt3.TestSupport.text;
import static ru.dralelor.vkt3.LoginJobsTest.uniqueAccount;
import static ru.dralelor.vkt3.MoneyJobsTest.API;
import static ru.dralelor.vkt3.MoneyJobsTest.fromMenu;
import static ru.dralelor.vkt3.MoneyJobsTest.latestDialog;
import static ru.dralelor.vkt3.MoneyJobsTest.loaded;
import static ru.dralelor.vkt3.MoneyJobsTest.money;
import static ru.dralelor.vkt3.MoneyJobsTest.page;
import static ru.dralelor.vkt3.MoneyJobsTest.pageGivesToken;
import static ru.dralelor.vkt3.MoneyJobsTest.performVkTasks;
import static ru.dralelor.vkt3.MoneyJobsTest.registerReferral;
import static ru.dralelor.vkt3.MoneyJobsTest.send;
import static ru.dralelor.vkt3.MoneyJobsTest.withdraw;
import static ru.dralelor.vkt3.TestSupport.idleFor;
import static ru.dralelor.vkt3.TestSupport.backend;
import static ru.dralelor.vkt3.TestSupport.logIn;
import static ru.dralelor.vkt3.TestSupport.newUser;
import static ru.dralelor.vkt3.TestSupport.post;
import static ru.dralelor.vkt3.TestSupport.waitFor;

/** The rules the money jobs rest on: withdrawal limits, cancelling with none pending, referral income; linking refused. */
@RunWith(RobolectricTestRunner.class)
public class MoneyRulesTest {

    /**
     * Opens the withdrawal screen through the history screen's button once its load has ended; a
     * user must already be logged in.
     */
    static WithdrawNew withdrawScreen() {
        History h = loaded(fromMenu(R.id.balance_list_intention, History.class));
        h.withdraw_button.performClick();
        return next(h, WithdrawNew.class);
    }

    @Test
    public void withdrawalIsLimitedByTheBalanceTheScreenHoldsAndTheServers() throws Exception {
        String email = newUser(10);
        String sid = logIn(email);
        WithdrawNew w = withdrawScreen();
        // Page 4 is the last tab; "0" and "abc" both give the fill-fields message.
        WithdrawPageFragment paypal = page(w, 4);
        assertEquals(w.getString(R.string.withdraw_fill_fields), send(paypal, "me@mail.example", "0"));
        assertEquals(w.getString(R.string.withdraw_fill_fields), send(paypal, "me@mail.example", "abc"));

        // The 8.00 is requested and paid out outside the screen, so the server holds 2.00 with
        // nothing pending, while the toolbar still shows 10.00.
        withdraw(sid, "8.00");   // spent elsewhere: the screen still holds 10.00
        backend().payOut(email);
        // 5 passes the screen's own check against 10.00, so this text is the server's refusal.
        assertEquals("Сумма больше вашего баланса", send(paypal, "me@mail.example", "5"));
        assertEquals("2.00", backend().balance(email));
        assertEquals("10.00", w.toolbarMoney.getText().toString());

        // Withdrawing the whole 2.00 succeeds and sets the screen to 0.00, after which even 0.01
        // on another page fails the screen's check.
        assertEquals(w.getString(R.string.withdraw_success, "0.00"), send(paypal, "me@mail.example", "2"));   // the whole balance
        assertEquals(w.getString(R.string.withdraw_sum_above_balance), send(page(w, 1), "79001234567", "0.01"));
        assertEquals("0.00", backend().balance(email));
        assertEquals(3, new JSONArray(post(API, "action=history&offset=0&limit=10", sid)).length());
    }

    @Test
    public void cancelWithNonePendingShowsTheErrorMarkAndKeepsTheScreen() throws Exception {
        // Start at 5.00 with 3.00 pending; the request is cancelled by API after the screen has
        // loaded, so the screen still shows its cancel button.
        String email = newUser(5);
        String sid = logIn(email);
        withdraw(sid, "3.00");
        History h = loaded(fromMenu(R.id.balance_list_intention, History.class));
        post(API, "action=cancel_withdraw", sid);   // cancelled elsewhere meanwhile
        h.lvHistory.getChildAt(0).findViewById(R.id.history_cancel_withdraw).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server refuses this second cancel: the error mark shows, is hidden about two seconds
        // later, and the screen is not restarted.
        waitFor(() -> h.littleProgressBarError.getVisibility() == View.VISIBLE);
        idleFor(2000);
        assertEquals(View.INVISIBLE, h.littleProgressBarError.getVisibility());
        assertFalse(h.isFinishing());
        // Only the cancel made by API returned the 3.00.
        assertEquals("5.00", backend().balance(email));
        assertEquals(3, new JSONArray(post(API, "action=history&offset=0&limit=10", sid)).length());   // one pending turned inactive, one refund
    }

    @Test
    public void referrerEarnsTenPercentOfEachReferralsTasks() throws Exception {
        String email = newUser(0);
        int uid = backend().uidOf(email);
        // big completes three tasks and small one; each share is a tenth of that referral's
        // kopecks, rounded down before the two are added.
        String big = registerReferral(uid), small = registerReferral(uid);
        long fromBig = performVkTasks(big, 3) / 10, fromSmall = performVkTasks(small, 1) / 10;   // 10% of what each earned
        assertEquals(money(fromBig + fromSmall), backend().balance(email));

        logIn(email);
        Referals r = loaded(fromMenu(R.id.menu_referals_intention, Referals.class));
        assertEquals(money(fromBig + fromSmall), text(r, R.id.referals_partnership_profit));
        // small registered later, so it heads the default order; sort position 1 orders by income
        // and puts big first.
        assertEquals(small, r.referalsItems.get(0).ref_name);   // by registration date
        assertEquals(money(fromSmall), r.referalsItems.get(0).income);
        r.onUserInteraction();
        ((Spinner) r.findViewById(R.id.referals_sorting_spinner)).setSelection(1);   // income
        waitFor(() -> r.referalsItems.size() == 2 && r.referalsItems.get(0).ref_name.equals(big));
        assertEquals(money(fromBig), r.referalsItems.get(0).income);
    }

    @Test
    public void anAccountLinkedToAnotherUserIsRefused() throws Exception {
        int account = uniqueAccount();
        String owner = newUser(0);
        // The account is linked to owner directly on the backend before the second user tries it.
        backend().linkNetwork(owner, 8, account);
        String sid = logIn(newUser(0));
        ProfileList profiles = fromMenu(R.id.menu_profile_intention, ProfileList.class);
        profiles.findViewById(R.id.ok_profile_button).performClick();
        Profile profile = next(profiles, Profile.class);
        profile.attachButton.performClick();
        pageGivesToken(profile, account);
        waitFor(() -> profile.errorBlock.getVisibility() == View.VISIBLE);
        assertEquals("Этот аккаунт уже привязан к другому пользователю", text(profile, R.id.profile_error_text));
        // After the refusal the attach button stays, and the task list reports the network as not
        // linked.
        assertEquals(View.VISIBLE, profile.attachButton.getVisibility());
        assertFalse(new JSONArray(post("https://tasks.example/api/all.php", "action=get_list&offset=0", sid))
                .getJSONObject(0).getJSONObject("social").getBoolean("ok"));
    }
}
