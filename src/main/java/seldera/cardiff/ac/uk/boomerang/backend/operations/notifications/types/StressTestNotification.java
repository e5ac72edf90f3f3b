/*
 * Posts a plain auto-cancelling notification whose ID is offset from the caller's id. Each
 * distinct id adds another notification, and reusing an id replaces the earlier one.
 */
package seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import seldera.cardiff.ac.uk.boomerang.R;

public class StressTestNotification {

    public static void push(Context context, int id) {
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context)
                .setContentTitle("Boomerang")
                .setContentText("Some picture bro")
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.transparent)
                .setOnlyAlertOnce(true)
                .setDefaults(Notification.DEFAULT_ALL);
        NotificationManager notificationManager = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The fixed offset keeps these IDs apart from small ones such as the persistent
        // notification's 112.
        notificationManager.notify(11111111 + id, noti.build());
    }

}
