package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_notifications;

import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;

import java.util.Calendar;

/**
 * A logged event of a reminder notification.
 */
public class ReminderNotificationEvent
{
    //The event type
    public int et;

    //The offsets for the current timezone, in hours.
    public float to;
    public float ds;

    //The time of the event
    public long ts;

    //The reminder involved
    public TimeReminder rm;

    //Constructors
    public ReminderNotificationEvent()
    {
        // Offsets are read from the default zone when the object is built, not at the timestamp
        // passed in, so the two can differ.
        to = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / (60*60*1000f);
        ds = Calendar.getInstance().get(Calendar.DST_OFFSET) / (60*60*1000f);
    }
    public ReminderNotificationEvent(int eventType, long timestamp, TimeReminder reminder)
    {
        // Runs the no-argument constructor first so the offsets are filled before the passed
        // values are set.
        this();
        this.et = eventType;
        this.ts = timestamp;
        this.rm = reminder;
    }
}
