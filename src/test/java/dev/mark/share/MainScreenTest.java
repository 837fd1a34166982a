package dev.mark.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import dev.mark.share.ui.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** J1: the launcher start shows the toolbar, both tabs over their pages, and the tutorial. */
    @Test
    public void launcherStartShowsTabsAndListsStatuses() throws Exception {
        AppHost.startProcess();
        File image = AppHost.putStatus("status-image.jpg", new byte[]{1, 2, 3}, System.currentTimeMillis());
        Activity activity = AppHost.launch().get();
        FragmentActivity main = (FragmentActivity) activity;

        assertTrue(AppHost.idleUntil(() -> AppHost.listedPaths(main, 0) != null
                && !AppHost.listedPaths(main, 0).isEmpty()));
        assertNotNull(((Toolbar) activity.findViewById(R.id.activity_view_media_toolbar)));
        assertNotNull(activity.findViewById(R.id.ad_view_container));
        TabLayout tabs = activity.findViewById(R.id.activity_view_media_tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Images", tabs.getTabAt(0).getText().toString());
        assertEquals("Videos", tabs.getTabAt(1).getText().toString());
        List<String> images = AppHost.listedPaths(main, 0);
        assertEquals(List.of(image.getAbsolutePath()), images);
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
