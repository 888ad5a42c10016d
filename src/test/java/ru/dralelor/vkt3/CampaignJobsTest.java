/*
 * Robolectric tests that drive the campaign screens and check the results both in the views and
 * through direct posts to the backend with TestSupport's helpers. Each test logs in fresh users
 * from newUser, whose argument is the starting balance: j24 checks "10.00" after newUser(10). The
 * helpers build the first screen, follow started activities with next, and wait on view states
 * before asserting. j22 covers the list's paging and filters, j23 one campaign's figures and
 * buttons, and j24 the creation flow from the main menu.
 */
package ru.dralelor.vkt3;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dralelor.vkt3.CampaignRulesTest.check;
import static ru.dralelor.vkt3.CampaignRulesTest.listed;
import static ru.dralelor.vkt3.CampaignRulesTest.performer;
import static ru.dralelor.vkt3.TestSupport.backend;
import static ru.dralelor.vkt3.TestSupport.idleFor;
import static ru.dralelor.vkt3.TestSupport.logIn;
import static ru.dralelor.vkt3.TestSupport.newUser;
import static ru.dralelor.vkt3.TestSupport.next;
import static ru.dralelor.vkt3.TestSupport.post;
import static ru.dralelor.vkt3.TestSupport.text;
import static ru.dralelor.vkt3.TestSupport.waitFor;

/** Jobs J22-J24: my campaigns, one campaign, creating a task. */
@RunWith(RobolectricTestRunner.class)
public class CampaignJobsTest {
    /**
     * Endpoint for the direct campaign posts; j23's check_vk call goes to a different endpoint.
     */
    static final String API = "https://campaigns.example/api/all.php";

