/*
 * Handles broadcasts for Boomerang's own operations and for device boot. Each call first makes
 * sure BookRegistry is initialized, then stores a one-time notification context in the "otc"
 * logging book, keyed by the current time in milliseconds. Save, end-of-day review and reminder
 * actions pass their extras to BoomerangOperationServiceHelpers. On boot the receiver logs a boot
 * event, shows the persistent notification, empties the temporary stores and moves overdue
 * reminders forward; the wakeful intent is completed once the switch finishes.
 */
package seldera.cardiff.ac.uk.boomerang.backend.operations;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.ReminderListEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context.OneTimeNotificationContext;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context.SystemEvent;
import seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types.PersistentBoomerangNotification;
import seldera.cardiff.ac.uk.boomerang.frontend.main.reminders.ReminderActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.reminders.ReminderHelpers;
import seldera.cardiff.ac.uk.boomerang.utils.TimeUtils;

import java.util.Calendar;
import java.util.List;

/**
 * This class will receive intents for internal boomerang operations
 */
public class BoomerangTaskReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.printLine("@InternalBoomerangOpsCommandReceiver");

        // Every book access below needs the registry, so it is initialized with this context when
        // nothing earlier has done so.
        if (!BookRegistry.isInitialized()) BookRegistry.init(context);
        
        BookRegistry.getBook(BoomerangConfig.getBookNameForLogging("otc"))
                .write(String.valueOf(Calendar.getInstance().getTimeInMillis()),
                        OneTimeNotificationContext.generate(context));

        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        // An action that matches no case does no work here beyond the context logging above.
        switch (action){
            case "boomerang.op.save_to_boomerang": BoomerangOperationServiceHelpers.
                    handleSaveToBoomerangEvent(context, extras); break;
            case "boomerang.op.end_of_day_review": BoomerangOperationServiceHelpers.
                    handleEndOfDayReviewEvent(context, extras); break;
            case "boomerang.op.reminder": BoomerangOperationServiceHelpers.
                    handleReminderEvent(context, extras);
                break;
            case "android.intent.action.BOOT_COMPLETED":

                /*** LOG ***/
                long now = Calendar.getInstance().getTimeInMillis();
                // The book name is the event code, a dash and the TimeUtils midnight value in
                // milliseconds, for example "903-1700000000000", so boot events are grouped per
                // day under the same naming that SystemEventBroadcastReceiver uses.
                String name = String.valueOf(SystemEventBroadcastReceiver.EVENT_BOOT) + "-" +
                        String.valueOf(TimeUtils.getMidnightCalendarForCurrentDay().getTimeInMillis());

                SystemEvent e = new SystemEvent(SystemEventBroadcastReceiver.EVENT_BOOT, now);
                Book b = BookRegistry.getBook(name);
                b.write(String.valueOf(now), e);

                // Set up the persistent notification
                PersistentBoomerangNotification.show(context,
                        PersistentBoomerangNotification.getInstance(context));

                // Clear the temporary notification and picture stores
                try {
                    // Each store is emptied inside its own try, so a failure in one is ignored and
                    // does not stop the other store or the reminder pass.
                    Book tempNotifications = BookRegistry.getBook("tempNotificationStore");
                    for (String key : tempNotifications.getKeys()) tempNotifications.delete(key);
                } catch (Exception e1) { }

                try {
                    Book tempBigPictures = BookRegistry.getBook("tempBigPictureStore");
                    for (String key : tempBigPictures.getKeys()) tempBigPictures.delete(key);
                } catch (Exception e1) { }

                // Reschedule reminders whose time has already passed
                {
                    Calendar nowCalendar = Calendar.getInstance();
                    List<TimeReminder> reminders = BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS)
                            .readAll(TimeReminder.class);
                    Calendar reminderCal = Calendar.getInstance();

                    for (TimeReminder reminder : reminders) {
                        reminderCal.setTimeInMillis(reminder.ts);
                        // Only reminders whose time is strictly earlier than nowCalendar are
                        // changed; future reminders are neither rewritten nor set again here.
                        if (reminderCal.before(nowCalendar)) {
                            // When tt is WHEN_SET, ts keeps its past value. The reminder is still
                            // written back and set again.
                            if (reminder.tt != TimeReminder.WHEN_SET) {
                                // For other trigger types, the old timestamp is replaced by a
                                // random time today before the reminder is saved.
                                reminder.ts = ReminderHelpers
                                        .generateRandomTimeForToday()
                                        .getTimeInMillis();
                            }

                            // The reminder overwrites its stored copy under nk before setReminder
                            // registers it. The log entry that follows is keyed by the boot
                            // timestamp now plus nk, so reminders moved in the same boot get
                            // distinct keys.
                            BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).write(
                                    reminder.nk, reminder
                            );

                            // Set the next reminder
                            ReminderActivity.setReminder(context, reminder, reminder.nk);

                            /*** LOG ***/
                            BookRegistry.getBook(BoomerangConfig.getBookNameForLogging("rlist"))
                                    .write(now + "-" + reminder.nk, new ReminderListEvent(
                                            ReminderListEvent.REMINDER_RESCHEDULED_ON_BOOT, now, reminder));
                        }
                    }
                }

                break;
        }

        // Finish the intent
        completeWakefulIntent(intent);
    }
}
