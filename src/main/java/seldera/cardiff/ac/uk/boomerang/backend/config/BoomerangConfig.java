/*
 * Builds the names of the storage books the app writes to, most of them per-day log books, and the
 * keys under which saved notifications are stored. Fixed prefixes are joined to a suffix taken
 * from the current day's midnight timestamp. Every call made on the same day yields the same name,
 * and a new name begins after midnight. Notification keys join a package name and a post time, so
 * both key overloads agree when given the same notification's values.
 */
package seldera.cardiff.ac.uk.boomerang.backend.config;

import android.service.notification.StatusBarNotification;

import seldera.cardiff.ac.uk.boomerang.backend.data_structures.boomerang.StorableNotification;
import seldera.cardiff.ac.uk.boomerang.utils.TimeUtils;

/**
 * Contains common config that is used between different classes and files
 */
public class BoomerangConfig {

    /* BOOMERANG BOOK NAMES */
    public static final String TEMP_NOTIFICATION_STORE = "tempNotificationStore";
    public static final String TEMP_BIG_PICTURE_STORE = "tempBigPictureStore";

    public static String BOOK_BOOMERANGD_NOTIFICATIONS = "boomerang";

    public static String BOOK_REMINDERS = "reminders";

    /**
     * Not final, and getBookNameForNotificationMetaData reads it at each call, so a reassignment
     * changes every name it builds afterwards.
     */
    public static String BOOK_NOTIFICATION_META_DATA = "notifications";

    /* LOG FILES */
    public static final String BOOK_EVENT_SNAPSHOTS = "snap";
    public static final String BOOK_ONE_TIME_CONTEXTS = "otc";

    public static final String BOOK_EVENT_UI_NLIST = "nlist";
    public static final String BOOK_EVENT_UI_RLIST = "rlist";
    public static final String BOOK_EVENT_UI_APP_LIST = "app";

    public static final String BOOK_EVENT_NOTIFICATION_SAVE_TO_BOOMERANG = "stb";
    public static final String BOOK_EVENT_NOTIFICATION_REMINDER = "rem";
    public static final String BOOK_EVENT_NOTIFICATION_END_OF_DAY = "eod";

    public static final String BOOK_FILTER_HINT_CHANGES = "fhc";
    public static final String BOOK_RANKING_UPDATE = "rup";
    public static final String BOOK_SETTINGS_UPDATE = "set";
    public static final String BOOK_INIT = "init";

    /**
     * Get the suffix to be appended onto the end of the book name to differentiate the books per day
     */
    private static String _bookNameSuffix(){
        // Yields "-" plus the millisecond timestamp of the current day's midnight as TimeUtils
        // computes it; a midnight value of 1000 gives "-1000".
        return "-" + String.valueOf(TimeUtils.getMidnightCalendarForCurrentDay().getTimeInMillis());
    }

    /**
     * Maps an event id to its prefix plus the day suffix. The first group of cases takes long
     * operation ids such as "boomerang.op.reminder" and turns them into short prefixes like "rem",
     * while the rest take the short constant itself as the id. An unrecognised id gives null, and
     * a null id throws NullPointerException from the string switch.
     */
    public static String getBookNameForLogging(String event_id) {
        String fileName;

        switch (event_id) {
            case "boomerang.op.snapshot":
                fileName = "snap" + _bookNameSuffix();
                break;

            case "app":
                fileName = "app" + _bookNameSuffix();
                break;
            case "nlist":
                fileName = "nlist" + _bookNameSuffix();
                break;
            case "rlist":
                fileName = "rlist" + _bookNameSuffix();
                break;

            case "boomerang.op.save_to_boomerang":
                fileName = "stb" + _bookNameSuffix();
                break;

            case "boomerang.op.reminder":
                fileName = "rem" + _bookNameSuffix();
                break;

            case "boomerang.op.end_of_day_review":
                fileName = "eod" + _bookNameSuffix();
                break;

            case BOOK_ONE_TIME_CONTEXTS:
                fileName = BOOK_ONE_TIME_CONTEXTS + _bookNameSuffix();
                break;

            case BOOK_FILTER_HINT_CHANGES:
                fileName = BOOK_FILTER_HINT_CHANGES + _bookNameSuffix();
                break;

            case BOOK_RANKING_UPDATE:
                fileName = BOOK_RANKING_UPDATE + _bookNameSuffix();
                break;

            case BOOK_SETTINGS_UPDATE:
                fileName = BOOK_SETTINGS_UPDATE + _bookNameSuffix();
                break;

            case BOOK_INIT:
                fileName = BOOK_INIT + _bookNameSuffix();
                break;

            // Error case
            default:
                fileName = null;
                break;

        }

        return fileName;
    }


    public static String getBookNameForNotificationMetaData(){
        return BOOK_NOTIFICATION_META_DATA + _bookNameSuffix();
    }

    public static String getKeyForBoomerangdNotification(StatusBarNotification notification){
        return notification.getPackageName() + "-" + notification.getPostTime();
    }

    /**
     * Uses the stored package name pk and post time p, which StorableNotificationMeta fills from
     * getPackageName and getPostTime, so a notification saved this way gets the same key as the
     * StatusBarNotification overload.
     */
    public static String getKeyForBoomerangdNotification(StorableNotification notification){
        return notification.meta.pk + "-" + notification.meta.p;
    }

    /**
     * Gives the same string as getBookNameForLogging(BOOK_ONE_TIME_CONTEXTS).
     */
    public static String getKeyForOneTimeContexts(){
       return BOOK_ONE_TIME_CONTEXTS + _bookNameSuffix();
    }
}
