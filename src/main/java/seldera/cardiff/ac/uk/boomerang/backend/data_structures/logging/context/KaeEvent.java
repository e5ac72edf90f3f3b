package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context;

import java.util.Calendar;

/**
 * A logged KAE event.
 */
public class KaeEvent
{
    //The offsets for the current timezone, in hours.
    public float to;
    public float ds;

    //The event type.
    public int ty;

    //The time the event occurred
    public long et;

    //Constructors
    public KaeEvent()
    {
        to = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / (60*60*1000f);
        ds = Calendar.getInstance().get(Calendar.DST_OFFSET) / (60*60*1000f);
    }
    public KaeEvent(int type, long timestamp)
    {
        this();
        this.ty = type;
        // et is the time and ty the type, unlike the notification events where et is the type.
        this.et = timestamp;
    }
}
