/*
 * Tests campaign creation, the campaign statistics screen and error handling against the test
 * backend. Each test makes fresh users with `newUser` and `logIn`, creates tasks through the UI or
 * `addTask`, and then compares the app's views with the backend's own records: balances, stored
 * quantity and task lists. Performers are separate users with a linked network account. They pass
 * checks through `check`, and `listed` tells whether a task still shows in a user's list. The
 * outage test sets a failing backend and always resets it in `finally`.
 */
package ru.dralelor.vkt3;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dralelor.vkt3.CampaignJobsTest.addTask;
import static ru.dralelor.vkt3.CampaignJobsTest.open;
import static ru.dralelor.vkt3.CampaignJobsTest.openCamps;
import static ru.dralelor.vkt3.CampaignJobsTest.press;
import static ru.dralelor.vkt3.CampaignJobsTest.stored;
import static ru.dralelor.vkt3.TaskCheckJobsTest.dialogAfter;
import static ru.dralelor.vkt3.TestSupport.backend;
import static ru.dralelor.vkt3.TestSupport.logIn;
import static ru.dralelor.vkt3.TestSupport.newUser;
import static ru.dralelor.vkt3.TestSupport.post;
import static ru.dralelor.vkt3.TestSupport.waitFor;

/** The rules J22-J24 rest on: what creation costs, what start/stop/delete change, where the statistics come from. */
@RunWith(RobolectricTestRunner.class)
public class CampaignRulesTest {
    static final String LIST = "https://tasks.example/api/all.php";

    /** Whether the task is in the user's task list. */
    static boolean listed(String sid, int tid) throws Exception {
        // Asks the list API for the first page under the given session and scans it for the task
        // id.
        JSONArray list = new JSONArray(post(LIST, "action=get_list&offset=0", sid));
        // The scan starts at index 1, so element 0 of the answer is never compared as a task.
        for (int i = 1; i < list.length(); i++) if (list.getJSONObject(i).getInt("id") == tid) return true;
        return false;
    }

    /**
     * Sends a check request for one network account and task under a performer's session and
     * returns the raw JSON text. Callers look for `"code":"200"` in it.
     */
    static String check(String sid, int account, int tid) throws Exception {
        return post("https://service.example/api/all.php", "action=check_vk&vk_type=2&vk_id=" + account + "&tid=" + tid, sid);
    }

    /**
     * Makes a zero-balance user, links network 1 to the given account number, and returns that
     * user's session id for use with `check`.
     */
    static String performer(int account) throws Exception {
        String email = newUser(0);
        backend().linkNetwork(email, 1, account);
        return logIn(email);
    }

    @Test
    public void creationChargesPriceTimesQuantityAndTextTypesTakeText() throws Exception {
        // The balance of 2.10 pays for exactly three performers at 0.70, so the later "0.00" shows
        // the charge is price times quantity.
        String email = newUser(2.10);
        logIn(email);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreationTypes.class).putExtra("wtype", "1");
        CreationTypes types = Robolectric.buildActivity(CreationTypes.class, intent).setup().get();
        // The form appears only after the task types have loaded, so nothing can be typed before
        // this wait.
        waitFor(() -> types.creationForm.getVisibility() == View.VISIBLE);
        assertEquals("Ссылка", types.taskUrlEditText.getHint().toString());
        types.typesSpinner.setSelection(2);   // comment: 0.70, a text instead of a link
        waitFor(() -> types.taskUrlEditText.getHint().toString().equals("Текст"));
        types.taskNameEditText.setText("Отзывы");
        types.taskQuantityEditText.setText("3");
        // The first click has no task text, so it must show the error block and must not create a
        // task.
        types.addTaskButton.performClick();
        waitFor(() -> types.errorBlock.getVisibility() == View.VISIBLE);
        assertEquals("Введите текст задания", types.errorText.getText().toString());
        types.taskUrlEditText.setText("Спасибо & удачи!");
        types.addTaskButton.performClick();
        // A started activity means creation succeeded and the screen moved on. Only then is the
        // balance read.
        waitFor(() -> shadowOf(types).peekNextStartedActivity() != null);
        assertEquals("0.00", backend().balance(email));   // 3 x 0.70, the whole balance

