/*
 * Holds a logged event with two int values and a long, and captures the default Calendar's time
 * zone and daylight-saving offsets in hours when it is constructed.
 */
package seldera.cardiff.ac.uk.boomerang.backend.data_structures.logging.notifications;

import java.util.Calendar;

public class FilterHintEvent {

    public static final transient int TYPE_FILTER_UPDATE = 0;
    public static final transient int TYPE_HINT_UPDATE = 1;

    public int ty;
    public int vl;
    public long et;

    public float to;
    public float ds;

    /**
     * Dividing milliseconds by 3,600,000 as a float keeps fractional zones, so a +5:30 offset
     * gives 5.5 rather than 5.
     */
    public FilterHintEvent(){
        //Time zone and daylight saving offsets in hours
        to = (float) Calendar.getInstance().get(Calendar.ZONE_OFFSET) / (60 * 60 * 1000);
        ds = (float) Calendar.getInstance().get(Calendar.DST_OFFSET) / (60 * 60 * 1000);
    }


}
