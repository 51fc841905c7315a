/*
 * A bound service that returns a LocalBinder. The binder adds no methods, so binding yields only
 * an IBinder handle.
 */
package com.dorvinex.moves.nengine;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class InitEngineService extends Service {
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public LocalBinder() {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }
}
