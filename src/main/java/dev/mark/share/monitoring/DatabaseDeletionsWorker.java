package dev.mark.share.monitoring;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import dev.mark.share.database.MediaRecordDao;
import dev.mark.share.database.VideoRecordDao;
import dev.mark.share.database.WhatsAppMediaRecordsDatabase;
import dev.mark.share.utilities.AppLogger;
import dev.mark.share.utilities.StorageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The deletions version of {@link DatabaseAdditionsWorker}. Deletes image and video records
 * from the database if their corresponding file has been deleted from the output directory
 */
public final class DatabaseDeletionsWorker extends Worker {

	static final String WORK_NAME = "DatabaseDeletionsWorker";

	private final Context context;
	private final String tag = WORK_NAME;

	/**
	 * Public constructor
	 * @param context the application's context
	 * @param workerParameters the settings for the {@link DatabaseDeletionsWorker}
	 */
	public DatabaseDeletionsWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
		super(context, workerParameters);
		this.context = context;
	}

	/**
	 * Videos are checked before images. Each remover reads its whole table and deletes the rows
	 * whose file no longer exists.
	 */
	private List<Runnable> buildTasks() {
		List<Runnable> tasks = new ArrayList<>();
		WhatsAppMediaRecordsDatabase db = WhatsAppMediaRecordsDatabase.companion.getDatabase(context);
		MediaRecordDao imageDao = db.mediaRecordDao();
		VideoRecordDao videoDao = db.videoRecordDao();
		tasks.add(new MissingVideoRecordsRemover(videoDao));
		tasks.add(new MissingImageRecordsRemover(imageDao));
		return tasks;
	}

	/**
	 * @inheritDoc
	 */
	@NonNull
	@Override
	public Result doWork() {
		if ( StorageUtils.isExternalStorageWritable(context) ) {
			AppLogger.logWarning(tag,"Database deletions starting...");

			//The number of milliseconds since January 1, 1970
			long currentCalendarTimeInMillis = System.currentTimeMillis();
			// Uses a separate key from the additions worker, so each job's staleness is judged on
			// its own by BackgroundJobsRestarter.
			context.getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", Context.MODE_PRIVATE)
				 .edit()
				 .putLong("dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.database_deletions_last_execution", currentCalendarTimeInMillis)
				 .apply();

			List<Runnable> tasks = buildTasks();
			// Interruption is only checked between tasks, so a remover that has started runs to
			// the end.
			for (Runnable task : tasks) {
				if (Thread.currentThread().isInterrupted()) {
					return Result.failure();
				}
				task.run();
			}
			AppLogger.logDebug(tag,"Database deletions completed.");
		}
		// Also reached when storage is not writable. In that case no task runs and no timestamp is
		// written.
		return Result.success();
	}
}
