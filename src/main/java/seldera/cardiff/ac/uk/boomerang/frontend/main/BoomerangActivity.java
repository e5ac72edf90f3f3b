/*
 * Hosts the app's main screen once a setup wizard has finished. It swaps content fragments in one
 * frame and keeps two toolbars, the navigation drawer and the options menu in step with the
 * fragment shown. A navigation id from the drawer, the options menu, a launch intent extra or
 * saved state is put in currentFragmentToShow. showFragment then maps that id to a new fragment,
 * pushes it under the id's decimal string and refreshes the toolbars, drawer and menu.
 * onBackStackChanged reads that string back to learn which fragment is on top, and finishes the
 * activity once the back stack is empty.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.init.InitialDeviceSnapshot;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.midnight_datasorting_operations.helper_utils.DataToUploadCompiler;
import seldera.cardiff.ac.uk.boomerang.backend.operations.data_sort_and_upload.morning_upload_operations.helper_utils.DataIo;
import seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.AtAGlanceMainFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.BoomerangFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.main.help.AboutFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.main.help.HowToFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.main.help.TermsFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.main.settings.SettingsFragment;
import seldera.cardiff.ac.uk.boomerang.frontend.setup.SetupActivity;
import seldera.cardiff.ac.uk.boomerang.utils.PermissionUtils;
import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.store.book.BookRegistry;
import seldera.cardiff.ac.uk.steps.StepSequence;

import java.util.Calendar;

/**
 * When adding new Fragments make sure to add their navigation ID
 * to _getFragmentFromNavigationId so that it opens the correct fragment.
 * Use ROOT_FRAGMENT as an example.
 */

