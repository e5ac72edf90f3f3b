package seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import seldera.cardiff.ac.uk.store.book.BookRegistry;

import static seldera.cardiff.ac.uk.boomerang.backend.operations.BoomerangOperationServiceHelpers.*;

/**
 * Builds the prompt asking whether to save a notification from another app. It offers SAVE and
 * SAVE + REMINDER, sends the dismiss response through a separate intent, and adds BLOCK when the
 * preference allows it.
 */
public class SaveToBoomerangNotification {

    /**
     * Same key that ReminderNotification puts in its extras.
     */
    public static final String DO_NOT_RESCHEDULE = "doNotReschedule";

    /**
     * The action request codes run from requestCode to requestCode + 3. The intents differ only in
     * extras, so each one needs its own code.
     */
    private static Notification _build(Context context, String n_key, String app_name, String content, long when, int priority, int n_id, int requestCode) {
        // Pretty much all notification parameters are normal
        // Except for the fact that we have notification actions
        // And that the notification cannot be dismissed

        Bundle extras = new Bundle();
        extras.putBoolean(DO_NOT_RESCHEDULE, true);

        NotificationCompat.Builder n = new NotificationCompat.Builder(context)
                .setContentTitle("Save notification from " + app_name + "?")
                .setContentText("Expand notification to see save options")
                .setAutoCancel(false)
                .setCategory("recommendation")
                .setSmallIcon(android.R.color.transparent)
                .setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle("Save notification from " + app_name + "?")
                            .bigText(content))
                .setExtras(extras)
                .setOnlyAlertOnce(true)
                .addAction(0,
                        "SAVE",
                        PendingIntent.getBroadcast(
                                context.getApplicationContext(),
                                requestCode,
                                new Intent(BOOMERANG_OP_ACTION_TYPE_STB).putExtra("nKey", n_key).putExtra("nId", n_id).putExtra(BOOMERANG_OP_LABEL_TYPE, BOOMERANG_OP_STB_RESPONSE_SAVE),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0,
                        "SAVE + REMINDER",
                        PendingIntent.getBroadcast(
                                context.getApplicationContext(),
                                requestCode + 1,
                                new Intent(BOOMERANG_OP_ACTION_TYPE_STB).putExtra("nKey", n_key).putExtra("nId", n_id).putExtra(BOOMERANG_OP_LABEL_TYPE, BOOMERANG_OP_STB_RESPONSE_SAVE_AND_REMINDER),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        requestCode + 2,
                        new Intent(BOOMERANG_OP_ACTION_TYPE_STB).putExtra("nKey", n_key).putExtra("nId", n_id).putExtra(BOOMERANG_OP_LABEL_TYPE, BOOMERANG_OP_STB_RESPONSE_DISMISS),
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // The registry must be initialized before the preferences book is read below.
        if(!BookRegistry.isInitialized()) {
            BookRegistry.init(context);
        }

        // BLOCK is added only when the preference is true. A missing key counts as false.
        if(BookRegistry.getBook("preferences").read("allowBlockFromNotification", false)) {
            n.addAction(0,
                "BLOCK",
                PendingIntent.getBroadcast(
                        context.getApplicationContext(),
                        requestCode + 3,
                        new Intent(BOOMERANG_OP_ACTION_TYPE_STB).putExtra("nKey", n_key).putExtra("nId", n_id).putExtra(BOOMERANG_OP_LABEL_TYPE, BOOMERANG_OP_STB_RESPONSE_BLOCK),
                        PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            System.out.println("allowBlockFromNotification is FALSE");
        }

        // Priority and time are written onto the built Notification, overriding whatever the
        // builder held.
        Notification built = n.build();
        built.priority = priority;
        built.when = when;

        return built;
    }

    public static Notification getRescheduleNotification(Context context, String n_key, String pkg_name, String n_contents, String public_n_contents , long when, int priority, int visibility, int n_id) {
        String app_name = "Unknown";

        PackageManager packageManager = context.getPackageManager();

        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(pkg_name, PackageManager.GET_META_DATA);
            app_name = (String) packageManager.getApplicationLabel(ai);
        } catch (PackageManager.NameNotFoundException ignored) { // application just uninstalled or something
        }

        // Each notification's prompt takes the four codes from n_id * 4, so the prompts of
        // notifications with nearby ids, or built within a few milliseconds, share none.
        int requestCode = n_id * 4;

        // Null or empty content falls back to the app name.
        if(n_contents == null || n_contents.equals("")) {
            n_contents = app_name;
        }

        Notification notif = _build(context, n_key, app_name, n_contents, when, priority, n_id, requestCode);

        if(android.os.Build.VERSION.SDK_INT >= 21) { // LOLLIPOP AND LATER
            // The public hidden version of the notification will have the the notification content replaced.
            // This way, when you peek on a notification (without unlocking) on the lock screen, only the
            // public version of the notification is visible. Setting the notifications content as the
            // application name stops sensitive information from being viewed without unlocking.

            if(public_n_contents == null || public_n_contents.equals("")) {
                public_n_contents = app_name;
            }

            // Reuses requestCode, so the public copy's actions are the same PendingIntents as the
            // main one's.
            notif.publicVersion = _build(context, n_key, app_name, public_n_contents, when, priority, n_id, requestCode);
            // Set only from API 21. Below that, the visibility argument is ignored.
            notif.visibility = visibility;
        }

        return notif;
    }

}
