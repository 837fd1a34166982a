/*
 * After a device boot or an update of this app, sends the two scheduling broadcasts that set up
 * the periodic database workers and the file deletion job again. Intents with any other action are
 * ignored.
 */
package dev.mark.share.monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.mark.share.files.ScheduleBackgroundFileDeletionsBroadcastReceiver;
import dev.mark.share.utilities.AppLogger;

public class OnBootCompletedAndOnMyPackageReplacedBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = OnBootCompletedAndOnMyPackageReplacedBroadcastReceiver.class.getSimpleName();

	private boolean isRestartAction(String intentAction) {
		// A null action returns false, so such an intent schedules nothing.
		return (intentAction != null)
			&& (intentAction.equals(Intent.ACTION_BOOT_COMPLETED) || intentAction.equals(Intent.ACTION_MY_PACKAGE_REPLACED));
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (isRestartAction(intent.getAction())) {
			AppLogger.logWarning(TAG," Restarting background components");

			Intent scheduleDatabaseUpdatesIntent = new Intent(context, ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.class);
			// This action makes the receiver schedule both the additions and deletions workers.
			// Work that is already enqueued is kept because they use the KEEP policy.
			scheduleDatabaseUpdatesIntent.setAction("dev.mark.share.monitoring.ScheduleBackgroundDatabaseUpdatesBroadcastReceiver.action_schedule_all_update_types");
			context.sendBroadcast(scheduleDatabaseUpdatesIntent);

			Intent scheduleFileDeletionsIntent = new Intent(context, ScheduleBackgroundFileDeletionsBroadcastReceiver.class);
			context.sendBroadcast(scheduleFileDeletionsIntent);
		}
	}
}
