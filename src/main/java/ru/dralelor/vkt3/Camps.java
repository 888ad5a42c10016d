/*
 * Shows the signed-in user's campaigns as a list of ten per page, filtered by one of three tabs:
 * all, active or paused. Each tab click and each paging click updates the shared offset and
 * taskStatus fields, rebuilds the request URL from them, shows the loading overlay and starts a
 * new VktGetCamps task. That task fetches the URL on a background thread with the session cookie.
 * Its onPostExecute then either reports an error through the handler classes, or parses the JSON
 * array into Product rows and rebinds the list adapter. Tapping a row opens CampStatistic with the
 * row's array index and the whole response text, while the menu and the back key lead to the main
 * menu, the info screens or logout.
 */
package ru.dralelor.vkt3;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because enableAutoManage in onCreate takes this activity
 * as its failure listener.
 */
public class Camps extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created in onCreate before anything else; later used for the login check, the user details,
     * logout and session recreation on an authorization failure.
     */
    VktSessionManager VktSession;

    TextView allTasksButton;
    TextView activeTasksButton;
    TextView pauseTasksButton;

    /**
     * The last successfully parsed response array: element 0 is the account header and campaigns
     * follow from index 1. Row clicks serialize it as a whole for CampStatistic.
     */
    JSONArray campsJsonArray;

    CampsListAdapter boxAdapter;

    TextView noCampsTextView;

    RelativeLayout loadingImage;

    Button padgingLeft;
    Button padgingRight;

    TextView pagingNumber;

    /**
     * Index of the first campaign on the current page. The tabs reset it to 0 and the paging
     * buttons move it in steps of 10, never below 0.
     */
    Integer offset;

    /**
     * Selected tab: 0 for all tasks, 1 for active, 2 for paused. The paging buttons read it to
     * decide which filter parameters to repeat in the URL.
     */
    Integer taskStatus;

    /**
     * Sent as the moderation parameter only while taskStatus is 1; every assignment shown sets it
     * to 0.
     */
    Integer taskModerated;

    private GoogleApiClient mGoogleApiClient;

    LinearLayout campsPaging;

    /**
     * Rows for the list adapter, cleared and refilled on each parsed response.
     */
    ArrayList<Product> products = new ArrayList<Product>();
    ListView lvMain;

    ImageView menuIntentButton;

    /**
     * Taken from the header element at index 0 of each non-empty response.
     */
    String balance;

    private Menu menu;

    private VktGetCamps getCampsAsyncTask;

    Handler handler;

    /**
     * Written by doInBackground on the worker thread just before it returns null for a failed
     * status or body, and read by onPostExecute as the error text.
     */
    String exceptionErrorText = "";

    /**
     * Last request URL built by a tab or paging click; each click overwrites it before starting a
     * request.
     */
    String apiUrl;

    /**
     * Session details read once in onCreate; doInBackground takes the PHPSESSID entry from it for
     * the request cookie.
     */
    HashMap<String, String> user ;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is kept in a field; returning true makes it show.
        getMenuInflater().inflate(R.menu.camps_menu, menu);
        this.menu = menu;
        return true;
    }

    /**
     * Connection failures of the Google client produce no action here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Does not call super, so the key never simply finishes this screen. It opens MenuActivity
     * with NEW_TASK and CLEAR_TASK, which empties the task so back from the menu cannot return
     * here.
     */
    @Override
    public void onBackPressed() {
        Intent main_menu_intent = new Intent(this,MenuActivity.class);
        main_menu_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main_menu_intent);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_main_menu:

                // Unlike the back key, no flags are set, so MenuActivity is started on top of this
                // screen.
                Intent main_menu_intent = new Intent(this, MenuActivity.class);
                startActivity(main_menu_intent);
                return true;

            case R.id.action_about_programm:

                Intent aboutProgrammIntent = new Intent(this, AboutProgramm.class);
                startActivity(aboutProgrammIntent);
                return true;

            case R.id.action_use_rules:

                Intent useRulesIntent = new Intent(this, UseRules.class);
                startActivity(useRulesIntent);
                return true;

            case R.id.action_contacts:

                Intent contactsIntent = new Intent(this, Contacts.class);
                startActivity(contactsIntent);
                return true;

            case R.id.action_logout:
                // The screen is finished first, then the local session is cleared. LoginActivity
                // is started only from the sign-out callback, whatever status that callback
                // reports.
                finish();

                VktSession.logoutUser();
                // Google sign out
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                Intent logout_intent = new Intent(Camps.this, LoginActivity.class);
                                // CLEAR_TOP removes activities above an existing LoginActivity in
                                // the task.
                                logout_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(logout_intent);
                            }
                        });
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);




        // The session manager is built and the login checked before the layout is set. The user
        // map read next must be in place before any request runs, because doInBackground reads the
        // cookie from it.
        VktSession = new VktSessionManager(getApplicationContext());
        VktSession.checkLogin();


        user = VktSession.getUserDetails();


        setContentView(R.layout.activity_camps);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.camps_toolbar);
        setSupportActionBar(myToolbar);

        // setStatusBarColor exists only from API 21. The translucent flag is cleared and the
        // system-bar-backgrounds flag added because both are needed for the colour to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            final int statusColor = ContextCompat.getColor(this, R.color.vkt_toolbar_color);
            window.setStatusBarColor(statusColor);

        }



        // enableAutoManage ties the client's connection to this activity's lifecycle; the client
        // is used only by the logout menu item.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this , this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();




        // Screen width in pixels, used below to size the three tab labels.
        Display display = getWindowManager().getDefaultDisplay();

        // Retrieve screen width using the Point class
        Point size = new Point();
        display.getSize(size);
        int screen_width = size.x;


        lvMain = (ListView) findViewById(R.id.lvMain);


        noCampsTextView = (TextView) findViewById(R.id.vkt_no_camps_textview);

        loadingImage = (RelativeLayout) findViewById(R.id.main_progressbar);

        campsPaging = (LinearLayout) findViewById(R.id.camps_paging);


        // The empty-list text stays hidden until a response arrives with no campaigns.
        noCampsTextView.setVisibility(View.GONE);



        menuIntentButton = (ImageView) findViewById(R.id.vkt_camps_backbutton);
        menuIntentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Camps.this, MenuActivity.class);
                // CLEAR_TOP reuses a MenuActivity already in the task and drops whatever sits
                // above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });

        allTasksButton = (TextView) findViewById(R.id.all_tasks_button);

        allTasksButton.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The three tabs take 25, 30 and 45 percent of the width, which adds up to the full
        // screen; at 1080 pixels that is 270, 324 and 486.
        allTasksButton.getLayoutParams().width = (int) (screen_width*0.25);


        activeTasksButton = (TextView) findViewById(R.id.active_tasks_button);
        activeTasksButton.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        activeTasksButton.getLayoutParams().width = (int) (screen_width*0.3);

        pauseTasksButton = (TextView) findViewById(R.id.pause_tasks_button);
        pauseTasksButton.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        pauseTasksButton.getLayoutParams().width = (int) (screen_width*0.45);

        padgingLeft = (Button) findViewById(R.id.camps_paging_left);
        padgingRight = (Button) findViewById(R.id.camps_paging_right);

        // The density turns 40 dp into pixels with rounding: at density 3.0, 40 * 3.0 + 0.5 =
        // 120.5, which casts to 120.
        float scale = getResources().getDisplayMetrics().density;


        padgingLeft = (Button) findViewById(R.id.camps_paging_left);
        Drawable pagingLeftButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.paging_left, null);
        // setCompoundDrawables draws a drawable only with the bounds already set, so the icon gets
        // a 40 dp square before it is attached on the left.
        pagingLeftButtonImg.setBounds(0, 0, (int) (40 * scale + 0.5f), (int) (40 * scale + 0.5f));
        padgingLeft.setCompoundDrawables(pagingLeftButtonImg, null, null, null);

        padgingRight = (Button) findViewById(R.id.camps_paging_right);
        Drawable pagingRightButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.paging_right, null);
        pagingRightButtonImg.setBounds(0, 0, (int) (40 * scale + 0.5f), (int) (40 * scale + 0.5f));
        padgingRight.setCompoundDrawables(pagingRightButtonImg, null, null, null);

        pagingNumber = (TextView) findViewById(R.id.camps_paging_number);


        // Offline, the no-connection strings go to NotClosingActivityExceptionHandler and the
        // overlay is hidden, while the tab highlight, offset and filter stay as they were.
        allTasksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // check connection

                if (isNetworkAvailable() == false) {
                    NotClosingActivityExceptionHandler myExceptionHandler = new NotClosingActivityExceptionHandler(Camps.this, "", Camps.this.getResources().getString(R.string.error), Camps.this.getResources().getString(R.string.error_not_connection), Camps.this.getResources().getString(R.string.error_ok));
                    loadingImage.setVisibility(View.GONE);
                } else {


                    // Only the selected tab gets the bordered background and the other two get the
                    // empty one; the other tab handlers do the same for their own tab.
                    allTasksButton.setBackgroundResource(R.drawable.vkt_camps_bottom_border);
                    activeTasksButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                    pauseTasksButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);

                    offset = 0;
                    // The label shows the page as a range, "0 - 10" here.
                    pagingNumber.setText(String.valueOf(offset) + " - " + String.valueOf(offset + 10));

                    // Status 0 builds a URL with no status parameter, so the server is asked for
                    // every task.
                    taskStatus = 0;

                    apiUrl = "https://campaigns.example/api/all.php?action=get_tasks&offset=" + String.valueOf(offset) + "&limit=10&taskType=0&v=1.1";
                    noCampsTextView.setVisibility(View.GONE);
                    loadingImage.setVisibility(View.VISIBLE);

                    // get campaigns
                    getCampsAsyncTask = new Camps.VktGetCamps();
                    // A fresh VktGetCamps is made for each request, since an AsyncTask instance
                    // can be executed only once.
                    getCampsAsyncTask.execute(apiUrl);
                }
            }


        });


        // The active tab asks for status 1 together with moderation 0, and stores both so that
        // paging repeats them.
        activeTasksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // check connection

                if (isNetworkAvailable() == false) {
                    NotClosingActivityExceptionHandler myExceptionHandler = new NotClosingActivityExceptionHandler(Camps.this, "", Camps.this.getResources().getString(R.string.error), Camps.this.getResources().getString(R.string.error_not_connection), Camps.this.getResources().getString(R.string.error_ok));
                    loadingImage.setVisibility(View.GONE);
                } else {

                    activeTasksButton.setBackgroundResource(R.drawable.vkt_camps_bottom_border);
                    allTasksButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                    pauseTasksButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);

                    offset = 0;
                    pagingNumber.setText(String.valueOf(offset) + " - " + String.valueOf(offset + 10));

                    taskStatus = 1;
                    taskModerated = 0;

                    apiUrl = "https://campaigns.example/api/all.php?action=get_tasks&offset=" + String.valueOf(offset) + "&status=" + String.valueOf(taskStatus) + "&moderation=0&limit=10&taskType=0&v=1.1";
                    noCampsTextView.setVisibility(View.GONE);
                    loadingImage.setVisibility(View.VISIBLE);

                    // get campaigns
                    getCampsAsyncTask = new Camps.VktGetCamps();
                    getCampsAsyncTask.execute(apiUrl);
                }
            }


        });

        // The paused tab asks for status 2; it sends no moderation parameter, and paging adds none
        // for status 2 either.
        pauseTasksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check connection

                if (isNetworkAvailable() == false) {
                    NotClosingActivityExceptionHandler myExceptionHandler = new NotClosingActivityExceptionHandler(Camps.this, "", Camps.this.getResources().getString(R.string.error), Camps.this.getResources().getString(R.string.error_not_connection), Camps.this.getResources().getString(R.string.error_ok));
                    loadingImage.setVisibility(View.GONE);
                } else {

                    pauseTasksButton.setBackgroundResource(R.drawable.vkt_camps_bottom_border);
                    allTasksButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);
                    activeTasksButton.setBackgroundResource(R.drawable.vkt_camps_empty_bottom_border);

                    offset = 0;
                    pagingNumber.setText(String.valueOf(offset) + " - " + String.valueOf(offset + 10));

                    taskStatus = 2;

                    apiUrl = "https://campaigns.example/api/all.php?action=get_tasks&offset=" + String.valueOf(offset) + "&status=" + String.valueOf(taskStatus) + "&limit=10&taskType=0&v=1.1";
                    noCampsTextView.setVisibility(View.GONE);
                    loadingImage.setVisibility(View.VISIBLE);

                    // get campaigns
                    getCampsAsyncTask = new Camps.VktGetCamps();
                    getCampsAsyncTask.execute(apiUrl);
                }
            }


        });

        // Moves back one page of ten while keeping the current tab's filter.
        padgingLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isNetworkAvailable() == false) {
                    NotClosingActivityExceptionHandler myExceptionHandler = new NotClosingActivityExceptionHandler(Camps.this, "", Camps.this.getResources().getString(R.string.error), Camps.this.getResources().getString(R.string.error_not_connection), Camps.this.getResources().getString(R.string.error_ok));
                    loadingImage.setVisibility(View.GONE);
                } else {
                    // The offset is clamped at 0: on the first page, 0 - 10 = -10 becomes 0 again,
                    // so the same first page is fetched once more.
                    offset -= 10;

                    if (offset < 0) {
                        offset = 0;
                    }
                    // For example, going back from offset 20 shows "10 - 20".
                    pagingNumber.setText(String.valueOf(offset) + " - " + String.valueOf(offset + 10));

                    // The status parameter is sent only for the active (1) and paused (2) tabs, with
                    // the active tab's moderation filter. Any other value, including 0 for the
                    // all-tasks tab, requests every task.
                    if(taskStatus == 1 || taskStatus == 2)
                        apiUrl = "https://campaigns.example/api/all.php?action=get_tasks&offset="+ String.valueOf(offset) + "&status=" + String.valueOf(taskStatus) + (taskStatus == 1 ? "&moderation=" + taskModerated : "") + "&limit=10&taskType=0&v=1.1";
                    else
                        apiUrl = "https://campaigns.example/api/all.php?action=get_tasks&offset=" + String.valueOf(offset) + "&limit=10&taskType=0&v=1.1";
                    noCampsTextView.setVisibility(View.GONE);
                    loadingImage.setVisibility(View.VISIBLE);
                    // get campaigns
                    getCampsAsyncTask = new Camps.VktGetCamps();
                    getCampsAsyncTask.execute(apiUrl);

                    handler = new Handler();

                }
            }


        });

        // Moves forward one page of ten while keeping the current tab's filter.
        padgingRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNetworkAvailable() == false) {
                    NotClosingActivityExceptionHandler myExceptionHandler = new NotClosingActivityExceptionHandler(Camps.this, "", Camps.this.getResources().getString(R.string.error), Camps.this.getResources().getString(R.string.error_not_connection), Camps.this.getResources().getString(R.string.error_ok));
                    loadingImage.setVisibility(View.GONE);
                }
                else {
                    // There is no upper bound. Paging past the last campaign returns a header-only
                    // array, which shows the empty text and keeps the paging bar.
                    offset += 10;
                    // For example, offset 10 becomes 20 and the label reads "20 - 30".
                    pagingNumber.setText(String.valueOf(offset) + " - " + String.valueOf(offset + 10));

                    if(taskStatus == 1 || taskStatus == 2)
                        apiUrl = "https://campaigns.example/api/all.php?action=get_tasks&offset="+ String.valueOf(offset) + "&status=" + String.valueOf(taskStatus) + (taskStatus == 1 ? "&moderation=" + taskModerated : "") + "&limit=10&taskType=0&v=1.1";
                    else
                        apiUrl = "https://campaigns.example/api/all.php?action=get_tasks&offset="+ String.valueOf(offset) + "&limit=10&taskType=0&v=1.1";

                    noCampsTextView.setVisibility(View.GONE);
                    loadingImage.setVisibility(View.VISIBLE);

                    // get campaigns
                    getCampsAsyncTask = new Camps.VktGetCamps();
                    getCampsAsyncTask.execute(apiUrl);
                }
            }


        });


        // Returning false lets the click listener above still receive the tap. This listener only
        // swaps the pressed background.
        padgingRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The pressed colour is set on touch down and reset to white on release or
                        // cancel.
                        padgingRight.setBackgroundColor(ContextCompat.getColor(Camps.this, R.color.vkt_creation_type_ontouch_background));
                        break;
                    // ACTION_CANCEL and ACTION_UP fall through to default, which only breaks.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        padgingRight.setBackgroundColor(Color.WHITE);
                    default:
                        break;
                }
                return false;
            }
        });


        // Startup state matches the all-tasks tab: it is highlighted, with offset 0, status 0 and
        // moderation 0.
        allTasksButton.setBackgroundResource(R.drawable.vkt_camps_bottom_border);

        offset = 0;
        taskStatus = 0;
        taskModerated = 0;
        pagingNumber.setText(String.valueOf(offset) + " - " + String.valueOf(offset + 10));

        // A local variable holds this first URL; the apiUrl field is written only by the click
        // handlers.
        String apiUrl = "https://campaigns.example/api/all.php?action=get_tasks&offset=" + String.valueOf(offset) + "&limit=10&taskType=0&v=1.1";
        loadingImage.setVisibility(View.VISIBLE);

        // get campaigns
        // check connection

        if (isNetworkAvailable() == false) {
            // Offline at startup, the error is shown and the overlay hidden, so the list stays
            // empty until a tab or paging button is tapped.
            NotClosingActivityExceptionHandler myExceptionHandler = new NotClosingActivityExceptionHandler(Camps.this, "", Camps.this.getResources().getString(R.string.error), Camps.this.getResources().getString(R.string.error_not_connection), Camps.this.getResources().getString(R.string.error_ok));
            loadingImage.setVisibility(View.GONE);
        } else {
            getCampsAsyncTask = new VktGetCamps();
            getCampsAsyncTask.execute(apiUrl);
        }

    }

    /**
     * True only when an active network exists and reports itself connected; getActiveNetworkInfo
     * gives null when no network is active.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo!= null && activeNetworkInfo.isConnected();
    }


    /* API execute class */

    private class VktGetCamps extends AsyncTask<String, Void, String> {

        /**
         * Set by doInBackground only for a 404 or 500 status, a null stream or an empty body.
         * onPostExecute checks it before anything else and then shows the server-request error
         * with exceptionErrorText.
         */
        private Exception exceptionToBeThrown;

        /**
         * Runs the GET for params[0] on a worker thread and returns the body text. It returns null
         * after a handled status, an empty body or any exception.
         */
        @Override
        protected String doInBackground(String... params) {


            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;
            String inputLine = "";
            try {
                URL url = new URL(params[0]);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");

                // Every request sends the OS header and a cookie built from the stored PHPSESSID
                // plus a fixed second pair.
                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setRequestProperty("Cookie","PHPSESSID=" + user.get("PHPSESSID") + "; a=1");
                urlConnection.connect();
                // Only 404 and 500 are mapped here. HttpURLConnection makes getInputStream throw
                // for other codes of 400 and above, so those land in the catch block.
                int statusCode = urlConnection.getResponseCode();

                if(statusCode == 404){
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                }
                else if(statusCode == 500){
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                    return null;
                }


                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {

                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "null_string_returned";
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                // Each line is appended with a trailing newline, so a body of "[...]" comes back
                // as "[...]\n". JSON parsing ignores the trailing whitespace, and the
                // database-text comparison trims it.
                while (inputLine != null) {
                    inputLine = reader.readLine();

                    if (inputLine != null) {
                        buffer.append(inputLine + "\n");
                    }
                }
                // A body with no lines leaves the buffer empty; any body with at least one line
                // has length of at least 1 because of the newline.
                if (buffer.length() == 0) {

                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }
                JsonResponse = buffer.toString();
            } catch (Exception e) {
                // Any exception is turned into its full stack-trace text and handed to
                // JSONExceptionHandler. JsonResponse is still null at that point, so onPostExecute
                // only hides the overlay.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));

                String error_text = errors.toString();
                JSONExceptionHandler myExceptionHandler = new JSONExceptionHandler(Camps.this, error_text, Camps.this.getResources().getString(R.string.error), Camps.this.getResources().getString(R.string.error_occurred_while_processing_data), Camps.this.getResources().getString(R.string.error_ok));
            } finally {
                // Runs on every exit, including the early returns, so the connection is dropped
                // and the reader closed each time.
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
            return JsonResponse;
        }

        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);

            // The overlay is hidden before the error is reported, and the list keeps the previous
            // page's rows.
            if(exceptionToBeThrown != null){
                loadingImage.setVisibility(View.GONE);
                JSONExceptionHandler myExceptionHandler = new JSONExceptionHandler(Camps.this, exceptionErrorText, Camps.this.getResources().getString(R.string.error), Camps.this.getResources().getString(R.string.error_server_request), Camps.this.getResources().getString(R.string.error_ok));
            }

            else if(api_response == null){
                // the request failed and the error was already reported
                loadingImage.setVisibility(View.GONE);
            }
            else if(api_response.equals("")){
                String errorText = "empty_response";
                JSONExceptionHandler myExceptionHandler = new JSONExceptionHandler(Camps.this, errorText, Camps.this.getResources().getString(R.string.error), Camps.this.getResources().getString(R.string.error_server_request), Camps.this.getResources().getString(R.string.error_ok));
            }
            else if(api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")){
                // A trimmed body that equals the server's fixed database-failure message is
                // reported with the code "db_bad" rather than parsed.
                loadingImage.setVisibility(View.GONE);
                String errorText = "db_bad";
                JSONExceptionHandler myExceptionHandler = new JSONExceptionHandler(Camps.this, errorText, Camps.this.getResources().getString(R.string.error), Camps.this.getResources().getString(R.string.error_server_request), Camps.this.getResources().getString(R.string.error_ok));
            }
            else {
                try {
                    // The body is first tried as an object, because an authorization failure comes
                    // back as an object with desc set to "Authorization failed". That case
                    // recreates the session and stops. A normal array body throws JSONException
                    // here, which is swallowed so that the array parse below runs.
                    JSONObject data_json_obj = new JSONObject(api_response);

                    if(data_json_obj.has("desc") && data_json_obj.get("desc").equals("Authorization failed")) {
                        VktSession.recreateSession(Camps.this);
                        return;
                    }

                } catch (JSONException e){}

                try{
                    // The list is cleared before either branch, so an empty page never shows old
                    // rows in products.
                    campsJsonArray = new JSONArray(api_response);
                    products.clear();
                    // The response is an array whose first element carries account data and whose
                    // campaigns start at index 1, so a length of 1 means the page holds no
                    // campaigns. The paging bar is then hidden on the first page and kept past the
                    // last one, so the user can page back.
                    if(campsJsonArray.length() == 1){
                        noCampsTextView.setVisibility(View.VISIBLE);
                        loadingImage.setVisibility(View.GONE);
                        campsPaging.setVisibility(offset == 0 ? View.GONE : View.VISIBLE);
                    }
                    else{

                        // The header object must carry a balance field; a missing one throws
                        // JSONException and goes to the catch at the end.
                        JSONObject jsonobject = campsJsonArray.getJSONObject(0);
                        balance = jsonobject.getString("balance");
                        // Starts at 1 to skip the header; with a length of 11 this makes ten rows,
                        // i = 1 to 10.
                        for (int i = 1; i < campsJsonArray.length(); i++) {

                            JSONObject campJsonObj = campsJsonArray.getJSONObject(i);
                            String task_url = campJsonObj.getString("url");
                            String task_name = campJsonObj.getString("task_name");



                            //check language version
                            String language = Locale.getDefault().getDisplayLanguage();
                            // getDisplayLanguage gives the language name in the default locale, so
                            // an English device gives "English". Only then is the server's fixed
                            // placeholder task name replaced with "empty name".
                            if((language.equals("English") || language.equals("english")) && task_name.equals("Без названия"))
                                task_name = "empty name";

                            String task_type = campJsonObj.getString("type_name");

                            String task_status = campJsonObj.getString("status_name");
                            // task_id is the campaign's index in campsJsonArray, not a server id.
                            // Because of the header at 0, the first campaign gets 1, and the full
                            // array is passed on alongside it when the row is opened.
                            int task_id = i;



                            String wtype_string = campJsonObj.getString("wtype");
                            // wtype arrives as a string in the JSON and is parsed to pick the
                            // network icon below.
                            int wtype = Integer.parseInt(wtype_string);

                            // set status icon
                            int task_status_icon = 0;
                            if (task_status.equals("Пауза"))
                                task_status_icon =  R.drawable.task_status_pause;
                            if (task_status.equals("На модерации"))
                                task_status_icon = R.drawable.task_status_moderated;
                            if (task_status.equals("Запущено"))
                                task_status_icon = R.drawable.task_status_active;
                            if (task_status.equals("Заблокировано"))
                                task_status_icon = R.drawable.task_status_cancel;


                            // set social network icon
                            int soc_icon = 0;
                            if(wtype == 1)
                                soc_icon = R.drawable.vk_icon;
                            if(wtype == 2)
                                soc_icon = R.drawable.fb_icon;
                            if(wtype == 3)
                                soc_icon = R.drawable.tw_icon;
                            if(wtype == 4)
                                soc_icon = R.drawable.in_icon;
                            if(wtype == 5)
                                soc_icon = R.drawable.yt_icon;
                            if(wtype == 7)
                                soc_icon = R.drawable.gp_icon;
                            if(wtype == 8)
                                soc_icon = R.drawable.ok_icon;

                            // task_id is the array index i, so the first campaign row carries 1.
                            products.add(new Product(task_id, task_name, task_type, task_url, task_status_icon, soc_icon, false));
                        }
                        //  adapter
                        boxAdapter = new CampsListAdapter(Camps.this, products);

                        lvMain.setAdapter(null);

                        lvMain.setAdapter(boxAdapter);

                        // Set again on each response. The listener reads campsJsonArray when the
                        // tap happens, so it always sends the most recently parsed array.
                        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // The row's campaign index is read from the view tag stored under
                                // this resource key; the cast unboxes it, so the tag must hold an
                                // Integer.
                                int task_info_id = (int)view.getTag(R.string.login_restore_password);

                                String camps_string = campsJsonArray.toString();

                                Intent camp_statistic_intent = new Intent(Camps.this, CampStatistic.class);

                                camp_statistic_intent.putExtra("camp_id",task_info_id);
                                camp_statistic_intent.putExtra("camps_info_string",camps_string);

                                startActivity(camp_statistic_intent);

                            }
                        });


                        // With at least one campaign, the paging bar is always shown, including on
                        // the first page.
                        campsPaging.setVisibility(View.VISIBLE);
                        loadingImage.setVisibility(View.GONE);
                    }
                } catch (JSONException e){
                    // Any missing field or malformed array ends here: the overlay is hidden and
                    // the stack-trace text goes to JSONExceptionHandler.
                    loadingImage.setVisibility(View.GONE);
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    JSONExceptionHandler myExceptionHandler = new JSONExceptionHandler(Camps.this, errors.toString(), Camps.this.getResources().getString(R.string.error), Camps.this.getResources().getString(R.string.error_occurred_while_processing_data), Camps.this.getResources().getString(R.string.error_ok));
                }
            }
        }
    }
}
