package seldera.cardiff.ac.uk.boomerang.backend.operations.notifications.types;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import seldera.cardiff.ac.uk.boomerang.R;
import seldera.cardiff.ac.uk.boomerang.utils.PreferenceUtils;
import seldera.cardiff.ac.uk.boomerang.utils.TimeUtils;

import java.util.Calendar;

import static seldera.cardiff.ac.uk.boomerang.backend.operations.BoomerangOperationServiceHelpers.*;

/**
 * The evening prompt that asks the user to review the day's saved notifications. Each broadcast
 * uses its bopType as request code, so the push, expiry and responses are separate PendingIntents.
 */
public class EndOfDayReviewNotification {

    private static final int REVIEW_HOUR = 20;

    private static PendingIntent getBroadcast(Context context, int bopType, int flags) {
        return PendingIntent.getBroadcast(context, bopType,
                new Intent(BOOMERANG_OP_ACTION_TYPE_EODREVIEW).putExtra(BOOMERANG_OP_LABEL_TYPE, bopType),
                flags);
    }

    /**
     * Sets this evening's push (tomorrow's once the evening has passed) unless one is pending.
     */
    public static void schedulePushIfNeeded(Context context) {
        if (!PreferenceUtils.isReceiveEndOfDayReviewNotificationsSet(context)
                || getBroadcast(context, BOOMERANG_OP_EODREVIEW_PUSH, PendingIntent.FLAG_NO_CREATE) != null) {
            return;
        }
        Calendar target = TimeUtils.getMidnightCalendarForCurrentDay();
        target.set(Calendar.HOUR_OF_DAY, REVIEW_HOUR);
        if (target.before(Calendar.getInstance())) {
            target.add(Calendar.DAY_OF_YEAR, 1);
        }
        TimeUtils.setAlarm(context,
                getBroadcast(context, BOOMERANG_OP_EODREVIEW_PUSH, PendingIntent.FLAG_UPDATE_CURRENT),
                target.getTimeInMillis());
    }

    public static Notification getReviewNotification(Context context) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.transparent)
                .setContentTitle("How did Boomerang do today?")
                .setContentText("Tap to review the notifications you saved")
                .setCategory("recommendation")
                .setAutoCancel(true)
                .setContentIntent(getBroadcast(context, BOOMERANG_OP_EODREVIEW_RESPONSE_OPEN,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(getBroadcast(context, BOOMERANG_OP_EODREVIEW_RESPONSE_DISMISS,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    public static PendingIntent getEndOfDayReviewExpirePendingIntent(Context context) {
        return getBroadcast(context, BOOMERANG_OP_EODREVIEW_EXPIRE, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The PendingIntent that the expiry alarm holds, with its extras left as they are, for
     * cancelling that alarm.
     */
    public static PendingIntent getEndOfDayReviewPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, BOOMERANG_OP_EODREVIEW_EXPIRE,
                new Intent(BOOMERANG_OP_ACTION_TYPE_EODREVIEW), 0);
    }
}
