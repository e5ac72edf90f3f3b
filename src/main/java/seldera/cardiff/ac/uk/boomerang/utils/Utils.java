/*
 * Builds a calendar for the start of the current local day and schedules a wake-up alarm at an
 * absolute wall-clock time with the most exact AlarmManager call the running Android version
 * offers.
 */
package seldera.cardiff.ac.uk.boomerang.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import seldera.cardiff.ac.uk.logging.Logger;

import java.util.Calendar;

public class Utils {
    public static Calendar getMidnightCalendar(){
        Calendar c = Calendar.getInstance();
        // Example: called at 14:35:20.500, resetting these four fields gives 00:00:00.000 of the
        // same day in the default time zone.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static void setAlarm(Context context, PendingIntent pendingIntent, long timestamp) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        Logger.printLine("@          Setting Alarm For " + calendar.getTime().toString());

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // From M, setExactAndAllowWhileIdle also fires during Doze; KitKat up to M uses setExact;
        // older releases use set, which is exact there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
        else
            alarmMgr.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
    }
}
