/*
 * Tests the task-check rules for each network. A user without the network linked gets a not-linked
 * message. Once linked, the first check credits the task price. A repeat check is refused and the
 * balance does not change. A task the user complained of is reported invalid. `screen` opens the
 * performing screen for the first task of a given type in the current user's list.
 * `creditsOnceWhenLinked` runs the shared sequence, with a `Linking` step that either links
 * through the backend or drives the screen's own login handlers.
 */
package ru.dralelor.vkt3;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.dralelor.vkt3.TaskCheckJobsTest.API;
import static ru.dralelor.vkt3.TaskCheckJobsTest.check;
import static ru.dralelor.vkt3.TaskCheckJobsTest.dialogAfter;
import static ru.dralelor.vkt3.TaskCheckJobsTest.index;
import static ru.dralelor.vkt3.TaskCheckJobsTest.link;
import static ru.dralelor.vkt3.TaskCheckJobsTest.performed;
import static ru.dralelor.vkt3.TaskCheckJobsTest.session;
import static ru.dralelor.vkt3.TaskCheckJobsTest.str;
import static ru.dralelor.vkt3.TaskCheckJobsTest.user;
import static ru.dralelor.vkt3.TestSupport.backend;
import static ru.dralelor.vkt3.TestSupport.post;
import static ru.dralelor.vkt3.TestSupport.sendPage;

/**
 * Each network's check against the stand-in: not linked, credited once, refused after; complained
 * tasks. Facebook and YouTube get linked through the task screen's own handlers, which re-run the check.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckRulesTest {

    @Test
    public void vkRefusesUnlinkedAndComplainedTasks() throws Exception {
        // The user starts unlinked, as the first check's not-linked answer shows. The start
        // balance of 10.00 is checked again at the end.
        String email = user(1, false);
        TaskPerforming performing = screen(1);
        assertEquals(notLinked("ВКонтакте"), check(performing));
        link(email, 1);
        // The complaint goes through the API under the same session before the check, so the check
        // answers that the task is invalid.
        post(API, "action=invalid_task&tid=" + performing.taskId + "&js_on=2026", session());
        assertEquals("Задание недействительно", check(performing));
        // Neither the refused nor the invalid check changes the balance.
        assertEquals("10.00", backend().balance(email));
    }

    @Test
    public void facebookLinkedThroughTheTaskScreenRerunsTheCheck() throws Exception {
        creditsOnceWhenLinked(2, 9, "Facebook", (performing, email) -> {
            WebView web = performing.mWebview;
            // The finished ulogin page puts the screen into its network login. The page sent next
            // hands the token to the screen's script interface.
            shadowOf(web).getWebViewClient().onPageFinished(web, "https://ulogin.ru/auth.php?name=facebook&code=1");
            // The token is built from the user's uid.
            String token = String.valueOf(800000000 + backend().uidOf(email));
            return dialogAfter(() -> sendPage(web, "<html><script>token = '" + token + "';</script></html>"));
        });
    }

    @Test
    public void twitter() throws Exception {
        creditsOnceWhenLinked(3, 41, "Twitter");
    }

    @Test
    public void instagramAndItsPlainInvalidAnswer() throws Exception {
        // Another user with balance 10 first orders an Instagram task with a unique link, so a
        // type 18 task is in the list for `screen` to find.
        CampaignJobsTest.addTask(TestSupport.logIn(TestSupport.newUser(10)), 4, 18, "IG", "https://www.instagram.com/ig" + System.nanoTime(), 5);
        creditsOnceWhenLinked(4, 18, "Instagram");
        assertEquals(str(R.string.task_performing_task_invalid_moderated), complainedOf(4, 18));
    }

    @Test
    public void youtubeLinkedThroughGoogleSignInAndItsPlainInvalidAnswer() throws Exception {
        creditsOnceWhenLinked(5, 22, "YouTube", (performing, email) -> {
            // Builds a signed-in Google account whose expiry is an hour ahead and whose server
            // auth code is built from the user's uid.
            GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                    + "\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"g1\",\"serverAuthCode\":\"" + (900000000 + backend().uidOf(email)) + "\"}");
            Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
            // Feeds the sign-in result straight into the screen's `onActivityResult`. The dialog
            // that follows is the re-run check.
            return dialogAfter(() -> performing.onActivityResult(9001, Activity.RESULT_OK, result));
        });
        assertEquals(str(R.string.task_performing_task_not_valid), complainedOf(5, 22));
    }

    @Test
    public void googlePlusUsesYoutubeAccount() throws Exception {
        // The expected not-linked text for this type names YouTube, not a separate network.
        creditsOnceWhenLinked(7, 35, "YouTube");
    }

    @Test
    public void odnoklassniki() throws Exception {
        creditsOnceWhenLinked(8, 50, "Одноклассники");
    }

    /**
     * Lets each test supply its own way of linking. The three-argument overload uses a default
     * that links through the backend and calls `check` again.
     */
    private interface Linking {
        /** Links the network to the user and returns the message of the check that follows. */
        String linkAndCheck(TaskPerforming performing, String email) throws Exception;
    }

    private static void creditsOnceWhenLinked(int wtype, int type, String network) throws Exception {
        creditsOnceWhenLinked(wtype, type, network, (performing, email) -> {
            // Links network `wtype` for the user directly in the backend, then re-runs the check
            // on the open screen.
            link(email, wtype);
            return check(performing);
        });
    }

    /** Not linked: the stand-in's text; linked: the price credited with the dialog; again: refused. */
    private static void creditsOnceWhenLinked(int wtype, int type, String network, Linking linking) throws Exception {
        String email = user(wtype, false);
        TaskPerforming performing = screen(type);
        assertEquals(notLinked(network), check(performing));
        assertEquals(performed(performing.taskPrice), linking.linkAndCheck(performing, email));
        // The expected balance is 10.00 plus the task price as a decimal. For example, a price of
        // "0.50" gives "10.50".
        String credited = new BigDecimal("10.00").add(new BigDecimal(performing.taskPrice)).toString();
        assertEquals(credited, backend().balance(email));
        // The repeat check must be refused, and the second balance read proves nothing more was
        // credited.
        assertEquals("Вы уже выполнили это задание", check(performing));
        assertEquals(credited, backend().balance(email));
    }

    /** A linked user complains of the task, then checks it; returns the message shown. */
    private static String complainedOf(int wtype, int type) throws Exception {
        // This user is created already linked, so the check fails only because of the complaint.
        user(wtype, true);
        TaskPerforming performing = screen(type);
        post(API, "action=invalid_task&tid=" + performing.taskId + "&js_on=2026", session());
        return check(performing);
    }

    private static String notLinked(String network) {
        return "Привяжите аккаунт " + network + " в профиле, чтобы выполнять его задания";
    }

    /** The task screen for the first task of this type in the stored user's list, as TaskDescription opens it. */
    private static TaskPerforming screen(int type) throws Exception {
        // The first page of the current session's list, fetched the same way the screen receives
        // it as `tasks_info_string`.
        JSONArray list = new JSONArray(post(API + "?action=get_list&offset=0", "", session()));
        int i = index(list, type);
        // The `taskId` extra is the list position `i`. Empty done and complaint arrays mean no
        // task starts out marked as done or complained of.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskPerforming.class)
                .putExtra("taskId", i).putExtra("typeName", list.getJSONObject(i).getString("type_name"))
                .putExtra("tasks_info_string", list.toString())
                .putExtra("done_tasks_array", new int[0]).putExtra("complain_tasks_array", new int[0]);
        return Robolectric.buildActivity(TaskPerforming.class, intent).setup().get();
    }
}
