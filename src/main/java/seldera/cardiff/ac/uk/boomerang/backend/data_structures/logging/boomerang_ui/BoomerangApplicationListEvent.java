package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui;

import java.util.Calendar;

/**
 * Tracks when:
 *  APP_LIST_EVENT_ADD -> apps are added to the list
 *  APP_LIST_EVENT_REMOVE -> apps are removed from the list
 */
public class BoomerangApplicationListEvent
{
    /**
     * The event types
     */
    //We've added an app to the list
    public static final transient int APP_LIST_EVENT_ADD = 0;

    //We've removed an app from the list
    public static final transient int APP_LIST_EVENT_REMOVE = 1;

    //The type of event that has occurred
    public int ty;

    //The offsets for the current timezone, in hours.
    public float to;
    /**
     * Daylight saving offset in hours; zero outside daylight saving time.
     */
    public float ds;

    //When the event occurred
    public long et;

    //The packages that have been affected by the event
    public String[] pk;

    //Constructors
    public BoomerangApplicationListEvent()
    {
        to = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / (60*60*1000f);
        ds = Calendar.getInstance().get(Calendar.DST_OFFSET) / (60*60*1000f);
    }
    public BoomerangApplicationListEvent(int type, long timestamp, String[] packageNames)
    {
        this();
        this.ty = type;
        // Here et holds the timestamp and ty the type, the reverse of the notification events
        // where et is the type.
        this.et = timestamp;
        // The array reference is stored as passed, so later changes to it by the caller show up in
        // this event.
        this.pk = packageNames;
    }
}
