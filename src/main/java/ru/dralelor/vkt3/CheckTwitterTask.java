/*
 * Asks the server whether the user has done a Twitter task and shows the outcome. The constructor
 * trims the task link and finds the progress views and the session. It then builds a form body and
 * starts VktCheckTwRequest, an AsyncTask that POSTs the body with the session cookie on a
 * background thread. onPostExecute reads the response and two shared fields, exceptionToBeThrown
 * and exceptionErrorText, which are set in the background. From these it loads a sign-in page in
 * the WebView, shows an error or result dialog, or appends a returned task to the activity's
 * intent extra. The Context must be an Activity, since every view lookup and dialog casts it.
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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the inputs and views for one check; each instance sends exactly one request, started from
 * its constructor.
 */
public class CheckTwitterTask {
    ProgressBar littleProgressBar;
    RelativeLayout littleProgressBarSuccess;
    RelativeLayout littleProgressBarError;
    /**
     * Session details from VktSessionManager; only the PHPSESSID entry is read here, to build the
     * Cookie header.
     */
    HashMap<String, String> user;
    VktSessionManager VktSession;
    String taskId;
    String url;
    int taskType;
    String taskPrice;
    String twUserId;
    int currentYear;
    Context ctx;
    WebView webView;
    /**
     * Written in doInBackground and read in onPostExecute, it carries the reason code for a
     * failure flagged in exceptionToBeThrown; it starts empty.
     */
    String exceptionErrorText = "";

    CheckTwitterTask(Context context, String taskUrl, int type, String twitterUserId, String id, String price, WebView webView) {
        ctx = context;
        this.webView = webView;
        taskId = id;
        taskPrice = price;
        url = taskUrl;
        taskType = type;
        twUserId = twitterUserId;
        // Drops the scheme and the host prefix so only the path is sent as target; a link with
        // scheme and host ending in user/status/123/ becomes user/status/123/.
        url = url.replaceAll(".*?://", "").replace("twitter.com/", "");
        // Removes one trailing slash, so user/status/123/ becomes user/status/123; the link must
        // be non-empty, or substring(-1) throws.
        if (url.substring(url.length()-1).equals("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // For types 12 and 41 only the third path segment is kept: user/status/123 splits into
        // [user, status, 123] and url becomes 123; a path with fewer than three segments throws
        // ArrayIndexOutOfBoundsException.
        if (taskType == 12 || taskType == 41) url = url.split("/")[2];

        littleProgressBar = (ProgressBar)((Activity)ctx).findViewById(R.id.little_progressbar);
        // Tints the spinner's indeterminate drawable with the app colour, using MULTIPLY blending.
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(ctx, R.color.vkt_progressbar_circle_color),android.graphics.PorterDuff.Mode.MULTIPLY);

        littleProgressBarSuccess = (RelativeLayout)((Activity)ctx).findViewById(R.id.little_progressbar_success);
        littleProgressBarError = (RelativeLayout)((Activity)ctx).findViewById(R.id.little_progressbar_error);

        VktSession = new VktSessionManager(ctx);
        VktSession.checkLogin();
        user = VktSession.getUserDetails();

        Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);

        String myUrl = "https://dralelor.ru/api/all.php";
        // The form body is built by plain concatenation; the task's link is form-encoded. js_on
        // carries the current year taken above.
        String myData = "action=check_twitter&" + "ttype=" + taskType + "&" + "source=" + twUserId + "&" + "target=" + Uri.encode(url) + "&" + "tid=" + taskId + "&js_on=" + Integer.toString(currentYear);
        // The spinner is raised above its sibling views and stays visible until onPostExecute
        // hides it.
        littleProgressBar.bringToFront();
        littleProgressBar.setVisibility(View.VISIBLE);

        VktCheckTwRequest Request = new VktCheckTwRequest();
        // Constructing a CheckTwitterTask is enough to send the request: this constructor starts it,
        // and the result is handled on the UI thread in onPostExecute.
        Request.execute(myUrl, myData);
    }

