/*
 * Lists the stored notifications that have a reminder set, by overriding NotificationList hooks.
 * getNotifications walks every key in the reminders book and pairs each reminder with the
 * notification stored under the same key in the notifications book. It keeps the pair only when
 * the reminder time falls before a cutoff. loadAppropriateLayout uses the size of that list to
 * choose between the list layout and the empty layout.
 */
package seldera.cardiff.ac.uk.boomerang.frontend.main.boomerang.lists;

import android.os.Bundle;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;
import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;
import seldera.cardiff.ac.uk.boomerang.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReminderList extends NotificationList {

    /**
     * Layout id handed to the superclass through getMainLayout.
     */
    protected static final int layoutToUse = R.layout.activity_boomerang;

    public static ReminderList newInstance() {
        return new ReminderList();
    }

    /**
     * A null limit leaves the fragment with no arguments bundle; otherwise the value goes under
     * "limit" in the arguments, which Android keeps when the fragment is recreated.
     */
    public static ReminderList newInstance(Integer postLimit) {
        ReminderList frag = new ReminderList();

        if (postLimit != null) {
            Bundle args = new Bundle();
            args.putInt("limit", postLimit);
            frag.setArguments(args);
        }

        return frag;
    }

    @Override
    protected int getMainLayout() {
        return layoutToUse;
    }

    @Override
    protected ArrayList<StorableNotification> getNotifications() {
        Logger.printLine("@getNotifications() reminders");

        Book remindersBook = BookRegistry.getBook( BoomerangConfig.BOOK_REMINDERS);
        List<String> keys = remindersBook.getKeys();

        Book notificationsBook = BookRegistry.getBook( BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS);
        // The capacity is the number of reminders, an upper bound because entries are filtered out
        // below; trimToSize drops the unused slots afterwards.
        ArrayList<StorableNotification> reminderNotifications = new ArrayList<>( remindersBook.count() );

        // only reminders due before the end of today are listed
        Calendar midnight = Utils.getMidnightCalendar();
        // The cutoff is one day after the calendar returned by getMidnightCalendar, and there is
        // no lower bound, so an overdue reminder from yesterday still appears.
        midnight.add( Calendar.DAY_OF_YEAR, 1 );

        Calendar reminderTime = Calendar.getInstance();

        // Any exception while reading or comparing one key skips just that key and the loop goes
        // on. One example is a stored value that is not a TimeReminder, which fails at the
        // assignment.
        for ( String key : keys ) {
            try{
                TimeReminder reminder = remindersBook.read( key );
                StorableNotification notification = notificationsBook.read( key, null );
                // A reminder with no stored notification, or a key with nothing stored, is
                // dropped.
                if ( notification == null || reminder == null ) continue;
                reminderTime.setTimeInMillis( reminder.ts );
                Logger.printLine( reminderTime.getTime().toString() );
                Logger.printLine( midnight.getTime().toString() );
                if ( reminderTime.before( midnight ) ) {
                    Logger.printLine( reminderTime.getTime().toString() +"   is  before  " + midnight.getTime().toString() );
                    reminderNotifications.add( notification );
                } else {
                    Logger.printLine( "Reminder is for after midnight tonight, not showing: " + reminder.nk );
                }
            }catch (Exception e){

            }
        }
        reminderNotifications.trimToSize();

        return reminderNotifications;
    }

    @Override
    protected void loadAppropriateLayout() {
        // Each getNotifications call rebuilds the list from the books. The empty branch also stops
        // any pull-to-refresh indicator, which otherwise stays showing.
        Logger.printLine( "+++ " + getNotifications().size() );
        if ( getNotifications().size() > 0 ) {
            Logger.printLine( "() Loading notification list layout" );
            super.showNotificationListLayout();
            super.loadNotificationList();
        } else {
            Logger.printLine( "() Loading empty layout" );
            super.showEmptyLayout();
            if ( swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing( false );
            }
        }
    }
}
