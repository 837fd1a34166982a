/*
 * Shows the settings screen, whose single button opens SaveFilesSettingsActivity through
 * LaunchClickListener, and closes itself when any menu item, including the up arrow, is chosen.
 */
package dev.mark.share.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import dev.mark.share.R;

public class SettingsActivity extends AppCompatActivity {

    private class LaunchClickListener implements View.OnClickListener{
        private final Intent launchIntent;
        private LaunchClickListener(Intent intent) {
            this.launchIntent = intent;
        }
        /**
         * resolveActivity returns null when no activity can handle the intent, and the click is
         * then ignored instead of failing in startActivity.
         */
        private boolean canResolveLaunch(){
            return launchIntent.resolveActivity(getPackageManager()) != null;
        }

        @Override
        public void onClick(View v) {
            if (canResolveLaunch())
                startActivity(launchIntent);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.activity_settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button saveFilesSettingsButton =
                findViewById(R.id.activity_settings_launch_save_files_settings_activity);
        // An explicit intent for the save-files settings screen in this app.
        Intent saveFilesActivityIntent = new Intent(this, SaveFilesSettingsActivity.class);
        saveFilesSettingsButton.setOnClickListener(new LaunchClickListener(saveFilesActivityIntent));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item finishes the activity, so the up arrow returns to the previous screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