        CampStatistic stat = open(openCamps(), 0);
        assertEquals(View.VISIBLE, stat.taskTextView.getVisibility());
        // For a text type the statistics screen shows the text and hides the link row.
        assertTrue(stat.taskTextView.getText().toString().endsWith(": Спасибо & удачи!"));
        assertEquals(View.GONE, stat.findViewById(R.id.campstat_taskurl).getVisibility());
        assertEquals("0 из 3", stat.performersCountView.getText().toString());
        assertEquals(0, stat.pb.getProgress());
    }

    @Test
    public void statisticsCountPassedChecksAndQuantityFollowsThem() throws Exception {
        String a = performer(7201), b = performer(7202), c = performer(7203);
        // Balance 1 with a quantity of 2 at 0.30 each leaves 0.40 after creation.
        String email = newUser(1);
        String sid = logIn(email);
        // The three performers are made first, so every account exists before the task is ordered.
        int tid = addTask(sid, 1, 2, "Статистика", "vk.com/wall-32_1", 2);
        assertEquals("0.40", backend().balance(email));
        assertTrue(check(a, 7201, tid).contains("\"code\":\"200\""));
        assertTrue(check(b, 7202, tid).contains("\"code\":\"200\""));
        assertFalse(listed(c, tid));   // every performer it was ordered for is counted

        CampStatistic stat = open(openCamps(), 0);
        assertEquals("2 из 2", stat.performersCountView.getText().toString());
        // The spent value is the passed checks times the price: 2 × 0.30 = 0.60. The progress is 2
        // of 2, which is 100.
        assertEquals("0.60", stat.performersSpentView.getText().toString());
        assertEquals(100, stat.pb.getProgress());

        // A quantity of 1 is below the 2 checks already passed. The app must refuse it in a dialog
        // and leave the stored quantity at 2.
        stat.taskQuantity.setText("1");
        stat.updateTaskButton.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Количество должно быть не меньше 2", shadowOf(refused).getMessage().toString());
        assertEquals(2, stored(sid, tid).getInt("quantity"));

        // Raising the quantity to 3 charges one more performer. It also puts the task back in the
        // list of the third performer, who had no access before.
        stat.taskQuantity.setText("3");
        press(stat, stat.updateTaskButton);
        assertEquals("0.10", backend().balance(email));   // one more performer at 0.30
        assertTrue(listed(c, tid));
        assertTrue(check(c, 7203, tid).contains("\"code\":\"200\""));
        // The statistics refresh only on request, so `onRefresh` is needed to see the third passed
        // check (3 × 0.30 = 0.90).
        stat.onRefresh();
        waitFor(() -> stat.performersCountView.getText().toString().equals("3 из 3"));
        assertEquals("0.90", stat.performersSpentView.getText().toString());
    }

    @Test
    public void anOutageShowsAnErrorInTheCampaignAndInTheList() throws Exception {
        String sid = logIn(newUser(1));
        addTask(sid, 1, 2, "Сбой", "vk.com/wall-33_1", 1);
        CampStatistic stat = open(openCamps(), 0);
        SwipeRefreshLayout swipe = stat.findViewById(R.id.camp_stat_swipe_container);
        // From here the backend answers with status 503, so both the refresh and the stop request
        // fail.
        backend().setOutage(503);
        try {
            String failed = stat.getString(R.string.error_occurred_while_processing_data);
            assertEquals(failed, dialogAfter(() -> {
                swipe.setRefreshing(true);
                stat.onRefresh();
            }));
            // A failed refresh must still stop the swipe spinner.
            waitFor(() -> !swipe.isRefreshing());
            assertEquals(failed, dialogAfter(() -> stat.stopCampButton.performClick()));
            // After the failed stop, the small progress bar hides and the stop button stays
            // visible, so the campaign still reads as running.
            waitFor(() -> stat.littleProgressBar.getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, stat.stopCampButton.getVisibility());

            // With outage 200 the campaign list also gets an answer it cannot use, and it shows
            // the server-request error.
            backend().setOutage(200);
            Camps camps = Robolectric.buildActivity(Camps.class).setup().get();
            waitFor(() -> camps.loadingImage.getVisibility() == View.GONE);
            assertEquals(camps.getString(R.string.error_server_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            // Resetting to 0 in `finally` keeps the outage from reaching later tests, even when an
            // assertion fails.
            backend().setOutage(0);
        }
    }
}
