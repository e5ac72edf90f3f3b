/*
 * Builds and posts one ongoing status notification that sums up the notifications saved in the
 * boomerang'd book. getInstance reads the default shared preferences for lock-screen visibility
 * and positioning, counts the book's entries, and groups them by the label of the app each one
 * came from. A caller passes the result to show, which posts it only when the
 * persistentNotification preference is on. hide cancels it. show and hide use the same fixed ID,
 * so posting again replaces the old notification rather than adding a second one.
 */
package seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.PreferenceManager;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.store.book.Book;
import seldera.cardiff.ac.uk.store.book.BookRegistry;
import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;
import seldera.cardiff.ac.uk.boomerang.frontend.main.BoomerangActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class PersistentBoomerangNotification {

    /**
     * Shared by show and hide, so a new notify call replaces the posted notification and cancel
     * removes it.
     */
    public static final int BOOMERANG_NOTIFICATION_ID = 112;

    /**
     * A missing key counts as true, which gives public lock-screen visibility in getInstance.
     */
    private static boolean getVisibility(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("showOnLockScreenPreference", true);
    }

    /**
     * A missing key counts as true, so the notification is posted by default.
     */
    private static boolean getShowNotification(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean("persistentNotification", true);
    }

    /**
     * Only "bottom" and "top" are matched in getInstance. Any other value leaves priority and
     * timestamp at the builder defaults.
     */
    private static String getPositioning(SharedPreferences sharedPreferences) {
        return sharedPreferences.getString("positioningPreference", "bottom");
    }

    public static void show(Context context, Notification notification) {
        Logger.printLine("SHOWING BOOMERANG NOTIFICATION");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // When the preference is off, notify is skipped, but a notification already posted is not
        // cancelled here. Only hide does that.
        if (sharedPreferences != null && getShowNotification(sharedPreferences)) {
            NotificationManager persistentBoomerangNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            persistentBoomerangNotificationManager.notify(BOOMERANG_NOTIFICATION_ID, notification);
        }
    }

    public static void hide(Context context) {
        NotificationManager persistentBoomerangNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        persistentBoomerangNotificationManager.cancel(BOOMERANG_NOTIFICATION_ID);
        Logger.printLine("Cancelling");
    }

    public final static String NOTIFICATION_TITLE = "Boomerang";
    public final static String NOTIFICATION_SHORT_SUMMARY_STRING_SINGLE = " notification saved";
    public final static String NOTIFICATION_SHORT_SUMMARY_STRING_MULTIPLE = " notifications saved";
    public final static String NOTIFICATION_DEFAULT_CONTENT = "No notifications boomerang\'d";

    public static Notification getInstance(Context context) {
        Logger.printLine("PersistentNotificationInstance");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.transparent);

        // Lock-screen visibility is set only on API 21 and later, so older builds keep the builder
        // default.
        if(android.os.Build.VERSION.SDK_INT >= 21) { // LOLLIPOP AND LATER
            notificationBuilder.setVisibility(getVisibility(sharedPreferences)
                    ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_SECRET);
        }

        String positioning = getPositioning(sharedPreferences);

        // "bottom" pairs minimum priority with a timestamp 1 ms after the epoch, so the
        // notification sorts as the oldest. "top" pairs maximum priority with a time one year
        // ahead, so it sorts as the newest.
        if (positioning.equals("bottom")) {
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);
            notificationBuilder.setWhen(1L);
        } else if (positioning.equals("top")) {
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.YEAR, 1);
            notificationBuilder.setWhen(calendar.getTimeInMillis());
        }

        if(android.os.Build.VERSION.SDK_INT >= 21) { // LOLLIPOP AND LATER
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        }

        notificationBuilder.setContentTitle(NOTIFICATION_TITLE);

        NotificationCompat.InboxStyle
                notificationBigStyle = new NotificationCompat.InboxStyle();
        notificationBigStyle.setBigContentTitle(NOTIFICATION_TITLE);

        Book boomerangd_notifications_book = BookRegistry.getBook(BoomerangConfig.BOOK_BOOMERANGD_NOTIFICATIONS);

        int numNotifications = boomerangd_notifications_book.count();

        // The collapsed text and the expanded summary match. For example, 1 entry gives "1
        // notification saved" and 3 entries give "3 notifications saved".
        if (numNotifications > 0) {

            Logger.printLine("numNotifications > 0");

            if (numNotifications == 1) {
                notificationBuilder.setContentText(numNotifications + NOTIFICATION_SHORT_SUMMARY_STRING_SINGLE);
                notificationBigStyle.setSummaryText(numNotifications + NOTIFICATION_SHORT_SUMMARY_STRING_SINGLE);
            } else {
                notificationBuilder.setContentText(numNotifications + NOTIFICATION_SHORT_SUMMARY_STRING_MULTIPLE);
                notificationBigStyle.setSummaryText(numNotifications + NOTIFICATION_SHORT_SUMMARY_STRING_MULTIPLE);
            }

            // Count the saved notifications per application label
            HashMap<String, Integer> notificationCounts = new HashMap<>();
            PackageManager packageManager = context.getPackageManager();
            // Each stored value is cast to StorableNotification, and its meta.pk is looked up as a
            // package name. Any exception, such as an uninstalled package, logs a stack trace and
            // skips that entry, so the per-app totals can add up to less than numNotifications.
            // Apps that share a label are merged under one key.
            for (String key : boomerangd_notifications_book.getKeys()) {
                try {
                    ApplicationInfo ai = packageManager.getApplicationInfo(((StorableNotification) boomerangd_notifications_book.read(key)).meta.pk, 0);
                    String app_name = (String) packageManager.getApplicationLabel(ai);

                    if (!notificationCounts.containsKey(app_name)) {
                        notificationCounts.put(app_name, 1);
                    } else {
                        Integer for_app = notificationCounts.get(app_name);
                        for_app += 1;
                        notificationCounts.put(app_name, for_app);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // HashMap gives no iteration order, so the order of the lines can change between
            // builds. For example, {"Mail": 2} yields "2 notifications from Mail" and a count of 1
            // drops the "s".
            for (Map.Entry<String, Integer> s : notificationCounts.entrySet()) {
                notificationBigStyle.addLine(s.getValue() + " notification" + (s.getValue() > 1 ? "s" : "") + " from " + s.getKey());
            }

        } else {

            Logger.printLine("numNotifications 0");
            // With no saved entries, the inbox style gets no lines and no summary, only the
            // default collapsed text.
            notificationBuilder.setContentText(NOTIFICATION_DEFAULT_CONTENT);
        }

        notificationBuilder.setStyle(notificationBigStyle);

        ////// SET THE INTENT TO BE TRIGGERED ////
        int requestCode = 99188;

        Intent intent = new Intent(context, BoomerangActivity.class);

        // A fixed request code with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent
        // for BoomerangActivity instead of creating a new one.
        PendingIntent pending_intent = PendingIntent.getActivity(context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pending_intent);
        // Tapping opens the activity without removing the notification, and setOngoing keeps it
        // from being swiped away.
        notificationBuilder.setAutoCancel(false);

        notificationBuilder.setOngoing(true);

        return notificationBuilder.build();

    }
}
