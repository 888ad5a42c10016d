/*
 * Runs one check of a VK task against the backend and shows its outcome on the calling screen. The
 * constructor reads the session's user details and the small progress views, builds the form
 * parameters and starts VktCheckVkRequest. The background step posts the form with the session
 * cookie and returns the raw body, or null after recording why. onPostExecute hides the spinner
 * and picks one outcome: an error dialog, the success dialog (ListDialogIntent) with the new
 * balance, or a dialog for a server error code. On success it may also append a returned task to
 * the activity intent's tasks_info_string, which the success dialog later passes back to the task
 * list.
 */
package ru.dralelor.vkt3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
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

/**
 * The VK task check. Constructing this object starts the check at once; there is no separate start
 * call. The context must be an Activity whose layout holds the little progress bar views.
 */
public class CheckVkTask {

    /**
     * Written by the background step and read in onPostExecute; it holds the status text ("404",
     * "500" and so on) that is passed to the error dialog.
     */
    String exceptionErrorText = "";
    Context ctx;
    VktSessionManager VktSession;
    HashMap<String, String> user;
    ProgressBar littleProgressBar;
    RelativeLayout littleProgressBarSuccess;
    RelativeLayout littleProgressBarError;
    int taskType;
    int vkUserId;
    String taskId;
    String taskPrice;
    int currentYear;

