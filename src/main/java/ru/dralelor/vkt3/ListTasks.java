/*
 * Shows a scrollable list of tasks fetched from a server. The user can switch between available,
 * completed and invalid tasks, answer a captcha when the server asks for one, and open a task or
 * its link. Each list response is a JSON array: element 0 is a header holding counters, balance,
 * permissions, per-network "social" flags, a captcha flag and optional errors, and elements 1..n
 * are tasks, so task ids are 1-based array indexes. VktGetList, VktGetDoneContr and CaptchaCheck
 * hide the content in onPreExecute, fetch on a background thread, and rebuild the views in
 * onPostExecute from the shared fields tasksJsonArray, balance, socialObj and permissionsArray.
 * onCreate either rebuilds the list from extras handed back together with the done and complained
 * id arrays, or starts a server load plus a long-task check whose results VktContrCheck posts
 * back. Refreshing compares those id arrays with the task count and asks before it discards marks.
 */
package ru.dralelor.vkt3;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import uk.co.deanwild.materialshowcaseview.target.Target;

public class ListTasks extends AppCompatActivity
        implements
        SwipeRefreshLayout.OnRefreshListener,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built in onCreate with enableAutoManage, so its connection follows this activity's
     * lifecycle; here it is only used to sign out of Google when the logout menu item is chosen.
     */
    private GoogleApiClient mGoogleApiClient;
    ImageView backButton;
    Button catsCheck;
    TextView ListTasksNotifications;
    TextView noTasksTextView;
    TextView tasksAvailableCounter;
    TextView tasksCompletedCounter;
    TextView tasksContrCounter;
    AlertDialog alert;
    TextView listTasksButton;
    LinearLayout pagingLayout;
    LinearLayout tasksCompletedLayout;
    LinearLayout tasksAvailableLayout;
    LinearLayout tasksContrLayout;
    HorizontalScrollView tasksCountLayout;
    TextView pagingNumber;
    Button pagingLeft;
    Button pagingRight;
    Button refreshTasksButton;
    Button listSettings;
    /**
     * Header object "social" from the last available-list load, mapping network keys such as "vk",
     * "fb", "tw", "in", "yt" and "ok" to booleans; the available-list click handler reads it to
     * decide whether the task's account is attached.
     */
    JSONObject socialObj;
    /**
     * Header "permissions" array from the last list load; it is passed on as JSON text to
     * ListSettings and stays null until a list has loaded.
     */
    JSONArray permissionsArray;
    ListListAdapter listBoxAdapter;
    /**
     * wtype of the most recently clicked available task, parsed from its "wtype" string; it is
     * also handed to ProfileIntentHandler when that network's account is missing.
     */
    int taskType;
    /**
     * Assigned only inside the click handler's switch, so a wtype without a matching case keeps
     * whatever value the previous click left here.
     */
    boolean isSettedNetwork = false;
    /**
     * Balance kept as a string, taken from the header's "user_balance" or from the "balance"
     * extra; it is shown with two decimals and forwarded unchanged to TaskDescription and
     * ListSettings.
     */
    String balance;
    /**
     * Available-list URL with offset 0, the current year and the app version; onCreate builds it
     * after the version lookup so those values are already filled in.
     */
    String apiUrl;
    String apiLongTasksUrl;
    /**
     * Form-POST endpoint used by the captcha check.
     */
    String vktUrl;
    String socNetworkName;
    TextView toolbarMoney;
    /**
     * Last parsed response, from any loader or from the intent, with the header at index 0.
     * Completed and invalid page loads replace it too, so a refresh check made afterwards counts
     * that page's rows.
     */
    JSONArray tasksJsonArray;
    String decodedUrl;
    /**
     * Raw tasks JSON text received in the "tasks_string" extra and parsed into tasksJsonArray in
     * onCreate.
     */
    String externalApiResponce;
    RecyclerView recyclerView;
    TextView listErrorText;
    /**
     * Which counter was tapped last: "available", "Completed" or "notChecked". The paging buttons
     * only test for "notChecked"; any other value, including "available", makes them page through
     * completed tasks.
     */
    String countersClickedType;
    /**
     * Error code written by the loaders' doInBackground and read by their onPostExecute: "404",
     * "500", "null_string_returned" or "empty_string_returned".
     */
    String exceptionErrorText = "";
    /**
     * Sent with every list request as the js_on parameter; set once in onCreate from the device
     * calendar.
     */
    int currentYear;
    /**
     * Counts how often the captcha fragment was shown; the first time on a fresh start it is added
     * with a back-stack entry, and every later time it replaces the fragment in the container.
     */
    int catsUpdateCount = 0;
    /**
     * Index of the first row of the completed or invalid page; it moves in steps of 10, the left
     * button clamps it at 0, and counter taps reset it to 0.
     */
    Integer offset;
    /**
     * Defaults kept when the package lookup in onCreate fails; requests are then sent with
     * version_name=no and version_code=-1.
     */
    String versionName = "no";
    int versionCode = -1;
    View listNotificationsCheckBoxView;
    /**
     * Saved state passed to onCreate; it is non-null after a recreation, and then the captcha
     * branch replaces the fragment instead of adding it.
     */
    Bundle globalSavedInstanceState;
    /**
     * Id of the notification that is cancelled when a list loads without a captcha or when a
     * completed or invalid page loads.
     */
    private static final int NOTIFY_ID = 101;
    private static final String PREF_NAME = "tasksNotificationsPrefs";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Estimated list height in dp at 90 per task, later multiplied by the screen density; e.g. 4
     * tasks give 360 dp, which is 720 px at density 2.0.
     */
    Integer totalListViewHeight;
    /**
     * Session details from VktSessionManager; the "PHPSESSID" entry goes into every request cookie
     * and into the captcha fragment's arguments.
     */
    HashMap<String, String> user;
    CheckBox listNotificationsCheckBox;
    int[] empty_complained_tasks_ids_array = new int[0];
    int[] done_complained_tasks_ids_array = new int[0];
    /**
     * 1-based ids of tasks marked done in the current list, received in the "done_tasks_array"
     * extra; every reload resets it to an empty array.
     */
    int[] doneTasksIdsArray = new int[0];
    /**
     * These two arrays are never reassigned; they are handed to the adapter and to TaskDescription
     * when a freshly loaded list has no marks yet.
     */
    int[] emptyDoneTasksIdsArray = new int[0];
    /**
     * The same for tasks that were complained about; together with doneTasksIdsArray it decides
     * whether a refresh first needs confirmation.
     */
    int[] complainTasksIdsArray = new int[0];
    int[] emptyComplainTasksIdsArray = new int[0];
    String[] capchaPositionsArray = {"0", "1", "2", "3"};
    ArrayList capchaPositions = new ArrayList<>();
    int[] returned_array = new int[4];
    RelativeLayout listContentLayout;
    RelativeLayout loadingimage;
    ListView lvList;
    LinearLayout listErrorBlock;
    ScrollView listScroll;
    MyRecyclerViewAdapter capchaAdapter;
    ScrollView catsLayout;
    /**
     * Row models for the adapter; each rebuild clears it first, so no rows from an earlier
     * response remain.
     */
    ArrayList<listTask> tasks = new ArrayList<>();
    private Menu menu;
    VktSessionManager VktSession;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    boolean isTaskNotificationsPermitted;

    /**
     * Empty body; the activity has to implement this listener because it passes itself to
     * enableAutoManage in onCreate.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.camps_menu, menu);
        this.menu = menu;
        return true;
    }

    /**
     * Does not call super, so the key never just pops this screen; it starts MenuActivity with
     * NEW_TASK and CLEAR_TASK, which leaves the menu as the only screen in a fresh task.
     */
    @Override
    public void onBackPressed() {
        // Same back-stack reset as the one the logout path avoids: the whole task is cleared, not
        // only the screens above the menu.
        Intent mainMenuIntent = new Intent(ListTasks.this, MenuActivity.class);
        mainMenuIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        startActivity(mainMenuIntent);
    }

    /**
     * Handles the toolbar menu; handled items return true and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_logout:
                // The activity finishes and the session is cleared before the Google sign-out
                // completes; the sign-out callback then opens LoginActivity with CLEAR_TOP, still
                // using this activity as the context.
                finish();
                VktSession.logoutUser();
                //noinspection ConstantConditions
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status) {
                                Intent logoutIntent = new Intent(ListTasks.this, LoginActivity.class);
                                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(logoutIntent);
                            }
                        });
                break;
            case R.id.action_main_menu:
                Intent mainMenuIntent = new Intent(this, MenuActivity.class);
                mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainMenuIntent);
                break;
            case R.id.action_use_rules:
                Intent useRulesIntent = new Intent(this, UseRules.class);
                startActivity(useRulesIntent);
                break;
            case R.id.action_about_programm:
                Intent aboutProgrammIntent = new Intent(this, AboutProgramm.class);
                startActivity(aboutProgrammIntent);
                break;
            case R.id.action_contacts:
                Intent contactsIntent = new Intent(this, Contacts.class);
                startActivity(contactsIntent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session manager is created before super.onCreate and checkLogin runs right after it,
        // so user is filled before any view or request needs the session id.
        VktSession = new VktSessionManager(getApplicationContext());
        super.onCreate(savedInstanceState);
        VktSession.checkLogin();
        user = VktSession.getUserDetails();
        // The layout must be set before any findViewById call below, which would otherwise return
        // null.
        setContentView(R.layout.activity_list);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.list_toolbar);
        setSupportActionBar(myToolbar);
        // Colouring the status bar needs API 21; the translucent flag has to be cleared and
        // bar-background drawing enabled for setStatusBarColor to have an effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }
        // Create an auto-managed GoogleApiClient with access to the Google Sign-In API.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */,
                        this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();
        // Kept so VktGetList can tell a fresh start from a recreation when it has to show the
        // captcha.
        globalSavedInstanceState = savedInstanceState;
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.list_swipe_container);
        // Pull-to-refresh calls onRefresh on this activity.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Scheme colors for animation
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.vkt_progressbar_circle_color
        );
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        lvList = (ListView)findViewById(R.id.lvList);
        listScroll = (ScrollView) findViewById(R.id.list_scroll);
        listContentLayout = (RelativeLayout) findViewById(R.id.list_content_layout);
        refreshTasksButton = (Button) findViewById(R.id.refresh_tasks_button);
        refreshTasksButton.bringToFront();
        listSettings = (Button) findViewById(R.id.list_settings);

        // Display density used to turn dp sizes into pixels as dp * scale + 0.5, truncated; e.g.
        // 20 dp at density 1.5 gives 30.5, which becomes 30 px.
        float  scale = getResources().getDisplayMetrics().density;

        Drawable refreshListButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.list_refresh_tasks, null);
        refreshListButtonImg.setBounds(0, 0, (int)(20*scale + 0.5f), (int)(20*scale + 0.5f));
        // The bounds must be set before this call because setCompoundDrawables, unlike its
        // WithIntrinsicBounds variant, draws the drawable with the bounds it already has; the icon
        // sits left of the text.
        refreshTasksButton.setCompoundDrawables(refreshListButtonImg, null, null, null);

        Drawable listSettingsButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.list_gear, null);
        // Left and top start at 5, so the gear is drawn 5 px in from the corner and is 5 px
        // smaller than the computed 25 dp size in each direction.
        listSettingsButtonImg.setBounds(5, 5, (int)(25*scale + 0.5f), (int)(25*scale + 0.5f));
        listSettings.setCompoundDrawables(null, null, listSettingsButtonImg, null);

        catsCheck = (Button)findViewById(R.id.list_cats_check);
        listErrorText = (TextView) findViewById(R.id.list_error_text);
        listErrorBlock = (LinearLayout) findViewById(R.id.list_error_block);
        noTasksTextView = (TextView)findViewById(R.id.vkt_no_tasks_textview);
        loadingimage = (RelativeLayout) findViewById(R.id.main_progressbar);
        catsLayout = (ScrollView) findViewById(R.id.cats_layout);
        backButton = (ImageView)findViewById(R.id.vkt_list_backbutton);
        // The toolbar arrow opens MenuActivity with CLEAR_TOP only, so an existing menu in this
        // task is reused rather than the whole task being replaced.
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent mainMenuIntent = new Intent(ListTasks.this, MenuActivity.class);
                        mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainMenuIntent);
                    }
                }
        );
        listSettings.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // permissionsArray comes from the header of the last loaded list and is
                        // passed on as JSON text together with the balance string; before any list
                        // has loaded there is nothing to show.
                        if (permissionsArray == null) return;
                        Intent listSettingsIntent = new Intent(ListTasks.this, ListSettings.class);
                        listSettingsIntent.putExtra("balance", balance);
                        listSettingsIntent.putExtra("permissionsArray", permissionsArray.toString());
                        startActivity(listSettingsIntent);
                    }
                }
        );
        tasksCountLayout = (HorizontalScrollView) findViewById(R.id.tasks_count_layout);
        tasksAvailableLayout = (LinearLayout) findViewById(R.id.tasks_available_layout);
        tasksCompletedLayout = (LinearLayout) findViewById(R.id.tasks_completed_layout);
        tasksContrLayout = (LinearLayout) findViewById(R.id.tasks_contr_layout);
        tasksAvailableCounter = (TextView) findViewById(R.id.tasks_available_count);
        tasksCompletedCounter = (TextView) findViewById(R.id.tasks_completed_count);
        tasksContrCounter = (TextView) findViewById(R.id.tasks_contr_count);
        // Tapping the available counter highlights it, drops all done and complained marks without
        // asking, and reloads the available list; with no connection only
        // NotClosingActivityExceptionHandler is invoked and the marks are already gone.
        tasksAvailableLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        countersClickedType = "available";
                        tasksAvailableCounter.setBackgroundResource(R.drawable.list_tasks_counter_active);
                        tasksCompletedCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                        tasksContrCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                        doneTasksIdsArray = new int[0];
                        complainTasksIdsArray = new int[0];
                        if(!isNetworkAvailable()){
                            new NotClosingActivityExceptionHandler(ListTasks.this, "",
                                    getResources().getString(R.string.error),
                                    getResources().getString(R.string.error_not_connection),
                                    getResources().getString(R.string.error_ok)
                            );
                        }else {
                            // The progress view is shown and the refresh button locked until
                            // VktGetList's onPostExecute makes it clickable again.
                            loadingimage.setVisibility(View.VISIBLE);
                            refreshTasksButton.setClickable(false);
                            new VktGetList().execute(apiUrl);
                        }
                    }
                }
        );
        // Tapping the completed counter restarts paging at 0, so the label reads "0 - 10", and
        // fetches the first page of completed tasks with VktGetDoneContr.
        tasksCompletedLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offset = 0;
                        pagingNumber.setText(offset + " - " +(offset + 10));
                        countersClickedType = "Completed";
                        tasksAvailableCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                        tasksCompletedCounter.setBackgroundResource(R.drawable.list_tasks_counter_active);
                        tasksContrCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                        doneTasksIdsArray = new int[0];
                        complainTasksIdsArray = new int[0];
                        if(!isNetworkAvailable()){
                            new NotClosingActivityExceptionHandler(ListTasks.this, "",
                                    getResources().getString(R.string.error),
                                    getResources().getString(R.string.error_not_connection),
                                    getResources().getString(R.string.error_ok)
                            );
                        }else {
                            new VktGetDoneContr().execute("https://tasks.example/api/all.php?action=get_done&offset=" + 0 + "&js_on=" + currentYear + "&version_name=" + versionName + "&version_code=" + versionCode);
                        }
                    }
                }
        );
        // Same as the completed counter but with action get_invalid; it sets countersClickedType
        // to "notChecked" so the paging arrows keep requesting that action.
        tasksContrLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offset = 0;
                        pagingNumber.setText(offset + " - " +(offset + 10));
                        countersClickedType = "notChecked";
                        tasksAvailableCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                        tasksCompletedCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                        tasksContrCounter.setBackgroundResource(R.drawable.list_tasks_counter_active);
                        doneTasksIdsArray = new int[0];
                        complainTasksIdsArray = new int[0];
                        if(!isNetworkAvailable()){
                            new NotClosingActivityExceptionHandler(ListTasks.this, "",
                                    getResources().getString(R.string.error),
                                    getResources().getString(R.string.error_not_connection),
                                    getResources().getString(R.string.error_ok)
                            );
                        }else {
                            new VktGetDoneContr().execute("https://tasks.example/api/all.php?action=get_invalid&offset=" + 0 + "&js_on=" + currentYear + "&version_name=" + versionName + "&version_code=" + versionCode);
                        }
                    }
                }
        );
        toolbarMoney = (TextView) findViewById(R.id.toolbar_money);

        // The year is read here, after the listeners above were created; they only read
        // currentYear when clicked.
        Calendar cal = Calendar.getInstance();
        currentYear = cal.get(Calendar.YEAR);

        // If the lookup fails, the defaults "no" and -1 stay in place and the request URLs are
        // still built with them.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // Must stay after the version lookup, since string concatenation captures versionName and
        // versionCode at this moment and later changes would not reach apiUrl.
        apiUrl = "https://tasks.example/api/all.php?action=get_list&offset=" + 0 + "&js_on=" + currentYear + "&version_name=" + versionName + "&version_code=" + versionCode;
        apiLongTasksUrl = "https://tasks.example/app_version.php";
        vktUrl = "https://tasks.example/api/all.php";
        pagingLayout = (LinearLayout) findViewById(R.id.list_contr_tasks_paging);
        pagingNumber = (TextView) findViewById(R.id.list_paging_number);
        pagingLeft = (Button) findViewById(R.id.list_paging_left);
        // Paging arrows are sized to 40 dp with the same rounding as the other icons and placed
        // left of their text.
        Drawable pagingLeftButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.paging_left, null);
        pagingLeftButtonImg.setBounds(0, 0, (int)(40*scale + 0.5f), (int)(40*scale + 0.5f));
        pagingLeft.setCompoundDrawables(pagingLeftButtonImg, null, null, null);
        pagingRight = (Button) findViewById(R.id.list_paging_right);
        Drawable pagingRightButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.paging_right, null);
        pagingRightButtonImg.setBounds(0, 0, (int)(40*scale + 0.5f), (int)(40*scale + 0.5f));
        pagingRight.setCompoundDrawables(pagingRightButtonImg, null, null, null);
        // Steps one page back: offset 10 becomes 0 and the label "0 - 10"; at offset 0 the
        // subtraction gives -10, which is clamped back to 0, and the first page is simply loaded
        // again.
        pagingLeft.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offset = offset - 10;
                        if (offset < 0){
                            offset = 0;
                        }
                        pagingNumber.setText(offset + " - " +(offset + 10));
                        if(!isNetworkAvailable()){
                            new NotClosingActivityExceptionHandler(ListTasks.this, "",
                                    getResources().getString(R.string.error),
                                    getResources().getString(R.string.error_not_connection),
                                    getResources().getString(R.string.error_ok)
                            );
                        }else {
                            loadingimage.setVisibility(View.VISIBLE);
                            // Picks the action from the last tapped counter and asks for 10 rows
                            // starting at offset.
                            if(countersClickedType.equals("notChecked")){
                                new VktGetDoneContr().execute("https://tasks.example/api/all.php?action=get_invalid&offset=" + offset + "&limit=10" + "&js_on=" + currentYear);
                            }else {
                                new VktGetDoneContr().execute("https://tasks.example/api/all.php?action=get_done&offset=" + offset + "&limit=10" + "&js_on=" + currentYear);
                            }
                        }
                    }
                }
        );
        // Steps one page forward with no upper bound: offset 10 becomes 20 and the label reads "20
        // - 30", whatever the number of rows on the server.
        pagingRight.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        offset += 10;
                        pagingNumber.setText(offset + " - " +(offset + 10));
                        if(!isNetworkAvailable()){
                            new NotClosingActivityExceptionHandler(ListTasks.this, "",
                                    getResources().getString(R.string.error),
                                    getResources().getString(R.string.error_not_connection),
                                    getResources().getString(R.string.error_ok)
                            );
                        }else {
                            loadingimage.setVisibility(View.VISIBLE);
                            if(countersClickedType.equals("notChecked")){
                                new VktGetDoneContr().execute("https://tasks.example/api/all.php?action=get_invalid&offset=" + offset + "&limit=10" + "&js_on=" + currentYear);
                            }else {
                                new VktGetDoneContr().execute("https://tasks.example/api/all.php?action=get_done&offset=" + offset + "&limit=10" + "&js_on=" + currentYear);
                            }
                        }
                    }
                }
        );
        // Paging starts at the first page, so the label reads "0 - 10" before any counter is
        // tapped.
        offset = 0;
        pagingNumber.setText(offset + " - " +(offset + 10));

        new Target() {
            @Override
            public Rect getBounds() {
                Point point = getPoint();
                return new Rect(point.x + -190, point.y + -190, point.x + 190,point.y + 190);
            }

            @Override
            public Point getPoint() {
                float  scale = getResources().getDisplayMetrics().density;
                int y = (int)(150 * scale);

                int x = lvList.getWidth();
                x = x - y/2;
                return new Point(x, y);
            }
        };

        // The refresh button first re-highlights the available counter; whether it then asks or
        // reloads at once depends on the count check below.
        refreshTasksButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tasksAvailableCounter.setBackgroundResource(R.drawable.list_tasks_counter_active);
                    tasksCompletedCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                    tasksContrCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                    // The list holds length() - 1 tasks. When that count differs from the number
                    // marked done plus the number complained about, some tasks are still open, so
                    // the user must confirm before the list is reloaded and the marks are reset.
                    // Example: 5 tasks, 2 done and 1 complained gives 5 != 3, so the dialog
                    // appears. With 3 done and 2 complained the list reloads at once, as it does
                    // when no list has loaded yet.
                    if (tasksJsonArray != null && (tasksJsonArray.length() - 1) != (doneTasksIdsArray.length + complainTasksIdsArray.length)){
                        AlertDialog.Builder builder = new AlertDialog.Builder(ListTasks.this);
                        builder.setTitle(getResources().getString(R.string.attention))
                                .setIcon(R.drawable.customdialog_error_icon)
                                .setMessage(getResources().getString(R.string.list_you_have_tasks))
                                .setCancelable(true)
                                .setNegativeButton(getResources().getString(R.string.error_cancell),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }
                                )
                                .setPositiveButton(getResources().getString(R.string.error_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The reload runs in a Runnable posted to the swipe
                                        // layout, so it runs on the UI thread after the dialog
                                        // click returns, and connectivity is checked at the time
                                        // of confirmation.
                                        mSwipeRefreshLayout.post(new Runnable() {
                                                                     @Override public void run() {
                                                                         if(!isNetworkAvailable()){
                                                                             new NotClosingActivityExceptionHandler(ListTasks.this, "",
                                                                                     getResources().getString(R.string.error),
                                                                                     getResources().getString(R.string.error_not_connection),
                                                                                     getResources().getString(R.string.error_ok)
                                                                             );
                                                                         }else {
                                                                             // Marks are cleared only once the user has confirmed
                                                                             // and a connection exists; cancelling keeps both the
                                                                             // marks and the current list.
                                                                             doneTasksIdsArray = new int[0];
                                                                             complainTasksIdsArray = new int[0];
                                                                             new VktGetList().execute(apiUrl);
                                                                         }
                                                                     }
                                                                 }
                                        );
                                    }
                                });
                        // A local dialog, separate from the alert field that ProfileIntentHandler
                        // sets and later dismisses.
                        AlertDialog alert = builder.create();
                        alert.show();
                        // getButton only returns the buttons after the dialog has been shown, so
                        // the colours are applied after show().
                        Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        bp.setTextColor(ContextCompat.getColor(ListTasks.this, R.color.vkt_dialog_buttons_colors));
                        Button bpn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                        bpn.setTextColor(ContextCompat.getColor(ListTasks.this, R.color.vkt_dialog_buttons_colors));
                    }else {
                        // Nothing is left open, or no list has loaded yet, so the marks are
                        // dropped without asking.
                        doneTasksIdsArray = new int[0];
                        complainTasksIdsArray = new int[0];
                        if(!isNetworkAvailable()){
                            new NotClosingActivityExceptionHandler(ListTasks.this, "",
                                    getResources().getString(R.string.error),
                                    getResources().getString(R.string.error_not_connection),
                                    getResources().getString(R.string.error_ok)
                            );
                        }else {
                            refreshTasksButton.setClickable(false);
                            new VktGetList().execute(apiUrl);
                        }
                    }
                }
            }
        );
        // Sends the images the user picked in the captcha fragment; without a connection the
        // progress view is hidden again and nothing is sent.
        catsCheck.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadingimage.setVisibility(View.VISIBLE);
                        noTasksTextView.setVisibility(View.GONE);
                        if(!isNetworkAvailable()){
                            new NotClosingActivityExceptionHandler(ListTasks.this, "",
                                    getResources().getString(R.string.error),
                                    getResources().getString(R.string.error_not_connection),
                                    getResources().getString(R.string.error_ok)
                            );
                            loadingimage.setVisibility(View.GONE);
                        }else {
                            // Assumes the first visible fragment is the CaptchaViewFragment that
                            // VktGetList put into the container; getVisibleFragment returns null
                            // when no fragment is visible.
                            CaptchaViewFragment captchaFragmentObject = (CaptchaViewFragment) getVisibleFragment();
                            int[] returned_array = captchaFragmentObject.getCaptchaArray();
                            // The form body repeats images[] four times, once per array slot; e.g.
                            // the array {2, 0, 3, 1} gives
                            // action=check_vktcaptcha&images[]=2&images[]=0&images[]=3&images[]=1.
                            String urlParameters = "action=check_vktcaptcha&images[]=" + returned_array[0] + "&images[]=" + returned_array[1] + "&images[]=" + returned_array[2] + "&images[]=" + returned_array[3];
                            new CaptchaCheck().execute(vktUrl, urlParameters);
                        }
                    }
                }
        );
        // A non-null "is_request_from_task_performing" extra means the list and its marks were
        // handed back in the intent, so the list is rebuilt locally without a request; otherwise
        // it is loaded from the server.
        Intent receivedIntent = getIntent();
        if(receivedIntent.getStringExtra("is_request_from_task_performing") != null){
            doneTasksIdsArray = receivedIntent.getIntArrayExtra("done_tasks_array");
            complainTasksIdsArray = receivedIntent.getIntArrayExtra("complain_tasks_array");
            externalApiResponce = receivedIntent.getStringExtra("tasks_string");
            balance = receivedIntent.getStringExtra("balance");
            // Float.parseFloat(null) throws NullPointerException, which leaves "?" when no balance
            // was passed; "12.5" becomes "12.50", with the decimal separator of the default
            // locale.
            String parsedBalance = "?";
            try {
                parsedBalance = String.format("%.2f", Float.parseFloat(balance));
            } catch (NullPointerException e) {}
            toolbarMoney.setText(parsedBalance);
            try {
                // Header fields come from element 0; a missing key or bad JSON throws
                // JSONException, which the empty catch at the end of this block absorbs, leaving
                // the views as they are.
                tasksJsonArray = new JSONArray(externalApiResponce);
                socialObj = tasksJsonArray.getJSONObject(0).getJSONObject("social");
                permissionsArray = tasksJsonArray.getJSONObject(0).getJSONArray("permissions");
                tasksAvailableCounter.setText(tasksJsonArray.getJSONObject(0).getString("available"));
                tasksCompletedCounter.setText(tasksJsonArray.getJSONObject(0).getString("count_done"));
                tasksContrCounter.setText(tasksJsonArray.getJSONObject(0).getString("count_invalid"));
                tasks.clear();
                // A one-element array holds only the header, so there are no tasks to show.
                if (tasksJsonArray.length() == 1){
                    noTasksTextView.setVisibility(View.VISIBLE);
                    loadingimage.setVisibility(View.GONE);
                }else {
                    noTasksTextView.setVisibility(View.GONE);
                    int task_id;
                    String task_name;
                    String task_url;
                    String task_price;
                    String task_text;
                    // Iterate the jsonArray and build the task list
                    totalListViewHeight = 0;
                    scale = getResources().getDisplayMetrics().density;
                    for(int i = 1; i < tasksJsonArray.length(); i++){
                        totalListViewHeight += 90;
                        JSONObject obj = tasksJsonArray.getJSONObject(i);
                        // The id is the array index, so task 1 is element 1, and adapter position
                        // p stands for id p + 1.
                        task_id = i;
                        task_name = obj.getString("type_name");
                        task_url = obj.getString("type_name_link");
                        task_price = obj.getString("price");
                        task_text = obj.getString("text");
                        int wtype = Integer.parseInt(obj.getString("wtype"));
                        int task_wtype_icon = 0;
                        // For wtype 1 only, a link whose first five characters equal a fixed
                        // prefix is URL-decoded and replaced by its "st.link" query parameter;
                        // links shorter than five characters are kept as they are and never reach
                        // substring.
                        if(wtype == 1){
                            task_wtype_icon = R.drawable.tasks_vk_icon;
                            if (task_url.length() >= 5) {
                                if (task_url.substring(0, 5).equals("ok.ru")){
                                    try {
                                        decodedUrl = URLDecoder.decode(task_url, "UTF-8");
                                        Uri uri = Uri.parse(decodedUrl);
                                        task_url = uri.getQueryParameter("st.link");
                                    } catch (UnsupportedEncodingException e) {
                                        // UTF-8 support is required on every Java platform, so
                                        // this branch can only run if that guarantee does not
                                        // hold.
                                        throw new AssertionError("UTF-8 is unknown");
                                    }
                                }
                            }
                        }
                        // wtype values 1 to 5 and 7 to 9 each pick a task icon; 6 or any other
                        // number leaves the icon id at 0.
                        if(wtype == 2){
                            task_wtype_icon = R.drawable.tasks_fb_icon;
                        }
                        if(wtype == 3){
                            task_wtype_icon = R.drawable.tasks_tw_icon;
                        }
                        if(wtype == 4){
                            task_wtype_icon = R.drawable.tasks_in_icon;
                        }
                        if(wtype == 5){
                            task_wtype_icon = R.drawable.tasks_yt_icon;
                        }
                        if(wtype == 7){
                            task_wtype_icon = R.drawable.tasks_gp_icon;
                        }
                        if(wtype == 8){
                            task_wtype_icon = R.drawable.tasks_ok_icon;
                        }
                        if(wtype == 9){
                            task_wtype_icon = R.drawable.tasks_android_icon;
                        }
                        // The network icon uses the same codes, except that 7 and 9 share one
                        // icon.
                        int soc_icon = 0;
                        if(wtype == 1){
                            soc_icon = R.drawable.vk_icon;
                        }
                        if(wtype == 2){
                            soc_icon = R.drawable.fb_icon;
                        }
                        if(wtype == 3){
                            soc_icon = R.drawable.tw_icon;
                        }
                        if(wtype == 4){
                            soc_icon = R.drawable.in_icon;
                        }
                        if(wtype == 5){
                            soc_icon = R.drawable.yt_icon;
                        }
                        if(wtype == 7 || wtype == 9){
                            soc_icon = R.drawable.gp_icon;
                        }
                        if(wtype == 8){
                            soc_icon = R.drawable.ok_icon;
                        }
                        tasks.add(new listTask(task_id, task_name, task_price, task_url, task_text, task_wtype_icon, soc_icon, false));
                    }
                    // The adapter receives the mark arrays that came in the intent along with the
                    // rebuilt rows.
                    listBoxAdapter = new ListListAdapter(this, tasks, doneTasksIdsArray, complainTasksIdsArray);
                    lvList.setAdapter(null);
                    lvList.setAdapter(listBoxAdapter);
                    ViewGroup.LayoutParams params = lvList.getLayoutParams();
                    // Fixes the list height in pixels as total dp times density, truncated; e.g. 3
                    // tasks at density 3.0 give 270 * 3.0 = 810 px.
                    params.height = (int) ((totalListViewHeight * scale));
                    lvList.setLayoutParams(params);
                    lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Positions are 0-based and ids 1-based, hence position + 1; marked
                            // rows ignore clicks, and the rest open TaskDescription with the whole
                            // array, both mark arrays and the balance.
                            if(!contains(doneTasksIdsArray, position + 1) && !contains(complainTasksIdsArray, position + 1)) {
                                // The task id comes from the row view's tag stored under the
                                // R.string.login_restore_password key, not from the click
                                // position.
                                int task_info_id = (int) view.getTag(R.string.login_restore_password);
                                String all_tasks_string = tasksJsonArray.toString();
                                Intent task_description_intent = new Intent(ListTasks.this, TaskDescription.class);
                                task_description_intent.putExtra("taskId", task_info_id);
                                task_description_intent.putExtra("done_tasks_array", doneTasksIdsArray);
                                task_description_intent.putExtra("complain_tasks_array", complainTasksIdsArray);
                                task_description_intent.putExtra("tasks_info_string", all_tasks_string);
                                task_description_intent.putExtra("balance", balance);
                                startActivity(task_description_intent);
                            }
                        }
                    });
                    loadingimage.setVisibility(View.GONE);
                    // Removing the extra means a later recreation with this same intent takes the
                    // server path instead of rebuilding from these extras; it is only removed when
                    // the list had tasks.
                    getIntent().removeExtra("is_request_from_task_performing");
                }
            } catch (JSONException e) {}
        } else {
            // Fresh start: the available counter is highlighted, then the list and the long-task
            // list are loaded side by side, and settings stay unclickable until VktGetList
            // finishes.
            tasksAvailableCounter.setBackgroundResource(R.drawable.list_tasks_counter_active);
            tasksCompletedCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
            tasksContrCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
            if(!isNetworkAvailable()){
                new NotClosingActivityExceptionHandler(ListTasks.this, "",
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_not_connection),
                        getResources().getString(R.string.error_ok)
                );
            }else {
                listSettings.setClickable(false);
                new VktGetList().execute(apiUrl);
                // Started only here, so the long-task report runs once for each fresh start and
                // not on later reloads.
                new VktCheckLongTasks().execute(apiLongTasksUrl);
            }
        }
    }

    /**
     * Pull-to-refresh follows the same rule as the refresh button: if some loaded tasks are
     * neither done nor complained about, a dialog asks before the marks are dropped.
     */
    @Override
    public void onRefresh() {
        if (tasksJsonArray != null && (tasksJsonArray.length() - 1) != (doneTasksIdsArray.length + complainTasksIdsArray.length)){
            // The spinner stops at once, because no load starts until the user confirms.
            mSwipeRefreshLayout.setRefreshing(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(ListTasks.this);
            builder.setTitle(getResources().getString(R.string.attention))
                    .setIcon(R.drawable.customdialog_error_icon)
                    .setMessage(getResources().getString(R.string.list_you_have_tasks))
                    .setCancelable(true)
                    .setNegativeButton(getResources().getString(R.string.error_cancell),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    )
                    .setPositiveButton(getResources().getString(R.string.error_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mSwipeRefreshLayout.post(new Runnable() {
                                                         @Override public void run() {
                                                             if(!isNetworkAvailable()){
                                                                 new NotClosingActivityExceptionHandler(ListTasks.this, "",
                                                                         getResources().getString(R.string.error),
                                                                         getResources().getString(R.string.error_not_connection),
                                                                         getResources().getString(R.string.error_ok)
                                                                 );
                                                                 loadingimage.setVisibility(View.GONE);
                                                             }else {
                                                                 doneTasksIdsArray = new int[0];
                                                                 complainTasksIdsArray = new int[0];
                                                                 // Confirming also re-highlights the available
                                                                 // counter before the reload starts.
                                                                 setCountersActive(1);
                                                                 new VktGetList().execute(apiUrl);
                                                             }
                                                         }
                                                     }
                            );
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            bp.setTextColor(ContextCompat.getColor(ListTasks.this, R.color.vkt_dialog_buttons_colors));
            Button bpn = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            bpn.setTextColor(ContextCompat.getColor(ListTasks.this, R.color.vkt_dialog_buttons_colors));
        }else {
            if (!isNetworkAvailable()) {
                new NotClosingActivityExceptionHandler(ListTasks.this, "",
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_not_connection),
                        getResources().getString(R.string.error_ok)
                );
                loadingimage.setVisibility(View.GONE);
            } else {
                // Marks are cleared and the refresh button locked until VktGetList's onPostExecute
                // re-enables it.
                doneTasksIdsArray = new int[0];
                complainTasksIdsArray = new int[0];
                refreshTasksButton.setClickable(false);
                tasksAvailableCounter.setBackgroundResource(R.drawable.list_tasks_counter_active);
                tasksCompletedCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                tasksContrCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                new VktGetList().execute(apiUrl);
            }
        }
    }

    /**
     * Linear search that returns false for an empty array; e.g. contains({2, 5}, 5) stops at the
     * second element and returns true.
     */
    static boolean contains(int[] array, int key) {
        boolean result = false;
        for(int i : array){
            if(i == key){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Needs the ACCESS_NETWORK_STATE permission; it returns false when there is no active network
     * or it is not connected, and does not test whether the server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager mgr = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = mgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each loader's onPreExecute calls this, so onPostExecute alone decides which of these views
     * shows again.
     */
    private void hideAllLayouts(){
        catsLayout.setVisibility(View.GONE);
        listErrorBlock.setVisibility(View.GONE);
        lvList.setVisibility(View.GONE);
        pagingLayout.setVisibility(View.GONE);
        loadingimage.setVisibility(View.GONE);
    }

    /**
     * 1 highlights the available counter, 2 the completed one and 3 the invalid one; any other
     * value changes nothing.
     */
    private void setCountersActive(int param) {
        switch (param) {
            case 1:
                tasksAvailableCounter.setBackgroundResource(R.drawable.list_tasks_counter_active);
                tasksCompletedCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                tasksContrCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                break;
            case 2:
                tasksAvailableCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                tasksCompletedCounter.setBackgroundResource(R.drawable.list_tasks_counter_active);
                tasksContrCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                break;
            case 3:
                tasksAvailableCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                tasksCompletedCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                tasksContrCounter.setBackgroundResource(R.drawable.list_tasks_counter_active);
                break;
        }
    }

    /**
     * Returns the first non-null visible fragment in the manager's list, or null when there is
     * none or getFragments returns null.
     */
    public Fragment getVisibleFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if(fragments != null){
            for(Fragment fragment : fragments){
                if(fragment != null && fragment.isVisible())
                    return fragment;
            }
        }
        return null;
    }


    /**
     * Posts the captcha answer: params[0] is the URL and params[1] the form body. A usable body
     * reloads the available list; failures go to JSONExceptionHandler with a short code.
     */
    private class CaptchaCheck extends AsyncTask<String,Void,String> {

        private Exception exceptionToBeThrown;

        /**
         * Same lock-out as VktGetList: content hidden, buttons and counters unclickable, and the
         * spinner started from a posted Runnable after the current layout pass.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            hideAllLayouts();

            listSettings.setClickable(false);
            refreshTasksButton.setClickable(false);
            tasksCountLayout.setClickable(false);
            mSwipeRefreshLayout.post(new Runnable() {
                                         @Override public void run() {
                                             mSwipeRefreshLayout.setRefreshing(true);
                                         }
                                     }
            );
        }

        @Override
        protected String doInBackground(String... params) {

            // These two variables need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Contains the JSON response as a string.
            String api_response = null;

            try {
                URL url = new URL(params[0]);
                String urlParameters = params[1];

                //create the HttpURLConnection
                urlConnection = (HttpURLConnection) url.openConnection();

                // Content-Length is the UTF-8 byte count, not the character count, so a two-byte
                // character in the body counts as 2.
                byte[] postData = urlParameters.getBytes( StandardCharsets.UTF_8 );
                int postDataLength = postData.length;
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                // VKT cookie elements
                String phpSessionId = user.get("PHPSESSID");
                String vktCookieValue = "PHPSESSID=" + phpSessionId + "; a=1";
                urlConnection.setRequestProperty("Cookie", vktCookieValue);
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                // Try-with-resources closes the request stream before the response is read.
                try(DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(postData);
                }

                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();

                // Only 404 and 500 are flagged here; other error statuses make getInputStream
                // throw, and the catch below records that as well.
                if (statusCode == 404 || statusCode == 500) {
                    exceptionToBeThrown = new MyNewException();
                } else {
                    // Read the input stream into a String
                    InputStream inputStream = urlConnection.getInputStream();
                    // Lines are joined again with "\n", so any non-empty body ends with a newline;
                    // this is why the database message is compared after trim().
                    StringBuffer buffer = new StringBuffer();
                    if (inputStream == null) {
                        // Nothing to do.
                        return api_response;
                    }
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line + "\n");
                    }

                    if (buffer.length() == 0) {
                        // Stream was empty.  No point in parsing.
                        return api_response;
                    }
                    api_response = buffer.toString();
                }

            } catch (Exception e) {
                // Any exception, URL or I/O, is stored, and onPostExecute reports every stored
                // exception with the code "500".
                exceptionToBeThrown = e;
                return api_response;
            } finally{
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {}
                }
            }
            return api_response;
        }

        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);

            // A failed check leaves the captcha to answer again; a passed one reloads the list below.
            mSwipeRefreshLayout.setRefreshing(false);
            listSettings.setClickable(true);
            refreshTasksButton.setClickable(true);
            tasksCountLayout.setClickable(true);
            // Shown again in every outcome, since onPreExecute hid it through hideAllLayouts.
            catsLayout.setVisibility(View.VISIBLE);
            // First check if connection exception was thrown
            if (exceptionToBeThrown != null) {
                String error_text = "500";
                new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else if (api_response == null || api_response.equals("")){
                String error_text = "empty_response";
                new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")){
                // The trimmed body matched the server's fixed database-error message, reported as
                // "db_bad".
                String error_text = "db_bad";
                new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else {
                // Any other body is taken as a passed check: swipe refresh, turned off while the
                // captcha was up, is enabled again and the available list reloads.
                mSwipeRefreshLayout.setEnabled(true);
                mSwipeRefreshLayout.setRefreshing(false);
                tasksAvailableCounter.setBackgroundResource(R.drawable.list_tasks_counter_active);
                tasksCompletedCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                tasksContrCounter.setBackgroundResource(R.drawable.list_tasks_counter_inactive);
                new VktGetList().execute(apiUrl);
            }
        }
    }

    /**
     * Posts one long-task result, with params[0] as the URL and params[1] as the form body, and
     * discards the response; status problems only set the shared exceptionErrorText.
     */
    private class VktContrCheck extends AsyncTask<String,Void,String> {

        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {

            // These two variables need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Contains the JSON response as a string.
            String api_response = null;

            try {
                URL url = new URL(params[0]);
                String urlParameters = params[1];

                //create the HttpURLConnection
                urlConnection = (HttpURLConnection) url.openConnection();

                byte[] postData = urlParameters.getBytes( StandardCharsets.UTF_8 );
                int postDataLength = postData.length;
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                // VKT cookie elements
                String phpSessionId = user.get("PHPSESSID");
                String vktCookieValue = "PHPSESSID=" + phpSessionId + "; a=1";
                urlConnection.setRequestProperty("Cookie", vktCookieValue);
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                try(DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(postData);
                }

                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();

                if (statusCode == 404) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                } else if (statusCode == 500) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";;
                } else {
                    // Read the input stream into a String
                    InputStream inputStream = urlConnection.getInputStream();
                    StringBuffer buffer = new StringBuffer();
                    if (inputStream == null) {
                        exceptionToBeThrown = new MyNewException();
                        exceptionErrorText = "null_string_returned";
                        return api_response;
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
                        return api_response;
                    }
                    api_response = buffer.toString();
                }

            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
            } finally{
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {}
                }
            }
            return api_response;
        }

        protected void onPostExecute(String api_response) {

            super.onPostExecute(api_response);
        }
    }

    /**
     * Loads the available list with a GET and rebuilds the screen from it; it is the only loader
     * that switches to the captcha view.
     */
    private class VktGetList extends AsyncTask<String,Void,String> {

        private Exception exceptionToBeThrown;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hideAllLayouts();
            listSettings.setClickable(false);
            refreshTasksButton.setClickable(false);
            tasksCountLayout.setClickable(false);
            // setRefreshing runs from a posted Runnable, after the current layout pass.
            mSwipeRefreshLayout.post(new Runnable() {
                                         @Override public void run() {
                                             mSwipeRefreshLayout.setRefreshing(true);
                                         }
                                     }
            );
        }

        @Override
        protected String doInBackground(String... params) {

            // These two variables need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Contains the JSON response as a string.
            String api_response = null;

            try {
                URL url = new URL(params[0]);

                try {
                    // Resolves the host before opening the connection, so a DNS failure throws
                    // UnknownHostException into the inner catch.
                    InetAddress address = InetAddress.getByName(url.getHost());

                    //create the HttpURLConnection
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("OS-HEADER", "android");
                    // VKT cookie elements
                    String phpSessionId = user.get("PHPSESSID");
                    String vktCookieValue = "PHPSESSID=" + phpSessionId + "; a=1";
                    urlConnection.setRequestProperty("Cookie", vktCookieValue);
                    urlConnection.connect();

                    int statusCode = urlConnection.getResponseCode();

                    // 404 and 500 are mapped to codes for onPostExecute; other error statuses make
                    // getInputStream throw instead.
                    if (statusCode == 404) {
                        exceptionToBeThrown = new MyNewException();
                        exceptionErrorText = "404";
                    } else if (statusCode == 500) {
                        exceptionToBeThrown = new MyNewException();
                        exceptionErrorText = "500";;
                    } else {
                        // Read the input stream into a String
                        InputStream inputStream = urlConnection.getInputStream();
                        StringBuffer buffer = new StringBuffer();
                        if (inputStream == null) {
                            exceptionToBeThrown = new MyNewException();
                            exceptionErrorText = "null_string_returned";
                            return api_response;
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
                            return api_response;
                        }
                        api_response = buffer.toString();
                    }

                }catch(Exception e){
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String error_text = errors.toString();
                    new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }

            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } finally{
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {}
                }
            }
            return api_response;
        }

        /**
         * The controls are re-enabled first, then the outcome is checked in this order: a recorded
         * status error, a null or empty body, the database message, and finally JSON parsing.
         */
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);
            listSettings.setClickable(true);
            refreshTasksButton.setClickable(true);
            tasksCountLayout.setClickable(true);
            mSwipeRefreshLayout.setRefreshing(false);
            // First check if connection exception was thrown
            if (exceptionToBeThrown != null) {
                // Status failures pass the code stored in exceptionErrorText.
                new JSONExceptionHandler(ListTasks.this, exceptionErrorText, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else  if (api_response == null){ // Else if error in api was occurred
                noTasksTextView.setVisibility(View.VISIBLE);
                loadingimage.setVisibility(View.GONE);
            } else if (api_response.equals("")){
                noTasksTextView.setVisibility(View.VISIBLE);
                loadingimage.setVisibility(View.GONE);
            } else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")){
                String error_text = "db_bad";
                new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else {
                // An object whose "desc" is "Authorization failed" makes the session be recreated
                // and stops here; a normal array body fails this object parse, and the empty catch
                // lets it fall through to the array parse.
                try {
                    JSONObject dataJsonObj = new JSONObject(api_response);
                    if (dataJsonObj.has("desc")) {
                        if (dataJsonObj.get("desc").equals("Authorization failed")) {
                            VktSession.recreateSession(ListTasks.this);
                            return;
                        }
                    }
                } catch (JSONException e) {

                }
                try{
                    int task_id;
                    String task_name;
                    String task_url;
                    String task_price;
                    String task_text;
                    tasksJsonArray = new JSONArray(api_response);
                    socialObj = tasksJsonArray.getJSONObject(0).getJSONObject("social");
                    // "user_balance" is parsed as a float and shown with two decimals; e.g.
                    // "153.456" becomes "153.46".
                    balance = tasksJsonArray.getJSONObject(0).getString("user_balance");
                    toolbarMoney.setText(String.format("%.2f", Float.parseFloat(balance)));
                    permissionsArray = tasksJsonArray.getJSONObject(0).getJSONArray("permissions");
                    tasksAvailableCounter.setText(tasksJsonArray.getJSONObject(0).getString("available"));
                    tasksCompletedCounter.setText(tasksJsonArray.getJSONObject(0).getString("count_done"));
                    tasksContrCounter.setText(tasksJsonArray.getJSONObject(0).getString("count_invalid"));
                    tasks.clear();
                    // "vkt_captcha" is read as an int; 1 switches to the captcha view, any other
                    // number shows the list.
                    int vkt_capcha = Integer.parseInt(tasksJsonArray.getJSONObject(0).getString("vkt_captcha"));
                    // Only the first entry of "errors" is shown; the captcha branch below hides
                    // the block again.
                    if(tasksJsonArray.getJSONObject(0).has("errors")) {
                        String error = tasksJsonArray.getJSONObject(0).getJSONArray("errors").getString(0);
                        listErrorText.setText(error);
                        listErrorBlock.setVisibility(View.VISIBLE);
                    }
                    // Pull-to-refresh is disabled while the captcha is up; CaptchaCheck's
                    // onPostExecute enables it again.
                    if (vkt_capcha == 1){
                        mSwipeRefreshLayout.setEnabled(false);
                        listErrorBlock.setVisibility(View.GONE);
                        // The first captcha on a fresh start is added with a back-stack entry;
                        // later ones, or any after a recreation, replace whatever fragment is in
                        // the container, so that container holds only the newest captcha.
                        if(catsUpdateCount == 0 && globalSavedInstanceState == null){
                            CaptchaViewFragment captchaInitObject = new CaptchaViewFragment();
                            Bundle bundle = new Bundle();
                            // The session id is handed to the fragment under the key "PHPSESSION".
                            bundle.putString("PHPSESSION", user.get("PHPSESSID"));
                            captchaInitObject.setArguments(bundle);
                            getSupportFragmentManager().beginTransaction().add(R.id.captcha_fragment1, captchaInitObject, "captcha_fragment2").addToBackStack(null).commit();
                        }else {
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            CaptchaViewFragment captchaInitObject = new CaptchaViewFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("PHPSESSION", user.get("PHPSESSID"));
                            captchaInitObject.setArguments(bundle);
                            ft.replace(R.id.captcha_fragment1, captchaInitObject, "captcha_fragment2");
                            ft.commit();
                        }
                        catsUpdateCount++;
                        noTasksTextView.setVisibility(View.GONE);
                        loadingimage.setVisibility(View.GONE);
                        catsLayout.bringToFront();
                        catsLayout.setVisibility(View.VISIBLE);
                    } else {
                        // No captcha: the NOTIFY_ID notification is cancelled before the list is
                        // shown.
                        String ns = Context.NOTIFICATION_SERVICE;
                        NotificationManager nMgr = (NotificationManager) ListTasks.this.getSystemService(ns);
                        nMgr.cancel(NOTIFY_ID);
                        if (tasksJsonArray.length() == 1){
                            noTasksTextView.setVisibility(View.VISIBLE);
                            loadingimage.setVisibility(View.GONE);
                        }else {
                            noTasksTextView.setVisibility(View.GONE);
                            // Iterate the jsonArray and build the task list
                            totalListViewHeight = 0;
                            float scale = getResources().getDisplayMetrics().density;
                            for (int i = 1; i < tasksJsonArray.length(); i++) {
                                totalListViewHeight += 90;
                                JSONObject obj = tasksJsonArray.getJSONObject(i);
                                task_id = i;
                                task_name = obj.getString("type_name");
                                task_url = obj.getString("type_name_link");
                                task_price = obj.getString("price");
                                task_text = obj.getString("text");
                                int wtype = Integer.parseInt(obj.getString("wtype"));
                                int task_wtype_icon = 0;
                                // Unlike the rebuild in onCreate, wtype 1 links are kept exactly
                                // as received here.
                                if (wtype == 1) {
                                    task_wtype_icon = R.drawable.tasks_vk_icon;
                                }
                                if (wtype == 2) {
                                    task_wtype_icon = R.drawable.tasks_fb_icon;
                                }
                                if (wtype == 3) {
                                    task_wtype_icon = R.drawable.tasks_tw_icon;
                                }
                                if (wtype == 4) {
                                    task_wtype_icon = R.drawable.tasks_in_icon;
                                }
                                if (wtype == 5) {
                                    task_wtype_icon = R.drawable.tasks_yt_icon;
                                }
                                if (wtype == 7) {
                                    task_wtype_icon = R.drawable.tasks_gp_icon;
                                }
                                if (wtype == 8) {
                                    task_wtype_icon = R.drawable.tasks_ok_icon;
                                }
                                if (wtype == 9) {
                                    task_wtype_icon = R.drawable.tasks_android_icon;
                                }
                                int soc_icon = 0;
                                if (wtype == 1) {
                                    soc_icon = R.drawable.vk_icon;
                                }
                                if (wtype == 2) {
                                    soc_icon = R.drawable.fb_icon;
                                }
                                if (wtype == 3) {
                                    soc_icon = R.drawable.tw_icon;
                                }
                                if (wtype == 4) {
                                    soc_icon = R.drawable.in_icon;
                                }
                                if (wtype == 5) {
                                    soc_icon = R.drawable.yt_icon;
                                }
                                if (wtype == 7 || wtype == 9) {
                                    soc_icon = R.drawable.gp_icon;
                                }
                                if (wtype == 8) {
                                    soc_icon = R.drawable.ok_icon;
                                }
                                tasks.add(new listTask(task_id, task_name, task_price, task_url, task_text, task_wtype_icon, soc_icon, false));
                            }
                            // No social account attached at all
                            if(!socialObj.getBoolean("vk") && !socialObj.getBoolean("fb") && !socialObj.getBoolean("tw") && !socialObj.getBoolean("in") && !socialObj.getBoolean("yt") && !socialObj.getBoolean("ok")){
                                // Type 0 makes ProfileIntentHandler show the message for having no
                                // attached account at all; the list is still built below.
                                new ProfileIntentHandler(0, "");
                            }
                            // A freshly loaded list has no marks, so the empty arrays are passed.
                            listBoxAdapter = new ListListAdapter(ListTasks.this, tasks, emptyDoneTasksIdsArray, emptyComplainTasksIdsArray);
                            lvList.setAdapter(null);
                            lvList.setAdapter(listBoxAdapter);
                            ViewGroup.LayoutParams params = lvList.getLayoutParams();
                            params.height = (int) ((totalListViewHeight * scale));
                            lvList.setLayoutParams(params);
                            // Posted so the rows exist when lvList.getChildAt(0) is read for the
                            // third tip; tips show only when the "showTips" preference is true and
                            // the activity is not finishing.
                            lvList.post(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences pref = getSharedPreferences("tipsSharedPref", MODE_PRIVATE);
                                    boolean isShowTips = pref.getBoolean("showTips", false);
                                    if(isShowTips && !isFinishing()){
                                        ShowcaseConfig config = new ShowcaseConfig();
                                        // The sequence points at the refresh button, the settings
                                        // button and the first row, in that order, with delays of
                                        // 1000, 300 and 300 ms.
                                        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(ListTasks.this, "ListTasks");

                                        sequence.setConfig(config);

                                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(ListTasks.this)
                                                        .setTarget(refreshTasksButton)
                                                        .setDismissText(getResources().getString(R.string.list_ok))
                                                        .setContentText(getResources().getString(R.string.list_first_tip))
                                                        .withRectangleShape()
                                                        .setDismissOnTouch(true)
                                                        .setShapePadding(10)
                                                        .setDelay(1000)
                                                        .build()
                                        );

                                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(ListTasks.this)
                                                        .setTarget(listSettings)
                                                        .setDismissText(getResources().getString(R.string.list_ok))
                                                        .setContentText(getResources().getString(R.string.list_second_tip))
                                                        .setDismissOnTouch(true)
                                                        .withRectangleShape()
                                                        .setShapePadding(10)
                                                        .setDelay(300)
                                                        .build()
                                        );

                                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(ListTasks.this)
                                                        .setTarget(lvList.getChildAt(0))
                                                        .setDismissText(getResources().getString(R.string.list_ok))
                                                        .setContentText(getResources().getString(R.string.list_third_tip))
                                                        .withRectangleShape()
                                                        .setDismissOnTouch(true)
                                                        .setShapePadding(15)
                                                        .setDelay(300)
                                                        .build()
                                        );

                                        sequence.start();
                                    }

                                }
                            });
                            // Maps the clicked task's wtype to its "social" flag and a display
                            // name, then either shows ProfileIntentHandler for the missing account
                            // or opens TaskDescription.
                            lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    // The tag id equals the array index, so getJSONObject reads
                                    // the clicked task directly.
                                    int task_info_id = (int) view.getTag(R.string.login_restore_password);
                                    try {
                                        JSONObject obj = tasksJsonArray.getJSONObject(task_info_id);
                                        taskType = Integer.parseInt(obj.getString("wtype"));
                                        switch(taskType){
                                            case 1 : isSettedNetwork = socialObj.getBoolean("vk");
                                                socNetworkName = "Вконтакте";
                                                break;
                                            case 2 : isSettedNetwork = socialObj.getBoolean("fb");
                                                socNetworkName = "Facebook";
                                                break;
                                            case 3 : isSettedNetwork = socialObj.getBoolean("tw");
                                                socNetworkName = "Twitter";
                                                break;
                                            case 4 : isSettedNetwork = socialObj.getBoolean("in");
                                                socNetworkName = "Instagram";
                                                break;
                                            case 5 : isSettedNetwork = socialObj.getBoolean("yt");
                                                socNetworkName = "Youtube";
                                                break;
                                            case 7 : isSettedNetwork = socialObj.getBoolean("yt");
                                                socNetworkName = "Google Plus";
                                                break;
                                            case 8 : isSettedNetwork = socialObj.getBoolean("ok");
                                                socNetworkName = "Одноклассники";
                                                break;
                                            // wtype 9 needs no attached account and always counts
                                            // as set.
                                            case 9 : isSettedNetwork = true;
                                                socNetworkName = "other";
                                                break;
                                            default : break;
                                        }
                                    } catch (JSONException e) {
                                        StringWriter errors = new StringWriter();
                                        e.printStackTrace(new PrintWriter(errors));
                                        String error_text = errors.toString();
                                        new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                                    }
                                    if(!isSettedNetwork){
                                        new ProfileIntentHandler(taskType, socNetworkName);
                                    } else {
                                        String all_tasks_string = tasksJsonArray.toString();
                                        Intent task_description_intent = new Intent(ListTasks.this, TaskDescription.class);
                                        task_description_intent.putExtra("taskId", task_info_id);
                                        // Fresh list, so TaskDescription receives the empty mark
                                        // arrays.
                                        task_description_intent.putExtra("done_tasks_array", emptyDoneTasksIdsArray);
                                        task_description_intent.putExtra("complain_tasks_array", emptyComplainTasksIdsArray);
                                        task_description_intent.putExtra("tasks_info_string", all_tasks_string);
                                        task_description_intent.putExtra("balance", balance);
                                        startActivity(task_description_intent);
                                    }
                                }
                            });
                            // Posted so the scroll to the top happens after the new list height is
                            // laid out; the progress view is hidden in the same step.
                            listScroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    listScroll.smoothScrollTo(0, 0);
                                    loadingimage.setVisibility(View.GONE);
                                }
                            });
                            lvList.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    loadingimage.setVisibility(View.GONE);
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String error_text = errors.toString();

                    new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                }
            }
        }
    }

    /**
     * Fetches the long-task list with a GET and, for each entry, reports whether its app is
     * installed on the device.
     */
    private class VktCheckLongTasks extends AsyncTask<String,Void,String> {

        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {

            // These two variables need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Contains the JSON response as a string.
            String api_response = null;

            try {

                URL url = new URL(params[0]);

                try {
                    InetAddress address = InetAddress.getByName(url.getHost());

                    //create the HttpURLConnection
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("OS-HEADER", "android");
                    // VKT cookie elements
                    String phpSessionId = user.get("PHPSESSID");
                    String vktCookieValue = "PHPSESSID=" + phpSessionId + "; a=1";
                    urlConnection.setRequestProperty("Cookie", vktCookieValue);

                    urlConnection.connect();

                    // Check http response code
                    int statusCode = urlConnection.getResponseCode();

                    if (statusCode == 404) {
                        exceptionToBeThrown = new MyNewException();
                        exceptionErrorText = "404";
                    } else if (statusCode == 500) {
                        exceptionToBeThrown = new MyNewException();
                        exceptionErrorText = "500";;
                    } else {
                        // Read the input stream into a String
                        InputStream inputStream = urlConnection.getInputStream();
                        StringBuffer buffer = new StringBuffer();
                        if (inputStream == null) {
                            exceptionToBeThrown = new MyNewException();
                            exceptionErrorText = "null_string_returned";
                            return api_response;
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
                            return api_response;
                        }
                        api_response = buffer.toString();
                    }

                }catch(Exception e){
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String error_text = errors.toString();
                    new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }

            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } finally{
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {}
                }
            }
            return api_response;
        }

        /**
         * Only a parsed array leads to any action; status errors, empty bodies and the database
         * message end here without any message.
         */
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);
            // First check if connection exception was thrown
            if (exceptionToBeThrown != null) {
            } else  if (api_response == null){ // Else if error in api was occurred
            } else if (api_response.equals("")){
            } else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")){
            } else {
                try{
                    // Each element needs "url" and "id"; a missing key throws JSONException and
                    // ends the loop, so later entries are not reported.
                    JSONArray dataJsonArray = new JSONArray(api_response);
                    String contrCheckUrl = "https://tasks.example/api/all.php";
                    // Report for each long task whether its app is installed
                    for(int i = 0; i < dataJsonArray.length(); i++){
                        boolean isInstalled = false;
                        JSONObject taskObject = dataJsonArray.getJSONObject(i);
                        String longTaskUrl = taskObject.getString("url");
                        String checkerId = taskObject.getString("id");
                        PackageManager pm = getPackageManager();
                        String appId;
                        try {
                            String decodedUrl = URLDecoder.decode(longTaskUrl, "UTF-8");
                            Uri uri = Uri.parse(decodedUrl);
                            // The package name is the "id" query parameter of the decoded link;
                            // e.g. a link ending in "?id=app.one" gives "app.one".
                            appId = uri.getQueryParameter("id");
                        } catch (UnsupportedEncodingException e) {
                            throw new AssertionError("UTF-8 is unknown");
                        }
                        // getInstalledApplications lists the installed packages; the list is
                        // fetched again for each entry.
                        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                        // Package names are unique, so at most one match posts result=1; with no
                        // match, or a link without an id parameter, result=0 is posted instead.
                        for (ApplicationInfo packageInfo : packages) {
                            if (packageInfo.packageName.equals(appId)) {
                                new VktContrCheck().execute(contrCheckUrl, "action=contr_check&result=1&cid=" + checkerId);
                                isInstalled = true;
                            }
                        }
                        if(!isInstalled){
                            new VktContrCheck().execute(contrCheckUrl, "action=contr_check&result=0&cid=" + checkerId);
                        }
                    }
                } catch (JSONException e) {}
            }
        }
    }

    /**
     * Loads one page of completed or invalid tasks with a GET and shows it with the paging bar;
     * tapping a row opens the task's link in a browser.
     */
    private class VktGetDoneContr extends AsyncTask<String,Void,String> {

        private Exception exceptionToBeThrown;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            hideAllLayouts();
            listSettings.setClickable(false);
            refreshTasksButton.setClickable(false);
            tasksCountLayout.setClickable(false);
            mSwipeRefreshLayout.post(new Runnable() {
                                         @Override public void run() {
                                             mSwipeRefreshLayout.setRefreshing(true);
                                         }
                                     }
            );
        }

        @Override
        protected String doInBackground(String... params) {

            // These two variables need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Contains the JSON response as a string.
            String api_response = null;

            try {
                URL url = new URL(params[0]);

                try {
                    InetAddress address = InetAddress.getByName(url.getHost());

                    //create the HttpURLConnection
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("OS-HEADER", "android");
                    // VKT cookie elements
                    String phpSessionId = user.get("PHPSESSID");
                    String vktCookieValue = "PHPSESSID=" + phpSessionId + "; a=1";
                    urlConnection.setRequestProperty("Cookie", vktCookieValue);

                    urlConnection.connect();

                    // Check http response code
                    int statusCode = urlConnection.getResponseCode();

                    if (statusCode == 404) {
                        exceptionToBeThrown = new MyNewException();
                        exceptionErrorText = "404";
                    } else if (statusCode == 500) {
                        exceptionToBeThrown = new MyNewException();
                        exceptionErrorText = "500";;
                    } else {
                        // Read the input stream into a String
                        InputStream inputStream = urlConnection.getInputStream();
                        StringBuffer buffer = new StringBuffer();
                        if (inputStream == null) {
                            exceptionToBeThrown = new MyNewException();
                            exceptionErrorText = "null_string_returned";
                            return api_response;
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
                            return api_response;
                        }
                        api_response = buffer.toString();
                    }

                }catch(Exception e){
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String error_text = errors.toString();
                    new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }

            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } finally{
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {}
                }
            }
            return api_response;
        }

        /**
         * The buttons are re-enabled and the progress view hidden before the outcome checks.
         */
        protected void onPostExecute(String api_response) {
            refreshTasksButton.setClickable(true);
            listSettings.setClickable(true);
            super.onPostExecute(api_response);
            loadingimage.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
            // First check if connection exception was thrown
            if (exceptionToBeThrown != null) {
                new JSONExceptionHandler(ListTasks.this, exceptionErrorText, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else  if (api_response == null){ // Else if error in api was occurred
                noTasksTextView.setVisibility(View.VISIBLE);
                loadingimage.setVisibility(View.GONE);
            } else if (api_response.equals("")){
                noTasksTextView.setVisibility(View.VISIBLE);
                loadingimage.setVisibility(View.GONE);
            } else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")){
                String error_text = "db_bad";
                new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else {
                // The paging bar appears for any usable body, before that body is parsed.
                pagingLayout.setVisibility(View.VISIBLE);
                try {
                    JSONObject dataJsonObj = new JSONObject(api_response);
                    if (dataJsonObj.has("desc")) {
                        if (dataJsonObj.get("desc").equals("Authorization failed")) {
                            VktSession.recreateSession(ListTasks.this);
                            return;
                        }
                    }
                } catch (JSONException e) {

                }

                try{
                    int task_id;
                    String task_name;
                    String task_url;
                    String task_price;
                    String task_text;
                    String task_completed_date;
                    // Replaces the available list in tasksJsonArray, so a later refresh check
                    // counts this page's rows.
                    tasksJsonArray = new JSONArray(api_response);
                    tasks.clear();
                    if(tasksJsonArray.getJSONObject(0).has("errors")) {
                        String error = tasksJsonArray.getJSONObject(0).getJSONArray("errors").getString(0);
                        listErrorText.setText(error);
                        listErrorBlock.setVisibility(View.VISIBLE);
                    }
                    String ns = Context.NOTIFICATION_SERVICE;
                    NotificationManager nMgr = (NotificationManager) ListTasks.this.getSystemService(ns);
                    nMgr.cancel(NOTIFY_ID);

                    // Only the completed and invalid counters are updated; the available counter
                    // keeps its value.
                    tasksCompletedCounter.setText(tasksJsonArray.getJSONObject(0).getString("count_done"));
                    tasksContrCounter.setText(tasksJsonArray.getJSONObject(0).getString("count_invalid"));
                    if (tasksJsonArray.length() == 1){
                        noTasksTextView.setVisibility(View.VISIBLE);
                        loadingimage.setVisibility(View.GONE);
                    }else {
                        noTasksTextView.setVisibility(View.GONE);
                        // Iterate the jsonArray and build the task list
                        totalListViewHeight = 0;
                        float  scale = getResources().getDisplayMetrics().density;
                        for(int i = 1; i < tasksJsonArray.length(); i++){
                            totalListViewHeight += 90;
                            JSONObject obj = tasksJsonArray.getJSONObject(i);
                            task_id = i;
                            task_name = obj.getString("type_name");
                            // Rows here read "url" instead of "type_name_link" and also take the
                            // completion "date".
                            task_url = obj.getString("url");
                            task_price = obj.getString("price");
                            task_text = obj.getString("text");
                            task_completed_date = obj.getString("date");
                            int wtype = Integer.parseInt(obj.getString("wtype"));
                            int task_wtype_icon = 0;
                            if(wtype == 1){
                                task_wtype_icon = R.drawable.tasks_vk_icon;
                            }
                            if(wtype == 2){
                                task_wtype_icon = R.drawable.tasks_fb_icon;
                            }
                            if(wtype == 3){
                                task_wtype_icon = R.drawable.tasks_tw_icon;
                            }
                            if(wtype == 4){
                                task_wtype_icon = R.drawable.tasks_in_icon;
                            }
                            if(wtype == 5){
                                task_wtype_icon = R.drawable.tasks_yt_icon;
                            }
                            if(wtype == 7){
                                task_wtype_icon = R.drawable.tasks_gp_icon;
                            }
                            if(wtype == 8){
                                task_wtype_icon = R.drawable.tasks_ok_icon;
                            }
                            if(wtype == 9){
                                task_wtype_icon = R.drawable.tasks_android_icon;
                            }
                            int soc_icon = 0;
                            if(wtype == 1){
                                soc_icon = R.drawable.vk_icon;
                            }
                            if(wtype == 2){
                                soc_icon = R.drawable.fb_icon;
                            }
                            if(wtype == 3){
                                soc_icon = R.drawable.tw_icon;
                            }
                            if(wtype == 4){
                                soc_icon = R.drawable.in_icon;
                            }
                            if(wtype == 5){
                                soc_icon = R.drawable.yt_icon;
                            }
                            if(wtype == 7 || wtype == 9){
                                soc_icon = R.drawable.gp_icon;
                            }
                            if(wtype == 8){
                                soc_icon = R.drawable.ok_icon;
                            }
                            // This listTask constructor overload also takes the completion date.
                            tasks.add(new listTask(task_id, task_name, task_price, task_url, task_text, task_wtype_icon, soc_icon, task_completed_date, false));
                        }
                        listBoxAdapter = new ListListAdapter(ListTasks.this, tasks, emptyDoneTasksIdsArray, emptyComplainTasksIdsArray);
                        lvList.setAdapter(null);
                        lvList.setAdapter(listBoxAdapter);
                        ViewGroup.LayoutParams params = lvList.getLayoutParams();
                        params.height = (int) ((totalListViewHeight * scale));
                        lvList.setLayoutParams(params);
                        lvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                // opening a web page in a browser from the android app
                                try {
                                    String taskUrl = tasksJsonArray.getJSONObject(position + 1).getString("url");
                                    if (!taskUrl.startsWith("http://") && !taskUrl.startsWith("https://")) {
                                        taskUrl = "http://" + taskUrl;
                                    }
                                    Intent vkt_intent = new Intent(Intent.ACTION_VIEW);
                                    vkt_intent.setData(Uri.parse(taskUrl));
                                    startActivity(vkt_intent);
                                } catch (JSONException e) {
                                    loadingimage.setVisibility(View.GONE);
                                    StringWriter errors = new StringWriter();
                                    e.printStackTrace(new PrintWriter(errors));
                                    String error_text = errors.toString();
                                    new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                                }
                            }
                        });
                        listScroll.post(new Runnable() {
                            @Override
                            public void run() {
                                listScroll.smoothScrollTo(0, 0);
                                loadingimage.setVisibility(View.GONE);
                            }
                        });
                        lvList.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    loadingimage.setVisibility(View.GONE);
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String error_text = errors.toString();
                    new JSONExceptionHandler(ListTasks.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                }
            }
        }
    }

    /**
     * Shows a dialog that says an account is missing, with the profile word made clickable; all of
     * this happens in the constructor.
     */
    private class ProfileIntentHandler {
        int tType;
        String networkName;
        ProfileIntentHandler(int taskType, String socNetworkName){
            tType = taskType;
            networkName = socNetworkName;
            String message_text;
            // Type 0 means no account is attached at all; any other type names the one network
            // that is missing.
            if(taskType == 0) {
                message_text = getResources().getString(R.string.list_all_accounts_not_attached);
            }else {
                message_text = getResources().getString(R.string.list_one_account_not_attached) + networkName + getResources().getString(R.string.list_you_can_do_it_in_profile);
            }
            SpannableString ss = new SpannableString(message_text);
            // The span starts at the first occurrence of the list_profile string in the message
            // and covers 7 characters.
            final int index = message_text.indexOf(getResources().getString(R.string.list_profile));
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    Intent intent;
                    // Type 0 opens ProfileList; any other type opens Profile and passes the wtype
                    // as a string extra.
                    if(tType == 0){
                        intent = new Intent(ListTasks.this, ProfileList.class);
                    }else {
                        intent = new Intent(ListTasks.this, Profile.class);
                        intent.putExtra("wtype", String.valueOf(tType));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Dismisses the dialog through the alert field set below, then finishes this
                    // activity before the profile screen starts.
                    alert.dismiss();
                    finish();
                    startActivity(intent);
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Removes the default link underline while keeping the link colour set by
                    // super.
                    ds.setUnderlineText(false);
                }
            };
            int wordLength = 7;
            ss.setSpan(clickableSpan, index, index + wordLength, ss.SPAN_EXCLUSIVE_EXCLUSIVE);
            AlertDialog.Builder builder = new AlertDialog.Builder(ListTasks.this);
            builder.setTitle(getResources().getString(R.string.list_attention))
                    .setMessage(ss)
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.list_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
            // Stored in the field so the span's click handler can dismiss it.
            alert = builder.create();
            alert.show();
            TextView tvMessage = ((TextView)alert.findViewById(android.R.id.message));
            // A ClickableSpan only receives clicks when its TextView uses LinkMovementMethod.
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            bp.setTextColor(ContextCompat.getColor(ListTasks.this, R.color.vkt_dialog_buttons_colors));
        }
    }
}
