package seldera.cardiff.ac.uk.boomerang.backend.operations;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import seldera.cardiff.ac.uk.boomerang.backend.operations.keepalive.ServiceChecker;
import seldera.cardiff.ac.uk.boomerang.utils.KeepAliveUtils;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

/**
 * The long-running service that ServiceChecker keeps alive. It holds the receiver for the system
 * events that reach only registered receivers.
 */
public class BoomerangOperationService extends Service {

    private SystemEventBroadcastReceiver systemEventReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!BookRegistry.isInitialized()) BookRegistry.init(this);

        if (systemEventReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            systemEventReceiver = new SystemEventBroadcastReceiver();
            registerReceiver(systemEventReceiver, filter);
            KeepAliveUtils.logEvent(KeepAliveUtils.KEEP_ALIVE_EVENT_SYSTEM_EVENT_START);
        }

        if (intent != null) ServiceChecker.completeWakefulIntent(intent);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (systemEventReceiver != null) {
            unregisterReceiver(systemEventReceiver);
            systemEventReceiver = null;
            KeepAliveUtils.logEvent(KeepAliveUtils.KEEP_ALIVE_EVENT_SYSTEM_EVENT_STOP);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
