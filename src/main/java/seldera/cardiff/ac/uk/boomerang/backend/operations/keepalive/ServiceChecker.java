package seldera.cardiff.ac.uk.boomerang.backend.operations.keepalive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.boomerang.backend.operations.BoomerangOperationService;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.DataSortingAndUploadScheduler;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.midnight_datasorting_operations.helper_utils.DataToUploadCompiler;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.morning_upload_operations.helper_utils.DataIo;
import seldera.cardiff.ac.uk.boomerang.utils.DeviceUtils;
import seldera.cardiff.ac.uk.boomerang.utils.PermissionUtils;

import java.util.Calendar;

/**
 *
 * This class is a wake lock receiver that fires an intent calling the operations service.
 *
 */
public class ServiceChecker extends WakefulBroadcastReceiver
{
    /**
     *
     * This method is used to check if all of the files from the previous data sorting scheme have been
     * successfully uploaded, if not we reschedule the end of day timer.
     *
     */
    private static void checkForUploadFailuresAndForceUpload(Context context)
    {
        // This only runs when the receiver was triggered by a power-connected broadcast.
        Logger.printLine("$$$    SERVICE CHECKER @checkForUploadFailuresAndForceUpload");
        //check if there are any remaining files in the data dump at all,
        //then check if there are dump files that exist for dates far in the past
        if (DataIo.getListOfDataFilesToSend(context).size() > 0 || DataToUploadCompiler._whatDaysDoWeHaveUndumpedDataFar(context).size() > 1)
        {
            Logger.printLine("$$$ SERVICE CHECKER           @setEndOfDayOperations OVERRIDE");
            //REALLY set the end of day operations
            DataSortingAndUploadScheduler.setEndOfDayOperations(context, true);
        }
    }

    /**
     * @return pending intent for our BroadcastReceiver
     */
    public static PendingIntent generatePendingIntent(Context context)
    {
        // Request code 1314 together with the same Intent yields the same PendingIntent. Repeated
        // calls therefore update one alarm target instead of adding new ones, and cancelling needs
        // the same code.
        return PendingIntent.getBroadcast(
                context,
                1314,
                new Intent(context, ServiceChecker.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     *
     * This intent sets a repeating alarm that broadcasts an intent to fire up the service constantly.
     *
     * @param context : A context for the current service
     * @param pendingIntent : The intent that we're firing, the details of which are in ths class
     */
    public static void setHourlyRepeatingAlarm(Context context, PendingIntent pendingIntent)
    {
        //Make the repeating alarm start in an hour's time
        Calendar delay = Calendar.getInstance();
        // The first trigger is one hour from now. After that it repeats every 60 * 60 * 1000 =
        // 3,600,000 ms.
        delay.add(Calendar.HOUR_OF_DAY, 1);

        AlarmManager manager =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Only API 23 and above get an alarm here. Below that, this method schedules nothing.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            // Setting an alarm with an equal PendingIntent replaces the existing one. Each
            // onReceive therefore pushes the next trigger an hour ahead.
            manager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    delay.getTimeInMillis(),
                    60 * 60 * 1000,
                    pendingIntent
            );
        }

    }

    /**
     * Starts the operations service when it isn't running, otherwise releases the wake lock
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        //if any of the the important permissions are missing, end the wake process
        if (!PermissionUtils.hasNotificationAccessBeenGranted(context) ||
                !PermissionUtils.getConsent(context)) {

            // Every exit path must either start the wakeful service or complete the intent, or the
            // wake lock is never released.
            completeWakefulIntent(intent);
            return;
        }


        //if we're triggered due to a user charging the phone, check for failed uploads
        if (intent != null && intent.getAction() != null && intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED"))
            checkForUploadFailuresAndForceUpload(context);

        //set the repeating alarm
        setHourlyRepeatingAlarm(context, generatePendingIntent(context));

        //If the app isn't already running, fire up the service
        if(!DeviceUtils.isServiceRunning(BoomerangOperationService.class, context))
            startWakefulService(context, new Intent(context, BoomerangOperationService.class));
        else
            completeWakefulIntent(intent);
    }
}
