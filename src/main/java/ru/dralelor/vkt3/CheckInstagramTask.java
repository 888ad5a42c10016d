/*
 * Asks a remote API whether the user has completed an Instagram subscribe or like task, then
 * reports the result in the hosting Activity. The constructor normalizes the task URL according to
 * the task type, finds the spinner views, loads the session user, builds a form-encoded POST body,
 * shows the spinner and starts a background request. doInBackground sends the body with the
 * session cookie and returns the response text, or null on failure, recording HTTP failures in
 * exceptionToBeThrown and the outer exceptionErrorText. onPostExecute runs on the UI thread, hides
 * the spinner, and then shows an error handler, a dialog for a plain code, or the outcome of
 * parsing JSON. The context must be an Activity, because it is cast for findViewById, getIntent
 * and isFinishing.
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

public class CheckInstagramTask {
    Context ctx;
    String url;
    String taskId;
    String taskPrice;
    /**
     * Only 18 (subscribe) and 19 (like) are handled; for any other value url is sent unchanged and
     * instagramType stays null.
     */
    int taskType;
    ProgressBar littleProgressBar;
    RelativeLayout littleProgressBarSuccess;
    RelativeLayout littleProgressBarError;
    VktSessionManager VktSession;
    HashMap<String, String> user;
    int currentYear;
    String instagramType;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread,
     * so it carries the short error code, such as "404", from one to the other.
     */
    String exceptionErrorText = "";

    CheckInstagramTask(Context context, String turl, int ttype, String tid, String tprice){
        this.ctx = context;
        this.taskId = tid;
        this.taskPrice = tprice;
        this.url = turl;
        this.taskType = ttype;
        switch(this.taskType){
            case 18:
                this.url = this.url.replaceAll(".*?://", "").replaceFirst("^www\\.", "").replace("instagram.com/","").split("/")[0];
                this.instagramType = "subscribe";
            break;
            case 19:
                // Removes a single trailing slash from a post link, so ".../p/ABC/" becomes
                // ".../p/ABC". A second trailing slash would remain.
                this.url = this.url.replaceAll("/$", "");
                this.instagramType = "like";
            break;
            default :

                break;
        }
        // These views must exist in the Activity's current layout; otherwise findViewById returns
        // null and the next line fails.
        this.littleProgressBar = (ProgressBar) ((Activity)this.ctx).findViewById(R.id.little_progressbar);
        this.littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this.ctx, R.color.vkt_progressbar_circle_color), android.graphics.PorterDuff.Mode.MULTIPLY);
        this.littleProgressBarSuccess = (RelativeLayout) ((Activity)this.ctx).findViewById(R.id.little_progressbar_success);
        this.littleProgressBarError = (RelativeLayout) ((Activity)this.ctx).findViewById(R.id.little_progressbar_error);
        //Fetching user details from the session
        this.VktSession = new VktSessionManager(this.ctx);
        // The login check runs before the details are read; the returned map supplies the
        // PHPSESSID value used for the request cookie.
        this.VktSession.checkLogin();
        this.user = this.VktSession.getUserDetails();
        Calendar now = Calendar.getInstance();
        this.currentYear = now.get(Calendar.YEAR);
        String apiUrl = "https://dralelor.ru/api/all.php";
        // The same normalized value goes, form-encoded, under both username and media_link. js_on
        // carries the four-digit year from the device clock.
        String urlParameters =
        "action=check_instagram&" +
        "instagram_type=" + this.instagramType + "&" +
        "username=" + Uri.encode(this.url) + "&" +
            "media_link=" + Uri.encode(this.url) + "&" +
        "tid=" + this.taskId + "&" +
        "js_on=" + Integer.toString(this.currentYear);
        // Brings the spinner above its siblings before showing it; onPostExecute hides it again
        // whatever the outcome.
        this.littleProgressBar.bringToFront();
        this.littleProgressBar.setVisibility(View.VISIBLE);
        // Returns at once; the network call runs on a background thread and the result comes back
        // through onPostExecute.
        new VktCheckInRequest().execute(apiUrl, urlParameters);
    }

    /**
     * Takes the endpoint as params[0] and the encoded body as params[1], and yields the raw
     * response text, or null when any check fails.
     */
    private class VktCheckInRequest extends AsyncTask<String, Void, String> {
        /**
         * Never thrown; a non-null value tells onPostExecute that an HTTP-level failure was
         * recorded and exceptionErrorText holds its code.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {
            URL url;
            HttpURLConnection urlConnection = null;
            String apiUrl = params[0];
            String urlParameters = params[1];
            String resultToDisplay;
            InputStream in;
            StringBuilder result = new StringBuilder();
            BufferedReader reader = null;

            try {
                url = new URL(apiUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Content-Length must count bytes, so the body is encoded first and its byte
                // length is used rather than the string length.
                byte[] postData = urlParameters.getBytes( StandardCharsets.UTF_8 );
                int postDataLength = postData.length;
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setRequestProperty("Cookie", "PHPSESSID="+user.get("PHPSESSID")+"; a=1");
                urlConnection.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                // Try-with-resources closes the output stream after writing, which completes the
                // request body before the response code is read.
                try(DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(postData);
                }
                urlConnection.connect();
                // Only 404 and 500 get their own codes. For other error statuses, getInputStream
                // throws an IOException, which ends up in the generic catch below.
                int responseCode  = urlConnection.getResponseCode();
                if(responseCode  == 404){
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                }

                if(responseCode  == 500){
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                    return null;
                }

                in = urlConnection.getInputStream();
                if (in == null) {
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "null_string_returned";
                    return null;
                }


                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Every line gets a trailing "\n", so a one-line body such as "1" arrives as
                    // "1\n"; onPostExecute trims or strips newlines before comparing.
                    result.append(line + "\n");
                }
                // The length is zero only when the body had no lines at all; a single blank line
                // still gives "\n", which has length 1.
                if (result.length() == 0) {
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }
                resultToDisplay = result.toString();
                return resultToDisplay;
            } catch(Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                new JSONExceptionHandler(
                    ctx,
                    error_text,
                    ctx.getResources().getString(R.string.error),
                    ctx.getResources().getString(R.string.error_occurred_while_processing_data),
                    ctx.getResources().getString(R.string.error_ok)
                );
                return null;
            } finally
            {
                if(urlConnection != null)
                {
                    urlConnection.disconnect();
                }
                if(reader != null)
                {
                    try {
                        reader.close();
                    }
                    catch(IOException ex)
                    {
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);
            littleProgressBar.setVisibility(View.GONE);
            // Set only for 404, 500, a null stream or an empty body; exceptionErrorText then
            // carries the matching code to the handler.
            if (this.exceptionToBeThrown != null) {
                littleProgressBar.setVisibility(View.GONE);
                new JSONExceptionHandler(
                    ctx,
                    exceptionErrorText,
                    ctx.getResources().getString(R.string.error),
                    ctx.getResources().getString(R.string.error_server_request),
                    ctx.getResources().getString(R.string.error_ok)
                );
            } else if (api_response == null) {
                // the request failed and the error was already reported in doInBackground
            } else if(api_response.equals("")){
                String errorText = "empty_response";
                new JSONExceptionHandler(
                    ctx,
                    errorText,
                    ctx.getResources().getString(R.string.error),
                    ctx.getResources().getString(R.string.error_server_request),
                    ctx.getResources().getString(R.string.error_ok)
                );
            } else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                String errorText = "db_bad";
                new JSONExceptionHandler(
                    ctx,
                    errorText,
                    ctx.getResources().getString(R.string.error),
                    ctx.getResources().getString(R.string.error_server_request),
                    ctx.getResources().getString(R.string.error_ok)
                );
            } else {
                // Strips every CR and LF so that short plain replies compare exactly; for example,
                // "error\r\n" becomes "error".
                String replacedApiResponse = api_response.replaceAll("[\n\r]","");
                String error_message = "";
                Boolean is_numeric_error = false;
                // Plain replies are checked before any JSON parsing. For "1", the message depends
                // on the task type; with a type other than 18 or 19, the flag stays false and the
                // text goes on to JSON parsing.
                switch (replacedApiResponse){
                    case "1":
                    if(taskType == 18) {
                        error_message = ctx.getResources().getString(R.string.task_performing_not_subscribed_to_account);
                        is_numeric_error = true;
                    }
                    if(taskType == 19) {
                        error_message = ctx.getResources().getString(R.string.task_performing_not_liked_post);
                        is_numeric_error = true;
                    }
                    break;
                    case "2":
                        error_message = ctx.getResources().getString(R.string.task_performing_task_invalid_moderated);
                        is_numeric_error = true;
                    break;
                    case "3":
                        error_message = ctx.getResources().getString(R.string.task_performing_in_account_is_closed);
                        is_numeric_error = true;
                    break;
                    case "error":
                        error_message = ctx.getResources().getString(R.string.task_performing_teh_errors);
                        is_numeric_error = true;
                    break;
                }
                if(is_numeric_error){
                    // Skips the dialog when the Activity is finishing, since showing a dialog on a
                    // window that is going away can fail.
                    if(!((Activity)ctx).isFinishing()){
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder
                        .setTitle(ctx.getResources().getString(R.string.task_performing_error_occured))
                        .setIcon(R.drawable.customdialog_error_icon)
                        .setMessage(error_message)
                        .setCancelable(true)
                        .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        // getButton is called after show() because the dialog's buttons are
                        // available only once it has been shown, and the button colour can only be
                        // set then.
                        Button bp = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                        bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                    }
                } else {
                    try {
                        // Parses the original text; the newlines added while reading are ignored
                        // as JSON whitespace.
                        JSONObject dataJsonObj = new JSONObject(api_response);
                        // A response without "code" produces no dialog at all. The three code
                        // checks below are independent ifs, but only one can match a single value.
                        if(dataJsonObj.has("code")) {
                            if(dataJsonObj.getString("code").equals("200")) {
                                // When "task" holds exactly two entries, the second one is
                                // appended to the JSON list stored in the Activity's intent extra.
                                // Later reads of getIntent() then see the added task.
                                if (dataJsonObj.has("task") && (dataJsonObj.getJSONArray("task").length() == 2)) {
                                    JSONObject addTaskObject = dataJsonObj.getJSONArray("task").getJSONObject(1);
                                    Intent check_task_intent = ((Activity) ctx).getIntent();
                                    String tasks_string = check_task_intent.getStringExtra("tasks_info_string");
                                    JSONArray tasksJsonArray = new JSONArray(tasks_string);
                                    tasksJsonArray.put(addTaskObject);
                                    check_task_intent.putExtra("tasks_info_string", tasksJsonArray.toString());
                                }

                                // Read before the success dialog is shown; a missing "balance"
                                // throws JSONException, so the handler below appears instead of
                                // the success message.
                                String balance = dataJsonObj.getString("balance");
                                if (!((Activity)ctx).isFinishing()) {
                                    // The message is built by joining the two strings with
                                    // taskPrice between them; the balance and the trailing 1 are
                                    // passed through as they are.
                                    new ListDialogIntent(
                                        ctx,
                                        ctx.getResources().getString(R.string.task_performing_performed),
                                        ctx.getResources().getString(R.string.task_performing_task_performed) + taskPrice + ctx.getResources().getString(R.string.task_performing_rubles_added_to_balance), 
                                        ctx.getResources().getString(R.string.task_performing_ok),
                                        balance, 
                                        1
                                    );
                                }
                            }
                            // Both codes are shown with the same generic technical-error message,
                            // and none of the response's other fields are used.
                            if(dataJsonObj.getString("code").equals("503") || dataJsonObj.getString("code").equals("201")) {
                                if (!((Activity)ctx).isFinishing()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder
                                    .setTitle(ctx.getResources().getString(R.string.task_performing_error_occured))
                                    .setIcon(R.drawable.customdialog_error_icon)
                                    .setMessage(ctx.getResources().getString(R.string.task_performing_teh_errors))
                                    .setCancelable(true)
                                    .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            dialog.cancel();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    Button bp = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                    bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                                }
                            }
                            // Shows the server's own "desc" text as the message; if "desc" is
                            // missing, getString throws and the JSON error handler reports it
                            // instead.
                            if(dataJsonObj.getString("code").equals("331")){
                                if (!((Activity)ctx).isFinishing()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder
                                    .setTitle(ctx.getResources().getString(R.string.task_performing_error_occured))
                                    .setIcon(R.drawable.customdialog_error_icon)
                                    .setMessage(dataJsonObj.getString("desc"))
                                    .setCancelable(true)
                                    .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            dialog.cancel();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    Button bp = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                    bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Any JSON problem in the block above, whether malformed text or a missing
                        // "code", "balance" or "desc", is reported with its stack trace.
                        StringWriter errors = new StringWriter(); e.printStackTrace(new PrintWriter(errors));String error_text = errors.toString();new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_occurred_while_processing_data), ctx.getResources().getString(R.string.error_ok));
                    } //try end JSON Parsing
                } //if end is_numeric_error
            }
        }
    }
}
