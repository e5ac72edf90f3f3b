/*
 * Saves and reads the end time of a monitoring pause in a shared preferences store, alongside the
 * action and intent names used to pause or end participation.
 */
package seldera.cardiff.ac.uk.boomerang.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ParticipationUtils {
    public static final String PARTICIPATION_ACTION_PAUSE = "seldera.cardiff.ac.uk.pause_action";
    public static final String PARTICIPATION_ACTION_END = "seldera.cardiff.ac.uk.end_action";
    public static final String PAUSE_INTENT_NAME = "seldera.cardiff.ac.uk.pause_monitoring";
    public static final String PAUSE_INTENT_END_TIME_KEY = "pauseEndTime";
    public static final String PAUSE_SPREF_STORE_NAME = "participation_prefs";
    public static final String PAUSE_SPREF_END_TIME_KEY = "pauseEndTime";

    private static SharedPreferences getParticipationSharedPreferences(Context context) {
        // MODE_MULTI_PROCESS makes a repeated getSharedPreferences call recheck the file on disk,
        // so a value saved by another process can be picked up.
        return context.getSharedPreferences(PAUSE_SPREF_STORE_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static void savePauseTime(Context context, long time) {
        getParticipationSharedPreferences(context)
                .edit()
                .putLong(PAUSE_SPREF_END_TIME_KEY, time)
                .commit();
    }

    public static long getPauseTime(Context context) {
        // Returns -1 when no pause time has been saved.
        return getParticipationSharedPreferences(context).getLong(PAUSE_SPREF_END_TIME_KEY, -1);
    }
}
