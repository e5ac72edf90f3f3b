package seldera.cardiff.ac.uk.boomerang.backend.operations;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context.OneTimeNotificationContext;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context.SystemEvent;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.DataSortingAndUploadScheduler;
import seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types.EndOfDayReviewNotification;
import seldera.cardiff.ac.uk.boomerang.utils.TimeUtils;

import java.util.Calendar;

/**
 * This class is responsible for receiving the various android system intents the Boomerang
 * app tracks in the background. By tracking these intents, Boomerang is able to perform several
 * operations at the correct time. For example, screen_on event allows boomerang to check
 * if it has data that needs to be sorted into the correct app-specific data stores.
 */
public class SystemEventBroadcastReceiver extends WakefulBroadcastReceiver {

    /** Event codes */
    public static final int EVENT_SCREEN_ON = 900;
    public static final int EVENT_SCREEN_OFF = 901;
    public static final int EVENT_UNLOCK_COMPLETED = 902;
    public static final int EVENT_BOOT = 903;
    public static final int EVENT_POWER_OFF = 904;
    public static final int EVENT_POWER_CONNECTED = 905;
    public static final int EVENT_POWER_DISCONNECTED = 906;
    public static final int EVENT_BATTERY_LOW = 907;
    public static final int EVENT_BATTERY_OKAY = 908;
    public static final int EVENT_DOCK = 909;
    public static final int EVENT_CAR_DOCK = 910;
    public static final int EVENT_UNDOCK = 911;
    public static final int EVENT_HEADSET_PLUG_IN = 912;
    public static final int EVENT_HEADSET_PLUG_OUT = 913;
    public static final int EVENT_HEADSET_PLUG_IN_MIC = 914;
    public static final int EVENT_HEADSET_PLUG_OUT_MIC = 915;
    /**
     * Used when the expected extra is absent. All codes prefix the per-day book names, so changing
     * a value starts new books for that event.
     */
    public static final int EVENT_DOCK_UNKNOWN = 950;
    public static final int EVENT_HEADSET_UNKNOWN = 951;

    /**
     * The snapshot broadcast goes out for every intent, before the action is examined, so
     * unrecognised actions also trigger it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcast a snapshot request
        context.sendBroadcast(new Intent("boomerang.op.snapshot"));

        // Initialize variables for logging to the Log book
        int e = -1;
        // Captured once so the SystemEvent time and its book key are the same value.
        long now = Calendar.getInstance().getTimeInMillis();

        // Any exception while logging or scheduling is caught here so that completeWakefulIntent
        // below still runs.
        try  {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    /** DEVICE: On/Off state. */
                    case Intent.ACTION_SCREEN_ON:
                        e = EVENT_SCREEN_ON;
                        Logger.printLine("   &&  SCREEN ON");
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        e = EVENT_SCREEN_OFF;
                        Logger.printLine("   &&  SCREEN OFF");
                        break;
                    case Intent.ACTION_USER_PRESENT:
                        e = EVENT_UNLOCK_COMPLETED; break;
                    case Intent.ACTION_BOOT_COMPLETED:
                        e = EVENT_BOOT; break;
                    case Intent.ACTION_SHUTDOWN:
                        e = EVENT_POWER_OFF; break;

                    /** CHARGING: Charger plugged/unplugged & low battery */
                    case Intent.ACTION_POWER_CONNECTED:
                        e = EVENT_POWER_CONNECTED; break;
                    case Intent.ACTION_POWER_DISCONNECTED:
                        e = EVENT_POWER_DISCONNECTED; break;
                    case Intent.ACTION_BATTERY_LOW:
                        e = EVENT_BATTERY_LOW; break;
                    case Intent.ACTION_BATTERY_OKAY:
                        e = EVENT_BATTERY_OKAY; break;

                    /** DOCK: Docking connected/disconnected */
                    case Intent.ACTION_DOCK_EVENT:
                        // A missing EXTRA_DOCK_STATE gives -1 and maps to EVENT_DOCK_UNKNOWN. Any
                        // dock state not listed is counted as a desk dock.
                        int extra = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
                        if (extra == -1) { e = EVENT_DOCK_UNKNOWN; break; }
                        switch (extra) {
                            case Intent.EXTRA_DOCK_STATE_DESK:
                            case Intent.EXTRA_DOCK_STATE_LE_DESK:
                            case Intent.EXTRA_DOCK_STATE_HE_DESK:
                                e = EVENT_DOCK; break;
                            case Intent.EXTRA_DOCK_STATE_CAR: e = EVENT_CAR_DOCK; break;
                            case Intent.EXTRA_DOCK_STATE_UNDOCKED: e = EVENT_UNDOCK; break;
                            default: e = EVENT_DOCK; break;
                        }
                        break;

                    /** HEADPHONES: Headset plugged/unplugged, with or without microphone */
                    case Intent.ACTION_HEADSET_PLUG:
                        // Both extras are read with a -1 default. A missing "state" gives
                        // EVENT_HEADSET_UNKNOWN. A "microphone" value of 0 or missing is treated
                        // as no microphone, and any "state" other than 1 counts as unplugged.
                        int hasMic = intent.getIntExtra("microphone", -1);
                        int headsetConnected = intent.getIntExtra("state", -1);

                        if (headsetConnected == -1) {
                            e = EVENT_HEADSET_UNKNOWN;
                        } else if (hasMic == 1) {
                            if (headsetConnected == 1) {
                                e = EVENT_HEADSET_PLUG_IN_MIC;
                            } else {
                                e = EVENT_HEADSET_PLUG_OUT_MIC;
                            }
                        } else {
                            if (headsetConnected == 1) {
                                e = EVENT_HEADSET_PLUG_IN;
                            } else {
                                e = EVENT_HEADSET_PLUG_OUT;
                            }
                        }
                        break;

                    // Unrecognised actions return here without writing any log entry.
                    default: return;
                }

                // Get today's midnight as for the book name
                long midnightForToday = TimeUtils.getMidnightCalendarForCurrentDay().getTimeInMillis();
                // One book per event code per day, e.g. "900-" plus today's midnight millis for
                // screen-on. Events after midnight go to a new book.
                String bookNameForToday = String.valueOf(e) + "-" + String.valueOf(midnightForToday);

                /*** LOG ***/
                // Initialize SystemEvent object
                SystemEvent se = new SystemEvent(e, now);
                // Add it to the event book under today's book name
                Book b = BookRegistry.getBook(bookNameForToday);
                b.write(String.valueOf(now), se);

                // Add one-time notification context
                BookRegistry.getBook(BoomerangConfig.getBookNameForLogging("otc"))
                        .write(String.valueOf(Calendar.getInstance().getTimeInMillis()),
                                OneTimeNotificationContext.generate(context));

                // Check if all background operations (data sorting, data upload and end of day review)
                // have been scheduled. If they have not, set them up
                if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    /*
                     * Every time the screen is turned on, we check if we need to setup any alarms
                     * or one-time event broadcasts we need:
                     *  - Daily data sort and upload timers
                     *  - Push notification for end of day review
                     */

                    DataSortingAndUploadScheduler.scheduleIfNeeded(context);
                    EndOfDayReviewNotification.schedulePushIfNeeded(context);
                    Logger.printLine("Screen on");
                }
            }

        } catch (Exception ex) { }

        // Finish the intent
        completeWakefulIntent(intent);
    }
}
