package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context;

import android.content.Context;

import seldera.cardiff.ac.uk.device.state.SystemStateReader;

import java.util.Calendar;

/**
 * A snapshot of the device state at one point in time.
 */
public class OneTimeNotificationContext {

    //Time of entry and time zone information.
    public long et;
    /**
     * df is the daylight saving offset and to the standard zone offset, both in hours; ds in this
     * class holds display info instead.
     */
    public float df;
    public float to;

    //Screen, keyguard, airplane and zen states
    public int ss;
    public int ls ;
    public int as;
    public int zm;

    //Battery
    public Object[] bs;

    //Notification listener package names
    public String[] nl;

    //Connection states
    public int ws;
    public int bt;
    public int dr;

    //Network infos
    public Object[][] ns;

    //Audio flags
    public Integer[] ad;

    //Audio state
    public int[] av;

    //Power state
    public int[] ps;

    //Display info
    public Object[] ds;

    //Media routes
    public Object[][] ms;

    //Notification settings
    public int[] hn;

    //Ringtones
    public String[] cn;

    public int vs;

    //Static generators
    //Generate a full gamut
    public static OneTimeNotificationContext generate(Context appContext) {
        //The object we'll return
        OneTimeNotificationContext oneTimeContext = new OneTimeNotificationContext();

        //Find the time and offsets
        Calendar calendar = Calendar.getInstance();
        // One Calendar instance supplies the time and both offsets, so all three refer to the same
        // moment.
        oneTimeContext.et = calendar.getTimeInMillis();
        // DST_OFFSET in milliseconds divided by 3,600,000, e.g. 3,600,000 gives 1.0.
        oneTimeContext.df = calendar.get(Calendar.DST_OFFSET) / (60 * 60 * 1000f);
        oneTimeContext.to = calendar.get(Calendar.ZONE_OFFSET) / (60 * 60 * 1000f);

        //Initialise all the contexts
        oneTimeContext.ss = SystemStateReader.getScreenState(appContext);
        oneTimeContext.ls = SystemStateReader.getKeyguardState(appContext);
        oneTimeContext.as = SystemStateReader.getAirplaneMode(appContext);
        oneTimeContext.zm = SystemStateReader.getZenMode(appContext);

        //Battery
        oneTimeContext.bs = SystemStateReader.getBatteryState(appContext);

        //Connection states
        oneTimeContext.ws = SystemStateReader.getWifiOn(appContext);
        oneTimeContext.bt = SystemStateReader.getBluetoothOn(appContext);
        oneTimeContext.dr = SystemStateReader.getDataRoaming(appContext);
        oneTimeContext.ns = SystemStateReader.getNetworkInfos(appContext);

        //From audio, in order
        //Audio flags
        oneTimeContext.ad = SystemStateReader.getAudioFlags(appContext);
        //Audio state
        oneTimeContext.av = SystemStateReader.getAudioState(appContext);
        //Power state
        oneTimeContext.ps = SystemStateReader.getPowerState(appContext);

        //Display info
        oneTimeContext.ds = SystemStateReader.getDisplayInfo(appContext);

        //Route info
        oneTimeContext.ms = SystemStateReader.getMediaRoutes(appContext);

        //Notification settings
        oneTimeContext.hn = SystemStateReader.getNotificationSettingsFull(appContext);

        // No read in this generator is guarded, so any exception from a reader reaches the caller;
        // nl and cn are never set here and stay null.
        return oneTimeContext;
    }

