/*
 * Shows the signed-in user's referral screen: a header with the referral link, partnership profit
 * and referral count, then a paged list of up to 10 referrals. onCreate wires the paging buttons
 * and sort spinner, then starts VktGetUserinfo, which fills the header and the first page. Later
 * page or sort changes start VktGetRefs, which refills only the list. Both tasks download on a
 * worker thread, sending the session cookie from the user map, and handle the reply on the UI
 * thread. They share the activity's fields: referalsItems, the JSON objects and the loader
 * overlay.
 */
package ru.dralelor.vkt3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity keeps the current page offset, page size and sort code in fields, so every request
 * is built from whatever those fields hold when a button or the spinner fires.
 */
public class Referals extends AppCompatActivity {

    /**
     * Created in onCreate before anything else uses it; both tasks call recreateSession on it when
     * the server reports a failed authorization.
     */
    VktSessionManager VktSession;
    /**
     * Filled from the session in onCreate; its PHPSESSID entry is sent as a cookie on every
     * request.
     */
    HashMap<String, String> user;
    /**
     * Loading overlay, assigned only near the end of onCreate; the click and spinner listeners
     * that show it can only fire after onCreate returns, so it is set by then.
     */
    RelativeLayout loadingImage;

    /**
     * Scratch values overwritten for each referral parsed, then copied into a ReferalsItem; they
     * hold the last row parsed.
     */
    String last_login, ref_uid, ref_name, income, from, reg_date;
    ListView lvReferals;
    /**
     * Backing list for the adapter; it is cleared and refilled on each response, and the row-click
     * dialogs read it by position at click time.
     */
    ArrayList<ReferalsItem> referalsItems = new ArrayList<>();
    ReferalsListAdapter referalsAdapter;
    /**
     * List height in dp, rebuilt from zero on each response at 60 per row, then scaled to pixels.
     */
    Integer totalListViewHeight;
    JSONArray refsJsonArray;
    /**
     * Last parsed response from either task; whichever task finishes last overwrites it.
     */
    JSONObject fullDataJsonObj;
    TextView referalsRefLink, referalsPartnershipProfit, referalsRefCount, pagingNumber, noReferalsTextView;
    LinearLayout referalsBlock;
    ImageView mainMenuIntentButton;
    private VktGetUserinfo getUserinfoAsyncTask;
    /**
     * Stays false until the user first touches the screen, so a spinner selection callback that
     * arrives before any touch does not start a request.
     */
    boolean userIsInteracting = false;
    /**
     * Sort code sent as sorted_by; the spinner sets 1, 3 or 5 for its three entries, and 1 matches
     * the first entry.
     */
    int referals_sorted_by = 1;
    /**
     * Zero-based index of the first referral on the current page, moved in steps of 10 by the
     * paging buttons.
     */
    int referals_offset = 0;
    /**
     * Page size sent as limit; the parsers also cap each page at 10 rows regardless.
     */
    int referals_limit = 10;
    Button padgingLeft, padgingRight;
    ScrollView scrollView;

    @Override
    public void onBackPressed() {
        // Goes back to the main menu by starting it in a fresh task that clears this one, instead
        // of finishing this screen.
        Intent mainMenuIntent = new Intent(this, MenuActivity.class);
        // With CLEAR_TASK, this activity and the rest of the current task are removed, so Back
        // from the menu does not return here.
        mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainMenuIntent);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Marks that a real touch happened; the spinner listener checks this before acting.
        userIsInteracting = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.referals_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_contacts:
                Intent contactsIntent = new Intent(this, Contacts.class);
                startActivity(contactsIntent);
                break;
            case R.id.action_about_programm:
                Intent aboutProgrammIntent = new Intent(this, AboutProgramm.class);
                startActivity(aboutProgrammIntent);
                break;
            case R.id.action_main_menu:
                Intent main_menu_intent = new Intent(this, MenuActivity.class);
                startActivity(main_menu_intent);
                break;
            case R.id.action_logout:
                // Ends the stored session first, so the login screen starts without the old
                // cookie.
                VktSession.logoutUser();
                Intent logoutIntent = new Intent(this, LoginActivity.class);
                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(logoutIntent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VktSession = new VktSessionManager(getApplicationContext());
        // Runs before the layout is set; the user map read next supplies the PHPSESSID cookie used
        // by both tasks.
        VktSession.checkLogin();
        user = VktSession.getUserDetails();

        setContentView(R.layout.activity_referals);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.referals_toolbar);
        setSupportActionBar(myToolbar);

