/*
 * Tests the main menu, the task list, the done and invalid lists, list settings and background
 * task notifications. openList() goes from MenuActivity to ListTasks and waits in loaded(), and
 * rows() reads the shown tasks from tasksJsonArray, skipping the header. permission() reads a
 * permission value back from the server's get_list response, while notificationsAllowed() reads
 * the local preference flag. tips() finds MaterialShowcaseView overlays on a window, and sleep()
 * lets real time pass while the main looper keeps running; j13 relies on that for timed polling.
 */
package ru.dralelor.vkt3;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dralelor.vkt3.TestSupport.PASSWORD;
import static ru.dralelor.vkt3.TestSupport.backend;
import static ru.dralelor.vkt3.TestSupport.idleFor;
import static ru.dralelor.vkt3.TestSupport.logIn;
import static ru.dralelor.vkt3.TestSupport.newUser;
import static ru.dralelor.vkt3.TestSupport.next;
import static ru.dralelor.vkt3.TestSupport.post;
import static ru.dralelor.vkt3.TestSupport.text;
import static ru.dralelor.vkt3.TestSupport.waitFor;

/** Jobs J9-J13: the main menu, the task list, done/invalid lists, list settings, task notifications. */
@RunWith(RobolectricTestRunner.class)
public class TaskListJobsTest {
    /**
     * Endpoint for post() requests; tests use it to set up server-side state such as invalid tasks
     * and permissions.
     */
    static final String API = "https://tasks.example/api/all.php";

    /** The screen the activity started last, built and set up. */
    /** The list opened from the menu's list button, once loaded. */
    static ListTasks openList() {
        // Goes through the menu's list button rather than building ListTasks directly, so the
        // menu-to-list path is exercised.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.listIntention.performClick();
        return loaded(next(menu, ListTasks.class));
    }

    static ListTasks loaded(ListTasks list) {
        // Loaded means the array has arrived and the loading image is gone; the ListView may still
        // be hidden.
        waitFor(() -> list.tasksJsonArray != null && list.loadingimage.getVisibility() == View.GONE);
        return list;
    }

    /** The tasks the list shows (the loaded array without its header). */
    static List<JSONObject> rows(ListTasks list) {
        List<JSONObject> out = new ArrayList<>();
        // A hidden ListView means nothing is shown, whatever the array holds.
        if (list.lvList.getVisibility() != View.VISIBLE) return out;
        for (int i = 1; i < list.tasksJsonArray.length(); i++) out.add(list.tasksJsonArray.optJSONObject(i));
        return out;
    }

    static View row(ListTasks list, int i) {
        return list.lvList.getAdapter().getView(i, null, list.lvList);
    }

    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refresh actions below each show a confirmation dialog; this presses its positive
        // button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The value of a permission (1, 11..18) the stand-in holds for the session's user. */
    static int permission(String sid, int type) {
        try {
            // Reads the permissions array from the header object at index 0 and returns -1 when
            // the type is absent. Any failure becomes an AssertionError, so it can be called
            // inside the waitFor lambdas without declaring a checked exception.
            JSONArray p = new JSONArray(post(API, "action=get_list&offset=0", sid)).getJSONObject(0).getJSONArray("permissions");
            for (int i = 0; i < p.length(); i++) if (p.getJSONObject(i).getInt("type") == type) return p.getJSONObject(i).getInt("value");
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static boolean hasWtype(ListTasks list, int wtype) {
        // optInt yields 0 when a task has no wtype, which matches no network type checked here.
        for (JSONObject t : rows(list)) if (t.optInt("wtype") == wtype) return true;
        return false;
    }

    static boolean notificationsAllowed() {
        // The same preferences file and key that j13 writes directly; the flag reads false until
        // it is set.
        return RuntimeEnvironment.getApplication().getSharedPreferences("tasksNotificationsPrefs", Context.MODE_PRIVATE)
                .getBoolean("isTaskNotificationsPermitted", false);
    }

    static List<MaterialShowcaseView> tips(android.app.Activity a) {
        List<MaterialShowcaseView> out = new ArrayList<>();
        // Showcase tips are attached as direct children of the decor view, so only that level is
        // searched.
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) out.add((MaterialShowcaseView) decor.getChildAt(i));
        }
        return out;
    }

