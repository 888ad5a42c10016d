/*
 * Shows the signed-in user's main menu. On creation it checks the session, sets up the toolbar,
 * six navigation buttons and an optional tip walkthrough, then, if a network is up, fetches the
 * user's info in a background request. VktGetRequest downloads the response as text in
 * doInBackground and records failures in exceptionToBeThrown and the shared exceptionErrorText
 * field. onPostExecute then picks one outcome: an error dialog, a redirect to login, or filling
 * the toolbar with name and balance. The balance field starts as "?" and is what the list button
 * passes on, so it only holds a server value after a successful request.
 */
package ru.dralelor.vkt3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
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
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class MenuActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener {
    private static final int NOTIFY_ID = 101;

    /**
     * Kept from onCreateOptionsMenu so the inflated menu stays reachable after the toolbar is
     * built.
     */
    private Menu menu;

    Toolbar myToolbar;

    Button listIntention;
    Button creationIntention;
    Button campsIntention;
    Button profileIntention;
    Button balanceIntention;
    Button referalsIntention;

    VktSessionManager VktSession;
    private GoogleApiClient mGoogleApiClient;
    HashMap<String, String> user;

    /**
     * Placeholder until onPostExecute stores the server's balance string; the list button sends
     * whatever value is here at click time.
     */
    String balance = "?";

    Handler handler;
    Runnable myRunnable;

    /**
     * Set only from the "create_session" intent extra; when true, a successful user-info response
     * is also written into the stored login session.
     */
    boolean createSession = false;

    TextView toolbarTitle;
    TextView toolbarMoney;

    RelativeLayout loadingimage;
    /**
     * Copied from the stored user details in onCreate and passed back into createLoginSession, so
     * the session keeps the same id.
     */
    String PHPSESSION;
    View menu3dots;
    View menuLayout;
    private VktGetRequest getUserinfoAsyncTask;

    JSONArray tasksJsonArray;
    int currentYear;

    long startTime;
    long endTime;
    /**
     * Written by the background task when a status code or empty body is detected, and read later
     * on the UI thread as the error text for the dialog.
     */
    String exceptionErrorText = "";
    /**
     * Built in onCreate from the current year and package version, but the request in onCreate
     * uses a local variable of the same name instead.
     */
    String apiUrl = "";
    /**
     * Defaults survive into the URL when the package lookup throws.
     */
    String versionName = "no";
    int versionCode = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_contacts:
                Intent contactsIntent = new Intent(MenuActivity.this, Contacts.class);
                startActivity(contactsIntent);
                break;
            case R.id.action_about_programm:
                Intent aboutProgrammIntent = new Intent(MenuActivity.this, AboutProgramm.class);
                startActivity(aboutProgrammIntent);
                break;
            case R.id.action_use_rules:
                Intent useRulesIntent = new Intent(MenuActivity.this, UseRules.class);
                startActivity(useRulesIntent);
                break;
            // Finishes this screen and clears the local session first; the login screen is only
            // opened once the Google sign-out reports back.
            case R.id.action_logout:
                this.finish();
                VktSession.logoutUser();

                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                Intent loginIntent =
                                        new Intent(MenuActivity.this, LoginActivity.class);
                                // CLEAR_TASK together with NEW_TASK removes every activity of the
                                // task, so Back from the login screen cannot return to the menu.
                                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(loginIntent);
                            }
                        });

                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The session manager is created before super.onCreate so it is ready for checkLogin right
        // after.
        VktSession = new VktSessionManager(getApplicationContext());
        super.onCreate(savedInstanceState);
        // Checking if user is logged in or not, if not take it on login form
        VktSession.checkLogin();

        setContentView(R.layout.activity_menu);

        loadingimage = (RelativeLayout)findViewById(R.id.main_progressbar);
        // The map is read later for PHPSESSID, both for the WebView cookie and the request's
        // Cookie header.
        user = VktSession.getUserDetails();
        
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        if (myToolbar != null) {
            // The first assignment is replaced at once: menuLayout ends up as the root view of the
            // toolbar's window, which later serves as the first tip's target.
            menuLayout = myToolbar.getChildAt(1);
            menuLayout = myToolbar.getRootView();

            if (menuLayout instanceof ViewGroup) {
                // Child 0 of the toolbar is taken only when the root view is a ViewGroup;
                // otherwise menu3dots stays null.
                menu3dots = (ViewGroup) myToolbar.getChildAt(0);
            }
        }

        // On Lollipop and later the translucent flag must be cleared and system-bar drawing
        // enabled, or setStatusBarColor has no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and routes failures to onConnectionFailed; the client is used only for sign-out.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarMoney = (TextView) findViewById(R.id.toolbar_money);

        // максимальная ширина заголовка тулбара
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        // Screen width converted from pixels to dp, e.g. 1080 px at density 3 gives 360 dp.
        float dpWidth  = outMetrics.widthPixels / density;



        Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);

        try {
            PackageInfo pInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package lookup failed, versionName "no" and versionCode -1 go into this URL.
        apiUrl = "https://dralelor.ru/api/all.php?action=get_list&offset=0&js_on="
                + currentYear + "&version_name=" + versionName
                + "&version_code=" + versionCode;

        // Leaves 180 dp for the other toolbar items and converts back to pixels: with 360 dp at
        // density 3, (360 - 180) * 3 = 540 px for the title.
        int width = (int) ((dpWidth - 180) * density);
        toolbarTitle.getLayoutParams().width = width;

        PHPSESSION = user.get("PHPSESSID");

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("create_session")) {
                // Read with a default of false, so a missing or non-boolean value leaves session
                // creation off.
                createSession = bundle.getBoolean("create_session", false);
            }
        }


        listIntention = (Button) findViewById(R.id.menu_list_intention);
        listIntention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ListIntent = new Intent(MenuActivity.this, ListTasks.class);
                // The marker string tells ListTasks the call came from this menu; balance may
                // still be "?" if the user-info request has not finished.
                ListIntent.putExtra("balance", balance);
                ListIntent.putExtra("is_request_from_main_menu", "yepyepyep");
                startActivity(ListIntent);
            }
        });

        creationIntention = (Button) findViewById(R.id.menu_creation_intention);
        creationIntention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent creationIntent = new Intent(MenuActivity.this, CreationNetworks.class);
                // Both extras are passed as strings "1"; their meaning is decided by
                // CreationNetworks.
                creationIntent.putExtra("type", "1");
                creationIntent.putExtra("wtype", "1");
                startActivity(creationIntent);
            }
        });

        campsIntention = (Button) findViewById(R.id.menu_camps_intention);
        campsIntention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent campsIntent = new Intent(MenuActivity.this, Camps.class);
                startActivity(campsIntent);
            }
        });

        profileIntention = (Button) findViewById(R.id.menu_profile_intention);
        profileIntention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileListIntent = new Intent(MenuActivity.this, ProfileList.class);
                startActivity(profileListIntent);
            }
        });

        balanceIntention = (Button) findViewById(R.id.balance_list_intention);
        balanceIntention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent historyIntent = new Intent(MenuActivity.this, History.class);
                startActivity(historyIntent);
            }
        });

        referalsIntention = (Button) findViewById(R.id.menu_referals_intention);
        referalsIntention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent referalsIntent = new Intent(MenuActivity.this, Referals.class);
                startActivity(referalsIntent);
            }
        });

        // Tips are off unless the "showTips" preference is true; the isFinishing check avoids
        // building showcase views for an activity that is already closing.
        final SharedPreferences sPref = getSharedPreferences("tipsSharedPref", MODE_PRIVATE);
        boolean showTips = sPref.getBoolean("showTips", false);


        if(showTips && !this.isFinishing()) {
            ShowcaseConfig config = new ShowcaseConfig();
            // The sequence is built with a fixed id string, which the library uses to keep this
            // sequence's progress.
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "MenuActivity1");

            sequence.setConfig(config);

            // The first tip is added only when a toolbar target was found, and it waits 700 ms
            // against 300 ms for the rest, giving the layout time to settle.
            if (menuLayout != null) {
                sequence.addSequenceItem(
                        new MaterialShowcaseView.Builder(this)
                                .setTarget(menuLayout)
                                .setDismissText(getResources().getString(R.string.list_ok))
                                .setContentText(getResources().getString(R.string.menu_first_tip))
                                .withRectangleShape()
                                .setDismissOnTouch(true)
                                .setShapePadding(15)
                                .setDelay(700)
                                .build()
                );

            }

            sequence.addSequenceItem(
                    new MaterialShowcaseView.Builder(this)
                            .setTarget(listIntention)
                            .setDismissText(getResources().getString(R.string.list_ok))
                            .setContentText(getResources().getString(R.string.menu_first_tip))
                            .withRectangleShape()
                            .setDismissOnTouch(true)
                            .setShapePadding(15)
                            .setDelay(300)
                            .build()
            );

            // The balance tip uses the default shape with smaller padding, unlike the rectangular
            // tips around the buttons.
            sequence.addSequenceItem(
                    new MaterialShowcaseView.Builder(this)
                            .setTarget(toolbarMoney)
                            .setDismissText(getResources().getString(R.string.list_ok))
                            .setContentText(getResources().getString(R.string.menu_second_tip))
                            .setDismissOnTouch(true)
                            .setShapePadding(5)
                            .setDelay(300)
                            .build()
            );

            sequence.addSequenceItem(
                    new MaterialShowcaseView.Builder(this)
                            .setTarget(balanceIntention)
                            .setDismissText(getResources().getString(R.string.list_ok))
                            .setContentText(getResources().getString(R.string.menu_third_tip))
                            .withRectangleShape()
                            .setDismissOnTouch(true)
                            .setShapePadding(15)
                            .setDelay(300)
                            .build()
            );

            sequence.addSequenceItem(
                    new MaterialShowcaseView.Builder(this)
                            .setTarget(profileIntention)
                            .setDismissText(getResources().getString(R.string.list_ok))
                            .setContentText(getResources().getString(R.string.menu_fourth_tip))
                            .withRectangleShape()
                            .setDismissOnTouch(true)
                            .setShapePadding(15)
                            .setDelay(300)
                            .build()
            );

            sequence.start();
        }

        // This local shadows the field of the same name, so the user-info action is what is
        // actually requested.
        String apiUrl = "https://dralelor.ru/api/all.php?action=userinfo";


        // With no connection the loader is hidden and no request is sent, so the toolbar keeps its
        // layout text and balance stays "?".
        if(isNetworkAvailable() == false) {
            new NotClosingActivityExceptionHandler(MenuActivity.this,
                    "",
                    getResources().getString(R.string.error),
                    getResources().getString(R.string.error_not_connection),
                    getResources().getString(R.string.error_ok));
            loadingimage.setVisibility(View.GONE);
        } else {

            CookieManager cookieManager = CookieManager.getInstance();
            // Puts the session id into the WebView cookie store; the background request below
            // sends its own Cookie header and does not read this store.
            cookieManager.setCookie(".dralelor.ru",
                    "PHPSESSID=" + user.get("PHPSESSID"));

            getUserinfoAsyncTask = new VktGetRequest();
            getUserinfoAsyncTask.execute(apiUrl);
        }
    }

    /**
     * True only when an active network exists and reports connected; a null network, as in
     * airplane mode, gives false.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager conMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() ) {
            return true;
        }
        else
            return false;

    }


    /**
     * On API 22 and up the cookie store is cleared and flushed directly; older versions need
     * CookieSyncManager started around the removal and synced afterwards for the change to be
     * saved.
     */
    private static void clearCookies(Context context)
    {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
             CookieManager.getInstance().removeAllCookies(null);
             CookieManager.getInstance().flush();
         } else {
             CookieSyncManager cookieSyncMngr= CookieSyncManager.createInstance(context);
             cookieSyncMngr.startSync();

             CookieManager cookieManager = CookieManager.getInstance();

             cookieManager.removeAllCookie();
             cookieManager.removeSessionCookie();

             cookieSyncMngr.stopSync();
             cookieSyncMngr.sync();
         }
    }

    /**
     * Opens database "myDB" at schema version 1; onCreate builds the table only when the file does
     * not exist yet.
     */
    class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context) {
            // конструктор суперкласса
            super(context, "myDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // One row per uid with a text column for each network's cookie.
            db.execSQL("create table cookieTable (" +
                    "id integer primary key autoincrement," +
                    "uid integer," +
                    "vkcookie text," +
                    "fbcookie text," +
                    "twcookie text," +
                    "incookie text," +
                    "ytcookie text," +
                    "gpcookie text," +
                    "okcookie text" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * Runs the GET for the URL given to execute: doInBackground returns the body text or null, and
     * onPostExecute on the UI thread turns that into the screen state or an error.
     */
    private class VktGetRequest extends AsyncTask<String, Void, String> {
        /**
         * Non-null only for the 404, 500, null-stream and empty-body cases; exceptions caught in
         * doInBackground leave it null.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... apiUrl) {

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String stringTasks = null;

            try {
                URL url = new URL(apiUrl[0]);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // The custom header marks the client as Android, and the Cookie header carries the
                // stored session id so the server can identify the user.
                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");
                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();

                // Only 404 and 500 are caught here; for other error codes getInputStream throws an
                // IOException, which goes to the catch block below.
                if (statusCode ==  404) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                }

                if (statusCode ==  500) {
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

                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets "\n" back, so the buffer is empty only when the body had no
                    // lines at all.
                    buffer.append(line + "\n");
                }

                if (buffer.length() == 0) {
                    // Stream was empty.  No point in parsing.
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }



                stringTasks = buffer.toString();

            } catch (Exception e) {

                // Any failure, including a malformed URL or I/O error, is turned into its
                // stack-trace text for the error handler, and null is returned. Because
                // exceptionToBeThrown stays null, onPostExecute then also takes the empty-response
                // branch.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String errorText = errors.toString();

                new JSONExceptionHandler(MenuActivity.this,
                        errorText,
                        "Ошибка",
                        "Произошла ошибка при обработке данных, уведомление" +
                                " было отправлено разработчикам, приносим извинения за доставленное неудобство",
                        "Ок");

                return null;
            } finally {
                // Runs on every path, including the early returns for 404 and 500, so the
                // connection is released and the reader closed once it was opened.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // пустой блок catch
                    }
                }
            }

            return stringTasks;
        }

        @Override
        protected void onPostExecute(String apiResponse) {
            super.onPostExecute(apiResponse);

            // Hidden first so that every outcome below, error or success, removes the loader.
            loadingimage.setVisibility(View.GONE);

            // Checks run in order: a recorded failure, then an empty or null body, then the
            // server's fixed database-error text, and only then JSON parsing. Each error dialog is
            // skipped if the activity is already finishing.
            if (exceptionToBeThrown != null) {
                if(!MenuActivity.this.isFinishing()) {
                    new NotClosingActivityExceptionHandler(MenuActivity.this,
                            exceptionErrorText,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.error_server_request),
                            getResources().getString(R.string.error_ok));
                }
            } else if(TextUtils.isEmpty(apiResponse)) {
                String errorText = "empty_response";
                if(!MenuActivity.this.isFinishing()) {
                    new NotClosingActivityExceptionHandler(MenuActivity.this,
                            errorText,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.error_server_request),
                            getResources().getString(R.string.error_ok));
                }
            } else if(apiResponse.trim().equals("Невмозожно установить соединение с базой данных, " +
                    "приносим свои извинения.")){
                String errorText = "db_bad";
                if(!MenuActivity.this.isFinishing()) {
                    new NotClosingActivityExceptionHandler(MenuActivity.this,
                            errorText,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.error_server_request),
                            getResources().getString(R.string.error_ok));
                }
            } else {
                try {
                    JSONObject dataJsonObj = new JSONObject(apiResponse);

                    if(dataJsonObj.has("code") == true) {
                        String code = dataJsonObj.getString("code");
                        // A "301" code logs out only for these two desc values; any other 301
                        // response falls through to the field reads, which throw JSONException
                        // when the fields are absent and so end in the logout path below.
                        if(code.equals("301")) {
                            try {
                                dataJsonObj = new JSONObject(apiResponse);
                                if (dataJsonObj.has("desc") && (dataJsonObj.get("desc").equals("Authorization failed") || dataJsonObj.get("desc").equals("No parametr : user"))) {
                                    VktSession.logoutUser();
                                    Intent loginIntent = new Intent(MenuActivity.this, LoginActivity.class);
                                    // CLEAR_TOP only matters if a LoginActivity is already in the
                                    // task; this menu itself is not finished here.
                                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(loginIntent);
                                    return;
                                }

                            } catch (final JSONException e) {
                            }
                        }
                    }

                    // All four fields are required; a missing one throws JSONException and sends
                    // the user to the login screen.
                    String userName = dataJsonObj.getString("first");
                    String email = dataJsonObj.getString("email");
                    String uid = dataJsonObj.getString("uid");
                    balance = dataJsonObj.getString("balance");


                    toolbarTitle.setText(userName);
                    // The balance string is parsed as a float and shown with two decimals, e.g.
                    // "12.5" becomes "12.50"; the decimal separator follows the default locale.
                    toolbarMoney.setText(String.format("%.2f", Float.valueOf(balance)));

                    // The email is passed twice and the last argument is the fixed string "1";
                    // their roles are defined by VktSessionManager.
                    if(createSession == true) {
                        VktSession.createLoginSession(
                                userName,
                                email,
                                uid,
                                PHPSESSION,
                                email,
                                "1"
                        );
                    }

                    loadingimage.setVisibility(View.GONE);

                } catch (final JSONException e) {

                    // A parse failure is reported with its stack trace, then the session is
                    // cleared and login opened, so an unreadable user-info response always ends
                    // the session.
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String errorText = errors.toString();

                    new JSONExceptionHandler(MenuActivity.this,
                            errorText,
                            "Ошибка",
                            "Произошла ошибка при обработке данных, уведомление" +
                                    " было отправлено разработчикам, приносим извинения за доставленное неудобство",
                            "Ок");

                    VktSession.logoutUser();
                    Intent loginIntent = new Intent(MenuActivity.this, LoginActivity.class);
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(loginIntent);
                }


            }
        }
    }
}
