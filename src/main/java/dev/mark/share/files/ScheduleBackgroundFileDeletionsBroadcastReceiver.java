/*
 * Registers FileDeletionsWorker as unique periodic work whenever this receiver gets a broadcast.
 * If that registration throws, it hands the same intent to AlarmScheduler for an inexact RTC alarm
 * an hour later.
 */
package dev.mark.share.files;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import dev.mark.share.utilities.AlarmScheduler;
import dev.mark.share.utilities.AppLogger;

import java.util.concurrent.TimeUnit;

public final class ScheduleBackgroundFileDeletionsBroadcastReceiver extends BroadcastReceiver {
    private final String logTag =
            ScheduleBackgroundFileDeletionsBroadcastReceiver.class.getSimpleName();

    private void scheduleDeletions(Context context) {
        // Repeats every hour with a 30-minute flex window, so each run may start anywhere in the
        // last half of its hour.
        PeriodicWorkRequest fileDeletionRequest =
                new PeriodicWorkRequest.Builder(
                        FileDeletionsWorker.class,
                        1,
                        TimeUnit.HOURS,
                        30,
                        TimeUnit.MINUTES)
                        .build();

        // KEEP leaves an already-enqueued job with this name untouched, so repeated broadcasts do
        // not reset its timing.
        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(
                        FileDeletionsWorker.TAG,
                        ExistingPeriodicWorkPolicy.KEEP,
                        fileDeletionRequest);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            scheduleDeletions(context);
            AppLogger.logDebug(logTag, " Scheduled background file deletions");
        } catch (Exception ex) {
            // Any exception from scheduling is caught here without being logged.
            AlarmScheduler.scheduleAlarmInOneHour(
                    context,
                    AlarmManager.RTC,
                    AlarmScheduler.AlarmType.INEXACT,
                    intent,
                    8);
        }
    }
}