        referalsRefLink = (TextView) findViewById(R.id.referals_ref_link);
        referalsPartnershipProfit = (TextView) findViewById(R.id.referals_partnership_profit);
        referalsRefCount = (TextView) findViewById(R.id.referals_ref_count);
        noReferalsTextView = (TextView) findViewById(R.id.vkt_no_referals_textview);
        referalsBlock = (LinearLayout) findViewById(R.id.vkt_referals_block);

        mainMenuIntentButton = (ImageView) findViewById(R.id.vkt_referals_backbutton);
        mainMenuIntentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainMenuIntent = new Intent(Referals.this, MenuActivity.class);
                mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainMenuIntent);
            }
        });

        scrollView = (ScrollView) findViewById(R.id.referals_scroll);

        // Screen density converts dp to pixels, used here for the paging icons and later for the
        // list height.
        final float scale = getResources().getDisplayMetrics().density;
        padgingLeft = (Button) findViewById(R.id.referals_paging_left);
        Drawable pagingLeftButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.paging_left, null);
        // Icons are sized to 40dp, rounded to the nearest pixel: at density 2.0, 40 * 2.0 + 0.5 =
        // 80.5, truncated to 80 px; at 1.5 it gives 60 px.
        pagingLeftButtonImg.setBounds( 0, 0, (int) (40 * scale + 0.5f), (int) (40 * scale + 0.5f));
        padgingLeft.setCompoundDrawables(pagingLeftButtonImg, null, null, null);
        padgingRight = (Button) findViewById(R.id.referals_paging_right);
        Drawable pagingRightButtonImg = ResourcesCompat.getDrawable(getResources(), R.drawable.paging_right, null);
        pagingRightButtonImg.setBounds( 0, 0, (int) (40 * scale + 0.5f), (int) (40 * scale + 0.5f));
        padgingRight.setCompoundDrawables(pagingRightButtonImg, null, null, null);
        pagingNumber = (TextView) findViewById(R.id.referals_paging_number);
        // Label shows the range of the current page, "0 - 10" at start, built from the offset and
        // a fixed step of 10.
        pagingNumber.setText(referals_offset + " - " + (referals_offset + 10));

        padgingLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Offline, only an error dialog is shown; the offset and label keep their values.
                if(!isNetworkAvailable()) {
                    new NotClosingActivityExceptionHandler(Referals.this, "",
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.error_not_connection),
                            getResources().getString(R.string.error_ok)
                    );
                } else {
                    // Steps back one page and clamps at zero: offset 10 becomes 0, and offset 0
                    // stays 0, which simply requests the first page again.
                    referals_offset = referals_offset - 10;
                    if (referals_offset < 0) {
                        referals_offset = 0;
                    }
                    pagingNumber.setText(referals_offset + " - " + (referals_offset + 10));
                    // The query carries the current page size, sort code and new offset; the
                    // session cookie is added inside the task.
                    String apiUrl = "https://referral-app.example/api/all.php?action=get_refs&limit=" + referals_limit + "&sorted_by=" + referals_sorted_by + "&offset=" + referals_offset;
                    // Shown before the request starts; VktGetRefs hides it once the response
                    // arrives.
                    loadingImage.setVisibility(View.VISIBLE);

                    VktGetRefs getRefsAsyncTask = new VktGetRefs();
                    getRefsAsyncTask.execute(apiUrl);
                }
            }
        });
        padgingRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(!isNetworkAvailable()) {
                    new NotClosingActivityExceptionHandler(Referals.this, "",
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.error_not_connection),
                            getResources().getString(R.string.error_ok)
                    );
                } else {
                    // Steps forward one page; offline the page and its label stay as they are.
                    referals_offset = referals_offset + 10;
                    pagingNumber.setText(referals_offset + " - " + (referals_offset + 10));
                    String apiUrl = "https://referral-app.example/api/all.php?action=get_refs&limit=" + referals_limit + "&sorted_by=" + referals_sorted_by + "&offset=" + referals_offset;
                    loadingImage.setVisibility(View.VISIBLE);

                    // A new task per click, since an AsyncTask runs only once; two quick clicks
                    // run two tasks, and the one that finishes last decides the list.
                    VktGetRefs getRefsAsyncTask = new VktGetRefs();
                    getRefsAsyncTask.execute(apiUrl);
                }
            }
        });

        Spinner referalsSortMethod = (Spinner) findViewById(R.id.referals_sorting_spinner);
        // Entry order fixes the position-to-code mapping below: registration date, then income,
        // then last activity.
        String[] items = new String[]{getResources().getString(R.string.referals_sorted_by_reg_date), getResources().getString(R.string.referals_sorted_by_income), getResources().getString(R.string.referals_sorted_by_last_active)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, items);
        referalsSortMethod.setAdapter(adapter);
        referalsSortMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Skips selection callbacks that come before the user has touched the screen, such
                // as one on first layout.
                if (userIsInteracting) {
                    // Maps spinner positions 0, 1 and 2 to server sort codes 1, 3 and 5; any other
                    // position keeps the previous code.
                    switch (position) {
                        case 0:
                            referals_sorted_by = 1;
                            break;
                        case 1:
                            referals_sorted_by = 3;
                            break;
                        case 2:
                            referals_sorted_by = 5;
                            break;
                    }
                    if(!isNetworkAvailable()) {
                        new NotClosingActivityExceptionHandler(Referals.this, "",
                                getResources().getString(R.string.error),
                                getResources().getString(R.string.error_not_connection),
                                getResources().getString(R.string.error_ok)
                        );
                    } else {
                        // A new sort order starts again from the first page, so the label resets
                        // to "0 - 10".
                        referals_offset = 0;
                        pagingNumber.setText(referals_offset + " - " + (referals_offset + 10));
                        String apiUrl = "https://referral-app.example/api/all.php?action=get_refs&limit=" + referals_limit + "&sorted_by=" + referals_sorted_by + "&offset=" + referals_offset;
                        loadingImage.setVisibility(View.VISIBLE);

                        VktGetRefs getRefsAsyncTask = new VktGetRefs();
                        getRefsAsyncTask.execute(apiUrl);
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        loadingImage = (RelativeLayout) findViewById(R.id.main_progressbar);
        lvReferals = (ListView) findViewById(R.id.lvReferals);

        // The first load asks for the full user info, which carries the header fields as well as
        // the first page of referrals.
        String apiUrl = "https://referral-app.example/api/all.php?action=get_userinfo_full&sorted=0";
        getUserinfoAsyncTask = new VktGetUserinfo();
        getUserinfoAsyncTask.execute(apiUrl);

    }
    /**
     * Reports whether an active network exists and says it is connected; a null active network
     * counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Loads the full user info: the header values and the first page of referrals, or the
     * empty-state view when there are none.
     */
    private class VktGetUserinfo extends AsyncTask<String, Void, String> {

        /**
         * Records a download failure on the worker thread so onPostExecute can show the error
         * dialog on the UI thread.
         */
        private Exception exceptionToBeThrown;

        /**
         * Runs on a worker thread; returns the whole response body, or null with
         * exceptionToBeThrown set when the request fails.
         */
        protected String doInBackground(String... params) {
            // These two need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            // Will contain the raw JSON response as a string.
            String api_response = null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                // Sends the stored session id as a cookie, so the server answers for the signed-in
                // user.
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");
                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();
                // 404 and 500 are turned into a failure here; other error statuses usually make
                // getInputStream throw, which reaches the catch below.
                if (statusCode == 404 || statusCode == 500) {
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }
                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // readLine drops line endings, so each line gets a newline back; blank lines still
                // add one character each.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                // Length is zero only when the body had no lines at all.
                if (buffer.length() == 0) {
                    // Stream was empty.  No point in parsing.
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }
                api_response = buffer.toString();
                return api_response;
            }
            catch (Exception e) {
                // Any failure, including a bad URL or a network error, is stored rather than
                // thrown so onPostExecute can report it.
                exceptionToBeThrown = e;
                return null;
            } finally {
                // Runs on every return path; a failure while closing the reader is ignored, since
                // the body has already been read or abandoned.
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

        /**
         * Runs on the UI thread with the body from doInBackground and picks one outcome: error
         * dialog, session renewal, empty-state view or filled list.
         */
        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);
            // Every download failure is reported with the tag "500", whatever the real cause
            // stored in exceptionToBeThrown.
            if (this.exceptionToBeThrown != null) {
                loadingImage.setVisibility(View.GONE);
                String errorText = "500";
                new JSONExceptionHandler(Referals.this, errorText,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_server_request),
                        getResources().getString(R.string.error_ok)
                );
            }
            else if (api_response.equals("")) {
                String errorText = "empty_response";
                new JSONExceptionHandler(Referals.this, errorText,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_server_request),
                        getResources().getString(R.string.error_ok)
                );
            }
            else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                loadingImage.setVisibility(View.GONE);
                String errorText = "db_bad";
                new JSONExceptionHandler(Referals.this, errorText,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_server_request),
                        getResources().getString(R.string.error_ok)
                );
            }
            else {
                try {
                    // A reply that is not valid JSON throws here and only hides the loader in the
                    // outer catch.
                    fullDataJsonObj = new JSONObject(api_response);
                    // An expired session comes without the referral data: it is recreated first.
                    if (fullDataJsonObj.has("desc") && fullDataJsonObj.get("desc").equals("Authorization failed")) {
                        VktSession.recreateSession(Referals.this);
                        return;
                    }
                    referalsItems.clear();
                    // The first element of the ref_count array is compared with the string "0"; a
                    // missing key or a count of "0" takes the empty-state branch below.
                    if (fullDataJsonObj.has("ref_count") &&
                            !fullDataJsonObj.getJSONArray("ref_count").get(0).equals("0")) {
                        // A response with no "refs" object throws here and ends in the outer
                        // catch, which only hides the loader.
                        refsJsonArray = fullDataJsonObj.getJSONObject("refs").getJSONArray("firstRefTable");


                        try {
                            if (fullDataJsonObj.has("desc") && fullDataJsonObj.get("desc").equals("Authorization failed")) {
                                VktSession.recreateSession(Referals.this);
                                return;
                            } else {
                                totalListViewHeight = 0;
                                final float scale = getResources().getDisplayMetrics().density;

                                // At most 10 referrals are shown per page
                                int ref_count;
                                if (refsJsonArray.length() >= 10) {
                                    ref_count = 10;
                                } else {
                                    ref_count = refsJsonArray.length();
                                }

                                for (int i = 0; i < ref_count; i++) {

                                    // A referral object missing any of the six keys throws, and
                                    // the inner catch skips the rest of the list setup, header
                                    // included.
                                    JSONObject obj = refsJsonArray.getJSONObject(i);
                                    from = obj.getString("from");
                                    income = obj.getString("income");
                                    last_login = obj.getString("last_login");
                                    ref_name = obj.getString("ref_name");
                                    ref_uid = obj.getString("ref_uid");
                                    reg_date = obj.getString("reg_date");

                                    ReferalsItem referalsItem;
                                    // Each item keeps its 0-based index within this page, not
                                    // within the whole referral list.
                                    referalsItem = new ReferalsItem(i, from, income, last_login, ref_name, ref_uid, reg_date);
                                    referalsItems.add(referalsItem);
                                    // Each row takes 60dp of list height
                                    Integer child = 40;
                                    totalListViewHeight += (child + 20);
                                }

                                // The list height is set from the row count: 7 rows give 420dp,
                                // which at density 2.0 becomes 840 px.
                                ViewGroup.LayoutParams params = lvReferals.getLayoutParams();
                                params.height = (int) (totalListViewHeight * scale);

                                lvReferals.setLayoutParams(params);

                                referalsAdapter = new ReferalsListAdapter(Referals.this, referalsItems);
                                // Clearing the adapter first makes the list drop its old rows
                                // before the new adapter binds.
                                lvReferals.setAdapter(null);
                                lvReferals.setAdapter(referalsAdapter);

                                // The click reads referalsItems by position when tapped, so the
                                // dialog shows whatever page is loaded at that moment.
                                lvReferals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(Referals.this);
                                        builder1.setTitle(getResources().getString(R.string.referals_user_info));
                                        builder1.setCancelable(true);
                                        LinearLayout linearAlertDialog = (LinearLayout) getLayoutInflater().inflate(R.layout.referals_alertdialog, null);
                                        builder1.setView(linearAlertDialog);

                                        TextView referals_reg_date = (TextView) linearAlertDialog.findViewById(R.id.referals_reg_date);
                                        // The dialog shows three of the stored fields:
                                        // registration date, last login and source.
                                        referals_reg_date.setText(referalsItems.get(position).reg_date);

                                        TextView referals_last_activity = (TextView) linearAlertDialog.findViewById(R.id.referals_last_activity);
                                        referals_last_activity.setText(referalsItems.get(position).last_login);

                                        TextView referals_came_from = (TextView) linearAlertDialog.findViewById(R.id.referals_came_from);
                                        referals_came_from.setText(referalsItems.get(position).from);

                                        final int pos = position;
                                        // A long press on the source field shows the same text in
                                        // a toast.
                                        referals_came_from.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View v) {
                                                Toast.makeText(v.getContext(), referalsItems.get(pos).from, Toast.LENGTH_SHORT).show();
                                                return true;
                                            }
                                        });

                                        AlertDialog alert11 = builder1.create();
                                        alert11.show();
                                    }
                                });

                                // The referral link is built from the user's id in the response.
                                referalsRefLink.setText(" http://referral-app.example/?ref=" + fullDataJsonObj.getString("id"));
                                // Profit is parsed as a float and shown with two decimals, so
                                // "12.5" becomes "12.50"; the default locale sets the decimal
                                // separator.
                                referalsPartnershipProfit.setText(String.format("%.2f", Float.valueOf(fullDataJsonObj.getString("ref_income"))));
                                // The count is shown as the server's own string from the first
                                // element of ref_count.
                                referalsRefCount.setText(fullDataJsonObj.getJSONArray("ref_count").getString(0));

                                // Posted so the scroll to the top runs after the new list height
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                                    }
                                });



                            }

                        } catch (JSONException e) {
                            // Malformed referral data is ignored
                        }
                    }
                    else {
                        // With no referrals the header still shows the link, while profit and
                        // count are set to "0".
                        referalsRefLink.setText(" http://referral-app.example/?ref=" + fullDataJsonObj.getString("id"));
                        referalsPartnershipProfit.setText("0");
                        referalsRefCount.setText("0");
                        // The empty-state text takes the place of the whole referral block.
                        noReferalsTextView.setVisibility(View.VISIBLE);
                        referalsBlock.setVisibility(View.GONE);
                    }

                    // Reached after either branch finishes, including when the inner catch has
                    // skipped the list setup.
                    loadingImage.setVisibility(View.GONE);
                } catch (JSONException e) {
                    // Parse errors end silently here: the loader is hidden and nothing else on
                    // screen changes.
                    loadingImage.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Loads one page of referrals for the current offset and sort code and refills only the list;
     * the header stays as the first load left it.
     */
    private class VktGetRefs extends AsyncTask<String, Void, String> {

        private Exception exceptionToBeThrown;

        /**
         * Same download steps as VktGetUserinfo, run for the paging or sort URL it is given.
         */
        protected String doInBackground(String... params) {
            // These two need to be declared outside the try/catch
            // so that they can be closed in the finally block.
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            // Will contain the raw JSON response as a string.
            String api_response = null;
            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("OS-HEADER", "android");
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + user.get("PHPSESSID") + "; a=1");
                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();
                if (statusCode == 404 || statusCode == 500) {
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }
                // Read the input stream into a String
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                if (buffer.length() == 0) {
                    // Stream was empty.  No point in parsing.
                    exceptionToBeThrown = new MyNewException();
                    return null;
                }
                api_response = buffer.toString();
                return api_response;
            }
            catch (Exception e) {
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
        }

        /**
         * Same error checks as the first load; on success it rebuilds the list only, with no
         * empty-state handling and no long-press toast.
         */
        @Override
        protected void onPostExecute(String api_response) {
            super.onPostExecute(api_response);
            if (this.exceptionToBeThrown != null) {
                loadingImage.setVisibility(View.GONE);
                String errorText = "500";
                new JSONExceptionHandler(Referals.this, errorText,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_server_request),
                        getResources().getString(R.string.error_ok)
                );
            }
            else if (api_response.equals("")) {
                String errorText = "empty_response";
                new JSONExceptionHandler(Referals.this, errorText,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_server_request),
                        getResources().getString(R.string.error_ok)
                );
            }
            else if (api_response.trim().equals("Невмозожно установить соединение с базой данных, приносим свои извинения.")) {
                loadingImage.setVisibility(View.GONE);
                String errorText = "db_bad";
                new JSONExceptionHandler(Referals.this, errorText,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.error_server_request),
                        getResources().getString(R.string.error_ok)
                );
            }
            else {
                // The loader is hidden before parsing, so it is already gone if the session is
                // recreated or parsing fails.
                loadingImage.setVisibility(View.GONE);

                try {
                    fullDataJsonObj = new JSONObject(api_response);
                    if (fullDataJsonObj.has("desc") && fullDataJsonObj.get("desc").equals("Authorization failed")) {
                        VktSession.recreateSession(Referals.this);
                        return;
                    }
                    referalsItems.clear();
                    // A page with no "refs" object throws and ends in the outer catch, leaving the
                    // earlier list cleared in memory but still shown by the old adapter.
                    refsJsonArray = fullDataJsonObj.getJSONObject("refs").getJSONArray("firstRefTable");


                    try {
                        if (fullDataJsonObj.has("desc") && fullDataJsonObj.get("desc").equals("Authorization failed")) {
                            VktSession.recreateSession(Referals.this);
                            return;
                        } else {
                            totalListViewHeight = 0;
                            final float scale = getResources().getDisplayMetrics().density;

                            // At most 10 referrals are shown per page
                            int ref_count;
                            // A page past the last referral yields zero rows, which sets the list
                            // height to 0 and leaves an empty list.
                            if (refsJsonArray.length() >= 10) {
                                ref_count = 10;
                            } else {
                                ref_count = refsJsonArray.length();
                            }


                            // Fills the shared scratch fields and item list exactly as the first
                            // load does, with indexes restarting at 0 for each page.
                            for (int i = 0; i < ref_count; i++) {

                                JSONObject obj = refsJsonArray.getJSONObject(i);
                                from = obj.getString("from");
                                income = obj.getString("income");
                                last_login = obj.getString("last_login");
                                ref_name = obj.getString("ref_name");
                                ref_uid = obj.getString("ref_uid");
                                reg_date = obj.getString("reg_date");

                                ReferalsItem referalsItem;
                                referalsItem = new ReferalsItem(i, from, income, last_login, ref_name, ref_uid, reg_date);
                                referalsItems.add(referalsItem);
                                // Each row takes 60dp of list height
                                Integer child = 40;
                                totalListViewHeight += (child + 20);
                            }

                            // Height is recomputed for this page: a full page of 10 rows gives
                            // 600dp before scaling by density.
                            ViewGroup.LayoutParams params = lvReferals.getLayoutParams();
                            params.height = (int) (totalListViewHeight * scale);

                            lvReferals.setLayoutParams(params);

                            // A new adapter each time, bound to the same shared item list.
                            referalsAdapter = new ReferalsListAdapter(Referals.this, referalsItems);
                            lvReferals.setAdapter(null);
                            lvReferals.setAdapter(referalsAdapter);

                            // Replaces the item-click listener set by the first load; this one
                            // shows the dialog without the long-press toast.
                            lvReferals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(Referals.this);
                                    builder1.setTitle(getResources().getString(R.string.referals_user_info));
                                    builder1.setCancelable(true);
                                    LinearLayout linearAlertDialog = (LinearLayout) getLayoutInflater().inflate(R.layout.referals_alertdialog, null);
                                    builder1.setView(linearAlertDialog);

                                    TextView referals_reg_date = (TextView) linearAlertDialog.findViewById(R.id.referals_reg_date);
                                    referals_reg_date.setText(referalsItems.get(position).reg_date);

                                    TextView referals_last_activity = (TextView) linearAlertDialog.findViewById(R.id.referals_last_activity);
                                    referals_last_activity.setText(referalsItems.get(position).last_login);

                                    TextView referals_came_from = (TextView) linearAlertDialog.findViewById(R.id.referals_came_from);
                                    referals_came_from.setText(referalsItems.get(position).from);

                                    AlertDialog alert11 = builder1.create();
                                    alert11.show();
                                }
                            });


                        }

                    } catch (JSONException e) {
                        // Malformed referral data is ignored
                    }

                    // Also reached when the inner catch skips the list setup.
                    loadingImage.setVisibility(View.GONE);

                } catch (JSONException e) {
                    // Invalid JSON or a missing "refs" object only hides the loader here.
                    loadingImage.setVisibility(View.GONE);
                }
            }
        }

    }

}
