package seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists.NotificationList;
import seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists.ReminderList;
import seldera.cardiff.ac.uk.boomerang.utils.PermissionUtils;

/**
 * Shows either the two-tab pager or the access-needed screen. The choice is made again on every
 * resume, so granting notification access in settings takes effect when the user comes back.
 */
public class AtAGlanceMainFragment extends Fragment {

    BoomerangActivity activity;
    private ViewGroup container;
    private LayoutInflater inflater;
    private View rootView;
    private ViewPager viewPager;

    //==============================================================================================
    // UI LAYOUT INFLATION
    //==============================================================================================

    // Layout can be:
    // a. Pager containing Recent Notifications and Upcoming Reminders fragments
    // b. Access not granted layout with button that directs to device settings menu

    private void inflateAtAGlanceLayout(LayoutInflater inflater, ViewGroup container) {

        // Set the menu & display the toolbar
        activity.optionsMenuToUse = R.menu.menu_at_a_glance;
        // The menu resource is read when the options menu is rebuilt, so optionsMenuToUse must be
        // set before this invalidate.
        activity.supportInvalidateOptionsMenu();
        activity.unlockAndShowDrawer();
        activity.appBarLayout.setExpanded(true, true);

        // Show the toolbar logo and title again, in case the access disabled layout hid them
        activity.extendingToolbarLayout.findViewById(R.id.imageViewCollapsedToolbarLogo)
                .setVisibility(View.VISIBLE);
        activity.extendingToolbarLayout.setTitle(getResources().getString(R.string.app_name));

        // Set appropriate layouts
        rootView.findViewById(R.id.layout_boomerangd_access_not_granted).setVisibility(View.GONE);
        rootView.findViewById(R.id.layout_at_a_glance).setVisibility(View.VISIBLE);

        // Set up ViewPager with Tabs
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // A new adapter is attached on each resume. FragmentPagerAdapter reuses child fragments
        // already added under its switcher tags instead of calling getItem again.
        AtAGlancePagerAdapter adapter
                = new AtAGlancePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // The listener added on an earlier resume goes first, so each page change refreshes once;
        // setupWithViewPager below adds the tab layout's own again.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            // Refreshes the notification list when its page is shown. The tag follows
            // FragmentPagerAdapter's own "android:switcher:<pager id>:<position>" naming. Only
            // position 0 holds a NotificationList. For the reminder page the cast throws, and a
            // missing fragment gives null; the catch swallows both.
            @Override
            public void onPageSelected(int position) {
                try {
                    NotificationList notList =
                            (NotificationList) getChildFragmentManager()
                                    .findFragmentByTag("android:switcher:"+R.id.viewPager+":" + position);
                    notList.onRefresh();
                } catch(Exception e) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout_at_a_glance);

        // If screen width is at most 820dp, fill a fixed tab bar; otherwise let the tabs scroll
        Resources res = Resources.getSystem();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Pixels divided by density gives dp. For example, 1440 px at density 3.5 is 411 dp, which
        // gets fixed tabs. Resources.getSystem() reports the whole display, not the app window.
        int screenWidth = (int) (dm.widthPixels / dm.density);

        if(screenWidth <= 820) {
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        // Called after setAdapter so the tabs are built from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Locks the drawer and collapses the app bar without animation. This leaves the enable-access
     * button as the only way forward.
     */
    private void inflateNotificationAccessDisabledLayout(LayoutInflater inflater, ViewGroup container) {

        // Set the menu & hide the drawer
        activity.optionsMenuToUse = R.menu.menu_main_not_available;
        activity.supportInvalidateOptionsMenu();
        activity.lockAndHideDrawer();
        activity.appBarLayout.setExpanded(false, false);

        // Hide the toolbar logo and set the title
        activity.extendingToolbarLayout.findViewById(R.id.imageViewCollapsedToolbarLogo)
                .setVisibility(View.GONE);
        activity.extendingToolbarLayout.setTitle("Attention Needed");

        // Set appropriate layouts
        rootView.findViewById(R.id.layout_boomerangd_access_not_granted).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.layout_at_a_glance).setVisibility(View.GONE);

        // Set button onclick to launch device settings
        rootView.findViewById(R.id.btnEnableAccess).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system notification-listener settings. On return, onResume
                        // checks access again and switches the layout.
                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    }
                }
        );
    }

    /**
     * Does nothing until activity is set in onActivityCreated, because both layouts change the
     * activity's toolbar, menu and drawer.
     */
    private void setLayoutByPermissionsGranted() {
        if(activity != null) {
            // If notification access is enabled, load the app main layout
            if (PermissionUtils.hasNotificationAccessBeenGranted(getContext()))
                inflateAtAGlanceLayout(inflater, container);
                // Else, reveal the access disabled layout
            else
                inflateNotificationAccessDisabledLayout(inflater, container);
        }
    }

    //==============================================================================================
    // BOILERPLATE FRAGMENT METHODS
    //==============================================================================================

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (BoomerangActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept because the layout is chosen later, in onResume, not while inflating.
        this.inflater = inflater;
        this.container = container;
        rootView = inflater.inflate(R.layout.fragment_at_a_glance_main, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        // Runs on every resume, before super.onResume(), so the layout follows the current access
        // state.
        setLayoutByPermissionsGranted();
        super.onResume();
    }

    //==============================================================================================
    // PAGER ADAPTER INNER CLASS
    //==============================================================================================

    // Pager adapter for Recent Notifications/Upcoming Reminders
    class AtAGlancePagerAdapter extends FragmentPagerAdapter {

        /**
         * The length of this array sets the page count. getItem maps position 0 to notifications
         * and every other position to reminders, so adding a tab name also needs a new case there.
         */
        private final String[] tabNames = {
                "Recent Notifications",
                "Upcoming Reminders"
        };

        public AtAGlancePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return tabNames.length;
        }

        @Override
        public CharSequence getPageTitle(int position) { return tabNames[position]; }

        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0:
                    return NotificationList.newInstance(5);
                default:
                    return ReminderList.newInstance();
            }
        }
    }
}
