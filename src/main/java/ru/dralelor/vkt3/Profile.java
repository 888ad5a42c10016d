/*
 * Links the chosen network's account to the logged-in user in one of two ways, chosen by the extra
 * "wtype". onCreate fills the URL and label fields from it. The attach button then either starts
 * Google sign-in, whose result goes through onActivityResult and handleSignInResult, or loads the
 * ulogin page in the WebView. When that page redirects to the token page, HelloWebViewClient
 * injects a script that returns the page's HTML to PageLoadListener, which pulls out the token.
 * Both paths end in a VktHandlerPostRequest carrying PHPSession, and its onPostExecute shows
 * either the success block or an error.
 */
package ru.dralelor.vkt3;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links an account of one network (String extra "wtype") to the logged-in user, the way the login
 * screen's buttons reach their handlers: VK, Facebook, Twitter, Instagram and Odnoklassniki through
 * the ulogin page in the WebView, whose token the HTMLOUT interface reads and posts to the
 * network's handler; YouTube and Google+ through the Google sign-in, whose server auth code goes to
 * handle_yt.php. The handlers bind the account to the user of the session cookie sent.
 */
public class Profile extends VktMenuActivity {
    /**
     * Request code shared by startActivityForResult in the attach button and the check in
     * onActivityResult; any value works while the two agree.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Session details read once in onCreate; only the PHPSESSID entry is used after that.
     */
    HashMap<String, String> user;
    String PHPSession;
    String wtype;
    /**
     * Set per network, but in this class it is only compared with "yt", which sends the attach
     * button to Google sign-in instead of the WebView.
     */
    String javaScriptInterfaceUrlType = "";
    String uloginUrl = "";
    /**
     * Prefix of the page that carries the token; it stays empty for the Google cases, so
     * onPageFinished never scrapes them.
     */
    String tokenPageUrl = "";
    /**
     * Handler that receives the scraped token; empty for the Google cases, which post to
     * handle_yt.php instead.
     */
    String handlerUrl = "";
    String networkName = "";
    int networkIcon;
    WebView mWebview;
    ImageView backButton;
    Button attachButton;
    LinearLayout errorBlock, successBlock;
    TextView errorText, successText;
    ProgressBar littleProgressBar;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-in request is handled here; other request codes get just the superclass
        // handling.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setToolbar(R.id.profile_toolbar);

        // requestServerAuthCode with true asks Google for a code the server can exchange for a
        // refresh token as well, so the server can act on the account later.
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

        // Passing the activity to enableAutoManage ties the client's connection to this activity's
        // lifecycle and makes the activity its connection-failure listener.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        VktSession = new VktSessionManager(getApplicationContext());
        VktSession.checkLogin();
        user = VktSession.getUserDetails();
        // The session id goes with every handler POST and is also set as a cookie for handler
        // pages loaded in the WebView.
        PHPSession = user.get("PHPSESSID");

        // A wtype outside the cases below leaves every URL empty and networkIcon at 0.
        wtype = getIntent().getStringExtra("wtype");

