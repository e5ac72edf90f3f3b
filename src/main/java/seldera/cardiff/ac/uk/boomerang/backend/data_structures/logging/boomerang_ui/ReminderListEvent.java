package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui;

import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.TimeReminder;

import java.util.Calendar;

/**
 * Events recorded for the reminder list:
 *  REMINDER_REMOVED -> a reminder was removed
 *  REMINDER_CREATED -> a new reminder was created
 *  REMINDER_MODIFIED -> a reminder was modified
 *  REMINDER_RESCHEDULED_ON_BOOT -> a reminder was rescheduled after a boot
 *  REMINDER_UNDO_REMOVE -> a removal was undone
 *  REMINDER_REMOVED_VIA_CLEAR_ALL -> a reminder was removed by a clear all action
 */
public class ReminderListEvent
{
    /**
     * The event types.
     */
    //We've removed the reminder
    public transient static final int REMINDER_REMOVED = 1;

    //A reminder was created
    public transient static final int REMINDER_CREATED = 0;

    //We've undone an attempted removal of a reminder
    public transient static final int REMINDER_UNDO_REMOVE = 2;

    //We've modified the reminder
    public transient static final int REMINDER_MODIFIED = 3;

    //We've simply rescheduled after a boot
    public transient static final int REMINDER_RESCHEDULED_ON_BOOT = 4;

    //We did a clear all amongst reminder notifications
    public transient static final int REMINDER_REMOVED_VIA_CLEAR_ALL = 5;

    //The event type
    public int et;

    //The offsets for the current timezone, in hours.
    public float to;
    public float ds;

    //The time of the event
    public long ts;

    //The reminder that's involved.
    public TimeReminder rm;

    //Constructors
    public ReminderListEvent()
    {
        // Offsets come from the default zone at construction, e.g. a zone one hour ahead of UTC in
        // summer gives to 0 and ds 1.
        to = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / (60*60*1000f);
        ds = Calendar.getInstance().get(Calendar.DST_OFFSET) / (60*60*1000f);
    }
    public ReminderListEvent(int eventType, long timestamp, TimeReminder reminder)
    {
        this();
        // et takes one of the constants above; created is 0 and removed is 1, not declaration
        // order, so logged numbers must be matched by value.
        this.et = eventType;
        this.ts = timestamp;
        // The reminder reference is kept as given, so later edits to that same object also show in
        // this event.
        this.rm = reminder;
    }
}
