package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui;

import java.util.Calendar;

/**
 * A logged change to the notification list; et holds one of the type constants below.
 */
public class NotificationListEvent
{
    // Types
    public static final transient int NOTIFICATION_REMOVED = 0;
    /**
     * Being static, these constants are not stored in an event; only the number in et is, so their
     * values must stay fixed.
     */
    public static final transient int NOTIFICATION_UNDO_REMOVE = 1;
    public static final transient int NOTIFICATION_REMOVED_VIA_CLEAR_ALL = 2;

    //The event type
    public int et;

    //The offsets for the current timezone, in hours.
    public float to;
    public float ds;

    //The time of the event
    public long ts;

    //The key of the notification involved
    public String nk;

    //Constructors
    public NotificationListEvent()
    {
        to = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / (60*60*1000f);
        ds = Calendar.getInstance().get(Calendar.DST_OFFSET) / (60*60*1000f);
    }
    public NotificationListEvent(int eventType, long timestamp, String notificationKey)
    {
        this();
        this.et = eventType;
        this.ts = timestamp;
        this.nk = notificationKey;
    }
}
