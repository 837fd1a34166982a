/*
 * Runs the video maintenance tasks on a dedicated background thread, then hands a fresh cursor of
 * all video records to the list adapter on the main thread. Each refreshData call posts one job to
 * the worker. Jobs run one after another in post order: the cleanup, missing-record removal and
 * monitor tasks run in sequence, then the DAO is queried. shutDown quits the worker looper, after
 * which posted jobs no longer run.
 */
package dev.mark.share.ui.media.videos;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.SimpleCursorAdapter;

import dev.mark.share.database.VideoRecordDao;
import dev.mark.share.files.WhatsAppVideoCleanupTask;
import dev.mark.share.monitoring.MissingVideoRecordsRemover;
import dev.mark.share.ui.media.MediaLifecycleObserver;
import dev.mark.share.utilities.StorageUtils;
import dev.mark.share.utilities.database.MediaFileMonitorFactory;

import java.util.ArrayList;
import java.util.List;

public final class VideoDataSetRefresh implements MediaLifecycleObserver{
    private final  HandlerThread workerThread;
    private final Handler workerHandler,mainHandler;

    private final Context context;
    private final SimpleCursorAdapter simpleCursorAdapter;
    private final VideoRecordDao videoWhatsAppFileDao;

    public VideoDataSetRefresh(Context context, SimpleCursorAdapter simpleCursorAdapter, VideoRecordDao videoWhatsAppFileDao) {
        this.context = context;
        this.simpleCursorAdapter = simpleCursorAdapter;
        this.videoWhatsAppFileDao = videoWhatsAppFileDao;
        workerThread = new HandlerThread("video_dataset_refresh_worker");
        mainHandler = new Handler(Looper.getMainLooper());
        workerThread.start();
        // The worker thread must be started before getLooper is called, or there is no looper to
        // build this handler on.
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public void refreshData() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The task list is rebuilt on every refresh, so each run gets new task instances.
                List<Runnable> mediaTasks = new ArrayList<>();
                mediaTasks.add(new WhatsAppVideoCleanupTask(videoWhatsAppFileDao));
                mediaTasks.add(new MissingVideoRecordsRemover(videoWhatsAppFileDao));
                mediaTasks.addAll(new MediaFileMonitorFactory().createVideoMonitors(videoWhatsAppFileDao));

                for (Runnable task : mediaTasks){
                    // An interrupted worker stops before the next task and skips both the query
                    // and the cursor swap.
                    if (Thread.currentThread().isInterrupted())
                        return;
                    task.run();
                }
                Cursor cursor = videoWhatsAppFileDao.getAllCursor();
                // The cursor is queried on the worker, but the adapter is only changed on the main
                // thread.
                mainHandler.post(() -> {
                    // Storage is checked at swap time. When it is not writable the adapter is
                    // emptied, and the queried cursor is closed instead. The replaced one is closed.
                    if (StorageUtils.isExternalStorageWritable(context))
                        simpleCursorAdapter.changeCursor(cursor);
                    else {
                        simpleCursorAdapter.changeCursor(null);
                        cursor.close();
                    }
                });
            }
        });
    }

    @Override
    public void shutDown() {
        workerThread.quit();
    }
}
