/*
 * Starts the app with one image and one video status and prints what the main screen shows: its
 * class and toolbar title, then for each tab the listed file names or the empty-state text, then
 * the activity it opened next. Nothing is asserted; the output is for a person reading the run.
 */
package dev.mark.share;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * The README's start command: starts the app as a new user would and prints what its main screen
 * shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startProcess();
        long now = System.currentTimeMillis();
        AppHost.putStatus("status-image.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, now);
        AppHost.putStatus("status-video.mp4", new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'}, now);
        Activity activity = AppHost.launch().get();
        FragmentActivity main = (FragmentActivity) activity;
        // Waits until both pages have a list, empty or not; the result of the wait is not checked.
        AppHost.idleUntil(() -> AppHost.listedPaths(main, 0) != null && AppHost.listedPaths(main, 1) != null);

        TabLayout tabs = activity.findViewById(R.id.activity_view_media_tab_layout);
        System.out.println("Main screen: " + activity.getClass().getSimpleName()
                + ", toolbar title \"" + ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar().getTitle() + "\"");
        for (int page = 0; page < tabs.getTabCount(); page++) {
            System.out.println("Tab \"" + tabs.getTabAt(page).getText() + "\":");
            List<String> paths = AppHost.listedPaths(main, page);
            // A null or empty list prints the no-media text; findViewById returns the first match
            // in the window, which may belong to either page.
            if (paths == null || paths.isEmpty()) {
                System.out.println("  (" + ((TextView) activity.findViewById(
                        R.id.fragment_view_image_based_media_textView_no_media)).getText() + ")");
            } else {
                for (String path : paths) {
                    System.out.println("  " + new File(path).getName());
                }
            }
        }
        android.content.Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        // Printed only when the launch started another activity, such as the tutorial.
        if (next != null) {
            System.out.println("Then opened: " + next.getComponent().getShortClassName());
        }
    }
}
