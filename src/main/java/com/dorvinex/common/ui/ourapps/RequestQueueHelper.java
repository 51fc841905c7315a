package com.dorvinex.common.ui.ourapps;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

public class RequestQueueHelper {


    /**
     * Generic method to enqueue different type of requests to queue, with a 60 second timeout and one retry.
     *
     * @param <T>     - Type of data that request is fetching from server
     */
    public static <T> void enqueue(Request<T> request, Context context) {

        // 60000 ms timeout with 1 retry and a backoff multiplier of 1.0, so the retry also waits
        // 60 s.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        // Every call creates and starts a new request queue.
        Volley.newRequestQueue(context).add(request);

    }
}
