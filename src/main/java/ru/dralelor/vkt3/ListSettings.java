/*
 * Lets a signed-in user choose which kinds of tasks they want to see and whether task
 * notifications are on, and sends each change to the server right away. onCreate reads the session
 * and builds the Google sign-in client. It then ticks the checkboxes from the permissions JSON
 * passed in the launching Intent, and only after that attaches change listeners, so the initial
 * ticks send nothing. Each later toggle starts a VktHandlerPostRequest that posts a
 * change_permissions call with the box's type code and 0 or 1, along with the session cookie.
 */
package ru.dralelor.vkt3;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because enableAutoManage in onCreate takes this activity
 * as its failure listener.
 */
public class ListSettings extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created in onCreate before super.onCreate; it supplies the login check, the user map used
     * for the cookie, and logout.
     */
    VktSessionManager VktSession;

    CheckBox showVkTasksCheckbox;
    CheckBox showFbTasksCheckbox;
    CheckBox showTwTasksCheckbox;
    CheckBox showInTasksCheckbox;
    CheckBox showYtTasksCheckbox;
    CheckBox showGpTasksCheckbox;
    CheckBox showOkTasksCheckbox;
    /**
     * Ticked at start only when the server reports type 1 with value 1 and the local preference
     * flag is also true.
     */
    CheckBox showNotificationsCheckbox;

    // Текст про исключение
    String exceptionErrorText;

    // Для настройки нотификаций
    private static final String PREF_NAME = "tasksNotificationsPrefs";
    /**
     * Private preferences file named by PREF_NAME; every toggle of the notification box clears it
     * before writing, so afterwards it holds only the isTaskNotificationsPermitted key.
     */
    SharedPreferences pref;
    /**
     * One editor is taken once in onCreate and reused by both branches of the notification
     * listener.
     */
    SharedPreferences.Editor editor;
    // разрешены ли уведомления. По умолчанию - нет
    boolean isTaskNotificationsPermitted;

    // Баланс юзера
    String balance = "?";

    // GoogleApiClient
    private GoogleApiClient mGoogleApiClient;

    // Дата юзера
    HashMap<String, String> user;

    // Массив permissions
    JSONArray permissionsArray;

    // URL API
    String apiUrl;

    // back button
    ImageView backButton;

    private Menu menu;

    /**
     * Inflates the shared camps_menu; returning true makes the menu appear in the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.camps_menu, menu);

        this.menu = menu;

        return true;
    }

    /**
     * Required by enableAutoManage; a failed Google client connection produces no reaction here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Returns true for the five handled item ids and passes any other id to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent mainMenuIntent, contactsIntent, useRulesIntent, aboutProgrammIntent;

        switch(item.getItemId()) {

            case R.id.action_main_menu:
                mainMenuIntent = new Intent(this,MenuActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so MenuActivity
                // becomes the root and Back from it does not return here.
                mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainMenuIntent);
                break;

            // при нажатии на кнопку выхода
            case R.id.action_logout:
                // The activity is finished and the local session dropped before Google sign-out
                // completes; the result callback still runs afterwards and opens the login screen.
                finish();
                VktSession.logoutUser();
                // LoginActivity is started only once the sign-out result arrives, whatever its
                // status says.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                Intent i = new Intent(ListSettings.this, LoginActivity.class);
                                // CLEAR_TOP removes any activities that sit above an existing
                                // LoginActivity in the stack.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                return;
                            }
                        });
                break;

            case R.id.action_contacts:
                contactsIntent = new Intent(this,Contacts.class);
                startActivity(contactsIntent);
                break;

            case R.id.action_use_rules:
                useRulesIntent = new Intent(this,UseRules.class);
                startActivity(useRulesIntent);
                break;

            case R.id.action_about_programm:
                aboutProgrammIntent = new Intent(this,AboutProgramm.class);
                startActivity(aboutProgrammIntent);
                break;

            default:
                return super.onOptionsItemSelected(item);

        }

        return true;

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        VktSession = new VktSessionManager(getApplicationContext());

        super.onCreate(savedInstanceState);

        // Login is checked before getUserDetails is called; the returned map supplies the
        // PHPSESSID sent with every request below.
        VktSession.checkLogin();

        user = VktSession.getUserDetails();

        setContentView(R.layout.activity_list_settings);

        // Инициализировать тулбар
        Toolbar myToolbar = (Toolbar) findViewById(R.id.list_settings_toolbar);
        setSupportActionBar(myToolbar);

        // Стили status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar colouring needs API 21 or later; older devices keep the default bar.
            Window window = getWindow();
            // The translucent flag must be cleared and DRAWS_SYSTEM_BAR_BACKGROUNDS set, or
            // setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            //Цвет status bar
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }

        // enableAutoManage ties connect and disconnect to this activity's lifecycle and routes
        // failures to onConnectionFailed; the client is used only for sign-out on logout.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();

        // найти чекбоксы
        showVkTasksCheckbox = (CheckBox) findViewById(R.id.list_settings_vk_checkbox);
        showFbTasksCheckbox = (CheckBox) findViewById(R.id.list_settings_fb_checkbox);
        showTwTasksCheckbox = (CheckBox) findViewById(R.id.list_settings_tw_checkbox);
        showInTasksCheckbox = (CheckBox) findViewById(R.id.list_settings_in_checkbox);
        showYtTasksCheckbox = (CheckBox) findViewById(R.id.list_settings_yt_checkbox);
        showGpTasksCheckbox = (CheckBox) findViewById(R.id.list_settings_gp_checkbox);
        showOkTasksCheckbox = (CheckBox) findViewById(R.id.list_settings_ok_checkbox);
        showNotificationsCheckbox = (CheckBox) findViewById(R.id.list_settings_show_notifications);

        // URL для всех вызовов API
        apiUrl = "https://service.example/api/all.php";

        // Инициализировать переменные, относящиеся к уведомлениям
        pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        editor = pref.edit();
        // The local flag defaults to false when it has never been stored.
        isTaskNotificationsPermitted = pref.getBoolean("isTaskNotificationsPermitted", false);

        Intent listSettingsIntent = getIntent();

        // getStringExtra returns null when the launching Intent carries no balance extra,
        // replacing the "?" default.
        balance = listSettingsIntent.getStringExtra("balance");

        // A JSONException at any entry ends the loop silently; boxes ticked by earlier entries
        // stay ticked, and later entries are never read.
        try {
            // поставить галочки для available тасков
            permissionsArray = new JSONArray(listSettingsIntent.getStringExtra("permissionsArray"));

            // Each entry is an object with int fields type and value. For example,
            // {type:13,value:1} ticks showTwTasksCheckbox, while value 0 or an unlisted type such
            // as 16 changes nothing. Duplicate entries are harmless because the loop only ever
            // sets checked, never unchecked.
            for (int i = 0; i < permissionsArray.length(); i++) {
                JSONObject permissionObject = permissionsArray.getJSONObject(i);
                if (permissionObject.getInt("type") == 11 && permissionObject.getInt("value") == 1) {
                    showVkTasksCheckbox.setChecked(true);
                }
                if (permissionObject.getInt("type") == 12 && permissionObject.getInt("value") == 1) {
                    showFbTasksCheckbox.setChecked(true);
                }
                if (permissionObject.getInt("type") == 13 && permissionObject.getInt("value") == 1) {
                    showTwTasksCheckbox.setChecked(true);
                }
                if (permissionObject.getInt("type") == 14 && permissionObject.getInt("value") == 1) {
                    showInTasksCheckbox.setChecked(true);
                }
                if (permissionObject.getInt("type") == 15 && permissionObject.getInt("value") == 1) {
                    showYtTasksCheckbox.setChecked(true);
                }
                if (permissionObject.getInt("type") == 17 && permissionObject.getInt("value") == 1) {
                    showGpTasksCheckbox.setChecked(true);
                }
                if (permissionObject.getInt("type") == 18 && permissionObject.getInt("value") == 1) {
                    showOkTasksCheckbox.setChecked(true);
                }
                // нотификации. ПРОВЕРЯТЬ СРАЗУ ТИП И isTaskNotificationsPermitted
                if (permissionObject.getInt("type") == 1 && permissionObject.getInt("value") == 1 && isTaskNotificationsPermitted == true) {
                    showNotificationsCheckbox.setChecked(true);
                }
            }
        } catch (JSONException e) { }

        // кнопка назад
        backButton = (ImageView) findViewById(R.id.vkt_list_settings_backbutton);
        // The back arrow only finishes; nothing needs saving because each toggle has already
        // posted its change.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Если изменилось состояние настройки тасков ВК
        showVkTasksCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The box's isChecked() matches the isChecked argument here, mapped to 1 for
                // ticked and 0 for cleared.
                int newPermissionValue = showVkTasksCheckbox.isChecked() ? 1 : 0;
                // Ticking this box posts
                // action=change_permissions&permission_type=11&permission_value=1, which is 63
                // bytes. Every task box below follows the same pattern with its own type code: 12,
                // 13, 14, 15, 17 and 18.
                String urlParameters = "action=change_permissions&permission_type=11&permission_value="+newPermissionValue;
                VktHandlerPostRequest vktHandlerPostRequest = new VktHandlerPostRequest();
                // Each toggle starts its own task. Quick repeated toggles become separate requests
                // on AsyncTask's default serial executor and are neither merged nor cancelled.
                vktHandlerPostRequest.execute(apiUrl, urlParameters);
            }
        });

        // Если изменилось состояние настройки тасков ФБ
        showFbTasksCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int newPermissionValue = showFbTasksCheckbox.isChecked() ? 1 : 0;
                // Type code 12 belongs to showFbTasksCheckbox, matching the check in the startup
                // loop.
                String urlParameters = "action=change_permissions&permission_type=12&permission_value="+newPermissionValue;
                VktHandlerPostRequest vktHandlerPostRequest = new VktHandlerPostRequest();
                vktHandlerPostRequest.execute(apiUrl, urlParameters);
            }
        });

        // Если изменилось состояние настройки тасков Твиттера
        showTwTasksCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int newPermissionValue = showTwTasksCheckbox.isChecked() ? 1 : 0;
                // Type code 13 belongs to showTwTasksCheckbox.
                String urlParameters = "action=change_permissions&permission_type=13&permission_value="+newPermissionValue;
                VktHandlerPostRequest vktHandlerPostRequest = new VktHandlerPostRequest();
                vktHandlerPostRequest.execute(apiUrl, urlParameters);
            }
        });

        // Если изменилось состояние настройки тасков Инстаграма
        showInTasksCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int newPermissionValue = showInTasksCheckbox.isChecked() ? 1 : 0;
                // Type code 14 belongs to showInTasksCheckbox.
                String urlParameters = "action=change_permissions&permission_type=14&permission_value="+newPermissionValue;
                VktHandlerPostRequest vktHandlerPostRequest = new VktHandlerPostRequest();
                vktHandlerPostRequest.execute(apiUrl, urlParameters);
            }
        });

        // Если изменилось состояние настройки тасков Ютуба
        showYtTasksCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int newPermissionValue = showYtTasksCheckbox.isChecked() ? 1 : 0;
                // Type code 15 belongs to showYtTasksCheckbox.
                String urlParameters = "action=change_permissions&permission_type=15&permission_value="+newPermissionValue;
                VktHandlerPostRequest vktHandlerPostRequest = new VktHandlerPostRequest();
                vktHandlerPostRequest.execute(apiUrl, urlParameters);
            }
        });

        // Если изменилось состояние настройки тасков Google-плюса
        showGpTasksCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int newPermissionValue = showGpTasksCheckbox.isChecked() ? 1 : 0;
                // Type code 17 belongs to showGpTasksCheckbox.
                String urlParameters = "action=change_permissions&permission_type=17&permission_value="+newPermissionValue;
                VktHandlerPostRequest vktHandlerPostRequest = new VktHandlerPostRequest();
                vktHandlerPostRequest.execute(apiUrl, urlParameters);
            }
        });

        // Если изменилось состояние настройки тасков Однокла
        showOkTasksCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int newPermissionValue = showOkTasksCheckbox.isChecked() ? 1 : 0;
                // Type code 18 belongs to showOkTasksCheckbox.
                String urlParameters = "action=change_permissions&permission_type=18&permission_value="+newPermissionValue;
                VktHandlerPostRequest vktHandlerPostRequest = new VktHandlerPostRequest();
                vktHandlerPostRequest.execute(apiUrl, urlParameters);
            }
        });

        // Если изменилось состояние настройки уведомлений, связанных с тасками
        showNotificationsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The ticked branch stores true, posts type 1 value 1 and then shows an
                // explanation dialog. The cleared branch stores false and posts value 0 without a
                // dialog.
                if (showNotificationsCheckbox.isChecked()) {

                    // Если галочка поставлена, то поставить, чтобы уведомления ДОЛЖНЫ БЫТЬ РАЗРЕШЕНЫ.
                    // И на сервере тоже
                    //МЕНЯЕМ ПЕРМИШН НА СЕРВЕРЕ НА 1
                    editor.clear();
                    // Because clear() comes before putBoolean, the write removes every other key
                    // in this preferences file and keeps only the flag.
                    editor.putBoolean("isTaskNotificationsPermitted", true);
                    // apply() writes to disk asynchronously, while the cleared branch below uses
                    // commit(), which writes synchronously.
                    editor.apply();

                    String urlParameters = "action=change_permissions&permission_type=1&permission_value=1";
                    VktHandlerPostRequest vktHandlerPostRequest = new VktHandlerPostRequest();
                    vktHandlerPostRequest.execute(apiUrl, urlParameters);

                    // The dialog is not cancelable, so it closes only through its OK button.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ListSettings.this);
                    builder.setTitle(getResources().getString(R.string.list_settings_tasks_notifications))
                            .setMessage(getResources().getString(R.string.list_settings_notifications_description))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.error_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    builder.show();

                } else { // Иначе поставить, чтобы уведомления НЕ БЫЛИ РАЗРЕШЕНЫ.
                    // И дернуть сервер, чтобы он поставил 0
                    //МЕНЯЕМ ПЕРМИШН НА СЕРВЕРЕ НА 0
                    editor.clear();
                    editor.putBoolean("isTaskNotificationsPermitted", false);
                    // commit() returns whether the write succeeded, but that result is not checked
                    // here.
                    editor.commit();

                    String urlParameters = "action=change_permissions&permission_type=1&permission_value=0";
                    VktHandlerPostRequest vktHandlerPostRequest = new VktHandlerPostRequest();
                    vktHandlerPostRequest.execute(apiUrl, urlParameters);
                }
            }
        });

    }

    // Обработка POST-запроса для VKT-API
    private class VktHandlerPostRequest extends AsyncTask<String, Void, String> {

        /**
         * Set on the worker thread only for a 404, a 500, a null stream or an empty body, and read
         * by onPostExecute on the UI thread. Exceptions caught in doInBackground leave it null.
         */
        private Exception exceptionToBeThrown;

        @Override
        protected String doInBackground(String... params) {

            // Starts as null so the finally block can tell whether the connection and reader were
            // ever opened.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String api_response = null;

            try {
                // First param is URL, second is http parameters
                URL url = new URL(params[0]);

                // The listeners build this form body only from letters, digits, underscores, "="
                // and "&".
                String urlParameters  = params[1];

                urlConnection = (HttpURLConnection) url.openConnection();
                // Content-Length is taken from the UTF-8 byte count rather than the character
                // count. The body for type 11 value 1 gives 63.
                byte[] postData       = urlParameters.getBytes(StandardCharsets.UTF_8);
                int postDataLength    = postData.length;
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                urlConnection.setRequestProperty("charset", "utf-8");
                // Это чтобы сервер знал, что опрос идет с телефона
                urlConnection.setRequestProperty("OS-HEADER", "android");
                // сунуть куки (PHPSESSID) в запрос
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID")+ "; a=1");

                urlConnection.setRequestProperty("Content-Length", Integer.toString( postDataLength ));
                urlConnection.setUseCaches(false);
                // setDoOutput(true) is needed before getOutputStream to send a body;
                // try-with-resources closes the stream once the bytes are written.
                urlConnection.setDoOutput(true);

                try(DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream())) {
                    wr.write(postData);
                }

                // getOutputStream has already opened the connection, so this call has no further
                // effect.
                urlConnection.connect();

                // Обработать 404, если он возвращен
                if (urlConnection.getResponseCode() == 404) {
                    // номер ошибки
                    exceptionToBeThrown = new MyNewException();
                    // exceptionErrorText is a field of the activity shared by every running task;
                    // this short code text is what the error handler later shows.
                    exceptionErrorText = "404";
                } else if (urlConnection.getResponseCode() == 500) { // код 500
                    // номер ошибки
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                } else {
                    // Всё ок. Получаем данные

                    InputStream inputStream = urlConnection.getInputStream();
                    // Any code other than 404 and 500 reaches this branch. For other codes of 400
                    // and above, getInputStream throws IOException, which goes to the catch block
                    // instead.
                    StringBuffer buffer = new StringBuffer();
                    if (inputStream == null) {
                        // Не смогли получить данные
                        // номер ошибки
                        exceptionToBeThrown = new MyNewException();
                        exceptionErrorText = "null_string_returned";
                    } else {
                        // InputStreamReader uses the platform default charset, which is UTF-8 on
                        // Android.
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // A newline is appended after each line, so even a body made of one
                            // empty line gives length 1. Only a body with no lines at all counts
                            // as empty.
                            buffer.append(line + "\n");
                        }
                        if (buffer.length() == 0) {
                            // Получили пустую строку
                            // номер ошибки
                            exceptionToBeThrown = new MyNewException();
                            exceptionErrorText = "empty_string_returned";
                        } else {
                            api_response = buffer.toString();
                        }
                    }
                }

            } catch (Exception e) {
                // Получить текст ошибки
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                // The full stack trace becomes the error text, unlike the short codes set above.
                String error_text = stringWriter.toString();

                // The catch path reports here and leaves exceptionToBeThrown null, so
                // onPostExecute adds no second message; api_response stays null.
                new JSONExceptionHandler(ListSettings.this, error_text,
                        ListSettings.this.getResources().getString(R.string.error),
                        ListSettings.this.getResources().getString(R.string.error_server_request),
                        ListSettings.this.getResources().getString(R.string.error_ok));
            } finally {
                // The connection is disconnected on every path. The reader is closed separately,
                // and any failure while closing it is ignored.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        // Ошибка
                    }
                }
            }
            // Returns the body with a newline after each line, or null on any error path.
            return api_response;
        }

        /**
         * The reply is not read, so the checkboxes keep the state the user set whatever the server
         * answers; a failed request (404, 500, an empty body) is reported.
         */
        @Override
        protected void onPostExecute(String api_response) {
            // Only the four flagged cases reach this handler, which is given a short code such as
            // 404 rather than a stack trace.
            if (exceptionToBeThrown != null) {
                new NotClosingActivityExceptionHandler(ListSettings.this, exceptionErrorText, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            }
        }
    }

}
