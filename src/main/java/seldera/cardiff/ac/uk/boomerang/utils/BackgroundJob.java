package seldera.cardiff.ac.uk.boomerang.utils;

import android.os.AsyncTask;

/**
 * Basic and easy to use AsyncTask implementation that works with global objects
 */
public class BackgroundJob extends AsyncTask {
    /**
     * Background job block
     */
    private BackgroundJobManager.BackgroundJobBlock job;

    /**
     * Callback
     */
    private BackgroundJobManager.OnBackgroundJobResult callback;

    /**
     * Constructor
     *
     * @param job background job block
     */
    public BackgroundJob(BackgroundJobManager.BackgroundJobBlock job) {
        this.job = job;
    }

    /**
     * Constructor
     *
     * @param job background job block
     * @param callback on done block
     */
    public BackgroundJob(BackgroundJobManager.BackgroundJobBlock job, BackgroundJobManager.OnBackgroundJobResult callback) {
        this.job = job;
        this.callback = callback;
    }

    /**
     * Runs on a worker thread, so the block must not touch views. A missing block yields a null
     * result instead of failing.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        if (job != null)
            return job.run();
        return null;
    }

    /**
     * Runs on the main thread after the job returns, and the callback gets null when no block was
     * set.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (callback != null)
            callback.run(result);
    }
}