    //Generate a gamut used for getting a notification context
    public static OneTimeNotificationContext generateForNotification(Context appContext) {
        //The object we'll return
        OneTimeNotificationContext oneTimeContext = new OneTimeNotificationContext();

        //Find the time and offsets
        Calendar calendar = Calendar.getInstance();
        oneTimeContext.et = calendar.getTimeInMillis();
        oneTimeContext.df = calendar.get(Calendar.DST_OFFSET) / (60 * 60 * 1000f);
        oneTimeContext.to = calendar.get(Calendar.ZONE_OFFSET) / (60 * 60 * 1000f);

        //Initialise all the contexts
        oneTimeContext.ss = SystemStateReader.getScreenState(appContext);
        oneTimeContext.ls = SystemStateReader.getKeyguardState(appContext);
        oneTimeContext.as = SystemStateReader.getAirplaneMode(appContext);
        oneTimeContext.zm = SystemStateReader.getZenMode(appContext);

        //Battery
        oneTimeContext.bs = SystemStateReader.getBatteryState(appContext);

        //Notification listener package names
        String separatedNames = SystemStateReader.getNotificationListeners(appContext);
        // A null listener string leaves nl null; otherwise names are split on colons, e.g.
        // "a/.X:b/.Y" gives two entries.
        if(separatedNames == null)
            oneTimeContext.nl = null;
        else
        {
            //Convert them into an array
            oneTimeContext.nl = separatedNames.split(":");
        }

        //Connection states
        oneTimeContext.ws = SystemStateReader.getWifiOn(appContext);
        oneTimeContext.bt = SystemStateReader.getBluetoothOn(appContext);
        oneTimeContext.dr = SystemStateReader.getDataRoaming(appContext);
        oneTimeContext.ns = SystemStateReader.getNetworkInfos(appContext);

        //From audio, in order
        try
        {
            //Audio flags
            oneTimeContext.ad = SystemStateReader.getAudioFlags(appContext);
        } catch(Exception e)
        {
            //Leave it set to null
        }

        // Each audio, display, route and ringtone read is guarded on its own, so one failure
        // leaves only that field null; the power state and notification settings reads are
        // unguarded and can still throw.
        try
        {
            //Audio state
            oneTimeContext.av = SystemStateReader.getAudioState(appContext);
        } catch(Exception e)
        {
            //Leave it null
        }

        //Power state
        oneTimeContext.ps = SystemStateReader.getPowerState(appContext);

        //Display info
        try
        {
            oneTimeContext.ds = SystemStateReader.getDisplayInfo(appContext);
        } catch(Exception e)
        {
            //Leave it null
        }

        //Route info
        try
        {
            oneTimeContext.ms = SystemStateReader.getMediaRoutes(appContext);
        } catch(Exception e)
        {
            //Leave it null
        }

        //Notification settings
        oneTimeContext.hn = SystemStateReader.getNotificationSettingsFull(appContext);

        //Ringtones
        try
        {
            // Ringtones are read only in this generator.
            oneTimeContext.cn = SystemStateReader.getRingtones(appContext);
        } catch(Exception e)
        {
            //Leave it null if we can't get the names
        }

        return oneTimeContext;
    }

    //Generate a stripped-down version
    public static OneTimeNotificationContext generateStripped(Context appContext) {
        //The object we'll return
        OneTimeNotificationContext oneTimeContext = new OneTimeNotificationContext();

        //Find the time
        Calendar calendar = Calendar.getInstance();
        // Only the time is set; df and to stay 0, so a stripped snapshot cannot be told apart from
        // a UTC one by its offsets.
        oneTimeContext.et = calendar.getTimeInMillis();

        //Initialise all the contexts
        oneTimeContext.ss = SystemStateReader.getScreenState(appContext);
        oneTimeContext.ls = SystemStateReader.getKeyguardState(appContext);

        //From audio, in order
        try
        {
            //Audio flags
            oneTimeContext.ad = SystemStateReader.getAudioFlags(appContext);
        } catch(Exception e)
        {
            //Leave it null
        }

        // A failing audio read leaves only that field null; the power state read below is not
        // guarded.
        try
        {
            //Audio state
            oneTimeContext.av = SystemStateReader.getAudioState(appContext);
        } catch(Exception e)
        {
            //Leave it null
        }

        //Power state
        oneTimeContext.ps = SystemStateReader.getPowerState(appContext);

        // All fields not read here keep their defaults: 0 for the ints and null for the arrays.
        return oneTimeContext;
    }
}
