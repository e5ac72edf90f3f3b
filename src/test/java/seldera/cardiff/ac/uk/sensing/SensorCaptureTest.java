/*
 * Runs SensorCapture against two shadow sensors, light and pressure, in each ReadingMode, feeding
 * events through the shadow SensorManager and recording what the capture's callback receives.
 * captured and success stay null until the callback runs, so a null success means the capture has
 * not ended; true means every sensor reported and false that the timeout ended it. The readings
 * are pulled out of ReadingContext's private metadata map by reflection.
 */
package seldera.cardiff.ac.uk.sensing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import seldera.cardiff.ac.uk.sensing.data.ReadingContext;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SensorCaptureTest {

    private Context context;
    private ShadowSensorManager sensors;
    private Sensor light;
    private Sensor pressure;
    private ReadingContext captured;
    /**
     * Boxed so that null can mean the callback has not run yet.
     */
    private Boolean success;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        sensors.addSensor(light);
        sensors.addSensor(pressure);
    }

    /**
     * Starts a capture for both sensor types with a 100,000,000 ns, or 100 ms, timeout; the
     * callback copies its two arguments into captured and success.
     */
    private SensorCapture start(ReadingMode mode) {
        SensorCapture capture = new SensorCapture(context,
                new int[]{Sensor.TYPE_LIGHT, Sensor.TYPE_PRESSURE}, null, mode);
        capture.timeoutNanos = 100_000_000L;
        capture.start((contextData, complete) -> {
            captured = contextData;
            success = complete;
        });
        return capture;
    }

    private void send(Sensor sensor, float value) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{value}).build());
    }

    /**
     * Reads the private metadata map, keyed by sensor type as a string, e.g. "5" for TYPE_LIGHT;
     * the value is one reading object, or a list of them in ALL_READINGS mode.
     */
    private static Object metadata(ReadingContext context, int type) throws Exception {
        Field metadata = ReadingContext.class.getDeclaredField("metadata");
        metadata.setAccessible(true);
        return ((Map<?, ?>) metadata.get(context)).get(String.valueOf(type));
    }

    /**
     * Returns the first element of a reading's private values array, which holds the single float
     * each test sends.
     */
    private static float value(Object reading) throws Exception {
        Field values = reading.getClass().getDeclaredField("values");
        values.setAccessible(true);
        return ((float[]) values.get(reading))[0];
    }

    private static float reading(ReadingContext context, int type) throws Exception {
        return value(metadata(context, type));
    }

    @Test
    public void firstReadingEndsWhenEverySensorReported() throws Exception {
        // Light's second value does not end the capture, which waits for pressure; the light
        // reading kept is the first one, 10, not 11.
        start(ReadingMode.FIRST_READING);
        send(light, 10f);
        send(light, 11f);
        assertNull(success);
        send(pressure, 1000f);

        assertEquals(true, success);
        assertEquals(10f, reading(captured, Sensor.TYPE_LIGHT), 0f);
        assertEquals(1000f, reading(captured, Sensor.TYPE_PRESSURE), 0f);
    }

    @Test
    public void lastReadingEndsOnTimeoutWithTheNewestReading() throws Exception {
        // Both sensors report and the capture still goes on; a light event after sleeping past the
        // 100 ms timeout ends it with false and the newest light value, 12.
        start(ReadingMode.LAST_READING);
        send(light, 10f);
        send(pressure, 1000f);
        assertNull(success);

        Thread.sleep(150);
        send(light, 12f);
        assertEquals(false, success);
        assertEquals(12f, reading(captured, Sensor.TYPE_LIGHT), 0f);
    }

    @Test
    public void allReadingsKeepsEveryReading() throws Exception {
        // All three light values are kept in order, including the 12 sent after the timeout, so
        // index 1 holds 11.
        start(ReadingMode.ALL_READINGS);
        send(light, 10f);
        send(light, 11f);
        Thread.sleep(150);
        send(light, 12f);

        List<?> readings = (List<?>) metadata(captured, Sensor.TYPE_LIGHT);
        assertEquals(3, readings.size());
        assertEquals(11f, value(readings.get(1)), 0f);
    }

    @Test
    public void silentSensorsEndAtTheTimeout() {
        // Pressure never reports; advancing the main looper clock by the 100 ms timeout ends the
        // capture with false and the partial context, with no further event sent.
        start(ReadingMode.FIRST_READING);
        send(light, 10f);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertNotNull(captured);
        assertEquals(false, success);
    }
}
