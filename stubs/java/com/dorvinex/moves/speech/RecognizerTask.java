package com.dorvinex.moves.speech;

import android.os.Environment;

import java.io.File;

/**
 * STAND-IN: a plain stand-in for the app's speech recognizer, whose native recognizer no served
 * package gives. It listens to no microphone, so it hears nothing and never calls its callback; it
 * runs until shut down.
 */
public class RecognizerTask implements Runnable {

    /** Directory of the recognizer data (unpacked from R.raw.speech); ends with a separator. */
    public static String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "speech" + File.separator;

    private boolean shutdown;

    public void setCallback(SpeechCallback callback) {
    }

    @Override
    public void run() {
        synchronized (this) {
            while (!shutdown) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void pause() {
    }

    public void stop() {
    }

    /** Drops the phrase being heard. */
    public void cancel() {
    }

    public synchronized void shutdown() {
        shutdown = true;
        notifyAll();
    }
}
