/*
 * Test application that clears Firebase state before the base context is attached. It also starts
 * the Picasso provider by hand before MyApplication.onCreate, so each Robolectric test begins like
 * a fresh process with Picasso ready.
 */
package com.dorvinex.moves;

import android.content.Context;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.PicassoProvider;

/**
 * The app as Robolectric starts it for each test (it picks up this Test-prefixed class by name):
 * a device starts each process with no Firebase instances, while Robolectric keeps the last test's
 * in the same JVM, so they are dropped before the app's providers set Firebase up again. Android
 * also starts the manifest's Picasso provider before the app's onCreate; Robolectric does not.
 */
public class TestMyApplication extends MyApplication {

    @Override
    protected void attachBaseContext(Context base) {
        // Both clears come before super.attachBaseContext, so any Firebase set-up that follows
        // starts from no instances.
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        ProviderInfo picasso = new ProviderInfo();
        // The authority is the package name plus the Picasso suffix. attachInfo also calls the
        // provider's onCreate.
        picasso.authority = getPackageName() + ".com.squareup.picasso";
        new PicassoProvider().attachInfo(this, picasso);
        // super.onCreate runs last, after the provider has started, so the app's own start-up code
        // can use Picasso.
        super.onCreate();
    }
}
