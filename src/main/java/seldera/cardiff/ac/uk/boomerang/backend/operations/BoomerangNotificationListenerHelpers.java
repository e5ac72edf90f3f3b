/*
 * Stateless helpers for a notification listener. They turn status bar notifications into storable
 * forms or key strings, and they detect whether a posted notification updates one that is already
 * active by matching id and package. They also decide whether a notification qualifies, using a
 * whitelist book from BookRegistry and package-name rules. isWhitelisted initialises the registry
 * on demand, so isValidForBoomerang can be called first.
 */
package seldera.cardiff.ac.uk.boomerang.backend.operations;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;

public class BoomerangNotificationListenerHelpers {

    /**
     * Each converted element keeps its index, so output i comes from input i. A null array gives
     * an empty array rather than null.
     */
    public static StorableNotification[] convertNotificationStack(StatusBarNotification... statusBarNotification) {
        StorableNotification[] notificationArr;
        //Convert notification array
        if (statusBarNotification == null) {
            notificationArr = new StorableNotification[0];
        } else {
            notificationArr = new StorableNotification[statusBarNotification.length];
            for (int i = 0; i < statusBarNotification.length; i++) {
                notificationArr[i] = StorableNotification.from(statusBarNotification[i], false);
            }
        }
        return notificationArr;
    }

    /**
     * Each index holds the key that BoomerangConfig derives for the notification at the same input
     * index. A null array gives an empty array.
     */
    public static String[] convertNotificationStackToKeys(StatusBarNotification... statusBarNotification) {
        String[] notificationArr;
        //Convert notification array
        if (statusBarNotification == null) {
            notificationArr = new String[0];
        } else {
            notificationArr = new String[statusBarNotification.length];
            for (int i = 0; i < statusBarNotification.length; i++) {
                notificationArr[i] = BoomerangConfig.getKeyForBoomerangdNotification(statusBarNotification[i]);
            }
        }
        return notificationArr;
    }

    /**
     * Returns true only if an active notification with the same id and package exists and the
     * compared one was posted strictly later. An equal post time counts as not an update.
     */
    public static boolean isAnUpdate(StatusBarNotification[] activeNotifications, StatusBarNotification comparedNotification){
        StatusBarNotification notification = BoomerangNotificationListenerHelpers.
                isNotificationInList(activeNotifications, comparedNotification);
        return notification != null && comparedNotification.getPostTime() > notification.getPostTime();
    }

    /**
     * Matches on id and package name only and returns the first hit. A null or empty list gives
     * null. check must be non-null because its id and package are read first.
     */
    public static StatusBarNotification isNotificationInList(StatusBarNotification[] list, StatusBarNotification check) {
        int notificationID = check.getId();
        String notificationPkg = check.getPackageName();
        if (list != null && list.length > 0) {
            for (StatusBarNotification statusBarNotification : list) {
                if (statusBarNotification.getId() == notificationID &&
                        statusBarNotification.getPackageName().equals(notificationPkg)) {
                    return statusBarNotification;
                }
            }
        }
        return null;
    }

    /**
     * Returns true if this notification is suitable for Boomerang
     * false otherwise
     */
    public static boolean isValidForBoomerang(Context context, StatusBarNotification statusBarNotification) {
        // Valid when the package is whitelisted, and it is either outside com.android or is
        // com.android.vending, and the extras do not set doNotReschedule to true. A missing key
        // reads as false.
        boolean validState = BoomerangNotificationListenerHelpers.isWhitelisted(context, statusBarNotification.getPackageName())
                && (!statusBarNotification.getPackageName().startsWith("com.android") ||
                statusBarNotification.getPackageName().startsWith("com.android.vending"))
                && !statusBarNotification.getNotification().extras.getBoolean("doNotReschedule");
        // The telecom and phone packages fail the com.android rule, so they are admitted whenever
        // the dialer package is whitelisted. This overrides every earlier check, including their
        // own whitelisting and doNotReschedule.
        if ((statusBarNotification.getPackageName().equals("com.android.server.telecom") || statusBarNotification.getPackageName().equals("com.android.phone"))
                && isWhitelisted(context, "com.google.android.dialer")) {
            validState = true;
        }
        return validState;
    }

    public static boolean isWhitelisted(Context context, String packageName) {
        //TODO factor out
        if (!BookRegistry.isInitialized()) {
            BookRegistry.init(context);
        }
        //Read whitelist book
        Book whitelist = BookRegistry.getBook("seldera.cardiff.ac.uk.boomerang.applicationWhitelist");
        // A package with no entry in the whitelist book reads as false, so unlisted apps are
        // excluded by default.
        return whitelist.read(packageName, false);
    }

}
