/*
 * Robolectric tests for the session rules behind login and registration: a stored PHP session the
 * server no longer knows is renewed with the saved login on History and Referals, while the menu
 * and a failed renewal return to the login screen. Each test swaps the stored session through
 * VktSessionManager, builds a screen directly and waits for the activity it starts. Other tests
 * cover social cookies kept per account across logouts, a captcha solved only by the right image
 * order, and which registration checks the app makes and which the server makes; register drives
 * one attempt and keeps a fresh captcha ready.
 */
package ru.dralelor.vkt3;

import android.webkit.CookieManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.StubBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dralelor.vkt3.LoginJobsTest.arrangeCaptcha;
import static ru.dralelor.vkt3.LoginJobsTest.fillRegistration;
import static ru.dralelor.vkt3.LoginJobsTest.loadedCaptcha;
import static ru.dralelor.vkt3.LoginJobsTest.logInWithPassword;
import static ru.dralelor.vkt3.TestSupport.next;
import static ru.dralelor.vkt3.LoginJobsTest.sessionPrefs;
import static ru.dralelor.vkt3.LoginJobsTest.shown;
import static ru.dralelor.vkt3.LoginJobsTest.startApp;
import static ru.dralelor.vkt3.TestSupport.text;
import static ru.dralelor.vkt3.TestSupport.PASSWORD;
import static ru.dralelor.vkt3.TestSupport.waitFor;

