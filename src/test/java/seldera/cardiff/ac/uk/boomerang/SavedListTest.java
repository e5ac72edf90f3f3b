/*
 * Tests the saved-notification list by writing StorableNotification entries straight into the
 * store, opening BoomerangActivity on the wanted screen and reading the RecyclerView rows. save()
 * builds a StatusBarNotification with a chosen package and post time. open() marks setup finished
 * and grants access before building the activity. laidOut() idles and lays the window out tall
 * enough for every row to exist as a child view. touch() sends real down and up events, so taps
 * and long presses go through the list's own handling, while swipes call the ItemTouchHelper
 * callback directly through callback().
 */
package seldera.cardiff.ac.uk.boomerang;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotificationContent.BigTextStyleNotificationContent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.NotificationListEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.ReminderListEvent;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.BoomerangFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists.NotificationAdapter;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list of saved notifications, on the main screen and in full.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedListTest {

    private Context context;
    /**
     * Fetched after Host.start(), so it comes from this test's freshly reset registry.
     */
    private Book saved;
    private BoomerangActivity activity;

    @Before
    public void setUp() throws Exception {
        context = Host.start();
        Host.install(context, "com.example.mail", "Mail", Intent.CATEGORY_LAUNCHER);
        Host.install(context, "com.example.chat", "Chat", Intent.CATEGORY_LAUNCHER);
        saved = BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS);
    }

    /**
     * Writes the entry directly instead of posting it, so no listener, prompt or whitelist is
     * involved. The post time decides the newest-first order the tests expect by default.
     */
    private String save(String pkg, long postTime, String title) {
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setContentTitle(title).setContentText("text").build();
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, postTime);
        String key = BoomerangConfig.getKeyForBoomerangdNotification(sbn);
        saved.write(key, StorableNotification.from(sbn, false));
        return key;
    }

    private RecyclerView open(int screen) {
        Host.finishSetup(context);
        Host.grantAccess(context);
        activity = Robolectric.buildActivity(BoomerangActivity.class).setup().get();
        // Screen 0 keeps the fragment the activity shows first.
        if (screen != 0) {
            activity.currentFragmentToShow = screen;
            activity.showFragment();
        }
        return laidOut();
    }

    /**
     * RecyclerView creates child views only for rows inside its bounds. The decor is therefore
     * laid out 4000 pixels tall, which makes every row in these tests reachable by getChildAt.
     * Call this again after any change that rebinds rows.
     */
    private RecyclerView laidOut() {
        Host.idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
        return activity.findViewById(R.id.recycler_view);
    }

    /**
     * Reads titles in child order. A row without a content title view is recorded as "show all",
     * the link row that ends the main screen's short list.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.notification_content_title);
            titles.add(title == null ? "show all" : title.getText().toString());
        }
        return titles;
    }

    /**
     * Sends a down and an up at the card's centre. A holdMillis of 0 gives a tap; a positive value
     * advances the paused main looper between the two events, so long-press callbacks run, as with
     * 700 below.
     */
    private static void touch(RecyclerView list, int row, long holdMillis) {
        View card = list.getChildAt(row);
        float x = card.getLeft() + card.getWidth() / 2f;
        float y = card.getTop() + card.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0) shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Idling after the up lets click handlers posted to the main looper run before the caller
        // checks results.
        Host.idle();
    }

    private void undo() {
        // Advances the clock one second so the snackbar is showing before its UNDO action is
        // looked up and clicked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView action = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("UNDO", action.getText().toString());
        action.performClick();
        Host.idle();
    }

    @Test
    public void mainScreenShowsFiveAndLinksToTheFullList() throws Exception {
        // With post times 1 to 6, the main screen shows the five newest followed by the show-all
        // row. That row's movement flags are 0, so it can be neither swiped nor dragged.
        for (int i = 1; i <= 6; i++) save("com.example.mail", i, "mail " + i);
        RecyclerView list = open(0);
        assertEquals(Arrays.asList("mail 6", "mail 5", "mail 4", "mail 3", "mail 2", "show all"), titles(list));
        assertEquals(0, ((ItemTouchHelper.Callback) callback(list)).getMovementFlags(list, list.getChildViewHolder(list.getChildAt(5))));

        // Tapping row 5, the show-all row, replaces the content with BoomerangFragment listing all
        // six.
        touch(list, 5, 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof BoomerangFragment);
        assertEquals(6, titles(laidOut()).size());
    }

    @Test
    public void sortMenuOrdersTheCards() {
        save("com.example.mail", 1, "older mail");
        save("com.example.chat", 2, "chat");
        save("com.example.mail", 3, "newer mail");
        // An entry that is not a StorableNotification must be skipped, leaving three rows.
        saved.write("unreadable", "not a notification");
        open(R.id.navigation_drawer_item_boomerang);
        assertEquals(Arrays.asList("newer mail", "chat", "older mail"), titles(laidOut()));

        // The recent sort is expected to give chat, older mail, newer mail; choosing the timestamp
        // sort restores newest first.
        shadowOf(activity).clickMenuItem(R.id.menu_boomerangd_sortByRecent);
        assertEquals(Arrays.asList("chat", "older mail", "newer mail"), titles(laidOut()));
        shadowOf(activity).clickMenuItem(R.id.menu_boomerangd_sortByTimestamp);
        assertEquals(Arrays.asList("newer mail", "chat", "older mail"), titles(laidOut()));
    }

    @Test
    public void tapOpensTheNotificationsApp() {
        save("com.example.mail", 1, "mail");
        // Newest first, the rows are the telecom entry, mail, then the uninstalled package. The
        // telecom row must open the dialler, the mail row must start an activity in its own
        // package, and the uninstalled row must start nothing.
        save("com.android.server.telecom", 2, "missed call");
        save("com.example.uninstalled", 0, "gone");
        RecyclerView list = open(R.id.navigation_drawer_item_boomerang);

        touch(list, 0, 0);
        assertEquals(Intent.ACTION_DIAL, shadowOf((Application) context).getNextStartedActivity().getAction());
        touch(list, 1, 0);
        assertEquals("com.example.mail", shadowOf((Application) context).getNextStartedActivity().getPackage());
        touch(list, 2, 0);
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

    @Test
    public void longPressManagesTheReminder() {
        String key = save("com.example.mail", 1, "mail");
        TimeReminder reminder = new TimeReminder();
        reminder.nk = key;
        // A reminder one minute ahead, written straight into the reminders book, makes the card
        // show its reminder flag.
        reminder.ts = System.currentTimeMillis() + 60_000;
        BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).write(key, reminder);
        RecyclerView list = open(R.id.navigation_drawer_item_boomerang);
        View card = list.getChildAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.reminder_set_flag).getVisibility());

        // A 700 ms hold counts as a long press. The clock then advances a further 300 ms before
        // the manage layout's visibility is checked.
        touch(list, 0, 700);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, card.findViewById(R.id.layout_logo_manage_info).getVisibility());
        card.findViewById(R.id.card_button_info).performClick();
        // The info button starts an activity carrying the card's key in nKey.
        assertEquals(key, shadowOf(activity).getNextStartedActivity().getStringExtra("nKey"));

        // Dismiss deletes the reminder and hides its own button; undo must write the reminder
        // back.
        card.findViewById(R.id.card_button_dismiss).performClick();
        assertFalse(BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).exist(key));
        assertEquals(View.GONE, card.findViewById(R.id.card_button_dismiss).getVisibility());
        undo();
        assertTrue(BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).exist(key));
    }

    @Test
    public void dismissActsOnTheCardItWasPressedOn() throws Exception {
        String older = save("com.example.mail", 1, "older");
        String newer = save("com.example.mail", 2, "newer");
        String newest = save("com.example.mail", 3, "newest");
        // All three get reminders, so each card has a dismiss button.
        for (String key : new String[]{older, newer, newest}) remind(key, System.currentTimeMillis() + 60_000);
        RecyclerView list = open(R.id.navigation_drawer_item_boomerang);
        // Rows are newest, newer, older. The card at row 1 belongs to newer and is held before
        // anything moves.
        View card = list.getChildAt(1);
        touch(list, 1, 700);

        ((ItemTouchHelper.Callback) callback(list)).onSwiped(list.getChildViewHolder(list.getChildAt(0)), ItemTouchHelper.RIGHT);
        // Swiping away newest and laying out again moves older to position 1. The held card's
        // dismiss must still act on newer, not on whatever now sits at its old position.
        laidOut();
        card.findViewById(R.id.card_button_dismiss).performClick();
        assertFalse(BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).exist(newer));
        assertTrue(BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).exist(older));
    }

    /**
     * Text of the first child of the card's body, where either the content text or the fallback
     * message appears.
     */
    private static String body(View card) {
        return ((TextView) ((ViewGroup) card.findViewById(R.id.notification_body)).getChildAt(0)).getText().toString();
    }

    @Test
    public void aReusedCardShowsOnlyItsOwnNotification() {
        // Three entries are built to differ. The reminded entry has a reminder and sw and w set;
        // the plain entry has its t set to null; the last is switched to an empty big-text
        // content.
        String reminded = save("com.example.mail", 1, "reminded");
        remind(reminded, System.currentTimeMillis() + 60_000);
        StorableNotification timed = saved.read(reminded);
        timed.meta.sw = true;
        timed.meta.w = 1_000_000L;
        saved.write(reminded, timed);
        String plain = save("com.example.mail", 2, "no text");
        StorableNotification noText = saved.read(plain);
        noText.content.t = null;
        saved.write(plain, noText);
        String bigText = save("com.example.mail", 3, "no big text");
        StorableNotification emptyBigText = saved.read(bigText);
        emptyBigText.meta.st = 1;
        emptyBigText.content = new BigTextStyleNotificationContent();
        emptyBigText.content.t = new CharSequence[0];
        ((BigTextStyleNotificationContent) emptyBigText.content).txb = "";
        saved.write(bigText, emptyBigText);
        RecyclerView list = open(R.id.navigation_drawer_item_boomerang);
        NotificationAdapter adapter = (NotificationAdapter) list.getAdapter();
        // One holder is created directly and bound to positions 2, 1 and 0 in turn, so anything
        // left over from the previous binding would show up in the checks.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        View card = holder.itemView;

        // Position 2 is the oldest, the reminded entry: its time text is filled and the swipe-back
        // layout for the reminder is visible.
        adapter.bindViewHolder(holder, 2);
        assertFalse(((TextView) card.findViewById(R.id.notification_time)).getText().toString().isEmpty());
        assertEquals(View.VISIBLE, card.findViewById(R.id.layout_under_left_swipe_back_reminder).getVisibility());
        // Position 1, the plain entry, must clear the time, show only the set-reminder layout, and
        // show the fallback body because its text is gone.
        adapter.bindViewHolder(holder, 1);
        assertEquals("", ((TextView) card.findViewById(R.id.notification_time)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.layout_under_left_swipe_back).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.layout_under_left_swipe_back_reminder).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.layout_under_left_swipe_back_set_reminder).getVisibility());
        assertEquals("Sorry! The notification content could not be saved", body(card));
        // Position 0, the empty big text, must also fall back to the message.
        adapter.bindViewHolder(holder, 0);
        assertEquals("Sorry! The notification content could not be saved", body(card));
    }

    @Test
    public void swipeRemovesTheCardUntilUndone() throws Exception {
        String key = save("com.example.mail", 1, "mail");
        RecyclerView list = open(R.id.navigation_drawer_item_boomerang);

        ((android.support.v7.widget.helper.ItemTouchHelper.Callback) callback(list))
                .onSwiped(list.getChildViewHolder(list.getChildAt(0)), android.support.v7.widget.helper.ItemTouchHelper.RIGHT);
        // A right swipe through the callback removes the entry from the book at once, and the
        // empty-list layout shows.
        Host.idle();
        assertFalse(saved.exist(key));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_no_notifications).getVisibility());
        undo();
        assertTrue(saved.exist(key));
        assertEquals(1, list.getAdapter().getItemCount());
        // Undo must also log NOTIFICATION_UNDO_REMOVE in the nlist logging book.
        List<Integer> logged = new ArrayList<>();
        for (NotificationListEvent event : BookRegistry.getBook(BoomerangConfig.getBookNameForLogging("nlist"))
                .<NotificationListEvent>readAll(NotificationListEvent.class)) {
            logged.add(event.et);
        }
        assertTrue(logged.contains(NotificationListEvent.NOTIFICATION_UNDO_REMOVE));
    }

    /**
     * Reads ItemTouchHelper's private mCallback field by reflection, which depends on the helper
     * being the list's first item decoration.
     */
    private static Object callback(RecyclerView list) throws Exception {
        Object helper = list.getItemDecorationAt(0);
        java.lang.reflect.Field field = helper.getClass().getDeclaredField("mCallback");
        field.setAccessible(true);
        return field.get(helper);
    }

    @Test
    public void refreshLogsAndClearsBothBooks() {
        String key = save("com.example.mail", 1, "mail");
        TimeReminder reminder = new TimeReminder();
        reminder.nk = key;
        // A reminder due now, so both books hold an entry for the same key before the refresh.
        reminder.ts = System.currentTimeMillis();
        BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).write(key, reminder);
        open(R.id.navigation_drawer_item_boomerang);

        // Refresh must empty both books, and the first nlist and rlist events must both be
        // clear-all removals. The nlist event must carry the key, and the empty-list layout must
        // show.
        shadowOf(activity).clickMenuItem(R.id.menu_boomerangd_refresh);
        Host.idle();
        assertEquals(0, BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS).count());
        assertEquals(0, BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).count());
        assertEquals(key, BookRegistry.getBook(BoomerangConfig.getBookNameForLogging("nlist"))
                .<NotificationListEvent>readAll(NotificationListEvent.class).get(0).nk);
        assertEquals(NotificationListEvent.NOTIFICATION_REMOVED_VIA_CLEAR_ALL, BookRegistry.getBook(
                BoomerangConfig.getBookNameForLogging("nlist")).<NotificationListEvent>readAll(NotificationListEvent.class).get(0).et);
        assertEquals(ReminderListEvent.REMINDER_REMOVED_VIA_CLEAR_ALL, BookRegistry.getBook(
                BoomerangConfig.getBookNameForLogging("rlist")).<ReminderListEvent>readAll(ReminderListEvent.class).get(0).et);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_no_notifications).getVisibility());
    }

    /**
     * Writes a reminder for key, due at time, straight into the reminders book; no alarm is
     * scheduled.
     */
    private void remind(String key, long time) {
        TimeReminder reminder = new TimeReminder();
        reminder.nk = key;
        reminder.ts = time;
        BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).write(key, reminder);
    }

    @Test
    public void remindersTabListsTodaysReminders() {
        // One reminder is due now, one a week ahead (7 days of 86,400,000 ms each), and one
        // notification has no reminder; the reminders tab must list only the first.
        remind(save("com.example.mail", 1, "due today"), System.currentTimeMillis());
        remind(save("com.example.chat", 2, "due next week"), System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L);
        save("com.example.chat", 3, "no reminder");
        open(0);
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);

        // The page is found by the "android:switcher:" tag built from the pager id and page
        // position 1.
        laidOut();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1");
        assertEquals(Arrays.asList("due today"), titles((RecyclerView) page.getView().findViewById(R.id.recycler_view)));
    }
}
