package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.boomerang_ui;

import java.util.Calendar;

/**
 * Contains update operations to the Settings.
 */
public class SettingsUpdateEvent
{
    //The offsets for the current timezone, in hours.
    public float to;
    public float ds;

    //Time the event occurred
    public long et;

    //The setting and its new value
    public String ky;
    /**
     * Held as Object so any setting type fits; it is whatever the caller passes, including null.
     */
    public Object vl;

    //Constructors
    public SettingsUpdateEvent()
    {
        to = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / (60*60*1000f);
        ds = Calendar.getInstance().get(Calendar.DST_OFFSET) / (60*60*1000f);
    }
    public SettingsUpdateEvent(long timestamp, String key, Object value)
    {
        this();
        // et is the timestamp here; this event carries no type field.
        this.et = timestamp;
        this.ky = key;
        this.vl = value;
    }
}
