/*
 * Tests the login-side user flows from a launcher start: version check, password and social login,
 * captcha, registration, password restore, feedback, info screens, and a stored session with
 * logout. The static helpers do what a user does, and other test classes reuse them. They type
 * into fields, tap the captcha images into the backend's solution, and feed pages into the login
 * web view. Each flow then waits with `waitFor` for the asynchronous answer before checking views,
 * the next started activity, the stored session preferences, or the backend's records.
 */
package ru.dralelor.vkt3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.StubBackend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dralelor.vkt3.TestSupport.PASSWORD;
import static ru.dralelor.vkt3.TestSupport.next;
import static ru.dralelor.vkt3.TestSupport.sendPage;
import static ru.dralelor.vkt3.TestSupport.text;
import static ru.dralelor.vkt3.TestSupport.waitFor;

/** J1-J8 from the app's start against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private final StubBackend backend = TestSupport.backend();

    // ---- helpers shared with other tests ----

    /** Starts the launcher activity as the phone does and waits for the version check. */
    static LoginActivity startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // The version check is done once a session id is set and the progress bar is gone. Tests
        // read `PHPSession` right after this returns.
        waitFor(() -> login.PHPSession != null && login.findViewById(R.id.login_progressbar).getVisibility() == View.GONE);
        return login;
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    /** The captcha fragment once its images are in, waiting for one other than the given (replaced) one. */
    static CaptchaViewFragment loadedCaptcha(FragmentActivity a, CaptchaViewFragment replaced) {
        // The fragment counts as loaded only when its adapter exists. Passing the old fragment as
        // `replaced` makes the wait skip it until a new captcha replaces it.
        waitFor(() -> {
            CaptchaViewFragment f = (CaptchaViewFragment) a.getSupportFragmentManager().findFragmentByTag("captcha_fragment2");
            return f != null && f != replaced && f.capchaAdapter != null;
        });
        return (CaptchaViewFragment) a.getSupportFragmentManager().findFragmentByTag("captcha_fragment2");
    }

    /** Puts the captcha's images in the right order (right=true) or a wrong one, by tapping them as a user does. */
    static void arrangeCaptcha(FragmentActivity a, String sessionId, boolean right) {
        CaptchaViewFragment f = loadedCaptcha(a, null);
        // Fetches the correct order for this session from the backend. Swapping the first two
        // entries gives a wrong order.
        int[] want = TestSupport.backend().captchaSolution(sessionId);
        if (!right) want = new int[] {want[1], want[0], want[2], want[3]};
        // Builds the wanted order one position at a time. For each k it finds where `want[k]` sits
        // now, at p, then taps items p, p-1, …, k+1. The loop expects each tap to move an image
        // one step left. For example, with `[0,1,2,3]` and want `[2,0,1,3]`, at k=0 image 2 is at
        // p=2, and tapping at 2 and then at 1 gives `[2,0,1,3]`.
        for (int k = 0; k < 4; k++) {
            int p = k;
            while (f.getCaptchaArray()[p] != want[k]) p++;
            for (; p > k; p--) {
                RecyclerView.ViewHolder h = f.recyclerView.findViewHolderForAdapterPosition(p);
                h.itemView.performClick();
                // View holders can only be looked up once the layout has settled after the
                // previous tap.
                waitFor(() -> !f.recyclerView.isComputingLayout() && !f.recyclerView.hasPendingAdapterUpdates());
            }
        }
        assertArrayEquals(want, f.getCaptchaArray());
    }

    static void logInWithPassword(LoginActivity login, String email, String password) {
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_button).performClick();
        // The button is disabled while a login request runs, so clickable again means the answer
        // has arrived.
        waitFor(() -> login.loginButton.isClickable());
    }

    /** The ulogin page hands a token to the HTMLOUT interface, as its script does. */
    static void pageGivesToken(LoginActivity login, int button, String token) throws Exception {
        // The button opens the login page in the web view. The sent HTML's script sets the token
        // that the page's script interface receives.
        login.findViewById(button).performClick();
        sendPage(login.findViewById(R.id.login_webview), "<html><script>var token = '" + token + "';</script></html>");
    }

    static void fillRegistration(Registration reg, String email, String password, String confirm) {
        type(reg, R.id.registration_email, email);
        type(reg, R.id.registration_password, password);
        type(reg, R.id.registration_confirm_password, confirm);
        ((android.widget.CheckBox) reg.findViewById(R.id.reg_rules_checkbox)).setChecked(true);
    }

    static SharedPreferences sessionPrefs() {
        // The preferences file where the app keeps `uid` and `PHPSESSID` after a login.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Vkt_secret_pref", Context.MODE_PRIVATE);
    }

    static int uniqueAccount() {
        // Gives a value from 1 to 900000000 for non-negative `nanoTime`, so that each test links a
        // fresh account.
        return (int) (System.nanoTime() % 900000000L) + 1;
    }

    // ---- the jobs ----

    @Test
    public void j1_versionCheckGivesSessionAndOldVersionBlock() {
        // An app version of 2 makes the backend report a newer version than the app's, so the
        // old-version block appears.
        backend.setAppVersion(2);
        try {
            LoginActivity login = startApp();
            // The session id is 26 lowercase letters or digits.
            assertTrue(login.PHPSession.matches("[a-z0-9]{26}"));
            assertTrue(shown(login, R.id.login_old_version));
            login.findViewById(R.id.main_update_continue).performClick();
            // The update button opens the app's store page.
            assertEquals("https://play.google.com/store/apps/details?id=ru.dralelor.vkt3",
                    shadowOf(login).getNextStartedActivity().getData().toString());
            login.findViewById(R.id.main_no_update_continue).performClick();
            assertTrue(!shown(login, R.id.login_old_version));
        } finally {
            // Restores version 1 even on failure, so later launches see no update block.
            backend.setAppVersion(1);
        }
    }

    @Test
    public void j2_passwordLoginWithCaptchaAfterThreeWrongTries() {
        String email = TestSupport.newUser(5);
        LoginActivity login = startApp();
        logInWithPassword(login, email, "wrong1");
        assertTrue(shown(login, R.id.login_error_block));
        assertEquals("Неверный e-mail или пароль", text(login, R.id.login_error_text));
        logInWithPassword(login, email, "wrong2");
        logInWithPassword(login, email, "wrong3");
        // The captcha layout appears only after the third wrong password.
        assertTrue(shown(login, R.id.cats_layout));
        // The captcha is tied to the login screen's session, so it is solved with that session id.
        arrangeCaptcha(login, login.PHPSession, true);
        logInWithPassword(login, email, PASSWORD);
        next(login, MenuActivity.class);
        assertEquals(String.valueOf(backend.uidOf(email)), sessionPrefs().getString("uid", null));
        assertEquals(login.PHPSession, sessionPrefs().getString("PHPSESSID", null));
    }

    @Test
    public void j3_socialLoginOfALinkedAccount() throws Exception {
        String email = TestSupport.newUser(3);
        int vk = uniqueAccount();
        backend.linkNetwork(email, 1, vk);
        LoginActivity login = startApp();
        // The token is the linked account number itself, which the backend maps to the user.
        pageGivesToken(login, R.id.main_vk_login_button, String.valueOf(vk));
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MenuActivity menu = next(login, MenuActivity.class);
        // The menu title is the part of the e-mail before '@', once the user info has loaded.
        waitFor(() -> text(menu, R.id.toolbar_title).equals(email.substring(0, email.indexOf('@'))));
        assertEquals(String.valueOf(backend.uidOf(email)), sessionPrefs().getString("uid", null));
    }

    @Test
    public void j3_unknownSocialAccountContinuesInRegistrationAndIsLinked() throws Exception {
        // A token no user is linked to, so login goes on to registration.
        String token = "ok" + uniqueAccount();
        LoginActivity login = startApp();
        pageGivesToken(login, R.id.main_ok_login_button, token);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Registration reg = next(login, Registration.class);
        assertTrue(shown(reg, R.id.registration_continue_reg_layout));
        String newEmail = "social" + System.nanoTime() + "@mail.example";
        fillRegistration(reg, newEmail, "secret9", "secret9");
        arrangeCaptcha(reg, reg.PHPSession, true);
        reg.findViewById(R.id.registration_button).performClick();
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        next(reg, MenuActivity.class);
        // A fresh random session with no login still gets code 200 for this token, which shows
        // that registration linked it to the new account.
        JSONObject linked = new JSONObject(TestSupport.post("https://service.example/app_handlers/handle_ok.php",
                "token=" + token, "fresh" + System.nanoTime()));
        assertEquals("200", linked.getString("code"));
    }

    @Test
    public void j3_googleSignInResultPostsTheCodeToHandleYt() throws Exception {
        String email = TestSupport.newUser(1);
        int yt = uniqueAccount();
        backend.linkNetwork(email, 5, yt);
        LoginActivity login = startApp();
        login.findViewById(R.id.main_gp_login_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());
        // Also removes the same sign-in intent from the plain started-activity queue, so the later
        // peek sees only the activity that follows the result.
        shadowOf(login).getNextStartedActivity();
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"g1\",\"serverAuthCode\":\"" + yt + "\"}");
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, MenuActivity.class);
        // The uid is stored asynchronously after the menu opens, hence the wait instead of a
        // direct assert.
        waitFor(() -> String.valueOf(backend.uidOf(email)).equals(sessionPrefs().getString("uid", null)));
    }

    @Test
    public void j3_handlerPageWithoutAVersionCheckAndItsLoginRedirectOffTheUiThread() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // A 503 at launch makes the version check fail with a dialog, so the screen has no session
        // id.
        backend.setOutage(503);
        LoginActivity login;
        try {
            login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            backend.setOutage(0);
        }
        assertNull(login.PHPSession);
        WebView web = login.findViewById(R.id.login_webview);
        String handler = "https://service.example/app_handlers/handle_yt.php?code=1";
        // The handler URL is left to load in the web view rather than being intercepted.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, handler));
        shadowOf(web).getWebViewClient().onPageFinished(web, handler);
        login.loadingImage.setVisibility(View.VISIBLE);   // as a social page's login leaves it
        Throwable[] failed = new Throwable[1];
        Thread bridge = new Thread(() -> {   // the page's script calls the interface on a thread of its own
            try {
                sendPage(web, "<html><body>{\"code\":\"305\",\"desc\":\"Login redirect\",\"redirect_url\":"
                        + "\"https://service.example/login?name=yt&amp;token=t1&amp;handler=handle_yt\"}</body></html>");
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        // Joining makes sure the interface call has returned before the view is checked.
        bridge.start();
        bridge.join();
        assertNull(failed[0]);
        // Still visible right after the call proves the view change was not made on the bridge
        // thread. The wait below lets the UI thread apply it.
        assertEquals("changed off the UI thread", View.VISIBLE, login.loadingImage.getVisibility());
        waitFor(() -> login.loadingImage.getVisibility() == View.GONE);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The redirect answer with code 305 ends in registration, with the continue-registration
        // part shown.
        assertTrue(shown(next(login, Registration.class), R.id.registration_continue_reg_layout));
    }

    @Test
    public void j4_passwordRestoreAnswersKnownUnknownAndEmpty() {
        String email = TestSupport.newUser(0);
        LoginActivity login = startApp();
        login.findViewById(R.id.login_pass_restore).performClick();
        PassRestore restore = next(login, PassRestore.class);
        // An empty e-mail, an unknown one and a known one each give their own dialog text.
        assertEquals(restore.getString(R.string.pass_restore_insert_email), restoreAnswer(restore, ""));
        assertEquals("Пользователь с таким e-mail не найден", restoreAnswer(restore, "nobody" + email));
        assertEquals(restore.getString(R.string.pass_restore_password_changed_instruction_sended), restoreAnswer(restore, email));
    }

    private static String restoreAnswer(PassRestore restore, String email) {
        // Remembers the last dialog so the wait below ends only when a new one appears. An
        // unchanged dialog would return the previous answer.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        type(restore, R.id.passrestore_login_email, email);
        restore.findViewById(R.id.passrestore_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void j5_registrationWithReferralCodeOpensTheMenu() throws Exception {
        String referrer = TestSupport.newUser(0);
        LoginActivity login = startApp();
        login.findViewById(R.id.login_registration).performClick();
        Registration reg = next(login, Registration.class);
        String email = "new" + System.nanoTime() + "@mail.example";
        fillRegistration(reg, email, "secret7", "secret7");
        reg.findViewById(R.id.open_reflink_block).performClick();
        // The referral code is the referrer's uid, typed after opening the hidden referral block.
        type(reg, R.id.registration_reflink, String.valueOf(backend.uidOf(referrer)));
        // The registration screen uses the login screen's session, so the captcha is solved with
        // that id.
        arrangeCaptcha(reg, login.PHPSession, true);
        reg.findViewById(R.id.registration_button).performClick();
        waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
        next(reg, MenuActivity.class);
        assertEquals(String.valueOf(backend.uidOf(email)), sessionPrefs().getString("uid", null));
        String sid = TestSupport.logIn(referrer);
        // The referrer's full info must count one referral, and the first entry of the first-level
        // table must be the new user.
        JSONObject refs = new JSONObject(TestSupport.post("https://referral-app.example/api/all.php",
                "action=get_userinfo_full&sorted=0", sid));
        assertEquals("1", refs.getJSONArray("ref_count").getString(0));
        assertEquals(String.valueOf(backend.uidOf(email)),
                refs.getJSONObject("refs").getJSONArray("firstRefTable").getJSONObject(0).getString("ref_uid"));
    }

    @Test
    public void j6_feedbackIsStoredAndAnsweredGreenAnEmptyQuestionRed() {
        LoginActivity login = startApp();
        shadowOf(login).clickMenuItem(R.id.action_contacts);
        Contacts contacts = next(login, Contacts.class);
        type(contacts, R.id.contacts_user_email, "asker@mail.example");
        contacts.findViewById(R.id.contacts_send_question).performClick();
        // Sending with no question shows the red error block, and nothing is stored.
        waitFor(() -> shown(contacts, R.id.contacts_error_block));
        assertEquals("Напишите ваш вопрос", text(contacts, R.id.contacts_error_text));
        // The timestamp makes the question unique, so `lastFeedback` can only match this send.
        String question = "Когда придут деньги? " + System.nanoTime();
        type(contacts, R.id.contacts_user_question, question);
        contacts.findViewById(R.id.contacts_send_question).performClick();
        waitFor(() -> shown(contacts, R.id.contacts_success_block));
        assertTrue(!shown(contacts, R.id.contacts_error_block));
        assertEquals("Спасибо! Ваш вопрос отправлен, ответ придёт на ваш e-mail", text(contacts, R.id.contacts_success_text));
        // The backend stores the e-mail and the question joined by a newline.
        assertEquals("asker@mail.example\n" + question, backend.lastFeedback());
    }

    @Test
    public void j7_aboutAndRulesOpenFromTheLoginMenu() {
        LoginActivity login = startApp();
        shadowOf(login).clickMenuItem(R.id.action_about_programm);
        AboutProgramm about = next(login, AboutProgramm.class);
        assertEquals(about.getString(R.string.about_programm_text), text(about, R.id.about_programm_text));
        shadowOf(login).clickMenuItem(R.id.action_use_rules);
        UseRules rules = next(login, UseRules.class);
        assertTrue(shown(rules, R.id.use_rules_text));
        assertTrue(text(rules, R.id.use_rules_text).length() > 0);
        login.findViewById(R.id.login_registration).performClick();
        Registration reg = next(login, Registration.class);
        // The rules screen can be opened from the registration menu as well as from the login
        // menu.
        shadowOf(reg).clickMenuItem(R.id.action_use_rules);
        next(reg, UseRules.class);
    }

    @Test
    public void j8_storedSessionOpensTheMenuAndLogoutReturnsToLogin() throws Exception {
        String email = TestSupport.newUser(12.5);
        // Logging in through the API stores a session, so the launched login screen finishes at
        // once and opens the menu.
        TestSupport.logIn(email);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(login.isFinishing());
        MenuActivity menu = next(login, MenuActivity.class);
        // The balance of 12.5 is shown with two decimals once the user info arrives.
        waitFor(() -> text(menu, R.id.toolbar_money).equals("12.50"));
        assertEquals(email.substring(0, email.indexOf('@')), text(menu, R.id.toolbar_title));
        shadowOf(menu).clickMenuItem(R.id.action_logout);
        waitFor(() -> shadowOf(menu).peekNextStartedActivity() != null);
        LoginActivity again = next(menu, LoginActivity.class);
        // Logout removes the stored session id, so the next launch would show the login form.
        assertTrue(!sessionPrefs().contains("PHPSESSID"));

        logInWithPassword(again, email, TestSupport.PASSWORD);   // restores the empty cookies saved at the logout
        CookieManager.getInstance().setCookie(".vk.com", "remixsid=vk1");   // as a VK task's page does
        MenuActivity second = next(again, MenuActivity.class);
        shadowOf(second).clickMenuItem(R.id.action_logout);
        waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        LoginActivity third = next(second, LoginActivity.class);
        // The second logout clears the web view cookies, including the task page's cookie.
        assertNull(CookieManager.getInstance().getCookie(".vk.com"));
        logInWithPassword(third, email, TestSupport.PASSWORD);
        next(third, MenuActivity.class);
        // The next login restores the cookies saved at that logout.
        assertEquals("remixsid=vk1", CookieManager.getInstance().getCookie(".vk.com"));
    }
}
