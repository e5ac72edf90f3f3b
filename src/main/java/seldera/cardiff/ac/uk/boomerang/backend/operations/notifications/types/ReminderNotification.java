/*
 * Turns a stored StorableNotification into a reminder notification. buildNotification resolves the
 * source app's label and flattens the stored text. It then calls _buildInternal once for the main
 * notification and, on API 21 and later, once more for the stored public version. Both copies get
 * the same n_key and n_id, so their actions send the same broadcasts.
 */
package seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;

import static seldera.cardiff.ac.uk.boomerang.backend.operations.BoomerangOperationServiceHelpers.*;

/**
 * Builds the reminder for a saved notification, with remind-later, open and dismiss broadcasts.
 */
public class ReminderNotification {

    /**
     * All three broadcasts carry the same action with nKey and nId extras and differ only in the
     * response type. Since PendingIntent matching ignores extras, each one gets its own request
     * code (n_id, n_id + 1, n_id + 2) so that FLAG_UPDATE_CURRENT does not fold them into one. For
     * example, n_id 40 uses 40, 41 and 42.
     */
    private static Notification _buildInternal(Context context, String app_name, String n_key, int n_id, String content) {
        // Pretty much all notification parameters are normal
        // Except for the fact that we have notification actions
        // And that the notification cannot be dismissed

        Bundle extras = new Bundle();
        // Same extra key as SaveToBoomerangNotification.DO_NOT_RESCHEDULE.
        extras.putBoolean("doNotReschedule", true);

        // setOnlyAlertOnce stops a second notify with the same ID from replaying the sound,
        // vibration and lights that DEFAULT_ALL requests.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setContentTitle("Reminder for " + app_name + " notification")
                .setContentText(content)
                .setCategory("recommendation")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.transparent)
                .setOnlyAlertOnce(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle("Reminder for " + app_name + " notification")
                        .bigText(content))
                .setExtras(extras)
                .setDefaults(Notification.DEFAULT_ALL)
                .addAction( //// [[ REMIND LATER ACTION ]] ////
                        R.drawable.transparent,
                        "REMIND ME AGAIN LATER",
                        PendingIntent.getBroadcast(context,
                                n_id,
                                new Intent(BOOMERANG_OP_ACTION_TYPE_REMINDER).putExtra(BOOMERANG_OP_LABEL_TYPE, BOOMERANG_OP_REMINDER_RESPONSE_DELAY).putExtra("nKey", n_key).putExtra("nId", n_id),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentIntent( //// [[ OPEN ]] ////
                        PendingIntent.getBroadcast(context,
                                n_id + 1,
                                new Intent(BOOMERANG_OP_ACTION_TYPE_REMINDER).putExtra(BOOMERANG_OP_LABEL_TYPE, BOOMERANG_OP_REMINDER_RESPONSE_OPEN).putExtra("nKey", n_key).putExtra("nId", n_id),
                                PendingIntent.FLAG_UPDATE_CURRENT)
                )
                .setDeleteIntent( //// [[ DISMISS ]] ////
                        PendingIntent.getBroadcast(context,
                                n_id + 2,
                                new Intent(BOOMERANG_OP_ACTION_TYPE_REMINDER).putExtra(BOOMERANG_OP_LABEL_TYPE, BOOMERANG_OP_REMINDER_RESPONSE_DISMISS).putExtra("nKey", n_key).putExtra("nId", n_id),
                                PendingIntent.FLAG_UPDATE_CURRENT));

        return nb.build();
    }

    public static Notification buildNotification(Context context, StorableNotification storableNotification, int n_id, String n_key) {

        // Stays "Unknown" when the package can no longer be found.
        String app_name = "Unknown";
        PackageManager packageManager = context.getPackageManager();

        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(storableNotification.meta.pk, PackageManager.GET_META_DATA);
            app_name = (String) packageManager.getApplicationLabel(ai);
        } catch (PackageManager.NameNotFoundException ignored) { // application just uninstalled or something
        }

        // The title line is followed by a newline and then the lines joined with no separator. For
        // example, tt "Hi" with t ["a", "b"] gives "Hi\nab". A null or empty t leaves just tt.
        String fullContent = storableNotification.content.tt;

        if( storableNotification.content.t != null && storableNotification.content.t.length > 0 ) {
            fullContent = fullContent + "\n";
            for(CharSequence line : storableNotification.content.t) { fullContent = fullContent + line; }
        }

        Notification notif = _buildInternal(context, app_name, n_key, n_id, fullContent);

        // Both publicVersion and visibility are notification fields that exist only from API 21.
        // Visibility is copied from meta.v even when there is no stored public version.
        if(android.os.Build.VERSION.SDK_INT >= 21) { // LOLLIPOP AND LATER
            // The public version shown on the lock screen is built from the stored public content.
            if(storableNotification.publicVersion != null) {
                String fullPublicContent = storableNotification.publicVersion.content.tt;

                if( storableNotification.publicVersion.content.t != null && storableNotification.publicVersion.content.t.length > 0 ) {
                    fullPublicContent = fullPublicContent + "\n";
                    for(CharSequence line : storableNotification.publicVersion.content.t) { fullPublicContent = fullPublicContent + line; }
                }

                // Same n_id and n_key as the main copy, so acting on the lock-screen version
                // triggers the same responses.
                notif.publicVersion = _buildInternal(context, app_name, n_key, n_id, fullPublicContent);
            }
            notif.visibility = storableNotification.meta.v;
        }

        return notif;
    }


}