    /**
     * Posts params[1] to params[0] and returns the response text, or null on failure. Handled
     * failures set exceptionToBeThrown with a code in exceptionErrorText; thrown exceptions are
     * reported at once and leave exceptionToBeThrown null.
     */
    private class VktCheckTwRequest extends AsyncTask<String, Void, String> {
        /**
         * Non-null marks a handled failure: HTTP 404 or 500, a null input stream or an empty body.
         */
        private Exception exceptionToBeThrown;
        @Override
        protected String doInBackground(String... params) {

            URL url = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                url = new URL(params[0]);

                String urlParameters = params[1];

                urlConnection = (HttpURLConnection) url.openConnection();
                // The body is turned into UTF-8 bytes first so that Content-Length counts bytes,
                // not chars; with non-ASCII text the two counts differ.
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                // Sends the stored session id as a cookie so the server can tie the check to the
                // logged-in user.
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                // try-with-resources closes the output stream once the body is written, before the
                // response is read.
                try (DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(postData);
                }
                urlConnection.connect();
                // getResponseCode blocks until the server's status line has arrived.
                int statusCode = urlConnection.getResponseCode();
                // Only 404 and 500 are turned into codes here; for other error statuses
                // getInputStream throws, and the catch block below reports the exception.
                if(statusCode ==  404){
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                }
                if(statusCode == 500){
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                    return null;
                }

                // Читаем InputStream
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                String line = "";

                if (inputStream == null) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "null_string_returned";
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));
                // readLine strips line endings, so each line gets a newline back; a body of 0
                // comes back as 0 followed by a newline, which is removed later.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                // Only a body with no lines at all is reported as empty_string_returned; any line,
                // even a blank one, adds a newline, so the buffer is then non-empty.
                if (buffer.length() == 0) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }
                return buffer.toString();
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                // The stack trace text is passed to JSONExceptionHandler here; exceptionToBeThrown
                // stays null, so onPostExecute only hides the spinner.
                new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_occurred_while_processing_data), ctx.getResources().getString(R.string.error_ok));
            } finally {
                // The finally block runs on every path, including the early returns, so the
                // connection is disconnected and the reader closed.
                if (urlConnection!=null) {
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
            littleProgressBar.setVisibility(View.GONE);
            if (api_response == null && exceptionToBeThrown == null) {
                // the request failed and the error was already reported in doInBackground
                return;
            }
            // A flagged failure passes its stored code, such as 404 or empty_string_returned, to
            // JSONExceptionHandler with the server-request message.
            if (exceptionToBeThrown != null) {
                String errorText = exceptionErrorText;
                littleProgressBar.setVisibility(View.GONE);
                new JSONExceptionHandler(ctx, errorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            }
            else if (api_response.equals("")) {
                String errorText = "empty_response";
                new JSONExceptionHandler(ctx, errorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            }
            else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                String errorText = "db_bad";
                new JSONExceptionHandler(ctx, errorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            }
            else {
                // Strips CR and LF so the checks below see the bare body; the JSON parse further
                // down uses the original text, where the newline is just whitespace.
                String replacedApiResponse = api_response.replaceAll("[\n\r]", "");
                littleProgressBar.setVisibility(View.GONE);
                // A body starting with the Twitter OAuth authenticate address is loaded in the
                // WebView so the user can sign in; it is not parsed.
                if (replacedApiResponse.startsWith("https://api.twitter.com/oauth/authenticate?")) {
                    webView.loadUrl(replacedApiResponse);
                }
                else if (replacedApiResponse.equals("0")) {
                    if(!((Activity) ctx).isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getResources().getString(R.string.task_performing_error_occured))
                                .setIcon(R.drawable.customdialog_error_icon)
                                .setMessage(ctx.getResources().getString(R.string.task_performing_task_not_performed_10))
                                .setCancelable(true)
                                .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        // The dialog's button exists only after show(), so its colour is set
                        // afterwards.
                        Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                    }
                }
                else {
                    try {

                        // Any other body is parsed as JSON. Without a code field nothing more
                        // happens; text that is not JSON goes to the catch below.
                        JSONObject dataJsonObj =  new JSONObject(api_response);
                        if (dataJsonObj.has("code")) {
                            if (dataJsonObj.getString("code").equals("200")) {
                                if (dataJsonObj.has("task")) {
                                    // Only a two-element task array is used; its second element is
                                    // appended to the JSON array in the extra tasks_info_string,
                                    // so an extra of [a,b] becomes [a,b,x].
                                    if (dataJsonObj.getJSONArray("task").length() == 2) {
                                        JSONObject addTaskObject = dataJsonObj.getJSONArray("task").getJSONObject(1);
                                        // The updated list is written back into the same Intent
                                        // object that the activity returns from getIntent.
                                        Intent check_task_intent = ((Activity)ctx).getIntent();
                                        String tasks_string = check_task_intent.getStringExtra("tasks_info_string");

                                        // The extra must already hold a JSON array string; text
                                        // that is not one throws JSONException, and then no
                                        // success dialog is shown.
                                        JSONArray tasksJsonArray = new JSONArray(tasks_string);
                                        tasksJsonArray.put(addTaskObject);

                                        check_task_intent.putExtra("tasks_info_string", tasksJsonArray.toString());
                                    }
                                }
                                // For code 200 the balance field is required; if it is absent,
                                // getString throws JSONException before the dialog is built.
                                String balance = dataJsonObj.getString("balance");
                                if(!((Activity) ctx).isFinishing()) {
                                    // The reference is not kept, so the object is built only for
                                    // what its constructor does; the message joins two strings
                                    // around taskPrice, and balance and 1 are passed through.
                                    ListDialogIntent ListDialog = new ListDialogIntent(
                                            ctx,
                                            ctx.getResources().getString(R.string.task_performing_performed),
                                            ctx.getResources().getString(R.string.task_performing_task_performed) + taskPrice + ctx.getResources().getString(R.string.task_performing_rubles_added_to_balance),
                                            ctx.getResources().getString(R.string.task_performing_ok),
                                            balance,
                                            1
                                    );
                                }
                            }
                            // Codes 503 and 201 share one generic technical-error dialog; the code
                            // checks are separate ifs, and each code matches at most one of them.
                            if ((dataJsonObj.getString("code").equals("503")) || (dataJsonObj.getString("code").equals("201"))) {
                                if(!((Activity) ctx).isFinishing()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle(ctx.getResources().getString(R.string.task_performing_error_occured))
                                            .setIcon(R.drawable.customdialog_error_icon)
                                            .setMessage(ctx.getResources().getString(R.string.task_performing_teh_errors))
                                            .setCancelable(true)
                                            .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                    bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                                }
                            }
                            // Code 331 shows the server's desc text as the message; a missing desc
                            // throws JSONException before the dialog is shown.
                            if (dataJsonObj.getString("code").equals("331")) {
                                if(!((Activity) ctx).isFinishing()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle(ctx.getResources().getString(R.string.task_performing_error_occured))
                                            .setIcon(R.drawable.customdialog_error_icon)
                                            .setMessage(dataJsonObj.getString("desc"))
                                            .setCancelable(true)
                                            .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                                    bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                                }
                            }
                        }
                    } catch(JSONException e) {
                        // Parse and field errors are reported with their stack trace through
                        // JSONExceptionHandler, using the data-processing message.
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
