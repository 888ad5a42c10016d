/*
 * Runs the withdrawal screen. On creation it sets up the session, checks login and reads the
 * balance passed in by the launching intent. It shows that balance in the toolbar and builds a
 * five-tab pager, where each page comes from WithdrawPageFragment.newInstance(position) and each
 * tab title from the adapter. The toolbar back button and the system back key both open History.
 * Menu items start other screens, and logout ends the session and signs out of Google through the
 * client built in onCreate. Hosted fragments can read the raw balance through
 * getUserBalanceString.
 */
package ru.dralelor.vkt3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class WithdrawNew extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    static final String TAG = "WithdrawLogs";

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // onCreate passes this activity to enableAutoManage as the failure listener. A connection
        // failure is only logged here, and nothing else changes.
        Log.d("asd", "onConnectionFailed:" + connectionResult);
    }

    /**
     * Created before super.onCreate in onCreate. It is then used for the login check, for the user
     * details and for logout.
     */
    VktSessionManager VktSession;

    SwipeRefreshLayout mSwipeRefreshLayout;

    TextView toolbarMoney;
    /**
     * Kept exactly as it came in the intent extra. Only the toolbar text is formatted, so
     * getUserBalanceString returns the unformatted value.
     */
    String userBalanceString;
    ImageView historyIntentButton;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Must agree with the switch in getPageTitle, which names positions 0 to 4.
     */
    static final int PAGE_COUNT = 5;

    ViewPager pager;
    PagerAdapter pagerAdapter;

    private TabLayout tabLayout;

    HashMap<String, String> user;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.withdraw_menu, menu);
        return true;
    }

    @Override
    public void onBackPressed()
    {
        Intent historyIntent = new Intent(this, History.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, this one included,
        // so History becomes the root. Back from History then never returns here, even though
        // super.onBackPressed is not called.
        historyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(historyIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_main_menu:
                // Go to Menu Activity
                final Intent main_menu_intent = new Intent(this, MenuActivity.class);
                startActivity(main_menu_intent);
                break;
            case R.id.action_contacts:
                final Intent contactsIntent = new Intent(this, Contacts.class);
                startActivity(contactsIntent);
                break;

            case R.id.action_about_programm:
                final Intent aboutProgrammIntent = new Intent(this, AboutProgramm.class);
                startActivity(aboutProgrammIntent);
                break;

            case R.id.action_use_rules:
                final Intent useRulesIntent = new Intent(this, UseRules.class);
                startActivity(useRulesIntent);
                break;
            // The order is: finish this activity, clear the local session, then sign out of Google
            // asynchronously. LoginActivity opens only when the sign-out result arrives.
            case R.id.action_logout:
                // Close the activity
                finish();
                VktSession.logoutUser();

                // Needs mGoogleApiClient from onCreate. The callback opens LoginActivity whatever
                // the returned status is.
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                // Calling LoginActivity activity and clearing all previous activities
                                final Intent logoutIntent = new Intent(WithdrawNew.this, LoginActivity.class);
                                // CLEAR_TOP removes any activities above an existing LoginActivity
                                // in the stack.
                                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(logoutIntent);
                            }
                        });
                break;
            default:
                // Any unhandled id, including Home/Up, goes to the superclass. The handled cases
                // all fall through to return true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        VktSession = new VktSessionManager(getApplicationContext());

        super.onCreate(savedInstanceState);

        // onCreate carries on with the setup below whatever this check does, apart from the
        // isFinishing test further down.
        VktSession.checkLogin();

        user = VktSession.getUserDetails();

        setContentView(R.layout.activity_withdraw_new);

        Toolbar myToolbar = findViewById(R.id.withdraw_toolbar);
        setSupportActionBar(myToolbar);

        // The status bar colour calls exist only from Lollipop. Older versions keep the theme's
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.vkt_toolbar_color));
        }

        // Build a GoogleApiClient with access to the Google Sign-In API
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();

        Intent userBalanceIntent = getIntent();
        // Reads the raw balance the caller put under "userBalance"; it may be null if the extra is
        // absent.
        userBalanceString = userBalanceIntent.getStringExtra("userBalance");

        toolbarMoney = findViewById(R.id.toolbar_money);
        // Float.valueOf throws if the extra is missing or not numeric, so every launch must supply
        // a numeric string. "%.2f" rounds to two places, so "123.456" shows as "123.46". The
        // decimal separator follows the default locale.
        toolbarMoney.setText(String.format("%.2f", Float.valueOf(userBalanceString)));

        // Get history intent button
        historyIntentButton = findViewById(R.id.vkt_withdraw_backbutton);
        historyIntentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starting History Activity
                Intent historyIntent = new Intent(WithdrawNew.this, History.class);
                // CLEAR_TOP reuses an existing History in the stack and removes this screen and
                // anything above it. Without one, a new History is started.
                historyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(historyIntent);
            }
        });

        pager = findViewById(R.id.pager);
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        tabLayout = findViewById(R.id.tabs);
        // The TabLayout is linked to the pager before the adapter is set. The tabs are filled once
        // setAdapter runs, with titles from getPageTitle.
        tabLayout.setupWithViewPager(pager);
        pager.setAdapter(pagerAdapter);

        // Tips stay off unless "showTips" was stored as true.
        SharedPreferences settings = getSharedPreferences("tipsSharedPref", MODE_PRIVATE);
        // Defaults to false, so tips stay hidden until some screen stores true.
        boolean isShowTips  =  settings.getBoolean("showTips", false);
        // Skips the tip if the activity is already finishing at this point.
        if (isShowTips && !isFinishing()) {

            // singleUse("withdraw") makes the library remember this showcase id, so the tip shows
            // only once across launches. It appears after a 300 ms delay, highlights the tab strip
            // and closes on touch.
            new MaterialShowcaseView.Builder(this)
                    .setTarget(tabLayout)
                    .setDismissText("Ok")
                    .setContentText(getResources().getString(R.string.withdraw_first_tip))
                    .setDelay(300)
                    .singleUse("withdraw")
                    .withRectangleShape()
                    .setDismissOnTouch(true)
                    .show();

        }
    }

    /**
     * Lets fragments hosted by this activity read the balance exactly as it was received.
     */
    public String getUserBalanceString() {
        return userBalanceString;
    }

    /**
     *  Tabs Adapter
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            // Fixed at five, so positions 0 to 4 are the only ones ever requested.
            return PAGE_COUNT;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // The page position goes to the fragment. FragmentPagerAdapter calls this only when
            // the fragment manager holds no fragment for that position yet.
            return WithdrawPageFragment.newInstance(position);
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {

            // Fallback title, which applies only if the position is outside 0 to 4. Position 4
            // sets the same string again explicitly.
            String tabTitle = getResources().getString(R.string.withdraw_paypal);

            switch(position)
            {
                case 0:
                    tabTitle = getResources().getString(R.string.withdraw_mobile);
                    break;
                case 1:
                    tabTitle = getResources().getString(R.string.withdraw_qiwi);
                    break;
                case 2:
                    tabTitle = getResources().getString(R.string.withdraw_yandex);
                    break;
                case 3:
                    tabTitle = getResources().getString(R.string.withdraw_webmoney);
                    break;
                case 4:
                    tabTitle = getResources().getString(R.string.withdraw_paypal);
                    break;

            }

            return tabTitle;
        }
    }
}
