/*
 * Receives a finished capture's data and its completeness flag from SensorCollector.
 */
package seldera.cardiff.ac.uk.sensing.callback;

import seldera.cardiff.ac.uk.sensing.data.ReadingContext;

public interface SensorCallback {

    void onContextCaptured(ReadingContext contextData, boolean success);
}
