package com.dorvinex.moves;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The app as Robolectric starts it for each test (it picks up this Test-prefixed class by name):
 * a device starts each process with no Firebase instances, while Robolectric keeps the last test's
 * in the same JVM, so they are dropped before the app's providers set Firebase up again.
 */
public class TestMyApplication extends MyApplication {

    @Override
    protected void attachBaseContext(Context base) {
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        super.attachBaseContext(base);
    }
}
