/*
 * Exercises the task screens against the backend reached through TestSupport. Each test makes a
 * logged-in user with user(), loads ListTasks with list(), picks a row by task type with row(),
 * and walks from the row to TaskDescription to TaskPerforming through clickRow() and perform().
 * check() and dialogAfter() press a button and return the message of the next AlertDialog. That
 * message is compared with performed(), built from string resources. Balances are read back from
 * backend() to confirm whether a check credited the account.
 */
package ru.dralelor.vkt3;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dralelor.vkt3.TestSupport.backend;
import static ru.dralelor.vkt3.TestSupport.logIn;
import static ru.dralelor.vkt3.TestSupport.newUser;
import static ru.dralelor.vkt3.TestSupport.next;
import static ru.dralelor.vkt3.TestSupport.post;
import static ru.dralelor.vkt3.TestSupport.text;
import static ru.dralelor.vkt3.TestSupport.waitFor;

/** J14-J16: open a task from the list, perform and check it, complain, clear a network's cookies. */
@RunWith(RobolectricTestRunner.class)
public class TaskCheckJobsTest {
    /**
     * Endpoint that post() sends form-encoded "action=..." requests to, using the session id from
     * logIn().
     */
    static final String API = "https://tasks.example/api/all.php";

    @Test
    public void listRowOpensTaskToPerformOrComplainOf() throws Exception {
        user(1, true);
        ListTasks list = list();
        // The loaded JSON array holds a header at index 0, so the task shown at adapter position
        // pos is array element pos + 1.
        int pos = row(list, 1);
        TaskDescription description = next(clickRow(list, pos), TaskDescription.class);
        assertEquals(list.tasksJsonArray.getJSONObject(pos + 1).getString("type_name"), text(description, R.id.task_descr_type_name));
        String url = text(description, R.id.task_descr_url);
        assertEquals(list.tasksJsonArray.getJSONObject(pos + 1).getString("url"), url);
        assertEquals(text(list, R.id.toolbar_money), text(description, R.id.task_descr_money));

        description.findViewById(R.id.task_descr_perform).performClick();
        TaskPerforming performing = next(description, TaskPerforming.class);
        assertEquals("https://" + url, shadowOf(performing.mWebview).getLastLoadedUrl());

        description.findViewById(R.id.task_descr_complain).performClick();
        // The complaint finishes asynchronously, so the test waits until the description has
        // started another activity before taking it.
        waitFor(() -> shadowOf(description).peekNextStartedActivity() != null);
        ListTasks back = next(description, ListTasks.class);
        assertEquals(str(R.string.list_item_complained), rowText(back, pos, R.id.list_item_status));
        // Once complained of, the row starts no activity when clicked.
        assertNull(shadowOf(clickRow(back, pos)).getNextStartedActivity());
        // Switches the list to complained tasks; the paging bar shows once loaded, and the only
        // entry is the task just complained of.
        back.tasksContrLayout.performClick();
        waitFor(() -> back.pagingLayout.getVisibility() == View.VISIBLE);
        assertEquals("1", text(back, R.id.tasks_contr_count));
        assertEquals(1, back.lvList.getAdapter().getCount());
        assertEquals(url, ((listTask) back.lvList.getAdapter().getItem(0)).url);
    }

    @Test
    public void checkCreditsTaskAndListShowsItDone() throws Exception {
        // The user starts at 10.00 and the type-1 task pays 0.50, so a credit moves the balance
        // from 10.00 to 10.50.
        String email = user(1, true);
        ListTasks list = list();
        int pos = row(list, 1);
        TaskPerforming performing = perform(list, pos);
        assertEquals(performed("0.50"), check(performing));
        assertEquals("10.50", backend().balance(email));

        // The success dialog's positive button returns to ListTasks, whose toolbar and row status
        // must reflect the credit.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(performing).peekNextStartedActivity() != null);
        ListTasks back = next(performing, ListTasks.class);
        assertEquals("10.50", text(back, R.id.toolbar_money));
        assertEquals(str(R.string.list_item_done), rowText(back, pos, R.id.list_item_status));
        // A second check from the same screen gets another message and leaves the balance at
        // 10.50, so the task is credited only once.
        assertEquals("Вы уже выполнили это задание", check(performing));
        assertEquals("10.50", backend().balance(email));
    }

