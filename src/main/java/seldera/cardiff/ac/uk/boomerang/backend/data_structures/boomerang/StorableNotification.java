package seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

/**
 * A notification as Boomerang keeps it: its meta data, its content in the form of its style, and
 * the same of its public version when it has one.
 */
public class StorableNotification {

    public StorableNotificationMeta meta;
    public StorableNotificationContent content;
    public StorableNotification publicVersion;

    public StorableNotification() {

    }

    public static StorableNotification from(StatusBarNotification sbn, boolean isPublic) {
        StorableNotification storable = new StorableNotification();
        storable.meta = new StorableNotificationMeta(sbn, isPublic);

        Notification notification = sbn.getNotification();
        if (Build.VERSION.SDK_INT >= 21 && isPublic) {
            notification = notification.publicVersion;
        }
        // The content takes the style of the notification itself, so content always matches
        // meta.st.
        storable.content = StorableNotificationContent.from(notification.extras, storable.meta.st);

        if (Build.VERSION.SDK_INT >= 21 && !isPublic && notification.publicVersion != null) {
            storable.publicVersion = from(sbn, true);
        }
        return storable;
    }

    /**
     * @return 1 for big text, 2 for big picture, 3 for inbox, 0 for any other notification
     */
    public static int getNotificationStyle(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        if (extras.containsKey(Notification.EXTRA_BIG_TEXT)) return 1;
        if (extras.containsKey(Notification.EXTRA_PICTURE)) return 2;
        if (extras.containsKey(Notification.EXTRA_TEXT_LINES)) return 3;
        return 0;
    }
}