    /** The screen the activity started last, built and set up. */
    static MenuActivity menu() {
        // Builds a fresh MenuActivity through its whole lifecycle on each call; each test reaches
        // the other screens from it.
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    static Camps loaded(Camps camps) {
        // Camps hides loadingImage when its load ends; asserting earlier could see a list that is
        // not filled yet.
        waitFor(() -> camps.loadingImage.getVisibility() == View.GONE);
        return camps;
    }

    static Camps openCamps() {
        MenuActivity menu = menu();
        menu.campsIntention.performClick();
        return loaded(next(menu, Camps.class));
    }

    /** A campaign row and its campaign in the list the screen holds. */
    static View row(Camps camps, int i) {
        // Builds the row straight from the adapter with no convertView, so it reflects the current
        // data even though the list is never laid out.
        return camps.lvMain.getAdapter().getView(i, null, camps.lvMain);
    }

    static JSONObject camp(Camps camps, int i) throws Exception {
        // i + 1 skips the header element at index 0, so row 0 matches element 1.
        return camps.campsJsonArray.getJSONObject(i + 1);
    }

    static int rows(Camps camps) {
        // The adapter count is not consulted while the empty text is visible, so an empty page
        // counts as 0 rows.
        return camps.noCampsTextView.getVisibility() == View.VISIBLE ? 0 : camps.lvMain.getAdapter().getCount();
    }

    static int icon(View v, int id) {
        // Compares the drawable's resource id rather than its pixels.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Name and url go into the form unencoded and text is left empty; the new campaign's tid is
     * read from the reply.
     */
    static int addTask(String sid, int wtype, int type, String name, String url, int quantity) throws Exception {
        return new JSONObject(post(API, "action=add_task&wtype=" + wtype + "&type=" + type + "&task_name=" + name
                + "&url=" + url + "&text=&quantity=" + quantity, sid)).getInt("tid");
    }

    /** The campaign as the stand-in holds it for its owner. */
    static JSONObject stored(String sid, int tid) throws Exception {
        // get_tasks with a tid answers with an array whose element 0 is that campaign.
        return new JSONArray(post(API, "action=get_tasks&tid=" + tid, sid)).getJSONObject(0);
    }

    /** Opens the campaign in row i of the list, once its figures are shown. */
    static CampStatistic open(Camps camps, int i) {
        // Position and id are both i, as the list's item ids are positions.
        camps.lvMain.performItemClick(row(camps, i), i, i);
        CampStatistic stat = next(camps, CampStatistic.class);
        waitFor(() -> stat.loadingImage.getVisibility() == View.GONE);
        return stat;
    }

    /** Presses a start/stop/delete/save button and waits for the tick. */
    static void press(CampStatistic stat, View button) {
        button.performClick();
        // Delete asks for confirmation first, so its positive button is pressed too.
        if (button == stat.deleteCampButton) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success tick is the sign that the button's request has finished.
        waitFor(() -> stat.littleProgressBarSuccess.getVisibility() == View.VISIBLE);
    }

    @Test
    public void j22_campsListTabsPagingAndEmpty() throws Exception {
        // A user with no campaigns sees the empty text, and the paging bar is hidden.
        logIn(newUser(0));
        Camps empty = openCamps();
        assertEquals(View.VISIBLE, empty.noCampsTextView.getVisibility());
        assertEquals(View.GONE, empty.campsPaging.getVisibility());

        String sid = logIn(newUser(100));
        // Each entry is a wtype, a task type and the expected icon. i % 7 cycles through them, so
        // C1 and C8 both use the second network.
        int[][] nets = {{1, 1, R.drawable.vk_icon}, {2, 9, R.drawable.fb_icon}, {3, 12, R.drawable.tw_icon}, {4, 18, R.drawable.in_icon},
                {5, 22, R.drawable.yt_icon}, {7, 35, R.drawable.gp_icon}, {8, 50, R.drawable.ok_icon}};
        for (int i = 0; i < 12; i++) {
            int tid = addTask(sid, nets[i % 7][0], nets[i % 7][1], "C" + i, "site.example/" + i, 1);
            // C0, C1 and C2 are paused with state 2; the rest stay active.
            if (i < 3) post(API, "action=set_task_state&task_id=" + tid + "&state=2", sid);
        }
        Camps camps = openCamps();
        // 12 campaigns with a page size of 10 give 10 rows on the first page.
        assertEquals(10, rows(camps));
        for (int r = 0; r < 10; r++) {
            // Newest first, so row 0 is C11 and row 9 is C2.
            int i = 11 - r;   // newest first
            View row = row(camps, r);
            assertEquals("C" + i, text(row, R.id.camps_item_name));
            assertEquals("site.example/" + i, text(row, R.id.camps_item_url));
            assertEquals(camp(camps, r).getString("type_name"), text(row, R.id.camps_item_type));
            assertEquals(nets[i % 7][2], icon(row, R.id.camps_item_soc_icon));
            assertEquals(i < 3 ? R.drawable.task_status_pause : R.drawable.task_status_active, icon(row, R.id.camps_item_status_icon));
        }
        camps.padgingRight.performClick();
        // The second page holds C1 and C0, so row 1 is C0, and the label reads "10 - 20".
        waitFor(() -> rows(camps) == 2);
        assertEquals("10 - 20", camps.pagingNumber.getText().toString());
        assertEquals("C0", text(row(camps, 1), R.id.camps_item_name));
        camps.padgingLeft.performClick();
        waitFor(() -> rows(camps) == 10);
        assertEquals("0 - 10", camps.pagingNumber.getText().toString());

        camps.activeTasksButton.performClick();
        // The active filter leaves C3 to C11, nine rows that fit one page.
        waitFor(() -> rows(camps) == 9);
        for (int r = 0; r < 9; r++) assertEquals(R.drawable.task_status_active, icon(row(camps, r), R.id.camps_item_status_icon));
        camps.pauseTasksButton.performClick();
        // The pause filter leaves C2, C1 and C0, newest first.
        waitFor(() -> rows(camps) == 3);
        assertEquals("C2", text(row(camps, 0), R.id.camps_item_name));
        camps.padgingRight.performClick();
        // Paging past three paused campaigns gives an empty page, yet the paging bar stays visible
        // so the user can page back.
        waitFor(() -> camps.noCampsTextView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, camps.campsPaging.getVisibility());
        camps.padgingLeft.performClick();
        waitFor(() -> rows(camps) == 3);
        camps.allTasksButton.performClick();
        waitFor(() -> rows(camps) == 10);
    }

    @Test
    public void j23_campaignStatisticsStartStopDeleteSave() throws Exception {
        // The performer's VK id 7023 is linked. other is a second performer from
        // CampaignRulesTest's helper with id 7123. The owner starts with balance 10.
        String performer = newUser(0);
        backend().linkNetwork(performer, 1, 7023);
        String performerSid = logIn(performer);
        String other = performer(7123);
        String sid = logIn(newUser(10));
        // A VK task of type 2 asking for 10 performers.
        int tid = addTask(sid, 1, 2, "Stat", "vk.com/wall-23_1", 10);
        // The first performer completes the task once through the check endpoint, so the campaign
        // has one performer.
        post("https://service.example/api/all.php", "action=check_vk&vk_type=2&vk_id=7023&tid=" + tid, performerSid);
        assertTrue(listed(other, tid));

        CampStatistic stat = open(openCamps(), 0);
        assertEquals("Stat", stat.taskNameView.getText().toString());
        assertEquals("Поставить лайк", stat.taskTypeView.getText().toString());
        assertTrue(stat.taskUrlView.getText().toString().endsWith(": vk.com/wall-23_1"));
        // One of ten done at 0.3 each gives 0.30 spent and a progress of 10, i.e. 1/10 of 100.
        assertEquals("0.3", stat.taskPriceView.getText().toString());
        assertEquals("1 из 10", stat.performersCountView.getText().toString());
        assertEquals("0.30", stat.performersSpentView.getText().toString());
        assertEquals(10, stat.pb.getProgress());
        // A running campaign shows only the stop button.
        assertEquals(View.GONE, stat.startCampButton.getVisibility());

        press(stat, stat.stopCampButton);
        // Gives the screen time after the tick before its buttons and icon are checked.
        idleFor(2000);
        assertEquals("Пауза", stored(sid, tid).getString("status_name"));
        assertEquals(View.VISIBLE, stat.startCampButton.getVisibility());
        assertEquals(View.GONE, stat.stopCampButton.getVisibility());
        assertEquals(R.drawable.task_status_pause, shadowOf(stat.taskActivityIcon.getDrawable()).getCreatedFromResId());
        assertFalse(listed(other, tid));
        // Once paused, the campaign leaves the other performer's list, and checking it returns
        // code 331.
        assertTrue(check(other, 7123, tid).contains("\"code\":\"331\""));
        press(stat, stat.startCampButton);
        idleFor(2000);
        assertEquals("Запущено", stored(sid, tid).getString("status_name"));
        assertTrue(listed(other, tid));
        assertEquals(View.GONE, stat.startCampButton.getVisibility());
        assertEquals(View.VISIBLE, stat.stopCampButton.getVisibility());

        // Name, begin time and daily limit are saved with one press and read back from the server
        // copy.
        stat.taskNameEdittext.setText("Лайки записи");
        stat.taskBeginTime.setText("09:00");
        stat.taskDailyLimit.setText("5");
        press(stat, stat.updateTaskButton);
        JSONObject saved = stored(sid, tid);
        assertEquals("Лайки записи", saved.getString("task_name"));
        assertEquals("09:00", saved.getString("from_time"));
        assertEquals("5", saved.getString("daily_limit"));

        press(stat, stat.deleteCampButton);
        // After deletion the screen starts Camps; idling in 100 ms steps lets that start happen.
        waitFor(() -> {
            idleFor(100);
            return shadowOf(stat).peekNextStartedActivity() != null;
        });
        Camps camps = loaded(next(stat, Camps.class));
        assertEquals(View.VISIBLE, camps.noCampsTextView.getVisibility());
        // get_tasks for the deleted tid now answers with code 300.
        assertTrue(post(API, "action=get_tasks&tid=" + tid, sid).contains("\"code\":\"300\""));
        assertFalse(listed(other, tid));
        assertTrue(check(other, 7123, tid).contains("\"code\":\"331\""));
    }

    @Test
    public void j24_createTaskShowsInCampsAndOthersList() throws Exception {
        String email = newUser(10);
        logIn(email);
        MenuActivity menu = menu();
        menu.creationIntention.performClick();
        CreationNetworks nets = next(menu, CreationNetworks.class);
        nets.vkButton.performClick();
        CreationTypes types = next(nets, CreationTypes.class);
        waitFor(() -> types.creationForm.getVisibility() == View.VISIBLE);
        // The spinner has 9 entries; index 1 is the type chosen below.
        assertEquals(9, types.typesSpinner.getAdapter().getCount());
        assertEquals("Поставить лайк", types.typesSpinner.getAdapter().getItem(1));
        types.typesSpinner.setSelection(1);
        // The price text refreshes only after the selection is handled.
        waitFor(() -> types.typePriceTextView.getText().toString().contains("0.30"));
        // nanoTime makes the url unique, so the match in the other user's list is this campaign
        // and not one from an earlier run.
        String url = "vk.com/wall-24_" + System.nanoTime();
        types.taskNameEditText.setText("Мои лайки");
        types.taskUrlEditText.setText("https://" + url);
        types.taskQuantityEditText.setText("100");
        types.addTaskButton.performClick();
        waitFor(() -> types.errorBlock.getVisibility() == View.VISIBLE);
        // 100 at 0.30 costs 30.00, more than the balance of 10, so creation fails and the balance
        // is unchanged.
        assertEquals("Недостаточно средств на балансе: нужно 30.00", types.errorText.getText().toString());
        assertEquals("10.00", backend().balance(email));

        // 5 at 0.30 costs 1.50, which the balance covers, so the screen moves on to Camps.
        types.taskQuantityEditText.setText("5");
        types.addTaskButton.performClick();
        waitFor(() -> shadowOf(types).peekNextStartedActivity() != null);
        assertEquals(View.GONE, types.errorBlock.getVisibility());
        Camps camps = loaded(next(types, Camps.class));
        assertEquals("Мои лайки", text(row(camps, 0), R.id.camps_item_name));
        assertEquals(url, text(row(camps, 0), R.id.camps_item_url));
        assertEquals(R.drawable.vk_icon, icon(row(camps, 0), R.id.camps_item_soc_icon));
        assertEquals(R.drawable.task_status_active, icon(row(camps, 0), R.id.camps_item_status_icon));

        // A second user with no balance sees the task first, at element 1 right after the header.
        logIn(newUser(0));
        MenuActivity other = menu();
        other.listIntention.performClick();
        ListTasks list = next(other, ListTasks.class);
        waitFor(() -> list.tasksJsonArray != null);
        assertEquals(url, list.tasksJsonArray.getJSONObject(1).getString("url"));
        assertEquals("Поставить лайк", list.tasksJsonArray.getJSONObject(1).getString("type_name"));
    }
}
