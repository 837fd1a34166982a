/*
 * Arms a one-shot AlarmManager alarm that fires a broadcast Intent, either at a given time or one
 * hour from now. Both public methods lock on the class and hand off to one private method, which
 * wraps the intent in a PendingIntent and picks the AlarmManager call from the AlarmType and the
 * platform version.
 */
package dev.mark.share.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public final class AlarmScheduler {

    public static synchronized void scheduleAlarm(Context context, int type, AlarmType alarmType, Intent broadcastIntent, int requestCode, long timeInMillis) {
        scheduleAlarmInternal(context, type, alarmType, broadcastIntent, requestCode, timeInMillis);
    }

    /**
     * Adds 3,600,000 ms to the current epoch time: 1,000,000,000,000 becomes 1,000,003,600,000.
     * The result is wall-clock time, so it suits RTC-style alarm types.
     */
    public static synchronized void scheduleAlarmInOneHour(Context context, int type, AlarmType alarmType, Intent broadcastIntent, int requestCode) {
        Calendar calendar = Calendar.getInstance();
        long timeInMillis = calendar.getTimeInMillis() +
                TimeUnit.HOURS.toMillis(1);
        scheduleAlarmInternal(context, type, alarmType, broadcastIntent, requestCode, timeInMillis);
    }

    private static void scheduleAlarmInternal(Context context,
                                        int type,
                                        AlarmType alarmType,
                                        Intent broadcastIntent, int requestCode, long timeInMillis) {

        // The PendingIntent is keyed by requestCode and intent, so scheduling again with an equal
        // pair replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                requestCode,
                broadcastIntent,
                0);

        AlarmManager alarmManager = (AlarmManager) context.
                getSystemService(Context.ALARM_SERVICE);

        if (alarmType.equals(AlarmType.EXACT)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(type,
                        timeInMillis,
                        pendingIntent);
            } else {
                // From KitKat on, set may be deferred, so setExact keeps the requested time;
                // before that, set is already exact.
                alarmManager.setExact(type,
                        timeInMillis,
                        pendingIntent);
            }
        }else  if (alarmType.equals(AlarmType.INEXACT)){
            alarmManager.set(type,
                    timeInMillis,
                    pendingIntent);

        }
    }

    public enum AlarmType {EXACT, INEXACT}
}
