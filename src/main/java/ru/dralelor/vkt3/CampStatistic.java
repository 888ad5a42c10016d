/*
 * Shows the details of one task, lets the user start, stop or delete it, and lets them save edited
 * settings, all through GET requests to a remote API. onCreate reads an index and a JSON list from
 * the launching intent to get the task id. It then runs VktGetCampStatRequest, whose onPostExecute
 * hands the first element of the reply array to viewFiller, which fills the views and the EditText
 * fields. The control buttons store a code in updateTaskState and then run VktGetRequest, whose
 * onPostExecute branches on that code to show success, an error or a button change. The flag
 * shouldUpdateCamps decides whether leaving the screen reopens the task list or just finishes.
 * Every request sends the session id from the user map as a cookie.
 */
package ru.dralelor.vkt3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so that the swipe container calls onRefresh, and
 * OnConnectionFailedListener because onCreate passes this activity to enableAutoManage as the
 * connection failure listener.
 */
public class CampStatistic extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, GoogleApiClient.OnConnectionFailedListener{
    /**
     * Created in onCreate. Used here to check login, read the user map, log out, and recreate the
     * session when the server reports an authorization failure.
     */
    VktSessionManager VktSession;
    /**
     * A position in the JSON array passed by the list screen, not the task's own id. It defaults
     * to 0, the first element, when the intent has no such extra.
     */
    int camp_id;
    /**
     * First holds the full list parsed from the intent. Each successful stat load replaces it with
     * the server's reply array, whose element 0 is shown.
     */
    JSONArray campsJsonArray;
    private GoogleApiClient mGoogleApiClient;
    /**
     * A new instance is built for every load, in onCreate and in onRefresh, because an AsyncTask
     * can be executed only once.
     */
    private VktGetCampStatRequest getCampStatAsyncTask;
    /**
     * An outer field written by doInBackground of both task classes when they reject a response.
     * Their onPostExecute passes it to JSONExceptionHandler as the error detail, for example "404"
     * or "empty_string_returned".
     */
    String exceptionErrorText = "";
    /**
     * Session details. Only the "PHPSESSID" entry is read here, and it goes into the Cookie header
     * of every request.
     */
    HashMap<String, String> user;
    RelativeLayout loadingImage;
    Button deleteCampButton;
    Button startCampButton;
    Button stopCampButton;
    Button updateTaskButton;
    RelativeLayout littleProgressBarSuccess;
    ScrollView campStatScrollView;
    LinearLayout campStatUpdateView;
    ImageView campsIntentButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    TextView performersSpentView;
    TextView performersCountView;
    TextView performersParamsView;
    TextView townNamesView;
    RelativeLayout littleProgressBarError;
    TextView taskNameView;
    TextView taskTypeView;
    TextView taskUrlView;
    TextView taskPriceView;
    TextView creationDateView;
    EditText taskNameEdittext;
    EditText taskBeginTime;
    EditText taskFinishTime;
    EditText taskDailyLimit;
    EditText taskQuantity;
    ProgressBar pb;
    ImageView taskActivityIcon;
    /**
     * Set to true by the start, stop and delete buttons, and by a save made while online. When
     * true, the back key and the toolbar back icon open the task list instead of just finishing,
     * so the list is rebuilt with the changed task.
     */
    boolean shouldUpdateCamps = false;

    /**
     * These strings are first filled by viewFiller from the server reply. The save button then
     * overwrites them with the text typed into the EditText fields, just before building the
     * update URL.
     */
    String quantity;
    String fromTime;
    String untilTime;
    String dailyLimit;
    String totalPerformersCount;
    String currentPerformersCount;
    /**
     * Parsed from the intent JSON in onCreate and again from every reply in viewFiller. If the
     * parse in onCreate fails, it keeps its default of 0, and that value goes into the request
     * URLs.
     */
    int taskId;
    String taskUrl;
    String taskName;
    String taskType;
    String taskStatus;
    String taskPrice;
    TextView taskTextView;

    String taskText;
    int taskIntType;
    int pbPercentage;
    /**
     * The action that VktGetRequest's onPostExecute reports on: -1 is a settings save, 1 is start,
     * 2 is stop and 3 is delete. The values 1 to 3 match the state parameter in the set_task_state
     * URLs.
     */
    int updateTaskState;
    String taskPerformersSexString;
    /**
     * Holds the URL-encoded task name used only in the update URL. If encoding throws, it keeps
     * its previous value.
     */
    String encodedTaskName;
    ProgressBar littleProgressBar;

