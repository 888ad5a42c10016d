/*
 * Robolectric tests that drive the ListTasks activity against the backend that
 * TestSupport.backend() returns, checking what the task list shows, its paging, its captcha and
 * its handling of an expired session. Each test makes users with newUser and logIn, which store a
 * session for the activity to read. It shapes the backend's data over HTTP with post, clicks the
 * activity's views, and uses waitFor to idle the main looper until the expected view state
 * appears, because answers arrive on background threads. Tests that switch a backend mode (list
 * captcha, outage) switch it back in finally, so later tests meet a normal backend.
 */
package ru.dralelor.vkt3;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dralelor.vkt3.TaskListJobsTest.API;
import static ru.dralelor.vkt3.TestSupport.idleFor;
import static ru.dralelor.vkt3.TaskListJobsTest.loaded;
import static ru.dralelor.vkt3.TaskListJobsTest.openList;
import static ru.dralelor.vkt3.TaskListJobsTest.rows;
import static ru.dralelor.vkt3.TestSupport.backend;
import static ru.dralelor.vkt3.TestSupport.logIn;
import static ru.dralelor.vkt3.TestSupport.newUser;
import static ru.dralelor.vkt3.TestSupport.post;
import static ru.dralelor.vkt3.TestSupport.waitFor;

/** The rules the task list rests on: what it lists, paging, its captcha, an expired session. */
@RunWith(RobolectricTestRunner.class)
public class TaskListRulesTest {

