/*
 * Asks a server to verify that a task has been done and shows the outcome on screen. The
 * constructor needs an Activity as its context. It finds a small progress spinner and reads the
 * session user, whose PHPSESSID goes into the request cookie, then starts a background POST with
 * the task id. doInBackground reports failures through the shared fields exceptionErrorText and
 * exceptionToBeThrown, or returns the raw body. onPostExecute reads those fields on the UI thread
 * and either reports an error, parses the JSON reply and acts on its code, or loads a login page
 * into the given WebView.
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

public class CheckFbTask {
	Context ctx;
	Uri uri;
	String url;
	String decodedUrl;
	ProgressBar littleProgressBar;
	RelativeLayout littleProgressBarSuccess;
	RelativeLayout littleProgressBarError;
	VktSessionManager VktSession;
	String exceptionErrorText = "";
	int taskType;
	String taskId;
	String taskPrice;
	WebView webView;
	HashMap<String, String> user;
	int currentYear;

    /**
     * Starts the check right away, so creating the object is enough to run it. Each cast of ctx to
     * Activity throws if the context is not an Activity.
     */
    CheckFbTask(Context context, String pageUrl, int taskType, String taskId, String taskPrice, WebView webView) {
        this.webView = webView;

        this.ctx = context;
        this.taskId = taskId;
        this.taskPrice = taskPrice;

        littleProgressBar = (ProgressBar) ((Activity) ctx).findViewById(R.id.little_progressbar);
        // Tints the spinner's indeterminate drawable with the app colour before it is shown.
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(ctx, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);
        littleProgressBarSuccess = (RelativeLayout) ((Activity) ctx).findViewById(R.id.little_progressbar_success);
        littleProgressBarError = (RelativeLayout) ((Activity) ctx).findViewById(R.id.little_progressbar_error);

        // The session manager is built here because checkLogin and getUserDetails need it, and
        // user must be set before the background request reads PHPSESSID from it.
        VktSession = new VktSessionManager(ctx);

        // Проверка авторизации
        VktSession.checkLogin();

        // Получаем пользователя из сессии
        user = VktSession.getUserDetails();

        Calendar now = Calendar.getInstance();
        currentYear = now.get(Calendar.YEAR);

        String targetURL = "https://dralelor.ru/api/all.php";
        // The values are joined without URL encoding. For taskId 15 the body is
        // "action=check_fb&tid=15&js_on=" followed by the four-digit year from currentYear.
        String urlParameters = "action=check_fb&tid=" + this.taskId + "&js_on=" + Integer.toString(this.currentYear);
        // bringToFront keeps the spinner drawn above sibling views in the layout while the request
        // runs.
        littleProgressBar.bringToFront();
        littleProgressBar.setVisibility(View.VISIBLE);
        new VktCheckFbRequest().execute(targetURL, urlParameters);

    }

    /**
     * Runs the HTTP call off the UI thread, and onPostExecute then handles the result on the UI
     * thread.
     */
    private class VktCheckFbRequest extends AsyncTask<String, Void, String> {
        /**
         * Set only for a 404, a 500, a null stream or an empty body, and onPostExecute checks it
         * before it looks at the result.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {

            URL url = null;
            HttpURLConnection client = null;
            StringBuffer response = null;
            String urlParameters;
            BufferedReader reader = null;

            try {
                url = new URL(params[0]);
                urlParameters = params[1];
                client = (HttpURLConnection) url.openConnection();
                // Content-Length below is taken from the UTF-8 byte count, not the character
                // count, so non-ASCII ids still get the right length.
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                client.setRequestMethod("POST");
                client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                client.setRequestProperty("charset", "utf-8");
                client.setRequestProperty("OS-HEADER", "android");
                // If the session map has no PHPSESSID, HashMap.get gives null and string
                // concatenation sends the literal text "null".
                client.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");
                client.setRequestProperty("Content-Length", Integer.toString(postDataLength ));
                client.setUseCaches(false);
                client.setDoOutput(true);
                // try-with-resources closes the output stream once the body is written, before the
                // response is read.
                try (DataOutputStream wr = new DataOutputStream(client.getOutputStream());) {
                    wr.write(postData);
                }
                // getOutputStream has already opened the connection, so this connect call has no
                // further effect.
                client.connect();

                int resstatus = client.getResponseCode();
                // Only 404 and 500 get their own error labels. For other error statuses
                // getInputStream throws, and control goes to the catch block below.
                if (resstatus == HttpURLConnection.HTTP_NOT_FOUND) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                } else if (resstatus == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                    return null;
                } else {
                    InputStream inputStream;
                    inputStream = client.getInputStream();
                    response = new StringBuffer();

                    if (inputStream == null) {
                        exceptionToBeThrown = new MyNewException();
                        exceptionErrorText = "null_string_returned";
                        return null;
                    }

                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String inputLine;
                    // readLine strips line terminators, and each line gets "\n" added back, so a
                    // body with at least one line is never empty.
                    while ((inputLine = reader.readLine())
                            != null) {
                        response.append(inputLine + "\n");
                    }

                    if (response.length() == 0) {
                        // Stream was empty. No point in parsing.
                        exceptionToBeThrown = new MyNewException();
                        exceptionErrorText = "empty_string_returned";
                        return null;
                    }

                    return response.toString();

                }
            } catch (Exception e) {
                // Turns the full stack trace into text so the error handler can show or use it.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                JSONExceptionHandler JSONErrorHandler = new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_occurred_while_processing_data), ctx.getResources().getString(R.string.error_ok));
            } finally {
                // The finally block runs on every path, including the early returns, so the
                // connection and the reader are always released.
                if (client != null) {
                    client.disconnect();
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                    }
                }
            }

            // Reached only after the catch block. The result is then null while
            // exceptionToBeThrown stays null, so onPostExecute just hides the spinner.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Path for the cases doInBackground flagged. The label, such as "404" or
            // "empty_string_returned", is passed to the handler with the server request message.
            if (exceptionToBeThrown != null)
            {
                littleProgressBar.setVisibility(View.GONE);
                JSONExceptionHandler JSONErrorHandler = new JSONExceptionHandler(ctx, exceptionErrorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            }
            else
            {
                String data = result;
                // A null result without a flag means the catch block in doInBackground has already
                // reported the error.
                if (data == null) {
                    // Ошибка уже обработана при выполнении запроса
                    littleProgressBar.setVisibility(View.GONE);
                }
                else if (data.equals("")) {
                    String error_text = "empty_response";
                    JSONExceptionHandler JSONErrorHandler = new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
                }
                else if (data.trim().equals("\u041d\u0435\u0432\u043c\u043e\u0437\u043e\u0436\u043d\u043e \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0441 \u0431\u0430\u0437\u043e\u0439 \u0434\u0430\u043d\u043d\u044b\u0445, \u043f\u0440\u0438\u043d\u043e\u0441\u0438\u043c \u0441\u0432\u043e\u0438 \u0438\u0437\u0432\u0438\u043d\u0435\u043d\u0438\u044f.")) {
                    littleProgressBar.setVisibility(View.GONE);
                    String error_text = "db_bad";
                    JSONExceptionHandler JSONErrorHandler = new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
                }
                else {
                    // Removes the newlines added while reading, so the parser gets the body as one
                    // line.
                    data = data.replaceAll("[\n\r]", ""); // Удаляем все символы перевода строки
                    // Убираем крутящийся кружок
                    littleProgressBar.setVisibility(View.GONE);

                    try {
                        JSONObject dataJsonObj = new JSONObject(data);
                        // A reply without a "code" key gets no further action after the spinner is
                        // hidden.
                        if (dataJsonObj.has("code")) {
                            if (dataJsonObj.getString("code").equals("200")) {

                                // Only a "task" array with exactly two entries is used, and the
                                // entry at index 1 is appended to the task list.
                                if (dataJsonObj.has("task") && dataJsonObj.getJSONArray("task").length() == 2) {
                                    // Записываем новое задание в список заданий Активити
                                    JSONObject addTaskObject = dataJsonObj.getJSONArray("task").getJSONObject(1);

                                    // Writes the longer list back into the Activity's own intent,
                                    // so later reads of "tasks_info_string" from getIntent see the
                                    // new task.
                                    Intent check_task_intent = ((Activity) ctx).getIntent();
                                    String tasks_string = check_task_intent.getStringExtra("tasks_info_string");
                                    JSONArray tasksJsonArray = new JSONArray(tasks_string);
                                    tasksJsonArray.put(addTaskObject);

                                    check_task_intent.putExtra("tasks_info_string", tasksJsonArray.toString());
                                }
                                // getString throws JSONException if "balance" is missing, which
                                // sends control to the catch block and skips the success dialog.
                                String balance = dataJsonObj.getString("balance");


                                // Skips the dialog when the Activity is finishing, because showing
                                // a window then can fail.
                                if (!((Activity) ctx).isFinishing()) {
                                    // The message puts taskPrice between two resource strings.
                                    // With a price of "5" it reads as the first string, then 5,
                                    // then the second. The balance text and the value 1 are passed
                                    // to the dialog class.
                                    ListDialogIntent addMoneyDialog = new ListDialogIntent(
                                            ctx,
                                            ctx.getResources().getString(R.string.task_performing_performed),
                                            ctx.getResources().getString(R.string.task_performing_task_performed) + taskPrice + ctx.getResources().getString(R.string.task_performing_rubles_added_to_balance),
                                            ctx.getResources().getString(R.string.task_performing_ok),
                                            balance,
                                            1
                                    );
                                }
                            } else if (dataJsonObj.getString("code").equals("2500") || dataJsonObj.getString("code").equals("190") || dataJsonObj.getString("code").equals("104")) {
								                // For codes 2500, 190 and 104, a fixed login page is
								                // loaded into the WebView instead of showing a
								                // dialog.
								                webView.loadUrl("https://ulogin.ru/auth.php?name=facebook&window=1&lang=en&;fields=first_name,last_name,sex,city,country,bdate,photo&force_fields=&host=dralelor.ru&optional=&redirect_uri=&verify=&screen=1680x1050&url=&providers=facebook&hidden=&m=0&page=https%3A%2F%2Ffacebook.com%2F&icons_32=&icons_16=&theme=classic&client=");
                            } else {
                                // Any other code shows the server's "desc" text in an error alert,
                                // and a missing "desc" goes to the JSON catch.
                                if (!((Activity) ctx).isFinishing()) {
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

                                    // getButton only returns the button after show() has been
                                    // called, so the text colour is set after the alert appears.
                                    Button bp = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                    bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                                }
                            }
                        }


                    } catch (JSONException e) {
                        // Parse errors and missing keys anywhere in the handling above reach here
                        // and are reported with their stack trace.
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        String error_text = errors.toString();
                        JSONExceptionHandler JSONErrorHandler = new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_occurred_while_processing_data), ctx.getResources().getString(R.string.error_ok));
                    }
                }
            }
        }
    }
}