        // The ulogin pages and handlers are the login screen's (LoginActivity).
        switch (wtype) {
            case "1":
                javaScriptInterfaceUrlType = "vk";
                networkName = getResources().getString(R.string.vkontake);
                networkIcon = R.drawable.vk_icon;
                // Loaded into the WebView when attach is tapped; the flow finishes when ulogin
                // redirects to a page starting with tokenPageUrl.
                uloginUrl = "https://ulogin.ru/auth.php?name=vkontakte&window=1&lang=en&fields=first_name,last_name&force_fields=&host=service.example&optional=&redirect_uri=&verify=&screen=1680x1050&url=&providers=vkontakte&hidden=&m=0&page=https%3A%2F%2Fservice.example%2F&icons_32=&icons_16=&theme=classic&client=";
                tokenPageUrl = "https://ulogin.ru/auth.php?name=vkontakte&code=";
                handlerUrl = "https://service.example/app_handlers/update_vk.php";
                break;
            case "2":
                javaScriptInterfaceUrlType = "fb";
                networkName = getResources().getString(R.string.facebook);
                networkIcon = R.drawable.fb_icon;
                uloginUrl = "https://ulogin.ru/auth.php?name=facebook&window=1&lang=en&;fields=first_name,last_name,sex,city,country,bdate,photo&force_fields=&host=service.example&optional=&redirect_uri=&verify=&screen=1680x1050&url=&providers=facebook&hidden=&m=0&page=https%3A%2F%2Ffacebook.com%2F&icons_32=&icons_16=&theme=classic&client=";
                tokenPageUrl = "https://ulogin.ru/auth.php?name=facebook&code=";
                handlerUrl = "https://service.example/app_handlers/update_fb.php?login=1";
                break;
            case "3":
                javaScriptInterfaceUrlType = "tw";
                networkName = getResources().getString(R.string.twitter);
                networkIcon = R.drawable.tw_icon;
                uloginUrl = "https://ulogin.ru/auth.php?name=twitter&window=1&lang=en&;fields=first_name&force_fields=&host=service.example&optional=&redirect_uri=&verify=&screen=1680x1050&url=&providers=twitter&hidden=&m=0&page=https%3A%2F%2Ftwitter.com%2F&icons_32=&icons_16=&theme=classic&client=";
                tokenPageUrl = "https://ulogin.ru/auth.php?name=twitter&oauth_token=";
                handlerUrl = "https://service.example/app_handlers/handle_tw.php";
                break;
            case "4":
                // The login screen has no Instagram button: same ulogin page for its provider,
                // and a handler named like the others.
                javaScriptInterfaceUrlType = "in";
                networkName = getResources().getString(R.string.instagram);
                networkIcon = R.drawable.in_icon;
                uloginUrl = "https://ulogin.ru/auth.php?name=instagram&window=1&lang=en&;fields=first_name,last_name&force_fields=&host=service.example&optional=&redirect_uri=&verify=&screen=1680x1050&url=&providers=instagram&hidden=&m=0&page=https%3A%2F%2Finstagram.com%2F&icons_32=&icons_16=&theme=classic&client=";
                tokenPageUrl = "https://ulogin.ru/auth.php?name=instagram&code=";
                handlerUrl = "https://service.example/app_handlers/handle_in.php";
                break;
            case "5":
                javaScriptInterfaceUrlType = "yt";
                networkName = getResources().getString(R.string.creation_layout_youtube);
                networkIcon = R.drawable.yt_icon;
                // YouTube and Google+ set no URLs: the "yt" type sends them through Google
                // sign-in, and the server code goes to handle_yt.php.
                break;
            case "7":
                javaScriptInterfaceUrlType = "yt";
                networkName = getResources().getString(R.string.creation_layout_google_plus);
                networkIcon = R.drawable.gp_icon;
                break;
            case "8":
                javaScriptInterfaceUrlType = "ok";
                networkName = getResources().getString(R.string.odnoklassniki);
                networkIcon = R.drawable.ok_icon;
                uloginUrl = "https://ulogin.ru/auth.php?name=odnoklassniki&window=1&lang=en&;fields=first_name,last_name,sex,city,country,bdate,photo&force_fields=&host=service.example&optional=&redirect_uri=&verify=&screen=1680x1050&url=&providers=odnoklassniki&hidden=&m=0&page=https%3A%2F%2Fok.ru%2F&icons_32=&icons_16=&theme=classic&client=";
                tokenPageUrl = "https://ulogin.ru/auth.php?name=odnoklassniki&code=";
                handlerUrl = "https://service.example/app_handlers/handle_ok.php";
                break;
        }

        ((ImageView) findViewById(R.id.profile_network_icon)).setImageResource(networkIcon);
        ((TextView) findViewById(R.id.profile_network_name)).setText(networkName);

