/*
 * Shows the signed-in user's withdrawal history one page at a time. On create, on each pager
 * button press and on pull-to-refresh, it builds a request URL from the shared offset, checks
 * connectivity and starts a new VktGetHistory task. The task sends a GET with the session cookie
 * from the stored user details. It returns the body text, or records a failure in its own field
 * and in the activity-wide error text. onPostExecute then does one of three things: reports an
 * error through a handler class, recreates the session on an authorization failure, or reads a
 * JSON array whose first element holds the balance and whose remaining elements are history rows
 * for the list adapter.
 */
package ru.dralelor.vkt3;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the swipe-refresh listener so that onRefresh reloads the current page. It also
 * implements the Google client failure listener, which enableAutoManage in onCreate needs as its
 * callback.
 */
public class History extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built in onCreate with enableAutoManage, so its connection follows this activity's
     * lifecycle; it is used only for the sign-out on logout.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created before super.onCreate and used for the login check, the user details, logout and
     * session recreation.
     */
    VktSessionManager VktSession;
    /**
     * User details from the session; the background task reads its PHPSESSID entry to build the
     * Cookie header of every request.
     */
    HashMap<String,String> user;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Holds the task started most recently; each load creates a new instance because an AsyncTask
     * can be executed only once.
     */
    private VktGetHistory getWithdrawHistoryAsyncTask;
    JSONArray historyJsonArray;
    /**
     * Scratch fields that are overwritten for each parsed history row before it is turned into a
     * HistoryItem.
     */
    String itemSum, itemStatus, itemDateFull, itemDate;
    Integer itemStatusIcon;
    /**
     * The same list is reused across loads: it is cleared before each parse of a response array
     * and then handed to a new adapter.
     */
    ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>();
    TextView noHistoryTextView;
    RelativeLayout loadingimage,littleProgressBarSuccess, littleProgressBarError;
    ProgressBar littleProgressBar;
    LinearLayout historyPaging, leftHeader, rightHeader;
    Button padgingLeft, padgingRight;
    TextView pagingNumber;
    ScrollView scrollView;
    String apiUrl;
    /**
     * Index of the first record on the current page; it starts at 0 and the pager buttons move it
     * in steps of 10.
     */
    Integer offset;
    /**
     * Running list height in dp, 60 per row, later multiplied by the display density to size the
     * list in pixels.
     */
    Integer totalListViewHeight;
    ListView lvHistory;
    String userBalance;
    TextView userBalanceView;
    HistoryListAdapter historyBoxAdapter;
    Map<String, String> test_map;
    /**
     * Shared between the task's background step and onPostExecute; it holds a short code such as
     * 404 or 500 for the failure the task recorded.
     */
    String exceptionErrorText = "";
    Button withdraw_button;
    RelativeLayout historyActivityLayout;
    ImageView mainMenuIntentButton;
    Runnable myRunnable;
    Handler handler;

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Overrides the default back behaviour. NEW_TASK together with CLEAR_TASK clears the current
     * task, so the main menu starts as the only activity instead of returning to whatever was
     * below this screen.
     */
    @Override
    public void onBackPressed() {
        // Обрабатываем на нажатие кнопки "Назад"
        Intent mainMenuIntent = new Intent(History.this, MenuActivity.class);

        mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(mainMenuIntent);
    }

    // Создание меню опций
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_menu, menu);
        return true;
    }

    // Обработчик нажатий на пункты главного меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every menu item handled here; only the default branch defers to the
        // superclass.
        boolean result = true;
        switch (item.getItemId()) {
            // Нажали Contacts
            case R.id.action_contacts:
                Intent contactsIntent = new Intent(History.this, Contacts.class);
                startActivity( contactsIntent );
                break;
            // Нажали Rules
            case R.id.action_use_rules:
                Intent useRulesIntent = new Intent(History.this, UseRules.class);
                startActivity( useRulesIntent );
                break;
            // Нажали About Programm
            case R.id.action_about_programm:
                Intent aboutProgrammIntent = new Intent(History.this, AboutProgramm.class);
                startActivity( aboutProgrammIntent );
                break;
            // Нажали Logout
            case R.id.action_logout:
                // закрываем текущую активити
                finish();
                // finish runs first so this screen leaves, and the session is logged out before
                // the Google sign-out completes. The login screen is started only from the
                // sign-out result callback.
                VktSession.logoutUser();
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                        new ResultCallback<com.google.android.gms.common.api.Status>() {
                            @Override
                            public void onResult(com.google.android.gms.common.api.Status status) {
                                // запускаем новую активити
                                Intent logoutIntent = new Intent(History.this, LoginActivity.class);
                                // CLEAR_TOP removes activities above an existing login screen in
                                // the task instead of stacking a second one on top.
                                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity( logoutIntent );
                            }
                        });
                break;
            // Нажали Main menu
            case R.id.action_main_menu:
                Intent main_menu_intent = new Intent(History.this, MenuActivity.class);
                startActivity( main_menu_intent );
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Wires up views, listeners and the Google client, then loads the first page at offset 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Session Manager Class
        VktSession = new VktSessionManager(getApplicationContext());
        // The session manager exists before super.onCreate runs; checkLogin and getUserDetails are
        // called before the layout is set, so user is ready before any request is built.
        super.onCreate(savedInstanceState);
        VktSession.checkLogin();

        // get user data from session
        user = VktSession.getUserDetails();

        setContentView(R.layout.activity_history);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.history_toolbar);
        setSupportActionBar(myToolbar);

        // setStatusBarColor is available from Lollipop. Translucent status must be cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set for the colour to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }

        // собираем клиента гугл
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();

        mSwipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.history_swipe_container);
        // Pulling down calls onRefresh, which reloads the current offset; the spinner is stopped
        // in onPostExecute or in onRefresh's offline branch.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.vkt_progressbar_circle_color);

        // получаем ширину экрана
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width of the default display in pixels, used only to size the left header.
        int screen_width = size.x;

        // размеры для header
        leftHeader = (LinearLayout) findViewById(R.id.history_left_header);

        leftHeader.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        // The left header takes half the screen width; for example, a 1080 px wide display gives
        // (int)(1080 * 0.5) = 540 px.
        leftHeader.getLayoutParams().width = (int) (screen_width * 0.5);

        // прокрутка главного экрана
        scrollView = (ScrollView) findViewById(R.id.history_scroll);

        // находим кнопку главного меню
        mainMenuIntentButton = (ImageView) findViewById(R.id.vkt_history_backbutton);
        mainMenuIntentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainMenuIntent = new Intent(History.this, MenuActivity.class);
                // запускаем новую активити
                mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity( mainMenuIntent );
            }
        });

        // баланс пользователя
        userBalanceView = (TextView) findViewById(R.id.history_balance);

        lvHistory = (ListView) findViewById(R.id.lvHistory);
        noHistoryTextView = (TextView) findViewById(R.id.vkt_no_camps_textview);
        loadingimage = (RelativeLayout) findViewById(R.id.main_progressbar);
        historyPaging = (LinearLayout) findViewById(R.id.history_paging);
        littleProgressBar = (ProgressBar) findViewById(R.id.little_progressbar);
        // MULTIPLY tints the spinner's indeterminate drawable with the app progress colour.
        littleProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.vkt_progressbar_circle_color), PorterDuff.Mode.MULTIPLY);
        littleProgressBarSuccess = (RelativeLayout) findViewById(R.id.little_progressbar_success);
        littleProgressBarError = (RelativeLayout) findViewById(R.id.little_progressbar_error);
        noHistoryTextView.setVisibility(View.GONE);
        // Density converts dp to pixels for the pager icon sizes below.
        final float scale = getResources().getDisplayMetrics().density;

        // назначаем кнопке пейджинга влево стили и размеры
        padgingLeft = (Button) findViewById(R.id.camps_paging_left);
        Drawable paging_left_button_img = ResourcesCompat.getDrawable(getResources(), R.drawable.paging_left, null);
        // 40 dp rounded to the nearest pixel: at density 2.0 this is 40 * 2 + 0.5 = 80.5, cast to
        // 80. Bounds must be set because setCompoundDrawables draws with the drawable's own
        // bounds.
        paging_left_button_img.setBounds( 0,0, (int) (40 * scale + 0.5f), (int) (40 * scale + 0.5f) );
        padgingLeft.setCompoundDrawables(paging_left_button_img, null, null, null);

        // назначаем кнопке пейджинга вправо стили и размеры
        padgingRight = (Button) findViewById(R.id.camps_paging_right);
        Drawable padging_right_button_img = ResourcesCompat.getDrawable(getResources(), R.drawable.paging_right, null);
        padging_right_button_img.setBounds( 0,0, (int) (40 * scale + 0.5f), (int) (40 * scale + 0.5f) );
        padgingRight.setCompoundDrawables(padging_right_button_img, null, null, null);

        // число текущей страницы
        pagingNumber = (TextView) findViewById(R.id.camps_paging_number);

        padgingLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back one page and clamps at 0: offset 20 becomes 10, and offset 5 would
                // become -5 and is set to 0.
                offset -= 10;
                if(offset < 0) {
                    offset = 0;
                }
                // The label shows the offset and offset plus 10; for example, offset 10 gives "10
                // - 20".
                pagingNumber.setText(offset + " - " + (offset + 10));
                apiUrl = "https://service.example/api/all.php?action=history&offset=" + offset + "&limit=10";
                noHistoryTextView.setVisibility(View.GONE);

                // When offline, only an alert is shown through the handler's constructor, and the
                // handler object is not used afterwards; the new offset, label and URL remain set.
                if(!isNetworkAvailable()) {
                    // указываем обработчику закрывать активити или нет после закрытия алерта
                    NotClosingActivityExceptionHandler myExceptionHandler = new NotClosingActivityExceptionHandler(History.this,"", getResources().getString(R.string.error), getResources().getString(R.string.error_not_connection), getResources().getString(R.string.error_ok));
                } else {
                    // делаем запрос
                    loadingimage.setVisibility(View.VISIBLE);

                    getWithdrawHistoryAsyncTask = new VktGetHistory();
                    getWithdrawHistoryAsyncTask.execute(apiUrl);
                }
            }
        });

        padgingRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no upper bound here. Paging past the last record returns a
                // single-element array, which onPostExecute shows as the empty message while
                // leaving the pager visible so the user can go back.
                offset += 10;
                pagingNumber.setText(offset + " - " + (offset + 10));
                apiUrl = "https://service.example/api/all.php?action=history&offset=" + offset + "&limit=10";;
                noHistoryTextView.setVisibility(View.GONE);

                if(!isNetworkAvailable()) {
                    // указываем обработчику закрывать активити или нет после закрытия алерта
                    NotClosingActivityExceptionHandler myExceptionHandler = new NotClosingActivityExceptionHandler(History.this, "", getResources().getString(R.string.error), getResources().getString(R.string.error_not_connection), getResources().getString(R.string.error_ok));
                } else {
                    // делаем запрос
                    loadingimage.setVisibility(View.VISIBLE);

                    getWithdrawHistoryAsyncTask = new VktGetHistory();
                    getWithdrawHistoryAsyncTask.execute(apiUrl);
                }
            }
        });

        // назначаем кнопку вывода средств
        withdraw_button = (Button) findViewById(R.id.history_withdraw);

        withdraw_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes along the balance string from the last successfully parsed response; it
                // is null until the first load succeeds. The activity is started with request code
                // 2.
                Intent withdrawIntent = new Intent(History.this, WithdrawNew.class);

                //Create the bundle
                Bundle bundle = new Bundle();

                //Add your data to bundle
                bundle.putString("userBalance", userBalance);

                //Add the bundle to the intent
                withdrawIntent.putExtras(bundle);

                // запускаем активити на получение результата
                startActivityForResult(withdrawIntent, 2);
            }
        });

        historyActivityLayout = (RelativeLayout) findViewById(R.id.history_activity_layout);

        // Initial load on the first page, with the full-screen loading view shown until the
        // response is handled.
        offset = 0;
        pagingNumber.setText(offset + " - " + (offset + 10));
        apiUrl = "https://service.example/api/all.php?action=history&offset=" + offset + "&limit=10";
        loadingimage.setVisibility(View.VISIBLE);

        // When offline at create time, the ClosingActivityExceptionHandler variant is used,
        // whereas the pager buttons and refresh use NotClosingActivityExceptionHandler.
        if(!isNetworkAvailable()) {
            // указываем обработчику закрывать активити или нет после закрытия алерта
            ClosingActivityExceptionHandler myExceptionHandler = new ClosingActivityExceptionHandler(History.this, "", getResources().getString(R.string.error), getResources().getString(R.string.error_not_connection), getResources().getString(R.string.error_ok));
            loadingimage.setVisibility(View.GONE);
        } else {
            // делаем запрос
            getWithdrawHistoryAsyncTask = new VktGetHistory();
            getWithdrawHistoryAsyncTask.execute(apiUrl);
        }
    }

    @Override
    public void onRefresh() {
        // Reloads at the current offset without changing it, so a refresh repeats the page the
        // user is on.
        apiUrl = "https://service.example/api/all.php?action=history&offset=" + offset + "&limit=10";

        if(!isNetworkAvailable()) {
            // указываем обработчику закрывать активити или нет после закрытия алерта
            mSwipeRefreshLayout.setRefreshing(false);
            NotClosingActivityExceptionHandler myExceptionHandler = new NotClosingActivityExceptionHandler(History.this, "", getResources().getString(R.string.error), getResources().getString(R.string.error_not_connection), getResources().getString(R.string.error_ok));
        } else {
            // делаем запрос
            getWithdrawHistoryAsyncTask = new VktGetHistory();
            getWithdrawHistoryAsyncTask.execute(apiUrl);
        }
    }

    // Проверка наличия интернета
    private boolean isNetworkAvailable() {
        // Returns true only when there is an active network and it reports itself connected; a
        // null active network counts as no connection.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // инициализируем таск на получение JSON с историей
    private class VktGetHistory extends AsyncTask<String, Void, String> {
        /**
         * Set in the background step for a 404 or 500 status, a null stream or an empty body;
         * onPostExecute checks it before anything else.
         */
        private Exception exceptionToBeThrown;
        @Override
        protected String doInBackground( String ... params ) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String resultJson = null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("OS-HEADER",   "android");
                // Sends the stored session id as PHPSESSID along with a fixed second cookie, so
                // the server sees the logged-in session.
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; " + "a=1");
                urlConnection.connect(); // Подключаемся к ресурсу
                int statusCode = urlConnection.getResponseCode(); // находим код ответа сервера
                // Only 404 and 500 are singled out. For other error codes, getInputStream throws
                // and control goes to the catch block, while success codes read the body.
                if(statusCode == 404) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "404";
                } else if(statusCode == 500) {
                    exceptionToBeThrown = new MyNewException();
                    exceptionErrorText = "500";
                } else {
                    InputStream inputStream = urlConnection.getInputStream();
                    StringBuffer buffer = new StringBuffer();
                    if (inputStream == null) {
                        // выдаем исключение при нуле в потоке
                        exceptionToBeThrown = new MyNewException();
                        exceptionErrorText = "null_string_returned";
                    } else {
                        reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine strips line endings, and appending a newline keeps lines
                            // apart. As a result, a body made of one blank line still has length 1
                            // and is not treated as empty.
                            buffer.append(line + "\n");
                        }
                        if (buffer.length() == 0) {
                            // выдаем исключение при пустой строке
                            exceptionToBeThrown = new MyNewException();
                            exceptionErrorText = "empty_string_returned";
                        } else {
                            resultJson = buffer.toString();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a malformed URL or an IO failure, has its stack trace
                // rendered to text and passed to the error handler; resultJson stays null.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error_text = errors.toString();
                new JSONExceptionHandler(History.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_occurred_while_processing_data), getResources().getString(R.string.error_ok));
            } finally {
                // Both the connection and the reader are released whether the request succeeded or
                // failed; an error on close is ignored.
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
            return resultJson;
        }

        @Override
        protected void onPostExecute(String api_response) {
            // Runs on the UI thread after doInBackground and receives its return value.
            super.onPostExecute(api_response);

            // убираем обновление по листу
            mSwipeRefreshLayout.setRefreshing(false);
            // The small progress bar is hidden for every outcome, before the branches below.
            littleProgressBar.setVisibility(View.GONE);

            // A failure recorded in the background takes priority, and the short code in
            // exceptionErrorText is passed to the handler.
            if(exceptionToBeThrown != null) {
                new JSONExceptionHandler(History.this, exceptionErrorText, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
            } else {
                // проверяем на глобальные ошибки
                if(api_response == null || api_response.equals("")) {
                    // A null here means the background step returned nothing, either after a
                    // recorded failure or after its catch block.
                    String error_text = "empty_response";
                    new JSONExceptionHandler(History.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                } else if(api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                    String error_text = "db_bad";
                    new JSONExceptionHandler(History.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                } else {

                    try {
                        // Only a JSON object whose desc equals the authorization failure text
                        // triggers session recreation and an early return. Any other object falls
                        // through, and new JSONArray then throws into the catch below.
                        JSONObject dataJsonObj = new JSONObject(api_response);
                        if(dataJsonObj.has("desc")) {
                            if(dataJsonObj.get("desc").equals("Authorization failed")) {
                                VktSession.recreateSession(History.this);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        // ответ не объект, разбираем его как массив ниже
                    }

                    try {
                        // Expected shape: an array whose element 0 holds balance, followed by
                        // objects with sum, status and date.
                        historyJsonArray = new JSONArray(api_response);

                        // перепишем массивы
                        historyItems.clear();

                        // первый элемент содержит баланс пользователя
                        JSONObject userInfo = historyJsonArray.getJSONObject(0);
                        // getString throws a JSONException if the balance key is missing, which
                        // lands in the catch at the end.
                        userBalance = userInfo.getString("balance");
                        // The balance string is parsed as a float and shown with two decimals; for
                        // example, "1234.5" becomes 1234.50, with the decimal separator taken from
                        // the default locale.
                        userBalanceView.setText(String.format("%.2f", Float.valueOf(userBalance)));

                        // если в массиве всего один элемент, то выводим сообщение об этом; пейджер
                        // остаётся за последней страницей, чтобы вернуться назад
                        if(historyJsonArray.length() == 1) {
                            // One element means only the balance came back. The adapter is removed
                            // and the empty message shown, and the pager is hidden only when the
                            // offset is 0; at offset 30, for example, it stays visible.
                            lvHistory.setAdapter(null);
                            noHistoryTextView.setVisibility(View.VISIBLE);
                            loadingimage.setVisibility(View.GONE);
                            historyPaging.setVisibility(offset == 0 ? View.GONE : View.VISIBLE);
                        } else {
                            // Reset before the loop so the height reflects only the rows of this
                            // response.
                            totalListViewHeight = 0;
                            // иначе распарсим все records для вывода
                            // собираем lisview
                            float scale = getResources().getDisplayMetrics().density;
                            // Starts at index 1 because index 0 is the balance object.
                            for(int i = 1; i < historyJsonArray.length(); i++) {
                                JSONObject obj = historyJsonArray.getJSONObject(i);

                                // получаем основные параметры вывода
                                itemSum = obj.getString("sum");
                                itemStatus = obj.getString("status");
                                itemDateFull = obj.getString("date");

                                // разбиваем дату
                                String[] parts = itemDateFull.split(" ");

                                // Keeps the text before the first space, which is the date part of
                                // a value that holds a date and a time; without a space, the whole
                                // string is kept.
                                itemDate = parts[0];

                                // назначаем icon статуса
                                itemStatusIcon = 0;
                                // Status strings are matched exactly, and two of them share the
                                // plus icon. An unmatched status keeps icon 0; with several
                                // matches, the last one wins.
                                if(itemStatus.equals("На рассмотрении")) {
                                    itemStatusIcon = R.drawable.history_clock;
                                }
                                if(itemStatus.equals("Выполнено") || itemStatus.equals("Возврат")) {
                                    itemStatusIcon = R.drawable.history_opacity_plus;
                                }
                                if(itemStatus.equals("Не активна")) {
                                    itemStatusIcon = R.drawable.history_cancel;
                                }
                                if(itemStatus.equals("Отправлено")) {
                                    itemStatusIcon = R.drawable.history_opacity_dollar;
                                }

                                // обновляем высоту листа
                                totalListViewHeight += 60;
                                // добавим в коллекцию
                                historyItems.add( new HistoryItem(i, itemStatusIcon, itemSum, itemDate) );

                            }

                            // назначим высоту
                            ViewGroup.LayoutParams params = lvHistory.getLayoutParams();
                            // Gives each row a fixed 60 dp and sizes the list to show all rows
                            // inside the ScrollView; for example, 10 rows at density 2.0 give 600
                            // * 2.0 = 1200 px.
                            params.height = ((int) (totalListViewHeight * scale));
                            lvHistory.setLayoutParams(params);

                            // подключаем адаптер и выводим его
                            historyBoxAdapter = new HistoryListAdapter(History.this, historyItems);
                            // A new adapter is built over the same historyItems list each time and
                            // replaces the previous one on the list.
                            lvHistory.setAdapter(null);
                            lvHistory.setAdapter(historyBoxAdapter);
                            // показываем пейджер
                            historyPaging.setVisibility(View.VISIBLE);
                            // указываем что с самого верха
                            scrollView.post(new Runnable() {
                                // Posted so the scroll to the top runs after the new list height
                                // and adapter have been applied.
                                public void run() {
                                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                                }
                            });
                            // The full-screen loading view is hidden only after the list has been
                            // filled.
                            loadingimage.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        // Covers a body that is not an array, an empty array where
                        // getJSONObject(0) fails, and a row missing sum, status or date; the stack
                        // trace text goes to the handler.
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        String error_text = errors.toString();
                        // указываем обработчику закрывать активити или нет после закрытия алерта
                        new JSONExceptionHandler(History.this, error_text, getResources().getString(R.string.error), getResources().getString(R.string.error_server_request), getResources().getString(R.string.error_ok));
                    }

                }
            }
        }
    }

}
