package seldera.cardiff.ac.uk.device.state;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaRouter;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;

import java.lang.reflect.Method;

/**
 * Static readers of device state. Booleans come back as 1 or 0, and values the running API level
 * cannot supply come back as -1 or null. Callers depend on the fixed positions inside each array.
 */
public class SystemStateReader {

    // Calls the hidden AudioSystem.isStreamActive via reflection; 1 or 0, or null if unavailable
    private static Integer isStreamActive(int riStream){
        // Any reflection failure, whether a missing class or method or a failed invoke, falls
        // through to the null return.
        try
        {
            final Class<?> loAudioSystem = Class.forName("android.media.AudioSystem");

            if (loAudioSystem != null)
            {
                final Method isStreamActive = loAudioSystem.getDeclaredMethod("isStreamActive",
                        Integer.TYPE, Integer.TYPE);

                if (isStreamActive != null)
                {
                    // The method is static, so the receiver passed to invoke is null.
                    return ((Boolean)isStreamActive.invoke(null, riStream, 0)) ? 1 : 0;
                }
            }
        }
        catch (final Exception e)
        {
        }
        return null;
    }

    /**
     * Sixteen values in fixed order: mode, ringer mode, then a current/max volume pair for
     * notification, ring, alarm, music, DTMF, system and voice call.
     */
    public static int[] getAudioState(Context context){
        final AudioManager loAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return new int[]{
                loAudioManager.getMode(),
                loAudioManager.getRingerMode(),
                loAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
                loAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                loAudioManager.getStreamVolume(AudioManager.STREAM_RING),
                loAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING),
                loAudioManager.getStreamVolume(AudioManager.STREAM_ALARM),
                loAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                loAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                loAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                loAudioManager.getStreamVolume(AudioManager.STREAM_DTMF),
                loAudioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF),
                loAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM),
                loAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM),
                loAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
                loAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)

        };
    }

    /**
     * On API 21 and up this returns six slots, each -1 when its setting is absent or unreadable.
     * Slot 5 is read only when full is true and otherwise stays 0. Below API 21 it returns null.
     */
    public static int[] getNotificationSettings(Context context, boolean full){
        if (Build.VERSION.SDK_INT >= 21) {
            int[] settings = new int[6];
            // The two-argument getInt throws when the key is absent. Each key has its own catch so
            // that one missing setting does not blank the others.
            try{
                settings[0] = Settings.Global.getInt(context.getContentResolver(), "heads_up_notifications_enabled");
            } catch (Exception e){
                settings[0] = -1;
            }
            try{
                settings[1] = Settings.System.getInt(context.getContentResolver(), "notification_light_pulse");
            } catch (Exception e){
                settings[1] = -1;
            }
            try{
                settings[2] = Settings.Secure.getInt(context.getContentResolver(), "lock_screen_allow_private_notifications");
            } catch (Exception e){
                settings[2] = -1;
            }
            try{
                settings[3] = Settings.Secure.getInt(context.getContentResolver(), "lock_screen_show_notifications");
            } catch (Exception e){
                settings[3] = -1;
            }
            try{
                settings[4] = Settings.System.getInt(context.getContentResolver(), "notifications_use_ring_volume");
            } catch (Exception e){
                settings[4] = -1;
            }
            if(full){
                try{
                    settings[5] = Settings.System.getInt(context.getContentResolver(), "sms_default_application");
                } catch (Exception e){
                    settings[5] = -1;
                }
            }
            return settings;
        } else{
            return null;
        }
    }

    /**
     * Eight fields per network. A null NetworkInfo yields an empty array rather than null, so
     * callers must check the length before indexing.
     */
    private static Object[] networkInfoToArray(NetworkInfo netInfo){
        if(netInfo != null){
            return new Object[]{
                    netInfo.getSubtype(),
                    netInfo.getState(),
                    netInfo.getType(),
                    netInfo.isAvailable() ? 1 : 0,
                    netInfo.isConnected() ? 1 : 0,
                    netInfo.isConnectedOrConnecting() ? 1 : 0,
                    netInfo.isFailover() ? 1 : 0,
                    netInfo.isRoaming() ? 1 : 0
            };
        } else{
            return new Object[]{};
        }
    }

    /**
     * There is one row per network. Each preallocated row is replaced, so a row can be empty when
     * its NetworkInfo lookup returns null.
     */
    public static Object[][] getNetworkInfos(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);if (Build.VERSION.SDK_INT < 21) {
            NetworkInfo[] infos = cm.getAllNetworkInfo();
            Object[][] networkInfos = new Object[infos.length][8];
            int pos = 0;
            for (NetworkInfo netInfo : infos) {
                networkInfos[pos] = networkInfoToArray(netInfo);
                pos++;
            }
            return  networkInfos;
        } else{
            Network[] nets = cm.getAllNetworks();

            Object[][] networkInfos = new Object[nets.length][8];
            int pos = 0;
            for (Network net : nets) {
                NetworkInfo netInfo = cm.getNetworkInfo(net);
                networkInfos[pos] = networkInfoToArray(netInfo);
                pos++;
            }
            return  networkInfos;
        }
    }

    /**
     * Returns 1 when the screen is on. From API 20 any default-display state other than STATE_OFF
     * counts as on.
     */
    public static int getScreenState(Context context){
        if (Build.VERSION.SDK_INT < 20) {
            PowerManager powerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            return (powerMgr.isScreenOn()) ? 1 : 0;
        } else{
            DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            return (dm.getDisplay(Display.DEFAULT_DISPLAY).getState() != Display.STATE_OFF) ? 1 : 0;
        }
    }

    /**
     * One row per display holding id, state, flags, valid as 1/0, and rotation, which is five
     * entries. Each row replaces the one preallocated. State is null below API 20, which lacks it.
     * Returns null below API 17.
     */
    public static Object[] getDisplayInfo(Context context){
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = dm.getDisplays();
            int count = 0;
            Object[][] displayInfos = new Object[displays.length][4];
            for (Display display: displays) {
                displayInfos[count] = new Object[]{
                        display.getDisplayId(),
                        Build.VERSION.SDK_INT >= 20 ? display.getState() : null,
                        display.getFlags(),
                        display.isValid() ? 1 : 0,
                        display.getRotation()
                };
                count++;
            }
            return displayInfos;
        } else{
            return null;
        }
    }

    /**
     * Nine columns per route at fixed positions. Fields the running level lacks are left null so
     * the columns line up across versions: index 2 (connecting) below 18, and index 3 (enabled) on
     * 16. Returns null below API 16.
     */
    public static Object[][] getMediaRoutes(Context context){
        if (Build.VERSION.SDK_INT >= 16) {
            MediaRouter mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);

            int count = mediaRouter.getRouteCount();
            Object[][] routes = new Object[count][9];
            for (int i = 0; i < count; i++) {
                MediaRouter.RouteInfo route = mediaRouter.getRouteAt(i);
                MediaRouter.RouteCategory category = route.getCategory();
                if (Build.VERSION.SDK_INT == 16) {
                    routes[i] = new Object[]{
                            route.getPlaybackStream(),
                            route.getPlaybackType(),
                            null,
                            null,
                            route.getVolume(),
                            route.getVolumeMax(),
                            route.getVolumeHandling(),
                            route.getSupportedTypes(),
                            (category == null) ? null : category.getName()
                    };
                } else if (Build.VERSION.SDK_INT == 17) {
                    routes[i] = new Object[]{
                            route.getPlaybackStream(),
                            route.getPlaybackType(),
                            null,
                            route.isEnabled() ? 1 : 0,
                            route.getVolume(),
                            route.getVolumeMax(),
                            route.getVolumeHandling(),
                            route.getSupportedTypes(),
                            (category == null) ? null : category.getName()
                    };
                } else if (Build.VERSION.SDK_INT >= 18) {
                    routes[i] = new Object[]{
                            route.getPlaybackStream(),
                            route.getPlaybackType(),
                            route.isConnecting() ? 1 : 0,
                            route.isEnabled() ? 1 : 0,
                            route.getVolume(),
                            route.getVolumeMax(),
                            route.getVolumeHandling(),
                            route.getSupportedTypes(),
                            (category == null) ? null : category.getName()
                    };
                }
            }
            return routes;
        }
        return null;
    }

    /**
     * Array length grows with API level: 1 on 20 (interactive), 2 on 21–22 (adds power save), and
     * 3 on 23 and up (adds device idle). Below 20 it returns null, so callers must check the
     * length.
     */
    public static int[] getPowerState(Context context){
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= 23) {
            return new int[]{
                    powerManager.isInteractive() ? 1 : 0,
                    powerManager.isPowerSaveMode() ? 1 : 0,
                    powerManager.isDeviceIdleMode() ? 1 : 0
            };
        } else if (Build.VERSION.SDK_INT >= 21){
            return new int[]{
                    powerManager.isInteractive() ? 1 : 0,
                    powerManager.isPowerSaveMode() ? 1 : 0
            };
        } else if (Build.VERSION.SDK_INT == 20){
            return new int[]{
                    powerManager.isInteractive() ? 1 : 0
            };
        } else {
            return null;
        }
    }

    public static int getKeyguardState(Context context){
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The result is inverted: 0 while keyguard restricted input mode is on, 1 otherwise.
        return (keyguardManager.inKeyguardRestrictedInputMode()) ? 0 : 1;
    }

    /**
     * ACTION_BATTERY_CHANGED is sticky. Registering a null receiver returns the last broadcast
     * without subscribing, or null if none exists.
     */
    public static Object[] getBatteryState(Context context){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        if (batteryStatus != null) {
            // Level and scale are raw values, so level 45 with scale 100 means 45 percent. Missing
            // int extras read as -1.
            return new Object[]{
                    batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1),
                    batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                    batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
                    batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1),
                    batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1),
                    batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY),
                    batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false) ? 1 : 0
            };
        } else{
            return null;
        }
    }

    /**
     * These settings live in System before API 17 and in Global from 17, so the table is chosen by
     * version. Returns -1 when unset.
     */
    public static int getAirplaneMode(Context context){
        if (Build.VERSION.SDK_INT < 17) {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1);
        } else{
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, -1);
        }
    }

    public static String getNotificationListeners(Context context){
        // Raw stored string. It is null when the setting is unset.
        return Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
    }

    /**
     * Returns -1 below API 21 or when zen_mode is absent.
     */
    public static int getZenMode(Context context){
        if (Build.VERSION.SDK_INT >= 21) {
            try{
                return Settings.Global.getInt(context.getContentResolver(), "zen_mode");
            } catch (Exception e){
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * The same six slots, with slot 5 also read.
     */
    public static int[] getNotificationSettingsFull(Context context){
        return getNotificationSettings(context, true);
    }

    public static int getBluetoothOn(Context context){
        if (Build.VERSION.SDK_INT < 17) {
            // Uses the same System/Global split by API level as airplane mode.
            return Settings.System.getInt(context.getContentResolver(),Settings.System.BLUETOOTH_ON, -1);
        } else{
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BLUETOOTH_ON, -1);
        }
    }

    public static int getWifiOn(Context context){
        if (Build.VERSION.SDK_INT < 17) {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_ON, -1);
        } else{
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_ON, -1);
        }
    }

    public static int getDataRoaming(Context context){
        if (Build.VERSION.SDK_INT < 17) {
            return Settings.System.getInt(context.getContentResolver(), Settings.System.DATA_ROAMING , -1);
        } else{
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING  , -1);
        }
    }

    /**
     * Fourteen values. Index 6 (volume fixed) is null below API 21, which keeps indices 7–13
     * stable. Those last indices come from the reflective stream check, and are null where it
     * fails.
     */
    public static Integer[] getAudioFlags(Context context){
        final AudioManager loAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= 21) {
            return new Integer[]{
                    loAudioManager.isBluetoothA2dpOn() ? 1 : 0,
                    loAudioManager.isBluetoothScoOn() ? 1 : 0,
                    loAudioManager.isBluetoothScoAvailableOffCall() ? 1 : 0,
                    loAudioManager.isMusicActive() ? 1 : 0,
                    loAudioManager.isSpeakerphoneOn() ? 1 : 0,
                    loAudioManager.isWiredHeadsetOn() ? 1 : 0,
                    loAudioManager.isVolumeFixed() ? 1 : 0,
                    isStreamActive(AudioManager.STREAM_ALARM),
                    isStreamActive(AudioManager.STREAM_DTMF),
                    isStreamActive(AudioManager.STREAM_VOICE_CALL),
                    isStreamActive(AudioManager.STREAM_SYSTEM),
                    isStreamActive(AudioManager.STREAM_RING),
                    isStreamActive(AudioManager.STREAM_NOTIFICATION),
                    isStreamActive(AudioManager.STREAM_MUSIC)
            };
        } else{
            return new Integer[]{
                    loAudioManager.isBluetoothA2dpOn() ? 1 : 0,
                    loAudioManager.isBluetoothScoOn() ? 1 : 0,
                    loAudioManager.isBluetoothScoAvailableOffCall() ? 1 : 0,
                    loAudioManager.isMusicActive() ? 1 : 0,
                    loAudioManager.isSpeakerphoneOn() ? 1 : 0,
                    loAudioManager.isWiredHeadsetOn() ? 1 : 0,
                    null,
                    isStreamActive(AudioManager.STREAM_ALARM),
                    isStreamActive(AudioManager.STREAM_DTMF),
                    isStreamActive(AudioManager.STREAM_VOICE_CALL),
                    isStreamActive(AudioManager.STREAM_SYSTEM),
                    isStreamActive(AudioManager.STREAM_RING),
                    isStreamActive(AudioManager.STREAM_NOTIFICATION),
                    isStreamActive(AudioManager.STREAM_MUSIC)
            };
        }
    }

    /**
     * Six strings in URI/title pairs for ringtone, notification and alarm. Each slot is left null
     * when its own lookup throws.
     */
    public static String[] getRingtones(Context context){
        String ringtoneUri = null, notificationUri = null, alarmUri = null,
                ringtoneName = null, notificationName = null, alarmName = null;

        Uri tmp;
        try{
            tmp = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtoneUri = tmp.toString();
        } catch (Exception e){
        }
        try{
            tmp = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            notificationUri = tmp.toString();
        } catch (Exception e){
        }
        try{
            tmp = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            alarmUri = tmp.toString();
        } catch (Exception e){
        }
        try{
            // Titles re-resolve the default URI instead of reusing the values above, so each title
            // is independent of whether its URI lookup succeeded.
            ringtoneName = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)).getTitle(context);
        } catch (Exception e){
        }
        try{
            notificationName = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).getTitle(context);
        } catch (Exception e){
        }
        try{
            alarmName = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)).getTitle(context);
        } catch (Exception e){
        }
        return new String[]{ringtoneUri, ringtoneName, notificationUri, notificationName, alarmUri, alarmName};
    }
}
