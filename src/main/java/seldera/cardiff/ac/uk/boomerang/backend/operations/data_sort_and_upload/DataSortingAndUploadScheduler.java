/*
 * Schedules two one-shot alarm broadcasts: a sorting command to DataSortingCommandReceiver and an
 * upload command to DataUploadCommandReceiver, each with its own request code. The get methods
 * only look up existing PendingIntents. That lets scheduleIfNeeded see whether alarms are already
 * registered. setEndOfDayOperations chooses the target times, and the private setters build the
 * PendingIntents that setAlarm hands to AlarmManager. No fields hold state; the PendingIntents
 * registered with the system are the only record of what is scheduled.
 */
package seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.midnight_datasorting_operations.DataSortingCommandReceiver;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.morning_upload_operations.DataUploadCommandReceiver;
import seldera.cardiff.ac.uk.boomerang.utils.TimeUtils;

import java.util.Calendar;
import java.util.Random;

public class DataSortingAndUploadScheduler {

    /**
     * The lookups and setters must use the same request code and receiver class to refer to the
     * same alarm.
     */
    private static final int MIDNIGHT_INTENT_ID = 457;
    private static final int EARLY_MORNING_INTENT_ID = 658;

    /**
     * After a PendingIntent is cancelled, lookups with FLAG_NO_CREATE return null, so the next
     * scheduleIfNeeded call sets both alarms again.
     */
    public static void cancelAllScheduledOperations(Context c) {
        Logger.printLine("Cancelling all scheduled ops");

        PendingIntent pendingIntent = getMidnightPendingIntent(c);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }

        pendingIntent = getEarlyMorningPendingIntent(c);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }
    }

    /**
     * FLAG_NO_CREATE turns this into a lookup that returns null when no matching PendingIntent
     * exists, instead of creating one.
     */
    public static PendingIntent getEarlyMorningPendingIntent(Context c) {
        Intent intent = new Intent(c, DataUploadCommandReceiver.class);
        return PendingIntent.getBroadcast(
                c,EARLY_MORNING_INTENT_ID,intent,PendingIntent.FLAG_NO_CREATE);
    }

    public static PendingIntent getMidnightPendingIntent(Context c) {
        Intent intent = new Intent(c, DataSortingCommandReceiver.class);
        return PendingIntent.getBroadcast(
                c,MIDNIGHT_INTENT_ID,intent,PendingIntent.FLAG_NO_CREATE);
    }

    public static void scheduleIfNeeded(Context context) {

        PendingIntent midnightOperations = getMidnightPendingIntent(context);
        PendingIntent earlyMorningOperations = getEarlyMorningPendingIntent(context);

        // Alarms are set only when neither is registered; if just one exists, nothing is
        // scheduled.
        if (midnightOperations == null && earlyMorningOperations == null) {
            //Midnight Ops not set
            Logger.printLine("@End of Day Ops not set, settings now");
            setEndOfDayOperations(context);
        } else {
            //Usual Case
            Logger.printLine("@End of Day ops OK");
        }
    }

    public static void  setAlarm(Context c, PendingIntent pi, long targetTimemillis) {
        //Logs for internal debugging
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(targetTimemillis);
        Logger.printLine("@          Setting Alarm For " + target.getTime().toString());

        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

        // API 23 and later can fire during Doze through setExactAndAllowWhileIdle. API 19 to 22
        // use setExact because set may be batched from 19 on, and older versions are exact with
        // set.
        if (Build.VERSION.SDK_INT >= 23) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    targetTimemillis, pi);
        } else if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    targetTimemillis, pi);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    targetTimemillis, pi);
        }
    }

    private static void setEarlyMorningOperations(Context context, Calendar target) {
        Logger.printLine("@      Scheduling Early Morning Ops");
        PendingIntent ppi;
        Intent intent = new Intent(context, DataUploadCommandReceiver.class);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so AlarmManager replaces an earlier
        // alarm for it rather than adding a second one.
        ppi = PendingIntent.getBroadcast(context, EARLY_MORNING_INTENT_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        setAlarm(context,ppi,target.getTimeInMillis());

    }

    public static void setEndOfDayOperations(Context c) {
        setEndOfDayOperations(c, false);
    }

    public static void setEndOfDayOperations(Context context, boolean definitelyUpload) {
        Logger.printLine("@ Scheduling End Of Day Ops");
        Calendar target;
        Random random = new Random();

        // Sorting fires 300 to 399 seconds from now and upload 900 to 1399 seconds from now, so
        // upload always comes second.
        if (definitelyUpload) {
            Logger.printLine("Running Upload NOW");
            target = Calendar.getInstance();
            target.add(Calendar.SECOND, 300); //5 mins from now
            target.add(Calendar.SECOND, random.nextInt(100));
            setMidnightOperations(context, target);

            target = Calendar.getInstance();
            target.add(Calendar.MINUTE, 15);
            target.add(Calendar.SECOND, random.nextInt(500));
            setEarlyMorningOperations(context, target);
        } else {

            //Setting Scheduled
            //Midnight
            target = TimeUtils.getMidnightCalendarForCurrentDay();
            // One day past the TimeUtils calendar, plus 60 seconds and 0 to 1499 random seconds:
            // 00:01:00 to 00:25:59 when that calendar is a midnight.
            target.add(Calendar.DAY_OF_YEAR, 1);
            target.add(Calendar.MINUTE, 1);
            target.add(Calendar.SECOND, random.nextInt(1500));
            setMidnightOperations(context,target);

            //Early Morning
            target = TimeUtils.getMidnightCalendarForCurrentDay();
            // One day plus one hour and 0 to 7099 seconds gives 01:00:00 to 02:58:19, always after
            // the sorting window.
            target.add(Calendar.DAY_OF_YEAR, 1);
            target.add(Calendar.HOUR_OF_DAY, 1);
            target.add(Calendar.SECOND, random.nextInt(7100));
            setEarlyMorningOperations(context, target);
        }
    }

    private static void setMidnightOperations(Context context, Calendar target) {
        Logger.printLine("@      Scheduling Midnight Ops");
        PendingIntent ppi;
        Intent intent = new Intent(context, DataSortingCommandReceiver.class);
        ppi = PendingIntent.getBroadcast(context, MIDNIGHT_INTENT_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        setAlarm(context,ppi,target.getTimeInMillis());
    }
}
