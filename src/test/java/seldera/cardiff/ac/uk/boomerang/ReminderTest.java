/*
 * Tests the reminder flow end to end. A mail notification is posted through the listener service,
 * saved from its prompt and given a reminder in ReminderActivity. The scheduled alarm, the
 * reminder notification and its actions are then driven through Robolectric's shadow AlarmManager
 * and NotificationManager. setUp gives each test a fresh store, the installed mail app with its
 * whitelist entry, and the shadows every test reads. Alarms never fire by time: a test sends the
 * alarm's PendingIntent and idles the main looper, so each step's result is checked right after
 * it. The last test checks how the three expanded styles are stored and then drawn in the saved
 * list.
 */
package seldera.cardiff.ac.uk.boomerang;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotificationContent.BigPictureNotificationContent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotificationContent.BigTextStyleNotificationContent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotificationContent.InboxStyleNotificationContent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;
import seldera.cardiff.ac.uk.boomerang.backend.operations.BoomerangNotificationListener;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.reminders.ReminderActivity;
import seldera.cardiff.ac.uk.boomerang.utils.TimeUtils;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reminders on saved notifications, and the saved notification styles.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private Context context;
    private BoomerangNotificationListener listener;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;
    /**
     * Each save uses the current value and then increments it, so posts within one test never
     * share a post time.
     */
    private long postTime = 2_000_000L;

    @Before
    public void setUp() throws Exception {
        context = Host.start();
        Host.install(context, CaptureTest.MAIL, "Mail", Intent.CATEGORY_LAUNCHER);
        // Marks the mail package true in the whitelist book before any post, the state every
        // save() call relies on.
        BookRegistry.getBook(CaptureTest.WHITELIST).write(CaptureTest.MAIL, true);
        listener = Robolectric.buildService(BoomerangNotificationListener.class).create().get();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Posts the notification and answers SAVE on its prompt. */
    private String save(Notification notification) throws Exception {
        // The prompt is looked up by the id key.hashCode(), and its first action is the SAVE
        // answer. Idling lets the save's main-looper work finish before the key is returned.
        String key = CaptureTest.post(listener, CaptureTest.MAIL, notification, postTime++);
        notifications.getNotification(key.hashCode()).actions[0].actionIntent.send();
        Host.idle();
        return key;
    }

    /**
     * The key travels in the nKey extra; withoutAKeyNothingIsSaved passes null here.
     */
    private ReminderActivity open(String key) {
        return Robolectric.buildActivity(ReminderActivity.class, new Intent().putExtra("nKey", key)).setup().get();
    }

    /**
     * Finds the reminder by its title, which contains the installed label "Mail". It returns null
     * when no such notification is posted, which tests use to check that the reminder was
     * cancelled.
     */
    private Notification reminderNotification() {
        for (Notification n : notifications.getAllNotifications()) {
            if ("Reminder for Mail notification".equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    @Test
    public void reminderIsSetShownAndAnswered() throws Exception {
        String key = save(CaptureTest.mail(context).build());
        ReminderActivity activity = open(key);
        // Choosing tomorrow and saving should store a reminder with tt WHEN_LATER_TOMORROW and
        // schedule one alarm at exactly its ts.
        activity.findViewById(R.id.reminder_date_tomorrow).performClick();
        activity.findViewById(R.id.reminder_date_save).performClick();

        TimeReminder reminder = BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).read(key);
        assertEquals(TimeReminder.WHEN_LATER_TOMORROW, reminder.tt);
        // This is only a lower bound, so any time of day tomorrow passes. For example, run at
        // 15:00 on the 10th, the bound is 00:00 on the 11th.
        Calendar tomorrow = TimeUtils.getMidnightCalendarForCurrentDay();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertTrue(reminder.ts >= tomorrow.getTimeInMillis());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(reminder.ts, alarm.triggerAtTime);

        // Sending the alarm's PendingIntent stands in for the alarm going off.
        alarm.operation.send();
        Host.idle();
        Notification shown = reminderNotification();
        // The reminder's big text joins the saved title and text with a newline.
        assertEquals("Lunch?\nAre you free at noon?", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Remind me later: a new time today, with its own alarm
        shown.actions[0].actionIntent.send();
        Host.idle();
        TimeReminder later = BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).read(key);
        // Later today must fall before tomorrow's midnight, and the reminder notification must be
        // cancelled. The replacement alarm must match the newly stored ts.
        assertTrue(later.ts < tomorrow.getTimeInMillis());
        assertNull(reminderNotification());
        ShadowAlarmManager.ScheduledAlarm again = alarms.getNextScheduledAlarm();
        assertEquals(later.ts, again.triggerAtTime);

        // Opening the reminder ends it and opens Boomerang
        again.operation.send();
        Host.idle();
        // Tapping the reminder's content removes it from the reminders book and starts
        // BoomerangActivity, as seen through the next started activity on the application shadow.
        reminderNotification().contentIntent.send();
        Host.idle();
        assertFalse(BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).exist(key));
        assertEquals(BoomerangActivity.class.getName(),
                shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dismissEndsTheReminder() throws Exception {
        String key = save(CaptureTest.mail(context).build());
        ReminderActivity activity = open(key);
        // Saving without choosing a date stores tt WHEN_LATER_TODAY.
        activity.findViewById(R.id.reminder_date_save).performClick();
        assertEquals(TimeReminder.WHEN_LATER_TODAY, BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).<TimeReminder>read(key).tt);

        alarms.getNextScheduledAlarm().operation.send();
        Host.idle();
        // The delete intent fires when the user swipes the reminder away; it must end the reminder
        // just as opening it does.
        reminderNotification().deleteIntent.send();
        Host.idle();
        assertFalse(BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).exist(key));
    }

    @Test
    public void pickedDateAndTimeAreKept() throws Exception {
        String key = save(CaptureTest.mail(context).build());
        ReminderActivity activity = open(key);
        // The set button opens a DatePickerDialog, and confirming it opens a TimePickerDialog.
        // Each is fetched as the latest dialog shown.
        activity.findViewById(R.id.reminder_date_set).performClick();
        // Three days ahead of now in the default time zone; only the year, month and day go to the
        // picker.
        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.DAY_OF_YEAR, 3);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(17, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        activity.findViewById(R.id.reminder_date_save).performClick();

        // The expected value is the picked day at 17:45:00.000, so the stored ts must not carry
        // the seconds and milliseconds of now. For example, the 13th at 09:12:37.481 becomes the
        // 13th at 17:45:00.000.
        picked.set(Calendar.HOUR_OF_DAY, 17);
        picked.set(Calendar.MINUTE, 45);
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        TimeReminder reminder = BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).read(key);
        assertEquals(TimeReminder.WHEN_SET, reminder.tt);
        assertEquals(picked.getTimeInMillis(), reminder.ts);
        assertEquals(picked.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void savingAgainLaterReplacesTheAlarm() throws Exception {
        String key = save(CaptureTest.mail(context).build());
        open(key).findViewById(R.id.reminder_date_save).performClick();
        // Sleeps until 5 ms past the next whole second, so the second save falls in a later
        // wall-clock second than the first. For example, at 300 ms past a second it sleeps 1005 -
        // 300 = 705 ms.
        Thread.sleep(1005 - System.currentTimeMillis() % 1000);
        ReminderActivity again = open(key);
        again.findViewById(R.id.reminder_date_tomorrow).performClick();
        again.findViewById(R.id.reminder_date_save).performClick();

        // Counts only alarms whose saved intent carries the reminder action, so other alarms do
        // not affect the result. After the replacement exactly one must remain.
        int reminderAlarms = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("boomerang.op.reminder".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) reminderAlarms++;
        }
        assertEquals(1, reminderAlarms);
        assertEquals(BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).<TimeReminder>read(key).ts,
                alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void withoutAKeyNothingIsSaved() {
        ReminderActivity activity = open(null);
        activity.findViewById(R.id.reminder_date_save).performClick();

        // With no key nothing is written and no alarm is set, and the activity finishes itself on
        // save.
        assertEquals(0, BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).count());
        assertNull(alarms.getNextScheduledAlarm());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stylesAreKeptAndListedInTheirStyle() throws Exception {
        // A 4 by 4 bitmap is enough to check that a picture survives storage.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        String bigText = save(CaptureTest.mail(context)
                .setStyle(new Notification.BigTextStyle().bigText("The whole message").setSummaryText("work")).build());
        String inbox = save(CaptureTest.mail(context)
                .setStyle(new Notification.InboxStyle().addLine("first").addLine("second")).build());
        String bigPicture = save(CaptureTest.mail(context)
                .setStyle(new Notification.BigPictureStyle().bigPicture(picture)).build());

        Book saved = BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS);
        // Each saved style must come back with its own st value and content class, holding the
        // values passed to its builder above.
        StorableNotification text = saved.read(bigText);
        assertEquals(1, text.meta.st);
        assertEquals("The whole message", ((BigTextStyleNotificationContent) text.content).txb.toString());
        assertEquals("work", ((BigTextStyleNotificationContent) text.content).m);
        StorableNotification lines = saved.read(inbox);
        assertEquals(3, lines.meta.st);
        assertEquals("second", ((InboxStyleNotificationContent) lines.content).t[1].toString());
        StorableNotification image = saved.read(bigPicture);
        assertEquals(2, image.meta.st);
        assertNotNull(((BigPictureNotificationContent) image.content).pic);

        // The list screen is opened only after setup is marked finished and access is granted.
        Host.finishSetup(context);
        Host.grantAccess(context);
        BoomerangActivity main = Robolectric.buildActivity(BoomerangActivity.class).setup().get();
        main.currentFragmentToShow = R.id.navigation_drawer_item_boomerang;
        main.showFragment();
        Host.idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // measure(0, 0) passes an UNSPECIFIED spec of size 0 on both axes. The 4000-pixel layout
        // that follows is tall enough for all three rows to get child views, so getChildAt reaches
        // every card.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        assertEquals(3, list.getAdapter().getItemCount());
        // Newest first: the picture, the inbox, the big text
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.notification_big_picture).getVisibility());
        // The inbox body gets one TextView per line, two here, in the order they were added.
        LinearLayout inboxBody = list.getChildAt(1).findViewById(R.id.notification_body);
        assertEquals(2, inboxBody.getChildCount());
        assertEquals("second", ((TextView) inboxBody.getChildAt(1)).getText().toString());
        LinearLayout textBody = list.getChildAt(2).findViewById(R.id.notification_body);
        // The big-text card shows the full text in its body and the summary text in its footer.
        assertEquals("The whole message", ((TextView) textBody.getChildAt(0)).getText().toString());
        assertEquals("work", ((TextView) list.getChildAt(2).findViewById(R.id.notification_footer_text)).getText().toString());
    }
}
