package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_notifications;

import java.util.Calendar;

/**
 * A logged event of a save-to-Boomerang notification.
 */
public class SaveToBoomerangNotificationEvent
{
    //The event type
    public int et;

    //The offsets for the current timezone, in hours.
    public float to;
    public float ds;

    //The notification text
    public String nt;

    //The time of the event
    public long ts;

    //Constructors
    public SaveToBoomerangNotificationEvent()
    {
        // Offsets reflect the device zone at construction time, which can differ from the zone in
        // force at the given timestamp.
        to = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / (60*60*1000f);
        ds = Calendar.getInstance().get(Calendar.DST_OFFSET) / (60*60*1000f);
    }
    public SaveToBoomerangNotificationEvent(int eventType, String notificationText, long timestamp) {
        // Fills the offsets first; the passed type, text and time are then stored as given.
        this();
        this.et = eventType;
        this.nt = notificationText;
        this.ts = timestamp;
    }
}
