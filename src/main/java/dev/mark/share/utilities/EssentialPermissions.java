/*
 * A lifecycle observer that asks for external-storage write permission each time its owner starts,
 * unless the permission is already held or the tutorial is still pending. The tutorial flag is
 * read from the settings activity's private preferences file.
 */
package dev.mark.share.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public final class EssentialPermissions implements LifecycleObserver {

    private final Activity activity;
    private final SharedPreferences preferences;

    public EssentialPermissions(Activity activity) {
        this.activity = activity;

        preferences = activity.getApplicationContext().
                getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference",
                        Context.MODE_PRIVATE);
    }

    private boolean hasStoragePermission() {
        // Any result other than PERMISSION_DENIED counts as held.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_DENIED;
    }

    private boolean shouldShowTutorial() {
        // A missing key reads as true, so no request is made here until the flag is first written.
        return preferences.getBoolean("dev.mark.share.ui.TutorialActivity.show_tutorial",
                true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void requestPermissions() {
        if (!hasStoragePermission()) {
            // While the tutorial is pending, it takes care of asking for the permission.
            if (!shouldShowTutorial()) {
                // Request code 0 is the code the permission-result callback receives for this
                // request.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            }
        }
    }
}
