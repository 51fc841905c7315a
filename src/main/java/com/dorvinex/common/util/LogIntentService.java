/*
 * Background work that posts the intent's "logs" text to the URL from ServerLogger.buildUrl. An
 * IOException is printed and dropped, so logs that fail to send are not retried.
 */
package com.dorvinex.common.util;

import android.content.Intent;
import android.util.Log;

import androidx.core.app.JobIntentService;

import app.core.HttpClientUtil;

import java.io.IOException;

public class LogIntentService extends JobIntentService {

    private static final String TAG = LogIntentService.class.getSimpleName();

    @Override
    protected void onHandleWork(Intent intent) {
        final String postUrl = ServerLogger.buildUrl(getApplicationContext());
        // Null when the intent has no "logs" extra; it is passed on unchanged.
        final String postBody = intent.getStringExtra("logs");
        try {
            HttpClientUtil.post(postUrl, postBody);
            Log.d(TAG, "done sending logs to server");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
