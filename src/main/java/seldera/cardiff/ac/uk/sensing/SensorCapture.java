/*
 * Sets up captures of readings from a set of Android sensors and passes each capture to a
 * SensorCollector. The collector listens for events and reports the result through a
 * SensorCallback. The constructor resolves the sensors and creates the collector; start or
 * startWithTag then begins a capture, and stop ends it without a callback. The package-private
 * timeout, sensor manager and mode fields are read by the collector.
 */
package seldera.cardiff.ac.uk.sensing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;

import seldera.cardiff.ac.uk.sensing.callback.SensorCallback;

public class SensorCapture {

    private ArrayList<Sensor> sensors;

    private int[] optionalTypes;

    private Context context;

    private SensorCollector collector;

    Long timeoutNanos;
    SensorManager sensorManager;

    ReadingMode mode;

    public SensorCapture() {

    }

    public SensorCapture(Context context, int[] types, int[] optionalTypes, ReadingMode mode) {
        this.context = context;
        this.mode = mode;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (collector != null) {
            try {
                sensorManager.unregisterListener(collector);
            } catch (Exception ex) {
            }
        }

        collector = new SensorCollector(this);

        this.sensors = findSensors(types);
        this.optionalTypes = optionalTypes == null ? new int[0] : optionalTypes;

    }

    /**
     * Sensor types with no default sensor on the device are dropped, so the list can be shorter
     * than the types given, or empty.
     */
    private ArrayList<Sensor> findSensors(int[] typesOfSensors) {

        ArrayList<Sensor> result = new ArrayList<>();

        for (int type : typesOfSensors) {

            Sensor mySensor = sensorManager.
                    getDefaultSensor(type);

            if (mySensor != null)
                result.add(mySensor);

        }

        result.trimToSize();

        return result;

    }

    /**
     * Exceptions are swallowed, so a second stop, when the collector is already null, has no
     * visible effect.
     */
    public void stop() {

        try {

            sensorManager.unregisterListener(collector);
            collector.timeoutHandler.removeCallbacks(collector.timeout);

            collector = null;

        } catch (Exception ex) {
        }

    }

    public void start(SensorCallback callback) {

        startWithTag(null, callback);

    }

    public void startWithTag(Object tag, SensorCallback callback) {

        sensorManager.unregisterListener(collector);

        // Defaults to 1,500,000,000 ns, which is 1.5 s, on the first start unless it was set
        // beforehand.
        if (timeoutNanos == null) {

            timeoutNanos = 1500000000L;

        }

        // collector is null after stop(), and a new one takes the capture.
        if (collector == null)
            collector = new SensorCollector(this);
        collector.begin(sensors, callback, tag);
    }
}
