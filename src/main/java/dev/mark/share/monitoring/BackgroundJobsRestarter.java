/*
 * Reads the last-run timestamps stored in the settings preferences under the database additions,
 * database deletions and file deletions keys. Each one older than three hours gets an inexact RTC
 * alarm, set thirty minutes from now, that re-sends the broadcast which schedules that job. The
 * three checks are independent, so one run may restart none, some or all of the jobs.
 */
package dev.mark.share.monitoring;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import dev.mark.share.files.ScheduleBackgroundFileDeletionsBroadcastReceiver;
import dev.mark.share.utilities.AppLogger;
import dev.mark.share.utilities.AlarmScheduler;

import java.util.concurrent.TimeUnit;

/**
 * A {@link Runnable} that restarts recurrent background jobs which have not run
 * within the last three hours
 */
public final class BackgroundJobsRestarter implements Runnable {

	private final Context context;
	private final String tag = BackgroundJobsRestarter.class.getSimpleName();

	/**
	 * Public class constructor
	 * @param context the application's context
	 */
	public BackgroundJobsRestarter(Context context) {
		this.context = context;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void run() {
		// The file name must match the one the database workers write to, otherwise every read
		// below falls back to its default.
		SharedPreferences settings =  context.getSharedPreferences("dev.mark.share.ui.settings.SettingsActivity.shared_preference", Context.MODE_PRIVATE);
		// The default of 0 means a job that has never recorded a run always counts as overdue.
		final long databaseAdditionLastExecutionTimeInMillis = settings.getLong("dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.database_additions_last_execution",0);
		final long databaseDeletionsLastExecutionTimeInMillis = settings.getLong("dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.database_deletions_last_execution",0);
		final long fileDeletionsLastExecutionTimeInMillis = settings.getLong("dev.mark.share.files.ScheduleBackgroundFileDeletionsBroadcastReceiver.file_deletions_last_execution",0);
		// Example: at 10:00 the cutoff is 07:00, so a last run at 06:59 triggers a restart, while
		// 07:00 does not because the comparison is strict.
		final long triggerAtMillis = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3);
		// All three alarms share this single fire time.
		long restartAtMillis= System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30);
		if (databaseAdditionLastExecutionTimeInMillis < triggerAtMillis) {
			AppLogger.logWarning(tag," Background database additions need to be restarted");
			Intent scheduleDatabaseUpdatesIntent = new Intent(context, ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.class);
			// This action makes the database updates receiver schedule only the additions worker.
			scheduleDatabaseUpdatesIntent.setAction("dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.action_schedule_database_additions");
			AlarmScheduler.scheduleAlarm(context, AlarmManager.RTC, AlarmScheduler.AlarmType.INEXACT, scheduleDatabaseUpdatesIntent,2,restartAtMillis);
		}
		if (databaseDeletionsLastExecutionTimeInMillis < triggerAtMillis) {
			AppLogger.logWarning(tag," Background database deletions need to be restarted");
			Intent scheduleDatabaseUpdatesIntent = new Intent(context, ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.class);
			// This action makes the receiver schedule only the deletions worker, leaving additions
			// untouched.
			scheduleDatabaseUpdatesIntent.setAction("dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.action_schedule_database_deletions");
			AlarmScheduler.scheduleAlarm(context, AlarmManager.RTC, AlarmScheduler.AlarmType.INEXACT, scheduleDatabaseUpdatesIntent,11,restartAtMillis);
		}
		if (fileDeletionsLastExecutionTimeInMillis < triggerAtMillis) {
			AppLogger.logWarning(tag," Background file deletions need to be restarted");
			// Unlike the two database intents, this one carries no action.
			Intent scheduleFileDeletionsIntent = new Intent(context, ScheduleBackgroundFileDeletionsBroadcastReceiver.class);
			AlarmScheduler.scheduleAlarm(context, AlarmManager.RTC, AlarmScheduler.AlarmType.INEXACT, scheduleFileDeletionsIntent,12,restartAtMillis);
		}
	}
}
