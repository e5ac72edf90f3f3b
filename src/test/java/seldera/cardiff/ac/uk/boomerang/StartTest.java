/*
 * Checks what BoomerangActivity does on launch in each state Host can set up: with setup
 * unfinished it starts SetupActivity and finishes itself; with setup finished and access granted
 * it shows the drawer and the two at-a-glance tabs; with setup finished but no access it shows an
 * attention layout whose button opens the notification listener settings. The last test recreates
 * the activity and checks that the screen chosen in the drawer and the back stack depth survive,
 * even though the launch intent asked for another screen.
 */
package seldera.cardiff.ac.uk.boomerang;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.settings.SettingsFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.setup.SetupActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Host.start alone leaves setup unfinished, which is the state freshInstallOpensSetup
        // relies on.
        context = Host.start();
    }

    @Test
    public void freshInstallOpensSetup() {
        BoomerangActivity activity = Robolectric.buildActivity(BoomerangActivity.class).setup().get();
        assertEquals(SetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenShowsDrawerAndTabs() {
        // Both calls are needed here: withoutAccessAttentionIsNeeded leaves out grantAccess and
        // gets the attention screen instead of the tabs.
        Host.finishSetup(context);
        Host.grantAccess(context);
        BoomerangActivity activity = Robolectric.buildActivity(BoomerangActivity.class).setup().get();
        Host.idle();

        NavigationView drawer = activity.findViewById(R.id.navigation_drawer);
        assertNotNull(drawer.getMenu().findItem(R.id.navigation_drawer_item_settings));
        TabLayout tabs = activity.findViewById(R.id.tab_layout_at_a_glance);
        assertEquals("Recent Notifications", tabs.getTabAt(0).getText().toString());
        assertEquals("Upcoming Reminders", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void withoutAccessAttentionIsNeeded() {
        Host.finishSetup(context);
        BoomerangActivity activity = Robolectric.buildActivity(BoomerangActivity.class).setup().get();
        Host.idle();

        assertEquals("Attention Needed",
                ((CollapsingToolbarLayout) activity.findViewById(R.id.main_extended_toolbar_layout)).getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEnableAccess).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_boomerangd_access_not_granted).getVisibility());
        // The enable button sends the user to the system notification listener settings.
        activity.findViewById(R.id.btnEnableAccess).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void recreatingKeepsTheScreenReachedAfterARequestedOne() {
        Host.finishSetup(context);
        Host.grantAccess(context);
        // The launch intent asks for the boomerang screen through the openFragment extra; Settings
        // is then chosen from the drawer, and the back stack count at that point is kept for
        // comparison.
        ActivityController<BoomerangActivity> controller = Robolectric.buildActivity(BoomerangActivity.class,
                new Intent(context, BoomerangActivity.class).putExtra("openFragment", R.id.navigation_drawer_item_boomerang)).setup();
        BoomerangActivity activity = controller.get();
        NavigationView drawer = activity.findViewById(R.id.navigation_drawer);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.navigation_drawer_item_settings));
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();

        // recreate() rebuilds the activity from its saved state with the same intent; Settings
        // must still be shown with no entry added, so the extra is not applied again over the
        // restored screen.
        activity = controller.recreate().get();
        Host.idle();
        assertEquals(entries, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof SettingsFragment);
    }
}
