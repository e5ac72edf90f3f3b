package seldera.cardiff.ac.uk.device.state;

import android.hardware.Sensor;
import android.os.Build;

public class SdkCodeTable {
    private static final int[] codesApi19 = new int[]{Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PRESSURE, Sensor.TYPE_MAGNETIC_FIELD};
    private static final int[] codesApi18 = new int[]{Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PRESSURE, Sensor.TYPE_MAGNETIC_FIELD};
    private static final int[] codesApi16 = new int[]{Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_PRESSURE, Sensor.TYPE_MAGNETIC_FIELD};

    /**
     * The same static array is returned on every call for API 16 and up, so callers must not
     * modify it. Below API 16 it is a new empty array.
     */
    public static int[] getCodes(){
        if (Build.VERSION.SDK_INT >= 19) {
            return codesApi19;
        } else if (Build.VERSION.SDK_INT >= 18) {
            return codesApi18;
        } else if (Build.VERSION.SDK_INT >= 16) {
            return codesApi16;
        } else {
            return new int[0];
        }
    }
}
