package seldera.cardiff.ac.uk.boomerang.utils;

import android.content.Context;

public class BackgroundJobManager {

    /**
     * Run background work
     *
     * @param job background code block
     */
    public static void runNow(Context context, BackgroundJobBlock job) {
        // A new task is built per call because an AsyncTask instance can be executed only once.
        new BackgroundJob(job).execute();
    }

    /**
     * Run background work with callback
     *
     * @param job      background code block
     * @param callback on done callback
     */
    public static void runNow(Context context, BackgroundJobBlock job, OnBackgroundJobResult callback) {
        new BackgroundJob(job, callback).execute();
    }

    /**
     * Whatever run() returns is handed unchanged to OnBackgroundJobResult.
     */
    public interface BackgroundJobBlock {
        Object run();
    }

    public interface OnBackgroundJobResult {
        void run(Object object);
    }
}
