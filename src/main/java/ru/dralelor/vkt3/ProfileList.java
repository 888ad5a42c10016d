package ru.dralelor.vkt3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;


/**
 * The social networks an account can be linked to. Each row opens Profile with its wtype as a
 * string (vk "1", fb "2", tw "3", in "4", yt "5", gp "7", ok "8"), taken from the row's tag in the
 * layout.
 */
public class ProfileList extends VktMenuActivity {

    ImageView mainMenuIntentButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_list);
        setToolbar(R.id.profile_list_toolbar);
        startSession();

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
