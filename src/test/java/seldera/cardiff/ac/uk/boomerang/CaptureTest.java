/*
 * Follows a notification through the app under Robolectric. It is posted to
 * BoomerangNotificationListener as the system would post it, the app shows a save prompt for
 * whitelisted apps, and the prompt's actions, delete intent and expiry alarm are fired as the user
 * or Android would fire them. Each test then checks the prompt, the temporary and saved
 * notification books, the whitelist and the et values logged for each answer. Some helpers are
 * static and package-visible, so they need no test instance.
 */
package seldera.cardiff.ac.uk.boomerang;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.NotificationListenerService.Ranking;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotificationMeta;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.NotificationEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_notifications.SaveToBoomerangNotificationEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context.KaeEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.notifications.FilterHintEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.notifications.NotificationRankingState;
import seldera.cardiff.ac.uk.boomerang.backend.operations.BoomerangNotificationListener;
import seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types.SaveToBoomerangNotification;
import seldera.cardiff.ac.uk.boomerang.frontend.main.reminders.ReminderActivity;
import seldera.cardiff.ac.uk.boomerang.utils.KeepAliveUtils;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From a posted notification to the save prompt and its answers, as the manifest joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    static final String MAIL = "com.example.mail";
    /**
     * Book whose entries, keyed by package name, decide which apps get a save prompt; setUp puts
     * MAIL in it.
     */
    static final String WHITELIST = "seldera.cardiff.ac.uk.boomerang.applicationWhitelist";

    private Context context;
    private BoomerangNotificationListener listener;
    private ShadowNotificationManager notifications;
    /**
     * Raised after every post so no two posted notifications share a post time; the listener test
     * also takes the next value by hand.
     */
    private long postTime = 1_000_000L;

    @Before
    public void setUp() throws Exception {
        context = Host.start();
        // Installs MAIL with the label "Mail", which the prompt title and the saved-count lines
        // show.
        Host.install(context, MAIL, "Mail", Intent.CATEGORY_LAUNCHER);
        BookRegistry.getBook(WHITELIST).write(MAIL, true);
        listener = Robolectric.buildService(BoomerangNotificationListener.class).create().get();
        // The listener is connected before any notification is posted to it, as on a device.
        listener.onListenerConnected();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static Notification.Builder mail(Context context) {
        return new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("Lunch?")
                .setContentText("Are you free at noon?");
    }

    /** Posts a notification to the listener as the system would, and returns its key. */
    static String post(BoomerangNotificationListener listener, String pkg, Notification notification, long postTime) {
        // Id 7, no tag, uid and pid 0, the current user and no group override; only the package,
        // notification and post time change between posts.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 7, null, 0, 0, notification,
                Process.myUserHandle(), null, postTime);
        // Registered as active as well as delivered, so it is among the listener's active
        // notifications.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn, new RankingMap(new Ranking[0]));
        Host.idle();
        // Returns the key the app derives from the notification; the prompt, the temporary store
        // and the saved book are all looked up under it.
        return BoomerangConfig.getKeyForBoomerangdNotification(sbn);
    }

    private String post(String pkg, Notification notification) {
        return post(listener, pkg, notification, postTime++);
    }

    private Notification prompt(String key) {
        // The prompt's notification id is its key's hashCode, the same id passed as the last
        // argument when the tests build a prompt directly.
        return notifications.getNotification(key.hashCode());
    }

    /**
     * Lists the et values logged for one action name, in the order readAll returns them.
     */
    static List<Integer> logged(String action) {
        Book book = BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(action));
        List<Integer> types = new ArrayList<>();
        for (SaveToBoomerangNotificationEvent event : book.<SaveToBoomerangNotificationEvent>readAll(SaveToBoomerangNotificationEvent.class)) {
            types.add(event.et);
        }
        return types;
    }

    /** Answers as the user would, a moment after the prompt, so that each answer is logged apart. */
    private static void send(android.app.PendingIntent intent) throws Exception {
        Thread.sleep(2);
        intent.send();
        Host.idle();
        Thread.sleep(2);
    }

    @Test
    public void whitelistedNotificationIsOfferedForSaving() {
        String key = post(MAIL, mail(context).build());

        Notification prompt = prompt(key);
        // The title takes the app's label, and the big text takes the original notification's
        // title.
        assertEquals("Save notification from Mail?", prompt.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lunch?", prompt.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Only two actions here, because BLOCK is added as a third only when
        // allowBlockFromNotification is set, as in the block test.
        assertEquals(2, prompt.actions.length);
        assertEquals("SAVE", prompt.actions[0].title.toString());
        assertEquals("SAVE + REMINDER", prompt.actions[1].title.toString());
        // The posted notification waits in the temporary store until the prompt is answered, and
        // the offer itself is logged as 0.
        assertTrue(BookRegistry.getBook(BoomerangConfig.TEMP_NOTIFICATION_STORE).exist(key));
        assertTrue(logged("boomerang.op.save_to_boomerang").contains(0));
    }

    @Test
    public void otherNotificationsAreNotOffered() {
        // Even with the app's own package whitelisted, its own prompts must not be offered again,
        // and a non-whitelisted package gets nothing.
        BookRegistry.getBook(WHITELIST).write(context.getPackageName(), true);
        post("com.example.chat", mail(context).build());
        post(context.getPackageName(), SaveToBoomerangNotification.getRescheduleNotification(
                context, "k", MAIL, "Lunch?", null, 1L, 0, Notification.VISIBILITY_PUBLIC, 5));

        // No notification at all may be shown, and nothing may be kept in the temporary store.
        assertEquals(0, notifications.size());
        assertEquals(0, BookRegistry.getBook(BoomerangConfig.TEMP_NOTIFICATION_STORE).count());
    }

    @Test
    public void promptsBuiltInARowKeepTheirOwnAnswers() {
        // Android matches PendingIntents by request code and by their intent without extras. This
        // checks that twenty prompts built back to back each keep their own nKey on SAVE, SAVE +
        // REMINDER and the delete intent.
        Notification[] prompts = new Notification[20];
        for (int n = 0; n < prompts.length; n++) {
            prompts[n] = SaveToBoomerangNotification.getRescheduleNotification(context, MAIL + "-" + n, MAIL,
                    "Lunch?", null, 1L, 0, Notification.VISIBILITY_PUBLIC, (MAIL + "-" + n).hashCode());
        }
        for (int n = 0; n < prompts.length; n++) {
            for (PendingIntent answer : new PendingIntent[]{
                    prompts[n].actions[0].actionIntent, prompts[n].actions[1].actionIntent, prompts[n].deleteIntent}) {
                assertEquals(MAIL + "-" + n, shadowOf(answer).getSavedIntent().getStringExtra("nKey"));
            }
        }
    }

    @Test
    public void metaCountsCompactActionsAndNeedsNoPublicVersion() {
        // Two actions, both marked for the compact media view. The stored meta's nc must be 2, and
        // na must be 2 when the meta is built straight from a StatusBarNotification with no public
        // version and true as second argument.
        Notification.Action play = new Notification.Action.Builder((android.graphics.drawable.Icon) null, "Play", null).build();
        Notification media = mail(context).addAction(play).addAction(play)
                .setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1)).build();
        String key = post(MAIL, media);
        StorableNotification stored = BookRegistry.getBook(BoomerangConfig.TEMP_NOTIFICATION_STORE).read(key);
        assertEquals(2, stored.meta.nc);

        StatusBarNotification sbn = new StatusBarNotification(MAIL, MAIL, 7, null, 0, 0, media,
                Process.myUserHandle(), null, 1L);
        assertEquals(2, new StorableNotificationMeta(sbn, true).na);
    }

    @Test
    public void saveKeepsTheNotificationAndCountsIt() throws Exception {
        String key = post(MAIL, mail(context).build());
        send(prompt(key).actions[0].actionIntent);

        // Saving must cancel the prompt and move the key from the temporary store to the saved
        // book.
        assertNull(prompt(key));
        assertTrue(BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS).exist(key));
        assertFalse(BookRegistry.getBook(BoomerangConfig.TEMP_NOTIFICATION_STORE).exist(key));
        // The persistent notification, id 112, shows the total and one line per app.
        Notification persistent = notifications.getNotification(112);
        assertEquals("1 notification saved", persistent.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("1 notification from Mail",
                persistent.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        assertTrue(logged("boomerang.op.save_to_boomerang").contains(2));
    }

    @Test
    public void saveAndReminderOpensTheReminderScreen() throws Exception {
        String key = post(MAIL, mail(context).build());
        send(prompt(key).actions[1].actionIntent);

        assertTrue(BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS).exist(key));
        // SAVE + REMINDER also saves, then opens ReminderActivity with the key as nKey.
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(key, started.getStringExtra("nKey"));
        assertTrue(logged("boomerang.op.save_to_boomerang").contains(3));
    }

    @Test
    public void dismissAndExpiryDropIt() throws Exception {
        String dismissed = post(MAIL, mail(context).build());
        // The first prompt is dismissed through its delete intent; the second is left to expire.
        send(prompt(dismissed).deleteIntent);
        String expired = post(MAIL, mail(context).build());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Takes the last alarm in the list as the second prompt's expiry; it must fall due within
        // 10,000 ms of now.
        ShadowAlarmManager.ScheduledAlarm expiry = alarms.getScheduledAlarms().get(alarms.getScheduledAlarms().size() - 1);
        assertTrue(expiry.triggerAtTime - System.currentTimeMillis() <= 10_000);
        send(expiry.operation);

        assertNull(prompt(expired));
        // Neither way saves anything, and both drop the temporary entry; the two answers log 4 and
        // 1 between them.
        assertEquals(0, BookRegistry.getBook(BoomerangConfig.TEMP_NOTIFICATION_STORE).count());
        assertEquals(0, BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS).count());
        assertTrue(logged("boomerang.op.save_to_boomerang").containsAll(Arrays.asList(4, 1)));
    }

    @Test
    public void blockIsOfferedWhenAllowedAndUnlistsTheApp() throws Exception {
        // Set in the "preferences" book before posting, so the prompt carries BLOCK as its third
        // action.
        BookRegistry.getBook("preferences").write("allowBlockFromNotification", true);
        String key = post(MAIL, mail(context).build());
        Notification prompt = prompt(key);
        assertEquals("BLOCK", prompt.actions[2].title.toString());
        send(prompt.actions[2].actionIntent);

        // Blocking removes MAIL from the whitelist and also drops the first prompt's temporary
        // entry, since the count is 0 after a fresh post from Mail.
        assertFalse(BookRegistry.getBook(WHITELIST).exist(MAIL));
        assertTrue(logged("boomerang.op.save_to_boomerang").contains(105));
        post(MAIL, mail(context).build());
        assertEquals(0, BookRegistry.getBook(BoomerangConfig.TEMP_NOTIFICATION_STORE).count());
    }

    private static <T> List<T> read(String book, Class<T> type) {
        return BookRegistry.getBook(book).readAll(type);
    }

    @Test
    public void listenerLogsWhatItSees() throws Exception {
        Notification notification = mail(context).build();
        post("com.example.chat", notification);
        Thread.sleep(2);
        // The same package, id and notification, sent straight to the listener with a new post
        // time, must be logged as an update.
        StatusBarNotification update = new StatusBarNotification("com.example.chat", "com.example.chat", 7, null,
                0, 0, notification, Process.myUserHandle(), null, postTime++);
        listener.onNotificationPosted(update, new RankingMap(new Ranking[0]));
        Thread.sleep(2);
        listener.onNotificationRemoved(update, new RankingMap(new Ranking[0]));
        List<NotificationEvent.EventType> types = new ArrayList<>();
        // Every post, update and removal goes to the metadata book whatever the whitelist says,
        // since com.example.chat is never whitelisted.
        for (NotificationEvent event : read(BoomerangConfig.getBookNameForNotificationMetaData(), NotificationEvent.class)) {
            types.add(event.ty);
            assertEquals("com.example.chat", event.en.meta.pk);
        }
        assertEquals(Arrays.asList(NotificationEvent.EventType.POSTED, NotificationEvent.EventType.UPDATE,
                NotificationEvent.EventType.REMOVED), types);

        // An empty ranking update logs one ranking state under "rup", and a filter change logs its
        // new value under "fhc".
        listener.onNotificationRankingUpdate(new RankingMap(new Ranking[0]));
        listener.onInterruptionFilterChanged(NotificationListenerService.INTERRUPTION_FILTER_PRIORITY);
        assertEquals(1, read(BoomerangConfig.getBookNameForLogging("rup"), NotificationRankingState.class).size());
        assertEquals(NotificationListenerService.INTERRUPTION_FILTER_PRIORITY,
                read(BoomerangConfig.getBookNameForLogging("fhc"), FilterHintEvent.class).get(0).vl);

        // The snapshot broadcast writes an array of StorableNotification as one entry, and the
        // first element is the chat notification posted above.
        context.sendBroadcast(new Intent("boomerang.op.snapshot"));
        Host.idle();
        StorableNotification[] snapshot = (StorableNotification[]) read(
                BoomerangConfig.getBookNameForLogging("boomerang.op.snapshot"), Object.class).get(0);
        assertEquals("com.example.chat", snapshot[0].meta.pk);

        // Paced like the answers so the stop is logged apart from the start.
        Thread.sleep(2);
        listener.onListenerDisconnected();
        List<Integer> keepAlive = new ArrayList<>();
        // Exactly one start, then one stop, for the listener, with nothing between.
        for (KaeEvent event : read(KeepAliveUtils.getKeepAliveBookName(), KaeEvent.class)) keepAlive.add(event.ty);
        assertEquals(Arrays.asList(KeepAliveUtils.KEEP_ALIVE_EVENT_LISTENER_EVENT_START,
                KeepAliveUtils.KEEP_ALIVE_EVENT_LISTENER_EVENT_STOP), keepAlive);
    }
}
