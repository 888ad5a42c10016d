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

/**
 * Screen "about the program": a toolbar and the program's description. It opens from the menus of every screen,
 * the login screen included, so its menu holds only the information screens. UseRules is the same
 * screen with its own layout, toolbar and menu item.
 */
public class AboutProgramm extends AppCompatActivity {
    int layoutId = R.layout.activity_about_programm;
    int toolbarId = R.id.about_programm_toolbar;
    int ownMenuItemId = R.id.action_about_programm;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The information screens' menu, without the item of this screen itself.
        getMenuInflater().inflate(R.menu.pass_restore_menu, menu);
        menu.findItem(ownMenuItemId).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_use_rules:
                Intent useRulesIntent = new Intent(this, UseRules.class);
                startActivity(useRulesIntent);
                return true;
            case R.id.action_about_programm:
                Intent aboutProgrammIntent = new Intent(this, AboutProgramm.class);
                startActivity(aboutProgrammIntent);
                return true;
            case R.id.action_contacts:
                Intent contactsIntent = new Intent(this, Contacts.class);
                startActivity(contactsIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        Toolbar myToolbar = (Toolbar) findViewById(toolbarId);
        setSupportActionBar(myToolbar);
        // Set after setSupportActionBar, which installs its own navigation listener.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.vkt_toolbar_color));
        }
    }
}
