package dev.mark.share.ui.media.images;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.SimpleCursorAdapter;

import dev.mark.share.database.MediaRecordDao;
import dev.mark.share.files.WhatsAppImageCleanupTask;
import dev.mark.share.monitoring.MissingImageRecordsRemover;
import dev.mark.share.ui.media.MediaLifecycleObserver;
import dev.mark.share.utilities.StorageUtils;
import dev.mark.share.utilities.database.MediaFileMonitorFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Refreshes the image list. Cleanup and monitor tasks run in order on a dedicated HandlerThread,
 * then the new cursor is swapped in on the main thread.
 */
public final class ImageDataSetRefresh implements MediaLifecycleObserver {

    private final Context appContext;
    private final SimpleCursorAdapter cursorAdapter;
    private final MediaRecordDao imageFileDao;
    private final HandlerThread handlerThread;
    private final Handler workerHandler;
    private final Handler mainHandler;

    public ImageDataSetRefresh(Context context,
                               SimpleCursorAdapter cursorAdapter,
                               MediaRecordDao imageFileDao) {
        this.appContext = context;
        this.cursorAdapter  = cursorAdapter;
        this.imageFileDao   = imageFileDao;
        this.handlerThread  = new HandlerThread("images_dataset_refresh_worker");
        this.mainHandler = new Handler(Looper.getMainLooper());

        // The thread must be started before getLooper(), which blocks until the looper exists.
        this.handlerThread.start();
        this.workerHandler  = new Handler(this.handlerThread.getLooper());

    }

    @Override
    public void refreshData() {
        // Refreshes run one at a time on the single worker thread, so calls that overlap are
        // queued rather than run together.
        workerHandler.post(() -> {
            // Tasks run on the worker thread before the cursor is reloaded.
            final List<Runnable> workers = new ArrayList<>();
            workers.add(new WhatsAppImageCleanupTask(imageFileDao));

            // Add a worker that removes the references of those files which are no longer in the
            // storage device.
            workers.add(new MissingImageRecordsRemover(imageFileDao));

            workers.addAll(new MediaFileMonitorFactory().
                    createImageMonitors(imageFileDao));

            // Tasks run in list order: cleanup, then removal of missing records, then monitors. An
            // interrupt between tasks stops the loop and skips the reload.
            for (final Runnable task : workers) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                task.run();
            }

            // The query runs on the worker thread; only the swap happens on the main thread.
            Cursor newCursor = imageFileDao.getAllCursor();

            mainHandler.post(() -> {
                // When storage is not writable the adapter gets null, so the grid shows its empty
                // view. The cursor that is replaced, or not used, is closed.
                if (StorageUtils.isExternalStorageWritable(appContext)) {
                    cursorAdapter.changeCursor(newCursor);
                } else {
                    cursorAdapter.changeCursor(null);
                    newCursor.close();
                }
            });
        });
    }

    @Override
    public void shutDown() {
        // Pending refreshes are discarded, but one already running finishes its current work.
        handlerThread.quit();
    }
}
