package seldera.cardiff.ac.uk.boomerang.backend.operations;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import seldera.cardiff.ac.uk.boomerang.backend.config.BoomerangConfig;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.NotificationEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.notifications.FilterHintEvent;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.notifications.NotificationRankingState;
import seldera.cardiff.ac.uk.boomerang.utils.KeepAliveUtils;
import seldera.cardiff.ac.uk.logging.Logger;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.util.Calendar;
import java.util.List;

import static seldera.cardiff.ac.uk.boomerang.backend.operations.BoomerangOperationServiceHelpers.*;

/**
 * Receives every posted and removed notification. It logs each event, and hands a notification
 * that Boomerang may save to the save prompt through the temporary store.
 */
public class BoomerangNotificationListener extends NotificationListenerService {

    /**
     * The active notifications as they were before the current event, to tell updates apart.
     */
    private StatusBarNotification[] activeNotifications;

    private final BroadcastReceiver snapshotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long now = Calendar.getInstance().getTimeInMillis();
            BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(BOOMERANG_OP_ACTION_TYPE_SNAPSHOT))
                    .write(String.valueOf(now), BoomerangNotificationListenerHelpers
                            .convertNotificationStack(currentNotifications()));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (!BookRegistry.isInitialized()) BookRegistry.init(this);
        registerReceiver(snapshotReceiver, new IntentFilter(BOOMERANG_OP_ACTION_TYPE_SNAPSHOT));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(snapshotReceiver);
        super.onDestroy();
    }

    private StatusBarNotification[] currentNotifications() {
        try {
            return getActiveNotifications();
        } catch (Exception e) {
            // Not connected to the notification manager
            return null;
        }
    }

    private void logNotificationEvent(StorableNotification notification, RankingMap rankingMap, NotificationEvent.EventType type) {
        long now = Calendar.getInstance().getTimeInMillis();
        List<String> whitelisted = BookRegistry.getBook(
                "seldera.cardiff.ac.uk.boomerang.applicationWhitelist").getKeys();
        BookRegistry.getBook(BoomerangConfig.getBookNameForNotificationMetaData())
                .write(String.valueOf(now), new NotificationEvent(this, now, type,
                        notification, rankingMap,
                        whitelisted.toArray(new String[whitelisted.size()])));
    }

    @Override
    public void onListenerConnected() {
        activeNotifications = currentNotifications();
        KeepAliveUtils.logEvent(KeepAliveUtils.KEEP_ALIVE_EVENT_LISTENER_EVENT_START);
    }

    @Override
    public void onListenerDisconnected() {
        KeepAliveUtils.logEvent(KeepAliveUtils.KEEP_ALIVE_EVENT_LISTENER_EVENT_STOP);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
        Logger.printLine("@onNotificationPosted " + sbn.getPackageName());
        StorableNotification storable = StorableNotification.from(sbn, false);
        logNotificationEvent(storable, rankingMap,
                BoomerangNotificationListenerHelpers.isAnUpdate(activeNotifications, sbn)
                        ? NotificationEvent.EventType.UPDATE : NotificationEvent.EventType.POSTED);
        activeNotifications = currentNotifications();

        if (BoomerangNotificationListenerHelpers.isValidForBoomerang(this, sbn)) {
            String key = BoomerangConfig.getKeyForBoomerangdNotification(sbn);
            BookRegistry.getBook(BoomerangConfig.TEMP_NOTIFICATION_STORE).write(key, storable);

            Notification notification = sbn.getNotification();
            Intent push = new Intent(BOOMERANG_OP_ACTION_TYPE_STB)
                    .putExtra(BOOMERANG_OP_LABEL_TYPE, BOOMERANG_OP_STB_PUSH)
                    .putExtra("nKey", key)
                    // One prompt and one expiry alarm per key, so the id comes from the key.
                    .putExtra("nId", key.hashCode())
                    .putExtra("nPkg", sbn.getPackageName())
                    .putExtra("nTitle", storable.content.tt)
                    .putExtra("nPriority", notification.priority)
                    .putExtra("nVis", notification.visibility)
                    .putExtra("nWhen", notification.when);
            if (storable.publicVersion != null) {
                push.putExtra("nPublicTitle", storable.publicVersion.content.tt);
            }
            sendBroadcast(push);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap) {
        logNotificationEvent(StorableNotification.from(sbn, false), rankingMap, NotificationEvent.EventType.REMOVED);
        activeNotifications = currentNotifications();
    }

    @Override
    public void onNotificationRankingUpdate(RankingMap rankingMap) {
        long now = Calendar.getInstance().getTimeInMillis();
        BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(BoomerangConfig.BOOK_RANKING_UPDATE))
                .write(String.valueOf(now), NotificationRankingState.generate(rankingMap));
    }

    private void logFilterHintEvent(int type, int value) {
        FilterHintEvent event = new FilterHintEvent();
        event.ty = type;
        event.vl = value;
        event.et = Calendar.getInstance().getTimeInMillis();
        BookRegistry.getBook(BoomerangConfig.getBookNameForLogging(BoomerangConfig.BOOK_FILTER_HINT_CHANGES))
                .write(String.valueOf(event.et), event);
    }

    @Override
    public void onInterruptionFilterChanged(int interruptionFilter) {
        logFilterHintEvent(FilterHintEvent.TYPE_FILTER_UPDATE, interruptionFilter);
    }

    @Override
    public void onListenerHintsChanged(int hints) {
        logFilterHintEvent(FilterHintEvent.TYPE_HINT_UPDATE, hints);
    }
}