    /** Lets real time pass while the main looper keeps running. */
    static void sleep(long ms) throws InterruptedException {
        // Each pass idles the main looper, then sleeps 50 ms, until ms milliseconds of wall-clock
        // time have passed.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void j9_menuShowsUserOpensSixScreensAndTipsOnce() {
        // A balance of 12.5 must appear in the toolbar as "12.50".
        String email = newUser(12.5);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Typing starts only after the login screen's loading image is hidden.
        waitFor(() -> login.loadingImage.getVisibility() == View.GONE);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MenuActivity menu = next(login, MenuActivity.class);
        waitFor(() -> menu.toolbarMoney.getText().toString().equals("12.50"));
        assertEquals(email.substring(0, email.indexOf('@')), menu.toolbarTitle.getText().toString());

        int shown = 0;
        // Waits 1000 ms for the first tip, then clicks each tip away and allows 400 ms for the
        // next; exactly five must appear. A second MenuActivity shows none, so the tips are shown
        // only once.
        for (idleFor(1000); !tips(menu).isEmpty(); idleFor(400)) {
            tips(menu).get(0).performClick();
            shown++;
        }
        assertEquals(5, shown);
        MenuActivity again = Robolectric.buildActivity(MenuActivity.class).setup().get();
        idleFor(1000);
        assertTrue(tips(again).isEmpty());

        int[] buttons = {R.id.menu_list_intention, R.id.menu_creation_intention, R.id.menu_camps_intention,
                R.id.menu_profile_intention, R.id.balance_list_intention, R.id.menu_referals_intention};
        Class<?>[] screens = {ListTasks.class, CreationNetworks.class, Camps.class, ProfileList.class, History.class, Referals.class};
        // The six buttons and screens are paired by index; each click must start the matching
        // screen.
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void j10_listShowsTasksReloadsAndLeadsToProfile() throws Exception {
        String email = newUser(3.5);
        String sid = logIn(email);
        // One package is installed, so the list reports an installed state for each app task; the
        // wait compares the backend's report map as a string.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.seedgame";   // the seed's first long task; the second isn't installed
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        ListTasks list = openList();
        waitFor(() -> backend().appReports(email).equals("{1=1, 2=0}"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());   // no network linked yet
        JSONObject head = list.tasksJsonArray.getJSONObject(0);
        assertEquals("3.50", list.toolbarMoney.getText().toString());
        assertEquals(head.getString("available"), list.tasksAvailableCounter.getText().toString());
        assertEquals("0", list.tasksContrCounter.getText().toString());
        List<JSONObject> tasks = rows(list);
        // The first page holds at most 10 tasks, fewer when fewer are available.
        assertEquals(Math.min(10, head.getInt("available")), tasks.size());
        // Indexed by wtype; wtypes 0 and 6 have 0 in place of an icon, and each row's icon must be
        // created from the resource for its type.
        int[] icons = {0, R.drawable.tasks_vk_icon, R.drawable.tasks_fb_icon, R.drawable.tasks_tw_icon, R.drawable.tasks_in_icon,
                R.drawable.tasks_yt_icon, 0, R.drawable.tasks_gp_icon, R.drawable.tasks_ok_icon, R.drawable.tasks_android_icon};
        for (int i = 0; i < tasks.size(); i++) {
            View row = row(list, i);
            assertEquals(tasks.get(i).getString("type_name"), text(row, R.id.list_item_name));
            assertEquals(tasks.get(i).getString("price") + " руб.", text(row, R.id.list_item_price));
            assertEquals(icons[tasks.get(i).getInt("wtype")],
                    shadowOf(((ImageView) row.findViewById(R.id.list_item_wtype_icon)).getDrawable()).getCreatedFromResId());
        }

        // Each task marked invalid through the API raises the complained counter after a refresh:
        // the button's refresh brings it to 1, and onRefresh() brings it to 2.
        post(API, "action=invalid_task&tid=" + tasks.get(0).getInt("id"), sid);
        list.refreshTasksButton.performClick();
        confirm();
        waitFor(() -> list.tasksContrCounter.getText().toString().equals("1"));
        post(API, "action=invalid_task&tid=" + rows(list).get(0).getInt("id"), sid);
        MoneyJobsTest.orderVkTask(1);   // shown first, whatever tasks other tests have ordered
        list.onRefresh();
        confirm();
        waitFor(() -> list.tasksContrCounter.getText().toString().equals("2"));

        int vk = -1;
        // Finds the first wtype-1 row. With no network linked, clicking it shows a dialog whose
        // clickable span opens Profile with wtype "1" as a string extra and finishes the list.
        for (int i = 0; vk < 0; i++) if (rows(list).get(i).getInt("wtype") == 1) vk = i;
        list.lvList.performItemClick(row(list, vk), vk, vk);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Вконтакте"));
        Spanned span = (Spanned) message.getText();
        span.getSpans(0, span.length(), ClickableSpan.class)[0].onClick(message);
        Intent profile = shadowOf(list).getNextStartedActivity();
        assertEquals(Profile.class.getName(), profile.getComponent().getClassName());
        assertEquals("1", profile.getStringExtra("wtype"));
        assertTrue(list.isFinishing());
    }

    @Test
    public void j11_doneAndInvalidListsPageAndOpenLinks() throws Exception {
        // An advertiser with 100 creates the tasks; the performer starts at 0 and is linked to
        // network 1 with id 5011.
        String adv = logIn(newUser(100));
        String email = newUser(0);
        backend().linkNetwork(email, 1, 5011);
        String sid = logIn(email);
        // Twelve tasks with URL suffixes 0 to 11 are checked as done; a thirteenth is marked
        // invalid and then given state 3 by the advertiser.
        for (int i = 0; i < 12; i++) {
            int tid = new JSONObject(post(API, "action=add_task&wtype=1&type=2&task_name=T&url=vk.com/wall-7_" + i + "&text=&quantity=1", adv)).getInt("tid");
            post(API, "action=check_vk&vk_type=2&vk_id=5011&tid=" + tid, sid);
        }
        int invalid = new JSONObject(post(API, "action=add_task&wtype=1&type=2&task_name=T&url=vk.com/wall-7_x&text=&quantity=1", adv)).getInt("tid");
        post(API, "action=invalid_task&tid=" + invalid, sid);
        post(API, "action=set_task_state&task_id=" + invalid + "&state=3", adv);

        ListTasks list = openList();
        list.tasksCompletedLayout.performClick();
        // Pages hold 10: 12 done tasks give 10 on the first page and 2 on the second, labelled "10
        // - 20". The newest come first, so page two starts with _1 and page one with _11. For done
        // tasks the status column shows the date.
        waitFor(() -> list.pagingLayout.getVisibility() == View.VISIBLE);
        assertEquals("12", list.tasksCompletedCounter.getText().toString());
        assertEquals(10, list.lvList.getAdapter().getCount());
        list.pagingRight.performClick();
        waitFor(() -> list.lvList.getAdapter().getCount() == 2);
        assertEquals("10 - 20", list.pagingNumber.getText().toString());
        assertEquals("vk.com/wall-7_1", rows(list).get(0).getString("url"));
        assertEquals(rows(list).get(0).getString("date"), text(row(list, 0), R.id.list_item_status));
        list.pagingLeft.performClick();
        waitFor(() -> list.lvList.getAdapter().getCount() == 10);
        assertEquals("0 - 10", list.pagingNumber.getText().toString());
        list.lvList.performItemClick(row(list, 0), 0, 0);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://vk.com/wall-7_11", view.getDataString());

        list.tasksContrLayout.performClick();
        // The invalid list holds only the task marked invalid above.
        waitFor(() -> list.lvList.getAdapter().getCount() == 1);
        assertEquals("1", list.tasksContrCounter.getText().toString());
        assertEquals("vk.com/wall-7_x", rows(list).get(0).getString("url"));
    }

    @Test
    public void j12_settingsChooseNetworksAndNotifications() throws Exception {
        String adv = logIn(newUser(10));   // its VK and FB tasks come first in the list, whatever other tests ordered
        CampaignJobsTest.addTask(adv, 1, 1, "VK", "vk.com/club" + System.nanoTime(), 1);
        CampaignJobsTest.addTask(adv, 2, 9, "FB", "facebook.com/p" + System.nanoTime(), 1);
        String sid = logIn(newUser(0));
        // Permission type 1 is the one the notifications checkbox switches, so the user starts
        // with notifications off on the server.
        post(API, "action=change_permissions&permission_type=1&permission_value=0", sid);
        ListTasks list = openList();
        assertTrue(hasWtype(list, 1));
        list.listSettings.performClick();
        ListSettings settings = next(list, ListSettings.class);
        assertTrue(settings.showVkTasksCheckbox.isChecked());
        // Unchecking VK takes effect only after going back and refreshing; the wait looks for
        // permission 11, i.e. 10 plus network 1, set to 0.
        settings.showVkTasksCheckbox.performClick();
        settings.backButton.performClick();
        list.refreshTasksButton.performClick();
        confirm();
        waitFor(() -> list.permissionsArray.toString().contains("{\"type\":11,\"value\":0}"));
        assertFalse(hasWtype(list, 1));
        assertTrue(hasWtype(list, 2));

        list.listSettings.performClick();
        ListSettings again = next(list, ListSettings.class);
        assertFalse(again.showVkTasksCheckbox.isChecked());
        assertFalse(again.showNotificationsCheckbox.isChecked());
        again.showVkTasksCheckbox.performClick();
        // Checking notifications sets the local flag, shows a dialog and sets server permission 1
        // to 1; unchecking clears both.
        again.showNotificationsCheckbox.performClick();
        assertTrue(notificationsAllowed());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        waitFor(() -> permission(sid, 1) == 1);
        again.showNotificationsCheckbox.performClick();
        assertFalse(notificationsAllowed());
        waitFor(() -> permission(sid, 1) == 0);
        again.backButton.performClick();
        list.refreshTasksButton.performClick();
        confirm();
        // Re-checking VK brings wtype-1 tasks back after the next refresh.
        waitFor(() -> hasWtype(list, 1));
    }

    @Test
    public void j13_backgroundPollingNotifiesAndOpensList() throws Exception {
        logIn(newUser(0));
        Context app = RuntimeEnvironment.getApplication();
        // The notification flag is set directly, without the settings screen.
        app.getSharedPreferences("tasksNotificationsPrefs", Context.MODE_PRIVATE).edit().putBoolean("isTaskNotificationsPermitted", true).commit();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();

        // Even after 11 s of real time with the looper running, no notification with id 101 has
        // appeared.
        menu.pause();
        idleFor(600);
        menu.resume();   // back before the first poll: polling stops
        sleep(11000);
        assertNull(shadowOf(nm).getNotification(101));

        // Pausing again without resuming lets polling post notification 101.
        menu.pause();
        idleFor(600);
        waitFor(() -> shadowOf(nm).getNotification(101) != null);
        Notification n = shadowOf(nm).getNotification(101);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap intent carries the list JSON in "tasks_string"; its length minus the header is
        // the task count, e.g. length 4 gives 3 and a text starting "У вас 3 ".
        int count = new JSONArray(tap.getStringExtra("tasks_string")).length() - 1;
        assertTrue(shadowOf(n).getContentText().toString().startsWith("У вас " + count + " "));

        // Although each list request would now get a captcha, the list opened from the tap shows
        // the notified count with catsLayout hidden, so it is built from the intent's tasks.
        backend().setListCaptchaEvery(1);   // a list request would now get the captcha
        try {
            ListTasks list = Robolectric.buildActivity(ListTasks.class, tap).setup().get();
            sleep(1000);
            assertEquals(count, list.lvList.getAdapter().getCount());
            assertEquals(View.VISIBLE, list.lvList.getVisibility());
            assertEquals(View.GONE, list.catsLayout.getVisibility());
        } finally {
            // Resets the captcha setting even if an assertion fails, so later tests get ordinary
            // list responses.
            backend().setListCaptchaEvery(0);
        }
    }
}