/** The rules the login jobs rest on: sessions, the captcha, the registration checks. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    /**
     * The shared stub backend, used here to read uids and captcha solutions and to simulate an
     * outage.
     */
    private final StubBackend backend = TestSupport.backend();

    private static VktSessionManager manager() {
        // A new manager over the application context writes the stored session that the screens
        // and sessionPrefs read.
        return new VktSessionManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void unknownSessionIsRenewedWithTheStoredLoginAndTheScreenComesBack() throws Exception {
        String email = TestSupport.newUser(4);
        TestSupport.logIn(email);
        // Replaces the stored PHPSESSID with one the backend never issued.
        manager().changePHPSession("gone" + System.nanoTime());
        History history = Robolectric.buildActivity(History.class).setup().get();
        // History detects the unknown session, renews it and finishes so that it can start again.
        waitFor(history::isFinishing);
        String renewed = sessionPrefs().getString("PHPSESSID", null);
        // The renewed id is 26 lowercase letters or digits.
        assertTrue(renewed.matches("[a-z0-9]{26}"));
        History again = next(history, History.class);
        waitFor(() -> text(again, R.id.history_balance).equals("4.00"));
        // The restarted screen loads with the renewed session and does not renew again.
        assertEquals(renewed, sessionPrefs().getString("PHPSESSID", null));
    }

    @Test
    public void aPasswordWithFormCharactersRegistersAndRenewsTheSession() {
        // &, =, + and % would split or change a form field unless encoded, so success shows the
        // password is sent intact both when registering and when renewing.
        String password = "a&b=c+d%e";
        Registration reg = openRegistration();
        fillRegistration(reg, "form" + System.nanoTime() + "@mail.example", password, password);
        // Arranges the captcha images in the right order for this session.
        arrangeCaptcha(reg, reg.PHPSession, true);
        reg.findViewById(R.id.registration_button).performClick();
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        next(reg, MenuActivity.class);
        manager().changePHPSession("gone" + System.nanoTime());
        History history = Robolectric.buildActivity(History.class).setup().get();
        waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
        // History renews with the stored password, restarts, and the new screen must finish
        // loading.
        MoneyJobsTest.loaded(next(history, History.class));
    }

    @Test
    public void referralsOnAnExpiredSessionRenewItWhenOpenedAndWhenPaged() throws Exception {
        TestSupport.logIn(TestSupport.newUser(0));
        manager().changePHPSession("gone" + System.nanoTime());
        Referals referals = Robolectric.buildActivity(Referals.class).setup().get();
        waitFor(() -> shadowOf(referals).peekNextStartedActivity() != null);
        Referals again = MoneyJobsTest.loaded(next(referals, Referals.class));
        // Only the session held in the screen's user map is made unknown, so the request made by
        // paging is what triggers the renewal.
        again.user.put("PHPSESSID", "gone" + System.nanoTime());   // the session the screen holds expires
        again.padgingRight.performClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        MoneyJobsTest.loaded(next(again, Referals.class));
    }

    @Test
    public void renewalThatFailsLogsOutToTheLoginScreen() throws Exception {
        String email = TestSupport.newUser(0);
        TestSupport.logIn(email);
        // Stores an unknown session together with login data the server does not accept, so the
        // renewal attempt itself fails.
        manager().createLoginSession("x", email, String.valueOf(backend.uidOf(email)), "gone" + System.nanoTime(), email, "changed");
        History history = Robolectric.buildActivity(History.class).setup().get();
        waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
        next(history, LoginActivity.class);
        // A failed renewal also clears the stored session.
        assertFalse(sessionPrefs().contains("PHPSESSID"));
    }

    @Test
    public void menuOnAnUnknownSessionReturnsToLogin() throws Exception {
        TestSupport.logIn(TestSupport.newUser(0));
        manager().changePHPSession("gone" + System.nanoTime());
        // The menu does not renew: it goes straight to the login screen and clears the session.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        next(menu, LoginActivity.class);
        assertFalse(sessionPrefs().contains("PHPSESSID"));
    }

    @Test
    public void menuOnADatabaseFailureShowsTheErrorAndKeepsTheSession() throws Exception {
        TestSupport.logIn(TestSupport.newUser(0));
        // Makes the backend fail its requests inside the try block; the finally restores it so
        // later tests are unaffected.
        backend.setOutage(200);
        try {
            MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(menu.getString(R.string.error_server_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // A server failure is not a lost session: no screen starts and PHPSESSID is kept.
            assertNull(shadowOf(menu).peekNextStartedActivity());
            assertTrue(sessionPrefs().contains("PHPSESSID"));
        } finally {
            backend.setOutage(0);
        }
    }

    @Test
    public void eachAccountKeepsItsOwnSocialCookies() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        String first = TestSupport.newUser(0), second = TestSupport.newUser(0);
        TestSupport.logIn(first);
        // A VK cookie set while the first account is logged in must be gone after logout and
        // absent for the second account.
        cookies.setCookie(".vk.com", "remixsid=first");
        logoutFromMenu();
        assertNull(cookies.getCookie(".vk.com"));
        TestSupport.logIn(second);
        assertNull(cookies.getCookie(".vk.com"));
        cookies.setCookie(".ok.ru", "sid=second");
        logoutFromMenu();
        // Logging the first account back in restores its own VK cookie but none of the second
        // account's OK cookie.
        TestSupport.logIn(first);
        assertEquals("remixsid=first", cookies.getCookie(".vk.com"));
        assertFalse(String.valueOf(cookies.getCookie(".ok.ru")).contains("second"));
    }

    private static void logoutFromMenu() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        shadowOf(menu).clickMenuItem(R.id.action_logout);
        // Waits for the activity that logout starts, which marks the logout as finished.
        waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
    }

    @Test
    public void aWrongImageOrderKeepsTheCaptchaAndTheRightOneLogsIn() {
        String email = TestSupport.newUser(0);
        LoginActivity login = startApp();
        // Three wrong passwords make the login screen require a captcha.
        for (int i = 0; i < 3; i++) logInWithPassword(login, email, "wrong" + i);
        CaptchaViewFragment first = loadedCaptcha(login, null);
        // With the images arranged wrongly, even the right password does not log in: the captcha
        // stays and a new one replaces first.
        arrangeCaptcha(login, login.PHPSession, false);
        logInWithPassword(login, email, PASSWORD);
        assertTrue(shown(login, R.id.cats_layout));
        assertNull(shadowOf(login).peekNextStartedActivity());
        loadedCaptcha(login, first);
        arrangeCaptcha(login, login.PHPSession, true);
        logInWithPassword(login, email, PASSWORD);
        next(login, MenuActivity.class);
    }

    @Test
    public void registrationStopsInTheAppOnRulesBoxAndPasswords() {
        Registration reg = openRegistration();
        String sid = reg.PHPSession;
        loadedCaptcha(reg, null);
        // Each case below is refused by the app before anything is sent.
        fillRegistration(reg, "checks" + System.nanoTime() + "@mail.example", "secret7", "secret7");
        ((CheckBox) reg.findViewById(R.id.reg_rules_checkbox)).setChecked(false);
        assertEquals(reg.getString(R.string.registration_havnt_checked_agreement), register(reg));
        fillRegistration(reg, "checks@mail.example", "short", "short");
        assertEquals(reg.getString(R.string.registration_password_short), register(reg));
        fillRegistration(reg, "checks@mail.example", "secret7", "secret8");
        assertEquals(reg.getString(R.string.registration_passwords_dont_match), register(reg));
        assertNotNull("the server checked nothing: its captcha is still pending", backend.captchaSolution(sid));
    }

    @Test
    public void registrationShowsTheServersAnswers() {
        String used = TestSupport.newUser(0);
        Registration reg = openRegistration();
        fillRegistration(reg, used, "secret7", "secret7");
        arrangeCaptcha(reg, reg.PHPSession, true);
        // Each server refusal uses up the captcha, so it is arranged again before every attempt.
        assertEquals("Этот e-mail уже зарегистрирован", register(reg));
        // An address on the reserved .invalid domain, which the server reports as not existing.
        fillRegistration(reg, "someone@mail.invalid", "secret7", "secret7");
        arrangeCaptcha(reg, reg.PHPSession, true);
        assertEquals(reg.getString(R.string.registration_email_doesnt_exist), register(reg));
        fillRegistration(reg, "fresh" + System.nanoTime() + "@mail.example", "secret7", "secret7");
        arrangeCaptcha(reg, reg.PHPSession, false);
        assertEquals("Неверно указан порядок картинок", register(reg));
        assertNull(shadowOf(reg).peekNextStartedActivity());
    }

    private static Registration openRegistration() {
        LoginActivity login = startApp();
        login.findViewById(R.id.login_registration).performClick();
        return next(login, Registration.class);
    }

    /** Clicks register and returns the red block's text; a server check is followed by a new captcha. */
    private static String register(Registration reg) {
        // Hiding the block makes the wait end on this attempt's message rather than on an older
        // one.
        reg.findViewById(R.id.reg_error_block).setVisibility(android.view.View.GONE);
        reg.findViewById(R.id.registration_button).performClick();
        // The button becomes clickable again only once the attempt has ended.
        waitFor(() -> shown(reg, R.id.reg_error_block) && reg.regButton.isClickable());
        // A null solution means the server used up this captcha, so a refresh loads a new one for
        // the next attempt; refusals made in the app leave it pending and skip this.
        if (reg.PHPSession != null && TestSupport.backend().captchaSolution(reg.PHPSession) == null) {
            CaptchaViewFragment old = loadedCaptcha(reg, null);
            reg.findViewById(R.id.refresh_captcha_button).performClick();
            loadedCaptcha(reg, old);
        }
        return text(reg, R.id.reg_error_text);
    }
}
