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
import dev.mark.share.utilities.database.MediaFileMonitorFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Worker} that scans the monitored directories for new files and adds newly found entries to the database
 */
public final class DatabaseAdditionsWorker extends Worker {

	/**
	 * Also the unique work name used when enqueueing, so changing it would leave the request under
	 * the old name scheduled beside a new one.
	 */
	static final String WORK_NAME = "DatabaseAdditionsWorker";

	private final Context context;
	private final String tag = WORK_NAME;


	/**
	 * Public constructor
	 * @param context the application's context
	 * @param workerParams the worker settings for the {@link DatabaseAdditionsWorker}
	 */
	public DatabaseAdditionsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
		this.context = context;
	}

	/**
	 * Uses the {@link MediaFileMonitorFactory} to create the tasks that add the new image and video
	 * records found in the output directories to the database. Fails if external storage is not
	 * writable or the work is interrupted
	 */
	@NonNull
	@Override
	public Result doWork() {
		// When storage is not writable, nothing is scanned and no timestamp is written, so
		// BackgroundJobsRestarter can later see this job as stale.
		if ( StorageUtils.isExternalStorageWritable(context) ) {
			AppLogger.logWarning(tag,"Database additions starting...");

			//The number of milliseconds since January 1, 1970
			long currentCalendarTimeInMillis = System.currentTimeMillis();
			// Written before the scan, so it records when a run started, not when it finished.
			// BackgroundJobsRestarter reads this key to decide whether to reschedule.
			context.getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", Context.MODE_PRIVATE)
				 .edit()
				 .putLong("dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.database_additions_last_execution", currentCalendarTimeInMillis)
				 .apply();

			Context applicationContext = context.getApplicationContext();

			WhatsAppMediaRecordsDatabase db = WhatsAppMediaRecordsDatabase.companion.getDatabase(applicationContext);
			MediaRecordDao mediaRecordDao = db.mediaRecordDao();
			VideoRecordDao videoRecordDao = db.videoRecordDao();
			List<Runnable> mediaFileMonitors = new ArrayList<>();
			MediaFileMonitorFactory mediaFileMonitorFactory = new MediaFileMonitorFactory();
			mediaFileMonitors.addAll(mediaFileMonitorFactory.createImageMonitors(mediaRecordDao));
			mediaFileMonitors.addAll(mediaFileMonitorFactory.createVideoMonitors(videoRecordDao));

			// Interruption is only checked between monitors, so a monitor that is already running
			// is not cut short here.
			for (Runnable mediaFileMonitor : mediaFileMonitors) {
				if (Thread.currentThread().isInterrupted()) {
					return Result.failure();
				}
				mediaFileMonitor.run();
			}
			AppLogger.logWarning(tag,"Database additions completed...");
			return Result.success();
		}

		return Result.failure();
	}

}
