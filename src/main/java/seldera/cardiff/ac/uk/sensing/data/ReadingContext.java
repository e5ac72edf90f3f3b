package seldera.cardiff.ac.uk.sensing.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds capture values such as "t" and "e", plus one SensorReading per sensor-type key, or in
 * ALL_READINGS mode the list of them.
 */
public class ReadingContext {

    private HashMap<String, Object> values;
    private HashMap<String, Object> metadata;

    public ReadingContext() {

        values = new HashMap<>();
        metadata = new HashMap<>();
    }

    /**
     * Entries with a null key are skipped; null values are stored.
     */
    private void putIfNotNull(String key, Object value, Map map) {

        if (map != null && key != null)

            map.put(key, value);

    }

    public void setMetadata(String key, Object value) {
        putIfNotNull(key, value, metadata);
    }

    public void put(String key, Object value) {

        putIfNotNull(key, value, values);

    }
}
