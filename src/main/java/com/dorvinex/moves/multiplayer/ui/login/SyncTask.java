/*
 * Runs LoginPrefs.syncAccount on the AsyncTask thread pool, so the profile sync happens off the
 * main thread. start builds a fresh task on each call, since an AsyncTask instance can execute
 * only once.
 */
package com.dorvinex.moves.multiplayer.ui.login;

import android.content.Context;
import android.os.AsyncTask;

public class SyncTask extends AsyncTask<Void, Void, Void> {
    private final Context appContext;

    public SyncTask(Context context) {
        this.appContext = context;
    }

    public static void start(Context context) {
        new SyncTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected Void doInBackground(Void... params) {
        new LoginPrefs().syncAccount(this.appContext);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
