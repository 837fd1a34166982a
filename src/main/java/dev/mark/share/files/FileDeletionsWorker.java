/*
 * Runs as a WorkManager job that performs three cleanup passes in a fixed order against the shared
 * Room database: image records, video records, then duplicates. Before the passes start, it stores
 * the start time in shared preferences. It asks to be retried when external storage is not
 * writable or the thread is interrupted, and otherwise reports success.
 */
package dev.mark.share.files;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dev.mark.share.database.WhatsAppMediaRecordsDatabase;
import dev.mark.share.utilities.AppLogger;
import dev.mark.share.utilities.StorageUtils;

public final class FileDeletionsWorker extends Worker {
    
    static final String TAG = FileDeletionsWorker.class.getSimpleName();
    
    private final Context context;
    private final String logTag = TAG;
    
    public FileDeletionsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }
    
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        
        // Returning here skips both the timestamp and the cleanups, so unwritable storage leaves
        // the last execution time unchanged.
        if(!StorageUtils.isExternalStorageWritable(context)) {
            return ListenableWorker.Result.retry();
        }
        
        AppLogger.logWarning(logTag, " File deletions starting...");
        
        // save last execution date-time
        // The timestamp is written before any cleanup runs, so it marks the start even when the
        // run ends in retry. The file name and key must match wherever this preference is read.
        SharedPreferences prefs = context.getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
        prefs.edit().putLong("dev.mark.share.files.ScheduleBackgroundFileDeletionsBroadcastReceiver.file_deletions_last_execution",
                System.currentTimeMillis()).apply();
        
        // The first two tasks take their DAOs from this same database instance.
        WhatsAppMediaRecordsDatabase db = WhatsAppMediaRecordsDatabase.companion.getDatabase(context);
        
        // Each task starts only if no interrupt has arrived, so a stop request skips the remaining
        // tasks but does not abort a task that is already running.
        if(!Thread.currentThread().isInterrupted()) {
            new WhatsAppImageCleanupTask(db.mediaRecordDao()).run();
        }
        
        if(!Thread.currentThread().isInterrupted()) {
            new WhatsAppVideoCleanupTask(db.videoRecordDao()).run();
        }
        
        if(!Thread.currentThread().isInterrupted()) {
            new DuplicatesCleanupTask(context).run();
        }
        
        // An interrupt that arrives during the last task still yields retry, which reruns all
        // three tasks from the start.
        if(Thread.currentThread().isInterrupted()) {
            AppLogger.logWarning(logTag, "Thread interrupted, retry needed.");
            return ListenableWorker.Result.retry();
        }
        AppLogger.logWarning(logTag, "File deletions complete");
        
        return ListenableWorker.Result.success();
    }
}
