/*
 * Hosts a notification list and drives it from the toolbar menu. When the activity exists, it
 * points the activity at this screen's menu and asks for menu callbacks; view creation embeds a
 * NotificationList, created without a row limit, into its container. A menu pick either logs and
 * then clears both stored books or switches the list's sort order and saves that choice, and every
 * pick ends with the list refreshed. On resume it sets the title, flattens the action bar on
 * Lollipop and later, and collapses the app bar.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.NotificationListEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui.ReminderListEvent;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists.NotificationList;
import seldera.cardiff.ac.uk.boomerang.utils.PreferenceUtils;
import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.util.Calendar;
import java.util.List;

public class BoomerangFragment extends Fragment {

    /**
     * Set once the host activity exists; onResume does nothing while it is null.
     */
    BoomerangActivity activity;
    private Context context;
    /**
     * Created in onCreateView; the menu handler sets its sort flag and refreshes it, checking for
     * null before each use.
     */
    private NotificationList notificationList;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (BoomerangActivity) getActivity();
        // The host activity keeps the menu resource to show, and setHasOptionsMenu makes this
        // fragment receive onOptionsItemSelected calls.
        activity.optionsMenuToUse = R.menu.menu_boomerangd_notifications;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_boomerang, container, false);

        notificationList = NotificationList.newInstance();

        // Using replace rather than add means a recreated view does not stack a second list into
        // the same container.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.layout_boomerang_containerNotificationFragment, notificationList)
                .commit();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.printLine("onOptionsItemSelected");
        switch (item.getItemId()) {
            case R.id.menu_boomerangd_refresh:
                // Log current entries and clear books for fresh start.
                if(!BookRegistry.isInitialized()) BookRegistry.init(getContext());

                // Log notifications
                Book book = BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS);
                // Keys are taken before the loop, and each entry is read back by its key so it can
                // be logged as removed by clear-all.
                List<String> bookList = book.getKeys();
                // One base time keys every log entry and rises by one per entry across both loops,
                // so three notifications and two reminders get keys time to time+4, all distinct
                // even within the same millisecond.
                long time = Calendar.getInstance().getTimeInMillis();
                // Log each notification, keyed by a timestamp one millisecond apart
                for(String s : bookList) {
                    // A failing read, cast or write skips only that entry; the others are still
                    // logged and both books are still cleared afterwards.
                    try {
                        BookRegistry.getBook(
                            BoomerangConfig.getBookNameForLogging("nlist")
                        ).write(
                            String.valueOf(time),
                            new NotificationListEvent(
                                NotificationListEvent.NOTIFICATION_REMOVED_VIA_CLEAR_ALL, time,
                                BoomerangConfig.getKeyForBoomerangdNotification(
                                        (StorableNotification) book.read(s)
                                )
                            )
                        );
                    } catch(Exception e) {
                    }
                    time++;
                }

                // Log reminders
                Book reminderBook = BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS);
                bookList = reminderBook.getKeys();
                // Log each reminder, keyed by a timestamp one millisecond apart
                for(String s : bookList) {
                    try {
                        BookRegistry.getBook(
                            BoomerangConfig.getBookNameForLogging("rlist")
                        ).write(
                            String.valueOf(time),
                            new ReminderListEvent(
                                ReminderListEvent.REMINDER_REMOVED_VIA_CLEAR_ALL, time,
                                reminderBook.read(s)
                            )
                        );
                    } catch(Exception e) {
                    }
                    time++;
                }

                // Clear both books, then fetch them again
                BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS).destroy();
                BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS).destroy();
                // The books returned by these lookups are not kept.
                BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS);
                BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS);
                break;
            case R.id.menu_boomerangd_sortByRecent:
                // Sort notification by the order in which they arrive
                if(notificationList != null) notificationList.sortByTime  = false;
                // The order is saved in preferences as well as set on the live list.
                PreferenceUtils.setSortBoomerangdListByTime(getContext(), false);
                break;
            case R.id.menu_boomerangd_sortByTimestamp:
                // Sort notifications by their timestamp
                if(notificationList != null) notificationList.sortByTime  = true;
                PreferenceUtils.setSortBoomerangdListByTime(getContext(), true);
                break;
        }
        // This runs for any item, including ids no case handles, so every menu pick redraws the
        // list.
        if(notificationList != null) notificationList.onRefresh();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update title
        if(isAdded() && activity != null) {
            // ActionBar.setElevation only exists from API 21, hence the version check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(activity.getSupportActionBar() != null)
                    activity.getSupportActionBar().setElevation(0);
            }
            activity.closedToolbar
                    .setTitle(getResources().getString(R.string.app_name));
            Logger.printLine("Setting title to Boomerang");

            // Collapse the app bar
            if(activity.appBarLayout != null)
                activity.appBarLayout.setExpanded(false, false);
        }
    }
}
