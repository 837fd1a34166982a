/*
 * Checks what each background worker does to the records database, the status files and the stored
 * last-run times. Every test starts a fresh process whose WorkManager runs work on one background
 * thread. It then puts status files or rows in place, runs one worker through run, and reads rows
 * back through the content provider and times from shared preferences. run returns once the work
 * finishes or is queued for a retry, so a test can check either outcome.
 */
package dev.mark.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import dev.mark.share.database.ImageUri;
import dev.mark.share.database.VideoUri;
import dev.mark.share.files.FileDeletionsWorker;
import dev.mark.share.monitoring.DatabaseAdditionsWorker;
import dev.mark.share.monitoring.DatabaseDeletionsWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The three workers, run by WorkManager on an executor the test waits for. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    /**
     * Prefix of the preference keys where the scheduling receiver keeps each job's last run time.
     */
    private static final String KEYS = "dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.";
    /**
     * JUnit makes a new instance for each test, so each test has its own start time.
     */
    private final long now = System.currentTimeMillis();
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void startProcess() {
        // The single-thread executor keeps the work off the main looper, which idleUntil pumps
        // while waiting.
        app = AppHost.startProcess(new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor()).build());
        preferences = app.getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", 0);
    }

    private WorkInfo run(Class<? extends ListenableWorker> worker) throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(worker);
        // Waits until the request is stored before polling its state.
        WorkManager.getInstance(app).enqueue(request).getResult().get();
        // Work starts on the main looper and runs on the executor; a retry puts it back in ENQUEUED.
        WorkInfo[] info = new WorkInfo[1];
        AppHost.idleUntil(() -> {
            try {
                info[0] = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // For example, a worker that asks for a retry returns to ENQUEUED with 1 attempt,
            // which ends the wait.
            return info[0].getState().isFinished()
                    || (info[0].getState() == WorkInfo.State.ENQUEUED && info[0].getRunAttemptCount() > 0);
        });
        // If the wait times out, this is the last state read.
        return info[0];
    }

    private int rows(Uri uri) {
        // With a null projection and selection, the query returns every row of the table.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private void insert(Uri uri, File file) {
        // Only path and time are given, and file_saved and _id are left to the provider.
        ContentValues values = new ContentValues();
        values.put("file_path", file.getAbsolutePath());
        values.put("file_last_modified_time", file.lastModified());
        app.getContentResolver().insert(uri, values);
    }

    @Test
    public void additionsRecordNewStatuses() throws Exception {
        // Fresh statuses, one of each kind, so each table should gain one row.
        AppHost.putStatus("new.jpg", new byte[]{1}, now);
        AppHost.putStatus("new.mp4", new byte[]{2}, now);

        assertEquals(WorkInfo.State.SUCCEEDED, run(DatabaseAdditionsWorker.class).getState());
        assertEquals(1, rows(ImageUri.imagesUri));
        assertEquals(1, rows(VideoUri.videosUri));
        assertTrue(preferences.getLong(KEYS + "database_additions_last_execution", 0) > 0);
    }

    @Test
    public void deletionsDropRowsOfVanishedFiles() throws Exception {
        File kept = AppHost.putStatus("kept.jpg", new byte[]{1}, now);
        insert(ImageUri.imagesUri, kept);
        // The rows for gone.jpg and gone.mp4 name files that were never written, so the worker
        // should drop them and keep kept.jpg.
        insert(ImageUri.imagesUri, new File(kept.getParent(), "gone.jpg"));
        insert(VideoUri.videosUri, new File(kept.getParent(), "gone.mp4"));

        assertEquals(WorkInfo.State.SUCCEEDED, run(DatabaseDeletionsWorker.class).getState());
        assertEquals(1, rows(ImageUri.imagesUri));
        assertEquals(0, rows(VideoUri.videosUri));
        assertTrue(preferences.getLong(KEYS + "database_deletions_last_execution", 0) > 0);
    }

    @Test
    public void fileDeletionsDeleteDayOldStatusesAndDuplicates() throws Exception {
        // 25 hours is past one day, so these files count as old, while files stamped now do not.
        long dayAgo = now - TimeUnit.HOURS.toMillis(25);
        File oldImage = AppHost.putStatus("old.jpg", new byte[]{1}, dayAgo);
        File oldVideo = AppHost.putStatus("old.mp4", new byte[]{2}, dayAgo);
        File freshImage = AppHost.putStatus("fresh.jpg", new byte[]{3}, now);
        insert(ImageUri.imagesUri, oldImage);
        insert(VideoUri.videosUri, oldVideo);
        insert(ImageUri.imagesUri, freshImage);
        // A folder of copies in the cache, which the worker also clears by age.
        File duplicates = new File(app.getCacheDir(), "duplicates");
        duplicates.mkdirs();
        File oldCopy = new File(duplicates, "old-copy.jpg");
        File freshCopy = new File(duplicates, "fresh-copy.jpg");
        assertTrue(oldCopy.createNewFile() && freshCopy.createNewFile());
        // Only the old copy is backdated, and the fresh copy keeps its creation time.
        oldCopy.setLastModified(dayAgo);

        assertEquals(WorkInfo.State.SUCCEEDED, run(FileDeletionsWorker.class).getState());
        assertFalse(oldImage.exists() || oldVideo.exists() || oldCopy.exists());
        assertTrue(freshImage.exists() && freshCopy.exists());
        // This job's time is kept under a different receiver's key prefix.
        assertTrue(preferences.getLong("dev.mark.share.files.ScheduleBackgroundFileDeletionsBroadcastReceiver.file_deletions_last_execution", 0) > 0);
    }

    @Test
    public void withoutWritableStorageAdditionsFailDeletionsSkipAndFileDeletionsRetry() throws Exception {
        // Revoking write access sends all three workers down their no-storage paths.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.putStatus("new.jpg", new byte[]{1}, now);

        assertEquals(WorkInfo.State.FAILED, run(DatabaseAdditionsWorker.class).getState());
        assertEquals(WorkInfo.State.SUCCEEDED, run(DatabaseDeletionsWorker.class).getState());
        WorkInfo fileDeletions = run(FileDeletionsWorker.class);
        assertEquals(WorkInfo.State.ENQUEUED, fileDeletions.getState());
        // One attempt and then queued again, which is a retry rather than a failure.
        assertEquals(1, fileDeletions.getRunAttemptCount());
        // The failed additions run recorded no rows.
        assertEquals(0, rows(ImageUri.imagesUri));
        // Neither additions nor deletions store a run time when storage is not writable.
        assertFalse(preferences.contains(KEYS + "database_additions_last_execution"));
        assertFalse(preferences.contains(KEYS + "database_deletions_last_execution"));
    }
}
