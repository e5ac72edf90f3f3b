package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.init;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import seldera.cardiff.ac.uk.device.monitor.hardware.DeviceSpecReader;
import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context.OneTimeNotificationContext;
import seldera.cardiff.ac.uk.device.state.SdkCodeTable;

import java.util.HashMap;

/**
 * A snapshot of the device hardware and initial state.
 */
public class InitialDeviceSnapshot
{
    //The system hardware
    public String mn;
    public String md;
    public String pd;

    //The SDK (API) number
    public int sdk;

    //Device spec values
    public float[] sd;

    //User's launcher
    //This gets the receiving package name for the HOME intent category
    public String dl;

    //Initial system state
    public OneTimeNotificationContext ic;

    //Sensor type -> sensor details, or null if the device has none of that type
    public HashMap<Integer, Object[]> sm;

    //Constructors
    public InitialDeviceSnapshot() {}

    /**
     * Fills every field from the running device; the no-argument constructor leaves all of them
     * null or 0.
     */
    public InitialDeviceSnapshot(Activity activity)
    {
        this.mn = Build.MANUFACTURER;
        this.md = Build.MODEL;
        this.pd = Build.PRODUCT;

        //SDK
        this.sdk = Build.VERSION.SDK_INT;

        //Device spec information
        this.sd = DeviceSpecReader.getSpecs(activity);

        //Find the package of the launcher
        //We'll create an implicit intent - i.e. what apps broadcast on HOME
        Intent launchMonitor = new Intent(Intent.ACTION_MAIN);
        // With MATCH_DEFAULT_ONLY, only activities that also handle CATEGORY_DEFAULT match the
        // HOME intent.
        launchMonitor.addCategory(Intent.CATEGORY_HOME);
        //Let's get what responds
        ActivityInfo actInfo =
                activity.getPackageManager().resolveActivity(launchMonitor,
                        PackageManager.MATCH_DEFAULT_ONLY).activityInfo;

        // dl keeps the package of the resolved activity, not its class name.
        this.dl = actInfo.packageName;

        //Take an initial phone snapshot
        ic = OneTimeNotificationContext.generate(activity.getApplicationContext());

        //Get the sensor list
        SensorManager sensorManager = (SensorManager) activity.getApplicationContext().getSystemService(Activity.SENSOR_SERVICE);
        // Every code from the table gets a key, so the map holds one entry per distinct code.
        int[] sensorTypes = SdkCodeTable.getCodes();
        sm = new HashMap<Integer, Object[]>(sensorTypes.length);

        for(int sensorType : sensorTypes) {
            //If we have one of this type
            Sensor sensor = sensorManager.getDefaultSensor(sensorType);
            // A missing sensor is stored as a null value, not left out, so null means the type was
            // checked and not found. Readers rely on the array order: name, min delay, max delay,
            // power, max range, reporting mode, resolution, type.
            if (sensor == null)
                sm.put(sensorType, null);
            else {
                //Add the non-null sensor
                sm.put(sensorType, new Object[]{
                        sensor.getName(),
                        sensor.getMinDelay(),
                        sensor.getMaxDelay(),
                        sensor.getPower(),
                        sensor.getMaximumRange(),
                        sensor.getReportingMode(),
                        sensor.getResolution(),
                        sensor.getType()
                });
            }
        }
    }
}
