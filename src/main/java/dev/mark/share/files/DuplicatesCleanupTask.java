/*
 * Removes stale files from the cache subdirectory "duplicates": the cutoff is fixed when the task
 * is built, then run lists files modified at or before it and deletes each one.
 */
package dev.mark.share.files;

import android.content.Context;

import dev.mark.share.utilities.media.MediaFileManager;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Deletes the files in the app's duplicates directory that were last modified
 * at least 24 hours ago
 */
public final class DuplicatesCleanupTask implements Runnable {
    private final Context context;
    private final long cutoffTime;

    public DuplicatesCleanupTask(Context context) {
        this.context = context;
        Calendar calendar = Calendar.getInstance();
        // The cutoff is 24 hours before construction, not before run. For example, a task built at
        // 1,000,000,000 ms keeps 913,600,000 ms as its cutoff.
        cutoffTime = calendar.getTimeInMillis() - TimeUnit.DAYS.toMillis(1L);
    }

    @Override
    public void run() {
        MediaFileManager mediaFileManager = new MediaFileManager();
        File[] files = mediaFileManager.listFiles(
                mediaFileManager.getCacheSubdirectory(context, "duplicates"),
                new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // The comparison is inclusive, so a file modified exactly at the cutoff is
                        // deleted too.
                        return pathname.lastModified() <= cutoffTime;
                    }
                });
        for(File file : files) {
            // The boolean that delete returns is ignored.
            file.delete();
        }
    }
}
