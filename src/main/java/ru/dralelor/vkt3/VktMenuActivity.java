/*
 * Base for the logged-in screens. A subclass calls setToolbar after setContentView, and
 * startSession before it reads the session; the menu's logout relies on both fields that
 * startSession sets. Menu items open the other screens. Logout finishes the screen, clears the
 * stored session, signs out of Google and opens the login screen once the sign-out answers.
 */
package ru.dralelor.vkt3;

import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * The toolbar, the session and the menu (main menu, contacts, about, rules, logout) of the
 * logged-in screens CreationTypes, ProfileList, Profile and TaskDescription.
 */
public abstract class VktMenuActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Null until startSession runs; logout calls logoutUser on it.
     */
    VktSessionManager VktSession;
    /**
     * Auto-managed by this activity; the logout's sign-out call goes through it.
     */
    GoogleApiClient mGoogleApiClient;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camps_menu, menu);
        return true;
    }

    /**
     * Connection failures are ignored, but enableAutoManage needs this listener to be passed in.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Started without intent flags, unlike ProfileList's back button, which adds
            // CLEAR_TOP.
            case R.id.action_main_menu:
                Intent mainMenuIntent = new Intent(this, MenuActivity.class);
                startActivity(mainMenuIntent);
                return true;
            case R.id.action_about_programm:
                Intent aboutProgrammIntent = new Intent(this, AboutProgramm.class);
                startActivity(aboutProgrammIntent);
                return true;
            case R.id.action_use_rules:
                Intent useRulesIntent = new Intent(this, UseRules.class);
                startActivity(useRulesIntent);
                return true;
            case R.id.action_contacts:
                Intent contactsIntent = new Intent(this, Contacts.class);
                startActivity(contactsIntent);
                return true;
            case R.id.action_logout:
                // Order matters: the screen is finished and the session cleared at once, while the
                // login screen waits for the asynchronous Google sign-out.
                finish();
                VktSession.logoutUser();
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                Intent logoutIntent = new Intent(VktMenuActivity.this, LoginActivity.class);
                                // CLEAR_TOP only drops activities above an existing login screen
                                // in this task; TaskDescription's override clears the whole task
                                // instead.
                                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(logoutIntent);
                            }
                        });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** The screen's toolbar as its action bar, and the status bar in the toolbar's colour. */
    Toolbar setToolbar(int toolbarId) {
        Toolbar myToolbar = (Toolbar) findViewById(toolbarId);
        setSupportActionBar(myToolbar);
        // Window.setStatusBarColor exists only from Lollipop on; older versions keep the theme's
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }
        return myToolbar;
    }

    /** The Google client that the logout signs out of, and the stored session (or the login screen). */
    void startSession() {
        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle. A
        // second call in the same activity would register another client under the default id,
        // which the library rejects.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();
        VktSession = new VktSessionManager(getApplicationContext());
        VktSession.checkLogin();
    }
}
