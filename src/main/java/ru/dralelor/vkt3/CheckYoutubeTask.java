/*
 * Sends a check_youtube POST for one task to a remote API and acts on the reply in the UI. The
 * constructor does all the setup. It takes the video or comment id and the user or channel from
 * the task link, maps the numeric task type to a youtube_type name, and reads the session id and
 * the youtube_expired cookie into fields. It then shows the small progress bar and starts
 * VktCheckYoutubeRequest. The background step returns the reply body, or null on any failure.
 * onPostExecute hides the spinner and, depending on the reply, starts Google sign-in, shows an
 * error dialog, or on code 200 reports the task price and the new balance. The context passed in
 * must be an Activity, because it is cast to one to find views, start sign-in and edit its Intent.
 */
package ru.dralelor.vkt3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckYoutubeTask {
    WebView webView;
    Context ctx;
    String taskId;
    String taskPrice;
    String url;
    int taskType;
    /**
     * Set by the background request just before it returns null, and passed to the error handler
     * when onPostExecute gets a null result.
     */
    String exceptionErrorText = "";
    String youtubeUserName;
    String youtubeUserChannel;
    String decodedUrl;
    Uri uri;
    String videoId;
    String commentId;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code under which the result of the Google sign-in Activity comes back to ctx.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Value sent as the id field: the comment id for type 44 and the video id for every other
     * type.
     */
    String sourceId;
    ProgressBar littleProgressBar;
    RelativeLayout littleProgressBarSuccess;
    RelativeLayout littleProgressBarError;
    VktSessionManager VktSession;
    HashMap<String, String> user;
    int currentYear;
    /**
     * 1 when the domain's cookies hold youtube_expired=1, otherwise 0; it decides which Cookie
     * header the request sends.
     */
    int youtube_expire_flag;
    /**
     * Name sent as youtube_type, set from taskType by the constructor's switch; a type not listed
     * there leaves it unset.
     */
    String youtubeType;

    /**
     * Does all the work at construction and ends by starting the network request. Each instance
     * therefore sends exactly one check, and the caller does not need to call anything further.
     */
    CheckYoutubeTask(Context context, String turl, int ttype, String tid, String tprice, WebView mWebView) {
        webView = mWebView;
        ctx = context;
        taskId = tid;
        taskPrice = tprice;
        url = turl;
        taskType = ttype;
        youtubeUserName = "";
        youtubeUserChannel = "";
        try {
            // Query parameters are read from the decoded URL. If the encoded URL held "&amp;lc=",
            // decoding leaves "&amp;lc=", so the comment id sits under the parameter name
            // "amp;lc". For example, "watch?v=abc&amp;lc=xyz" gives v = "abc" and "amp;lc" =
            // "xyz".
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch(UnsupportedEncodingException uee){throw new AssertionError("UTF-8 is unknown");}
        uri = Uri.parse(decodedUrl);
        videoId = uri.getQueryParameter("v");
        // Null when the link has no such parameter; for type 44 that null then becomes sourceId.
        commentId = uri.getQueryParameter("amp;lc");

        // Asks for email, profile and YouTube scopes plus a server auth code for the given client
        // id. The client built below is used only to build the sign-in Intent when the server's
        // reply is an OAuth URL.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("email"), new Scope("profile"), new Scope("https://www.googleapis.com/auth/plus.login"), new Scope("https://www.googleapis.com/auth/plus.me"), new Scope("https://www.googleapis.com/auth/youtube"), new Scope("https://www.googleapis.com/auth/youtube.force-ssl"))
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", true)
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(ctx)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Only type 23 also parses the link, because subscribe checks send a user name or channel
        // instead of relying on the video id alone.
        switch(taskType) {
            case 22:
                youtubeType = "views";
                break;
            case 23:
                // Split yields more than one piece only when the marker occurs. For example,
                // ".../channel/UCabc" gives youtubeUserChannel "UCabc", and ".../user/foo" gives
                // youtubeUserName "foo"; the other one stays "".
                if(decodedUrl.split("/user/").length > 1) youtubeUserName = decodedUrl.split("/user/")[1];
                if(decodedUrl.split("/channel/").length > 1) youtubeUserChannel = decodedUrl.split("/channel/")[1];
                youtubeType = "subscribe";
                break;
            case 24:
                youtubeType = "like";
                break;
            case 25:
                youtubeType = "dislike";
                break;
            case 44:
                youtubeType = "comment_like";
                break;
            case 45:
                youtubeType = "watch_later";
                break;
            default:
                break;
        }

        // Comment-like checks are keyed by the comment id from the lc parameter; all other types
        // use the v parameter.
        if(taskType == 44) {
            sourceId = commentId;
        } else {
            sourceId = videoId;
        }

        // The spinner is looked up in the Activity's layout and tinted with the app colour by
        // multiplying its indeterminate drawable.
        littleProgressBar = (ProgressBar)((Activity)ctx).findViewById(R.id.little_progressbar);
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(ctx, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);
        littleProgressBarSuccess = (RelativeLayout)((Activity)ctx).findViewById(R.id.little_progressbar_success);
        littleProgressBarError = (RelativeLayout)((Activity)ctx).findViewById(R.id.little_progressbar_error);

        // checkLogin runs before getUserDetails; the resulting map supplies the PHPSESSID that the
        // request sends as a cookie.
        VktSession = new VktSessionManager(ctx);
        VktSession.checkLogin();
        user = VktSession.getUserDetails();

        // The current calendar year is sent as js_on.
        currentYear = Calendar.getInstance().get(Calendar.YEAR);

        String urlParameters;
        String requestURL = "https://service.example/api/all.php";
        // For type 24, tid "7" and video "abc", the body becomes
        // action=check_youtube&youtube_type=like&tid=7&id=abc&username=&channel=&js_on= followed
        // by the year.
        String action = "action=check_youtube";
        // The user and channel, taken from the link, are form-encoded so that each arrives as a
        // single field.
        urlParameters = action + "&youtube_type=" + youtubeType + "&tid=" + taskId + "&id=" + sourceId + "&username=" + Uri.encode(youtubeUserName) + "&channel=" + Uri.encode(youtubeUserChannel) + "&js_on=" + Integer.toString(currentYear);

        //flag youtube_expire_flag
        CookieManager cookieManager = CookieManager.getInstance();
        // Stores a=1 on the service domain before reading the domain's cookies back, so the read
        // covers that cookie as well.
        cookieManager.setCookie(".service.example", "a=1");
        String dralelor_cookie = cookieManager.getCookie(".service.example");
        // A cookie string such as "a=1; youtube_expired=1" sets the flag to 1; any string without
        // that exact pair gives 0.
        if(dralelor_cookie.contains("youtube_expired=1")) {
            youtube_expire_flag = 1;
        } else {
            youtube_expire_flag = 0;
        }

        // Raises the spinner above its siblings before showing it, so overlapping views do not
        // hide it.
        littleProgressBar.bringToFront();
        littleProgressBar.setVisibility(View.VISIBLE);

        // Arguments must be in the order endpoint URL, then form body, because doInBackground
        // reads params[0] and params[1].
        new VktCheckYoutubeRequest().execute(requestURL, urlParameters);
    }

    /**
     * Runs the HTTP exchange off the UI thread and handles the reply on it. It uses the outer
     * instance's fields for the cookie, the session and the error text.
     */
    private class VktCheckYoutubeRequest extends AsyncTask<String, Void, String> {
        /**
         * Set together with a null return for HTTP 404 or 500, a null stream, or an empty body.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {
            URL url;
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            String api_response = null;
            String urlParameters;

            try {
                url = new URL(params[0]);
                urlParameters = params[1];
                conn = (HttpURLConnection) url.openConnection();
                // Content-Length is the byte count after UTF-8 encoding, not the character count.
                // A non-ASCII character counts two or more bytes; "action=check_youtube" alone is
                // 20.
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("OS-HEADER", "android");
                // The session cookie is always sent. The second cookie is a=1 when the flag is 0,
                // or echoes youtube_expired=1 back to the server otherwise.
                if (youtube_expire_flag == 0) {
                    conn.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");
                } else {
                    conn.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; youtube_expired=" + youtube_expire_flag);
                }
                conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                // Try-with-resources closes the output stream once the body is written, before the
                // response is requested.
                try(DataOutputStream wr = new DataOutputStream( conn.getOutputStream())) {
                    wr.write(postData);
                }
                conn.connect();

                // Only 404 and 500 are mapped to codes here. Other error statuses make
                // getInputStream throw an IOException, which the catch below handles.
                int statusCode = conn.getResponseCode();
                if(statusCode == 404) {
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return api_response;
                } else if(statusCode == 500) {
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                    return api_response;
                }

                InputStream inputStream = conn.getInputStream();
                StringBuffer buffer = new StringBuffer();

                // A null stream is turned into the null_string_returned code, so the reader is
                // never built on null.
                if (inputStream == null) {
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "null_string_returned";
                    return api_response;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // Each line is read back with "\n" appended, so a reply of "1" becomes "1\n";
                // onPostExecute strips these before comparing.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                // Length is zero only when the stream yielded no line at all.
                if (buffer.length() == 0) {
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return api_response;
                }
                api_response = buffer.toString();
                return api_response;
            } catch(Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_occurred_while_processing_data), ctx.getResources().getString(R.string.error_ok));
                return api_response;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (final IOException e) {
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Null covers every failure return from doInBackground; the handler shows the stored
            // code, such as "404" or "empty_string_returned".
            if(result == null) {
                littleProgressBar.setVisibility(View.GONE);
                new JSONExceptionHandler(ctx, exceptionErrorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            }
            else if(exceptionToBeThrown != null) {
                littleProgressBar.setVisibility(View.GONE);
                result = "500";
                new JSONExceptionHandler(ctx, result, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            }
            else if(result.equals("")) {
                result = "empty_response";
                new JSONExceptionHandler(ctx, result, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            } else if(result.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                littleProgressBar.setVisibility(View.GONE);
                result = "db_bad";
                new JSONExceptionHandler(ctx, result, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            } else {
                // CR and LF are removed only for the plain comparisons below, so "1\n" matches
                // "1". JSON parsing later uses the unstripped result.
                String content = result.replaceAll("[\n\r]", "");
                littleProgressBar.setVisibility(View.GONE);
                // A reply that is an OAuth URL starts Google sign-in; the outcome returns to the
                // Activity under RC_SIGN_IN.
                if(content.startsWith("https://accounts.google.com/o/oauth2")) {
                    // server asks for Google authorization: start the sign-in flow
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    ((Activity)ctx).startActivityForResult(signInIntent, RC_SIGN_IN);
                } else if(content.equals("1")) {
                    // Reply "1" shows the not-performed message. Like every dialog here, it is
                    // built only while the Activity is not finishing.
                    if (!((Activity) ctx).isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getResources().getString(R.string.task_performing_error_occured)).setIcon(R.drawable.customdialog_error_icon).setMessage(ctx.getResources().getString(R.string.task_performing_task_not_performed_10)).setCancelable(true)
                                .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        // getButton is called after show(), because an AlertDialog's buttons exist
                        // only once the dialog has been created.
                        Button bp = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                        bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                    }
                } else if(content.equals("3")) {
                    // Reply "3" shows the task-not-valid message in the same dialog layout.
                    if (!((Activity) ctx).isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getResources().getString(R.string.task_performing_error_occured)).setIcon(R.drawable.customdialog_error_icon).setMessage(ctx.getResources().getString(R.string.task_performing_task_not_valid)).setCancelable(true)
                                .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        Button bp = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                        bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                    }
                } else if(content.equals("4")) {
                    // Reply "4" shows the bell-specific not-performed message.
                    if (!((Activity) ctx).isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getResources().getString(R.string.task_performing_error_occured)).setIcon(R.drawable.customdialog_error_icon).setMessage(ctx.getResources().getString(R.string.task_performing_task_not_performed_bell)).setCancelable(true)
                                .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        Button bp = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                        bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                    }
                } else {
                    // Any other reply is parsed as a JSON object; text that is not JSON lands in
                    // the JSONException catch.
                    JSONObject dataJsonObj;
                    try {
                        String balance;
                        dataJsonObj = new JSONObject(result);
                        if(dataJsonObj.has("code")) {
                            if(dataJsonObj.getString("code").equals("200")) {
                                // Only a task array of exactly two entries is used, and only its
                                // second entry (index 1) is taken.
                                if(dataJsonObj.has("task") && dataJsonObj.getJSONArray("task").length() == 2) {
                                    JSONObject addTaskObject = dataJsonObj.getJSONArray("task").getJSONObject(1);
                                    // The entry is appended to the JSON array in the Activity's
                                    // own Intent extra. Later calls to getIntent() then see the
                                    // longer task list; the extra must already hold JSON array
                                    // text.
                                    Intent checkTaskIntent = ((Activity)ctx).getIntent();
                                    String tasks_string = checkTaskIntent.getStringExtra("tasks_info_string");
                                    JSONArray tasksJsonArray = new JSONArray(tasks_string);
                                    tasksJsonArray.put(addTaskObject);
                                    checkTaskIntent.putExtra("tasks_info_string", tasksJsonArray.toString());
                                }
                                // getString throws if balance is missing, which sends a 200 reply
                                // without it to the catch.
                                balance = dataJsonObj.getString("balance");
                                if (!((Activity) ctx).isFinishing()) {
                                    // Builds the success text from the task_performed string, the
                                    // task price and the rubles string, and passes the new balance
                                    // and the flag 1 to ListDialogIntent.
                                    new ListDialogIntent(ctx, ctx.getResources().getString(R.string.task_performing_performed), ctx.getResources().getString(R.string.task_performing_task_performed) + taskPrice + ctx.getResources().getString(R.string.task_performing_rubles_added_to_balance), ctx.getResources().getString(R.string.task_performing_ok), balance, 1);
                                }
                            } else {
                                // A code other than 200 shows the server's desc text as the dialog
                                // message.
                                if (!((Activity) ctx).isFinishing()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle(ctx.getResources().getString(R.string.task_performing_error_occured)).setIcon(R.drawable.customdialog_error_icon).setMessage(dataJsonObj.getString("desc")).setCancelable(true)
                                            .setPositiveButton(ctx.getResources().getString(R.string.error_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    Button bp = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                    bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                                }
                            }
                        } else {
                            // A reply without a code also shows desc; if desc is missing too,
                            // getString throws and the catch reports it.
                            if (!((Activity) ctx).isFinishing()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                builder.setTitle(ctx.getResources().getString(R.string.task_performing_error_occured)).setIcon(R.drawable.customdialog_error_icon).setMessage(dataJsonObj.getString("desc")).setCancelable(true)
                                        .setPositiveButton(ctx.getResources().getString(R.string.error_ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                                Button bp = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                            }
                        }
                    } catch (JSONException e) {
                        // Parse or lookup failures are reported like background exceptions, with
                        // the stack trace text sent to JSONExceptionHandler.
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        String error_text = errors.toString();
                        new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_occurred_while_processing_data), ctx.getResources().getString(R.string.error_ok));
                    }
                }
            }
        }
    }
}