    /**
     * turl, ttext and tpost are only received; the request is built from the type, the VK user id,
     * the task id and the year. price appears only in the success message.
     */
    CheckVkTask(Context context, String turl, String ttext, int ttype, int vk_user_id, String tid, String tpost, String price) {
        this.ctx = context;
        this.taskType = ttype;
        this.vkUserId = vk_user_id;
        this.taskId = tid;
        this.taskPrice = price;
        // Casting the context to Activity fails at once if another kind of Context is passed.
        this.littleProgressBar = (ProgressBar) ((Activity) ctx).findViewById(R.id.little_progressbar);
        // MULTIPLY with the app colour tints the spinner's indeterminate circle.
        this.littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this.ctx, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);
        this.littleProgressBarSuccess = (RelativeLayout) ((Activity)ctx).findViewById(R.id.little_progressbar_success);
        this.littleProgressBarError = (RelativeLayout) ((Activity)ctx).findViewById(R.id.little_progressbar_error);
        VktSession = new VktSessionManager(this.ctx);
        // Called before getUserDetails, whose PHPSESSID value becomes the request cookie.
        VktSession.checkLogin();
        this.user = VktSession.getUserDetails();
        Calendar now = Calendar.getInstance();
        // The device clock's current year is sent as js_on.
        this.currentYear = now.get(Calendar.YEAR);
        String apiUrl = "https://service.example/api/all.php";
        // The server checks the task by its type against the user's linked VK account.
        String urlParameters  = "action=check_vk&vk_type=" + this.taskType + "&vk_id=" + this.vkUserId + "&tid=" + this.taskId + "&js_on=" + Integer.toString(this.currentYear);
        // Raises the spinner above its sibling views so it is not hidden behind the screen's
        // content.
        littleProgressBar.bringToFront();
        littleProgressBar.setVisibility(View.VISIBLE);
        new VktCheckVkRequest().execute(apiUrl, urlParameters);
    }

    /**
     * params[0] is the URL and params[1] is the form body that is already built. The result is the
     * response body with a newline after each line, or null.
     */
    private class VktCheckVkRequest extends AsyncTask<String, Void, String> {
        /**
         * Only set for 404, 500, a null stream or an empty body. onPostExecute checks it before it
         * checks the result.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {
            URL url;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                // Request building
                url = new URL(params[0]);
                String urlParameters = params[1];
                urlConnection = (HttpURLConnection) url.openConnection();
                // Content-Length must count bytes, not characters, so the body is encoded first.
                // For example, "é" is one char but two UTF-8 bytes.
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                // The session id from VktSessionManager ties the check to the logged-in user.
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                // try-with-resources closes the output stream once the body is written, and the
                // request is then complete.
                try (DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(postData);
                }
                // Connect
                urlConnection.connect();
                // Request sent
                int statusCode = urlConnection.getResponseCode();
                // Only 404 and 500 are caught here. For other error statuses, getInputStream
                // throws and the catch below handles it.
                if (statusCode == 404) {
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                } else if (statusCode == 500) {
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                    return null;
                }

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "null_string_returned";
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // readLine strips line ends, so each line gets "\n" back. Any body with content
                // therefore has a length of at least 1.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }
                // An empty body reads zero lines, and is reported as empty_string_returned.
                if (buffer.length() == 0) {
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }
                String result_string = buffer.toString();
                return result_string;
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                // This runs on the background thread, which works because JSONExceptionHandler
                // posts its dialog to the UI thread. The method then returns null, and
                // onPostExecute treats that as an empty response.
                new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_occurred_while_processing_data), ctx.getResources().getString(R.string.error_ok));
                return null;
            } finally {
                // The finally block runs on every return path above, including the early nulls, so
                // the connection is always released.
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

        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);

            // The spinner is hidden first, so it never stays visible whatever the outcome.
            littleProgressBar.setVisibility(View.GONE);
            if (this.exceptionToBeThrown != null) {
                new JSONExceptionHandler(ctx, exceptionErrorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            } else if (api_response == null) {
                String errorText = "empty_response";
                new JSONExceptionHandler(ctx, errorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            } else if (api_response.equals("")) {
                String errorText = "empty_response";
                new JSONExceptionHandler(ctx, errorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            } else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                String errorText = "db_bad";
                new JSONExceptionHandler(ctx, errorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            } else {
                try {
                    JSONObject dataJsonObj = new JSONObject(api_response);
                    // A JSON body without "code" is ignored and shows nothing.
                    if (dataJsonObj.has("code")) {

                        // getString also turns a numeric code into text, so both 200 and "200"
                        // match.
                        if (dataJsonObj.getString("code").equals("200")) {

                            // Only a two-element "task" array counts. Its second element is
                            // appended to the task list in the activity's own intent, which
                            // ListDialogIntent reads when its button is pressed.
                            if (dataJsonObj.has("task") && dataJsonObj.getJSONArray("task").length() == 2) {
                                JSONObject addTaskObject = dataJsonObj.getJSONArray("task").getJSONObject(1);
                                Intent check_task_intent = ((Activity) ctx).getIntent();
                                String tasks_string = check_task_intent.getStringExtra("tasks_info_string");
                                JSONArray tasksJsonArray = new JSONArray(tasks_string);
                                tasksJsonArray.put(addTaskObject);
                                check_task_intent.putExtra("tasks_info_string", tasksJsonArray.toString());
                            }

                            // A missing balance throws JSONException, which the catch below
                            // reports; in that case no success dialog appears.
                            String balance = dataJsonObj.getString("balance");

                            // A dialog built on a finishing activity cannot attach to its window,
                            // so the success dialog is skipped. The check happens after the intent
                            // is updated.
                            if (((Activity) ctx).isFinishing()) {
                                // activity is no longer valid, don't do anything!
                                return;
                            }

                            // The final argument 1 is the mode in which the button returns to the
                            // task list with the new balance.
                            new ListDialogIntent(ctx,
                                    ctx.getResources().getString(R.string.task_performing_performed),
                                    ctx.getResources().getString(R.string.task_performing_task_performed) + taskPrice + ctx.getResources().getString(R.string.task_performing_rubles_added_to_balance),
                                    ctx.getResources().getString(R.string.task_performing_ok),
                                    balance,
                                    1
                            );
                        }


                        // Codes 503 and 201 share one fixed technical-error message. Codes not
                        // handled in this chain show nothing.
                        if ((dataJsonObj.getString("code").equals("503") || dataJsonObj.getString("code").equals("201")) && !((Activity) ctx).isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(ctx.getResources().getString(R.string.task_performing_error_occured))
                                    .setIcon(R.drawable.customdialog_error_icon)
                                    .setMessage(ctx.getResources().getString(R.string.task_performing_teh_errors))
                                    .setCancelable(true)
                                    .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                            // getButton returns the button only after show(), which is why the
                            // colour is set last.
                            Button bp = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                            bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                        }

                        // Code 331 shows the server's own "desc" text as the message; a missing
                        // desc throws and is reported by the catch.
                        if (dataJsonObj.getString("code").equals("331") && !((Activity) ctx).isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle(ctx.getResources().getString(R.string.task_performing_error_occured))
                                    .setIcon(R.drawable.customdialog_error_icon)
                                    .setMessage(dataJsonObj.getString("desc"))
                                    .setCancelable(true)
                                    .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok), new DialogInterface.OnClickListener() {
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
                } catch (JSONException e) {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String error_text = errors.toString();
                    // The stack trace goes to the dialog as the error text, with the generic
                    // data-processing message.
                    new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_occurred_while_processing_data), ctx.getResources().getString(R.string.error_ok));
                }
            }
        }
    }
}
