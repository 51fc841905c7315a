/*
 * Uploads a player's push token together with a device label, then records locally that the token
 * was sent. launch is the entry point, and it passes the token as the single execute argument that
 * doInBackground reads as params[0].
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dorvinex.common.util.PushTokenUtil;
import com.dorvinex.moves.api.MovesApi;

import java.io.IOException;

public class DeviceUpdateTask extends AsyncTask<String, Void, Void> {
    private String playerId;
    private Context context;

    public DeviceUpdateTask(String aPlayerId, Context ctx) {
        playerId = aPlayerId;
        context = ctx;
    }

    public static void launch(String playerId, Context context, String token) {
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks, instead of waiting
        // behind them on the default serial executor.
        new DeviceUpdateTask(playerId, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
    }

    @Override
    protected Void doInBackground(String... params) {
        String token = params[0];

        String device = Build.DEVICE + "-" + Build.MODEL;

        if (!TextUtils.isEmpty(token)) {
            try {
                MovesApi.saveToken(playerId, token, device, context);
                // This line runs only when saveToken returned without an IOException, so a failed
                // upload leaves the token unmarked.
                PushTokenUtil.markTokenSent(context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