    /**
     * Returning true makes the inflated menu visible. onOptionsItemSelected handles its items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.camp_stat_menu, menu);
        return true;
    }

    /**
     * Left empty, so a failed Google API connection shows nothing on this screen.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onBackPressed() {
        // After any change, the list screen is started as a fresh task. NEW_TASK with CLEAR_TASK
        // removes the existing back stack, so the list is rebuilt instead of resumed with stale
        // data.
        if (shouldUpdateCamps) {
            Intent camps_intent = new Intent(CampStatistic.this, Camps.class);
            camps_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(camps_intent);
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_about_programm:
                Intent aboutProgrammIntent = new Intent(CampStatistic.this, AboutProgramm.class);
                startActivity(aboutProgrammIntent);
                return true;
            case R.id.action_contacts:
                Intent contactsIntent = new Intent(CampStatistic.this, Contacts.class);
                startActivity(contactsIntent);
                return true;
            // The screen finishes and the local session is cleared first. The Google sign-out runs
            // asynchronously, and the login screen is started only inside its callback, whatever
            // Status that callback receives.
            case R.id.action_logout:
                finish();
                VktSession.logoutUser();
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                Intent logoutIntent = new Intent(CampStatistic.this, LoginActivity.class);
                                // CLEAR_TOP reuses an existing login screen in the stack and
                                // closes any activities above it.
                                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(logoutIntent);
                            }
                        });
                return true;
            case R.id.action_main_menu:
                Intent mainMenuIntent = new Intent(CampStatistic.this, MenuActivity.class);
                startActivity(mainMenuIntent);
                return true;
            case R.id.action_use_rules:
                Intent useRulesIntent = new Intent(CampStatistic.this, UseRules.class);
                startActivity(useRulesIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The order matters. Views and the task id are set up first, then the first load is requested.
     * The click listeners for the back icon and the task buttons are attached only in the online
     * branch, so if the device is offline when the screen opens, those controls do nothing until
     * the activity is recreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camp_statistic);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.campstat_toolbar);
        setSupportActionBar(myToolbar);

        // Check build version to apply color under statusbar and toolbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }

        // Initializing google api client
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();

        // Session class instance
        VktSession = new VktSessionManager(getApplicationContext());
        // Check if user is authorized
        VktSession.checkLogin();

        // Get user data from session
        user = VktSession.getUserDetails();

        // get intent from camps list activity
        Intent campsIntent = getIntent();

        // Get position from camps list from intent
        camp_id = campsIntent.getIntExtra("camp_id", 0);

        // Get full json info from intent
        String campsString = campsIntent.getStringExtra("camps_info_string");

        // Get device pixel density
        float scale = getResources().getDisplayMetrics().density;

        // Task control buttons
        startCampButton = (Button) findViewById(R.id.start_task_taskedit);
        stopCampButton = (Button) findViewById(R.id.stop_task_taskedit);
        deleteCampButton = (Button) findViewById(R.id.delete_task_taskedit);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.camp_stat_swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.vkt_progressbar_circle_color);

        // Set start camp button image and scale it
        Drawable startCampButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.startcamp_campedit, null);
        // Converts 20 dp to pixels and rounds to the nearest whole pixel by adding 0.5 before the
        // int cast. For example, a density of 1.5 gives 30.5 and then 30, and a density of 2.0
        // gives 40.5 and then 40. setCompoundDrawables needs these bounds, because it draws the
        // drawable at exactly the size set here.
        startCampButtonImg.setBounds( 0, 0, (int) (20 * scale + 0.5f), (int) (20 * scale + 0.5f) );
        startCampButton.setCompoundDrawables(startCampButtonImg, null, null, null);

        // Set stop camp button image and scale it
        Drawable stopCampButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.stopcamp_campedit, null);
        stopCampButtonImg.setBounds( 0, 0, (int) (20 * scale + 0.5f), (int) (20 * scale + 0.5f) );
        stopCampButton.setCompoundDrawables(stopCampButtonImg, null, null, null);

        // Set delete camp button image and scale it
        Drawable deleteCampButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.trashbox_campedit, null);
        deleteCampButtonImg.setBounds( 0, 0, (int) (20 * scale + 0.5f), (int) (20 * scale + 0.5f) );
        deleteCampButton.setCompoundDrawables(deleteCampButtonImg, null, null, null);

        // Find little progressbar
        littleProgressBar = (ProgressBar) findViewById(R.id.little_progressbar);

        // Set circle color
        littleProgressBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(CampStatistic.this, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);

        littleProgressBarSuccess = (RelativeLayout) findViewById(R.id.little_progressbar_success);
        littleProgressBarError = (RelativeLayout) findViewById(R.id.little_progressbar_error);
        loadingImage = (RelativeLayout) findViewById(R.id.camp_stat_loading_image);
        // The full-screen loading overlay stays on top until viewFiller finishes filling the
        // views, or until an offline check hides it.
        loadingImage.bringToFront();
        // If we have json, create json array
        try{
            // campsString is the whole list from the previous screen. Only the element at camp_id
            // is read, to get the task id for the API request.
            campsJsonArray = new JSONArray(campsString);
            JSONObject obj = campsJsonArray.getJSONObject(camp_id);
            // The JSON "id" arrives as a string, so it is parsed into an int.
            taskId = Integer.parseInt(obj.getString("id"));
        } catch (JSONException e) {
            // The stack trace is turned into text and passed to JSONExceptionHandler as the error
            // detail shown with the localized message.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String error_text = errors.toString();
            JSONExceptionHandler ohShit = new JSONExceptionHandler(CampStatistic.this, error_text,
                    getResources().getString(R.string.error),
                    getResources().getString(R.string.error_occurred_while_processing_data),
                    getResources().getString(R.string.error_ok)
            );
        }

        // When offline at start, the overlay is hidden and an error dialog is shown. No request is
        // made and no button listeners are attached.
        if (!isNetworkAvailable()){
            loadingImage.setVisibility(View.GONE);
            // If not, show an error dialog
            NotClosingActivityExceptionHandler ohShit = new NotClosingActivityExceptionHandler(CampStatistic.this, "",
                    getResources().getString(R.string.error),
                    getResources().getString(R.string.error_not_connection),
                    getResources().getString(R.string.error_ok));
        } else {
            // Asks for a single task by tid. The reply is expected to be a JSON array whose
            // element 0 is that task, as read in onPostExecute.
            String apiUrl = "https://dralelor.ru/api/all.php?action=get_tasks&tid=" + taskId + "&v=1.1";
            getCampStatAsyncTask = new VktGetCampStatRequest();
            getCampStatAsyncTask.execute(apiUrl);

            campStatScrollView = (ScrollView) findViewById(R.id.campstat_total);
            campsIntentButton = (ImageView) findViewById(R.id.vkt_campstat_backbutton);
            campsIntentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // Unlike the back key, this path uses only CLEAR_TOP. It returns to an
                        // existing list screen in the stack and closes this one, instead of
                        // starting a new task.
                        if (shouldUpdateCamps){
                        Intent camps_intent = new Intent(CampStatistic.this, Camps.class);
                        camps_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(camps_intent);
                    } else {
                        finish();
                    }
                }
            });

            deleteCampButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Both values are set before the confirmation dialog appears, so they stay set
                    // even if the user taps cancel.
                    shouldUpdateCamps = true;
                    updateTaskState = 3;
                    // Create the Alert dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(CampStatistic.this);
                    // Chain together various setter methods to set the dialog characteristics
                    builder.setTitle(getResources().getString(R.string.camps_stat_attention))
                            .setMessage(getResources().getString(R.string.camps_stat_shure_want_to_delete))
                            .setCancelable(false)
                            .setNegativeButton(getResources().getString(R.string.camps_stat_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            // Set the action buttons
                            .setPositiveButton(getResources().getString(R.string.camp_stat_delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    // The small progress spinner stays visible until
                                    // VktGetRequest's onPostExecute hides it.
                                    littleProgressBar.bringToFront();
                                    littleProgressBar.setVisibility(View.VISIBLE);
                                    // State 3 matches updateTaskState = 3, so on a "response": 1
                                    // reply the delayed runnable opens the task list.
                                    String api_url = "https://dralelor.ru/api/all.php?action=set_task_state&task_id=" + taskId + "&state=3";
                                    // Check network connection
                                    if (!isNetworkAvailable()){
                                        loadingImage.setVisibility(View.GONE);
                                        // If not, show an error dialog
                                        NotClosingActivityExceptionHandler ohShit = new NotClosingActivityExceptionHandler(CampStatistic.this, "",
                                                getResources().getString(R.string.error),
                                                getResources().getString(R.string.error_not_connection),
                                                getResources().getString(R.string.error_ok));
                                    } else {
                                        new VktGetRequest().execute(api_url);
                                    }
                                }
                            });
                    // The dialog's buttons exist only after show(), so their colours are set after
                    // it is shown.
                    AlertDialog alert = builder.create();
                    alert.show();
                    Button bq = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    bq.setTextColor(ContextCompat.getColor(CampStatistic.this, R.color.vkt_dialog_buttons_colors));
                    Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    bp.setTextColor(ContextCompat.getColor(CampStatistic.this, R.color.vkt_dialog_buttons_colors));
                }
            });

            startCampButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the list for refresh and records state 1 before the request, so
                    // onPostExecute knows to swap the buttons to the running layout on success.
                    shouldUpdateCamps = true;
                    updateTaskState = 1;
                    littleProgressBar.bringToFront();
                    littleProgressBar.setVisibility(View.VISIBLE);
                    String api_url = "https://dralelor.ru/api/all.php?action=set_task_state&task_id=" + taskId + "&state=1";
                    // Check network connection
                    if (!isNetworkAvailable()){
                        loadingImage.setVisibility(View.GONE);
                        // If not, show an error dialog
                        NotClosingActivityExceptionHandler ohShit = new NotClosingActivityExceptionHandler(CampStatistic.this, "",
                                getResources().getString(R.string.error),
                                getResources().getString(R.string.error_not_connection),
                                getResources().getString(R.string.error_ok));
                    } else {
                        new VktGetRequest().execute(api_url);
                    }
                }
            });

            stopCampButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records state 2, so a successful reply hides the stop button and shows start
                    // again.
                    shouldUpdateCamps = true;
                    updateTaskState = 2;
                    littleProgressBar.bringToFront();
                    littleProgressBar.setVisibility(View.VISIBLE);
                    String api_url = "https://dralelor.ru/api/all.php?action=set_task_state&task_id=" + taskId + "&state=2";
                    // Check network connection
                    if (!isNetworkAvailable()){
                        loadingImage.setVisibility(View.GONE);
                        // If not, show an error dialog
                        NotClosingActivityExceptionHandler ohShit = new NotClosingActivityExceptionHandler(CampStatistic.this, "",
                                getResources().getString(R.string.error),
                                getResources().getString(R.string.error_not_connection),
                                getResources().getString(R.string.error_ok));
                    } else {
                        new VktGetRequest().execute(api_url);
                    }
                }
            });

            updateTaskButton = (Button) findViewById(R.id.taskedit_savesettings);
            updateTaskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the state buttons, this one checks the network first.
                    // shouldUpdateCamps is set only when a save request is actually sent.
                    if (!isNetworkAvailable()){
                        loadingImage.setVisibility(View.GONE);
                        // If not, show an error dialog
                        NotClosingActivityExceptionHandler ohShit = new NotClosingActivityExceptionHandler(CampStatistic.this, "",
                                getResources().getString(R.string.error),
                                getResources().getString(R.string.error_not_connection),
                                getResources().getString(R.string.error_ok));
                    } else {
                        shouldUpdateCamps = true;
                        // The EditText fields are assigned only in viewFiller. This handler
                        // therefore depends on a task having been loaded before the save button is
                        // pressed.
                        taskName = taskNameEdittext.getText().toString();
                        quantity = taskQuantity.getText().toString();
                        fromTime = taskBeginTime.getText().toString();
                        untilTime = taskFinishTime.getText().toString();
                        dailyLimit = taskDailyLimit.getText().toString();
                        // URL-encode the task name
                        try {
                            // The name is encoded so that characters such as spaces or '&' do not
                            // break the query string. For example, "My task" becomes "My+task".
                            // The numeric and time fields are added to the URL without encoding.
                            encodedTaskName = URLEncoder.encode(taskName, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // The city parameters are always sent as 0 and "NaN", so a save from this
                        // screen never sends a list of added cities.
                        String full_url = "https://dralelor.ru/api/all.php?action=update_task&task_name=" + encodedTaskName + "&tid=" + taskId + "&limit=" + quantity + "&from_time=" + fromTime + "&until_time=" + untilTime + "&daily_limit=" + dailyLimit + "&added_cities_count=0&added_cities_ids=NaN";
                        // -1 makes VktGetRequest's onPostExecute read the reply in its "code"
                        // form, the save branch.
                        updateTaskState = -1;
                        littleProgressBar.bringToFront();
                        littleProgressBar.setVisibility(View.VISIBLE);
                        new VktGetRequest().execute(full_url);
                    }
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Sends the same request as onCreate. The spinner started by the swipe gesture is stopped
        // in VktGetCampStatRequest's onPostExecute, whatever the result.
        String apiUrl = "https://dralelor.ru/api/all.php?action=get_tasks&tid=" + taskId + "&v=1.1";
        getCampStatAsyncTask = new VktGetCampStatRequest();
        getCampStatAsyncTask.execute(apiUrl);
    }

    // Check connection method
    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // comes before isConnected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Copies one task object into the fields and views. Every value is read with getString, so a
     * missing key throws JSONException. In that case the handler dialog is shown, and the loading
     * overlay stays up, because hiding it is the last step of the try block.
     */
    private void viewFiller(JSONObject obj){
        try {
            taskId = Integer.parseInt(obj.getString("id"));
            taskIntType = Integer.parseInt(obj.getString("type"));
            taskUrl = obj.getString("url");
            taskText = obj.getString("text");
            taskName = obj.getString("task_name");

            // If device language is English, translate "Без названия"
            String language = Locale.getDefault().getDisplayLanguage();
            if ((language.equals("English") || language.equals("english")) && taskName.equals("Без названия")){
                taskName = "empty name";
            }
            taskType = obj.getString("type_name");
            taskStatus = obj.getString("status_name");
            taskPrice = obj.getString("price");
            // Rounds the price to two decimals. For example, "12.345" becomes 1234.5, Math.round
            // gives 1235, and dividing by 100 gives 12.35. The cast to double keeps the division
            // from being integer division.
            double totalCostRounded = (double) Math.round(Double.parseDouble(taskPrice) * 100) / 100;
            fromTime = obj.getString("from_time");
            untilTime = obj.getString("until_time");
            dailyLimit = obj.getString("daily_limit");
            quantity = obj.getString("quantity");
            String taskCreationDate = obj.getString("date");
            String taskMoneySpent = obj.getString("spent");
            String townNames = obj.getString("town_names");
            // An empty "town_names" is shown as the localized all-towns text.
            if (townNames.equals("")){
                townNames = getResources().getString(R.string.camps_stat_all_towns);
            }
            String performersMinAge = obj.getString("min_age");
            String performersMaxAge = obj.getString("max_age");
            currentPerformersCount = obj.getString("people");
            totalPerformersCount = obj.getString("quantity");
            // Maps 0, 1 and 2 to localized texts. Any other value leaves taskPerformersSexString
            // as it was.
            int taskPerformersSex = Integer.parseInt(obj.getString("sex"));
            if (taskPerformersSex == 0){
                taskPerformersSexString = getResources().getString(R.string.camps_stat_all_sex);
            } else if (taskPerformersSex == 1){
                taskPerformersSexString = getResources().getString(R.string.camps_stat_woman_sex);
            } else if (taskPerformersSex == 2){
                taskPerformersSexString = getResources().getString(R.string.camps_stat_man_sex);
            }

            int currentPerformersCountInt = Integer.parseInt(currentPerformersCount);
            int totalPerformersCountInt = Integer.parseInt(totalPerformersCount);

            taskActivityIcon = (ImageView) findViewById(R.id.campstat_activity_icon);
            pb = (ProgressBar) findViewById(R.id.campstat_pb);
            // The progress is shown as a whole percentage using integer division. For example, 7
            // performers out of 20 gives 700 / 20 = 35, and 1 out of 3 gives 33. A total of
            // exactly "0" is shown as 100, which keeps the division from running with a zero
            // divisor.
            if (totalPerformersCount.equals("0")){
                pbPercentage = 100;
            } else {
                pbPercentage = (currentPerformersCountInt * 100) / totalPerformersCountInt;
            }

            pb.setProgress(pbPercentage);

            // The status is matched against fixed server strings with separate if blocks, and each
            // match only hides buttons. viewFiller never makes a button visible again. A button
            // hidden by an earlier load stays hidden until a start or stop reply shows it.
            if (taskStatus.equals("Пауза")){
                taskActivityIcon.setImageResource(R.drawable.task_status_pause);
                stopCampButton.setVisibility(View.GONE);
            }

            if (taskStatus.equals("На модерации")){
                taskActivityIcon.setImageResource(R.drawable.task_status_moderated);
                startCampButton.setVisibility(View.GONE);
                stopCampButton.setVisibility(View.GONE);
            }

            if (taskStatus.equals("Запущено")){
                taskActivityIcon.setImageResource(R.drawable.task_status_active);
                startCampButton.setVisibility(View.GONE);
            }

            if (taskStatus.equals("Заблокировано")){
                taskActivityIcon.setImageResource(R.drawable.history_cancel);
                startCampButton.setVisibility(View.GONE);
            }

            taskNameView = (TextView) findViewById(R.id.campstat_taskname);
            taskNameView.setText(taskName);

            taskTypeView = (TextView) findViewById(R.id.campstat_tasktype);
            taskTypeView.setText(taskType);


            // Task types 3, 10 and 21 show the post text instead of the URL
            if (taskIntType != 3 && taskIntType != 10 && taskIntType != 21){

                taskUrlView = (TextView) findViewById(R.id.campstat_taskurl);
                taskUrlView.setVisibility(View.VISIBLE);
                // Bold is applied to characters 0 to 6 of the combined label-and-URL text. That
                // range is fixed and does not depend on the length of the localized label.
                Spannable text = new SpannableStringBuilder(getResources().getString(R.string.camp_stat_url) + ": " + taskUrl);
                StyleSpan bss = new StyleSpan(Typeface.BOLD);
                text.setSpan(bss, 0, 6, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                taskUrlView.setText(text);

            } else {

                taskTextView = (TextView) findViewById(R.id.campstat_taskText);
                taskTextView.setVisibility(View.VISIBLE);
                Spannable text = new SpannableStringBuilder(getResources().getString(R.string.camp_stat_post_text) + ": " + taskText);
                StyleSpan bss = new StyleSpan(Typeface.BOLD);
                // Same approach for the post text, with a fixed bold range of 11 characters from
                // the start.
                text.setSpan(bss, 0, 11, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                taskTextView.setText(text);
            }

            taskPriceView = (TextView) findViewById(R.id.vkt_campstat_price);
            // String.valueOf of a double always keeps a decimal part. For example, 12.0 is shown
            // as "12.0".
            taskPriceView.setText(String.valueOf(totalCostRounded));

            creationDateView = (TextView) findViewById(R.id.campstat_creation_date);
            creationDateView.setText(taskCreationDate);

            performersSpentView = (TextView) findViewById(R.id.campstat_money_spent);
            performersSpentView.setText(taskMoneySpent);

            performersCountView = (TextView) findViewById(R.id.campstat_performers_count);
            // Shown as current count, localized separator, total. The total is the same "quantity"
            // value that also fills the quantity EditText.
            performersCountView.setText(currentPerformersCount + getResources().getString(R.string.camps_stat_fromiz) + totalPerformersCount);

            townNamesView = (TextView) findViewById(R.id.campstat_town_names);
            townNamesView.setText(townNames);

            performersParamsView = (TextView) findViewById(R.id.campstat_performers_params);
            // Combines the sex text with the minimum and maximum ages, each preceded by its
            // localized word.
            performersParamsView.setText(taskPerformersSexString + getResources().getString(R.string.camps_stat_from) + performersMinAge + getResources().getString(R.string.camps_stat_to) + performersMaxAge);

            // The edit form is filled with the loaded values. The save button later reads these
            // fields back.
            taskNameEdittext = (EditText) findViewById(R.id.editcamp_campname);
            taskNameEdittext.setText(taskName);

            taskBeginTime = (EditText) findViewById(R.id.editcamp_starttime);
            taskBeginTime.setText(fromTime);

            taskFinishTime = (EditText) findViewById(R.id.editcamp_finishtime);
            taskFinishTime.setText(untilTime);

            taskDailyLimit = (EditText) findViewById(R.id.editcamp_daily_limit);
            taskDailyLimit.setText(dailyLimit);

            taskQuantity = (EditText) findViewById(R.id.editcamp_quantity);
            taskQuantity.setText(quantity);

            // Hiding the overlay comes last, so it disappears only after every view has been
            // filled without an exception.
            loadingImage.setVisibility(View.GONE);
        } catch (JSONException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String error_text = errors.toString();
            JSONExceptionHandler ohShit = new JSONExceptionHandler(CampStatistic.this, error_text,
                    getResources().getString(R.string.error),
                    getResources().getString(R.string.error_occurred_while_processing_data),
                    getResources().getString(R.string.error_ok)
            );
        }
    }

    /**
     * Loads one task's data off the main thread. doInBackground returns the raw body, or null
     * after recording a reason in exceptionToBeThrown and exceptionErrorText. onPostExecute then
     * shows an error, recreates the session, or passes the first array element to viewFiller.
     */
    private class VktGetCampStatRequest extends AsyncTask<String, Void, String> {
        /**
         * Only checked for null. A non-null value means doInBackground rejected the response and
         * exceptionErrorText holds the reason.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {
            // These two need to be declared outside try/catch
            // so that they can be closed in finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Will contain the raw JSON response as a string.
            String jsonResponse = null;

            try {
                // Construct the URL for the dralelor API.
                URL url = new URL(params[0]);

                // Create the request to VKT API, and open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                // The session id from the user map is sent as a cookie, together with a fixed
                // "a=1" cookie and an "OS-HEADER" request header.
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");

                urlConnection.connect();

                // Check if server return 404 http code
                int statusCode = urlConnection.getResponseCode();

                // Only 404 and 500 are turned into coded errors. For other error codes,
                // getInputStream throws an IOException, and that is handled by the catch block
                // below.
                if (statusCode == 404){
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                }

                // Check if server return 500 http code
                if (statusCode == 500){
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                    return null;
                }

                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    // Nothing to do.
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "null_string_returned";
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a "\n" back, so any non-empty body ends with a newline. That
                    // is why the database-error comparison in onPostExecute uses trim().
                    buffer.append(line + "\n");
                }

                if (buffer.length() == 0) {
                    // Stream was empty.  No point in parsing.
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }
                jsonResponse = buffer.toString();

            } catch (Exception e) {
                // If the code didn't successfully get the dralelor data, there's no point in attempting
                // to parse it.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                JSONExceptionHandler ohShit = new JSONExceptionHandler(CampStatistic.this, error_text,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_occurred_while_processing_data),
                        getResources().getString(R.string.error_ok)
                );
                return null;
            } finally {
                // The connection is always disconnected. A failure to close the reader is ignored,
                // because the body has already been read or abandoned by then.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }

            return jsonResponse;
        }

        @Override
        protected void onPostExecute(String api_response) {
            // Both spinners are cleared first, so every outcome, including errors and the early
            // return on an authorization failure, leaves no progress indicator running.
            littleProgressBar.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
            String errorText;
            if (exceptionToBeThrown != null) {
                JSONExceptionHandler ohShit = new JSONExceptionHandler(CampStatistic.this, exceptionErrorText,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_server_request),
                        getResources().getString(R.string.error_ok)
                );
            } else if (api_response != null) {   // null: doInBackground has reported the failure
                if (api_response.equals("")) {
                    errorText = "empty_response";
                    JSONExceptionHandler ohShit = new JSONExceptionHandler(CampStatistic.this, errorText,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.error_server_request),
                            getResources().getString(R.string.error_ok)
                    );

                // Check if server return db error
                } else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")){
                        errorText = "db_bad";
                        JSONExceptionHandler ohShit = new JSONExceptionHandler(CampStatistic.this, errorText,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.error_server_request),
                            getResources().getString(R.string.error_ok)
                    );
                } else {
                    // Check for an authorization error before parsing the task list
                    try {
                        // An authorization failure comes back as a JSON object whose "desc" is
                        // "Authorization failed". The session is then recreated and the views are
                        // not refilled.
                        JSONObject dataJsonObj = new JSONObject(api_response);
                        if (dataJsonObj.has("desc")){
                            if (dataJsonObj.get("desc").equals("Authorization failed")) {
                                VktSession.recreateSession(CampStatistic.this);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        // Not a JSON object, parse it as an array below
                    }

                    try{
                        // The task list reply replaces campsJsonArray. Only element 0 is shown, so
                        // an empty array throws JSONException and the handler dialog appears.
                        campsJsonArray = new JSONArray(api_response);
                        JSONObject obj = campsJsonArray.getJSONObject(0);

                        viewFiller(obj);

                    } catch (JSONException e) {
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        String error_text = errors.toString();
                        JSONExceptionHandler ohShit = new JSONExceptionHandler(CampStatistic.this, error_text,
                                getResources().getString(R.string.error),
                                getResources().getString(R.string.error_occurred_while_processing_data),
                                getResources().getString(R.string.error_ok)
                        );
                    }
                }
            }
        }
    }

    /**
     * Sends a start, stop, delete or save request and reports the result. The network handling
     * matches VktGetCampStatRequest. onPostExecute reads the shared updateTaskState to decide how
     * to interpret the reply.
     */
    private class VktGetRequest extends AsyncTask<String, Void, String> {
        /**
         * Same meaning as in VktGetCampStatRequest: non-null means a 404, a 500 or an empty body
         * was recorded in exceptionErrorText.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {
            // These two need to be declared outside try/catch
            // so that they can be closed in finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Will contain the raw JSON response as a string.
            String jsonResponse = null;

            try {
                // Construct the URL for the dralelor API.
                URL url = new URL(params[0]);

                // Create the request to VKT API, and open the connection
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");

                urlConnection.connect();

                // Check if server return 404 http code
                int statusCode = urlConnection.getResponseCode();

                if (statusCode == 404){
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                }

                // Check if server return 500 http code
                if (statusCode == 500){
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                    return null;
                }

                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    // Nothing to do.
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "null_string_returned";
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                if (buffer.length() == 0) {
                    // Stream was empty.  No point in parsing.
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }
                jsonResponse = buffer.toString();

            } catch (Exception e) {
                // If the code didn't successfully get the dralelor data, there's no point in attempting
                // to parse it.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                JSONExceptionHandler ohShit = new JSONExceptionHandler(CampStatistic.this, error_text,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_occurred_while_processing_data),
                        getResources().getString(R.string.error_ok)
                );
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }

            return jsonResponse;
        }

        @Override
        protected void onPostExecute(String api_response) {
            // Only the small spinner is hidden here, because these requests are not started by a
            // swipe refresh.
            littleProgressBar.setVisibility(View.GONE);
            String errorText;
            if (exceptionToBeThrown != null) {
                JSONExceptionHandler ohShit = new JSONExceptionHandler(CampStatistic.this, exceptionErrorText,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_server_request),
                        getResources().getString(R.string.error_ok)
                );
            } else if (api_response != null) {   // null: doInBackground has reported the failure
                if (api_response.equals("")) {
                    errorText = "empty_response";
                    JSONExceptionHandler ohShit = new JSONExceptionHandler(CampStatistic.this, errorText,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.error_server_request),
                            getResources().getString(R.string.error_ok)
                    );

                // Check if server return db error
                } else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")){
                        errorText = "db_bad";
                        JSONExceptionHandler ohShit = new JSONExceptionHandler(CampStatistic.this, errorText,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.error_server_request),
                            getResources().getString(R.string.error_ok)
                    );
                } else {
                        try{
                            // Both kinds of reply are JSON objects. A non-object body throws and
                            // ends in the handler dialog below.
                            JSONObject dataJsonObj = new JSONObject(api_response);

                            // Check update task success or error
                            if (updateTaskState == -1){
                                if (dataJsonObj.has("code")) {

                                    if (dataJsonObj.getInt("code") == 200) {

                                        // A code of 200 shows the success overlay for 2000 ms,
                                        // posted on the overlay view, and then hides it again.
                                        littleProgressBarSuccess.bringToFront();
                                        littleProgressBarSuccess.setVisibility(View.VISIBLE);
                                        littleProgressBarSuccess.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                littleProgressBarSuccess.setVisibility(View.INVISIBLE);
                                            }
                                        }, 2000);

                                    } else {
                                        // Any other code shows the server's "desc" text in a
                                        // dialog. If "desc" is missing, getString throws and the
                                        // handler dialog is shown instead.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(CampStatistic.this);
                                        builder.setTitle(getResources().getString(R.string.camps_stat_error_occured))
                                                .setIcon(R.drawable.customdialog_error_icon)
                                                .setMessage(dataJsonObj.getString("desc"))
                                                .setCancelable(true)
                                                .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                        Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                        bp.setTextColor(ContextCompat.getColor(CampStatistic.this, R.color.vkt_dialog_buttons_colors));
                                    }
                                }
                            } else {
                                // Start, stop, or delete task. Check success or error.
                                if (dataJsonObj.has("code")) {

                                    if (dataJsonObj.getInt("code") == 200) {

                                    littleProgressBarSuccess.bringToFront();
                                    littleProgressBarSuccess.setVisibility(View.VISIBLE);
                                    littleProgressBarSuccess.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            littleProgressBarSuccess.setVisibility(View.INVISIBLE);
                                        }
                                    }, 2000);

                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CampStatistic.this);
                                    builder.setTitle(getResources().getString(R.string.camps_stat_error_occured))
                                            .setIcon(R.drawable.customdialog_error_icon)
                                            .setMessage(dataJsonObj.getString("desc"))
                                            .setCancelable(true)
                                            .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                    bp.setTextColor(ContextCompat.getColor(CampStatistic.this, R.color.vkt_dialog_buttons_colors));
                                }
                                } else if (dataJsonObj.has("response")){
                                    if (dataJsonObj.getInt("response") == 1) {
                                        littleProgressBarSuccess.bringToFront();
                                        littleProgressBarSuccess.setVisibility(View.VISIBLE);
                                        // The state is taken when the reply arrives, so a button
                                        // pressed in the 2 s below doesn't change which branch runs.
                                        final int repliedState = updateTaskState;
                                        littleProgressBarSuccess.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                littleProgressBarSuccess.setVisibility(View.INVISIBLE);
                                                switch (repliedState){
                                                    // Start cap succeed
                                                    case 1:
                                                        // Start succeeded: the button layout switches to
                                                        // that of a running task, matching what viewFiller
                                                        // shows for a running status.
                                                        startCampButton.setVisibility(View.GONE);
                                                        stopCampButton.setVisibility(View.VISIBLE);
                                                        deleteCampButton.setVisibility(View.VISIBLE);
                                                        taskActivityIcon.setImageResource(R.drawable.task_status_active);
                                                        shouldUpdateCamps = true;
                                                        break;
                                                    // Stop cap succeed
                                                    case 2:
                                                        startCampButton.setVisibility(View.VISIBLE);
                                                        stopCampButton.setVisibility(View.GONE);
                                                        deleteCampButton.setVisibility(View.VISIBLE);
                                                        taskActivityIcon.setImageResource(R.drawable.task_status_pause);
                                                        shouldUpdateCamps = true;
                                                        break;
                                                    // Delete cap succeed, load camps
                                                    case 3:
                                                        // After a delete, the list is opened with CLEAR_TOP,
                                                        // which returns to an existing list screen and
                                                        // closes this one.
                                                        Intent camps_intent = new Intent(CampStatistic.this, Camps.class);
                                                        camps_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        startActivity(camps_intent);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }, 2000);
                                    } else {
                                        // Any other "response" value shows the error overlay for
                                        // 2000 ms, and the button layout is left unchanged.
                                        littleProgressBarError.bringToFront();
                                        littleProgressBarError.setVisibility(View.VISIBLE);
                                        littleProgressBarError.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                littleProgressBarError.setVisibility(View.INVISIBLE);
                                            }
                                        }, 2000);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Covers a non-object body and a missing "desc" or "code" value, and
                            // reports the stack trace through JSONExceptionHandler.
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            String error_text = errors.toString();
                            JSONExceptionHandler ohShit = new JSONExceptionHandler(CampStatistic.this, error_text,
                                    getResources().getString(R.string.error),
                                    getResources().getString(R.string.error_occurred_while_processing_data),
                                    getResources().getString(R.string.error_ok)
                            );
                        }
                    }
                }
            }
    }
}
