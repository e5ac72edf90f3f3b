/*
 * Drives the app's background receivers and services under Robolectric and checks what they leave
 * behind: started services, scheduled alarms, posted notifications and entries in BookRegistry
 * books. Each test starts from Host.start(), sends broadcasts or fires the PendingIntents the app
 * itself scheduled, and calls Host.idle(). It then reads the shadows and books. The helpers find
 * alarms by target receiver or by their bopType extra, and build the per-day book names that
 * system events are expected under.
 */
package seldera.cardiff.ac.uk.boomerang;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_notifications.EndOfDayNotificationEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_notifications.SaveToBoomerangNotificationEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.ReminderListEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context.KaeEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context.SystemEvent;
import seldera.cardiff.ac.uk.boomerang.backend.operations.BoomerangOperationService;
import seldera.cardiff.ac.uk.boomerang.backend.operations.SystemEventBroadcastReceiver;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.DataSortingAndUploadScheduler;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.morning_upload_operations.DataUploadCommandReceiver;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.morning_upload_operations.helper_utils.DataIo;
import seldera.cardiff.ac.uk.boomerang.backend.operations.keepalive.ServiceChecker;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.utils.KeepAliveUtils;
import seldera.cardiff.ac.uk.boomerang.utils.PermissionUtils;
import seldera.cardiff.ac.uk.boomerang.utils.TimeUtils;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background jobs, reached as Android reaches them: broadcasts to the manifest's receivers,
 * alarms, and the operations service's own receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private Context context;
    /**
     * Shadows of the real managers, so the tests can list scheduled alarms and look up posted
     * notifications by id.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        context = Host.start();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Every send in these tests is followed by Host.idle() before anything is read back; this
     * pairs the two for broadcasts.
     */
    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        Host.idle();
    }

    /**
     * Builds the book name where the tests expect one day's events of one code: the code, a dash
     * and the millis of today's midnight, so code 901 and a midnight of M gives "901-M".
     */
    private static String today(int event) {
        return event + "-" + TimeUtils.getMidnightCalendarForCurrentDay().getTimeInMillis();
    }

    /**
     * Returns the first alarm whose saved intent names the receiver's class explicitly, or null.
     * Implicit intents have no component and are skipped, and the tests read a null result as not
     * scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private ShadowAlarmManager.ScheduledAlarm reviewAlarm(int bopType) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The default of -1 means alarms without a bopType extra never match.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("bopType", -1) == bopType) return alarm;
        }
        return null;
    }

    @Test
    public void keepAliveStartsTheServiceOnlyWithConsentAndAccess() throws Exception {
        // Without consent or notification access, the keep-alive check must neither start the
        // service nor schedule itself again.
        ServiceChecker.generatePendingIntent(context).send();
        Host.idle();
        assertNull(shadowOf((Application) context).getNextStartedService());
        assertNull(alarmFor(ServiceChecker.class));

        PermissionUtils.saveConsent(context, true);
        Host.grantAccess(context);
        ServiceChecker.generatePendingIntent(context).send();
        Host.idle();
        assertEquals(BoomerangOperationService.class.getName(),
                shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        // 60 * 60 * 1000 is 3,600,000 ms, an hourly repeat.
        assertEquals(60 * 60 * 1000, alarmFor(ServiceChecker.class).interval);

        // Charging with data waiting brings the upload forward
        DataIo.writeDataFile(context, "1", "{}");
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // 30 * 60 * 1000 is 1,800,000 ms; the upload alarm must fall due before this point.
        long inHalfAnHour = System.currentTimeMillis() + 30 * 60 * 1000;
        assertTrue(alarmFor(DataUploadCommandReceiver.class).triggerAtTime < inHalfAnHour);
    }

    @Test
    public void systemEventsAreLoggedPerDay() throws Exception {
        // The preference is written before the service starts, and the test later expects a review
        // alarm with bopType 5.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("receiveEndOfDayReviewNotifications", true).commit();
        ServiceController<BoomerangOperationService> service =
                Robolectric.buildService(BoomerangOperationService.class).create().startCommand(0, 1);

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG));

        // Each code must have exactly one event in today's book for it, with ty equal to the code,
        // so no broadcast may be logged twice or under another code.
        for (int event : new int[]{900, 901, 902, 906, 907, 910, 914, 951}) {
            List<SystemEvent> logged = BookRegistry.getBook(today(event)).readAll(SystemEvent.class);
            assertEquals("event " + event, 1, logged.size());
            assertEquals(event, logged.get(0).ty);
        }
        assertTrue(BookRegistry.getBook(BoomerangConfig.getBookNameForLogging("otc")).count() > 0);
        assertNotNull(DataSortingAndUploadScheduler.getMidnightPendingIntent(context));
        assertNotNull(DataSortingAndUploadScheduler.getEarlyMorningPendingIntent(context));
        assertNotNull(reviewAlarm(5));

        // An action the receiver does not know must create no book at all, so the count of book
        // names stays the same.
        int books = BookRegistry.getBookNames().length;
        new SystemEventBroadcastReceiver().onReceive(context, new Intent("com.example.UNKNOWN"));
        assertEquals(books, BookRegistry.getBookNames().length);

        // The pause gives the stop event a later millisecond than the start, the same pacing
        // CaptureTest uses for answers.
        Thread.sleep(2);
        service.destroy();
        // After the service is destroyed, another screen-off broadcast must leave the count for
        // code 901 at one.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(1, BookRegistry.getBook(today(901)).count());
        List<Integer> keepAlive = new ArrayList<>();
        for (KaeEvent event : BookRegistry.getBook(KeepAliveUtils.getKeepAliveBookName()).<KaeEvent>readAll(KaeEvent.class)) {
            keepAlive.add(event.ty);
        }
        // The keep-alive book must hold exactly one start, then one stop, for the system-event
        // receiver.
        assertEquals(Arrays.asList(KeepAliveUtils.KEEP_ALIVE_EVENT_SYSTEM_EVENT_START,
                KeepAliveUtils.KEEP_ALIVE_EVENT_SYSTEM_EVENT_STOP), keepAlive);
    }

    /**
     * Stores a TimeReminder in the reminders book under key, with nk, tt and ts taken from the
     * arguments, so it can be read back by that key after boot.
     */
    private TimeReminder reminder(String key, int type, long time) {
        TimeReminder reminder = new TimeReminder();
        reminder.nk = key;
        reminder.tt = type;
        reminder.ts = time;
        BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).write(key, reminder);
        return reminder;
    }

    @Test
    public void bootRestoresTheApp() {
        // 24 * 60 * 60 * 1000 is 86,400,000 ms and the week 604,800,000 ms. Both are below
        // Integer.MAX_VALUE, so the int products do not overflow before they are added to the long
        // time.
        long yesterday = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
        long nextWeek = System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000;
        // Three cases: a later-today reminder already past, a WHEN_SET reminder in the past, and a
        // later-tomorrow reminder still ahead. Only the first is expected to move.
        reminder("passed", TimeReminder.WHEN_LATER_TODAY, yesterday);
        reminder("picked", TimeReminder.WHEN_SET, yesterday);
        reminder("later", TimeReminder.WHEN_LATER_TOMORROW, nextWeek);
        BookRegistry.getBook(BoomerangConfig.TEMP_NOTIFICATION_STORE).write("k", "v");
        BookRegistry.getBook(BoomerangConfig.TEMP_BIG_PICTURE_STORE).write("k", "v");

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(903, BookRegistry.getBook(today(903)).<SystemEvent>readAll(SystemEvent.class).get(0).ty);
        // 112 is the id CaptureTest reads the saved-count notification from, so boot must post it.
        assertNotNull(notifications.getNotification(112));
        assertEquals(0, BookRegistry.getBook(BoomerangConfig.TEMP_NOTIFICATION_STORE).count());
        assertEquals(0, BookRegistry.getBook(BoomerangConfig.TEMP_BIG_PICTURE_STORE).count());

        Book reminders = BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS);
        Calendar tomorrow = TimeUtils.getMidnightCalendarForCurrentDay();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        long moved = reminders.<TimeReminder>read("passed").ts;
        // The past later-today reminder is moved forward to no later than one hour (3,600,000 ms)
        // after tomorrow's midnight, while the other two keep their times.
        assertTrue(moved > yesterday && moved < tomorrow.getTimeInMillis() + 60 * 60 * 1000);
        assertEquals(yesterday, reminders.<TimeReminder>read("picked").ts);
        assertEquals(nextWeek, reminders.<TimeReminder>read("later").ts);
        assertEquals("boomerang.op.reminder",
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertEquals(4, BookRegistry.getBook(BoomerangConfig.getBookNameForLogging("rlist"))
                .<ReminderListEvent>readAll(ReminderListEvent.class).get(0).et);
    }

    /**
     * Collects the et value of every end-of-day review event, in the order readAll returns them.
     */
    private List<Integer> reviewLog() {
        List<Integer> types = new ArrayList<>();
        for (EndOfDayNotificationEvent event : BookRegistry.getBook(
                BoomerangConfig.getBookNameForLogging("boomerang.op.end_of_day_review"))
                .<EndOfDayNotificationEvent>readAll(EndOfDayNotificationEvent.class)) {
            types.add(event.et);
        }
        return types;
    }

    private Notification pushReview() throws Exception {
        // Paced like the other sends so each review is logged apart; returns the review
        // notification, id 7331, or null when none is shown.
        Thread.sleep(2);
        broadcast(new Intent("boomerang.op.end_of_day_review").putExtra("bopType", 5));
        return notifications.getNotification(7331);
    }

    @Test
    public void reviewIsAskedOnlyAfterASave() throws Exception {
        // With no save logged yet, the review is neither shown nor logged.
        assertNull(pushReview());
        assertEquals(0, reviewLog().size());

        BookRegistry.getBook(BoomerangConfig.getBookNameForLogging("boomerang.op.save_to_boomerang"))
                .write("1", new SaveToBoomerangNotificationEvent(2, "k", 1L));
        Notification review = pushReview();
        assertNotNull(reviewAlarm(6));
        Thread.sleep(2);
        // Tapping the review must cancel it and its bopType 6 alarm, and open BoomerangActivity.
        review.contentIntent.send();
        Host.idle();
        assertNull(notifications.getNotification(7331));
        assertNull(reviewAlarm(6));
        assertEquals(BoomerangActivity.class.getName(),
                shadowOf((Application) context).getNextStartedActivity().getComponent().getClassName());

        review = pushReview();
        Thread.sleep(2);
        // Swiping the review away must cancel the bopType 6 alarm as well.
        review.deleteIntent.send();
        Host.idle();
        assertNull(reviewAlarm(6));

        pushReview();
        Thread.sleep(2);
        // Firing the bopType 6 alarm itself must take the shown review down.
        reviewAlarm(6).operation.send();
        Host.idle();
        assertNull(notifications.getNotification(7331));
        // Each push logs 5, and the answer after it logs 7 for the tap, 8 for the swipe and 6 for
        // the alarm, giving 5, 7, 5, 8, 5, 6.
        assertEquals(Arrays.asList(5, 7, 5, 8, 5, 6), reviewLog());
    }
}
