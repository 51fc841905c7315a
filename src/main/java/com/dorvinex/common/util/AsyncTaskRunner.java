/*
 * Wraps a Callback in a one-off AsyncTask. execute makes a new task on each call, since an
 * AsyncTask runs only once, and the task passes its background step and its result step to the
 * callback.
 */
package com.dorvinex.common.util;

import android.os.AsyncTask;

/**
 * Runs a callback's doInBackground off the UI thread and hands its result to onPostExecute on
 * the UI thread.
 */
public class AsyncTaskRunner extends AsyncTask<Object, Void, Object> {

    public interface Callback {
        Object doInBackground(Object... params);

        void onPostExecute(Object result);
    }

    private final Callback callback;

    private AsyncTaskRunner(Callback callback) {
        this.callback = callback;
    }

    public static void execute(Callback callback, Object... params) {
        // THREAD_POOL_EXECUTOR lets several tasks run at once instead of queueing them one after
        // another on the serial default.
        new AsyncTaskRunner(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return callback.doInBackground(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onPostExecute(result);
    }
}
