/*
 * Runs a feedback screen where the user enters an email and a question and posts them to a server.
 * A tap on send hides earlier results and shows a spinner. Without a network, it shows a dialog
 * that leaves the screen open; with one, it URL-encodes both fields into a form body and hands it
 * to an AsyncTask. The task posts on a background thread and records any failure in a field.
 * onPostExecute then reads that field on the UI thread and shows either an error dialog or a
 * success or error block filled from the JSON reply. The send button stays unclickable from the
 * tap until onPostExecute.
 */
package ru.dralelor.vkt3;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Contacts extends AppCompatActivity {
    VktSessionManager VktSession;
    ImageView contactsBackButton;
    EditText userEmailSource;
    EditText userQuestionSource;
    Button sendQuestionButton;
    TextView contactsEmailSpan;
    LinearLayout contactsErrorBlock;
    LinearLayout contactsSuccessBlock;
    ProgressBar littleProgressBar;
    TextView contactsErrorText;
    TextView contactsSuccessText;
    ScrollView scrollview;
    String userEmail;
    String userQuestion;
    HashMap<String, String> user;
    private Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contacts_menu, menu);
        // The inflated menu is kept in a field so that other code in the activity can reach its
        // items later.
        this.menu = menu;
        return true;
    }

    /**
     * Only the two menu ids below open other activities; any other item, such as the toolbar home
     * button, is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_about_programm:
                Intent aboutProgrammIntent = new Intent(Contacts.this, AboutProgramm.class);
                this.startActivity(aboutProgrammIntent);
                return true;
            case R.id.action_use_rules:
                Intent useRulesIntent = new Intent(Contacts.this, UseRules.class);
                this.startActivity(useRulesIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.contacts_toolbar);
        setSupportActionBar(myToolbar);

        // setStatusBarColor exists only from API 21. The translucent flag is cleared and the
        // system-bar-background flag is added because the color has no effect without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(Contacts.this, R.color.vkt_toolbar_color));
        }

        contactsSuccessBlock = (LinearLayout) findViewById(R.id.contacts_success_block);
        contactsSuccessText = (TextView) findViewById(R.id.contacts_success_text);
        contactsErrorBlock = (LinearLayout) findViewById(R.id.contacts_error_block);
        contactsErrorText = (TextView) findViewById(R.id.contacts_error_text);

        //Блок для операций с прокруткой
        scrollview = (ScrollView) findViewById(R.id.contacts_scroll);

        //Нижний блок с email
        contactsEmailSpan = (TextView) findViewById(R.id.contacts_email_span);
        //Адрес, выделяемый ссылкой в тексте contactsEmailSpan
        String span_element = "support@app.example";
        String message_text = getResources().getString(R.string.contacts_write_to_email);
        SpannableString spannableString = new SpannableString(message_text);
        // The string resource must contain span_element; otherwise indexOf returns -1 and setSpan
        // rejects the negative start. For example, if the text is "Write to X." with X being the
        // address, start is 9 and end is 9 plus the address length.
        int start = message_text.indexOf(span_element);
        int end = start + span_element.length();
//Кликабельно и отслеживаемо событие
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email,
                // and the subject is filled in beforehand.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", span_element, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android_app_feedback");
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        };
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the address out of the span,
        // so only the address itself is clickable and colored.
        spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(Contacts.this, R.color.vkt_link_colors)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contactsEmailSpan.setText(spannableString);
        // Without LinkMovementMethod, the TextView does not pass touches to the ClickableSpan, and
        // the address would not react.
        contactsEmailSpan.setMovementMethod(LinkMovementMethod.getInstance());


//Кнопка "назад"
        contactsBackButton = (ImageView) findViewById(R.id.contacts_backbutton);
        contactsBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Инициализация прогресс-бара ожидания
        littleProgressBar = (ProgressBar) findViewById(R.id.little_progressbar);
        // MULTIPLY tints the spinner's indeterminate drawable with the app color instead of the
        // theme default.
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(Contacts.this, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);

//Поле выбора адреса для обратной связи
        userEmailSource = (EditText) findViewById(R.id.contacts_user_email);
        //Поле ввода вопроса
        userQuestionSource = (EditText) findViewById(R.id.contacts_user_question);

        //Кнопка "отправить сообщение"
        sendQuestionButton = (Button) findViewById(R.id.contacts_send_question);
        sendQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Убираем предыдущие сообщения с результатами запроса
                contactsErrorBlock.setVisibility(View.GONE);
                contactsSuccessBlock.setVisibility(View.GONE);

                // bringToFront makes the spinner draw above its sibling views while the request
                // runs.
                littleProgressBar.bringToFront();
                littleProgressBar.setVisibility(View.VISIBLE);

                //Проверяем соединение с интернетом
                if (!isNetworkAvailable()) {
                    littleProgressBar.setVisibility(View.GONE);
                    // The trace text is empty here because there is no server response or
                    // exception to report.
                    String error_text = "";
                    String field_title = getResources().getString(R.string.error);
                    String field_text = getResources().getString(R.string.error_not_connection);
                    String button_text = getResources().getString(R.string.error_ok);
                    //Обработчик текста ошибки
                    new NotClosingActivityExceptionHandler(Contacts.this, error_text, field_title, field_text, button_text);
                } else {
                    userEmail = userEmailSource.getText().toString();
                    userQuestion = userQuestionSource.getText().toString();

                    String url = "https://service.example/api/all.php";
                    // Uri.encode percent-encodes user input so that characters such as & or =
                    // cannot break the form fields; for example, a question "a&b=c" is sent as
                    // "a%26b%3Dc".
                    String urlParameters = "action=feedback&type=answer_edit&act=feedback&question_type=user&email=" + Uri.encode(userEmail) + "&question=" + Uri.encode(userQuestion);
                    // Blocking the button stops repeated taps from starting parallel posts;
                    // onPostExecute makes it clickable again whatever the outcome.
                    sendQuestionButton.setClickable(false);
                    // The two arguments arrive in doInBackground as params[0] (URL) and params[1]
                    // (form body).
                    new VktPostRequest().execute(url, urlParameters);
                }

            }
        });
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which is treated as
        // offline just like a network that is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private class VktPostRequest extends AsyncTask<String, Void, String> {
        /**
         * Set on the background thread whenever the request fails; onPostExecute treats any
         * non-null value as failure and then ignores the returned string.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {

            String api_response = null;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                String urlString = params[0]; // URL to call
                String urlParameters = params[1]; //data to post

                URL urlObject = new URL(urlString);
                urlConnection = (HttpURLConnection) urlObject.openConnection();

                // Content-Length must count bytes, not characters, so it is taken from the UTF-8
                // array. After Uri.encode the body is plain ASCII, so both counts match.
                byte[] postData         = urlParameters.getBytes( StandardCharsets.UTF_8 );
                int    postDataLength   = postData.length;

                urlConnection.setRequestMethod( "POST" );
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
                urlConnection.setUseCaches( false );
                urlConnection.setDoOutput( true );
                // try-with-resources closes the request body stream right after the write, which
                // completes the body before the response is read.
                try( DataOutputStream wr = new DataOutputStream( urlConnection.getOutputStream())) {
                    wr.write( postData );
                }

                urlConnection.connect();
                int http_status_code = urlConnection.getResponseCode();
                // Only 404 and 500 are caught here; other codes of 400 or above make
                // getInputStream throw an IOException, which the catch below records instead.
                if (http_status_code == HttpURLConnection.HTTP_NOT_FOUND || http_status_code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }

                // Reading the response content
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    // Nothing to do.
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }

                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // readLine strips line terminators, so each line gets a single "\n"; a reply of
                // "a\r\nb" is stored as "a\nb\n".
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                // An empty body counts as a failure, so a successful result is never an empty
                // string.
                if (buffer.length() == 0) {
                    // Stream was empty. No point in parsing.
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }

                api_response = buffer.toString();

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
            return api_response;
        }

        /**
         * Runs on the UI thread after doInBackground, so it can safely touch the views captured
         * from the activity.
         */
        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);

            // The button and spinner are reset before branching so that every outcome below leaves
            // the form usable again.
            sendQuestionButton.setClickable(true);
            littleProgressBar.setVisibility(View.GONE);

            if (exceptionToBeThrown != null) {
                littleProgressBar.setVisibility(View.GONE);
                // Every stored failure, whether an HTTP error, an I/O problem or an empty body, is
                // reported with the same "500" trace and server-request message.
                String error_field_trace = "500";
                String field_title = getResources().getString(R.string.error);
                String field_text = getResources().getString(R.string.error_server_request);
                String button_text = getResources().getString(R.string.error_ok);
                // If the user has already left the screen, no dialog is shown.
                if(!Contacts.this.isFinishing()) {
                    new NotClosingActivityExceptionHandler(Contacts.this, error_field_trace, field_title, field_text, button_text);
                }
            } else {
                if (api_response.equals("")) {
                    String error_field_trace = "empty_response";
                    String field_title = getResources().getString(R.string.error);
                    String field_text = getResources().getString(R.string.error_server_request);
                    String button_text = getResources().getString(R.string.error_ok);
                    if(!Contacts.this.isFinishing()) {
                        new NotClosingActivityExceptionHandler(Contacts.this, error_field_trace, field_title, field_text, button_text);
                    }
                } else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                    String error_field_trace = "db_bad";
                    String field_title = getResources().getString(R.string.error);
                    String field_text = getResources().getString(R.string.error_server_request);
                    String button_text = getResources().getString(R.string.error_ok);
                    if(!Contacts.this.isFinishing()) {
                        new NotClosingActivityExceptionHandler(Contacts.this, error_field_trace, field_title, field_text, button_text);
                    }
                } else {
                    JSONObject dataJsonObj = null;
                    try {
                        dataJsonObj = new JSONObject(api_response);
                        // JSONObject parses a numeric 200 as an Integer, so equals(200) holds only
                        // for that case; a reply with "code":"200" as a string or 200.5 falls
                        // through to the error block.
                        if (dataJsonObj.has("code") && dataJsonObj.get("code").equals(200)) {
                            //Показываем сообщение об успешном принятии вопроса
                            contactsSuccessText.setText(dataJsonObj.get("desc").toString());
                            contactsSuccessBlock.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the newly visible block
                            // has been laid out; otherwise fullScroll would stop short of it.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        } else {
                            contactsErrorText.setText(dataJsonObj.get("desc").toString());
                            contactsErrorBlock.setVisibility(View.VISIBLE);
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        }
                        littleProgressBar.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        // For a reply that is neither the known message nor valid JSON, the
                        // exception text is passed as the trace, and the dialog keeps the screen
                        // open.
                        new NotClosingActivityExceptionHandler(Contacts.this, e.toString(), getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
                    }
                }

            }
        }
    }

}