        littleProgressBar = (ProgressBar) findViewById(R.id.little_progressbar);
        // MULTIPLY tints the spinner's indeterminate drawable with the app colour.
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);
        errorBlock = (LinearLayout) findViewById(R.id.profile_error_block);
        errorText = (TextView) findViewById(R.id.profile_error_text);
        successBlock = (LinearLayout) findViewById(R.id.profile_success_block);
        successText = (TextView) findViewById(R.id.profile_success_text);

        mWebview = (WebView) findViewById(R.id.profile_webview);
        WebSettings settings = mWebview.getSettings();
        // JavaScript is needed for the javascript: URL injected in onPageFinished and for the
        // HTMLOUT bridge it calls.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        // The name must match window.HTMLOUT in the script that onPageFinished injects.
        mWebview.addJavascriptInterface(new PageLoadListener(), "HTMLOUT");
        mWebview.setWebViewClient(new HelloWebViewClient());

        backButton = (ImageView) findViewById(R.id.vkt_profile_backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileListIntent = new Intent(Profile.this, ProfileList.class);
                // CLEAR_TOP returns to the ProfileList below in the stack and closes this screen,
                // instead of stacking a new list.
                profileListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(profileListIntent);
            }
        });

        attachButton = (Button) findViewById(R.id.profile_attach_button);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any error from an earlier attempt before a retry starts.
                errorBlock.setVisibility(View.GONE);
                if (javaScriptInterfaceUrlType.equals("yt")) {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                } else {
                    mWebview.setVisibility(View.VISIBLE);
                    mWebview.loadUrl(uloginUrl);
                }
            }
        });
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // A cancelled or failed sign-in, or a null result, ends in the same error message and
        // sends nothing.
        if (result != null && result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            littleProgressBar.bringToFront();
            littleProgressBar.setVisibility(View.VISIBLE);
            String apiUrl = "https://service.example/app_handlers/handle_yt.php";
            // Gives a form body such as login=1&code=4/abc, with the auth code as the SDK returned
            // it.
            String urlParameters = "login=1" + "&" + "code=" + acct.getServerAuthCode();
            // Same three arguments as the token path: handler URL, form body, session id.
            new VktHandlerPostRequest().execute(apiUrl, urlParameters, PHPSession);
        } else {
            showError(getResources().getString(R.string.task_performing_gp_login_error));
        }
    }

    private void showError(String text) {
        mWebview.setVisibility(View.GONE);
        errorText.setText(text);
        errorBlock.setVisibility(View.VISIBLE);
    }

    private class HelloWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The empty check matters because every URL starts with "", so without it the Google
            // cases would scrape every page the WebView finished loading.
            if (!tokenPageUrl.equals("") && url.startsWith(tokenPageUrl)) {
                // Sends the whole document back as one string to PageLoadListener.processHTML,
                // wrapped in html tags.
                view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                littleProgressBar.bringToFront();
                littleProgressBar.setVisibility(View.VISIBLE);
                // The WebView is hidden while the handler request runs; onPostExecute hides the
                // spinner, and showError hides the WebView again on failure.
                mWebview.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Before the WebView follows a link to the app handlers, the session cookie is set so
            // the server treats the request as this user's.
            if (url.startsWith("https://service.example/app_handlers/")) {
                CookieManager cookieManager = CookieManager.getInstance();
                // The leading dot makes the cookie apply to the domain and its subdomains.
                cookieManager.setCookie(".service.example", "PHPSESSID=" + PHPSession);
                cookieManager.setCookie(".service.example", "mobile_os=android");
            }
            // Returning false lets the WebView load the URL itself; only the cookies are added.
            return false;
        }

        /**
         * Newer WebView versions call this overload; it forwards to the string version so both act
         * the same.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    }

    private class PageLoadListener {
        @JavascriptInterface
        public void processHTML(String html) {
            // The lazy group stops at the first closing quote: a page containing token = 'abc123'
            // gives matcher.group(1) abc123, posted as token=abc123.
            Pattern pattern = Pattern.compile("token = '(.*?)'");
            Matcher matcher = pattern.matcher(html);

            // Without a match nothing is posted.
            if (matcher.find()) {
                String urlParameters = "token=" + matcher.group(1);
                new VktHandlerPostRequest().execute(handlerUrl, urlParameters, PHPSession);
            }
        }
    }

    private class VktHandlerPostRequest extends VktInvalidTask {
        @Override
        protected void onPostExecute(String s) {
            // The superclass's onPostExecute runs first.
            super.onPostExecute(s);
            // The spinner is hidden whatever the outcome, before the response is checked.
            littleProgressBar.setVisibility(View.GONE);

            // A null result is treated as no response from the server and is shown in the error
            // dialog with the trace text "empty_response".
            if (s == null) {
                new JSONExceptionHandler(Profile.this, "empty_response", getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else {
                try {
                    JSONObject res = new JSONObject(s);
                    // The handlers answer 200 when the account is linked; the Google one answers
                    // 302 as on the login screen.
                    if (res.has("code") && (res.getString("code").equals("200") || res.getString("code").equals("302"))) {
                        errorBlock.setVisibility(View.GONE);
                        attachButton.setVisibility(View.GONE);
                        // Hides the attach button, so the same account cannot be sent twice from
                        // this screen.
                        successText.setText(getResources().getString(R.string.profile_account_attached, networkName));
                        successBlock.setVisibility(View.VISIBLE);
                    } else if (res.has("desc")) {
                        // The server's desc text is shown as it is in the error block.
                        showError(res.getString("desc"));
                    } else {
                        // Valid JSON with neither a success code nor desc gets the generic
                        // server-request message.
                        showError(getResources().getString(R.string.error_server_request));
                    }
                } catch (JSONException e) {
                    // The stack trace is written into a string and passed to the error dialog
                    // along with a data-processing message.
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String error_text = errors.toString();
                    new JSONExceptionHandler(Profile.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                }
            }
        }
    }
}
