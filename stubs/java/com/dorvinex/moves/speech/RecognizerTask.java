package com.dorvinex.moves.speech;

import android.os.Bundle;
import android.os.Environment;

import java.io.File;

/**
 * STAND-IN: a plain stand-in for the app's speech recognizer, whose native recognizer no served
 * package gives. It listens to no microphone: it runs until shut down and reports the phrases
 * handed to hypothesis(...) to its callback, as the recognizer reports what it heard (Bundle key
 * "hyp"; partial results to onDataReady, final ones to onResultReady).
 */
public class RecognizerTask implements Runnable {

    /** Directory of the recognizer data (unpacked from R.raw.speech); ends with a separator. */
    public static String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "speech" + File.separator;

    private SpeechCallback callback;
    private boolean shutdown;

    public RecognizerTask() {
    }

    public synchronized void setCallback(SpeechCallback callback) {
        this.callback = callback;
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
    public synchronized void cancel() {
    }

    public synchronized void shutdown() {
        shutdown = true;
        notifyAll();
    }

    /** A phrase heard: partial results go to onDataReady, final ones to onResultReady. */
    public void hypothesis(String hyp, boolean isFinal) {
        SpeechCallback cb;
        synchronized (this) {
            cb = callback;
        }
        if (cb != null) {
            Bundle b = new Bundle();
            b.putString("hyp", hyp);
            if (isFinal) {
                cb.onResultReady(b);
            } else {
                cb.onDataReady(b);
            }
        }
    }
}
