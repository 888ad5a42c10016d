/*
 * Shows one task from a JSON task list passed in the launching Intent, loads the task's page in a
 * WebView and lets the user have the task checked. onCreate parses the list: element 0 holds the
 * user's linked social accounts and the element at the passed index is the task. It then wires the
 * buttons, and a click on the check button hands the task to a checker class chosen by task type.
 * Login replies for Google, Facebook and the task server's handler pages come back through a
 * JavaScript bridge and a background POST request. On a success code they press the check button
 * again. javaScriptInterfaceUrlType is set before each request or page scrape and tells the POST
 * result handler which reply branch applies.
 */
package ru.dralelor.vkt3;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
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
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because onCreate passes this activity to enableAutoManage
 * as the failure listener; the callback leaves failures unhandled here.
 */
public class TaskPerforming extends AppCompatActivity
        implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code that marks a Google sign-in result; onActivityResult passes only results with
     * this code on to handleSignInResult.
     */
    private static final int RC_SIGN_IN = 9001;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Parsed task list. Index 0 carries the shared "social" object and taskInarrayId picks the
     * task being performed; tasksString is the raw text it was parsed from.
     */
    JSONArray tasksJsonArray;
    String tasksString;
    /**
     * taskInarrayId is an array index from the Intent, not the server id; wtype is the numeric
     * network code from the task and selects the network name in the cookie dialog.
     */
    int taskInarrayId, wtype;
    String wtypeName;
    ImageView taskDescriptionButton;
    WebView mWebview;
    TextView typeNameTextView;
    String typeName, taskUrl, taskText, taskId, taskPost, taskPrice;
    /**
     * Tells VktHandlerPostRequest.onPostExecute which reply to act on: "yt", "fb" or "ok". While
     * it is empty, none of those branches run.
     */
    String javaScriptInterfaceUrlType = "";
    /**
     * Page type the next processHTML call should parse. onPageFinished sets it on the UI thread,
     * and the bridge thread takes it with getAndSet(null), so each scrape is parsed at most once
     * and unexpected bridge calls are ignored.
     */
    private final AtomicReference<String> pendingHtmlType = new AtomicReference<>(null);
    String decodedUrl;
    Button checkTaskButton;
    String appId;
    Button checkTaskAppOpenButton;
    int taskType;
    dialog1 dlg1;
    /**
     * Per-network flags read as strings from the social object. A user id is read only when its
     * flag equals "true", so the other ids stay at 0 (ints) or null (twUserId).
     */
    String issetVk, issetFb, issetIn, issetYt, issetTw, issetOk;
    int vkUserId, fbUserId, ytUserId, okUserId;
    String twUserId;
    ImageButton editSettingsButton;
    ProgressBar littleProgressBar;
    VktSessionManager VktSession;
    /**
     * Session details from VktSessionManager. Its PHPSESSID entry is sent as a cookie both in the
     * background POST and for handler pages loaded in the WebView.
     */
    HashMap<String, String> user;
    private static final String PREF_NAME = "webViewUserAgentPref";
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.task_description_menu, menu);
        return true;
    }

    /**
     * Forwards to the superclass first, then routes only sign-in results to handleSignInResult;
     * any other request code is left to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the selection; unknown ids fall through to the
        // superclass so system items still work.
        switch (item.getItemId()) {
            case R.id.action_logout:
                // Logout closes this screen and clears the local session, then signs out of
                // Google. The login screen is opened only in the sign-out callback, after Google
                // has reported its result.
                finish();
                VktSession.logoutUser();
                Auth.GoogleSignInApi.signOut(mGoogleApiClient)
                        .setResultCallback(
                                new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(Status status) {
                                        Intent logoutIntent = new Intent(TaskPerforming.this, LoginActivity.class);
                                        // NEW_TASK together with CLEAR_TASK drops every activity
                                        // of the current task, so Back cannot return to screens of
                                        // the logged-out user.
                                        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        TaskPerforming.this.startActivity(logoutIntent);
                                    }
                                });
                return true;
            case R.id.action_use_rules:
                Intent useRulesIntent = new Intent(this, UseRules.class);
                startActivity(useRulesIntent);
                return true;
            case R.id.action_about_programm:
                Intent aboutProgrammIntent = new Intent(this, AboutProgramm.class);
                startActivity(aboutProgrammIntent);
                return true;
            case R.id.action_contacts:
                Intent contactsIntent = new Intent(this, Contacts.class);
                startActivity(contactsIntent);
                return true;
            case R.id.action_main_menu:
                Intent main_menu_intent = new Intent(this, MenuActivity.class);
                startActivity(main_menu_intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_performing);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.task_performing_toolbar);
        setSupportActionBar(myToolbar);
        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }
        // Build a GoogleApiClient with access to the Google Sign-In API
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();
        // checkLogin runs before the user details are read, so the session check happens before
        // PHPSESSID is taken for later requests.
        VktSession = new VktSessionManager(getApplicationContext());
        VktSession.checkLogin();
        user = VktSession.getUserDetails();
        Intent taskIntent = getIntent();
        // The "taskId" extra is an index into tasks_info_string and defaults to 0 when absent; the
        // server's own task id is read later from the task object into taskId.
        taskInarrayId = taskIntent.getIntExtra("taskId", 0);
        typeName = taskIntent.getStringExtra("typeName");
        typeNameTextView = (TextView) findViewById(R.id.vkt_taskperforming_typename);
        typeNameTextView.setText(typeName);
        mWebview = (WebView) findViewById(R.id.task_performance_webview);
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // The screen width is turned into dp so that 135 dp of fixed toolbar space can be taken
        // off, then turned back into pixels for the title width. Example: 1080 px at density 3 is
        // 360 dp, minus 135 leaves 225 dp, which sets 675 px.
        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        typeNameTextView.getLayoutParams().width=(int)((dpWidth-135) * density);
        tasksString = taskIntent.getStringExtra("tasks_info_string");
        try {
            // Malformed JSON or a missing key jumps to the catch below. That skips the WebView
            // setup, so no page is loaded.
            tasksJsonArray = new JSONArray(tasksString);
            // The task itself comes from the passed index, while the linked-account data always
            // comes from element 0 of the same array.
            JSONObject taskObj = tasksJsonArray.getJSONObject(taskInarrayId);
            JSONObject stuffObj = tasksJsonArray.getJSONObject(0);
            JSONObject socialObj = stuffObj.getJSONObject("social");
            issetVk = socialObj.getString("vk");
            issetFb = socialObj.getString("fb");
            issetIn = socialObj.getString("in");
            issetYt = socialObj.getString("yt");
            issetTw = socialObj.getString("tw");
            issetOk = socialObj.getString("ok");
            if (issetVk.equals("true")) {
                vkUserId = socialObj.getInt("vk_id");
            }
            if (issetFb.equals("true")) {
                fbUserId = socialObj.getInt("fb_id");
            }
            if (issetTw.equals("true")) {
                twUserId = socialObj.getString("tw_id");
            }
            if (issetIn.equals("true")) {

            }
            if (issetYt.equals("true")) {
                ytUserId = socialObj.getInt("yt_id");
            }
            if (issetOk.equals("true")) {
                okUserId = socialObj.getInt("ok_id");
            }
            // Task fields are read as strings. type and wtype are parsed to int because both are
            // used in switch statements.
            taskUrl=taskObj.getString("url");
            // post не берётся из данных задания, а задаётся фиксированно
            taskPost="123";
            wtype = Integer.parseInt(taskObj.getString("wtype"));
            taskType=Integer.parseInt(taskObj.getString("type"));
            taskId=taskObj.getString("id");
            taskPrice=taskObj.getString("price");
            taskText = taskObj.getString("text");
            // JavaScript must be enabled for the javascript: URLs in HelloWebViewClient to run and
            // reach the bridge.
            WebSettings settings = mWebview.getSettings();
            settings.setJavaScriptEnabled(true);
            // Registers the bridge under the name HTMLOUT. The injected scripts call
            // window.HTMLOUT.processHTML to pass the page HTML to PageLoadListener.
            mWebview.addJavascriptInterface(new PageLoadListener(), "HTMLOUT");
            settings.setBuiltInZoomControls(true);
            // The client must be installed before loadUrl so the first page load already gets the
            // handler-URL cookie and scrape logic.
            mWebview.setWebViewClient(new HelloWebViewClient());
            mWebview.loadUrl("https://" + taskUrl);
        }
        catch(JSONException e) {
            // The stack trace is written to a string and handed to JSONExceptionHandler together
            // with the user-facing title, message and button text.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String error_text = errors.toString();
            new JSONExceptionHandler(this, error_text, "Ошибка", "Произошла ошибка при обработке данных, уведомление было отправлено разработчикам, приносим извинения за доставленное неудобство", "Ок");
        }
        taskDescriptionButton=(ImageView) findViewById(R.id.vkt_campdescription_backbutton);
        littleProgressBar=(ProgressBar) findViewById(R.id.little_progressbar);
        // The back image simply finishes this activity, returning to whatever screen started it.
        taskDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskPerforming.this.finish();
            }
        });
        final float scale = this.getResources().getDisplayMetrics().density;
        editSettingsButton=(ImageButton) findViewById(R.id.task_performing_webview_settings_button);
        // Builds a warning that names the task's network, then hands the WebView, wtype and dialog
        // strings to CookieCleaner. The created object is not kept.
        editSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes 5 and 7 share one name. Any other wtype leaves wtypeName unchanged, which
                // is null before the first match.
                switch (wtype) {
                    case 1:
                        wtypeName=getResources().getString(R.string.vkontake);
                        break;
                    case 2:
                        wtypeName=getResources().getString(R.string.facebook);
                        break;
                    case 3:
                        wtypeName=getResources().getString(R.string.twitter);
                        break;
                    case 4:
                        wtypeName=getResources().getString(R.string.instagram);
                        break;
                    case 5:
                    case 7:
                        wtypeName=getResources().getString(R.string.youtube_google_plus);
                        break;
                    case 8:
                        wtypeName=getResources().getString(R.string.odnoklassniki);
                        break;
                }
                String dialogText="Внимание, сейчас будет произведено удаление cookie социальной сети "+wtypeName+". При этом вы будете вылогинены из данной социальной сети. Продолжить?";
                CookieCleaner cookiecleaner=new CookieCleaner(mWebview, TaskPerforming.this, wtype, "", getResources().getString(R.string.attention), dialogText, getResources().getString(R.string.error_cancell), getResources().getString(R.string.error_ok));
            }
        });
        checkTaskButton=(Button) findViewById(R.id.task_performing_check_task);
        Drawable checkTasktButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.task_performing_arrow_right, null);
        // Icon size is 16 by 22 dp. Adding 0.5 before the int cast rounds to the nearest pixel: at
        // density 3 that is 48.5 and 66.5, giving 48 by 66 px.
        checkTasktButtonImg.setBounds(0,0,(int) (16*scale+0.5f),(int) (22*scale+0.5f));
        checkTaskButton.setCompoundDrawables(null, null, checkTasktButtonImg, null);
        checkTaskAppOpenButton=(Button) findViewById(R.id.task_performing_check_app_open);
        Drawable checkTaskAppOpentButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.task_performing_arrow_right, null);
        checkTaskAppOpentButtonImg.setBounds(0,0,(int) (16*scale+0.5f),(int) (22*scale+0.5f));
        checkTaskAppOpenButton.setCompoundDrawables(null, null, checkTaskAppOpentButtonImg, null);
        // Type 39 swaps in the app-open button until a launch of the app has been recorded in
        // appsInstalledPref under "appInstalledUrl" plus the task URL.
        if (taskType==39) {
            SharedPreferences sPref = getSharedPreferences("appsInstalledPref",MODE_PRIVATE);
            boolean isAppInstalled = sPref.getBoolean("appInstalledUrl"+taskUrl, false);
            if (!isAppInstalled) {
                checkTaskAppOpenButton.setVisibility(View.VISIBLE);
                checkTaskButton.setVisibility(View.GONE);
            }
        }
        dlg1 = new dialog1();
        checkTaskAppOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PackageManager pm = getPackageManager();
                try {
                    // The task URL is URL-decoded and its "id" query parameter is taken as the
                    // package name. The JVM always supports UTF-8, so the catch is not expected to
                    // run.
                    String decodedUrl = URLDecoder.decode(taskUrl,"UTF-8");
                    Uri uri = Uri.parse(decodedUrl);
                    appId=uri.getQueryParameter("id");
                } catch (UnsupportedEncodingException ex) {
                    throw new AssertionError("UTF-8 is unknown");
                }
                // Looks for an installed package whose name matches exactly. A match counts only
                // if the package also has a launch intent; otherwise the loop moves on and ends at
                // the error dialog.
                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                for (ApplicationInfo packageInfo : packages) {
                    if (packageInfo.packageName.equals(appId)) {
                        Intent appOpenIntent = getPackageManager().getLaunchIntentForPackage(appId);
                        if (appOpenIntent!=null) {
                            // The launch is recorded before the app starts, so a later visit to
                            // this task shows the check button at once. The buttons are then
                            // swapped and the method returns.
                            SharedPreferences.Editor ed;
                            SharedPreferences sPref2 = getSharedPreferences("appsInstalledPref",MODE_PRIVATE);
                            ed = sPref2.edit();
                            ed.putBoolean("appInstalledUrl"+taskUrl, true);
                            ed.apply();
                            startActivity(appOpenIntent);
                            checkTaskAppOpenButton.setVisibility(View.GONE);
                            checkTaskButton.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                }
                // Reached when no installed package matches, or none of the matches can be
                // launched.
                final AlertDialog.Builder builder = new AlertDialog.Builder(TaskPerforming.this);
                builder.setTitle("Произошла ошибка")
                        .setIcon(R.drawable.customdialog_error_icon)
                        .setMessage(getResources().getString(R.string.task_performing_app_not_installed))
                        .setCancelable(true)
                        .setPositiveButton("Ок",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog,
                                                        final int id) {
                                        dialog.cancel();
                                    }
                                });
                final AlertDialog alert = builder.create();
                alert.show();
                // The button is recoloured only after show(), because AlertDialog.getButton
                // returns null until the dialog has been shown.
                Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                bp.setTextColor(ContextCompat.getColor(TaskPerforming.this, R.color.vkt_dialog_buttons_colors));
            }
        });
        checkTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the checker by task type. Each checker is constructed and not stored, and
                // a type not listed here makes the click do nothing.
                switch (taskType) {
                    case 1: case 2: case 3: case 4: case 7:
                    case 8: case 13: case 17: case 54: {
                        // Only the VK checker receives the post value and vkUserId. The Twitter
                        // checker gets twUserId, and several others get the WebView instead of a
                        // user id.
                        new CheckVkTask(TaskPerforming.this, taskUrl, taskText, taskType, vkUserId, taskId, taskPost, taskPrice);
                        break;
                    }
                    case 9: case 20: case 21: case 26: case 40: {
                        new CheckFbTask(TaskPerforming.this, taskUrl, taskType, taskId, taskPrice, mWebview);
                        break;
                    }
                    case 10: case 12: case 41: {
                        new CheckTwitterTask(TaskPerforming.this, taskUrl, taskType, twUserId, taskId, taskPrice, mWebview);
                        break;
                    }
                    case 18: case 19: {
                        new CheckInstagramTask(TaskPerforming.this, taskUrl, taskType, taskId, taskPrice);
                        break;
                    }
                    case 22: case 23: case 24: case 25:
                    case 44: case 45: {
                        new CheckYoutubeTask(TaskPerforming.this, taskUrl, taskType, taskId, taskPrice, mWebview);
                        break;
                    }
                    case 35: case 36: case 37: case 38:
                    // Type 39 also goes to CheckGpTask, but for that type this button is visible
                    // only after the app has been launched once.
                    case 39: {
                        new CheckGpTask(TaskPerforming.this, taskUrl, taskType, taskId, taskPrice, mWebview);
                        break;
                    }
                    case 50: case 51: case 52: case 53: {
                        new CheckOkTask(TaskPerforming.this, taskId, taskPrice);
                        break;
                    }
                }
            }
        });
    }
    /**
     * Returns the same WebView that the checkers receive and that CookieCleaner works on.
     */
    public WebView getWebview() {
        return mWebview;
    }
    /**
     * On success, sends the account's server auth code to the YouTube handler. A failed or null
     * result hides the spinner and shows the sign-in error, unless the activity is already
     * finishing.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result != null) {
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();

                // bringToFront keeps the spinner above the WebView while the request runs.
                littleProgressBar.bringToFront();
                littleProgressBar.setVisibility(View.VISIBLE);
                // Set before execute, so onPostExecute, which runs later on the UI thread, takes
                // the "yt" branch.
                javaScriptInterfaceUrlType="yt";
                String apiUrl="https://tasks.example/app_handlers/handle_yt.php";
                String urlParameters="code="+acct.getServerAuthCode();
                new VktHandlerPostRequest().execute(apiUrl, urlParameters);

            } else {
                // isFinishing avoids building a dialog for an activity that is closing.
                if (!TaskPerforming.this.isFinishing()) {
                    littleProgressBar.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(TaskPerforming.this);
                    builder.setTitle(getResources().getString(R.string.task_performing_error_occured)).setIcon(R.drawable.customdialog_error_icon).setMessage(getResources().getString(R.string.task_performing_gp_login_error)).setCancelable(true).setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    bp.setTextColor(ContextCompat.getColor(TaskPerforming.this, R.color.vkt_dialog_buttons_colors));
                }
            }
        } else {
            if (!TaskPerforming.this.isFinishing()) {
                littleProgressBar.setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(TaskPerforming.this);
                builder.setTitle(getResources().getString(R.string.task_performing_error_occured)).setIcon(R.drawable.customdialog_error_icon).setMessage(getResources().getString(R.string.task_performing_gp_login_error)).setCancelable(true).setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                bp.setTextColor(ContextCompat.getColor(TaskPerforming.this, R.color.vkt_dialog_buttons_colors));
            }
        }
    }
    /**
     * Posts params[1] as a form body to params[0] off the UI thread, sending the session cookie
     * plus youtube_expired=1. Failures are stored rather than thrown, so onPostExecute can report
     * them on the UI thread.
     */
    private class VktHandlerPostRequest extends AsyncTask<String, Void, String> {
        /**
         * Set on 404, 500, a null stream, an empty body or any exception. Whenever it is set, the
         * returned message is null.
         */
        private Exception exceptionToBeThrown;
        @Override
        protected String doInBackground(String... params) {
            String resultMessage=null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(params[0]);
                String postData = params[1];
                urlConnection = (HttpURLConnection) url.openConnection();
                // The body is encoded once so Content-Length counts bytes, not characters.
                // Example: an ASCII body of 10 characters is 10 bytes, while each Cyrillic letter
                // takes 2 bytes in UTF-8.
                byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postDataBytes.length;
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                String PHPSESSID_PART="PHPSESSID="+user.get("PHPSESSID");
                String youtube_expired_part="youtube_expired=1";
                // Both cookies go in one Cookie header, separated by "; ", e.g. "PHPSESSID=<id>;
                // youtube_expired=1".
                String sessionTrueCookieString=PHPSESSID_PART+"; "+youtube_expired_part;
                urlConnection.setRequestProperty("Cookie", sessionTrueCookieString);
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                // try-with-resources closes the output stream once the body is written, before the
                // response code is read.
                try(DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream())) {
                    wr.write( postDataBytes );
                }
                urlConnection.connect();
                int HttpResult = urlConnection.getResponseCode();
                // Only 404 and 500 are caught by code here. For other error statuses
                // getInputStream throws, and the outer catch records that exception.
                if (HttpResult == HttpURLConnection.HTTP_NOT_FOUND ||
                        HttpResult == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    this.exceptionToBeThrown = new MyNewException();
                } else {
                    InputStream inputStream = urlConnection.getInputStream();
                    // Read the input stream into a String
                    StringBuffer buffer = new StringBuffer();
                    if (inputStream == null) {
                        this.exceptionToBeThrown = new MyNewException();
                    } else {
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Each line gets a newline appended back, so a body with any line ends
                            // in "\n". onPostExecute trims the text before comparing it with the
                            // database error message.
                            buffer.append(line + "\n");
                        }
                        if (buffer.length() == 0) {
                            this.exceptionToBeThrown = new MyNewException();
                        } else {
                            // Конец запроса к API
                            resultMessage = buffer.toString();
                        }
                    }

                }
            } catch (Exception e) {
                // Every exception, including a malformed URL or an I/O failure, is kept for
                // onPostExecute, which reports them all with the same "500" error text.
                this.exceptionToBeThrown = e;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // Reader close errors are ignored, because the result has already been read or the
                // failure already recorded.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }
            return resultMessage;
        }
        @Override
        protected void onPostExecute(String dralelorResponseString) {
            super.onPostExecute(dralelorResponseString);
            if (exceptionToBeThrown!=null) {
                String errorText = "500";
                new JSONExceptionHandler(TaskPerforming.this, errorText, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            }
            else {
                // A null exception means doInBackground assigned the response text, so equals is
                // never called on null here.
                if (dralelorResponseString.equals("")) {
                    String errorText = "empty_response";
                    new JSONExceptionHandler(TaskPerforming.this, errorText, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }
                else {
                    if (dralelorResponseString.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                        String errorText = "db_bad";
                        new JSONExceptionHandler(TaskPerforming.this, errorText, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                    }
                    else {
                        try {
                            JSONObject res = new JSONObject( dralelorResponseString );
                            // For "yt", code 200 presses the check button to run the task check;
                            // code 305 shows the server's "desc" text in a dialog. Any other code
                            // does nothing.
                            if (javaScriptInterfaceUrlType.equals("yt")) {
                                if (res.has("code") && res.getString("code").equals("200")) {
                                    // если логин в гугле прошёл ок, выполняем проверку задания
                                    checkTaskButton.performClick();
                                }
                                else if (res.has("code") && res.getString("code").equals("305")) {
                                    if (!TaskPerforming.this.isFinishing()) {
                                        littleProgressBar.setVisibility(View.GONE);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(TaskPerforming.this);
                                        builder.setTitle("Произошла ошибка").setIcon(R.drawable.customdialog_error_icon).setMessage(res.getString("desc")).setCancelable(true).setPositiveButton("Ок",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog,
                                                                        final int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                        Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                        bp.setTextColor(ContextCompat.getColor(TaskPerforming.this, R.color.vkt_dialog_buttons_colors));
                                    }
                                }
                            }
                            // For "fb", code 200 reloads the task page so it reflects the new
                            // login, then runs the check.
                            if (javaScriptInterfaceUrlType.equals("fb") && res.has("code") && res.getString("code").equals("200")) {
                                // если логин в фб прошёл ок, выполняем проверку задания
                                mWebview.loadUrl("https://" + taskUrl);
                                checkTaskButton.performClick();
                            }
                            // For "ok", code 200 replaces this screen with Profile, passing wtype
                            // "8" as a string extra.
                            if (javaScriptInterfaceUrlType.equals("ok") && res.has("code") && res.getString("code").equals("200")) {
                                // если логин в ок прошёл ок, перезагружаем страничку профиля
                                finish();
                                Intent profile_intent = new Intent(TaskPerforming.this, Profile.class);
                                profile_intent.putExtra("wtype", "8");
                                startActivity(profile_intent);
                            }
                        } catch( JSONException e) {
                            // A reply that is not valid JSON lands here, and its stack trace is
                            // sent to JSONExceptionHandler.
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            String error_text = errors.toString();
                            new JSONExceptionHandler(TaskPerforming.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                        }
                    }
                }
            }
        }
    }
    private class PageLoadListener {
        @JavascriptInterface
        public void processHTML(String html) {
            // Reading and clearing the pending type in one step ties each call to one
            // page-finished event. A call with no pending type, or with null html, returns early.
            String htmlType = pendingHtmlType.getAndSet(null);
            if (htmlType == null || html == null) {
                return;
            }
            if(htmlType.equals("fb")) {
                // Collects every token = '...' value but sends only the first to update_fb.
                // Example: HTML containing token = 'abc' posts token=abc.
                Pattern pattern = Pattern.compile("token = '(.*?)'");
                Matcher matcher = pattern.matcher(html);
                List<String> listMatches = new ArrayList<>();
                while (matcher.find()) {
                    listMatches.add(matcher.group(1));
                }
                if (listMatches.size() != 0) {
                    // нашли токен, отправляем запрос
                    String token = listMatches.get(0);
                    String apiUrl="https://tasks.example/app_handlers/update_fb.php";
                    String urlParameters="token="+token;
                    new VktHandlerPostRequest().execute(apiUrl, urlParameters);
                }
            }
            if(htmlType.equals("yt")) {
                // The lazy match keeps only the first brace-delimited span. Example:
                // "<pre>{"code":"200","expires":5}</pre>" yields {"code":"200","expires":5}.
                Pattern pattern = Pattern.compile("(\\{.*?\\})");
                Matcher matcher = pattern.matcher(html);
                List<String> listMatches = new ArrayList<>();
                while (matcher.find()) {
                    listMatches.add(matcher.group(1));
                }
                if (listMatches.size() != 0) {
                    // Получаем JSON строку с ответом от сервера, проверяем всё ли ОК
                    String json = listMatches.get(0);
                    try {
                        JSONObject response = new JSONObject(json);
                        // Goes on only when show_error_desc is absent or not "1", the code is
                        // "200" and expires is present; any other reply is silently ignored.
                        if (!response.has("show_error_desc") || !(response.getString("show_error_desc").equals("1"))) {
                            if (response.has("code") && (response.getString("code").equals("200"))) {
                                if (response.has("expires")) {
                                    Date expdate = new Date();
                                    // expires comes in seconds and Date takes milliseconds, hence
                                    // the factor of 1000. Example: 5 becomes 5000 ms after the
                                    // epoch.
                                    expdate.setTime(response.getLong("expires") * 1000);
                                    // US locale and GMT keep the day names, month names and zone
                                    // in cookie style whatever the device settings are.
                                    DateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
                                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    String cookieExpire = "expires=" + df.format(expdate);

                                    CookieManager cookieManager = CookieManager.getInstance();
                                    String cookieString = " youtube_expired=1;" + cookieExpire;
                                    cookieManager.setCookie(".service.example", cookieString);
                                    cookieManager.getCookie(".tasks.example");
                                    // performClick touches views, so it is posted from this bridge
                                    // thread to the UI thread.
                                    TaskPerforming.this.runOnUiThread (new Runnable() {
                                        @Override
                                        public void run() {
                                            checkTaskButton.performClick();
                                        }
                                    });
                                }
                            }
                        }
                    } catch( JSONException e) {
                        new JSONExceptionHandler(TaskPerforming.this, e.toString(), getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                    }
                }
            }
        }
    }
    /**
     * Watches page loads. Task-server handler pages are followed by a return to the task page,
     * with a scrape first for handle_yt. The Facebook code callback page is scraped for a token,
     * and handler URLs get the session cookie before loading.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Every handler page finishes with a reload of the task URL. For handle_yt the scrape
            // script is issued first.
            if (url.startsWith("https://tasks.example/app_handlers/")) {
                if (url.startsWith("https://tasks.example/app_handlers/handle_yt")) {
                    javaScriptInterfaceUrlType="yt";
                    // pendingHtmlType is set before the javascript: URL is loaded, so processHTML
                    // finds the type when the bridge call arrives.
                    pendingHtmlType.set("yt");
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
                view.loadUrl("https://"+taskUrl);
            }
            if (url.startsWith("https://ulogin.ru/auth.php?name=facebook&code=")) {
                // With "fb" set here, the later update_fb reply takes the reload-and-check branch
                // in onPostExecute.
                javaScriptInterfaceUrlType="fb";
                pendingHtmlType.set("fb");
                // facebook auth
                view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("https://tasks.example/app_handlers/")) {
                CookieManager cookieManager = CookieManager.getInstance();
                String PHPSESSID_PART="PHPSESSID="+user.get("PHPSESSID");
                cookieManager.setCookie(".tasks.example", PHPSESSID_PART);
            }
            return false;
        }
        /**
         * Android N and later call this request-based overload instead of the string one. It
         * applies the same cookie rule, so both paths behave alike.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            String url = request.getUrl().toString();
            if (url.startsWith("https://tasks.example/app_handlers/")) {
                CookieManager cookieManager = CookieManager.getInstance();
                String PHPSESSID_PART="PHPSESSID="+user.get("PHPSESSID");
                cookieManager.setCookie(".tasks.example", PHPSESSID_PART);
            }
            return false;
        }
    }
}
