/*
 * Answers device-state questions from system sources: whether one named accessibility service is
 * enabled, whether the screen and keyguard readings both equal 1, and whether a given service
 * class is running. The class keeps no state of its own.
 */
package seldera.cardiff.ac.uk.boomerang.utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import seldera.cardiff.ac.uk.device.state.SystemStateReader;

public class DeviceUtils {
    public static boolean isAccessibilityEnabled(ContentResolver contentResolver) {
        final String UsageEventMonitoringService_COMPONENT = "seldera.cardiff.ac.uk.projectm/seldera.cardiff.ac.uk.projectm.backend.UsageEventMonitoringService";

        // The value is a colon-separated list of flattened component names, or null if unset,
        // which leads straight to false.
        String settingValue = android.provider.Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (settingValue != null) {
            TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
            mStringColonSplitter.setString(settingValue);

            while (mStringColonSplitter.hasNext()) {
                String accessibilityService = mStringColonSplitter.next();

                // Whole entries are compared ignoring case, so an entry that only contains the
                // target name does not match.
                if (accessibilityService.equalsIgnoreCase(UsageEventMonitoringService_COMPONENT)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isDeviceInUse(Context context) {
        return SystemStateReader.getScreenState(context) == 1
                && SystemStateReader.getKeyguardState(context) == 1;
    }

    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        boolean serviceFound = false;

        // The loop never breaks, so every entry is scanned; any exact class-name match makes the
        // result true.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                serviceFound = true;
            }
        }

        return serviceFound;
    }
}
