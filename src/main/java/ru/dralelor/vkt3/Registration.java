/*
 * Runs an account registration screen that first fetches captcha images, shows them in a fragment,
 * checks the form locally and then posts the registration to the server. onCreate reads the
 * launching intent, including an optional "continue registration" payload whose name, token and
 * handler query parameters are kept in fields. It starts CapchaInit, which adds or replaces the
 * captcha fragment. The register button only proceeds once that fragment is visible, and it runs
 * VktReg on a background thread. A successful reply stores a login session, sets a WebView cookie
 * and a tips flag, then either opens MenuActivity directly or first runs VktUpdateHandlers against
 * the handler endpoint. The session id in PHPSession is sent as a cookie by all three tasks.
 */
package ru.dralelor.vkt3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Registration extends AppCompatActivity {
    /**
     * Session id taken from the "PHPsession" intent extra, or "" when the extra is absent. VktReg
     * and VktUpdateHandlers always send it as the PHPSESSID cookie. CapchaInit sends it only when
     * it is non-empty. It is also handed to the captcha fragment and stored in the login session.
     */
    String PHPSession = "";
    boolean isRegContinued = false;
    /**
     * Filled from the "name" query parameter of the continue-registration payload and shown in the
     * continue layout; it stays "" when continue_registration is false.
     */
    String continueRegistrationUserName = "";
    /**
     * Filled from the "handler" query parameter. Non-empty makes a successful registration go
     * through VktUpdateHandlers instead of straight to MenuActivity.
     */
    String continueRegistrationHandler = "";
    /**
     * Filled from the "token" query parameter and appended as is to the handler URL.
     */
    String continueRegistrationToken = "";
    /**
     * Set from the "uid" field of a code-200 registration reply and passed to createLoginSession.
     */
    String vktUid = "";
    LinearLayout continueRegistrationLayout;
    TextView continueRegistrationUserNameTextView;
    Handler handler;
    Runnable myRunnable;
    /**
     * Kept so CapchaInit can tell a first creation (null) from a recreation, which decides between
     * adding and replacing the captcha fragment.
     */
    Bundle globalSavedInstanceState;
    TextView regVktPolicy;
    LinearLayout reflinkLayout;

    /**
     * Starts at 0 and becomes 1 once the refresh button is pressed. A value of 1 makes CapchaInit
     * replace the fragment instead of adding a new one on top.
     */
    int captchaUpdate = 0;
    /**
     * Holds the raw referral text until the click handler reduces it to its first run of digits.
     * VktReg reads it on the background thread and sends it as a ref cookie when non-empty.
     */
    String RAWRegistrationRefLink = "";
    // OS region
    VktSessionManager VktSession;
    /**
     * User details from the session manager. They are read at creation and re-read after a
     * successful registration so the cookie uses the stored PHPSESSID.
     */
    HashMap<String, String> user;
    /**
     * Whether the session manager already had a session when the screen was created.
     */
    boolean isSessionSet;
    // OS_region ends

    ImageView backButton;
    /**
     * Spinner shown while the registration request runs. Both request tasks hide it in
     * onPostExecute.
     */
    ProgressBar littleProgressBar;

    EditText regEmailSource;
    /**
     * Email as typed at click time. It is kept in a field because onPostExecute later uses it as
     * user name, email and login for the new session.
     */
    String regEmail;
    EditText regPasswordSource;
    /**
     * Password as typed at click time, kept for the session created after a code-200 reply.
     */
    String regPassword;
    EditText regConfirmPasswordSource;

    EditText registrationReflinkEdittext;
    String regConfirmPassword;
    TextView regErrorText, openReflinkBlock;
    LinearLayout regErrorBlock;
    CheckBox rulesChecked;
    ScrollView scrollView;
    Button regButton, refreshCaptcha;
    /**
     * Task of the most recent registration request. Each accepted click creates a new one, since
     * an AsyncTask can execute only once.
     */
    private VktReg regAsyncTask;

    // CAPTCHA STUFF START
    MyRecyclerViewAdapter capchaAdapter;
    /**
     * Current year taken at click time and sent as the js_on form value.
     */
    int currentYear;
    String[] capchaPositionsArray = {"0", "1", "2", "3"};
    // CAPTCHA STUFF ENDS,
    String versionName = "no";
    int versionCode = -1;

    /**
     * Inflates the same menu resource as the login screen and returns true so the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    ArrayList capchaPositions = new ArrayList<>();

    /**
     * Three menu items each open an information screen and report the event as handled. Any other
     * item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_about_programm:
                Intent aboutProgrammIntent = new Intent(this, AboutProgramm.class);
                startActivity(aboutProgrammIntent);
                result = true;
                break;
            case R.id.action_contacts:
                Intent contactsIntent = new Intent(this, Contacts.class);
                startActivity(contactsIntent);
                result = true;
                break;
            case R.id.action_use_rules:
                Intent useRulesIntent = new Intent(this, UseRules.class);
                startActivity(useRulesIntent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Everything is wired here in one pass: the session state is read, the intent is parsed,
     * captcha loading is started, and every view and click listener is bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // OS region
        // VKTSESSION CONTROLLER
        VktSession = new VktSessionManager(getApplicationContext());
        // The session manager is built on the application context, and user details are read
        // before super.onCreate.
        user = VktSession.getUserDetails();
        isSessionSet = VktSession.isSessionSet();

        // OS_region ends
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, otherwise those calls find
        // nothing.
        setContentView(R.layout.activity_registration);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.reg_toolbar);

        setSupportActionBar(myToolbar);
        // Status bar colouring needs API 21 (Lollipop); older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }


        Intent receivedIntent = getIntent();
        // A missing extra gives null, which is turned into "" so later equals checks and cookie
        // concatenation work. For example, CapchaInit then omits the cookie entirely.
        PHPSession = receivedIntent.getStringExtra("PHPsession");

        if (PHPSession == null) {
            PHPSession = "";
        }

        // Defaults to false, so the continue layout stays hidden unless the launcher asks for it.
        boolean continue_registration = receivedIntent.getBooleanExtra("continue_registration", false);


        // continue reg handling
        if (continue_registration) {

            continueRegistrationLayout = (LinearLayout) findViewById(R.id.registration_continue_reg_layout);
            continueRegistrationUserNameTextView = (TextView) findViewById(R.id.continue_registration_user_name);
            String continue_registration_data = receivedIntent.getStringExtra("continue_registration_data");
            String decodedUrl;

            try {
                // The payload arrives URL-encoded, so it is decoded once before Uri.parse reads
                // its query. For example, "%3Fname%3DA%26handler%3Dh" decodes to
                // "?name=A&handler=h", which gives name "A" and handler "h", while
                // getQueryParameter returns null for the absent token.
                decodedUrl = URLDecoder.decode(continue_registration_data, "UTF-8");
                Uri uri = Uri.parse(decodedUrl);
                continueRegistrationUserName = uri.getQueryParameter("name");
                continueRegistrationToken = uri.getQueryParameter("token");
                continueRegistrationHandler = uri.getQueryParameter("handler");
            } catch (UnsupportedEncodingException err) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run and is reported as an assertion.
                throw new AssertionError("UTF-8 is unknown");
            }

            continueRegistrationUserNameTextView.setText(continueRegistrationUserName);
            continueRegistrationLayout.setVisibility(View.VISIBLE);

        }
        // Saved before CapchaInit runs, because its onPostExecute reads the field.
        globalSavedInstanceState = savedInstanceState;
        // The captcha is requested on every creation, including recreation after rotation. The
        // saved-state field then makes the result replace the fragment that the system restored.
        new CapchaInit().execute("https://app.example/api/all.php?action=get_images");


        // VERSION CODE/ VERSION NAME
        try {
            // Looks up this app's own package to get the version name and code; a failure only
            // prints the stack trace.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        littleProgressBar = (ProgressBar) findViewById(R.id.little_progressbar);
        // A MULTIPLY colour filter tints the indeterminate spinner with the app's progress colour.
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);

        regErrorText = (TextView) findViewById(R.id.reg_error_text);
        openReflinkBlock = (TextView) findViewById(R.id.open_reflink_block);
        reflinkLayout = (LinearLayout) findViewById(R.id.reflink_block);
        registrationReflinkEdittext = (EditText) findViewById(R.id.registration_reflink);
        // Tapping the link only reveals the referral block; nothing here hides it again.
        openReflinkBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reflinkLayout.setVisibility(View.VISIBLE);
            }
        });
        regVktPolicy = (TextView) findViewById(R.id.reg_vkt_policy);
        regVktPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent aboutProgrammIntent = new Intent(Registration.this, AboutProgramm.class);
                startActivity(aboutProgrammIntent);
            }
        });
        regErrorBlock = (LinearLayout) findViewById(R.id.reg_error_block);
        rulesChecked = (CheckBox) findViewById(R.id.reg_rules_checkbox);
        scrollView = (ScrollView) findViewById(R.id.reg_scroll);
        // captcha button scaling
        float scale = getResources().getDisplayMetrics().density;
        // The refresh icon is sized as 23 density-independent pixels. For example, density 2.0
        // gives (int)(46 + 0.5) = 46 pixels and density 1.5 gives (int)(34.5 + 0.5) = 35.
        refreshCaptcha = (Button) findViewById(R.id.refresh_captcha_button);

        // refresh button

        Drawable refreshListButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.list_refresh_tasks_drawable, null);
        refreshListButtonImg.setBounds(0, 0, (int) (23 * scale + 0.5f), (int) (23 * scale + 0.5f));
        // setCompoundDrawables needs explicit bounds, which is why setBounds is called first.
        refreshCaptcha.setCompoundDrawables(refreshListButtonImg, null, null, null);

        refreshCaptcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before the task starts so its onPostExecute takes the replace
                // branch.
                captchaUpdate = 1;
                new CapchaInit().execute("https://app.example/api/all.php?action=get_images");
            }

        });

        backButton = (ImageView) findViewById(R.id.vkt_reg_backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only this screen, returning to whatever launched it.
                finish();
            }

        });

        regButton = (Button) findViewById(R.id.registration_button);
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whatever fragment is visible first is cast to the captcha fragment. It is null
                // until CapchaInit has committed it, and in that case an error dialog is shown
                // instead of registering.
                CaptchaViewFragment captchaFragmentObject = (CaptchaViewFragment) getVisibleFragment();
                if (captchaFragmentObject == null) {
                    new NotClosingActivityExceptionHandler(Registration.this, "", getResources().getString(R.string.error), getResources().getString(R.string.registration_cats_fragment_null_error), getResources().getString(R.string.error_ok));

                } else if (!isNetworkAvailable()) {
                    // NO INTERNET CONNECTION FOUND
                    new NotClosingActivityExceptionHandler(Registration.this, "", getResources().getString(R.string.error), getResources().getString(R.string.error_not_connection), getResources().getString(R.string.error_ok));

                } else {
                    // proceed with registration

                    Calendar now = Calendar.getInstance();
                    // Year and zone are taken at click time, so each request carries the values
                    // current at that moment.
                    currentYear = now.get(Calendar.YEAR);
                    // Both Calendar offsets are in milliseconds. For example, a zone of UTC+3 with
                    // no daylight saving gives 10800000 + 0 = 10800000.
                    int timeZoneOffset = now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET);


                    // The fields are looked up on every click; only their text values are kept for
                    // later.
                    regEmailSource = (EditText) findViewById(R.id.registration_email);
                    regEmail = regEmailSource.getText().toString();
                    regPasswordSource = (EditText) findViewById(R.id.registration_password);
                    regPassword = regPasswordSource.getText().toString();
                    regConfirmPasswordSource = (EditText) findViewById(R.id.registration_confirm_password);
                    regConfirmPassword = regConfirmPasswordSource.getText().toString();

                    // Read on every click, so clearing the field also clears the referral.
                    RAWRegistrationRefLink = registrationReflinkEdittext.getText().toString();
                    // take the first number found in the raw referral input

                    Pattern p = Pattern.compile("(\\d+)");
                    // Each digit run is collected, and only the first one is used. For example,
                    // "site/ref123?x=45" becomes "123". Text with no digits, including an empty
                    // field, is kept unchanged.
                    Matcher m = p.matcher(RAWRegistrationRefLink);
                    List<String> listMatches = new ArrayList<String>();
                    while (m.find()) listMatches.add(m.group(1));
                    if (listMatches.size() != 0) {
                        RAWRegistrationRefLink = listMatches.get(0);
                    }

                    // Checks run in order (agreement box, password length, confirmation match),
                    // and only the first failing check's message is shown.
                    if (!rulesChecked.isChecked()) {
                        //show check agreements error
                        regErrorText.setText(getResources().getString(R.string.registration_havnt_checked_agreement));
                        regErrorBlock.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the error block has been laid out;
                        // otherwise the view could scroll to the old bottom.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });

                    } else if (regPassword.length() < 6) {
                        // show password lenght error
                        regErrorText.setText(getResources().getString(R.string.registration_password_short));
                        // The minimum password length is 6 characters: a 5-character password
                        // stops here and a 6-character one passes.
                        regErrorBlock.setVisibility(View.VISIBLE);
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });

                    } else if (!regPassword.equals(regConfirmPassword)) {
                        // show passwords dont match error
                        regErrorText.setText(getResources().getString(R.string.registration_passwords_dont_match));
                        // Comparison is exact and case-sensitive, with no trimming.
                        regErrorBlock.setVisibility(View.VISIBLE);

                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    } else {
                        // proceed with registration request

                        String apiUrl = "https://app.example/api/all.php";

                        // Cats send

                        int[] returned_array = captchaFragmentObject.getCaptchaArray();

                        // Form-encode the credentials so characters like '&' or '+' stay inside their values
                        String encodedEmail = regEmail;
                        // Raw values remain as a fallback if encoding throws. For example, "a+b&c"
                        // is encoded as "a%2Bb%26c".
                        String encodedPassword = regPassword;
                        try {
                            encodedEmail = URLEncoder.encode(regEmail, "UTF-8");
                            encodedPassword = URLEncoder.encode(regPassword, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // A form-urlencoded body. The four cats[] entries are the captcha
                        // selections in order, so the fragment's array must hold at least four
                        // elements.
                        final String urlParameters = "action=reg" +
                                "&email=" + encodedEmail +
                                "&pass=" + encodedPassword +
                                "&js_on=" + Integer.toString(currentYear) +
                                "&timezone_diff=" + timeZoneOffset +
                                "&cats[]=" + returned_array[0] +
                                "&cats[]=" + returned_array[1] +
                                "&cats[]=" + returned_array[2] +
                                "&cats[]=" + returned_array[3];

                        // Brought to front so the spinner draws above the form while the request
                        // runs.
                        littleProgressBar.bringToFront();
                        littleProgressBar.setVisibility(View.VISIBLE);

                        // button disable
                        regButton.setClickable(false);
                        // Any earlier validation or server error is hidden before the new attempt.
                        regErrorBlock.setVisibility(View.GONE);

                        // The button stays unclickable until onPostExecute, which prevents a
                        // second registration request while one is in flight.
                        regAsyncTask = new VktReg();
                        regAsyncTask.execute(apiUrl, urlParameters);
                    }

                }
            }
        });
    }

    // REGISTER ASYNC TASK STARTS ***************************************************************************************************************
    private class VktReg extends AsyncTask<String, Void, String> {
        /**
         * Set on every failure path of doInBackground. In this task a null result always comes
         * with it set, so onPostExecute checks it first and only then reads the response.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {
            // params[0] is API_URL
            // params[1] is url parameters data

            URL url = null;
            String urlParameters = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                // params[0] is the endpoint URL and params[1] the already-encoded form body, as
                // passed by the register click.
                url = new URL(params[0]);
                urlParameters = params[1];

                urlConnection = (HttpURLConnection) url.openConnection();
                // The body is converted to UTF-8 bytes once, and Content-Length is set to the byte
                // count, not the character count.
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setRequestProperty("ANDROID_VERSION_NAME", versionName);
                urlConnection.setRequestProperty("ANDROID_VERSION_CODE", String.valueOf(versionCode));
                urlConnection.setRequestProperty("OS-HEADER", "android");

                // The ref cookie is added only when a referral was entered; otherwise the cookie
                // carries just the session id and a=1.
                if (!RAWRegistrationRefLink.equals("")) {
                    urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + PHPSession + "; a=1" + "; ref=" + RAWRegistrationRefLink);
                } else {
                    urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + PHPSession + "; a=1");
                }
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));

                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                // Try-with-resources closes the stream, which completes the body before the
                // response code is read.
                try (DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(postData);
                }

                urlConnection.connect();
                int statusCode = urlConnection.getResponseCode();
                // Only 404 and 500 are caught explicitly. For other error statuses getInputStream
                // throws, and the catch below records that exception instead.
                if (statusCode == 404 || statusCode == 500) {
                    exceptionToBeThrown = new MyNewException();
                } else {
                    InputStream inputStream = urlConnection.getInputStream();
                    StringBuffer buffer = new StringBuffer();
                    if (inputStream == null) {
                        // Nothing to do.
                        exceptionToBeThrown = new MyNewException();
                        return null;
                    }
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with "\n", so any non-empty body ends with a newline;
                        // callers trim before comparing text.
                        buffer.append(line + "\n");
                    }
                    if (buffer.length() == 0) {
                        exceptionToBeThrown = new MyNewException();
                        return null;
                    }

                    return buffer.toString();
                }
            } catch (Exception err) {
                exceptionToBeThrown = err;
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

            return null;
        }

        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);
            // The button is re-enabled before any branching, so every outcome, including errors,
            // allows a retry.
            regButton.setClickable(true);

            littleProgressBar.setVisibility(View.GONE);
            // Branch priority is transport or status error, then empty body, then the known
            // database-failure text, and only then JSON parsing.
            if (exceptionToBeThrown != null) {
                final String error_text = "500";
                if (!isFinishing()) {
                    new NotClosingActivityExceptionHandler(Registration.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }
            } else if (api_response.equals("")) {
                final String error_text = "empty_response";
                if (!isFinishing()) {
                    new NotClosingActivityExceptionHandler(Registration.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }
            } else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                // The body is compared, after trimming its trailing newline, against a fixed
                // server message text that this code tags as "db_bad".
                final String error_text = "db_bad";
                if (!isFinishing()) {
                    new NotClosingActivityExceptionHandler(Registration.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }
            } else {
                JSONObject res;

                try {
                    // A body that is not a JSON object throws JSONException, which shows the
                    // processing-error dialog with the stack trace.
                    res = new JSONObject(api_response);
                    if (res.has("code") && res.getString("code").equals("200")) {

                        // The email serves as user name, email and login for the new session.
                        String userName = regEmail;
                        vktUid = res.getString("uid");
                        String userEmail = regEmail;
                        // Creating user session with needed values

                        VktSession.createLoginSession(userName, userEmail, vktUid, PHPSession, regEmail, regPassword);
                        CookieManager cookieManager = CookieManager.getInstance();


                        // Re-read so the cookie below uses the PHPSESSID value the session manager
                        // stored.
                        user = VktSession.getUserDetails();

                        // Sets the session cookie in the WebView cookie store for the site's
                        // domain.
                        cookieManager.setCookie(".app.example", "PHPSESSID=" + user.get("PHPSESSID"));
                        // showing tips
                        SharedPreferences sp;
                        SharedPreferences.Editor ed;

                        // Stores showTips = true in the "tipsSharedPref" preferences; apply writes
                        // asynchronously.
                        sp = getSharedPreferences("tipsSharedPref", MODE_PRIVATE);
                        ed = sp.edit();
                        ed.putBoolean("showTips", true);
                        ed.apply();
                        // handling app_handlers
                        if (continueRegistrationHandler.equals("")) {
                            Intent menu_intent = new Intent(Registration.this, MenuActivity.class);
                            menu_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(menu_intent);
                        } else {
                            // proceed redirect
                            String apiUrl = "https://app.example/app_handlers/" + Uri.encode(continueRegistrationHandler) + ".php?" + "&loginpage=1&" + continueRegistrationToken;
                            // update handlers
                            new VktUpdateHandlers().execute(apiUrl);
                        }

                    } else {
                        // Any code other than 200 lands here. The checks below are separate ifs,
                        // so each one is tested on its own.
                        littleProgressBar.setVisibility(View.GONE);
                    }
                    // Code 550 shows a fixed local message about the email.
                    if (res.has("code") && res.getString("code").equals("550")) {
                        // wrong email show
                        regErrorText.setText(getResources().getString(R.string.registration_email_doesnt_exist));
                        regErrorBlock.setVisibility(View.VISIBLE);
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });

                    }
                    // Codes 503, 300 and 301 show the server's own "desc" text in the error block.
                    if (res.has("code") && (res.getString("code").equals("503") || res.getString("code").equals("300") || res.getString("code").equals("301"))) {
                        regErrorText.setText(res.getString("desc"));
                        regErrorBlock.setVisibility(View.VISIBLE);
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // The full stack trace is captured as text and passed to the error handler.
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String error_text = errors.toString();
                    new JSONExceptionHandler(Registration.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                }


            }
        }
    }

    // ASYNCH TASK END _____________________________________________________

    private boolean isNetworkAvailable() {
        // Reports no network when there is no active network at all, or when the active one is not
        // connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Runs after a successful registration when a handler was supplied. It GETs the handler URL
     * with the session cookie and opens the menu for the reply codes it recognises.
     */
    private class VktUpdateHandlers extends AsyncTask<String, Void, String> {
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {

            // params[0] is API_URL

            URL url = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                // The session cookie is always sent here, since registration has already used
                // PHPSession.
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + PHPSession + "; a=1");
                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();
                // Same status handling as the registration task: 404 and 500 set the error
                // directly, and other failures surface through the catch.
                if (statusCode == 404 || statusCode == 500) {
                    exceptionToBeThrown = new MyNewException();
                } else {
                    InputStream inputStream = urlConnection.getInputStream();
                    StringBuffer buffer = new StringBuffer();
                    if (inputStream == null) {
                        // Nothing to do.
                        exceptionToBeThrown = new MyNewException();
                        return null;
                    }
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line + "\n");
                    }
                    if (buffer.length() == 0) {
                        exceptionToBeThrown = new MyNewException();
                        return null;
                    }
                    return buffer.toString();
                }

            } catch (Exception err) {
                exceptionToBeThrown = err;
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

            return null;

        }

        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);

            // Resets the button and spinner a second time, because this task follows the
            // registration task.
            regButton.setClickable(true);
            littleProgressBar.setVisibility(View.GONE);

            // Same priority order as the registration reply: error, empty, database text, then
            // JSON.
            if (exceptionToBeThrown != null) {
                final String error_text = "500";
                if (!isFinishing()) {
                    new NotClosingActivityExceptionHandler(Registration.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }
            } else if (api_response.equals("")) {
                final String error_text = "empty_response";
                if (!isFinishing()) {
                    new NotClosingActivityExceptionHandler(Registration.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }
            } else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                final String error_text = "db_bad";
                if (!isFinishing()) {
                    new NotClosingActivityExceptionHandler(Registration.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }
            } else {
                // A non-greedy match finds the first brace-delimited run in the body. Because "."
                // does not match newlines and the match stops at the first "}", only a flat object
                // on one line is captured whole. For example, 'x{"code":"200"}y' yields
                // '{"code":"200"}'.
                Pattern p = Pattern.compile("(\\{.*?\\})");
                Matcher m = p.matcher(api_response);
                List<String> listMatches = new ArrayList<String>();
                while (m.find()) listMatches.add(m.group(1));
                if (listMatches.size() == 0) {

                }

                else {
                    // Only the first match is parsed; any later brace groups are ignored.
                    api_response = listMatches.get(0);
                    JSONObject res;
                    try {
                        res = new JSONObject(api_response);
                        // Code 200 opens the menu in a fresh task.
                        if (res.has("code") && res.getString("code").equals("200")) {

                            Intent menu_intent = new Intent(Registration.this, MenuActivity.class);
                            menu_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(menu_intent);

                        }

                        // Code 302 with desc "Rerender" also opens the menu. This check is
                        // separate from the 200 check above.
                        if (res.has("code") && res.getString("code").equals("302") && res.has("desc") && res.getString("desc").equals("Rerender")) {
                            Intent menu_intent = new Intent(Registration.this, MenuActivity.class);
                            menu_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(menu_intent);
                        }

                        else if (res.has("code") && res.getString("code").equals("500")) {
                            if (res.getString("desc").equals("Unable to get info by token")) {
                            }
                        }

                    } catch (JSONException e) {
                        // Parse failures show the exception's short text instead of a stack trace.
                        new NotClosingActivityExceptionHandler(Registration.this, e.toString(), getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                    }
                }


            }
        }
    }

    /**
     * Loads captcha data and, on a code-200 reply, puts a new captcha fragment into the container.
     * Unlike the other tasks, a null body or stream returns null without setting the error, and
     * onPostExecute checks for null.
     */
    private class CapchaInit extends AsyncTask<String, Void, String> {
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {

            // params[0] is API_URL

            URL url = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;


            try {
                url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The cookie is omitted when no session id was passed in, so the request then
                // carries no session.
                if (!PHPSession.equals("")) {
                    urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + PHPSession + "; a=1");
                }

                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();
                // Only 404 and 500 are flagged directly; other failures reach the catch.
                if (statusCode == 404 || statusCode == 500) {
                    exceptionToBeThrown = new MyNewException();
                } else {
                    InputStream inputStream = urlConnection.getInputStream();
                    StringBuffer buffer = new StringBuffer();
                    if (inputStream == null) {
                        // Nothing to do.
                        return null;
                    }
                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line + "\n");
                    }
                    // An empty body returns null, which onPostExecute reports as an empty
                    // response.
                    if (buffer.length() == 0) {
                        return null;
                    }
                    return buffer.toString();
                }

            } catch (Exception err) {
                exceptionToBeThrown = err;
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

            return null;

        }

        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);
            // An error takes priority; then a null or empty body; only otherwise is JSON parsed.
            if (exceptionToBeThrown != null) {
                final String error_text = "500";
                if (!isFinishing()) {
                    new NotClosingActivityExceptionHandler(Registration.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }
            } else if (api_response == null || api_response.equals("")) {
                final String error_text = "empty_response";
                if (!isFinishing()) {
                    new NotClosingActivityExceptionHandler(getApplicationContext(), error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }
            } else {

                JSONObject res;

                try {
                    res = new JSONObject(api_response);
                    // Only code 200 changes the screen; any other code leaves the current captcha
                    // as it is.
                    if (res.has("code") && res.getString("code").equals("200")) {

                        // The first load with no saved state adds the fragment and puts the
                        // addition on the back stack, so a Back press first pops it. A refresh or
                        // a recreation replaces whatever sits in the container.
                        if (globalSavedInstanceState == null && captchaUpdate == 0) {
                            CaptchaViewFragment captchaInitObject = new CaptchaViewFragment();
                            Bundle bundle = new Bundle();
                            // The fragment receives the session id under the key "PHPSESSION" so
                            // it can make its own requests in the same session.
                            bundle.putString("PHPSESSION", PHPSession);
                            captchaInitObject.setArguments(bundle);
                            getSupportFragmentManager().beginTransaction().add(R.id.captcha_fragment1, captchaInitObject, "captcha_fragment2").addToBackStack(null).commit();

                        } else {

                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            CaptchaViewFragment captchaInitObject = new CaptchaViewFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("PHPSESSION", PHPSession);
                            captchaInitObject.setArguments(bundle);
                            // Replace keeps a single captcha fragment under the tag
                            // "captcha_fragment2" rather than stacking a new one.
                            ft.replace(R.id.captcha_fragment1, captchaInitObject, "captcha_fragment2");
                            ft.commit();
                        }
                    }
                } catch (JSONException e) {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String error_text = errors.toString();
                    if (!isFinishing()) {
                        new NotClosingActivityExceptionHandler(Registration.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                    }
                }
            }
        }
    }

    // Init load captcha async task end


    public Fragment getVisibleFragment() {
        // Returns the first visible fragment in the manager's list order, or null when the list is
        // null or none is visible. The register button relies on this being the captcha fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    return fragment;
                }
            }
        }
        return null;
    }

}
