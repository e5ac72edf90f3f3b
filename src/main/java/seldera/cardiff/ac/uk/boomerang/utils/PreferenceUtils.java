/*
 * Reads and writes sort orders, the end-of-day review notification setting and a
 * reminder-dismissed flag in the default shared preferences, plus one duration read from the
 * "preferences" book.
 */
package seldera.cardiff.ac.uk.boomerang.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import seldera.cardiff.ac.uk.store.book.BookRegistry;

public class PreferenceUtils {
    public static SharedPreferences getMainPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getSaveNotificationActiveTime(Context context) {
        // The context is unused; the value comes from the book, not SharedPreferences, and falls
        // back to 10 when the key is absent.
        return BookRegistry.getBook("preferences").read("promptActiveDuration", 10);
    }

    public static boolean getSortBoomerangdListByTime(Context context) {
        // Defaults differ: the list sorts by time unless set otherwise, while sorting by selection
        // stays off until set.
        return getMainPreferences(context).getBoolean("sortBoomerangByTime", true);
    }

    public static boolean getSortAppListBySelected(Context context) {
        return getMainPreferences(context).getBoolean("sortBoomerangBySelected", false);
    }

    public static boolean isReceiveEndOfDayReviewNotificationsSet(Context context) {
        return getMainPreferences(context).getBoolean("receiveEndOfDayReviewNotifications", false);
    }

    public static void setSortBoomerangdListByTime(Context context, boolean val) {
        // apply writes asynchronously, so the setter returns before the value reaches disk, though
        // later reads in this process see it at once.
        getMainPreferences(context)
                .edit()
                .putBoolean("sortBoomerangByTime", val)
                .apply();
    }

    public static void setSortAppListBySelected(Context context, boolean val) {
        getMainPreferences(context)
                .edit()
                .putBoolean("sortBoomerangBySelected", val)
                .apply();
    }

    public static boolean hasReminderInstructionsBeenDismissed(Context context) {
        // Only the key's presence counts, so any stored value, even false, reads as dismissed.
        return getMainPreferences(context).contains("reminderInstructionsDismissal");
    }

    public static void setThatReminderInstructionsHasBeenDismissed(Context context) {
        getMainPreferences(context)
                .edit()
                .putBoolean("reminderInstructionsDismissal", true)
                .apply();
    }
}
