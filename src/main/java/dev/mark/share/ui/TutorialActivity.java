/*
 * Shows a one-slide tutorial built on AppIntro2, with the skip button hidden, and records how the
 * user left it. Finishing with Done clears the show_tutorial preference. Pressing back while it is
 * still due instead sets tutorial_cancelled and leaves show_tutorial true. Both flags live in the
 * shared settings preference file, which onCreate opens into a field the other methods read.
 */
package dev.mark.share.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.AppIntro2Fragment;

import dev.mark.share.R;

public final class TutorialActivity extends AppIntro2 {
    /**
     * Assigned in onCreate; onBackPressed and onDonePressed read it afterwards.
     */
    private SharedPreferences preferences;

    private boolean shouldShowTutorial() {
        // show_tutorial defaults to true, so the tutorial counts as due until Done clears it.
        return preferences.getBoolean("dev.mark.share.ui.TutorialActivity.show_tutorial", true);
    }

    private boolean isStatusBarColorSupported() {
        // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep the
        // default status bar.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void onBackPressed() {
        // Back only records a cancellation while the tutorial is still due; show_tutorial is left
        // true either way.
        if (shouldShowTutorial()) {
            getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", Context.MODE_PRIVATE).edit()
                    .putBoolean("dev.mark.share.ui.TutorialActivity.tutorial_cancelled", true).apply();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", Context.MODE_PRIVATE);

        String description = getString(R.string.activity_tutorial_slide_description);
        if (isStatusBarColorSupported()) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this,
                    R.color.whatsapp_status_bar_when_contextual_app_bar_visible_green));
        }

        // The slide has an empty title, so only the description text and the image carry content.
        addSlide(AppIntro2Fragment.newInstance( "",
                                                        description,
                                                        R.drawable.select_tutorial,
                                                        ContextCompat
                                                                .getColor(this,
                                                                        R.color.whatsapp_contextual_app_bar_green)));

        showSkipButton(false);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // The library's handling runs first; the preference update and finish follow it.
        super.onDonePressed(currentFragment);
        if (shouldShowTutorial()) {
            preferences.edit().putBoolean("dev.mark.share.ui.TutorialActivity.show_tutorial", false).apply();
        }
        finish();
    }
}
