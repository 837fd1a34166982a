package dev.mark.share.monitoring;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import dev.mark.share.utilities.AppLogger;
import dev.mark.share.utilities.AlarmScheduler;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the periodic database workers. Started by {@link OnBootCompletedAndOnMyPackageReplacedBroadcastReceiver}
 * after the system restarts or an application update is installed
 */
public final class ScheduleBackgroundDatabaseUpdatesBroadcastReceiver extends BroadcastReceiver {

	private final String tag = ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.class.getSimpleName();


	/**
	 * An unknown action throws, and onReceive catches it and schedules a retry of the same intent.
	 */
	private void dispatchAction(Context context, @NonNull String action)  {

		switch (action) {
			case "dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.action_schedule_all_update_types":
				scheduleDatabaseAdditions(context);
				scheduleDatabaseDeletions(context);
				break;
			case "dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.action_schedule_database_additions":
				scheduleDatabaseAdditions(context);
				break;
			case "dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.action_schedule_database_deletions":
				scheduleDatabaseDeletions(context);
				break;
			default:
				throw new RuntimeException("Unknown Intent Action");
		}
	}

	/**
	 * Creates a new periodic work request for the {@link DatabaseAdditionsWorker} class and
	 * enqueues it as unique periodic work, keeping an already scheduled one
	 *
	 * @param context the application's context
	 */
	private void scheduleDatabaseAdditions(@NonNull Context context) {
		// Runs once per hour, and may run anywhere in the last 30 minutes of each period. KEEP
		// leaves an already enqueued request with this name untouched, so repeated broadcasts do
		// not reset its timing.
		PeriodicWorkRequest updateDatabaseTask = new PeriodicWorkRequest.Builder(DatabaseAdditionsWorker.class, 1, TimeUnit.HOURS, 30, TimeUnit.MINUTES).build();
		WorkManager.getInstance(context).enqueueUniquePeriodicWork(DatabaseAdditionsWorker.WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, updateDatabaseTask);
	}

	/**
	 * Creates a new periodic work request for the {@link DatabaseDeletionsWorker} class and
	 * enqueues it as unique periodic work, keeping an already scheduled one
	 *
	 * @param context the application's context
	 */
	private void scheduleDatabaseDeletions(@NonNull Context context) {
		// Same period, flex window and KEEP policy as additions, but under the deletions worker's
		// own unique name.
		PeriodicWorkRequest deleteInvalidDatabaseEntriesTask = new PeriodicWorkRequest.Builder(DatabaseDeletionsWorker.class, 1, TimeUnit.HOURS, 30, TimeUnit.MINUTES).build();
		WorkManager.getInstance(context).enqueueUniquePeriodicWork(DatabaseDeletionsWorker.WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, deleteInvalidDatabaseEntriesTask);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void onReceive(Context context, @NonNull Intent intent) {
		String action = intent.getAction();
		// A broadcast without an action is dropped and not retried.
		if (action != null) {
			// Any exception, including an unknown action, re-sends this same intent through
			// AlarmScheduler.scheduleAlarmInOneHour with inexact precision.
			try {
				dispatchAction(context, action);
				AppLogger.logDebug(tag," Scheduled background database updates");
			}
			catch (Exception exception) {

				//reschedule broadcast receiver
				AlarmScheduler.scheduleAlarmInOneHour(context, AlarmManager.RTC, AlarmScheduler.AlarmType.INEXACT, intent, 3);
			}
		}
	}
}
