/*
 * Lets a user request a password reset by e-mail. The submit button checks connectivity and a
 * non-empty address, then sends a form-encoded POST through the inner VktPostRequest task. The
 * task's background step reads the reply, and its UI step turns it into a dialog. The two steps
 * share the task's exceptionToBeThrown and the activity's exceptionErrorText, which doInBackground
 * sets before returning null so that onPostExecute can report which check failed. The options menu
 * opens the about, contacts and rules screens, and the back row finishes the activity.
 */
package ru.dralelor.vkt3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PassRestore extends AppCompatActivity {
    Button passRestoreButton;
    LinearLayout loginIntentButton;
    ProgressBar littleProgressBar;
    /**
     * Read once in onCreate and sent as the js_on form value with each request made while this
     * activity lives.
     */
    int currentYear;
    /**
     * Short failure tag, such as "404" or "empty_string_returned", written by the background task
     * and passed to the error handler in onPostExecute; it stays empty until a failure sets it.
     */
    String exceptionErrorText = "";
    View errorPopupView;
    PopupWindow pw;
    TextView errorDesc;
    TextView passRestoreResult;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pass_restore_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item opens its screen and counts as handled; any other id goes to the
        // superclass, whose answer is returned unchanged.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_about_programm:
                Intent aboutProgrammIntent = new Intent(this, AboutProgramm.class);
                startActivity(aboutProgrammIntent);
                break;
            case R.id.action_contacts:
                Intent contactsIntent = new Intent(this, Contacts.class);
                startActivity(contactsIntent);
                break;
            case R.id.action_use_rules:
                Intent useRulesIntent = new Intent(this, UseRules.class);
                startActivity(useRulesIntent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass_restore);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.pass_restore_toolbar);
        setSupportActionBar(myToolbar);

        // Status bar coloring needs API 21 or later, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }

        // Taken when the screen is created, so a request sent after the year changes still carries
        // the year from creation time.
        currentYear = Calendar.getInstance().get(Calendar.YEAR);

        littleProgressBar = (ProgressBar) findViewById(R.id.little_progressbar);
        // MULTIPLY tints the spinner's indeterminate drawable with the app color instead of
        // replacing its shape.
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);

        // The back row only calls finish, returning to the previous screen on the back stack.
        loginIntentButton = (LinearLayout) findViewById(R.id.vkt_passrestore_backbutton);
        loginIntentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        passRestoreButton = (Button) findViewById(R.id.passrestore_button);
        passRestoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown first and hidden on each early exit below; on the request
                // path, onPostExecute hides it instead.
                littleProgressBar.bringToFront();
                littleProgressBar.setVisibility(View.VISIBLE);
                if (!isNetworkAvailable()) {
                    // The handler is built only for the effect of its constructor; the reference
                    // db is never read afterwards.
                    NotClosingActivityExceptionHandler db = new NotClosingActivityExceptionHandler(PassRestore.this, "", getResources().getString(R.string.error), getResources().getString(R.string.error_not_connection), getResources().getString(R.string.error_ok));
                    littleProgressBar.setVisibility(View.GONE);
                } else {
                    EditText restore_email_source = (EditText) findViewById(R.id.passrestore_login_email);
                    String restore_email = restore_email_source.getText().toString();
                    // Only a zero-length field is rejected; an address of spaces is encoded and
                    // sent.
                    if (restore_email.length() == 0) {
                        littleProgressBar.setVisibility(View.GONE);
                        NotClosingActivityExceptionHandler db = new NotClosingActivityExceptionHandler(PassRestore.this, "", getResources().getString(R.string.error), getResources().getString(R.string.pass_restore_insert_email), getResources().getString(R.string.error_ok));

                    } else {
                        String apiUrl = "https://service.example/api/all.php";
                        // the e-mail may contain '+', '&' or '=' and must be form-encoded
                        String encodedEmail;
                        // UTF-8 is a charset every Java platform must support, so the fallback to
                        // the raw address is not expected to run.
                        try {
                            encodedEmail = URLEncoder.encode(restore_email, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            encodedEmail = restore_email;
                        }
                        // For the e-mail "a+b@x.y" the body reads
                        // "action=forget_pass&email=a%2Bb%40x.y&js_on=" plus the year.
                        String urlParameters  = "action=forget_pass&email=" + encodedEmail + "&js_on=" + Integer.toString(currentYear);
                        // doInBackground reads its arguments by position: params[0] is the URL and
                        // params[1] is the form body.
                        new VktPostRequest().execute(apiUrl, urlParameters);
                    }
                }
            }
        });
    }

    /**
     * Returns false when there is no active network or it is not connected, so no request is
     * started offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Runs the POST off the UI thread and hands the body, or null on failure, to onPostExecute on
     * the UI thread.
     */
    private class VktPostRequest extends AsyncTask<String, Void, String> {
        /**
         * Set but never thrown; whether it is non-null, not its type, selects the error branch in
         * onPostExecute.
         */
        private Exception exceptionToBeThrown;
        @Override
        protected String doInBackground(String... params) {
            URL url;
            HttpURLConnection urlConnection = null;
            BufferedReader responseReader = null;
            String api_response = null;

            try {
                url = new URL(params[0]);
                String urlParameters  = params[1];
                urlConnection = (HttpURLConnection) url.openConnection();

                // Content-Length must count the bytes of the UTF-8 body rather than its
                // characters, so the length is taken from the encoded array.
                byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength = postData.length;
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                urlConnection.setUseCaches(false);
                // Output must be enabled before getOutputStream is called below.
                urlConnection.setDoOutput(true);
                // Try-with-resources closes the stream so the body is complete before the response
                // code is requested.
                try(DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(postData);
                }

                urlConnection.connect();

                // Only 404 and 500 get their own tags. Any other status falls through to
                // getInputStream, which throws for error statuses, and that failure is handled by
                // the catch block.
                int statusCode = urlConnection.getResponseCode();
                if(statusCode == 404) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                    return null;
                } else if(statusCode == 500) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                    return null;
                }

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if(inputStream == null) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "null_string_returned";
                    return null;
                }
                responseReader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = responseReader.readLine()) != null) {
                    // readLine strips line terminators, so each line gets "\n" back; a one-line
                    // reply "ok" is stored as "ok\n".
                    buffer.append(line + "\n");
                }

                // An empty stream leaves the buffer empty, and the request is flagged as failed
                // instead of passing an empty body on.
                if (buffer.length() == 0) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "empty_string_returned";
                    return null;
                }
                api_response = buffer.toString();
            } catch (Exception e){
                // The full stack trace is passed to the handler as its detail text; api_response
                // stays null.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                JSONExceptionHandler db = new JSONExceptionHandler(PassRestore.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
            } finally {
                // The finally block also runs on the early returns for 404, 500 and empty bodies,
                // so the connection is released on every path.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (responseReader != null) {
                    try {
                        responseReader.close();
                    } catch (final IOException e) {
                        // Errors when closing the stream are ignored
                    }
                }
            }
            return api_response;
        }

        @Override
        protected void onPostExecute(String api_response) {
            // The spinner is hidden before any branch, so every outcome clears it.
            littleProgressBar.setVisibility(View.GONE);
            super.onPostExecute(api_response);
            // A flagged failure shows the stored tag; the isFinishing checks keep dialogs from
            // opening on an activity that is closing.
            if (exceptionToBeThrown != null) {
                if (!isFinishing()) {
                    NotClosingActivityExceptionHandler db = new NotClosingActivityExceptionHandler(PassRestore.this, exceptionErrorText, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }
                return;
            }

            // the request failed with an exception that was already reported
            if (api_response == null) {
                return;
            }

            if (api_response.equals("")) {
                String errorText = "empty_response";
                if (!isFinishing()) {
                    NotClosingActivityExceptionHandler db = new NotClosingActivityExceptionHandler(PassRestore.this, errorText, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }
                return;
            }
            else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                String errorText = "db_bad";
                if (!isFinishing()) {
                    NotClosingActivityExceptionHandler db = new NotClosingActivityExceptionHandler(PassRestore.this, errorText, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                }
                return;
            }

            JSONObject dataJsonObj = null;

            try {

                // A reply that is not JSON throws JSONException and is reported with its stack
                // trace in the catch block.
                dataJsonObj = new JSONObject(api_response);
                // A JSON reply without a "code" key shows nothing.
                if(dataJsonObj.has("code")) {
                    String code = dataJsonObj.getString("code");
                    if (!isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PassRestore.this);


                        // Code "200" shows the fixed success texts, while "404" shows the server's
                        // "desc" field as the message. Other codes get only the OK button, with no
                        // title or message.
                        if (code.equals("200")) {
                            builder.setTitle(getResources().getString(R.string.pass_restore_completed))
                                    .setMessage(getResources().getString(R.string.pass_restore_password_changed_instruction_sended));
                        }
                        if (code.equals("404")) {
                            builder.setTitle(getResources().getString(R.string.error))
                                    .setMessage(dataJsonObj.getString("desc"));
                        }
                        // Being cancelable lets the back key dismiss the dialog; the OK button
                        // cancels it as well.
                        builder.setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.error_ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });


                        AlertDialog alert = builder.create();
                        alert.show();
                        // The dialog's buttons exist only once it is shown, so the color is
                        // applied after show().
                        Button bp = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                        bp.setTextColor(ContextCompat.getColor(PassRestore.this, R.color.vkt_dialog_buttons_colors));
                    }
                }
            } catch (JSONException e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                if (!isFinishing()) {
                    NotClosingActivityExceptionHandler db = new NotClosingActivityExceptionHandler(PassRestore.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                }
            }
        }
    }
}
