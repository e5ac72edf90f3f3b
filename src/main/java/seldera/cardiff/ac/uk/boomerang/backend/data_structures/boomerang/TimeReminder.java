/*
 * Holds a time-based reminder. ty is fixed to REMINDER_TYPE_TIME by the constructor, and the
 * static constants are shared integer codes, not per-object state.
 */
package seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang;

public class TimeReminder {
    public static final transient int REMINDER_TYPE_TIME = 0;

    public static final transient int WHEN_LATER_TODAY = 0;
    public static final transient int WHEN_LATER_TOMORROW = 1;
    public static final transient int WHEN_SET = 2;

    public final int ty;
    public long ts;

    public int tt;
    public String nk;

    public TimeReminder() {
        ty = REMINDER_TYPE_TIME;
    }

}
