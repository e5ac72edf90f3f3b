package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.context;

import java.util.Calendar;

/**
 * A logged system event.
 */
public class SystemEvent
{
    //The offsets for the current timezone, in hours.
    public float to;
    public float ds;

    //Types
    public int ty;

    //Timestamp
    public long et;

    //Constructors
    public SystemEvent()
    {
        // Offsets are taken when the object is made, not at the passed timestamp.
        to = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / (60*60*1000f);
        ds = Calendar.getInstance().get(Calendar.DST_OFFSET) / (60*60*1000f);
    }
    public SystemEvent(int type, long timestamp)
    {
        // Offsets are filled first; ty and et then take the passed type and time.
        this();
        this.ty = type;
        this.et = timestamp;
    }
}
