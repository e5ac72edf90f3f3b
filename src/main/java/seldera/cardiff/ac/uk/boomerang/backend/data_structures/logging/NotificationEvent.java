/*
 * Records one notification event for logging: when and what happened, a context snapshot taken at
 * construction, and the ranking state if a map was given. It also stores the device's time-zone
 * and daylight-saving offsets in hours, the notification itself and a list of package names.
 */
package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging;

import android.content.Context;
import android.service.notification.NotificationListenerService;

import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context.OneTimeNotificationContext;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.notifications.NotificationRankingState;

import java.util.Calendar;

public class NotificationEvent {
    public long et;
    public EventType ty;
    public OneTimeNotificationContext oc;
    public NotificationRankingState rs;
    public float to;
    public float ds;
    public StorableNotification en;
    public String[] pn;

    private NotificationEvent() { }


    public NotificationEvent( Context context,
                              long eventTime,
                              EventType type,
                              StorableNotification notification,
                              NotificationListenerService.RankingMap rankingMap,
                              String[] boomerangdPackageNames ) {
        this.et = eventTime;
        this.ty = type;
        this.oc = OneTimeNotificationContext.generateForNotification(context);
        if (rankingMap != null) {
            // rs stays null when no ranking map is passed.
            this.rs = NotificationRankingState.generate(rankingMap);
        }
        // offsets from UTC in hours
        this.to = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 3600000f;
        this.ds = Calendar.getInstance().get(Calendar.DST_OFFSET) / 3600000f;
        this.en = notification;
        this.pn = boomerangdPackageNames;

    }

    public enum EventType {
        POSTED, REMOVED, UPDATE, DISMISS_ALL
    }
}
