/*
 * Checks how the images and videos pages list status files: newest first by modification time,
 * which file types each page takes, expiry of old statuses, the saved indicator, and that
 * reloading swaps and closes the adapter's cursor. Each test places files at times relative to
 * now, launches the main screen, and waits with awaitList for a page to reach an exact size. It
 * then restarts the activity to make the screen rescan. Page 0 is images and page 1 videos; rows
 * counted through the provider show that the lists match the stored records.
 */
package dev.mark.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import dev.mark.share.database.ImageUri;
import dev.mark.share.database.VideoUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatusListsTest {

    /**
     * Taken once per test instance, so all files in a test are timed from the same instant.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Runs before each test, so every test starts from its own process.
     */
    @Before
    public void startProcess() {
        AppHost.startProcess();
    }

    /**
     * Waits for exactly size paths, not at least, so a list still loading or holding stale rows
     * keeps the wait going.
     */
    private static List<String> awaitList(FragmentActivity main, int page, int size) {
        assertTrue(AppHost.idleUntil(() -> AppHost.listedPaths(main, page) != null
                && AppHost.listedPaths(main, page).size() == size));
        return AppHost.listedPaths(main, page);
    }

    /**
     * Asks the adapter for a new view at the position, with no view to recycle, so the cell
     * reflects the current cursor row.
     */
    private static View cell(FragmentActivity main, int page, int position) {
        AbsListView grid = AppHost.grid(main, page);
        return ((CursorAdapter) grid.getAdapter()).getView(position, null, grid);
    }

    /**
     * Runs the activity through stop and back to resume, the return to the screen after which the
     * lists are rebuilt.
     */
    private static void restart(ActivityController<?> controller) {
        controller.pause().stop().restart().start().resume();
    }

    private static int rows(FragmentActivity main, android.net.Uri uri) {
        try (Cursor rows = main.getContentResolver().query(uri, null, null, null, null)) {
            return rows.getCount();
        }
    }

    /** Images listed newest first; old statuses deleted and dropped; other types left out; replaced cursors closed. */
    @Test
    public void imagesPageListsStatusImagesNewestFirst() throws Exception {
        File older = AppHost.putStatus("older.jpg", new byte[]{1}, now - TimeUnit.HOURS.toMillis(2));
        File newer = AppHost.putStatus("newer.png", new byte[]{2}, now - TimeUnit.HOURS.toMillis(1));
        // 25 hours old, past a day: listed on the first scan but expired.
        File expired = AppHost.putStatus("expired.jpg", new byte[]{3}, now - TimeUnit.HOURS.toMillis(25));
        // A text file belongs to neither page, and a video does not appear on the images page.
        AppHost.putStatus("notes.txt", new byte[]{4}, now);
        AppHost.putStatus("clip.mp4", new byte[]{5}, now);
        ActivityController<?> controller = AppHost.launch();
        FragmentActivity main = (FragmentActivity) controller.get();

        // The first scan records the expired file; the next refresh deletes it and drops its row.
        assertEquals(List.of(newer.getAbsolutePath(), older.getAbsolutePath(), expired.getAbsolutePath()),
                awaitList(main, 0, 3));
        // The cursor in use now is kept to check that it is closed once the restart swaps in a new
        // one.
        Cursor replaced = ((CursorAdapter) AppHost.grid(main, 0).getAdapter()).getCursor();
        restart(controller);
        assertEquals(List.of(newer.getAbsolutePath(), older.getAbsolutePath()), awaitList(main, 0, 2));
        assertTrue(replaced.isClosed());
        // The expired file is deleted from disk and its row removed, leaving 2 image rows.
        assertFalse(expired.exists());
        assertEquals(2, rows(main, ImageUri.imagesUri));
    }

    /** A row marked saved shows the saved indicator on its cell; unsaved ones hide it. */
    @Test
    public void savedImageShowsIndicator() throws Exception {
        // At now - 1000 it sorts after plain.jpg (now) and before third.jpg (now - 2000), so
        // position 1 is the saved cell and position 0 the plain one.
        File saved = AppHost.putStatus("saved.jpg", new byte[]{1}, now - 1000);
        AppHost.putStatus("plain.jpg", new byte[]{2}, now);
        ActivityController<?> controller = AppHost.launch();
        FragmentActivity main = (FragmentActivity) controller.get();
        awaitList(main, 0, 2);
        ContentValues values = new ContentValues();
        values.put("file_saved", 1);
        // The flag is set through the provider after the first scan has recorded the row; the
        // restart with a third file makes the list reload and pick it up.
        main.getContentResolver().update(ImageUri.imagesUri, values, "file_path = ?",
                new String[]{saved.getAbsolutePath()});
        AppHost.putStatus("third.jpg", new byte[]{3}, now - 2000);
        restart(controller);
        awaitList(main, 0, 3);

        int indicator = R.id.fragment_view_image_based_media_saved_file_indicator;
        assertEquals(View.GONE, cell(main, 0, 0).findViewById(indicator).getVisibility());
        assertEquals(View.VISIBLE, cell(main, 0, 1).findViewById(indicator).getVisibility());
    }

    /** Videos listed newest first with the play overlay, each file once however often refreshed; replaced cursors closed. */
    @Test
    public void videosPageListsStatusVideosWithOverlay() throws Exception {
        File first = AppHost.putStatus("first.mp4", new byte[]{1}, now - 2000);
        // A .3gp file counts as video.
        File second = AppHost.putStatus("second.3gp", new byte[]{2}, now - 1000);
        AppHost.putStatus("picture.jpg", new byte[]{3}, now);
        ActivityController<?> controller = AppHost.launch();
        FragmentActivity main = (FragmentActivity) controller.get();
        assertEquals(List.of(second.getAbsolutePath(), first.getAbsolutePath()), awaitList(main, 1, 2));
        // Video cells are FrameLayouts whose foreground holds the play overlay.
        assertNotNull(((FrameLayout) cell(main, 1, 0)).getForeground());

        // A .webm added after the first scan checks that a rescan adds it without repeating the
        // other two.
        File third = AppHost.putStatus("third.webm", new byte[]{4}, now);
        Cursor replaced = ((CursorAdapter) AppHost.grid(main, 1).getAdapter()).getCursor();
        restart(controller);
        assertEquals(List.of(third.getAbsolutePath(), second.getAbsolutePath(), first.getAbsolutePath()),
                awaitList(main, 1, 3));
        assertTrue(replaced.isClosed());
        // Three rows after two scans: files seen before are not inserted again.
        assertEquals(3, rows(main, VideoUri.videosUri));
    }
}
