/*
 * Carries out broadcast operations for three kinds of notification the app posts:
 * save-to-boomerang prompts, reminders and the end-of-day review. Each handler reads an operation
 * code from the extras under bopType and first cancels whatever alarm or displayed notification
 * that operation makes stale. It then switches on the code to post a notification, move or delete
 * entries in BookRegistry books, or start an activity. It logs a timestamped event into the
 * logging book for that kind. The save prompt's expire alarm is a PendingIntent that is rebuilt
 * from the same key and id, so it can be cancelled when the user responds.
 */
package seldera.cardiff.ac.uk.boomerang.backend.operations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;
import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_notifications.EndOfDayNotificationEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_notifications.ReminderNotificationEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_notifications.SaveToBoomerangNotificationEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.BoomerangApplicationListEvent;
import seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types.EndOfDayReviewNotification;
import seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types.PersistentBoomerangNotification;
import seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types.ReminderNotification;
import seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types.SaveToBoomerangNotification;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.reminders.ReminderActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.reminders.ReminderHelpers;
import seldera.cardiff.ac.uk.boomerang.utils.PreferenceUtils;
import seldera.cardiff.ac.uk.boomerang.utils.TimeUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class BoomerangOperationServiceHelpers {
    /**
     * Extras key for the operation code. Each handler defaults it to -1, which matches no case.
     */
    public static final String BOOMERANG_OP_LABEL_TYPE = "bopType";
    //SAVE TO BOOMERANG BOOK OPERATIONS
    public static final String BOOMERANG_OP_ACTION_TYPE_STB = "boomerang.op.save_to_boomerang";
    /**
     * Codes in the three groups do not overlap (save 0–4 and 105, review 5–8, reminder 9 and
     * 11–13), so each handler's switch recognises only its own group.
     */
    public static final int BOOMERANG_OP_STB_PUSH = 0;
    public static final int BOOMERANG_OP_STB_EXPIRE = 1;
    public static final int BOOMERANG_OP_STB_RESPONSE_SAVE = 2;
    public static final int BOOMERANG_OP_STB_RESPONSE_SAVE_AND_REMINDER = 3;
    public static final int BOOMERANG_OP_STB_RESPONSE_DISMISS = 4;
    public static final int BOOMERANG_OP_STB_RESPONSE_BLOCK = 105;

    //REMINDER NOTIFICATION BOOK OPERATIONS
    public static final String BOOMERANG_OP_ACTION_TYPE_REMINDER = "boomerang.op.reminder";
    public static final int BOOMERANG_OP_REMINDER_PUSH = 9;
    public static final int BOOMERANG_OP_REMINDER_RESPONSE_OPEN = 11;
    public static final int BOOMERANG_OP_REMINDER_RESPONSE_DELAY = 12;
    public static final int BOOMERANG_OP_REMINDER_RESPONSE_DISMISS = 13;

    //REVIEW NOTIFICATION BOOK OPERATIONS
    public static final String BOOMERANG_OP_ACTION_TYPE_EODREVIEW = "boomerang.op.end_of_day_review";
    public static final int BOOMERANG_OP_EODREVIEW_PUSH = 5;
    public static final int BOOMERANG_OP_EODREVIEW_EXPIRE = 6;
    public static final int BOOMERANG_OP_EODREVIEW_RESPONSE_OPEN = 7;
    public static final int BOOMERANG_OP_EODREVIEW_RESPONSE_DISMISS = 8;

    //SNAPSHOT NOTIFICATION WHENEVER THE DEVICE IS UNLOCKED
    public static final String BOOMERANG_OP_ACTION_TYPE_SNAPSHOT = "boomerang.op.snapshot";

    /**
     * Creates a {@link PendingIntent} which broadcasts that the corresponding
     * {@link StorableNotification} should timeout
     *
     * @param context              The application context used to generate the Intent
     * @param notificationKey      The key of the corresponding {@link StorableNotification} in the
     *                             "tempNotificationStore" book
     * @param notificationID       The id of the corresponding {@link Notification}
     * @return The Intent which is fired to timeout the corresponding {@link StorableNotification}
     */
    public static PendingIntent generateExpireStbPendingIntent(Context context, String notificationKey, int notificationID) {
        // The notification id is used as the request code, and Android matches pending broadcasts
        // by request code and intent action, not extras. Rebuilding this with the same id
        // therefore refers to the same pending broadcast, which is how responses cancel the alarm
        // set at push.
        return PendingIntent.getBroadcast(context,
                notificationID,
                new Intent(BOOMERANG_OP_ACTION_TYPE_STB)
                        .putExtra("nKey", notificationKey)
                        .putExtra("nId", notificationID)
                        .putExtra(BOOMERANG_OP_LABEL_TYPE, BOOMERANG_OP_STB_EXPIRE),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void handleEndOfDayReviewEvent(Context context, Bundle extras) {
        // A missing code (-1) still runs both cleanup steps below, then matches no case.
        int bopType = extras.getInt(BOOMERANG_OP_LABEL_TYPE, -1);
        Calendar cal = Calendar.getInstance();
        long timestamp = cal.getTimeInMillis();
        Logger.printLine("@handleEndOfDayReviewEvent " + bopType + "  ");
        // Only responses cancel the expire alarm: push has not set it yet, and expire is that
        // alarm firing.
        if (bopType != BOOMERANG_OP_EODREVIEW_PUSH
                && bopType != BOOMERANG_OP_EODREVIEW_EXPIRE) {
            Logger.printLine("Removing eod expire");
            TimeUtils.removeAlarm(
                    context,
                    EndOfDayReviewNotification.getEndOfDayReviewPendingIntent(
                            context));
        }
        // The review notification uses the same id as the notify call below. Push is about to post
        // it and dismiss leaves it, while expire and open cancel it.
        if (bopType != BOOMERANG_OP_EODREVIEW_PUSH
                && bopType != BOOMERANG_OP_EODREVIEW_RESPONSE_DISMISS) {
            Logger.printLine("Removing eod notification");
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(7331);
        }
        //Handle different operations
        switch (bopType) {
            // The review is shown only if the save-to-boomerang log holds at least one event whose
            // et equals the save or save-and-reminder code. The scan stops at the first such
            // event.
            case BOOMERANG_OP_EODREVIEW_PUSH: {
                //See if there have been any SaveToBoomerangs, moved or persistent
                Book book = BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(BOOMERANG_OP_ACTION_TYPE_STB));
                boolean isActionOnNotification = false;
                List<String> keys = book.getKeys();
                // A null key list is treated as an empty log, so nothing is shown or logged.
                if (keys != null) {
                    for (String k : keys) {
                        SaveToBoomerangNotificationEvent notificationEvent = book.read(k);
                        if (notificationEvent != null && (notificationEvent.et == BOOMERANG_OP_STB_RESPONSE_SAVE || notificationEvent.et == BOOMERANG_OP_STB_RESPONSE_SAVE_AND_REMINDER)) {
                            isActionOnNotification = true;
                            break;
                        }
                    }
                }
                if (isActionOnNotification) {
                    //Display a notification to ask the user for their end of day review
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(7331,
                            EndOfDayReviewNotification.getReviewNotification(context));
                    //Fire expire alarm
                    cal.add(Calendar.HOUR_OF_DAY, 1);
                    // cal still holds the entry time, so the expire alarm lands one hour after the
                    // push, for example 20:00 gives 21:00.
                    TimeUtils.setAlarm(
                            context,
                            EndOfDayReviewNotification.getEndOfDayReviewExpirePendingIntent(context),
                            cal.getTimeInMillis());
                    //Log
                    EndOfDayNotificationEvent notificationEvent = new EndOfDayNotificationEvent(BOOMERANG_OP_EODREVIEW_PUSH, timestamp);
                    BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(BOOMERANG_OP_ACTION_TYPE_EODREVIEW)).write(String.valueOf(timestamp), notificationEvent);
                }
                break;
            }
            case BOOMERANG_OP_EODREVIEW_EXPIRE:
            case BOOMERANG_OP_EODREVIEW_RESPONSE_DISMISS:
            // Expire, dismiss and open are each logged with their own code and the entry timestamp
            // before any activity starts.
            case BOOMERANG_OP_EODREVIEW_RESPONSE_OPEN: {
                //Log event
                EndOfDayNotificationEvent notificationEvent = new EndOfDayNotificationEvent(bopType, timestamp);
                BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(BOOMERANG_OP_ACTION_TYPE_EODREVIEW)).write(String.valueOf(timestamp), notificationEvent);
                //If open intent we dismiss the notification and reopen boomerang at reviews panel
                if (bopType == BOOMERANG_OP_EODREVIEW_RESPONSE_OPEN) {
                    // NEW_TASK is needed because Android requires it when starting an activity
                    // from a non-activity context. NO_HISTORY keeps the reviews screen off the
                    // back stack.
                    Intent reviewIntent = new Intent(context, BoomerangActivity.class)
                            .putExtra("openFragment", R.id.navigation_reviews)
                            .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(reviewIntent);
                }
                break;
            }
        }
    }


    public static void handleReminderEvent(Context context, Bundle extras) {
        // Unlike the other handlers, the shown reminder is cancelled before the key check, so open
        // and delay clear it even without nKey.
        int bopType = extras.getInt(BOOMERANG_OP_LABEL_TYPE, -1);
        Logger.printLine("@handleReminderEvent " + bopType + "  ");
        Calendar cal = Calendar.getInstance();
        long timestamp = cal.getTimeInMillis();
        int notificationID = extras.getInt("nId", -1);
        // Push has nothing to cancel yet, dismiss leaves the notification alone, and a missing id
        // (-1) skips the cancel.
        if (bopType != BOOMERANG_OP_REMINDER_PUSH
                && bopType != BOOMERANG_OP_REMINDER_RESPONSE_DISMISS && notificationID != -1) {
            Logger.printLine("Removing reminder notification");
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationID);
        }
        String storableNotificationKey = extras.getString("nKey", null);
        // Every reminder operation needs the key, so without it nothing is logged or changed.
        if (storableNotificationKey == null) {
            return;
        }
        switch (bopType) {
            case BOOMERANG_OP_REMINDER_PUSH: {
                Book boomerangdNotifications = BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS);
                StorableNotification notification = boomerangdNotifications.read(storableNotificationKey);
                // If the saved notification is no longer in the boomerang'd book, nothing is shown
                // or logged.
                if (notification == null) {
                    return;
                }
                //Build a new notification
                cal = Calendar.getInstance();
                // The id is the current millisecond time cast to int, which keeps only the low 32
                // bits and may be negative. The same id is also passed to buildNotification.
                int reminderNotificationID = (int) cal.getTimeInMillis();
                //Display the notification
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(reminderNotificationID,
                        ReminderNotification.buildNotification(context, notification, reminderNotificationID,
                                storableNotificationKey));
                //Read the TimeReminder from the reminder book
                Book reminderBook = BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS);
                // The reminder may be null here, and it is logged as read.
                TimeReminder reminder = reminderBook.read(storableNotificationKey);
                //Log operation
                ReminderNotificationEvent operationEvent = new ReminderNotificationEvent(bopType, timestamp, reminder);
                BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(BOOMERANG_OP_ACTION_TYPE_REMINDER)).write(String.valueOf(timestamp), operationEvent);
                break;
            }
            case BOOMERANG_OP_REMINDER_RESPONSE_OPEN:
            // Open and dismiss both end the reminder. It is read first so the log event can still
            // carry it, then deleted from the reminders book.
            case BOOMERANG_OP_REMINDER_RESPONSE_DISMISS: {
                Book reminderBook = BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS);
                TimeReminder timeReminder = reminderBook.read(storableNotificationKey);
                reminderBook.delete(storableNotificationKey);
                //Log operation
                ReminderNotificationEvent operationEvent = new ReminderNotificationEvent(bopType, timestamp, timeReminder);
                BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(BOOMERANG_OP_ACTION_TYPE_REMINDER)).write(String.valueOf(timestamp), operationEvent);
                if (bopType == BOOMERANG_OP_REMINDER_RESPONSE_OPEN) {
                    // This is the same launch as the review's open response: the main activity on
                    // the reviews screen, in a new task, without history.
                    Intent reviewIntent = new Intent(context, BoomerangActivity.class)
                            .putExtra("openFragment", R.id.navigation_reviews)
                            .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(reviewIntent);
                }
                break;
            }
            // Delay moves the reminder to a random time from generateRandomTimeForToday and
            // overwrites its entry under the same key. It then asks ReminderActivity to schedule
            // it. If the reminder is gone, only the log is written, with a null reminder.
            case BOOMERANG_OP_REMINDER_RESPONSE_DELAY: {
                Book reminderBook = BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS);
                TimeReminder timeReminder = reminderBook.read(storableNotificationKey);
                if (timeReminder != null) {
                    //Set a new randomized time for the reminder and set a new reminder
                    timeReminder.ts = ReminderHelpers.generateRandomTimeForToday().getTimeInMillis();
                    BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).write(storableNotificationKey, timeReminder);
                    ReminderActivity.setReminder(context, timeReminder, storableNotificationKey);
                }
                //Log operation
                ReminderNotificationEvent operationEvent = new ReminderNotificationEvent(BOOMERANG_OP_REMINDER_RESPONSE_DELAY, timestamp, timeReminder);
                BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(BOOMERANG_OP_ACTION_TYPE_REMINDER)).write(String.valueOf(timestamp), operationEvent);
                break;
            }
        }
    }

    /**
     * Handles the various operations for the interactions with {@link SaveToBoomerangNotification}
     *
     * @param context Used to save the user state
     */
    public static void handleSaveToBoomerangEvent(final Context context, Bundle extras) {
        //Read the action
        int bopType = extras.getInt(BOOMERANG_OP_LABEL_TYPE, -1);
        Calendar cal = Calendar.getInstance();
        long timestamp = cal.getTimeInMillis();
        String storableNotificationKey = extras.getString("nKey", null);
        int notificationID = extras.getInt("nId", -1);
        Logger.printLine("@handleSaveToBoomerangEvent " + bopType + "  " + notificationID);
        // Every save operation needs both the key and the id, because the expire PendingIntent and
        // the shown prompt are identified by them.
        if (storableNotificationKey == null || notificationID == -1) {
            return;
        }
        //Remove queued tasks
        if (bopType != BOOMERANG_OP_STB_PUSH &&
                bopType != BOOMERANG_OP_STB_EXPIRE) {
            // Responses cancel the pending expire alarm by rebuilding its PendingIntent. Push sets
            // the alarm below, and expire is that alarm firing.
            Logger.printLine("Removing stb expire");
            TimeUtils.removeAlarm(
                    context,
                    generateExpireStbPendingIntent(context,
                            storableNotificationKey,
                            notificationID));
        }
        //Remove any existing notifications of this type
        if (bopType != BOOMERANG_OP_STB_PUSH &&
                bopType != BOOMERANG_OP_STB_RESPONSE_DISMISS) {
            // The prompt is cancelled for expire, save, save-and-reminder and block. Dismiss
            // leaves it, and push is about to post it.
            Logger.printLine("Removing stb notification");
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationID);
        }

        //Handle different operations
        switch (bopType) {
            case BOOMERANG_OP_STB_PUSH: {
                //Extract entries from the intent
                String notificationPackage = extras.getString("nPkg", null);
                String notificationTitle = extras.getString("nTitle", null);
                // The public title falls back to the regular title, which may itself be null.
                String publicTitle = extras.getString("nPublicTitle", notificationTitle);
                // Missing priority or visibility default to the platform's default priority and
                // public visibility.
                int notificationPriority = extras.getInt("nPriority", Notification.PRIORITY_DEFAULT);
                int notificationVis = extras.getInt("nVis", Notification.VISIBILITY_PUBLIC);
                long notificationPostTime = extras.getLong("nWhen", -1);
                // Key and id were checked above. Package and post time are also required here,
                // otherwise nothing is posted, scheduled or logged.
                if (storableNotificationKey == null || notificationPackage == null
                        || notificationID == -1 || notificationPostTime == -1) {
                    return;
                }
                //Display the notification
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(notificationID,
                                SaveToBoomerangNotification.getRescheduleNotification(context,
                                        storableNotificationKey, notificationPackage, notificationTitle,
                                        publicTitle, notificationPostTime, notificationPriority,
                                        notificationVis,
                                        notificationID));
                //Set an alarm for the removal of the notification
                cal.add(Calendar.SECOND, PreferenceUtils.getSaveNotificationActiveTime(context));
                // The preference value is added in seconds, so a value of 30 expires the prompt 30
                // s after the push time held in cal.
                TimeUtils.setAlarm(
                        context,
                        generateExpireStbPendingIntent(context,
                                storableNotificationKey,
                                notificationID),
                        cal.getTimeInMillis());
                //Log operation
                SaveToBoomerangNotificationEvent operationEvent = new SaveToBoomerangNotificationEvent(bopType, storableNotificationKey, timestamp);
                BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(BOOMERANG_OP_ACTION_TYPE_STB)).write(String.valueOf(timestamp), operationEvent);
                // Push returns here, which skips the shared log and the temporary-store deletion
                // after the switch. The stored notification stays available for a later response.
                return;
            }
            case BOOMERANG_OP_STB_EXPIRE:
            case BOOMERANG_OP_STB_RESPONSE_DISMISS: {
                // Expire and dismiss do nothing in the switch. They only reach the shared log and
                // the removal of the temporary entry below.
                break;
            }
            case BOOMERANG_OP_STB_RESPONSE_SAVE:
            case BOOMERANG_OP_STB_RESPONSE_SAVE_AND_REMINDER: {
                // Saving copies the notification from tempNotificationStore to the boomerang'd
                // book under the same key, deletes the temporary copy and refreshes the persistent
                // notification. If the temporary entry is already gone, only the log is written.
                StorableNotification notification = BookRegistry.getBook("tempNotificationStore").read(storableNotificationKey, null);
                if (notification != null) {
                    //Write notification to permanent boomerang notification list
                    BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS).write(storableNotificationKey, notification);
                    BookRegistry.getBook("tempNotificationStore").delete(storableNotificationKey);
                    PersistentBoomerangNotification.show(context,
                            PersistentBoomerangNotification.getInstance(context));
                }
                //Log operation
                SaveToBoomerangNotificationEvent operationEvent = new SaveToBoomerangNotificationEvent(bopType, storableNotificationKey, timestamp);
                BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(BOOMERANG_OP_ACTION_TYPE_STB)).write(String.valueOf(timestamp), operationEvent);
                //If opening the app to reschedule the notification
                if (bopType == BOOMERANG_OP_STB_RESPONSE_SAVE_AND_REMINDER) {
                    // Save-and-reminder then opens ReminderActivity in a new task, passing the key
                    // as nKey.
                    Intent timeRequestIntent = new Intent(context, ReminderActivity.class).putExtra("nKey", storableNotificationKey).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(timeRequestIntent);
                }
                // Returning here keeps the save cases from being logged a second time after the
                // switch.
                return;
            }
            case BOOMERANG_OP_STB_RESPONSE_BLOCK: {
                // Block removes the app from the same whitelist book that isValidForBoomerang
                // reads, so its later notifications no longer qualify.
                Book whitelist = BookRegistry.getBook("seldera.cardiff.ac.uk.boomerang.applicationWhitelist");
                String[] packageNames = null;
                StorableNotification notification = BookRegistry.getBook("tempNotificationStore").read(storableNotificationKey, null);
                if (notification != null) {
                    String pk = notification.meta.pk;
                    //For the phone application, block all
                    if (Objects.equals(pk, "com.google.android.dialer") ||
                            Objects.equals(pk, "com.android.server.telecom") ||
                            Objects.equals(pk, "com.android.phone")) {
                        packageNames = new String[]{"com.google.android.dialer", "com.android.server.telecom", "com.android.phone"};
                        // Each delete is guarded by exist, so packages that are not whitelisted
                        // are skipped.
                        if (whitelist.exist("com.google.android.dialer")) {
                            whitelist.delete("com.google.android.dialer");
                        }
                        if (whitelist.exist("com.android.server.telecom")) {
                            whitelist.delete("com.android.server.telecom");
                        }
                        if (whitelist.exist("com.android.phone")) {
                            whitelist.delete("com.android.phone");
                        }
                    } else {
                        packageNames = new String[]{pk};
                        if (whitelist.exist(pk)) {
                            whitelist.delete(pk);
                        }
                    }
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    // The log entry's key uses a fresh time, while the event itself carries the
                    // entry timestamp and the removed package names.
                    BookRegistry.getBook(BoomerangConfig.getBookNameForLogging("app")).write(String.valueOf(currentTime), new BoomerangApplicationListEvent(
                            BoomerangApplicationListEvent.APP_LIST_EVENT_REMOVE, timestamp, packageNames));
                }
                // If the temporary entry was missing, the whitelist is left unchanged, but block
                // still reaches the shared log and deletion below.
                break;
            }
            // Unknown codes, including a missing one (-1), return without logging, although the
            // expire alarm and the prompt were already cancelled above.
            default:
                return;
        }
        //Log operation
        SaveToBoomerangNotificationEvent operationEvent = new SaveToBoomerangNotificationEvent(bopType, storableNotificationKey, timestamp);
        // Expire, dismiss and block end here: each is logged, then the temporary copy is deleted,
        // so a later save response finds nothing to move.
        BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(BOOMERANG_OP_ACTION_TYPE_STB)).write(String.valueOf(timestamp), operationEvent);
        //Remove from store of notifications
        BookRegistry.getBook("tempNotificationStore").delete(storableNotificationKey);
    }
}
