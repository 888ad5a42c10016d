/*
 * Shows seven tappable rows; each opens CreationTypes with its own "wtype" string extra, and a
 * toolbar menu and back arrow lead to other screens. onCreate does all the wiring. It tints the
 * status bar, builds an auto-managed GoogleApiClient for Google Sign-In and loads the session
 * through VktSessionManager. Then each row gets a click listener that starts CreationTypes and a
 * touch listener that only recolours the row while pressed. The logout menu item reads
 * mGoogleApiClient and VktSession, so onCreate must have run before menu handling.
 */
package ru.dralelor.vkt3;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;

/**
 * Implements OnConnectionFailedListener because enableAutoManage in onCreate passes this activity
 * as the listener for failed Google API connections.
 */
public class CreationNetworks extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    ImageView mainMenuIntentButton;
    RelativeLayout vkButton;
    RelativeLayout fbButton;
    RelativeLayout twButton;
    RelativeLayout inButton;
    RelativeLayout ytButton;
    RelativeLayout gpButton;
    RelativeLayout okButton;
    /**
     * Created in onCreate; the logout menu item calls logoutUser on it, so it must exist before
     * any menu click.
     */
    VktSessionManager VktSession;
    HashMap<String, String> user;
    /**
     * Built in onCreate with automatic lifecycle management; the logout item hands it to
     * GoogleSignInApi.signOut.
     */
    private GoogleApiClient mGoogleApiClient;
    private Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.creation_menu, menu);
        this.menu = menu;
        // Returning true makes the inflated menu appear in the toolbar.
        return true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    /**
     * Overrides the default back behaviour: instead of returning to the previous screen, it always
     * opens MenuActivity in a fresh task.
     */
    @Override
    public void onBackPressed() {
        Intent mainMenuIntent = new Intent(this, MenuActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the existing task before MenuActivity starts.
        // This screen and everything under it are removed, so going back from the menu cannot
        // return here.
        mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainMenuIntent);
    }

    /**
     * Maps each known toolbar item id to a navigation action and returns true for it. Any other id
     * goes to the superclass, so default handling such as the up button still works.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean return_value = false;
        switch (item.getItemId()) {
            case R.id.action_contacts:
                Intent contactsIntent = new Intent(this, Contacts.class);
                startActivity(contactsIntent);
                return_value = true;
                break;
            case R.id.action_use_rules:
                Intent useRulesIntent = new Intent(this, UseRules.class);
                startActivity(useRulesIntent);
                return_value = true;
                break;
            case R.id.action_about_programm:
                Intent aboutIntent = new Intent(this, AboutProgramm.class);
                startActivity(aboutIntent);
                return_value = true;
                break;
            // Logout runs in a fixed order: finish this screen, clear the stored session, then ask
            // Google Sign-In to sign out. LoginActivity starts only from the sign-out callback, so
            // it opens once a Status arrives, whatever that status is.
            case R.id.action_logout:
                finish();
                VktSession.logoutUser();
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            Intent logoutIntent = new Intent(CreationNetworks.this, LoginActivity.class);
                            // CLEAR_TOP: if LoginActivity is already in the back stack, the
                            // activities above it are removed and that instance is brought forward
                            // instead of a new one being stacked.
                            logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(logoutIntent);
                        }
                    });
                return_value = true;
                break;
            case R.id.action_main_menu:
                // Unlike onBackPressed and the back arrow, this intent has no flags, so
                // MenuActivity is pushed on top of the current stack.
                Intent mainMenuIntent = new Intent(this, MenuActivity.class);
                startActivity(mainMenuIntent);
                return_value = true;
                break;
            default:
                // Unknown ids return whatever the superclass decides, usually false.
                return_value = super.onOptionsItemSelected(item);
                break;
        }
        return return_value;
    }

    /**
     * Order matters here: setContentView must come before any findViewById, and VktSession and
     * mGoogleApiClient must be set before the logout item can be used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creation_networks);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.creation_toolbar);
        setSupportActionBar(myToolbar);
        // setStatusBarColor needs API 21 or later. Clearing translucency and enabling system bar
        // background drawing is what lets the colour show. Older versions keep the theme's status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }
        // enableAutoManage ties connect and disconnect to this activity's lifecycle and reports
        // connection failures to onConnectionFailed on this activity.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();
        VktSession = new VktSessionManager(getApplicationContext());
        // The login check runs before the user details are read from the session.
        VktSession.checkLogin();
        user = VktSession.getUserDetails();
        // The toolbar back arrow differs from onBackPressed: it uses CLEAR_TOP only. An existing
        // MenuActivity in the stack is reused, and the screens above it, this one included, are
        // removed.
        mainMenuIntentButton = (ImageView) findViewById(R.id.vkt_creation_wtypes_backbutton);
        mainMenuIntentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainMenuIntent = new Intent(CreationNetworks.this, MenuActivity.class);
                mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainMenuIntent);
            }
        });
        // Each cast assumes the layout declares these ids as RelativeLayout; any other view type
        // throws ClassCastException here.
        vkButton = (RelativeLayout)findViewById(R.id.vk_creation_button);
        fbButton = (RelativeLayout)findViewById(R.id.fb_creation_button);
        twButton = (RelativeLayout)findViewById(R.id.tw_creation_button);
        inButton = (RelativeLayout)findViewById(R.id.in_creation_button);
        ytButton = (RelativeLayout)findViewById(R.id.yt_creation_button);
        gpButton = (RelativeLayout)findViewById(R.id.gp_creation_button);
        okButton = (RelativeLayout)findViewById(R.id.ok_creation_button);
        // Every row's click starts CreationTypes with a fixed wtype string. This row sends 1, and
        // the following rows send 2, 3, 4, 5, 7 and 8; no row sends 6.
        vkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent creation_intent = new Intent(CreationNetworks.this, CreationTypes.class);
                creation_intent.putExtra("wtype", "1");
                startActivity(creation_intent);
            }
        });
        // Press feedback only: ACTION_DOWN tints the row and ACTION_UP or ACTION_CANCEL turns it
        // white again, and no other action changes the colour. Returning false leaves the event
        // unconsumed so the click listener above still fires; returning true would swallow the click.
        vkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Refers to the field instead of v; both are the same view, because this
                        // listener is only attached to vkButton.
                        vkButton.setBackgroundColor( ContextCompat.getColor(CreationNetworks.this,
                                R.color.vkt_creation_type_ontouch_background));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        vkButton.setBackgroundColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });
        // Same click pattern as the first row, with wtype 2.
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent creation_intent = new Intent(CreationNetworks.this, CreationTypes.class);
                creation_intent.putExtra("wtype", "2");
                startActivity(creation_intent);
            }
        });
        // Same press-feedback listener as the first row, on this row; it also returns false so the
        // click listener still fires.
        fbButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        fbButton.setBackgroundColor( ContextCompat.getColor(CreationNetworks.this,
                                R.color.vkt_creation_type_ontouch_background));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        fbButton.setBackgroundColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });
        // Same click pattern, with wtype 3.
        twButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent creation_intent = new Intent(CreationNetworks.this, CreationTypes.class);
                creation_intent.putExtra("wtype", "3");
                startActivity(creation_intent);
            }
        });
        // Press feedback for this row only; returning false keeps its click working.
        twButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        twButton.setBackgroundColor( ContextCompat.getColor(CreationNetworks.this,
                                R.color.vkt_creation_type_ontouch_background));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        twButton.setBackgroundColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });
        // Same click pattern, with wtype 4.
        inButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent creation_intent = new Intent(CreationNetworks.this, CreationTypes.class);
                creation_intent.putExtra("wtype", "4");
                startActivity(creation_intent);
            }
        });
        // Press feedback for this row; same colours and same unconsumed return as above.
        inButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        inButton.setBackgroundColor( ContextCompat.getColor(CreationNetworks.this,
                                R.color.vkt_creation_type_ontouch_background));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        inButton.setBackgroundColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });
        // Same click pattern, with wtype 5.
        ytButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent creation_intent = new Intent(CreationNetworks.this, CreationTypes.class);
                creation_intent.putExtra("wtype", "5");
                startActivity(creation_intent);
            }
        });
        // Press feedback for this row, identical to the first row's listener.
        ytButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ytButton.setBackgroundColor( ContextCompat.getColor(CreationNetworks.this,
                                R.color.vkt_creation_type_ontouch_background));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        ytButton.setBackgroundColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });
        gpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent creation_intent = new Intent(CreationNetworks.this, CreationTypes.class);
                // Jumps from 5 to 7; the values are separate fixed strings, not positions, so
                // reordering rows does not change them.
                creation_intent.putExtra("wtype", "7");
                startActivity(creation_intent);
            }
        });
        // Press feedback for this row, identical to the others.
        gpButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        gpButton.setBackgroundColor( ContextCompat.getColor(CreationNetworks.this,
                                R.color.vkt_creation_type_ontouch_background));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        gpButton.setBackgroundColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent creation_intent = new Intent(CreationNetworks.this, CreationTypes.class);
                // Last row, wtype 8.
                creation_intent.putExtra("wtype", "8");
                startActivity(creation_intent);
            }
        });
        // Press feedback for the last row; like all seven, it consumes no event.
        okButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        okButton.setBackgroundColor( ContextCompat.getColor(CreationNetworks.this,
                                R.color.vkt_creation_type_ontouch_background));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        okButton.setBackgroundColor(Color.WHITE);
                        break;
                }
                return false;
            }
        });
    }
}
