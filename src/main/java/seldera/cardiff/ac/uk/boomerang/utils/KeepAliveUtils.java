package seldera.cardiff.ac.uk.boomerang.utils;

public class KeepAliveUtils {

    public final static int KEEP_ALIVE_EVENT_LISTENER_EVENT_START = 0;
    public final static int KEEP_ALIVE_EVENT_LISTENER_EVENT_STOP = 1;
    public final static int KEEP_ALIVE_EVENT_USAGE_EVENT_INTERRUPT = 2;
    public final static int KEEP_ALIVE_EVENT_SYSTEM_EVENT_START = 3;
    public final static int KEEP_ALIVE_EVENT_SYSTEM_EVENT_STOP = 4;
    private final static String KEEP_ALIVE_EVENT_KEY = "kae";

    /**
     * One name per local day, for example "kae-" followed by the millis of today's midnight, so
     * the name changes at midnight.
     */
    public static String getKeepAliveBookName(){
        return "kae-" + Long.toString(TimeUtils.getMidnightCalendarForCurrentDay().getTimeInMillis());
    }
}
