/*
 * Runs the sign-in screen in three ways: email and password posted to the service API, social
 * login through a WebView that opens uLogin pages for VK, Facebook, Twitter and Odnoklassniki, and
 * Google sign-in whose server auth code is posted to a handler. onCreate wires the views and
 * listeners, skips to MenuActivity when a stored session exists, and starts the version check.
 * That check is also the step that fills PHPSession from the PHPSESSID cookie, so later requests
 * send whatever PHPSession holds at that moment. The inner AsyncTask classes do the HTTP work on
 * background threads and react on the UI thread. The WebView client and the HTMLOUT JavaScript
 * bridge pull a token or a JSON reply out of finished pages and hand it to VktHandlerPostRequest.
 * The shared fields PHPSession, javaScriptInterfaceUrlType and exceptionErrorText carry state
 * between these steps, and every successful path stores a session through VktSessionManager and
 * opens MenuActivity.
 */
package ru.dralelor.vkt3;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener{
    private static final String PREF_NAME                = "webViewUserAgentPref";
    /**
     * Request code passed to startActivityForResult for the Google sign-in intent.
     * onActivityResult matches on it to tell that result apart from any other activity result.
     */
    private static final int RC_SIGN_IN                  = 9001;

    WebView mWebview;
    /**
     * Server session id, set only by VktCheckVersionRequest from its Set-Cookie header and null
     * until then. It is sent as the PHPSESSID cookie on the POST requests, written into the
     * WebView cookie store for handler pages, and passed to Registration and to the captcha
     * fragment.
     */
    String PHPSession;
    EditText loginEmailSource, loginPasswordSource;
    Button loginButton, catsCheck;
    ScrollView scrollView, catsLayout;
    LinearLayout loginErrorBlock, loginoldVersion;
    TextView loginErrorText, passRestore, registration, mainNoUpdateContinue, testview;
    ProgressBar littleProgressBar;
    RelativeLayout loadingImage;
    VktSessionManager VktSession;
    /**
     * javaScriptInterfaceUrlType names the active provider flow: "vk", "fb", "tw", "ok" or "yt".
     * Each login button sets it, and onPageFinished sets it again when a callback page loads.
     * processHTML and VktHandlerPostRequest both branch on it. exceptionErrorText is one slot
     * shared by every task and keeps the last error code string for the dialogs. userLang is only
     * ever "en" or "ru". versionCode stays -1 when the package lookup fails.
     */
    String loginEmail, loginPassword, gpRedirectLocation = "", twRedirectLocation = "", decodedRedirectUrl = "", javaScriptInterfaceUrlType = "", exceptionErrorText = "", userLang = "ru", apiURL, versionName = "no";
    /**
     * currentYear is refreshed on every login press and sent as js_on. catsUpdateCount counts the
     * captcha fragments already placed, which chooses between add and replace in VktPostRequest.
     */
    int currentYear, versionCode = -1, catsUpdateCount = 0;
    /**
     * isShowCats is true only between a 503 login reply and the next login result. While it is
     * true, a login press appends the captcha answers to the form.
     */
    boolean isSessionSet, isShowCats = false;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    HashMap<String, String> user;
    /**
     * Kept from onCreate so VktPostRequest can tell a fresh start (null) from a recreated activity
     * when it places the first captcha fragment.
     */
    Bundle globalSavedInstanceState;
    private GoogleApiClient mGoogleApiClient;
    /**
     * The dismiss button inflated into error_popup_view closes this popup.
     */
    PopupWindow pw;
    View error_popup_view;
    TextView error_desc;
    Button mainUpdateContinueButton;
    ImageButton vkLoginButton, fbLoginButton, twLoginButton, gpLoginButton, okLoginButton;
    /**
     * Holds the password-login request started by loginButton, which is replaced by a new task on
     * every press.
     */
    private VktPostRequest loginAsyncTask;
    /**
     * Static so the bridge thread and task callbacks can reach it. It is created in onCreate on
     * the main thread, so handleMessage runs on the main thread and may touch views, even when a
     * message is sent from processHTML's own thread.
     */
    static Handler scrollViewHandler;

    /**
     * Only the Google sign-in request is handled here. Its result intent becomes a
     * GoogleSignInResult that handleSignInResult acts on. Other request codes get only the
     * superclass handling.
     */
    public void onActivityResult(int requestCode, int resultcode, Intent data) {
        super.onActivityResult(requestCode, resultcode, data);
        if(requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Required because enableAutoManage registers this activity as the failure listener. A failed
     * Play services connection is ignored here.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Returning true makes the inflated login menu appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    /**
     * The three menu items open Contacts, AboutProgramm or UseRules. Any other item goes to the
     * superclass, and its answer is returned, so an item the superclass does not handle stays
     * unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean catched = true;
        int id = item.getItemId();

        Intent menu_intent;

        switch (id) {
            case R.id.action_contacts:
                menu_intent = new Intent(this, Contacts.class);
                this.startActivity(menu_intent);
                break;
            case R.id.action_about_programm:
                menu_intent = new Intent(this, AboutProgramm.class);
                this.startActivity(menu_intent);
                break;
            case R.id.action_use_rules:
                menu_intent = new Intent(this, UseRules.class);
                this.startActivity(menu_intent);
                break;
            default:
                catched = super.onOptionsItemSelected(item);
                break;
        }

        return catched;
    }

    /**
     * Reads the stored session before super.onCreate, builds the UI and every listener, and then
     * shows the full-screen loading image until the version check answers. With no network it
     * shows the not-connected dialog, hides the small spinner and starts nothing. With a network
     * it may leave for MenuActivity and still starts VktCheckVersionRequest.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        //Init session manager
        this.VktSession = new VktSessionManager(getApplicationContext());
        // user and isSessionSet are read before any view exists. isSessionSet later decides
        // whether this screen is skipped, and user is where CaptchaCheck takes its cookie.
        this.user = this.VktSession.getUserDetails();
        this.isSessionSet = this.VktSession.isSessionSet();

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.login_toolbar);

        this.setSupportActionBar(myToolbar);



        // Colouring the status bar needs API 21. The translucent-status flag must be cleared and
        // the draw-system-bar-backgrounds flag set, or setStatusBarColor has no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }

        // versionCode is compared with the server's app_version in VktCheckVersionRequest. If this
        // lookup fails, versionCode stays -1, so any valid server version from zero up counts as
        // newer and the update notice appears.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            this.versionName = pInfo.versionName;
            this.versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Google sign-in asks for email, profile and the listed scopes, and also for a server auth
        // code. The true flag asks for a code that can also yield a refresh token.
        // handleSignInResult posts that code to the service instead of using it inside the app.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(
                        new Scope(Scopes.EMAIL),
                        new Scope(Scopes.PROFILE),
                        new Scope("https://www.googleapis.com/auth/plus.login"),
                        new Scope("https://www.googleapis.com/auth/plus.me"),
                        new Scope("https://www.googleapis.com/auth/youtube"),
                        new Scope("https://www.googleapis.com/auth/youtube.force-ssl")
                )
                .requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", true)
                .build();

        // enableAutoManage ties connect and disconnect to this activity's lifecycle. It sends
        // unresolved connection failures to onConnectionFailed, so the client needs no manual
        // connect call before getSignInIntent.
        this.mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Stored for VktPostRequest's captcha placement, since the bundle is not reachable from
        // there otherwise.
        this.globalSavedInstanceState = savedInstanceState;

        // The error popup layout is inflated once, with no parent, and its dismiss button is wired
        // here so the popup can close whenever it is shown.
        LayoutInflater inflater = (LayoutInflater) this.getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        this.error_popup_view = inflater.inflate(R.layout.error_popup,null);

        Button btnDismiss = (Button)this.error_popup_view.findViewById(R.id.dismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pw.dismiss();
            }
        });

        this.error_desc = (TextView) this.error_popup_view.findViewById(R.id.error_desc);
        this.testview = (TextView) this.findViewById(R.id.textView);
        this.littleProgressBar = (ProgressBar) this.findViewById(R.id.little_progressbar);
        // Tints the small indeterminate spinner with the app colour. MULTIPLY blends the tint with
        // the drawable's own pixels.
        this.littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);

        this.loadingImage = (RelativeLayout) this.findViewById(R.id.login_progressbar);
        this.scrollView = (ScrollView) this.findViewById(R.id.login_scrollview);
        this.loginErrorBlock = (LinearLayout) this.findViewById(R.id.login_error_block);
        this.loginoldVersion = (LinearLayout) this.findViewById(R.id.login_old_version);
        this.loginErrorText = (TextView) this.findViewById(R.id.login_error_text);
        this.loginPasswordSource = (EditText) this.findViewById(R.id.login_password);
        this.loginEmailSource = (EditText) this.findViewById(R.id.login_email);
        this.catsLayout = (ScrollView) this.findViewById(R.id.cats_layout);
        this.catsCheck = (Button) this.findViewById(R.id.list_cats_check);
        this.mWebview = (WebView) this.findViewById(R.id.login_webview);
        // JavaScript is needed both by the provider pages and by the javascript: URLs that
        // onPageFinished loads to reach the bridge. Zoom is allowed, but wide viewport and
        // overview mode are off, so pages render at device width.
        WebSettings settings = this.mWebview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);

        // Exposes a PageLoadListener to page scripts as window.HTMLOUT. The name must match the
        // javascript: URLs built in HelloWebViewClient, or processHTML is never called.
        this.mWebview.addJavascriptInterface(new PageLoadListener(),"HTMLOUT");

        settings.setBuiltInZoomControls(true);

        // HelloWebViewClient keeps navigation inside this WebView, puts the session cookie in
        // place for handler pages, and starts page scraping when a known callback URL finishes
        // loading.
        this.mWebview.setWebViewClient(new HelloWebViewClient());

        // Shows a server error description. It hides the WebView and the loading image, fills and
        // shows the error block, then scrolls to the bottom so the message is in view. Senders
        // must put the text under "desc"; a message without it shows null text.
        LoginActivity.scrollViewHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String text = msg.getData().getString("desc");
                mWebview.setVisibility(View.GONE);
                loginErrorText.setText(text);
                loginErrorBlock.setVisibility(View.VISIBLE);

                loadingImage.setVisibility(RelativeLayout.GONE);
                // fullScroll is posted so it runs after the newly visible error block has been
                // laid out. Scrolling at once would use the old content height and stop short of
                // the message.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        };

        // Each social button hides the previous error, records its provider in
        // javaScriptInterfaceUrlType and opens that provider's uLogin page in the now visible
        // WebView. The type must be set before the page finishes, because onPageFinished and
        // processHTML branch on it.
        this.vkLoginButton = (ImageButton) this.findViewById(R.id.main_vk_login_button);
        this.vkLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginErrorBlock.setVisibility(View.GONE);
                mWebview.setVisibility(View.VISIBLE);
                javaScriptInterfaceUrlType = "vk";
                mWebview.loadUrl("https://ulogin.ru/auth.php?name=vkontakte&window=1&lang=en&fields=first_name,last_name&force_fields=&host=service.example&optional=&redirect_uri=&verify=&screen=1680x1050&url=&providers=vkontakte&hidden=&m=0&page=https%3A%2F%2Fservice.example%2F&icons_32=&icons_16=&theme=classic&client=");
            }
        });
        // Shown inside the outdated-version block. It opens the app's store page with an
        // ACTION_VIEW intent.
        this.mainUpdateContinueButton = (Button) this.findViewById(R.id.main_update_continue);
        this.mainUpdateContinueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=ru.dralelor.vkt3");
                Intent in = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(in);
            }
        });
        // Hides the outdated-version notice and leaves the login form usable with the installed
        // version.
        this.mainNoUpdateContinue = (TextView) this.findViewById(R.id.main_no_update_continue);
        this.mainNoUpdateContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginoldVersion.setVisibility(View.GONE);
            }
        });
        // Same flow as the VK button, with type "fb" and Facebook's uLogin page.
        this.fbLoginButton = (ImageButton) this.findViewById(R.id.main_fb_login_button);
        this.fbLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginErrorBlock.setVisibility(View.GONE);
                javaScriptInterfaceUrlType = "fb";
                mWebview.setVisibility(View.VISIBLE);
                mWebview.loadUrl("https://ulogin.ru/auth.php?name=facebook&window=1&lang=en&;fields=first_name,last_name,sex,city,country,bdate,photo&force_fields=&host=service.example&optional=&redirect_uri=&verify=&screen=1680x1050&url=&providers=facebook&hidden=&m=0&page=https%3A%2F%2Ffacebook.com%2F&icons_32=&icons_16=&theme=classic&client=");
            }
        });
        // Same flow with type "tw". Twitter's callback is recognised later by oauth_token= rather
        // than code=.
        this.twLoginButton = (ImageButton) this.findViewById(R.id.main_tw_login_button);
        this.twLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginErrorBlock.setVisibility(View.GONE);
                javaScriptInterfaceUrlType = "tw";
                mWebview.setVisibility(View.VISIBLE);
                mWebview.loadUrl("https://ulogin.ru/auth.php?name=twitter&window=1&lang=en&;fields=first_name&force_fields=&host=service.example&optional=&redirect_uri=&verify=&screen=1680x1050&url=&providers=twitter&hidden=&m=0&page=https%3A%2F%2Ftwitter.com%2F&icons_32=&icons_16=&theme=classic&client=");
            }
        });
        // Google sign-in does not use the WebView. The button sets type "yt" and launches the Play
        // services sign-in screen. Its result comes back through onActivityResult with RC_SIGN_IN.
        this.gpLoginButton = (ImageButton) this.findViewById(R.id.main_gp_login_button);
        this.gpLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginErrorBlock.setVisibility(View.GONE);
                javaScriptInterfaceUrlType = "yt";
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
        // Same WebView flow as the VK button, with type "ok" and the Odnoklassniki uLogin page.
        this.okLoginButton = (ImageButton) this.findViewById(R.id.main_ok_login_button);
        this.okLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginErrorBlock.setVisibility(View.GONE);
                javaScriptInterfaceUrlType = "ok";
                mWebview.setVisibility(View.VISIBLE);
                mWebview.loadUrl("https://ulogin.ru/auth.php?name=odnoklassniki&window=1&lang=en&;fields=first_name,last_name,sex,city,country,bdate,photo&force_fields=&host=service.example&optional=&redirect_uri=&verify=&screen=1680x1050&url=&providers=odnoklassniki&hidden=&m=0&page=https%3A%2F%2Fok.ru%2F&icons_32=&icons_16=&theme=classic&client=");
            }
        });

        // Password login checks connectivity, reads both fields, form-encodes them and posts
        // action=auth. The button stays unclickable until VktPostRequest.onPostExecute enables it
        // again, so a second press cannot start a parallel request while one is in flight.
        this.loginButton = (Button) this.findViewById(R.id.login_button);
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isNetworkAvailable()) {
                    NotClosingActivityExceptionHandler not_closing_exception_handler = new NotClosingActivityExceptionHandler(LoginActivity.this, "", getResources().getString(R.string.error), getResources().getString(R.string.error_not_connection),getResources().getString(R.string.error_ok));
                }else {
                    // getVisibleFragment returns the first visible fragment or null. The cast
                    // assumes that any visible fragment is a CaptchaViewFragment, the only
                    // fragment type this activity adds.
                    CaptchaViewFragment captchaFragmentObject = (CaptchaViewFragment) getVisibleFragment();

                    loginErrorBlock.setVisibility(LinearLayout.GONE);

                    littleProgressBar.bringToFront();
                    littleProgressBar.setVisibility(ProgressBar.VISIBLE);

                    //Current year
                    Calendar now = Calendar.getInstance();
                    // The current calendar year is sent as the js_on field on every attempt.
                    currentYear = now.get(Calendar.YEAR);

                    loginEmail = loginEmailSource.getText().toString();
                    loginPassword = loginPasswordSource.getText().toString();

                    // Form-encode the credentials so characters like '&' or '=' stay inside their values
                    String encodedEmail = loginEmail;
                    String encodedPassword = loginPassword;
                    try {
                        encodedEmail = URLEncoder.encode(loginEmail, "UTF-8");
                        encodedPassword = URLEncoder.encode(loginPassword, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // getDisplayLanguage names the language in the device's own language. It reads
                    // "English" only when the default locale is English, and every other locale,
                    // Russian included, sends lang=ru.
                    String language = Locale.getDefault().getDisplayLanguage();

                    String apiUrl = "https://service.example/api/all.php";

                    if(language.equals("English") || language.equals("english")) {
                        userLang = "en";
                    } else {
                        userLang = "ru";
                    }

                    String urlParameters = "";
                    // Captcha answers are added only after a 503 reply set isShowCats and while
                    // the captcha fragment is the visible one. getCaptchaArray must return at
                    // least four values. They are sent as four repeated fields, for example
                    // cats[]=3&cats[]=0&cats[]=1&cats[]=2.
                    if(isShowCats && captchaFragmentObject != null) {
                        int[] returned_array = captchaFragmentObject.getCaptchaArray();
                        urlParameters = "action=auth" + "&" + "email=" + encodedEmail + "&" + "password=" + encodedPassword + "&" + "js_on=" + Integer.toString(currentYear) + "&" + "lang=" + userLang + "&" + "cats[]=" + returned_array[0] + "&" + "cats[]=" + returned_array[1] + "&" + "cats[]=" + returned_array[2] + "&" + "cats[]=" + returned_array[3];
                    } else {
                        urlParameters = "action=auth" + "&" + "email=" + encodedEmail + "&" + "password=" + encodedPassword + "&" + "js_on=" + Integer.toString(currentYear) + "&" + "lang=" + userLang;
                    }

                    // Disabled here and enabled again in VktPostRequest.onPostExecute on every
                    // outcome.
                    loginButton.setClickable(false);

                    loginAsyncTask = new VktPostRequest();
                    loginAsyncTask.execute(apiUrl, urlParameters);
                }
            }
        });

        // Pressing Done on the password keyboard runs the same path as tapping the login button.
        // Other editor actions return false, so the system handles them.
        this.loginPasswordSource.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    loginButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        this.passRestore = (TextView) findViewById(R.id.login_pass_restore);
        this.passRestore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens the password recovery screen. It is separate from the session flow and
                // passes no extras.
                Intent pass_restore_intent = new Intent(LoginActivity.this, PassRestore.class);
                startActivity(pass_restore_intent);
            }
        });

        this.registration = (TextView) findViewById(R.id.login_registration);
        this.registration.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent registration_intent = new Intent(LoginActivity.this, Registration.class);
                // Registration receives the current session id so its own requests continue the
                // same server session.
                registration_intent.putExtra("PHPsession", PHPSession);
                startActivity(registration_intent);
            }
        });

        // The full-screen loading image stays up until VktCheckVersionRequest.onPostExecute hides
        // it.
        this.loadingImage.setVisibility(RelativeLayout.VISIBLE);

        if(!this.isNetworkAvailable()) {
            NotClosingActivityExceptionHandler not_closing_exception_handler = new NotClosingActivityExceptionHandler(LoginActivity.this, "", getResources().getString(R.string.error), getResources().getString(R.string.error_not_connection),getResources().getString(R.string.error_ok));
            this.littleProgressBar.setVisibility(ProgressBar.GONE);
        } else {
            // A stored session skips the login screen. finish() only marks this activity for
            // closing, so onCreate still runs to its end and the version request below is started
            // as well.
            if(this.isSessionSet) {
                Intent menu_intent = new Intent(this, MenuActivity.class);
                finish();
                startActivity(menu_intent);
            }

            // The version endpoint gets the same en/ru choice as the login form, based on the
            // device's display language.
            String language = Locale.getDefault().getDisplayLanguage();

            if(language.equals("English") || language.equals("english")) {
                new VktCheckVersionRequest().execute("https://service.example/app_version.php?lang=en");
            } else {
                new VktCheckVersionRequest().execute("https://service.example/app_version.php?lang=ru");
            }
        }
    }

    /**
     * Set to true once a Google sign-in result comes back successful.
     */
    boolean reloadWebView = false;

    /**
     * A failed or cancelled Google sign-in is ignored. On success, the account's one-time server
     * auth code is posted as login=1&code=... to the handle_yt handler. The type is already "yt"
     * from the button, so VktHandlerPostRequest reads the reply under its "yt" rules.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if(result.isSuccess()) {
            // Signed in successfully, send the server auth code to the handler
            GoogleSignInAccount acct = result.getSignInAccount();
            this.reloadWebView = true;
            this.littleProgressBar.bringToFront();
            this.littleProgressBar.setVisibility(View.VISIBLE);
            String api_url = "https://service.example/app_handlers/handle_yt.php";
            String url_parameters = "login=1"  + "&" + "code=" + acct.getServerAuthCode();

            new VktHandlerPostRequest().execute(api_url, url_parameters);
        }
    }

    /**
     * True only when an active network exists and reports itself connected. With no active
     * network, getActiveNetworkInfo gives null and the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Walks the support fragment list in order and returns the first non-null fragment that is
     * visible. It returns null when the list is null or empty or when nothing is visible; the
     * checks guard against a null list and null entries.
     */
    public Fragment getVisibleFragment(){
        FragmentManager fragmentManager = this.getSupportFragmentManager();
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
     * WebView client that loads every URL in place and never hands one to another app. When a
     * known callback page finishes, it sets the provider type and injects a script that passes the
     * whole page markup to processHTML.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {

            // Pages under app_handlers are scraped as "yt" JSON replies. A handle_yt_mobile URL
            // also begins with handle_yt, so such a URL passes both tests.
            if(url.startsWith("https://service.example/app_handlers/")) {
                if(url.startsWith("https://service.example/app_handlers/handle_yt")) {
                    javaScriptInterfaceUrlType = "yt";
                    // The script runs inside the loaded page, wraps the document's inner HTML in
                    // an html tag, and hands the string to processHTML on the bridge thread.
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
                if(url.startsWith("https://service.example/app_handlers/handle_yt_mobile")) {
                    javaScriptInterfaceUrlType = "yt";
                    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }

            // uLogin callback pages are recognised by the provider name followed by the OAuth
            // parameter: code= for VK, Facebook and Odnoklassniki, and oauth_token= for Twitter.
            // Once one is seen, the WebView is hidden and the loading image is shown while the
            // token is sent on.
            if(url.startsWith("https://ulogin.ru/auth.php?name=vkontakte&code=")) {
                javaScriptInterfaceUrlType = "vk";
                view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                loadingImage.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.GONE);
            }
            if(url.startsWith("https://ulogin.ru/auth.php?name=facebook&code=")) {
                javaScriptInterfaceUrlType = "fb";
                view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                loadingImage.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.GONE);
            }
            if(url.startsWith("https://ulogin.ru/auth.php?name=odnoklassniki&code=")) {
                javaScriptInterfaceUrlType = "ok";
                view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                loadingImage.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.GONE);
            }

            if(url.startsWith("https://ulogin.ru/auth.php?name=twitter&oauth_token=")) {
                javaScriptInterfaceUrlType = "tw";
                view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                loadingImage.setVisibility(View.VISIBLE);
                mWebview.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("https://service.example/app_handlers/")) {
                CookieManager cookieManager = CookieManager.getInstance();
                // With no session id yet, no cookie is written, and the handler page gets whatever
                // cookies the WebView already holds.
                if(PHPSession != null && !PHPSession.equals("")) {
                    cookieManager.setCookie(".service.example", "PHPSESSID="+PHPSession);
                    cookieManager.setCookie(".service.example", "mobile_os=android");
                }
            }
            if(url.startsWith("https://ulogin.ru/auth.php?name=vkontakte&code=")) {
            }

            return false;
        }

        /**
         * WebResourceRequest form of the same hook, used from API 24 on. It applies the same
         * cookie rule to the request URL and also always returns false.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if(request.getUrl().toString().startsWith("https://service.example/app_handlers/")) {
                CookieManager cookieManager = CookieManager.getInstance();

                if(PHPSession != null && !PHPSession.equals("")) {
                    cookieManager.setCookie(".service.example", "PHPSESSID="+PHPSession);
                    cookieManager.setCookie(".service.example", "mobile_os=android");
                }
            }
            return false;
        }

    }

    /**
     * JavaScript bridge target. processHTML is called on a WebView background thread, not on the
     * UI thread, so view changes below go through runOnUiThread or scrollViewHandler.
     */
    private class PageLoadListener {
        @JavascriptInterface
        public void processHTML(String html)
        {
            // For vk, ok, tw and fb, the page script holds a literal such as token = 'abc123'. The
            // lazy group captures abc123, and only the first match is used. With no match nothing
            // is posted, and the loading image stays shown.
            if(javaScriptInterfaceUrlType.equals("vk")) {
                Pattern pattern = Pattern.compile("token = '(.*?)'");
                Matcher matcher = pattern.matcher(html);

                List<String> matches = new ArrayList<String>();
                while (matcher.find()) {
                    matches.add(matcher.group(1));
                }

                if (matches.size() != 0) {
                    String vkAccessToken = matches.get(0);

                    String api_url = "https://service.example/app_handlers/update_vk.php";
                    String url_parameters = "token=" + vkAccessToken;

                    // Each provider posts its token to its own handler. The reply is interpreted
                    // in VktHandlerPostRequest.onPostExecute under the same provider type.
                    new VktHandlerPostRequest().execute(api_url, url_parameters);
                }
            }
            if(javaScriptInterfaceUrlType.equals("ok")) {
                Pattern pattern = Pattern.compile("token = '(.*?)'");
                Matcher matcher = pattern.matcher(html);

                List<String> matches = new ArrayList<String>();
                while (matcher.find()) {
                    matches.add(matcher.group(1));
                }

                if (matches.size() != 0) {
                    String okAccessToken = matches.get(0);

                    String api_url = "https://service.example/app_handlers/handle_ok.php";
                    String url_parameters = "token=" + okAccessToken;
                    new VktHandlerPostRequest().execute(api_url, url_parameters);
                }
            }

            if(javaScriptInterfaceUrlType.equals("tw")) {
                Pattern pattern = Pattern.compile("token = '(.*?)'");
                Matcher matcher = pattern.matcher(html);

                List<String> matches = new ArrayList<String>();
                while (matcher.find()) {
                    matches.add(matcher.group(1));
                }

                if (matches.size() != 0) {
                    String twAccessToken = matches.get(0);

                    String api_url = "https://service.example/app_handlers/handle_tw.php";
                    String url_parameters = "token=" + twAccessToken;

                    new VktHandlerPostRequest().execute(api_url, url_parameters);
                }
            }

            if(javaScriptInterfaceUrlType.equals("fb")) {
                Pattern pattern = Pattern.compile("token = '(.*?)'");
                Matcher matcher = pattern.matcher(html);

                List<String> matches = new ArrayList<String>();
                while (matcher.find()) {
                    matches.add(matcher.group(1));
                }

                if (matches.size() != 0) {
                    String fbAccessToken = matches.get(0);

                    // For Facebook, login=1 goes in the query string while the token goes in the
                    // POST body.
                    String api_url = "https://service.example/app_handlers/update_fb.php?login=1";
                    String url_parameters = "token=" + fbAccessToken;


                    new VktHandlerPostRequest().execute(api_url, url_parameters);
                }
            }

            // Handler pages carry a JSON reply inside their HTML. The lazy pattern stops at the
            // first closing brace, so a flat object such as {"code":"302","desc":"Rerender"} is
            // captured whole, while an object holding a nested object is cut at the inner brace
            // and fails to parse.
            if(javaScriptInterfaceUrlType.equals("yt")) {
                Pattern pattern = Pattern.compile("(\\{.*?\\})");
                Matcher matcher = pattern.matcher(html);

                List<String> matches = new ArrayList<String>();
                while (matcher.find()) {
                    matches.add(matcher.group(1));
                }

                if (matches.size() != 0) {
                    String ytJSONResultResponse = matches.get(0);
                    JSONObject res_json_object;
                    try {
                        res_json_object = new JSONObject(ytJSONResultResponse);
                        // code 302 with desc Rerender ends the login. This activity finishes, a
                        // session is stored with fixed literal fields and the current PHPSession,
                        // and MenuActivity opens with create_session=true. The checks are all
                        // string comparisons, so a numeric 302 in the JSON still matches through
                        // getString.
                        if(res_json_object.has("code") && res_json_object.getString("code").equals("302") && res_json_object.has("desc") && res_json_object.getString("desc").equals("Rerender")) {
                            LoginActivity.this.finish();
                            if(javaScriptInterfaceUrlType.equals("tw")) {
                                VktSession.createLoginSession("test1","test2","test3", PHPSession,"email","password");
                                Intent menu_intent = new Intent(LoginActivity.this, MenuActivity.class);
                                menu_intent.putExtra("create_session", true);
                                LoginActivity.this.startActivity(menu_intent);
                            }
                            if(javaScriptInterfaceUrlType.equals("yt")) {
                                VktSession.createLoginSession("test1","test2","test3", PHPSession,"email","password");
                                Intent menu_intent = new Intent(LoginActivity.this, MenuActivity.class);
                                menu_intent.putExtra("create_session", true);
                                LoginActivity.this.startActivity(menu_intent);
                            }
                        } else if(res_json_object.has("code") && res_json_object.getString("code").equals("305") && res_json_object.has("desc") && res_json_object.getString("desc").equals("Login redirect")) {

                            Intent registration_intent = new Intent(LoginActivity.this, Registration.class);

                            registration_intent.putExtra("continue_registration", true);

                            // fromHtml with a mode flag exists from API 24. Older devices use the
                            // one-argument form, which behaves like legacy mode.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                decodedRedirectUrl = Html.fromHtml(res_json_object.getString("redirect_url"), Html.FROM_HTML_MODE_LEGACY).toString();
                            } else{
                                decodedRedirectUrl = Html.fromHtml(res_json_object.getString("redirect_url")).toString();
                            }

                            registration_intent.putExtra("continue_registration_data", decodedRedirectUrl);
                            registration_intent.putExtra("PHPsession", PHPSession);

                            // Views may only change on the UI thread, and this code runs on the
                            // bridge thread.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    loadingImage.setVisibility(RelativeLayout.GONE);
                                }
                            });
                            startActivity(registration_intent);
                        } else if((res_json_object.has("show_error_desc") && res_json_object.getString("show_error_desc").equals("1") || (res_json_object.has("code") && res_json_object.getString("code").equals("305")))) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWebview.setVisibility(View.GONE);
                                }
                            });
                            Message msg = scrollViewHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("desc", res_json_object.getString("desc"));
                            msg.setData(bundle);
                            scrollViewHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        // A capture that is not valid JSON, or a 305 reply without redirect_url,
                        // ends here with the data-processing error dialog.
                        new JSONExceptionHandler(LoginActivity.this, e.toString(), getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                    }
                }
            }
        }
    }

    /**
     * GET with redirects turned off, so that a 3xx Location header stays readable. For type "yt"
     * or "tw", that header is kept in gpRedirectLocation or twRedirectLocation and later loaded in
     * the WebView.
     */
    private class VktGetAuthUrl extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection c = null;
            BufferedReader reader = null;

            try {
                URL u = new URL(strings[0]);
                c = (HttpURLConnection) u.openConnection();
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod("GET");
                c.setRequestProperty("OS-HEADER", "android");
                // Sends the session cookie together with a fixed a=1 cookie and the OS-HEADER
                // android header used on all requests in this class.
                c.setRequestProperty("Cookie", "PHPSESSID=" + PHPSession + "; a=1");

                c.connect();
                int status = c.getResponseCode();

                // Only 404 and 500 are recorded as server errors with a code string. Other 4xx and
                // 5xx statuses make getInputStream throw, which lands in the catch block.
                if (status == 404) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                }

                if (status == 500) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                    return null;
                }

                InputStream inputStream = c.getInputStream();

                String location = c.getHeaderField("Location");

                // The type comparisons use ==, so they match only when the field holds the same
                // String instance as the literal, as it does after the button handlers assign
                // those literals.
                if(location != null && javaScriptInterfaceUrlType == "yt") {
                    gpRedirectLocation = location;
                }

                if(location != null && javaScriptInterfaceUrlType == "tw") {
                    twRedirectLocation = location;
                }

                StringBuffer buffer = new StringBuffer();

                // The error code string is left in the shared exceptionErrorText for onPostExecute
                // to show.
                if (inputStream == null) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "null_string_returned";
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                // readLine drops line breaks, so each line is ended with \n again. The body
                // therefore always ends with a newline, which the later trim() comparisons allow
                // for.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                if (buffer.length() == 0) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }

                String result = buffer.toString();

                return result;
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();

                JSONExceptionHandler json_resp_exception_handler = new JSONExceptionHandler(LoginActivity.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data),getResources().getString(R.string.error_ok));

                return null;
            } finally {
                if (c != null) {
                    c.disconnect();
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }

        }

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes values written on
         * the worker thread visible to the UI-thread callback.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected void onPostExecute(String s) {
            s = "123";
            super.onPostExecute(s);

            // A recorded 404, 500, null-stream or empty-body error hides the loading image and
            // shows the server-request error with the stored code string.
            if(exceptionToBeThrown!=null){
                loadingImage.setVisibility(RelativeLayout.GONE);
                JSONExceptionHandler json_resp_exception_handler = new JSONExceptionHandler(LoginActivity.this, exceptionErrorText, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else if(s.equals("")) {
                String err_type = "empty_response";
                JSONExceptionHandler json_resp_exception_handler = new JSONExceptionHandler(LoginActivity.this, err_type, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else if(s.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                String err_type = "db_bad";
                JSONExceptionHandler json_resp_exception_handler = new JSONExceptionHandler(LoginActivity.this, err_type, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else if(!(LoginActivity.this.gpRedirectLocation.equals(null)) && javaScriptInterfaceUrlType == "yt") {
                mWebview.setVisibility(View.VISIBLE);
                mWebview.loadUrl(LoginActivity.this.gpRedirectLocation);
            } else if(!(LoginActivity.this.twRedirectLocation.equals(null)) && javaScriptInterfaceUrlType == "tw") {
                mWebview.setVisibility(View.VISIBLE);
                mWebview.loadUrl(LoginActivity.this.twRedirectLocation);
            } else {
                JSONObject full_data_json_obj;
                try {
                    full_data_json_obj = new JSONObject(s);

                    // A JSON body with a url field opens that page in the WebView. A body that
                    // fails to parse only hides the loading image.
                    if(full_data_json_obj.has("url")) {
                        mWebview.setVisibility(View.VISIBLE);
                        mWebview.loadUrl(full_data_json_obj.getString("url"));
                    }
                } catch (JSONException e) {
                    loadingImage.setVisibility(RelativeLayout.GONE);
                }

            }
        }
    }

    /**
     * POSTs form data to a provider handler with the session cookie and reads the whole reply.
     * onPostExecute then uses javaScriptInterfaceUrlType to decide whether the login succeeded,
     * needs registration, or failed.
     */
    private class VktHandlerPostRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(strings[0]);
                String urlParameters  = strings[1];

                urlConnection = (HttpURLConnection) url.openConnection();

                // Content-Length is the UTF-8 byte count, not the character count. For example,
                // "token=abя" has 9 characters but 10 bytes, because я takes two bytes.
                byte[] postData       = urlParameters.getBytes( StandardCharsets.UTF_8 );
                int    postDataLength = postData.length;
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + PHPSession + "; a=1");
                urlConnection.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
                urlConnection.setUseCaches( false );
                // setDoOutput(true) must come before getOutputStream. The body is written and
                // closed by try-with-resources before the response code is read.
                urlConnection.setDoOutput(true);

                try( DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream())) {
                    wr.write( postData );
                }

                // getOutputStream has already opened the connection. getResponseCode finishes the
                // exchange and blocks until the status line arrives.
                urlConnection.connect();
                int status = urlConnection.getResponseCode();

                // Only 404 and 500 get a code string. Other error statuses throw from
                // getInputStream and go to the catch block.
                if(status == 404) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                }

                if(status == 500) {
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
                    // Lines are re-terminated with \n, so any non-empty reply ends in a newline
                    // before it is parsed.
                    buffer.append(line + "\n");
                }

                if (buffer.length() == 0) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }

                String result = buffer.toString();

                return result;
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();

                JSONExceptionHandler json_resp_exception_handler = new JSONExceptionHandler(
                        LoginActivity.this,
                        error_text,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_occurred_while_processing_data),
                        getResources().getString(R.string.error_ok)
                );

                return null;
            } finally {
                // The connection is released on every exit path. A failure while closing the
                // reader is ignored.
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
        }

        /**
         * Set only in doInBackground and checked first in onPostExecute.
         */
        private Exception exceptionToBeThrown;

        /**
         * Always hides the small spinner first. Failures are checked in a fixed order: a recorded
         * HTTP error, a null body, an empty body, then the server's fixed error sentence. Only a
         * body that passes all four is parsed as JSON.
         */
        @Override
        protected void onPostExecute(String s) {
            littleProgressBar.setVisibility(ProgressBar.GONE);
            super.onPostExecute(s);

            JSONObject res_json_object;

            if(exceptionToBeThrown!=null){
                JSONExceptionHandler json_resp_exception_handler = new JSONExceptionHandler(
                        LoginActivity.this,
                        exceptionErrorText,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_server_request),
                        getResources().getString(R.string.error_ok)
                );
            } else if(s == null ) {
                String err_type = "empty_response";
                JSONExceptionHandler json_resp_exception_handler = new JSONExceptionHandler(
                        LoginActivity.this,
                        err_type,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_server_request),
                        getResources().getString(R.string.error_ok)
                );
            } else if(s.equals("")) {
                String err_type = "empty_response";
                JSONExceptionHandler json_resp_exception_handler = new JSONExceptionHandler(
                        LoginActivity.this,
                        err_type,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_server_request),
                        getResources().getString(R.string.error_ok)
                );
            } else if(s.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                String err_type = "db_bad";
                JSONExceptionHandler json_resp_exception_handler = new JSONExceptionHandler(
                        LoginActivity.this,
                        err_type,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_server_request),
                        getResources().getString(R.string.error_ok)
                );
            } else {
                try {
                    res_json_object = new JSONObject(s);

                    // For "yt", success is code 302; for fb, ok, tw and vk it is code 200. Success
                    // stores a session with fixed literal fields and the current PHPSession and
                    // opens MenuActivity with create_session=true. This activity is not finished
                    // on this path.
                    if(javaScriptInterfaceUrlType.equals("yt")) {
                        if(res_json_object.has("code") && res_json_object.getString("code").equals("302")) {
                            VktSession.createLoginSession("test1","test2","test3",PHPSession,"email","password");
                            Intent menu_intent = new Intent(LoginActivity.this, MenuActivity.class);
                            menu_intent.putExtra("create_session", true);
                            LoginActivity.this.startActivity(menu_intent);
                        } else if(res_json_object.has("desc")) {

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                decodedRedirectUrl = Html.fromHtml(res_json_object.getString("redirect_url"), Html.FROM_HTML_MODE_LEGACY).toString();
                            } else{
                                decodedRedirectUrl = Html.fromHtml(res_json_object.getString("redirect_url")).toString();
                            }

                            if(decodedRedirectUrl.startsWith("https://service.example/login")) {
                                Intent registration_intent = new Intent(LoginActivity.this, Registration.class);

                                registration_intent.putExtra("continue_registration", true);
                                registration_intent.putExtra("continue_registration_data", decodedRedirectUrl);
                                registration_intent.putExtra("PHPsession", PHPSession);

                                loadingImage.setVisibility(RelativeLayout.GONE);
                                startActivity(registration_intent);
                            }
                        }
                    }

                    // Facebook follows the same rules as "yt", except that success is code 200
                    // instead of 302.
                    if(javaScriptInterfaceUrlType.equals("fb")) {
                        if(res_json_object.has("code") && res_json_object.getString("code").equals("200")) {
                            VktSession.createLoginSession("test1","test2","test3",PHPSession,"email","password");

                            Intent menu_intent = new Intent(LoginActivity.this, MenuActivity.class);
                            menu_intent.putExtra("create_session", true);

                            LoginActivity.this.startActivity(menu_intent);
                        } else if(res_json_object.has("desc")) {

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                decodedRedirectUrl = Html.fromHtml(res_json_object.getString("redirect_url"), Html.FROM_HTML_MODE_LEGACY).toString();
                            } else{
                                decodedRedirectUrl = Html.fromHtml(res_json_object.getString("redirect_url")).toString();
                            }

                            if(decodedRedirectUrl.startsWith("https://service.example/login")) {
                                Intent registration_intent = new Intent(LoginActivity.this, Registration.class);

                                registration_intent.putExtra("continue_registration", true);
                                registration_intent.putExtra("continue_registration_data", decodedRedirectUrl);
                                registration_intent.putExtra("PHPsession", PHPSession);

                                loadingImage.setVisibility(RelativeLayout.GONE);
                                startActivity(registration_intent);
                            }
                        }
                    }

                    if(javaScriptInterfaceUrlType.equals("ok")) {
                        if(res_json_object.has("code") && res_json_object.getString("code").equals("200")) {
                            VktSession.createLoginSession("test1","test2","test3",PHPSession,"email","password");

                            Intent menu_intent = new Intent(LoginActivity.this, MenuActivity.class);
                            menu_intent.putExtra("create_session", true);

                            LoginActivity.this.startActivity(menu_intent);
                        } else if(res_json_object.has("desc")) {

                            // For ok, tw and vk, the desc text itself is unescaped and tested as
                            // the redirect URL. A desc that does not start with the login path
                            // changes nothing on screen.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                decodedRedirectUrl = Html.fromHtml(res_json_object.getString("desc"), Html.FROM_HTML_MODE_LEGACY).toString();
                            } else{
                                decodedRedirectUrl = Html.fromHtml(res_json_object.getString("desc")).toString();
                            }

                            if(decodedRedirectUrl.startsWith("https://service.example/login")) {
                                Intent registration_intent = new Intent(LoginActivity.this, Registration.class);

                                registration_intent.putExtra("continue_registration", true);
                                registration_intent.putExtra("continue_registration_data", decodedRedirectUrl);
                                registration_intent.putExtra("PHPsession", PHPSession);

                                loadingImage.setVisibility(RelativeLayout.GONE);
                                startActivity(registration_intent);
                            }
                        }
                    }

                    // The vk branch sits in this if's else, so it is reached only when the type is
                    // not "tw". The yt, fb and ok checks above are separate ifs, and at most one
                    // of them matches any type.
                    if(javaScriptInterfaceUrlType.equals("tw")) {
                        if(res_json_object.has("code") && res_json_object.getString("code").equals("200")) {
                            VktSession.createLoginSession("test1","test2","test3",PHPSession,"email","password");

                            Intent menu_intent = new Intent(LoginActivity.this, MenuActivity.class);
                            menu_intent.putExtra("create_session", true);

                            LoginActivity.this.startActivity(menu_intent);
                        } else if(res_json_object.has("desc")) {

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                decodedRedirectUrl = Html.fromHtml(res_json_object.getString("desc"), Html.FROM_HTML_MODE_LEGACY).toString();
                            } else{
                                decodedRedirectUrl = Html.fromHtml(res_json_object.getString("desc")).toString();
                            }

                            if(decodedRedirectUrl.startsWith("https://service.example/login")) {
                                Intent registration_intent = new Intent(LoginActivity.this, Registration.class);

                                registration_intent.putExtra("continue_registration", true);
                                registration_intent.putExtra("continue_registration_data", decodedRedirectUrl);
                                registration_intent.putExtra("PHPsession", PHPSession);

                                loadingImage.setVisibility(RelativeLayout.GONE);
                                startActivity(registration_intent);
                            }
                        }
                    } else {
                        if(javaScriptInterfaceUrlType.equals("vk")) {
                            if(res_json_object.has("code") && res_json_object.getString("code").equals("200")) {
                                VktSession.createLoginSession("test1","test2","test3",PHPSession,"email","password");
                                Intent menu_intent = new Intent(LoginActivity.this, MenuActivity.class);
                                menu_intent.putExtra("create_session", true);
                                LoginActivity.this.startActivity(menu_intent);
                            } else if(res_json_object.has("desc")) {

                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    decodedRedirectUrl = Html.fromHtml(res_json_object.getString("desc"), Html.FROM_HTML_MODE_LEGACY).toString();
                                } else{
                                    decodedRedirectUrl = Html.fromHtml(res_json_object.getString("desc")).toString();
                                }

                                if(decodedRedirectUrl.startsWith("https://service.example/login")) {
                                    Intent registration_intent = new Intent(LoginActivity.this, Registration.class);

                                    registration_intent.putExtra("continue_registration", true);
                                    registration_intent.putExtra("continue_registration_data", decodedRedirectUrl);
                                    registration_intent.putExtra("PHPsession", PHPSession);

                                    loadingImage.setVisibility(RelativeLayout.GONE);
                                    startActivity(registration_intent);
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    // Malformed JSON or a missing field shows the data-processing error with the
                    // full stack trace text.
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String error_text = errors.toString();

                    final JSONExceptionHandler json_resp_exception_handler = new JSONExceptionHandler(
                            LoginActivity.this,
                            error_text,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.error_occurred_while_processing_data),
                            getResources().getString(R.string.error_ok)
                    );
                }
            }
        }
    }

    /**
     * GET of the version endpoint in the user's language. Besides the version data, this is the
     * only step that sets PHPSession. It takes the PHPSESSID value from the Set-Cookie header, so
     * PHPSESSID=abc123; path=/ gives abc123.
     */
    private class VktCheckVersionRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection c = null;
            BufferedReader reader = null;

            try {
                URL u = new URL(strings[0]);

                c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("GET");
                c.setRequestProperty("OS-HEADER", "android");

                c.connect();
                int status = c.getResponseCode();

                if(status == 404) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                }

                if(status == 500) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                    return null;
                }

                InputStream inputStream = c.getInputStream();

                // getHeaderField returns only the last Set-Cookie value when several are sent.
                // With no such header, matcher(null) throws; with no PHPSESSID in it, get(0)
                // throws. Either way, the catch returns null and PHPSession keeps its old value.
                String header = c.getHeaderField("Set-Cookie");

                Pattern pattern = Pattern.compile("PHPSESSID=([^;]+)");
                Matcher matcher = pattern.matcher(header);

                List<String> matches = new ArrayList<String>();
                while (matcher.find()) {
                    matches.add(matcher.group(1));
                }

                PHPSession = matches.get(0);
                StringBuffer buffer = new StringBuffer();

                if (inputStream == null) {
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
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }

                String result = buffer.toString();

                return result;
            } catch (Exception e) {
                return null;
            } finally{
                if (c != null) {
                    c.disconnect();
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }

        }

        private Exception exceptionToBeThrown;

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The full-screen loading image is hidden in every outcome, so the login form becomes
            // usable even when the check fails.
            loadingImage.setVisibility(RelativeLayout.GONE);
            JSONObject data_json_obj;

            // A recorded 404 or 500, or a null stream or empty body, is reported with err_type
            // 500. Dialogs are skipped while the activity is finishing, as it is when a stored
            // session has already opened MenuActivity.
            if(exceptionToBeThrown!=null){
                littleProgressBar.setVisibility(ProgressBar.GONE);
                String err_type = "500";
                if(!LoginActivity.this.isFinishing()){
                    NotClosingActivityExceptionHandler not_closing_exception_handler = new NotClosingActivityExceptionHandler(LoginActivity.this, err_type, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request),getResources().getString(R.string.error_ok));
                }
            } else if(s == null ) {
                String err_type = "empty_response";
                NotClosingActivityExceptionHandler not_closing_exception_handler = new NotClosingActivityExceptionHandler(LoginActivity.this, err_type, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request),getResources().getString(R.string.error_ok));
            } else if(s.equals("")) {
                String err_type = "empty_response";
                if(!LoginActivity.this.isFinishing()){
                    NotClosingActivityExceptionHandler not_closing_exception_handler = new NotClosingActivityExceptionHandler(LoginActivity.this, err_type, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request),getResources().getString(R.string.error_ok));
                }
            } else if(s.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                String err_type = "db_bad";
                if(!LoginActivity.this.isFinishing()){
                    NotClosingActivityExceptionHandler not_closing_exception_handler = new NotClosingActivityExceptionHandler(LoginActivity.this, err_type, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request),getResources().getString(R.string.error_ok));
                }
            } else {
                try {
                    data_json_obj = new JSONObject(s);
                    // The notice appears only for code 200 together with an app_version greater
                    // than the installed versionCode. Server 15 against installed 14 shows it; 14
                    // against 14 does not.
                    if(data_json_obj.has("code") && data_json_obj.getString("code").equals("200") && data_json_obj.has("app_version") && Integer.parseInt(data_json_obj.getString("app_version")) > versionCode) {
                        loginoldVersion.setVisibility(View.VISIBLE);
                        loadingImage.setVisibility(RelativeLayout.GONE);
                        // Keeps the keyboard hidden while the outdated-version notice covers the
                        // form.
                        LoginActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                } catch (JSONException e) {

                }
            }
        }
    }

    /**
     * Posts the email/password form to the API. Every failure is only recorded on the worker
     * thread: 404 or 500 sets a marker exception, any other exception is stored as it is, and a
     * missing or empty body returns null. onPostExecute turns these into dialogs on the main
     * thread.
     */
    private class VktPostRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(strings[0]);
                String urlParameters  = strings[1];

                urlConnection = (HttpURLConnection) url.openConnection();

                byte[] postData       = urlParameters.getBytes( StandardCharsets.UTF_8 );
                int    postDataLength = postData.length;
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + PHPSession + "; a=1");
                urlConnection.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
                urlConnection.setUseCaches( false );
                urlConnection.setDoOutput(true);

                try( DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream())) {
                    wr.write( postData );
                }

                urlConnection.connect();
                int status = urlConnection.getResponseCode();

                // Both statuses set the same marker without a code string, and onPostExecute
                // reports both as 500.
                if(status == 404 || status == 500) {
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                // A null stream or empty body returns null without an exception, and onPostExecute
                // reports it as empty_response.
                if (inputStream == null) {
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                if (buffer.length() == 0) {
                    return null;
                }

                String result = buffer.toString();

                return result;
            } catch (Exception e) {
                // Storing the exception keeps all dialog work in onPostExecute on the main thread.
                exceptionToBeThrown = e;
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
        }

        private Exception exceptionToBeThrown;

        /**
         * Enables the login button again and hides the captcha block before anything else, so each
         * reply starts from a clean state. A new 503 below shows the captcha again.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            loginButton.setClickable(true);

            littleProgressBar.setVisibility(ProgressBar.GONE);
            catsLayout.setVisibility(View.GONE);
            isShowCats = false;

            JSONObject data_json_obj;

            if(exceptionToBeThrown!=null){
                littleProgressBar.setVisibility(ProgressBar.GONE);
                String err_type = "500";
                if(!LoginActivity.this.isFinishing()){
                    NotClosingActivityExceptionHandler not_closing_exception_handler = new NotClosingActivityExceptionHandler(LoginActivity.this, err_type, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request),getResources().getString(R.string.error_ok));
                }
            } else if(s == null || s.equals("")) {
                String err_type = "empty_response";
                if(!LoginActivity.this.isFinishing()){
                    NotClosingActivityExceptionHandler not_closing_exception_handler = new NotClosingActivityExceptionHandler(LoginActivity.this, err_type, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request),getResources().getString(R.string.error_ok));
                }
            } else if(s.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                String err_type = "db_bad";
                if(!LoginActivity.this.isFinishing()){
                    NotClosingActivityExceptionHandler not_closing_exception_handler = new NotClosingActivityExceptionHandler(LoginActivity.this, err_type, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request),getResources().getString(R.string.error_ok));
                }
            } else {
                try {
                    data_json_obj = new JSONObject(s);

                    // A reply with a code field is either a failure or a captcha demand. A reply
                    // without one is the user record. Code replies are acted on only while the
                    // activity is not finishing.
                    if(data_json_obj.has("code")){
                        if(!LoginActivity.this.isFinishing()){

                            // 503 asks for the captcha. The first time after a recreated activity
                            // (catsUpdateCount 0 and saved state present), the fragment is added
                            // with a back-stack entry. On a fresh start, and on every later 503,
                            // it is replaced instead. Each fragment receives PHPSession under the
                            // key PHPSESSION.
                            if(data_json_obj.getInt("code") == 503) {
                                isShowCats = true;

                                if(catsUpdateCount == 0 && globalSavedInstanceState != null) {

                                    CaptchaViewFragment captchaInitObject = new CaptchaViewFragment();

                                    Bundle bundle = new Bundle();
                                    bundle.putString("PHPSESSION", PHPSession);
                                    captchaInitObject.setArguments(bundle);

                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    fragmentManager.beginTransaction()
                                            .add(R.id.captcha_fragment1, captchaInitObject,"captcha_fragment2")
                                            .addToBackStack(null).commit();
                                } else {
                                    FragmentTransaction ft = LoginActivity.this.getSupportFragmentManager().beginTransaction();

                                    CaptchaViewFragment captchaInitObject = new CaptchaViewFragment();
                                    Bundle bundle = new Bundle();

                                    bundle.putString("PHPSESSION", PHPSession);
                                    captchaInitObject.setArguments(bundle);

                                    ft.replace(R.id.captcha_fragment1, captchaInitObject, "captcha_fragment2");
                                    ft.commit();
                                }

                                // Incremented after placement, so every 503 after the first takes
                                // the replace path.
                                catsUpdateCount++;

                                littleProgressBar.setVisibility(ProgressBar.GONE);
                                // Shows the captcha block and scrolls after layout so it comes
                                // into view. isShowCats, now true, makes the next login press send
                                // the answers.
                                catsLayout.setVisibility(View.VISIBLE);

                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                    }
                                });
                            } else {
                                Message msg = scrollViewHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString("desc", data_json_obj.getString("desc"));
                                msg.setData(bundle);
                                scrollViewHandler.sendMessage(msg);
                            }
                        }
                    } else {
                        // first, uid and email are all required. A missing one throws
                        // JSONException before any session is created.
                        String userName = data_json_obj.getString("first");
                        String uid      = data_json_obj.getString("uid");
                        String email    = data_json_obj.getString("email");

                        //Create login session
                        VktSession.createLoginSession(userName, email, uid, PHPSession, loginEmail, loginPassword);

                        CookieManager cookieManager = CookieManager.getInstance();
                        user = VktSession.getUserDetails();
                        // The WebView cookie store gets the session id read back from the stored
                        // session, so later WebView pages on the service domain share the login.
                        cookieManager.setCookie(".service.example", "PHPSESSID=" + user.get("PHPSESSID"));
                        cookieManager.getCookie(".vk.com");

                        // showTips=true is written to tipsSharedPref on every successful password
                        // login.
                        SharedPreferences sPref = getSharedPreferences("tipsSharedPref", MODE_PRIVATE);
                        SharedPreferences.Editor ed = sPref.edit();
                        ed.putBoolean("showTips", true);
                        ed.apply();

                        Intent menu_intent = new Intent(LoginActivity.this, MenuActivity.class);
                        // finish() removes this screen, so Back from the menu does not come back
                        // here. CLEAR_TOP reuses an existing MenuActivity in the task and drops
                        // anything above it.
                        menu_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        LoginActivity.this.startActivity(menu_intent);
                        LoginActivity.this.finish();
                    }

                } catch (JSONException e) {
                    // A reply that is neither JSON nor one of the known error bodies, or one that
                    // lacks a required field, shows the data-processing error.
                    NotClosingActivityExceptionHandler not_closing_exception_handler = new NotClosingActivityExceptionHandler(LoginActivity.this, e.toString(), getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data),getResources().getString(R.string.error_ok));
                }
            }
        }
    }

    /**
     * POSTs form data with the same steps as VktPostRequest. The difference is that its cookie
     * comes from the PHPSESSID entry of the stored user details rather than from PHPSession.
     * Failures are recorded in exceptionToBeThrown.
     */
    private class CaptchaCheck extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {

                URL url = new URL(strings[0]);
                String urlParameters  = strings[1];

                urlConnection = (HttpURLConnection) url.openConnection();

                byte[] postData       = urlParameters.getBytes( StandardCharsets.UTF_8 );
                int    postDataLength = postData.length;
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                // user comes from getUserDetails in onCreate, or is refreshed after a password
                // login, so the cookie carries whatever PHPSESSID value that map holds at call
                // time.
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");
                urlConnection.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
                urlConnection.setUseCaches( false );
                urlConnection.setDoOutput(true);

                try( DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream())) {
                    wr.write( postData );
                }

                urlConnection.connect();
                int status = urlConnection.getResponseCode();

                // As in VktPostRequest, 404 and 500 set the marker exception, while other error
                // statuses throw from getInputStream and are stored by the catch block.
                if(status == 404 || status == 500) {
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                if (inputStream == null) {
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                // An empty body returns null without recording an exception.
                if (buffer.length() == 0) {
                    return null;
                }

                String result = buffer.toString();

                return result;
            } catch (Exception e) {
                exceptionToBeThrown = e;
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
        }

        /**
         * Written only on the worker thread inside doInBackground.
         */
        private Exception exceptionToBeThrown;
    }
}
