/*
 * Shows the notifications stored in the BOOK_BOOMERANGD_NOTIFICATIONS book as a vertical list of
 * cards, or an empty layout when that book holds none. loadAppropriateLayout picks the layout from
 * the book's count. When there are notifications it calls loadNotificationList, which prunes old
 * reminders and builds the list in a background job, then hands the result to a new
 * NotificationAdapter. With a limit, the list holds at most that many real items plus a trailing
 * null that stands for a link to the full list. The swipe and tap listeners attached in
 * initRecyclerView read and write this fragment's package-level fields: the adapter, the
 * purgatoried fields kept for undo and the selected card. onResume and onRefresh reload the
 * layout, and onResume and onPause add and remove the app bar offset listener.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;
import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;
import seldera.cardiff.ac.uk.boomerang.frontend.main.settings.ApplicationRulesActivity;
import seldera.cardiff.ac.uk.boomerang.shims.RecyclerItemClickListener;
import seldera.cardiff.ac.uk.boomerang.utils.BackgroundJobManager;
import seldera.cardiff.ac.uk.boomerang.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment to show a list of notifications in boomerang's repository in a list of cards
 * A simple {@link Fragment} subclass.
 */
public class NotificationList extends Fragment implements
        AppBarLayout.OnOffsetChangedListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * True while the empty layout is chosen; onOffsetChanged then leaves the refresh gesture's
     * enabled state untouched.
     */
    private boolean isShowingEmptyLayout;

    /**
     * Chooses the key order in getNotifications: descending by meta.p when true, ascending by
     * meta.pk when false. onCreate forces it to true whenever a limit is set.
     */
    public boolean sortByTime;
    /**
     * Largest number of real items shown; null means no limit. When set, the list may end with a
     * null entry standing for the link to the full list.
     */
    protected Integer notificationLimit;

    final static protected int layoutToUse = R.layout.fragment_boomerang_notifications;
    protected SwipeRefreshLayout swipeRefreshLayout;
    private TextView appRulesButton;
    View rootView;
    Context context;
    /**
     * Last notification removed by a swipe, with its reminder and adapter position, kept so the
     * Snackbar UNDO in OnNotificationSwipedListener can restore them. The dismiss button in
     * OnNotificationTappedListener also overwrites the reminder and position.
     */
    StorableNotification purgatoriedNotification;
    TimeReminder purgatoriedReminder;
    Integer purgatoriedPosition;
    RecyclerView recyclerView;
    NotificationAdapter notificationAdapter;
    /**
     * Card currently in the long-pressed state, or null. OnNotificationTappedListener sets and
     * clears it and uses it to decide whether a tap deselects or opens an app.
     */
    View selectedNotification;

    /**
     * The framework recreates fragments through this no-argument constructor, so settings travel
     * in the arguments Bundle, as newInstance(int) does.
     */
    public NotificationList() {}
    
    private void initRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        // Item taps and long presses are handed to OnNotificationTappedListener through
        // RecyclerItemClickListener.
        if (!recyclerView.hasOnClickListeners())
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, new OnNotificationTappedListener(this, context)));

        // Drag directions are 0 and swipe directions are left and right;
        // OnNotificationSwipedListener also blocks swiping on the link row.
        new ItemTouchHelper(new OnNotificationSwipedListener(this, 0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT)).attachToRecyclerView(recyclerView);
    }

    /**
     * Returns a new instance of this fragment.
     *
     * @return A new instance of {@link NotificationList}.
     */
    public static NotificationList newInstance() {
        return new NotificationList();
    }

    /**
     * Negative limits are clamped to 0. The limit travels in the arguments under "limit", and
     * onCreate copies it into notificationLimit; the no-argument newInstance leaves it null,
     * meaning unlimited.
     */
    public static NotificationList newInstance(int limit) {
        NotificationList fragment = new NotificationList();

        if (limit < 0) limit = 0;

        Bundle args = new Bundle();
        args.putInt("limit", limit);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Deletes reminders whose ts falls on a calendar day earlier than the day of the cutoff. The
     * cutoff is the current time minus one day. This runs in the background job started by
     * loadNotificationList. Null reads are skipped, and delete failures are ignored.
     */
    final void removeOutdatedReminders() {
        Book book = BookRegistry.getBook(BoomerangConfig.BOOK_REMINDERS);
        List<String> list = book.getKeys();
        Calendar datePostedOfTheOldestAcceptableReminder = Calendar.getInstance();
        datePostedOfTheOldestAcceptableReminder.add(Calendar.DAY_OF_YEAR, -1);

        // One Calendar is reused for every reminder by resetting its time.
        Calendar datePosted = Calendar.getInstance();

        TimeReminder reminder;

        for (String key: list) {
            reminder = book.read(key, null);
            if (reminder == null) continue;

            datePosted.setTimeInMillis(reminder.ts);

            // A reminder must be before the cutoff and also not on the cutoff's calendar day.
            // Example: with the cutoff at day 100, 10:00, a reminder at day 100, 08:00 is kept,
            // while one at day 99, 23:00 is deleted.
            if (
                    datePosted.before(datePostedOfTheOldestAcceptableReminder)
                            &&
                    !(
                            datePosted.get(Calendar.YEAR) == datePostedOfTheOldestAcceptableReminder.get(Calendar.YEAR)
                                    &&
                            datePosted.get(Calendar.DAY_OF_YEAR) == datePostedOfTheOldestAcceptableReminder.get(Calendar.DAY_OF_YEAR)
                    )
            ) {
                try {
                    book.delete(key);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Reloads the layout only when the adapter holds no items, so the empty layout replaces the
     * list after its last card is removed; a non-empty adapter is left alone.
     */
    final void replaceLayoutIfNowEmptyOrNowNotEmpty() {
        if (notificationAdapter.notifications.size() <= 0) loadAppropriateLayout();
    }

    /**
     * Layout inflated by onCreateView. Subclasses can override it, and
     * OnNotificationTappedListener compares it with the condensed layout to decide how a dismissed
     * reminder updates the list.
     */
    protected int getMainLayout() {
        return layoutToUse;
    }

    /**
     * Reads, sorts and optionally truncates the stored notifications. It runs in the background
     * job from loadNotificationList and synchronously from OnNotificationSwipedListener. Each
     * comparison reads both entries from the book again. Keys whose read returns null are deleted
     * from the book, and read failures drop the entry silently.
     */
    protected ArrayList<StorableNotification> getNotifications() {
        final Book book = BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS);
        final int count = book.count();

        List<String> keys = book.getKeys();

        if (sortByTime) {
            Collections.sort(keys, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    // If the first read throws, both times stay 0 and the pair compares equal. If
                    // only the second throws, it counts as 0 and sorts after any positive meta.p.
                    long time1 = 0, time2 = 0;

                    try {
                        time1 = ((StorableNotification) book.read((String) o1)).meta.p;
                        time2 = ((StorableNotification) book.read((String) o2)).meta.p;
                    } catch (Exception e) {}

                    // Arguments are reversed, so a larger meta.p comes first.
                    return Long.compare(time2, time1);
                }
            });
        } else {
            // Sorted by package name, meta.pk, in ascending order. A side whose lookup fails compares
            // as "" and sorts first.
            Collections.sort(keys, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    String package1 = "", package2 = "";

                    try {
                        package1 = ((StorableNotification) book.read((String) o1)).meta.pk;
                    } catch (Exception e) {}
                    try {
                        package2 = ((StorableNotification) book.read((String) o2)).meta.pk;
                    } catch (Exception e) {}

                    return package1.compareTo(package2);
                }
            });
        }

        if (notificationLimit != null) {
            // Takes the smaller of limit and count: with a limit of 3, 5 stored gives 3 keys and 2
            // stored gives 2.
            int notificationsToShow = notificationLimit;
            if (count - notificationLimit < 0) notificationsToShow = count;
            keys = keys.subList(0, notificationsToShow);
        }

        // Capacity is the full count; trimToSize below drops the unused slots left by truncation
        // and skipped reads.
        ArrayList<StorableNotification> notifications = new ArrayList<>(book.count());
        StorableNotification notification;

        for (String key: keys) {
            try {
                notification = book.read(key, null);
                if (notification != null)
                    notifications.add(notification);
                else
                    book.delete(key);
            } catch (Exception e) {}
        }

        notifications.trimToSize();
        // The link entry is added only when the list reached the limit and the book holds more.
        // Example: limit 3, count 5 and three good reads give three items plus null; count 3 gives
        // no null. A failed read leaves fewer than the limit, so no link is added.
        if (
                notificationLimit != null &&
                        notifications.size() == notificationLimit &&
                        notifications.size() < count
                ) {
            // append a link to another activity showing all the notifications
            notifications.add(null);
        }

        return notifications;
    }

    /**
     * Chooses between the list and the empty layout from the book's stored count, not the
     * adapter's size. The list branch starts a background load, whose callback turns the refresh
     * indicator off. The empty branch starts no load, so it turns the indicator off itself.
     */
    protected void loadAppropriateLayout() {
        Book boomerangdNotifications = BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS);
        final int notificationCount = boomerangdNotifications.count();

        if (notificationCount > 0) {
            isShowingEmptyLayout = false;

            Logger.printLine("() Loading notification list layout");
            showNotificationListLayout();

            loadNotificationList();

            // The tip stays until its action is tapped, which records the dismissal; until then it
            // appears on every non-empty load.
            if (!PreferenceUtils.hasReminderInstructionsBeenDismissed(context)) {
                Logger.printLine("Showing reminder instructions");
                Snackbar
                        .make(rootView, "Tip: Long press on notifications to show reminder options", Snackbar.LENGTH_INDEFINITE)
                        .setAction("GOT IT", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PreferenceUtils.setThatReminderInstructionsHasBeenDismissed(context);
                            }
                        })
                        .show();
            }
        } else {
            isShowingEmptyLayout = true;

            Logger.printLine("() Loading empty layout");
            showEmptyLayout();

            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The adapter is replaced with a new instance on every load. Code holding
     * list.notificationAdapter sees the new instance only after the result callback runs.
     */
    protected void loadNotificationList() {
        /*
        Load the notification list in a background job and remove outdated reminders first
         */

        BackgroundJobManager.runNow(
            context,
            new BackgroundJobManager.BackgroundJobBlock() {
                @Override
                public Object run() {
                    removeOutdatedReminders();
                    return getNotifications();
                }
            },
            new BackgroundJobManager.OnBackgroundJobResult() {
                @Override
                public void run(Object result) {
                    Logger.printLine("Finished loading notifications");

                    // The cast holds because the block always returns the ArrayList built by
                    // getNotifications.
                    notificationAdapter = new NotificationAdapter(context, (ArrayList<StorableNotification>) result, notificationLimit);
                    recyclerView.setAdapter(notificationAdapter);

                    if (swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
                }
            }
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills the limit from the arguments only if it is still unset; without arguments it stays
        // null and the list is unlimited.
        if (notificationLimit == null && getArguments() != null)
            notificationLimit = getArguments().getInt("limit");

        isShowingEmptyLayout = false;

        if(notificationLimit == null)
            sortByTime = PreferenceUtils.getSortBoomerangdListByTime(getContext());
        else
            // a limited list is always sorted by time
            sortByTime = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The application context, not the activity, is kept and shared with the listeners and
        // background jobs.
        context = getActivity().getApplicationContext();

        // Books must be initialized before the getBook calls made later by loadAppropriateLayout.
        if (!BookRegistry.isInitialized()) {
           BookRegistry.init(context);
        }

        rootView = inflater.inflate(getMainLayout(), container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        initRecyclerView();

        // The app rules button is optional. Layouts without it leave the field null, and every use
        // checks for that.
        appRulesButton = (TextView) rootView.findViewById(R.id.app_rules_button);
        Logger.printLine("setting app rules button   " + (appRulesButton == null));
        if (appRulesButton != null)
            appRulesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(
                            new Intent(context, ApplicationRulesActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    );
                }
            });

        loadAppropriateLayout();

        return rootView;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Pull-to-refresh works only while the app bar is fully expanded, at offset 0. While the
        // empty layout is showing, the setting is not changed here.
        if (!isShowingEmptyLayout)
            swipeRefreshLayout.setEnabled(verticalOffset == 0);
    }

    @Override
    public void onPause() {
        super.onPause();

        BoomerangActivity act = (BoomerangActivity) getActivity();
        // Paired with the add in onResume, so the app bar calls back only between onResume and
        // onPause. The host must be a BoomerangActivity or the cast throws.
        if (act != null) act.appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    public void onRefresh() {
        loadAppropriateLayout();
    }

    @Override
    public void onResume() {
        loadAppropriateLayout();

        BoomerangActivity act = (BoomerangActivity) getActivity();
        if (act != null) act.appBarLayout.addOnOffsetChangedListener(this);

        super.onResume();
    }

    /**
     * Acts only when the list is not already GONE, so repeated calls do nothing. It swaps the list
     * for the no-notifications layout and shows the app rules button if present.
     */
    protected void showEmptyLayout() {
        Logger.printLine("@@@@ showEmptyLayout");
        // we show the layout with no notifications only if the notification layout has been visible
        if (recyclerView.getVisibility() != View.GONE) {
            recyclerView.setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_no_notifications).setVisibility(View.VISIBLE);

            if (appRulesButton != null)
                appRulesButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of showEmptyLayout: acts only when the list is GONE and otherwise just logs.
     */
    protected void showNotificationListLayout() {
        Logger.printLine("@@@@ showNotificationListLayout");
        // we show the notification layout only if it isn't visible
        if (recyclerView.getVisibility() == View.GONE) {
            Logger.printLine("@@@@ HIDING Ls " + (appRulesButton == null));
            rootView.findViewById(R.id.layout_no_notifications).setVisibility(View.GONE);

            if (appRulesButton != null)
                appRulesButton.setVisibility(View.GONE);

            recyclerView.setVisibility(View.VISIBLE);
        }
        else Logger.printLine("ERROR not showing notification list");
    }
}
