package ru.dralelor.vkt3;

import android.content.Intent;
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
import android.widget.ImageView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * The social networks an account can be linked to. Each row opens Profile with its wtype as a
 * string (vk "1", fb "2", tw "3", in "4", yt "5", gp "7", ok "8"), taken from the row's tag in the
 * layout.
 */
public class ProfileList extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    VktSessionManager VktSession;
    ImageView mainMenuIntentButton;
    private GoogleApiClient mGoogleApiClient;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camps_menu, menu);
        return true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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
                finish();
                VktSession.logoutUser();
                Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                        new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                Intent logoutIntent = new Intent(ProfileList.this, LoginActivity.class);
                                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(logoutIntent);
                            }
                        });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.profile_list_toolbar);
        setSupportActionBar(myToolbar);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();
        VktSession = new VktSessionManager(getApplicationContext());
        VktSession.checkLogin();

        mainMenuIntentButton = (ImageView) findViewById(R.id.vkt_profile_list_backbutton);
        mainMenuIntentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainMenuIntent = new Intent(ProfileList.this, MenuActivity.class);
                mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainMenuIntent);
            }
        });

        View.OnClickListener networkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(ProfileList.this, Profile.class);
                profileIntent.putExtra("wtype", (String) v.getTag());
                startActivity(profileIntent);
            }
        };
        int[] networkRows = {R.id.vk_profile_button, R.id.fb_profile_button, R.id.tw_profile_button, R.id.in_profile_button, R.id.yt_profile_button, R.id.gp_profile_button, R.id.ok_profile_button};
        for (int networkRow : networkRows) {
            findViewById(networkRow).setOnClickListener(networkClickListener);
        }
    }
}