    @Test
    public void appTaskOpensInstalledAppThenCredits() throws Exception {
        // The user is not linked to any network; row(list, 39) finds the first task of that type.
        String email = user(9, false);
        ListTasks list = list();
        TaskPerforming performing = perform(list, row(list, 39));
        View open = performing.findViewById(R.id.task_performing_check_app_open);
        assertEquals(View.VISIBLE, open.getVisibility());
        // For this task the open-app button is visible and the check button stays hidden until the
        // app has been opened.
        assertEquals(View.GONE, performing.checkTaskButton.getVisibility());
        // With no activity to launch yet, pressing open shows the not-installed dialog.
        assertEquals(str(R.string.task_performing_app_not_installed), dialogAfter(open::performClick));

        // Registers an activity with a MAIN/LAUNCHER filter in the shadow package manager, so the
        // package's launch intent resolves to it.
        ComponentName game = new ComponentName("com.example.seedgame", "com.example.seedgame.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(game, launcher);
        open.performClick();
        assertEquals(game, shadowOf(performing).getNextStartedActivity().getComponent());
        // Opening the app reveals the check button; the check pays 1.00, taking 10.00 to 11.00.
        assertEquals(View.VISIBLE, performing.checkTaskButton.getVisibility());
        assertEquals(performed("1.00"), check(performing));
        assertEquals("11.00", backend().balance(email));
    }

    @Test
    public void settingsButtonClearsNetworksCookiesAndReopensTask() throws Exception {
        user(1, true);
        ListTasks list = list();
        TaskPerforming performing = perform(list, row(list, 1));
        CookieManager cookies = CookieManager.getInstance();
        // Cookies are seeded for two domains; only the .vk.com one should be cleared.
        cookies.setCookie(".vk.com", "remixsid=vk-login");
        cookies.setCookie(".ok.ru", "AUTHCODE=ok-login");
        assertTrue(cookies.getCookie(".vk.com").contains("remixsid=vk-login"));

        // The settings button asks in a dialog that names the network; confirming clears that
        // network's cookies and finishes the activity.
        performing.findViewById(R.id.task_performing_webview_settings_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains(str(R.string.vkontake)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(performing::isFinishing);
        assertFalse(String.valueOf(cookies.getCookie(".vk.com")).contains("vk-login"));
        assertTrue(cookies.getCookie(".ok.ru").contains("AUTHCODE=ok-login"));
        // The screen restarts itself with the same taskId; the defaults -1 and -2 differ, so a
        // missing extra on either side fails the equality.
        Intent again = shadowOf(performing).getNextStartedActivity();
        assertEquals(TaskPerforming.class.getName(), again.getComponent().getClassName());
        assertEquals(performing.getIntent().getIntExtra("taskId", -1), again.getIntExtra("taskId", -2));
    }

    // ---- shared with CheckRulesTest ----

    /**
     * A new user (balance 10.00) logged in, whose list settings keep only this network's tasks
     * (and app tasks, which have no setting); linked to the network when asked. Returns the e-mail.
     */
    static String user(int wtype, boolean linked) throws Exception {
        // Creates the account with a balance of 10.00; linking happens on the backend before the
        // session is opened.
        String email = newUser(10);
        if (linked) link(email, wtype);
        String sid = logIn(email);
        // Permission types are 10 plus the network type, and each listed network other than wtype
        // is switched off. For wtype 1 that sets types 12, 13, 14, 15, 17 and 18 to 0; 6 and 9 are
        // not in the array, so for wtype 9 all seven are switched off.
        for (int w : new int[] {1, 2, 3, 4, 5, 7, 8}) {
            if (w != wtype) post(API, "action=change_permissions&permission_type=" + (10 + w) + "&permission_value=0", sid);
        }
        return email;
    }

    static void link(String email, int wtype) {
        // Network type 7 is linked as type 5; the linked id is 700000 plus the user's backend uid,
        // e.g. uid 42 gives 700042.
        backend().linkNetwork(email, wtype == 7 ? 5 : wtype, 700000 + backend().uidOf(email));
    }

    static String session() {
        // Reads the PHPSESSID that VktSessionManager saved for the logged-in user.
        return new VktSessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("PHPSESSID");
    }

    static ListTasks list() {
        // setup() takes the activity through create, start and resume; the list counts as loaded
        // once its adapter is set and the ListView is visible.
        ListTasks list = Robolectric.buildActivity(ListTasks.class).setup().get();
        waitFor(() -> list.lvList.getAdapter() != null && list.lvList.getVisibility() == View.VISIBLE);
        return list;
    }

    /** The list position of the first task of this type. */
    static int row(ListTasks list, int type) throws Exception {
        // Converts the array index to an adapter position, e.g. a first type-1 task at array index
        // 3 is row 2.
        return index(list.tasksJsonArray, type) - 1;
    }

    static int index(JSONArray tasks, int type) throws Exception {
        // Starts at 1 to skip the header; if no task has the type, the AssertionError prints the
        // whole array.
        for (int i = 1; i < tasks.length(); i++) {
            if (tasks.getJSONObject(i).getInt("type") == type) return i;
        }
        throw new AssertionError("no task of type " + type + " in " + tasks);
    }

    static ListTasks clickRow(ListTasks list, int pos) {
        // Renders a fresh row view and clicks it with id equal to the position; returns the same
        // list so next() can read the activity it started.
        View row = list.lvList.getAdapter().getView(pos, null, list.lvList);
        list.lvList.performItemClick(row, pos, pos);
        return list;
    }

    static String rowText(ListTasks list, int pos, int id) {
        // Builds a new row view each time, so the text reflects the adapter's current data.
        return ((TextView) list.lvList.getAdapter().getView(pos, null, list.lvList).findViewById(id)).getText().toString();
    }

    /** The list row, then the description's "perform". */
    static TaskPerforming perform(ListTasks list, int pos) {
        TaskDescription description = next(clickRow(list, pos), TaskDescription.class);
        description.findViewById(R.id.task_descr_perform).performClick();
        return next(description, TaskPerforming.class);
    }

    /** Presses the check button; returns the message of the dialog it ends with. */
    static String check(TaskPerforming performing) throws Exception {
        // performClick returns a boolean, but the method reference still fits Action because the
        // result is discarded.
        return dialogAfter(performing.checkTaskButton::performClick);
    }

    /**
     * Unlike Runnable, an Action may throw checked exceptions, so callers can pass any click.
     */
    interface Action {
        void run() throws Exception;
    }

    static String dialogAfter(Action action) throws Exception {
        // Records the latest dialog before acting and waits for a different one, so a dialog left
        // over from an earlier step is not read by mistake.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String performed(String price) {
        // e.g. performed("0.50") is the performed text, then "0.50", then the rubles-added text.
        return str(R.string.task_performing_task_performed) + price + str(R.string.task_performing_rubles_added_to_balance);
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
