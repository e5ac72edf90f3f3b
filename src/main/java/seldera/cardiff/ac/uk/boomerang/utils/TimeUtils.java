package seldera.cardiff.ac.uk.boomerang.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import seldera.cardiff.ac.uk.logging.Logger;

import java.util.Calendar;

public class TimeUtils {
    /**
     * 30 * 60 = 1800 seconds.
     */
    public static final int HALF_HOUR_IN_S = 30 * 60;
    /**
     * 1000 * 60 * 60 = 3,600,000 milliseconds.
     */
    public static final int ONE_HOUR_IN_MS = 1000 * 60 * 60;

    /**
     * Get Midnight Calendar
     *
     * @return Calendar object set to midnight
     */
    public static Calendar getMidnightCalendarForCurrentDay() {
        // A new instance per call in the default time zone, so callers may change it freely.
        Calendar c = Calendar.getInstance();

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c;
    }

    public static void removeAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Set any extra support for performing exact alarms
     *
     * @param context       for getSystemService
     * @param pendingIntent intent that should be called at the alarm time
     * @param triggerTime   the time at which the alarm should be sent
     */
    public static void setAlarm(Context context, PendingIntent pendingIntent, long triggerTime) {
        // Built only to log a readable date; triggerTime is epoch milliseconds.
        Calendar alarmDate = Calendar.getInstance();
        alarmDate.setTimeInMillis(triggerTime);

        Logger.printLine("Setting ALARM for: " + alarmDate.getTime());

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From Android 6.0 this call also fires in Doze; from 4.4 set() is inexact, so setExact()
        // keeps the time. RTC_WAKEUP uses wall-clock time and wakes the device.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        else
            alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
    }
}
