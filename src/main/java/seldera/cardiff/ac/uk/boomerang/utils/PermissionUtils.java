/*
 * Checks whether this app's notification listener is enabled, and stores two flags, participation
 * consent and a has-initialised marker, in a private preferences file.
 */
package seldera.cardiff.ac.uk.boomerang.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import seldera.cardiff.ac.uk.boomerang.backend.operations.BoomerangNotificationListener;

public class PermissionUtils {
    /**
     * Check if notification access has already been granted
     *
     * @param context application context
     * @return true if notification access has been granted, false if otherwise
     */
    public static boolean hasNotificationAccessBeenGranted(Context context) {
        String notificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (notificationListeners != null) {
            // The setting holds colon-separated flattened component names; a substring match on
            // this app's listener name counts as granted.
            return notificationListeners.contains(new ComponentName(context, BoomerangNotificationListener.class).flattenToString());
        }

        return false;
    }

    private static SharedPreferences getConsentSharedPreferences(Context context) {
        return context.getSharedPreferences("consentStorage", Context.MODE_PRIVATE);
    }

    public static boolean getConsent(Context context) {
        // Defaults to false, so no consent is assumed until saveConsent stores true.
        return getConsentSharedPreferences(context).getBoolean("participationConsent", false);
    }

    public static boolean getHasInit(Context context) {
        return getConsentSharedPreferences(context).getBoolean("hasinitd", false);
    }

    public static void saveHasInit(Context context, boolean hasInit) {
        // commit writes to disk synchronously on the calling thread, so the flag is stored before
        // the method returns; its success result is ignored.
        getConsentSharedPreferences(context).edit().putBoolean("hasinitd", hasInit).commit();
    }

    public static void saveConsent(Context context, boolean consent) {
        getConsentSharedPreferences(context)
                .edit()
                .putBoolean("participationConsent", consent)
                .commit();
    }
}
