/*
 * Drives the app's screens under Robolectric and checks what each one writes or starts: the setup
 * wizard from its first page to the main screen, the navigation drawer and its back stack, the
 * settings screen with the notification and stored values each preference changes, and the
 * app-rules list with its whitelist. Every test starts from Host.start(). The helpers share one
 * pattern: act through a view or preference, call Host.idle, then read the resulting activity,
 * fragment, notification or log book. main() must come before any drawer or settings step, because
 * with setup unfinished the main screen starts SetupActivity instead, as StartTest shows.
 */
package seldera.cardiff.ac.uk.boomerang;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.TwoStatePreference;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.BoomerangApplicationListEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.SettingsUpdateEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.init.InitialDeviceSnapshot;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.AtAGlanceMainFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.BoomerangFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.main.help.AboutFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.main.help.HowToFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.main.help.TermsFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.main.settings.ApplicationRulesActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.settings.SettingsFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.setup.SetupActivity;
import seldera.cardiff.ac.uk.boomerang.utils.PermissionUtils;
import seldera.cardiff.ac.uk.boomerang.utils.PreferenceUtils;
import seldera.cardiff.ac.uk.steps.StepSequence;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The setup, the drawer's screens, the settings and the app rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Application context returned by Host.start in setUp; nextStarted, the consent check and the
     * preference reads all go through it.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = Host.start();
    }

    /**
     * Pops the next activity intent recorded on the application's shadow, so each call consumes
     * one start and a second call sees the one after it.
     */
    private Intent nextStarted() {
        return shadowOf((Application) context).getNextStartedActivity();
    }

    /**
     * Builds the main screen in the state it needs to stay open: setup finished and access granted
     * first, then created, started and resumed by setup(), then Host.idle before the activity is
     * returned, since every caller reads fragments straight away.
     */
    private BoomerangActivity main() {
        Host.finishSetup(context);
        Host.grantAccess(context);
        BoomerangActivity activity = Robolectric.buildActivity(BoomerangActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    /**
     * Returns the fragment now in the main content frame, or null if there is none; the drawer
     * test compares its class after every navigation.
     */
    private static Fragment shown(BoomerangActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /**
     * Triggers a drawer menu item by id with no flags, the path a tap takes, so the activity's own
     * navigation handling runs; Host.idle follows before any check.
     */
    private static void open(BoomerangActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(item, 0);
        Host.idle();
    }

    /**
     * Walks the wizard page by page, identified by title: Next on the first page stores consent,
     * Back returns one page, and Next on the last page ends the step sequence and moves on to the
     * main screen.
     */
    @Test
    public void setupStepsThroughToTheMainScreen() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        TextView title = setup.findViewById(R.id.setup_title);
        assertEquals("Taking part", title.getText().toString());

        // Next on the first page is what records consent, so it is checked before any other step.
        setup.findViewById(R.id.setup_next).performClick();
        assertTrue(PermissionUtils.getConsent(context));
        assertEquals("Notification access", title.getText().toString());
        setup.findViewById(R.id.setup_action).performClick();
        // The action button on the notification page opens the system notification listener
        // settings.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(setup).getNextStartedActivity().getAction());

        // Back returns to the first page, so reaching the third page takes two Next taps.
        setup.findViewById(R.id.setup_back).performClick();
        assertEquals("Taking part", title.getText().toString());
        setup.findViewById(R.id.setup_next).performClick();
        setup.findViewById(R.id.setup_next).performClick();
        assertEquals("Choose your apps", title.getText().toString());
        setup.findViewById(R.id.setup_action).performClick();
        assertEquals(ApplicationRulesActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());

        // Next on the last page marks the boomerang_setup_wizard sequence as ended, starts
        // BoomerangActivity and finishes the wizard.
        setup.findViewById(R.id.setup_next).performClick();
        assertTrue(new StepSequence(context, "boomerang_setup_wizard").isAtEnd());
        assertEquals(BoomerangActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());

        // The first start of the main screen logs the device once
        BoomerangActivity activity = Robolectric.buildActivity(BoomerangActivity.class).setup().get();
        // Once the wizard has ended the main screen stays open instead of redirecting.
        assertFalse(activity.isFinishing());
        // A second main screen is created and thrown away; the count of one snapshot below shows
        // the init log is not written again on a later start.
        Robolectric.buildActivity(BoomerangActivity.class).setup();
        List<InitialDeviceSnapshot> snapshots = BookRegistry.getBook(BoomerangConfig.getBookNameForLogging("init"))
                .readAll(InitialDeviceSnapshot.class);
        assertEquals(1, snapshots.size());
        assertEquals("com.example.launcher", snapshots.get(0).dl);
        assertEquals(9, snapshots.get(0).sd.length);
    }

    @Test
    public void drawerOpensEachScreenAndBackReturns() {
        BoomerangActivity activity = main();
        // With no screen requested the main screen opens on the at-a-glance fragment.
        assertTrue(shown(activity) instanceof AtAGlanceMainFragment);

        // The three arrays run in parallel, so drawer item i must show screens[i] with toolbar
        // title titles[i]; they are opened in this order, leaving Terms on top with About just
        // before it.
        int[] items = {R.id.navigation_drawer_item_boomerang, R.id.navigation_drawer_item_settings,
                R.id.navigation_drawer_item_how_to, R.id.navigation_drawer_item_about, R.id.navigation_drawer_item_terms};
        Class<?>[] screens = {BoomerangFragment.class, SettingsFragment.class, HowToFragment.class,
                AboutFragment.class, TermsFragment.class};
        String[] titles = {"Boomerang", "Settings", "How to use Boomerang", "About", "Terms"};
        for (int i = 0; i < items.length; i++) {
            open(activity, items[i]);
            assertEquals(screens[i], shown(activity).getClass());
            assertEquals(titles[i], activity.closedToolbar.getTitle().toString());
        }

        // Back from Terms pops to About, and currentFragmentToShow follows the popped screen
        // rather than staying on Terms.
        activity.onBackPressed();
        Host.idle();
        assertEquals(AboutFragment.class, shown(activity).getClass());
        assertEquals(R.id.navigation_drawer_item_about, activity.currentFragmentToShow);
        // The how-to screen's application settings pane opens the app-rules activity.
        open(activity, R.id.navigation_drawer_item_how_to);
        activity.findViewById(R.id.setup_application_settings_pane).performClick();
        assertEquals(ApplicationRulesActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Sets one preference as a user would, then idles. A boolean clicks the switch only when its
     * state differs, so a call asking for the current state changes and logs nothing; a string
     * goes through callChangeListener first and is stored only if the listener accepts it, as a
     * list pick is. The 2 ms pause puts each change at a later millisecond than the one before.
     */
    private void change(SettingsFragment settings, String key, Object value) throws Exception {
        Thread.sleep(2);
        if (value instanceof Boolean) {
            TwoStatePreference preference = (TwoStatePreference) settings.findPreference(key);
            if (preference.isChecked() != (Boolean) value) preference.performClick();
        } else {
            ListPreference preference = (ListPreference) settings.findPreference(key);
            if (preference.callChangeListener(value)) preference.setValue((String) value);
        }
        Host.idle();
    }

    /**
     * Each setting is changed once and checked where it takes effect, either notification 112,
     * PreferenceUtils or the preferences book; last, the settings log must hold every change in
     * the order it was made.
     */
    @Test
    public void settingsChangeWhatReadsThem() throws Exception {
        BoomerangActivity activity = main();
        open(activity, R.id.navigation_drawer_item_settings);
        SettingsFragment settings = (SettingsFragment) shown(activity);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        // Positioning top raises the notification with id 112 to maximum priority.
        change(settings, "positioningPreference", "top");
        assertEquals(Notification.PRIORITY_MAX, notifications.getNotification(112).priority);
        // Hiding from the lock screen gives that notification secret visibility.
        change(settings, "showOnLockScreenPreference", false);
        assertEquals(Notification.VISIBILITY_SECRET, notifications.getNotification(112).visibility);
        // Turning the persistent notification off removes id 112 and turning it back on posts it
        // again.
        change(settings, "persistentNotification", false);
        assertNull(notifications.getNotification(112));
        change(settings, "persistentNotification", true);
        assertNotNull(notifications.getNotification(112));

        // The list value arrives as the string "30" and PreferenceUtils returns it as the number
        // 30.
        change(settings, "promptActiveDuration", "30");
        assertEquals(30, PreferenceUtils.getSaveNotificationActiveTime(context));
        change(settings, "allowBlockFromNotification", true);
        assertTrue(BookRegistry.getBook("preferences").read("allowBlockFromNotification", false));
        change(settings, "receiveEndOfDayReviewNotifications", true);
        assertTrue(PreferenceUtils.isReceiveEndOfDayReviewNotificationsSet(context));

        // Joins each logged event's ky and vl with "=" so a single list comparison checks content
        // and order; seven changes give seven events, both persistentNotification toggles
        // included.
        List<String> logged = new ArrayList<>();
        for (SettingsUpdateEvent event : BookRegistry.getBook(BoomerangConfig.getBookNameForLogging("set"))
                .<SettingsUpdateEvent>readAll(SettingsUpdateEvent.class)) {
            logged.add(event.ky + "=" + event.vl);
        }
        assertEquals(Arrays.asList("positioningPreference=top", "showOnLockScreenPreference=false",
                "persistentNotification=false", "persistentNotification=true", "promptActiveDuration=30",
                "allowBlockFromNotification=true", "receiveEndOfDayReviewNotifications=true"), logged);
    }

    /**
     * Reads the list as displayed: after idling it measures and lays out the RecyclerView at 1080
     * by 1920 so rows are bound to child views, then gives each row's name with a + when its box
     * is ticked, e.g. [Bank, Chat+, Mail]. Only laid-out children are read, so rows beyond that
     * height would not appear.
     */
    private List<String> listed(RecyclerView apps) {
        Host.idle();
        apps.measure(0, 0);
        apps.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < apps.getChildCount(); i++) {
            String name = ((TextView) apps.getChildAt(i).findViewById(R.id.application_list_item_name)).getText().toString();
            boolean ticked = ((CheckBox) apps.getChildAt(i).findViewById(R.id.application_list_item_active)).isChecked();
            rows.add(name + (ticked ? "+" : ""));
        }
        return rows;
    }

    /**
     * Clicks the check box in a laid-out row, held pressed for the click as a touch would; row
     * numbers follow the current display order. The 2 ms pause spaces successive ticks apart in
     * time, as change does.
     */
    private static void tick(RecyclerView apps, int row) throws InterruptedException {
        Thread.sleep(2);
        CheckBox box = apps.getChildAt(row).findViewById(R.id.application_list_item_active);
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
    }

    /**
     * Returns the ty value of each event in the app-list log, in log order.
     */
    private List<Integer> appEvents() {
        List<Integer> types = new ArrayList<>();
        for (BoomerangApplicationListEvent event : BookRegistry.getBook(BoomerangConfig.getBookNameForLogging("app"))
                .<BoomerangApplicationListEvent>readAll(BoomerangApplicationListEvent.class)) {
            types.add(event.ty);
        }
        return types;
    }

    /**
     * Three launcher apps are installed before the rules screen opens; it lists them by name as
     * Bank, Chat, Mail, so row 2 is Mail and row 1 is Chat.
     */
    @Test
    public void appRulesChangeTheWhitelist() throws Exception {
        Host.install(context, "com.example.mail", "Mail", Intent.CATEGORY_LAUNCHER);
        Host.install(context, "com.example.chat", "Chat", Intent.CATEGORY_LAUNCHER);
        Host.install(context, "com.example.bank", "Bank", Intent.CATEGORY_LAUNCHER);
        ApplicationRulesActivity activity = Robolectric.buildActivity(ApplicationRulesActivity.class).setup().get();
        RecyclerView apps = activity.findViewById(R.id.application_list_recycler_view);
        Book whitelist = BookRegistry.getBook(CaptureTest.WHITELIST);
        assertEquals(Arrays.asList("Bank", "Chat", "Mail"), listed(apps));

        // Ticking Mail stores true for its package; ticking it again removes the entry rather than
        // storing false, and the next tick leaves Chat the only ticked app. Each tick logs one
        // event.
        tick(apps, 2);
        assertTrue(whitelist.read("com.example.mail", false));
        tick(apps, 2);
        assertFalse(whitelist.exist("com.example.mail"));
        tick(apps, 1);
        assertEquals(Arrays.asList(0, 1, 0), appEvents());

        // Sort by active puts the ticked Chat first and keeps the rest by name; sort by name then
        // restores Bank, Chat, Mail.
        shadowOf(activity).clickMenuItem(R.id.application_list_sort_by_active);
        assertEquals(Arrays.asList("Chat+", "Bank", "Mail"), listed(apps));
        shadowOf(activity).clickMenuItem(R.id.application_list_sort_by_name);
        assertEquals(Arrays.asList("Bank", "Chat+", "Mail"), listed(apps));
        // Select all ticks every row and select none clears them, leaving the whitelist with no
        // entries at all.
        shadowOf(activity).clickMenuItem(R.id.application_list_select_all);
        assertEquals(Arrays.asList("Bank+", "Chat+", "Mail+"), listed(apps));
        shadowOf(activity).clickMenuItem(R.id.application_list_select_none);
        assertEquals(Arrays.asList("Bank", "Chat", "Mail"), listed(apps));
        assertEquals(0, whitelist.count());
    }
}