    /** The list as the menu opens it, without going through the menu. */
    static ListTasks list() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListTasks.class)
                .putExtra("balance", "?").putExtra("is_request_from_main_menu", "yepyepyep");
        // setup() takes the activity through create, start and resume, so its first load is
        // already under way when this returns.
        return Robolectric.buildActivity(ListTasks.class, intent).setup().get();
    }

    @Test
    public void listLeavesOutDoneAndInvalidTasksAndSaysWhenNoneAreLeft() throws Exception {
        String email = newUser(0);
        backend().linkNetwork(email, 1, 7021);
        String sid = logIn(email);
        ListTasks list = openList();
        JSONObject vk = null;
        // Keeps the last row with wtype 1; if there is none, vk stays null and the next line
        // throws.
        for (JSONObject t : rows(list)) if (t.getInt("wtype") == 1) vk = t;
        // Completing this one task is what makes the completed counter read "1" below.
        post(API, "action=check_vk&vk_type=1&vk_id=7021&tid=" + vk.getInt("id"), sid);
        // The first element of a get_list answer is not a task, so tasks start at index 1 and a
        // length of 1 means none are left. Each pass marks every listed task invalid, then fetches
        // offset 0 again until only that first element remains.
        for (JSONArray a; (a = new JSONArray(post(API, "action=get_list&offset=0", sid))).length() > 1; ) {
            for (int i = 1; i < a.length(); i++) post(API, "action=invalid_task&tid=" + a.getJSONObject(i).getInt("id"), sid);
        }
        // Clicking the available tab reloads the list, which must now be empty.
        list.tasksAvailableLayout.performClick();
        waitFor(() -> list.noTasksTextView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.lvList.getVisibility());
        assertEquals("0", list.tasksAvailableCounter.getText().toString());
        assertEquals("1", list.tasksCompletedCounter.getText().toString());
        int invalid = Integer.parseInt(list.tasksContrCounter.getText().toString());
        assertTrue(invalid >= 8);

        list.refreshTasksButton.performClick();   // nothing left to do: reloads without asking
        // Length 1 is the leading element alone, as in the loop above.
        waitFor(() -> list.tasksJsonArray.length() == 1 && list.noTasksTextView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void pagesTurnBothWaysAndTheAvailableListStaysTheList() throws Exception {
        String adv = logIn(newUser(100));
        String sid = logIn(newUser(0));
        for (int i = 0; i < 11; i++) {
            // The advertiser, with balance 100, orders 11 tasks of one performance each; the
            // viewer marks each invalid, and state 3 then deletes it for the advertiser. The
            // invalid tab is still expected to count all 11.
            int tid = new JSONObject(post(API, "action=add_task&wtype=2&type=20&task_name=P&url=facebook.com/p" + i + "&text=&quantity=1", adv)).getInt("tid");
            post(API, "action=invalid_task&tid=" + tid, sid);
            post(API, "action=set_task_state&task_id=" + tid + "&state=3", adv);
        }
        ListTasks list = openList();
        list.tasksContrLayout.performClick();
        waitFor(() -> list.pagingLayout.getVisibility() == View.VISIBLE);
        assertEquals("11", list.tasksContrCounter.getText().toString());
        list.pagingLeft.performClick();   // never below 0
        waitFor(() -> list.lvList.getAdapter().getCount() == 10 && list.loadingimage.getVisibility() == View.GONE);
        // A page holds ten rows, so eleven tasks give a full first page and a one-row second page.
        assertEquals("0 - 10", list.pagingNumber.getText().toString());
        list.pagingRight.performClick();
        waitFor(() -> list.lvList.getAdapter().getCount() == 1);
        // The newest task comes first, so p0, the first added, is alone on the second page, and
        // going back shows p10 at the top.
        assertEquals("facebook.com/p0", rows(list).get(0).getString("url"));
        list.pagingLeft.performClick();
        waitFor(() -> list.lvList.getAdapter().getCount() == 10);
        assertEquals("facebook.com/p10", rows(list).get(0).getString("url"));

        list.pagingRight.performClick();
        waitFor(() -> list.lvList.getAdapter().getCount() == 1);
        list.tasksAvailableLayout.performClick();
        // The test takes a first row that carries a social field as the sign that the available
        // list's rows have replaced the invalid ones.
        waitFor(() -> list.tasksJsonArray.optJSONObject(0).has("social"));
        assertEquals(View.GONE, list.pagingLayout.getVisibility());
        assertEquals(rows(list).size(), list.lvList.getAdapter().getCount());
    }

    /** Taps the captcha's images (a tap moves one a place left) until they stand in this order. */
    static void arrange(CaptchaViewFragment captcha, int[] order) {
        // Each place is filled in order: the wanted image is found at index at, which is greater
        // than place because the earlier places already hold other values, and a tap moves it one
        // left until it reaches place. For example, [3,1,4,2] toward [1,2,3,4] takes one tap at
        // index 1, giving [1,3,4,2], then taps at 3 and at 2. The values must be distinct and
        // present, or the search runs past the array's end.
        for (int place = 0; place < order.length; place++) {
            while (captcha.getCaptchaArray()[place] != order[place]) {
                int at = 0;
                while (captcha.getCaptchaArray()[at] != order[place]) at++;
                // Runs 50 ms of main-looper time so work posted by the previous tap has run before
                // the next holder is looked up.
                idleFor(50);
                captcha.recyclerView.findViewHolderForAdapterPosition(at).itemView.performClick();
            }
        }
    }

    static CaptchaViewFragment captchaShown(ListTasks list, CaptchaViewFragment old) {
        // Passing the fragment just answered makes the wait hold out for a different captcha
        // fragment, one whose adapter is already set.
        waitFor(() -> list.catsLayout.getVisibility() == View.VISIBLE && list.getVisibleFragment() != old
                && list.getVisibleFragment() instanceof CaptchaViewFragment
                && ((CaptchaViewFragment) list.getVisibleFragment()).capchaAdapter != null);
        return (CaptchaViewFragment) list.getVisibleFragment();
    }

    @Test
    public void listCaptchaLetsTheListBackOnlyAfterTheRightOrder() throws Exception {
        String sid = logIn(newUser(0));
        // The finally block sets this back to 0.
        backend().setListCaptchaEvery(1);
        try {
            ListTasks list = list();
            CaptchaViewFragment captcha = captchaShown(list, null);
            assertEquals(View.GONE, list.lvList.getVisibility());
            int[] right = backend().captchaSolution(sid);
            // Swapping the first two images gives an order that differs from the right one in
            // exactly two places.
            int[] wrong = {right[1], right[0], right[2], right[3]};
            arrange(captcha, wrong);
            list.catsCheck.performClick();
            captcha = captchaShown(list, captcha);
            assertEquals(View.GONE, list.lvList.getVisibility());

            // The solution is read again because a new captcha was shown after the wrong answer.
            right = backend().captchaSolution(sid);
            arrange(captcha, right);
            assertTrue(Arrays.equals(right, captcha.getCaptchaArray()));
            list.catsCheck.performClick();
            waitFor(() -> list.lvList.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, list.catsLayout.getVisibility());
            assertFalse(rows(list).isEmpty());
        } finally {
            backend().setListCaptchaEvery(0);
        }
    }

    @Test
    public void aCaptchaCheckThatFailsLeavesTheCaptchaToAnswerAgain() throws Exception {
        String sid = logIn(newUser(0));
        backend().setListCaptchaEvery(1);
        try {
            ListTasks list = list();
            CaptchaViewFragment captcha = captchaShown(list, null);
            // With the backend answering 503, the check fails: an alert appears, the captcha stays
            // up and refresh can still be clicked.
            backend().setOutage(503);
            list.catsCheck.performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(View.VISIBLE, list.catsLayout.getVisibility());
            assertTrue(list.refreshTasksButton.isClickable());
            backend().setOutage(0);
            // The same captcha fragment is answered again once the outage is lifted.
            arrange(captcha, backend().captchaSolution(sid));
            list.catsCheck.performClick();
            waitFor(() -> list.lvList.getVisibility() == View.VISIBLE);
        } finally {
            backend().setOutage(0);
            backend().setListCaptchaEvery(0);
        }
    }

    @Test
    public void afterAFailedFirstLoadSettingsRefreshAndSwipeWork() throws Exception {
        logIn(newUser(0));
        backend().setOutage(503);
        ListTasks list;
        try {
            list = list();
            // With every request answered 503, the first load ends on the no-tasks text.
            waitFor(() -> list.noTasksTextView.getVisibility() == View.VISIBLE);
            list.listSettings.performClick();
            // Settings starts no activity after the failed load.
            assertNull(shadowOf(list).peekNextStartedActivity());
            list.refreshTasksButton.performClick();
            // The refresh button is expected to be clickable again once the failed reload ends.
            waitFor(() -> list.refreshTasksButton.isClickable());
        } finally {
            backend().setOutage(0);
        }
        // Calls the swipe-refresh handler directly, after the outage has been lifted.
        list.onRefresh();
        assertFalse(rows(loaded(list)).isEmpty());
    }

    @Test
    public void expiredSessionInTheListLogsInAgainAndReopensTheList() throws Exception {
        String email = newUser(0);
        logIn(email);
        VktSessionManager session = new VktSessionManager(RuntimeEnvironment.getApplication());
        // A session id the backend has never issued; nanoTime keeps it unique from run to run.
        session.changePHPSession("expired" + System.nanoTime());
        ListTasks list = list();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent again = shadowOf(list).getNextStartedActivity();
        assertEquals(ListTasks.class.getName(), again.getComponent().getClassName());
        assertTrue(list.isFinishing());
        // The list is expected to log in again with the stored e-mail, store a new session id and
        // reopen itself, with rows, in a new activity.
        assertFalse(session.getUserDetails().get("PHPSESSID").startsWith("expired"));
        assertEquals(email, session.getUserDetails().get("email"));
        assertFalse(rows(loaded(Robolectric.buildActivity(ListTasks.class, again).setup().get())).isEmpty());
    }
}
