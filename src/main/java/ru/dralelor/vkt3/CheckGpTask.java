/*
 * Checks whether the user has completed a task and reports the result with dialogs over the
 * hosting Activity; all of the work starts in the constructor. For task type 39 it takes the "id"
 * query parameter from the decoded task URL and looks for an installed package with that exact
 * name. On a match it posts a check_task request through VktTaskCompleted; with no match it shows
 * a local error dialog. Every other type posts check_gp through VktCheckGpRequest, whose cookie
 * can carry a YouTube-expiry flag read from WebView cookies. Both tasks POST form data in the
 * background and handle the reply on the UI thread, sharing the constructor's fields and
 * exceptionErrorText.
 */
package ru.dralelor.vkt3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckGpTask {

    /**
     * Cast to Activity for view lookups, dialogs, isFinishing and the intent, so it must be an
     * Activity whose layout holds the three little_progressbar views, or the constructor throws.
     */
    Context ctx;
    String url, taskId, taskPrice, api_url, urlParameters;
    /**
     * youtube_expire_flag is only ever 0 or 1, and currentYear is sent as the js_on form value of
     * the check_gp request.
     */
    int taskType, youtube_expire_flag, currentYear;
    /**
     * User details from the session manager; only the PHPSESSID entry is read here, to build the
     * Cookie header of each request.
     */
    HashMap<String, String> user;
    ProgressBar littleProgressBar;
    private GoogleApiClient mGoogleApiClient;
    RelativeLayout littleProgressBarSuccess;
    RelativeLayout littleProgressBarError;
    VktSessionManager VktSession;
    /**
     * Shared by both tasks: doInBackground writes a short code such as "404", "500" or
     * "empty_string_returned", and onPostExecute later passes it to JSONExceptionHandler when
     * exceptionToBeThrown is set.
     */
    String exceptionErrorText = "";
    /**
     * Request code for the Google sign-in activity; its result goes to the hosting Activity's
     * onActivityResult, not to this class.
     */
    private static final int RC_SIGN_IN = 9001;
    String appId = "";
    WebView webView;


    /**
     * Building an instance is the whole API: each construction either posts exactly one request or
     * shows the app-not-installed dialog.
     */
    CheckGpTask(Context context, String turl, int ttype, String tid, String tprice, WebView mWebView) {
        ctx = context;
        webView = mWebView;
        taskId = tid;
        taskPrice = tprice;
        url = turl;
        taskType = ttype;
        littleProgressBar = (ProgressBar) ((Activity) ctx).findViewById(R.id.little_progressbar);
        // Tints the indeterminate spinner with the app colour by multiplying the drawable with it.
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(ctx, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);

        littleProgressBarSuccess = (RelativeLayout) ((Activity) ctx).findViewById(R.id.little_progressbar_success);
        littleProgressBarError = (RelativeLayout) ((Activity) ctx).findViewById(R.id.little_progressbar_error);

        VktSession = new VktSessionManager(ctx);
        VktSession.checkLogin();
        // Read once here; both background tasks take PHPSESSID from this map, and a missing key
        // becomes the text "null" through string concatenation.
        user = VktSession.getUserDetails();

        Calendar now = Calendar.getInstance();
        // The full year from the device clock, for example a four-digit value, goes into
        // urlParameters as js_on.
        currentYear = now.get(Calendar.YEAR);

        // Asks for email, profile, Plus and YouTube scopes plus a server auth code; the true
        // argument requests a code that can be exchanged for a refresh token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("email"), new Scope("profile"),new Scope("https://www.googleapis.com/auth/plus.login"), new Scope("https://www.googleapis.com/auth/plus.me"), new Scope("https://www.googleapis.com/auth/youtube"), new Scope("https://www.googleapis.com/auth/youtube.force-ssl"))
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", true)
                .build();
        // The client is only used to build the sign-in intent when check_gp answers with code 201.
        mGoogleApiClient = new GoogleApiClient.Builder(ctx).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

        api_url = "https://service.example/api/all.php";
        // For taskId "123" this yields "action=check_gp&tid=123&js_on=" followed by the year; the
        // type 39 path builds its own parameters instead.
        urlParameters = "action=check_gp&tid=" + taskId  + "&js_on=" + Integer.toString(currentYear);

        // Type 39 is checked on the device first, and the server is contacted only when the
        // package is found; the spinner is shown before the package scan.
        if (taskType == 39) {
            littleProgressBar.bringToFront();
            littleProgressBar.setVisibility(View.VISIBLE);

            PackageManager pm = ctx.getPackageManager();
            try
			{
				// Decoding first lets a percent-encoded query such as %3Fid%3Dcom.foo.bar be
				// parsed, so appId becomes com.foo.bar.
				String decodedUrl = URLDecoder.decode(url, "UTF-8");
				Uri uri = Uri.parse(decodedUrl);
				appId = uri.getQueryParameter("id");
			}
			catch (UnsupportedEncodingException ex)
			{
				// UTF-8 is always supported by the Java platform, so this branch is not expected
				// to run.
				throw new AssertionError("UTF-8 is unknown");
			}

            // GET_META_DATA only adds metadata to each entry; the loop below compares package
            // names alone.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

			for (ApplicationInfo packageInfo : packages)
			{
				// Exact, case-sensitive match against the package name; the first match ends the
				// constructor.
				if (packageInfo.packageName.equals(appId))
				{
					// Unlike the check_gp parameters this request carries no js_on value, for
					// example "action=check_task&tid=123".
					String urlParameters = "action=check_task&tid=" + taskId;
					// The spinner stays visible here; VktTaskCompleted hides it once the reply is
					// handled.
					new VktTaskCompleted().execute(api_url, urlParameters);
					return;
				}
			}

			// Showing a dialog on a finishing Activity can fail with a window token error, so the
			// dialog is skipped then.
			if (! ((Activity) ctx).isFinishing()) {
				littleProgressBar.bringToFront();
				littleProgressBar.setVisibility(View.GONE);

                // change the color of positive button
                android.app.AlertDialog alert = new android.app.AlertDialog.Builder(ctx)
                    .setTitle(ctx.getResources().getString(R.string.task_performing_error_occured))
					.setIcon(R.drawable.customdialog_error_icon)
					.setMessage(ctx.getResources().getString(R.string.task_performing_app_not_installed))
					.setCancelable(true)
					.setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
                                           int id) {
												dialog.cancel();
											}
										}).create();
                alert.show();
                // The positive button view exists only after show(), so the colour is set after
                // the dialog is shown.
                Button bp = alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                
            	}
            // Ends the constructor for type 39, so the check_gp request below is never sent for
            // it.
            return;
		}
        else {
            CookieManager cookieManager = CookieManager.getInstance();
            // getCookie returns null when the WebView store holds no cookies for that domain,
            // which the null test below turns into flag 0.
            String allCookies = cookieManager.getCookie(".service.example");
            // A substring test over the whole cookie string, so any cookie name or value
            // containing youtube_expire sets the flag to 1.
            youtube_expire_flag = (allCookies != null && allCookies.contains("youtube_expire")) ? 1 : 0;

            littleProgressBar.bringToFront();
            littleProgressBar.setVisibility(View.VISIBLE);

            // Runs on the default AsyncTask executor; the spinner shown above is hidden in
            // onPostExecute.
            new VktCheckGpRequest().execute(api_url, urlParameters);
        }
    }

	/**
	 * Confirms an installed-app task through check_task and, on code 200, shows the credited price
	 * and the new balance.
	 */
	private class VktTaskCompleted extends AsyncTask<String, Void, String> {
        /**
         * Set only for HTTP 404/500, a null stream or an empty body; it is never thrown, only
         * tested in onPostExecute to pick the server-request error message.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {
            URL url = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String result = null;

            try {
                url = new URL(params[0]);
                String urlParameters = params[1];

                urlConnection = (HttpURLConnection) url.openConnection();

                // Content-Length counts bytes, not characters: "action=check_task&tid=7" is 23
                // ASCII bytes, while a multi-byte character would add more than one.
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER",  "android");

                // The session cookie ties the request to the logged-in user on the server.
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                urlConnection.setUseCaches(false);
                // setDoOutput must be set before getOutputStream, or writing the form body fails.
                urlConnection.setDoOutput(true);

                // try-with-resources closes the body stream before the response is read, which
                // completes the request.
                try (DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream())) {
                    writer.write(postData);
                }

                urlConnection.connect();
                // Only 404 and 500 are mapped to codes; for other statuses of 400 or more
                // getInputStream throws, and the catch block reports the stack trace.
                int statusCode = urlConnection.getResponseCode();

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
                while ((line = reader.readLine()) != null) {
                    // Each line gets a trailing newline, so a one-line body "{...}" becomes
                    // "{...}\n"; the JSON parser ignores it and trim() removes it before the text
                    // compare.
                    buffer.append(line + "\n");
                }

                // An empty body leaves the buffer at length 0, so a non-null result always has at
                // least one newline.
                if (buffer.length() == 0) {
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }
                else {
                    result = buffer.toString();
                    // Releases the connection and reader as soon as the body is read; the finally
                    // block repeats both, and closing an already closed reader has no effect.
                    if(urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    try {
                        reader.close();
                    }
                    catch (IOException e) {}
                }

            } catch (Exception e) {
                // The full stack trace text is handed to JSONExceptionHandler; exceptionToBeThrown
                // stays null here, so onPostExecute takes its null-response branch and only hides
                // the spinner.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                JSONExceptionHandler json_exception_handler = new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_occurred_while_processing_data), ctx.getResources().getString(R.string.error_ok));
                return null;
            } finally {
                // Runs on every exit, including the early null returns for 404, 500 and empty
                // bodies.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (final IOException e) {}
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);

            if (this.exceptionToBeThrown != null) {
				littleProgressBar.setVisibility(View.GONE);
				// Shows the server-request error with exceptionErrorText as detail, for example
				// "500".
				JSONExceptionHandler json_exception_handler = new JSONExceptionHandler(ctx, exceptionErrorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            } else if (api_response == null) {
                // the error has already been reported in doInBackground
                littleProgressBar.setVisibility(View.GONE);
            } else {
				if (api_response.equals("")) {
					String errorText = "empty_response";
					JSONExceptionHandler json_exception_handler = new JSONExceptionHandler(ctx, errorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
				} else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
					littleProgressBar.setVisibility(View.GONE);
					String errorText = "db_bad";
					JSONExceptionHandler json_exception_handler = new JSONExceptionHandler(ctx, errorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
				} else {
					try {

						// Throws JSONException when the body is not a JSON object, which leads to
						// the data-processing error in the catch below.
						JSONObject dataJsonObj = new JSONObject(api_response);

                        // The bar is hidden once the body has parsed as a JSON object, else in the
                        // catch below.
                        littleProgressBar.setVisibility(View.GONE);
                        // getString throws when "code" is missing, and it returns a number as
                        // text, so a numeric 200 in the body also matches "200".
                        if (dataJsonObj.getString("code").equals("200")) {
                            // The balance string is passed to ListDialogIntent; a missing
                            // "balance" key throws and shows the parse error instead of the
                            // success dialog.
                            String balance = dataJsonObj.getString("balance");

                            if (!((Activity) ctx).isFinishing()) {
                                // The message is the resource prefix, taskPrice and the resource
                                // suffix, so a price of "5" sits between the two strings.
                                new ListDialogIntent(ctx, ctx.getResources().getString(R.string.task_performing_performed), ctx.getResources().getString(R.string.task_performing_task_performed) + taskPrice + ctx.getResources().getString(R.string.task_performing_rubles_added_to_balance), ctx.getResources().getString(R.string.task_performing_ok), balance, 1);
                            }
                        } else {
                            // errorCode != 200

                            if (! ((Activity) ctx).isFinishing()) {
                                // change the color of positive button
                                android.app.AlertDialog playGamesExceptionAlert = new android.app.AlertDialog.Builder(ctx)
                                                                                                                        .setTitle(ctx.getResources().getString(R.string.task_performing_error_occured))
                                                                                                                        .setIcon(R.drawable.customdialog_error_icon)
                                                                                                                        .setMessage(dataJsonObj.getString("desc"))
                                                                                                                        .setCancelable(true)
                                                                                                                        .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),
                                                                                                                                            new DialogInterface.OnClickListener() {
                                                                                                                                                public void onClick(DialogInterface dialog,
                                                                                                                                               int id) {
                                                                                                                                                        // Cancel only dismisses the dialog; nothing else
                                                                                                                                                        // reacts to the click.
                                                                                                                                                        dialog.cancel();
                                                                                                                                                    }
                                                                                                                                                }).create();
                                                playGamesExceptionAlert.show();
                                Button bp = playGamesExceptionAlert.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                                bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                            }
                        }
					} catch (JSONException e) {
                        // The spinner must be hidden here too, since the earlier hide is skipped
                        // when parsing fails.
                        littleProgressBar.setVisibility(View.GONE);
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        String error_text = errors.toString();
                        JSONExceptionHandler json_exception_handler = new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_occurred_while_processing_data), ctx.getResources().getString(R.string.error_ok));
					}
				}
			}
        }
    }

    /**
     * Posts check_gp for every non-39 task type. The reply can be a bare "1", a JSON object with
     * code 200, 201 or another value, or a JSON object without a code; each gets its own handling
     * below.
     */
    private class VktCheckGpRequest extends AsyncTask<String, Void, String> {
        /**
         * As in VktTaskCompleted, a marker for HTTP-level failures that onPostExecute tests and
         * never throws.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {
            URL url = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String result = null;

            try {
                url = new URL(params[0]);
                String urlParameters = params[1];

                urlConnection = (HttpURLConnection) url.openConnection();

                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;

                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER",  "android");

                // With flag 0 the cookie is "PHPSESSID=<id>; a=1"; with flag 1 it is
                // "PHPSESSID=<id>; youtube_expired=1", so the server learns about the expiry
                // cookie found in the WebView.
                if (youtube_expire_flag == 0) {
                    urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");
                }
                else {
                    urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; youtube_expired=" + youtube_expire_flag);
                }

                // The byte length of the UTF-8 form body, computed before any header is sent.
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);

                try (DataOutputStream writer = new DataOutputStream(urlConnection.getOutputStream())) {
                    writer.write(postData);
                }

                urlConnection.connect();
                // Statuses other than 404 and 500 that are 400 or more make getInputStream throw,
                // so the catch block reports them.
                int statusCode = urlConnection.getResponseCode();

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
                while ((line = reader.readLine()) != null) {
                    // The appended newline is why the "1" check below strips CR and LF first.
                    buffer.append(line + "\n");
                }

                if (buffer.length() == 0) {
                    this.exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }
                else {
                    result = buffer.toString();
                    // Early release on success; the finally block repeats it, and closing an
                    // already closed reader has no effect.
                    if(urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    try {
                        reader.close();
                    }
                    catch (IOException e) {}
                }
            } catch (Exception e) {
                // Reports the stack trace and returns null with exceptionToBeThrown unset, so
                // onPostExecute shows nothing more.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                JSONExceptionHandler json_exception_handler = new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_occurred_while_processing_data), ctx.getResources().getString(R.string.error_ok));
                // A null return reaches onPostExecute, where the null branch does nothing further.
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    }
                    catch (final IOException e) {}
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String api_response) {
            // Runs on the UI thread after doInBackground returns.
            super.onPostExecute(api_response);

            // Hiding the spinner before branching covers every outcome, including the silent
            // null-response case and the 201 sign-in path.
            littleProgressBar.setVisibility(View.GONE);
            if (this.exceptionToBeThrown != null) {
				littleProgressBar.setVisibility(View.GONE);
				JSONExceptionHandler json_exception_handler = new JSONExceptionHandler(ctx, exceptionErrorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
            } else if (api_response == null) {
                // the error has already been reported in doInBackground
            } else {
				if (api_response.equals("")) {
					String errorText = "empty_response";
					JSONExceptionHandler json_exception_handler = new JSONExceptionHandler(ctx, errorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
				} else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
					String errorText = "db_bad";
					JSONExceptionHandler json_exception_handler = new JSONExceptionHandler(ctx, errorText, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_server_request), ctx.getResources().getString(R.string.error_ok));
				} else {
                    // Removes every CR and LF, so a body "1\n" becomes "1"; the JSON branch below
                    // still parses the unstripped text.
                    String replacedApiResponse = api_response.replaceAll("[\n\r]", "");
                    // A bare "1" is answered with the generic error dialog, whose title and
                    // message use the same string.
                    if (replacedApiResponse.equals("1")) {
                        if (! ((Activity) ctx).isFinishing()) {
                            // change the color of positive button
                            android.app.AlertDialog playGamesExceptionAlert = new android.app.AlertDialog.Builder(ctx)
                                .setTitle(ctx.getResources().getString(R.string.task_performing_error_occured))
                                .setIcon(R.drawable.customdialog_error_icon)
                                .setMessage(ctx.getResources().getString(R.string.task_performing_error_occured))
                                .setCancelable(true)
                                .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                       int id) {
                                                                dialog.cancel();
                                                            }
                                                        }).create();
                            playGamesExceptionAlert.show();
                            Button bp = playGamesExceptionAlert.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                            bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                        }
                    } else {
                        try {
                            // Throws JSONException for a non-object body, which is reported by the
                            // catch at the end.
                            JSONObject dataJsonObj = new JSONObject(api_response);

                            // Without a "code" key the reply is treated as an error and its "desc"
                            // is shown; a missing "desc" throws into the catch.
                            if (dataJsonObj.has("code")){
                                if (dataJsonObj.getString("code").equals("200")) {
                                    if (dataJsonObj.has("task")) {
                                        JSONArray tasksArray = dataJsonObj.getJSONArray("task");
                                        // Only a task array of exactly two entries adds anything,
                                        // and the second entry is the one added; a one-entry array
                                        // leaves the task list alone.
                                        if (tasksArray.length() == 2) {
                                            JSONObject addTaskObject = dataJsonObj.getJSONArray("task").getJSONObject(1);
                                            // getIntent returns the Activity's own intent, so
                                            // rewriting its extra lets later reads of
                                            // tasks_info_string see the added task.
                                            Intent check_task_intent = ((Activity) ctx).getIntent();
                                            String tasks_string = check_task_intent.getStringExtra("tasks_info_string");
                                            JSONArray tasksJsonArray = new JSONArray(tasks_string);
                                            // For a reply task array [a, b] and a stored list [x,
                                            // y], the extra becomes [x, y, b].
                                            tasksJsonArray.put(addTaskObject);
                                            check_task_intent.putExtra("tasks_info_string", tasksJsonArray.toString());
                                        }
                                    }

                                    // Read after the intent update, so a missing balance still
                                    // leaves the added task in place while the catch shows the
                                    // parse error.
                                    String balance = dataJsonObj.getString("balance");

                                    if (!((Activity) ctx).isFinishing()) {
                                        new ListDialogIntent(ctx, ctx.getResources().getString(R.string.task_performing_performed), ctx.getResources().getString(R.string.task_performing_task_performed) + taskPrice + ctx.getResources().getString(R.string.task_performing_rubles_added_to_balance), ctx.getResources().getString(R.string.task_performing_ok), balance, 1);
                                    }
                                }
                                else if (dataJsonObj.getString("code").equals("201")) {
                                    // Code 201 opens Google sign-in only when "desc" starts with
                                    // the Google OAuth address; any other 201 reply ends with no
                                    // dialog, since the spinner is already hidden.
                                    if (dataJsonObj.getString("desc").startsWith("https://accounts.google.com/o/oauth2")) {
                                        // The intent comes from the client built with the YouTube
                                        // scopes in the constructor, and its result returns to the
                                        // Activity under RC_SIGN_IN.
                                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                                        ((Activity) ctx).startActivityForResult(signInIntent, RC_SIGN_IN);
                                    }
                                } else {
                                    // errorCode != 200

                                    if (! ((Activity) ctx).isFinishing()) {
                                        // change the color of positive button
                                        android.app.AlertDialog playGamesExceptionAlert = new android.app.AlertDialog.Builder(ctx)
                                                                                                                                .setTitle(ctx.getResources().getString(R.string.task_performing_error_occured))
                                                                                                                                .setIcon(R.drawable.customdialog_error_icon)
                                                                                                                                .setMessage(dataJsonObj.getString("desc"))
                                                                                                                                .setCancelable(true)
                                                                                                                                .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),
                                                                                                                                                    new DialogInterface.OnClickListener() {
                                                                                                                                                        public void onClick(DialogInterface dialog,
                                                                                                                                                       int id) {
                                                                                                                                                                // Dismisses the dialog whose message is the server's
                                                                                                                                                                // "desc" text.
                                                                                                                                                                dialog.cancel();
                                                                                                                                                            }
                                                                                                                                                        }).create();
                                                        playGamesExceptionAlert.show();
                                        Button bp = playGamesExceptionAlert.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                                        bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                                    }
                                }
                            }
                            else {
                                // Same error dialog as an unknown code, shown when the object has
                                // no "code" key at all.
                                if (! ((Activity) ctx).isFinishing()) {
                                    // change the color of positive button
                                    android.app.AlertDialog playGamesExceptionAlert = new android.app.AlertDialog.Builder(ctx)
                                                                                                                            .setTitle(ctx.getResources().getString(R.string.task_performing_error_occured))
                                                                                                                            .setIcon(R.drawable.customdialog_error_icon)
                                                                                                                            .setMessage(dataJsonObj.getString("desc"))
                                                                                                                            .setCancelable(true)
                                                                                                                            .setPositiveButton(ctx.getResources().getString(R.string.task_performing_ok),
                                                                                                                                                new DialogInterface.OnClickListener() {
                                                                                                                                                    public void onClick(DialogInterface dialog,
                                                                                                                                                   int id) {
                                                                                                                                                            dialog.cancel();
                                                                                                                                                        }
                                                                                                                                                    }).create();
                                                    playGamesExceptionAlert.show();
                                    Button bp = playGamesExceptionAlert.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                                    bp.setTextColor(ContextCompat.getColor(ctx, R.color.vkt_dialog_buttons_colors));
                                }
                            }
                        } catch (JSONException e) {
                            // A parse failure anywhere in the JSON branch, including a missing key
                            // or a bad tasks_info_string, is reported with its stack trace through
                            // JSONExceptionHandler.
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            String error_text = errors.toString();
                            JSONExceptionHandler json_exception_handler = new JSONExceptionHandler(ctx, error_text, ctx.getResources().getString(R.string.error), ctx.getResources().getString(R.string.error_occurred_while_processing_data), ctx.getResources().getString(R.string.error_ok));
                        }
                    }
				}
			}
        }
    }
}
