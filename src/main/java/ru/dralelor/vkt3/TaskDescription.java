/*
 * Shows one task picked from the task list and lets the user either perform it or complain about
 * it. onCreate reads the list's extras: the JSON array string, the index into it, the balance, and
 * the done and complained index arrays. It fills the views from the array element at that index
 * and wires the two buttons. Perform hands the same extras on to TaskPerforming. Complain posts an
 * invalid_task request through VktInvalidTask, and on code "200" rebuilds the list through
 * ListDialogIntent. The menu overrides the base menu so that logout clears the whole task before
 * the login screen opens.
 */
package ru.dralelor.vkt3;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task screen opened from the list. taskId is the task's index in the list's JSON array
 * (tasks_info_string; index 0 is the header). "Perform" opens the task in TaskPerforming;
 * "complain" reports the task as invalid and returns to the list, where its row is marked.
 */
public class TaskDescription extends VktMenuActivity {
    /**
     * Session details from VktSessionManager; only the PHPSESSID entry is used here, sent with the
     * complaint request.
     */
    HashMap<String, String> user;
    /**
     * An index into the JSON array, not the server's task id; it falls back to 0, the header
     * element, when the extra is absent.
     */
    int taskInarrayId;
    String tasksString;
    String balance;
    int[] doneTasksIdsArray;
    int[] complainTasksIdsArray;
    String typeName;
    /**
     * The server's id from the element's "id" field; it is sent as tid in the complaint, while the
     * array index is what travels between screens.
     */
    String taskId;
    TextView toolbarMoney;
    Button performButton;
    Button complainButton;
    ProgressBar littleProgressBar;
    /**
     * Read once in onCreate and sent as the js_on parameter of the complaint.
     */
    int currentYear;

    /**
     * Replaces the base class's camps_menu with this screen's own menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.task_description_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The other items are VktMenuActivity's; this logout starts the login screen in a cleared task.
        switch (item.getItemId()) {
            case R.id.action_logout:
                finish();
                VktSession.logoutUser();
                // The login screen is started only from the sign-out callback, whatever the
                // status. The activity is already finished and the session cleared by then, so
                // back cannot return here.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                        .setResultCallback(
                                new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status status) {
                                        Intent logoutIntent = new Intent(TaskDescription.this, LoginActivity.class);
                                        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        TaskDescription.this.startActivity(logoutIntent);
                                    }
                                });
                return true;
            default:
                // Main menu, about, rules and contacts are handled by VktMenuActivity's switch.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_description);
        Toolbar myToolbar = setToolbar(R.id.task_descr_toolbar);
        // Set after setSupportActionBar, which installs its own navigation listener.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Must run before getUserDetails, because VktSession is first assigned inside
        // startSession.
        startSession();
        user = VktSession.getUserDetails();
        currentYear = Calendar.getInstance().get(Calendar.YEAR);

        Intent listIntent = getIntent();
        // For example, taskId 3 selects the fourth array element, which is the third task after
        // the header.
        taskInarrayId = listIntent.getIntExtra("taskId", 0);
        tasksString = listIntent.getStringExtra("tasks_info_string");
        balance = listIntent.getStringExtra("balance");
        // These arrays are not read here; they are only passed on, to TaskPerforming or back to
        // the list.
        doneTasksIdsArray = listIntent.getIntArrayExtra("done_tasks_array");
        complainTasksIdsArray = listIntent.getIntArrayExtra("complain_tasks_array");

        toolbarMoney = (TextView) findViewById(R.id.task_descr_money);
        toolbarMoney.setText(balance);
        littleProgressBar = (ProgressBar) findViewById(R.id.little_progressbar);
        // Tints the spinner's indeterminate drawable with the app colour.
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);
        performButton = (Button) findViewById(R.id.task_descr_perform);
        complainButton = (Button) findViewById(R.id.task_descr_complain);

        try {
            // A missing key or an out-of-range index throws here, and the error dialog is shown
            // instead. Any views filled before the failing key keep their text.
            JSONObject taskObj = new JSONArray(tasksString).getJSONObject(taskInarrayId);
            typeName = taskObj.getString("type_name");
            taskId = taskObj.getString("id");
            ((TextView) findViewById(R.id.task_descr_type_name)).setText(typeName);
            ((TextView) findViewById(R.id.task_descr_price)).setText(taskObj.getString("price") + getResources().getString(R.string.list_item_rub));
            ((TextView) findViewById(R.id.task_descr_url)).setText(taskObj.getString("url"));
            ((TextView) findViewById(R.id.task_descr_text)).setText(taskObj.getString("text"));
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String error_text = errors.toString();
            new JSONExceptionHandler(this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
        }

        performButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The done and complain arrays ride along so that the success dialog after the
                // check can hand them back to the list.
                Intent performIntent = new Intent(TaskDescription.this, TaskPerforming.class);
                // The array index is passed, not the server id; TaskPerforming looks the task up
                // in the same tasks_info_string.
                performIntent.putExtra("taskId", taskInarrayId);
                performIntent.putExtra("typeName", typeName);
                performIntent.putExtra("tasks_info_string", tasksString);
                performIntent.putExtra("done_tasks_array", doneTasksIdsArray);
                performIntent.putExtra("complain_tasks_array", complainTasksIdsArray);
                startActivity(performIntent);
            }
        });

        complainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                littleProgressBar.bringToFront();
                littleProgressBar.setVisibility(View.VISIBLE);
                // Blocks repeated complaints while a request is pending. Every branch of
                // onPostExecute makes the button clickable again before it does anything else.
                complainButton.setClickable(false);
                String apiUrl = "https://tasks.example/api/all.php";
                // Form body, e.g. action=invalid_task&tid=57&js_on= followed by the current year.
                String urlParameters = "action=invalid_task&tid=" + taskId + "&js_on=" + Integer.toString(currentYear);
                // The three execute arguments are the endpoint, the form body and the session
                // cookie value; the result comes back through onPostExecute.
                new VktInvalidTask() {
                    @Override
                    protected void onPostExecute(String api_response) {
                        super.onPostExecute(api_response);
                        littleProgressBar.setVisibility(View.GONE);
                        complainButton.setClickable(true);
                        // A null response means the request gave no body, and it gets the generic
                        // server-request error.
                        if (api_response == null) {
                            new JSONExceptionHandler(TaskDescription.this, "empty_response", getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                            return;
                        }
                        try {
                            JSONObject dataJsonObj = new JSONObject(api_response);
                            // "code" is compared as a string. A body without "code" throws and
                            // reaches the processing-error dialog below. Any other code shows the
                            // server's "desc" and keeps this screen open, so the user can try
                            // again.
                            if (dataJsonObj.getString("code").equals("200")) {
                                returnToList();
                            } else {
                                new NotClosingActivityExceptionHandler(TaskDescription.this, "", getResources().getString(R.string.error), dataJsonObj.getString("desc"), getResources().getString(R.string.error_ok));
                            }
                        } catch (JSONException e) {
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            String error_text = errors.toString();
                            new JSONExceptionHandler(TaskDescription.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                        }
                    }
                }.execute(apiUrl, urlParameters, user.get("PHPSESSID"));
            }
        });
    }

    /**
     * Back to the list, rebuilt from the extras with this task among the complained ones, so its
     * row is marked and no longer opens.
     */
    void returnToList() {
        // Only the complained array gets this index; the done array goes back unchanged.
        int[] newComplainTasksIds = ListDialogIntent.withTask(complainTasksIdsArray, taskInarrayId);
        startActivity(ListDialogIntent.backToList(this, tasksString, balance, doneTasksIdsArray, newComplainTasksIds));
    }
}
