/*
 * Holds one sensor event's type, accuracy and value array, keeping the array reference it is
 * given.
 */
package seldera.cardiff.ac.uk.sensing.data;

public class SensorReading {

    int type;
    int accuracy;
    float[] values;

    public SensorReading() {

    }

    public SensorReading(int type, int accuracy, float[] values) {

        this.type = type;
        this.accuracy = accuracy;
        this.values = values;

    }

}
