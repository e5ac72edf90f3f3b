/*
 * Listens for events from the capture's sensors, keeps readings per sensor type according to the
 * owner's ReadingMode, and hands a ReadingContext to the callback when the capture ends. begin
 * resets all state and registers the listener. onSensorChanged records events and ends the capture
 * once every pending sensor has reported or the timeout has passed. finish unregisters the
 * listener, copies the chosen readings into the result and calls back. The timeout runnable ends
 * captures that receive no further events.
 */
package seldera.cardiff.ac.uk.sensing;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import seldera.cardiff.ac.uk.sensing.callback.SensorCallback;
import seldera.cardiff.ac.uk.sensing.data.ReadingContext;
import seldera.cardiff.ac.uk.sensing.data.SensorReading;

class SensorCollector implements SensorEventListener {

    private ReadingContext result;

    private SensorCallback callback;

    private ArrayList<Sensor> pendingSensors;

    private Map<String, ArrayList<SensorReading>> readingsByType;

    private long startNanos;

    final SensorCapture owner;
    private Object tag;

    /**
     * Ends the capture at the timeout when no event arrives to do it; events are delivered on the
     * main thread too.
     */
    final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    public SensorCollector(SensorCapture sensorCapture) {
        owner = sensorCapture;
    }

    /**
     * Each call replaces the callback, tag, pending list and reading map, so one collector can run
     * several captures one after another.
     */
    public void begin(List<Sensor> sensors, SensorCallback cb, Object tag) {

        callback = cb;
        this.tag = tag;

        pendingSensors = new ArrayList<>(sensors);
        readingsByType = new HashMap<>(sensors.size());

        for (Sensor sensor : sensors) {

            readingsByType.put(String.valueOf(sensor.getType()), new ArrayList<SensorReading>());

        }

        result = new ReadingContext();
        // Key t holds the wall-clock start in milliseconds, while startNanos is the monotonic base
        // for the elapsed time stored under e.
        result.put("t", Calendar.getInstance().getTimeInMillis());
        startNanos = System.nanoTime();

        for (Sensor sensor : sensors) {

            owner.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        timeoutHandler.removeCallbacks(timeout);
        // The delay converts nanoseconds to milliseconds, so the default 1,500,000,000 ns becomes
        // 1500 ms. With no sensors nothing is registered, so this timeout ends the capture with an
        // empty pending list and the success flag true.
        timeoutHandler.postDelayed(timeout, owner.timeoutNanos / 1000000L);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Only FIRST_READING shrinks the pending list. In the other modes a capture always runs
        // until the timeout and reports success as false unless it had no sensors.
        if (owner.mode == ReadingMode.FIRST_READING && pendingSensors != null)

            pendingSensors.remove(event.sensor);

        // By operator precedence this reads: not FIRST_READING, or the list for this type exists
        // and is empty. So FIRST_READING keeps only the first event per type, and the other modes
        // keep every event.
        if (!(owner.mode == ReadingMode.FIRST_READING) || readingsByType.get(String

                .valueOf(event.sensor.getType())) != null &&

                readingsByType.get(String.valueOf(event.sensor.getType())).isEmpty()) {

            String type = String.valueOf(event.sensor.getType());
            readingsByType.get(type).add(
                    new SensorReading(event.sensor.getType(), event.accuracy, event.values));

        }

        // Checked when an event arrives; the timeout runnable ends a capture that receives none.
        if ((pendingSensors != null && pendingSensors.size() == 0) || System.nanoTime() -

                startNanos > owner.timeoutNanos) {

            finish();

        }

    }

    private void finish() {

        timeoutHandler.removeCallbacks(timeout);

        boolean isComplete = pendingSensors != null && pendingSensors.size() == 0;

        try {

            owner.sensorManager.unregisterListener(this);

        } catch (Exception ex) {
        }

        for (String key : readingsByType.keySet()) {

            List<SensorReading> readings = readingsByType.get(key);

            if (readings != null && readings.size() > 0) {

                // LAST_READING takes the newest reading and FIRST_READING the first one.
                // ALL_READINGS puts the whole list into the result.
                Object nativeReading = owner.mode == ReadingMode.ALL_READINGS ? readings :
                        owner.mode == ReadingMode.LAST_READING ?

                        readings.get(readings.size() - 1) : readings.get(0);

                result.setMetadata(key, nativeReading);

            }

        }

        result.put("e", System.nanoTime() - startNanos);
        if (callback != null)
            callback.onContextCaptured(result, isComplete);

    }
}
