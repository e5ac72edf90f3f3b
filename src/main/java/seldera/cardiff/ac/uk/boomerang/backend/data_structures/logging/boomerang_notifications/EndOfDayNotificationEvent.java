package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_notifications;

import java.util.Calendar;

/**
 * A logged end of day notification event.
 */
public class EndOfDayNotificationEvent
{
    //The event type
    public int et;

    //The offsets for the current timezone, in hours.
    public float to;
    /**
     * Daylight saving offset in hours, added to to for the full offset from UTC; zero when
     * daylight saving is not in effect.
     */
    public float ds;

    //The time of the event
    public long ts;

    //Constructors
    public EndOfDayNotificationEvent()
    {
        // Milliseconds divided by 3,600,000 give hours as a float, so half-hour zones survive,
        // e.g. 19,800,000 ms gives 5.5.
        to = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / (60*60*1000f);
        ds = Calendar.getInstance().get(Calendar.DST_OFFSET) / (60*60*1000f);
    }
    public EndOfDayNotificationEvent(int eventType, long timestamp)
    {
        this();
        this.et = eventType;
        this.ts = timestamp;
    }
}
