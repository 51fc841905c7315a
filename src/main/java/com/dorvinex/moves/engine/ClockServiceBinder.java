/*
 * Keeps one process-wide binder that binds a caller to BackgroundClockService and passes the clock
 * duration as an intent extra. When the service connects, the connection installs a
 * SaveTimeCallback on it, so each clock update from the service starts SaveTimeIntentService to
 * store the time for the given game. bindClock must come before unbindClock, and the bound flag
 * turns a second unbind into a no-op.
 */
package com.dorvinex.moves.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.model.clock.callback.TimeExpiredCallback;

import com.dorvinex.moves.clock.BackgroundClockService;
import com.dorvinex.moves.multiplayer.service.SaveTimeIntentService;

public class ClockServiceBinder {
    /**
     * Replaced on every bindClock call, so only the most recent connection can be unbound.
     */
    private ClockServiceConnection mConnection;
    private boolean bound;
    public static ClockServiceBinder getInstance(){
        return ClockHolder.instance;
    }

    private ClockServiceBinder(){}
    /**
     * Holder idiom: the instance is created the first time getInstance touches this class, and JVM
     * class initialization makes that creation happen once.
     */
    private static class ClockHolder {
        private static ClockServiceBinder instance = new ClockServiceBinder();
    }

    public void bindClock(Context context, String gameId, long timeInterval,boolean isPlayerOne) {
        Intent intent = new Intent(context, BackgroundClockService.class);
        intent.putExtra("duration", timeInterval);

        mConnection = new ClockServiceConnection(this,gameId,isPlayerOne);
        context.bindService(intent,mConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    public void unbindClock(Context activity ) {
        if (bound && mConnection != null){
            activity.unbindService(mConnection);
            bound = false;
        }
    }

    static class ClockServiceConnection implements ServiceConnection {
        private final String gameId;
        private final boolean isPlayerOne;
        Context context;
        public ClockServiceConnection(ClockServiceBinder clockServiceBinder, String gameId,boolean isPlayerOne) {
            this.gameId = gameId;
            this.isPlayerOne = isPlayerOne;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only succeeds when the service hands back its LocalBinder object directly,
            // which requires the service to run in this process.
            BackgroundClockService.LocalBinder binder = (BackgroundClockService.LocalBinder) service;
            BackgroundClockService boundService = binder.getService();
            // With the application context, the callback can start the save service without
            // holding on to the component that bound.
            context = boundService.getApplicationContext();
            TimeExpiredCallback timeExpiredCallback = new SaveTimeCallback(context,isPlayerOne,gameId);
            boundService.setListener(timeExpiredCallback);
        }
    }

    static class SaveTimeCallback implements TimeExpiredCallback {
        private boolean isPlayerOne;
        private final String gameId;
        private final Context context;

        public SaveTimeCallback(Context context,boolean isPlayerOne,String gameId) {
            this.context = context;
            this.isPlayerOne = isPlayerOne;
            this.gameId = gameId;
        }
        @Override
        public void onTimeExpired(boolean hasExpired){
        }
        @Override
        public void onTimeUpdate(long whiteTime,long blackTime){
            if (context != null) {
                SaveTimeIntentService.startSaveTime(context, gameId, whiteTime, isPlayerOne);
            }
        }
    }
}