public class BoomerangActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Bundle key under which onSaveInstanceState stores currentFragmentToShow and
     * _getFragmentToResumeIfExists reads it back.
     */
    private static final String SAVED_INSTANCE_FRAGMENT_LABEL = "fragmentToResumeTo";
    /**
     * Navigation id of the base screen. _getFragmentFromNavigationId has no case for it, so it
     * lands in the default branch and yields AtAGlanceMainFragment. Only this id gets the expanded
     * toolbar.
     */
    private static final int ROOT_FRAGMENT = R.id.navigation_drawer_item_aag_main;
    public NavigationView navigationDrawer;
    public Toolbar extendingToolbar;
    public CollapsingToolbarLayout extendingToolbarLayout;
    public Toolbar closedToolbar;
    public CollapsingToolbarLayout closedToolbarLayout;
    public AppBarLayout appBarLayout;
    /**
     * Navigation id of the fragment shown or about to be shown. showFragment and
     * refreshActivityUiForCurrentFragment both read it, so it must be set before calling either.
     */
    public int currentFragmentToShow;
    /**
     * Menu resource that onPrepareOptionsMenu inflates; while null the current menu is left as it
     * is.
     */
    public Integer optionsMenuToUse;

    private Context context;
    /**
     * Kept so setWhichFragmentToShow can tell a fresh start (null) from a recreation.
     */
    private Bundle savedInstanceState;
    private DrawerLayout navigationDrawerLayout;
    private ActionBarDrawerToggle extendingToolbarToggle;
    private ActionBarDrawerToggle closedToolbarToggle;
    private TextView extendingToolbarText;
    /**
     * Setup wizard progress, created lazily by hasSetupBeenCompleted.
     */
    private StepSequence setup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
        // Must run before hasSetupBeenCompleted, which builds its StepSequence from the context
        // that initBase stores.
        initBase();
        if (hasSetupBeenCompleted()) {
            setContentView(R.layout.activity_main);
            initActivityUI();
            setWhichFragmentToShow();
        } else {
            launchSetup();
            // Finishing after starting setup keeps this activity out of the task, so leaving setup
            // does not land on an uninitialised main screen.
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Switches Logger output on globally on every item tap.
        Logger.enabled = true;
        int id = item.getItemId();
        boolean consume = false;
        // The drawer toggles get the first look so a tap on the drawer icon opens the drawer.
        // Either toolbar may be the action bar, so both are asked.
        if (extendingToolbarToggle.onOptionsItemSelected(item) || closedToolbarToggle.onOptionsItemSelected(item)) {
            Logger.printLine("extendingToolbarToggle tapped");
            consume = true;
        } else {
            switch (id) {
                case R.id.settings_menu_item:
                    // The boomerang navigation id maps to BoomerangFragment in
                    // _getFragmentFromNavigationId, and showFragment() pushes it just like a
                    // drawer selection.
                    currentFragmentToShow = R.id.navigation_drawer_item_boomerang;
                    showFragment();
                    consume = true;
                    break;
                case R.id.action_main:
                    // Consumed with no further action.
                    consume = true;
                    break;
                case R.id.action_debug:
                    Logger.printLine("Showing debug notification 2");
                    String daysToUpload = "";
                    // Each day is followed by ", ", so the text ends with a trailing separator;
                    // two days d1 and d2 give "d1, d2, ".
                    for (String day : DataToUploadCompiler._whatDaysDoWeHaveUndumpedDataFar(context)) {
                        daysToUpload += day + ", ";
                    }
                    String filesToUpload = "";
                    for (String file : DataIo.getListOfDataFilesToSend(context)) {
                        // Keeps only the text after the last slash, so "x/y/z" becomes "z, ".
                        filesToUpload += file.split("/")[file.split("/").length - 1] + ", ";
                    }
                    new AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert)
                            .setTitle("Number of days to upload")
                            .setMessage(daysToUpload + "   ------------   " + filesToUpload)
                            .create()
                            .show();
                    consume = true;
                    break;
                default:
                    // Unhandled ids go to the framework, which decides whether they are consumed.
                    consume = super.onOptionsItemSelected(item);
            }
        }
        return consume;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Refresh the options menu by clearing it and reinflating it with the intended set
        if (optionsMenuToUse != null) {
            // Clearing first is needed because inflate appends, so items would otherwise pile up
            // on each refresh.
            menu.clear();
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(optionsMenuToUse, menu);
        }

        // Returning true keeps the menu displayed, whether or not it was re-inflated.
        return true;
    }

    @Override
    public void onBackStackChanged() {
        Logger.printLine("onBackStackChanged");
        FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            Logger.printLine("onBackStackChanged REFRESHING UI");
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1);
            // showFragment names each entry String.valueOf(navigation id), so parsing gives the id
            // back. An entry pushed under any other name would throw NumberFormatException here.
            int fragmentId = Integer.parseInt(entry.getName());
            currentFragmentToShow = fragmentId;
        } else {
            currentFragmentToShow = ROOT_FRAGMENT;
        }
        // An empty stack means the first pushed fragment was popped. Finishing closes the activity
        // instead of leaving an empty content frame.
        if (manager.getBackStackEntryCount() == 0) {
            finish();
        }
        // This also runs when showFragment pushes an entry, since a push changes the back stack
        // too.
        refreshActivityUiForCurrentFragment();
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        Logger.printLine("FRAGMENT ISP " + manager.getFragments().size());

        // The superclass pops the top back stack entry, or finishes when the stack is already
        // empty.
        super.onBackPressed();

        // A force refresh of the fragments backstack
        manager.executePendingTransactions();
    }

    @Override
    protected void onResumeFragments() {
        // Adds nothing beyond the superclass behaviour.
        super.onResumeFragments();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Logger.printLine("@onNavigationItemSelected");
        // Pass the clicked on menu item to showFragment so that it can change content accordingly
        currentFragmentToShow = item.getItemId();
        // Drawer selections are always pushed, so Back returns to the previous screen.
        showFragment();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.printLine("SAVING INSTANCE STATE");
        // Only the navigation id is stored; it is read back through savedInstanceState in
        // setWhichFragmentToShow.
        outState.putInt(SAVED_INSTANCE_FRAGMENT_LABEL, currentFragmentToShow);
        super.onSaveInstanceState(outState);
    }

    private void initBase() {
        context = getApplicationContext();
        // Guard so that recreating the activity does not initialise the registry a second time.
        if (!BookRegistry.isInitialized()) {
            BookRegistry.init(context);
        }

        FragmentManager manager = getSupportFragmentManager();
        // Registered before any transaction, so every push from showFragment and every pop from
        // Back reaches onBackStackChanged.
        manager.addOnBackStackChangedListener(this);
        // First run only: writes one device snapshot keyed by the current time in milliseconds,
        // then saves the flag so later launches skip it.
        if (!PermissionUtils.getHasInit(context)) {
            BookRegistry.getBook(BoomerangConfig.getBookNameForLogging("init"))
                    .write(String.valueOf(Calendar.getInstance().getTimeInMillis()), new InitialDeviceSnapshot(this));
            PermissionUtils.saveHasInit(context, true);
        }
    }

    private void initActivityUI() {
        // The null checks let this run again without looking views up twice or creating extra
        // toggles.
        if (extendingToolbar == null) {
            extendingToolbar = (Toolbar) findViewById(R.id.main_extended_toolbar);
            // The extended toolbar starts as the action bar; refreshActivityUiForCurrentFragment
            // switches between the two toolbars later.
            setSupportActionBar(extendingToolbar);
            closedToolbar = (Toolbar) findViewById(R.id.main_unextended_toolbar);
        }
        if (extendingToolbarLayout == null) {
            extendingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.main_extended_toolbar_layout);
            extendingToolbarText = (TextView) extendingToolbarLayout.findViewById(R.id.toolbar_title_text_view);
        }
        if (appBarLayout == null) {
            appBarLayout = (AppBarLayout) findViewById(R.id.main_app_bar_layout);
        }
        if (navigationDrawer == null) {
            navigationDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // There is one toggle per toolbar because either may be the action bar. Only the
            // toggle of the visible toolbar gets its drawer indicator enabled on refresh.
            extendingToolbarToggle = new ActionBarDrawerToggle(
                    this, navigationDrawerLayout, extendingToolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            closedToolbarToggle = new ActionBarDrawerToggle(
                    this, navigationDrawerLayout, closedToolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            navigationDrawer = (NavigationView) findViewById(R.id.navigation_drawer);
            navigationDrawer.setNavigationItemSelectedListener(this);
        }
    }

    private void refreshActivityUiForCurrentFragment() {
        // Determine what toolbar to show
        if (currentFragmentToShow == ROOT_FRAGMENT) {
            Logger.printLine("Showing EXTENDED TOOLBAR");
            appBarLayout.setExpanded(true, true);
            closedToolbar.setVisibility(View.GONE);
            extendingToolbar.setVisibility(View.VISIBLE);
            extendingToolbarText.setVisibility(View.VISIBLE);
            AppBarLayout.LayoutParams tempLayoutParams = (AppBarLayout.LayoutParams) extendingToolbarLayout.getLayoutParams();
            tempLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
            tempLayoutParams.height = (int) getResources().getDimension(R.dimen.app_bar_height);
            extendingToolbarLayout.setLayoutParams(tempLayoutParams);

            setSupportActionBar(extendingToolbar);
            extendingToolbarToggle.setDrawerIndicatorEnabled(true);
            closedToolbarToggle.setDrawerIndicatorEnabled(false);
            // The toggle is added as a drawer listener on every refresh of this branch.
            navigationDrawerLayout.addDrawerListener(extendingToolbarToggle);
            extendingToolbarToggle.syncState();
        } else {
            Logger.printLine("Showing CLOSED TOOLBAR");
            AppBarLayout.LayoutParams tempLayoutParams = (AppBarLayout.LayoutParams) extendingToolbarLayout.getLayoutParams();
            // Other screens: clearing the scroll flags and using wrap_content height keeps the bar
            // collapsed to the plain toolbar.
            tempLayoutParams.setScrollFlags(0);
            tempLayoutParams.height = AppBarLayout.LayoutParams.WRAP_CONTENT;
            extendingToolbarLayout.setLayoutParams(tempLayoutParams);

            appBarLayout.setExpanded(false, true);
            extendingToolbarText.setVisibility(View.GONE);
            extendingToolbar.setVisibility(View.GONE);
            closedToolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(closedToolbar);
            extendingToolbarToggle.setDrawerIndicatorEnabled(false);
            closedToolbarToggle.setDrawerIndicatorEnabled(true);
            navigationDrawerLayout.addDrawerListener(closedToolbarToggle);
            closedToolbarToggle.syncState();
        }

        // Determine what btn to show as having focus

        if (currentFragmentToShow != 0) {
            // Zero means no id has been chosen, so the first drawer item is checked instead.
            navigationDrawer.setCheckedItem(currentFragmentToShow);
        } else {
            navigationDrawer.setCheckedItem(navigationDrawer.getMenu().getItem(0).getItemId());
        }

        Logger.printLine("Setting navigation drawer to " + closedToolbarToggle.isDrawerIndicatorEnabled());

        // Update the options menu
        invalidateOptionsMenu();
        // Both calls lead back to onPrepareOptionsMenu, which re-inflates optionsMenuToUse when it
        // is set.
        supportInvalidateOptionsMenu();
    }

    private boolean hasSetupBeenCompleted() {
        // Created once and reused; the name picks which stored step sequence is checked.
        if (setup == null) {
            setup = new StepSequence(context, "boomerang_setup_wizard");
        }
        // True only once the wizard sequence has reached its end.
        return setup.isAtEnd();
    }

    private void launchSetup() {
        Intent returnIntent = new Intent(getApplicationContext(), SetupActivity.class);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(returnIntent);
    }

    private Integer _getSpecificFragmentToOpenIfSet() {
        Intent intent = getIntent();
        // Returns -1 when the launch intent has no "openFragment" extra; callers test against -1.
        return intent.getIntExtra("openFragment", -1);
    }

    private Integer _getFragmentToResumeIfExists() {
        // -1 means no saved fragment; it stays -1 on a fresh start.
        Integer fragmentToResumeFrom = -1;
        if (savedInstanceState != null) {
            fragmentToResumeFrom = savedInstanceState.getInt(SAVED_INSTANCE_FRAGMENT_LABEL, -1);
        }
        return fragmentToResumeFrom;
    }

    /**
     * Locks the drawer shut and hides the drawer icon on both toggles; unlockAndShowDrawer
     * reverses each step.
     */
    public void lockAndHideDrawer() {
        DrawerLayout tempDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        tempDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        extendingToolbarToggle.setDrawerIndicatorEnabled(false);
        extendingToolbarToggle.syncState();
        closedToolbarToggle.setDrawerIndicatorEnabled(false);
        closedToolbarToggle.syncState();
    }

    public void unlockAndShowDrawer() {
        DrawerLayout tempDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        tempDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        extendingToolbarToggle.setDrawerIndicatorEnabled(true);
        extendingToolbarToggle.syncState();
        closedToolbarToggle.setDrawerIndicatorEnabled(true);
        closedToolbarToggle.syncState();
    }

    public void showFragment() {
        // The default pushes onto the back stack so Back can return.
        showFragment(true);
    }

    public void showFragment(boolean appendToBackStack) {
        // Show up button
        if (getSupportActionBar() != null) {
            // Shows the up arrow in whichever toolbar is the current action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Get fragment manager
        FragmentManager tempFragmentManager = getSupportFragmentManager();

        // Swap fragment out. Use String version of current fragment ID TAG
        Logger.printLine("FRAG DEBUG DEBUG " + currentFragmentToShow);
        FragmentTransaction fragmentTransaction = tempFragmentManager.beginTransaction();
        // A new fragment instance is made on every call, so a re-shown screen starts fresh.
        fragmentTransaction.replace(R.id.main_content_frame, _getFragmentFromNavigationId(currentFragmentToShow));
        if (appendToBackStack) {
            // The entry name is the id string, which is how onBackStackChanged learns which
            // fragment is on top. Without the push, the replace is unrecorded and Back pops the
            // previous entry.
            fragmentTransaction.addToBackStack(String.valueOf(currentFragmentToShow));
        }
        fragmentTransaction.commit();
        // commit is asynchronous. Running it now attaches the fragment and fires
        // onBackStackChanged before the UI refresh below.
        tempFragmentManager.executePendingTransactions();
        // RefreshActivityUI
        refreshActivityUiForCurrentFragment();
    }

    /**
     * Unknown ids, including ROOT_FRAGMENT and -1, fall to the default and yield
     * AtAGlanceMainFragment. Two ids share BoomerangFragment.
     */
    private Fragment _getFragmentFromNavigationId(int navigationId) {
        Fragment tempFragment;
        switch (navigationId) {
            case (R.id.navigation_drawer_item_boomerang):
            case (R.id.app_bar_fragment_notification_list):
                tempFragment = new BoomerangFragment();
                break;
            case (R.id.navigation_drawer_item_settings):
                tempFragment = new SettingsFragment();
                break;
            case (R.id.navigation_drawer_item_how_to):
                tempFragment = new HowToFragment();
                break;
            case (R.id.navigation_drawer_item_about):
                tempFragment = new AboutFragment();
                break;
            case (R.id.navigation_drawer_item_terms):
                tempFragment = new TermsFragment();
                break;
            default:
                tempFragment = new AtAGlanceMainFragment();
                break;
        }
        return tempFragment;
    }

    private void setWhichFragmentToShow() {
        Logger.printLine("@setWhichFragmentToShow");
        // Default to ROOT_FRAGMENT
        currentFragmentToShow = ROOT_FRAGMENT;
        // Only a launch intent is checked here; savedInstanceState is checked through
        // _getFragmentToResumeIfExists below.
        Integer fragmentToOpen = _getSpecificFragmentToOpenIfSet();
        // The requested fragment is opened on a fresh start only; a recreated activity resumes the
        // fragment it saved.
        if (fragmentToOpen != -1 && savedInstanceState == null) {
            Logger.printLine("@setWhichFragmentToShow    OPENING SPECIFIC FROM START");
            // Show ROOT_FRAGMENT first so that it sits beneath the requested fragment
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Logger.printLine("@setWhichFragmentToShow    OPENING SPECIFIC FROM START     AAG FIRST");
                // For example, launched with openFragment set to the about item id: root is pushed
                // (count 1), then About (count 2). Back returns to root, and Back again empties
                // the stack and finishes.
                showFragment();
            }
            currentFragmentToShow = fragmentToOpen;
            showFragment();
            Logger.printLine("@setWhichFragmentToShow    OPENING SPECIFIC FROM START     DONE");
        } else {
            fragmentToOpen = _getFragmentToResumeIfExists();
            Logger.printLine("@setWhichFragmentToShow    RESUMING");
            if (fragmentToOpen != -1) {
                Logger.printLine("@setWhichFragmentToShow    RESUMING TO FRAGMENT");
                FragmentManager tempFragmentManager = getSupportFragmentManager();
                // Read before the push below, so it is the entry on top of the restored stack.
                FragmentManager.BackStackEntry tempEntry = tempFragmentManager.getBackStackEntryAt(tempFragmentManager.getBackStackEntryCount() - 1);
                currentFragmentToShow = fragmentToOpen;
                showFragment();
                try {
                    // With flag 0 this pops every entry above tempEntry but keeps it. That undoes
                    // the push just made and leaves the stack as restored.
                    tempFragmentManager.popBackStack(tempEntry.getId(), 0);
                } catch (Exception err) {
                    // Nothing to pop back to
                }
                // popBackStack is asynchronous, so it is run now to settle the stack before
                // returning from onCreate.
                tempFragmentManager.executePendingTransactions();
            } else {
                // Strategy                                         AAG at base, stack + 1
                Logger.printLine("@setWhichFragmentToShow NO FRAGMENT TO RESUME TO");
                // Fresh start with no request: only the root fragment is pushed, so one Back press
                // empties the stack and finishes.
                showFragment();
            }
        }
    }
}
