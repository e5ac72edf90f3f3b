/*
 * Appends timestamped keep-alive events to a book named after the start of the current local day,
 * so each day's events land in their own book.
 */
package seldera.cardiff.ac.uk.boomerang.utils;

import seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context.KaeEvent;
import seldera.cardiff.ac.uk.store.book.BookRegistry;

import java.util.Calendar;

public class KeepAliveUtils {

    public final static int KEEP_ALIVE_EVENT_LISTENER_EVENT_START = 0;
    public final static int KEEP_ALIVE_EVENT_LISTENER_EVENT_STOP = 1;
    public final static int KEEP_ALIVE_EVENT_USAGE_EVENT_INTERRUPT = 2;
    public final static int KEEP_ALIVE_EVENT_SYSTEM_EVENT_START = 3;
    public final static int KEEP_ALIVE_EVENT_SYSTEM_EVENT_STOP = 4;
    private final static String KEEP_ALIVE_EVENT_KEY = "kae";

    public static String getKeepAliveBookName(){
        // Example: if today's local midnight is 1000000 ms, the name is "kae-1000000".
        return "kae-" + Long.toString(TimeUtils.getMidnightCalendarForCurrentDay().getTimeInMillis());
    }

    /**
     * Logs a KaeEvent of the given type in today's keep-alive book.
     */
    public static void logEvent(int type) {
        long now = Calendar.getInstance().getTimeInMillis();
        // The entry key is the current millisecond as a string, so two events logged in the same
        // millisecond share a key.
        BookRegistry.getBook(getKeepAliveBookName()).write(String.valueOf(now), new KaeEvent(type, now));
    }
}
