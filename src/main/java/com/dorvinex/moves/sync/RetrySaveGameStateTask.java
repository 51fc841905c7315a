/*
 * Saves a player's game state to the server and retries network failures with doubling pauses. If
 * every attempt fails, it shows a network error toast and logs a send error event twice.
 * doInBackground returns the outcome of the recursive saveGameState, and onPostExecute reads that
 * outcome on the UI thread.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.moves.MyApplication;
import com.dorvinex.moves.R;
import com.dorvinex.moves.api.MovesApi;
import com.dorvinex.moves.prefs.EventNames;
import com.dorvinex.moves.prefs.MoveUtils;

import java.io.IOException;

public class RetrySaveGameStateTask extends AsyncTask<Object, Object, Boolean> {
    private String playerId;
    private GameState gameState;
    Context context;
    /**
     * This count is shared by every nested call. The fifth failure reaches the else branch and
     * sets the result to false.
     */
    int retryCount;
    int retryDelay = 1000;
    private final MyApplication app;

    public RetrySaveGameStateTask(String playerId, GameState gameState, Context context, MyApplication app) {
        this.playerId = playerId;
        this.gameState = gameState;
        this.context = context;
        this.app = app;
    }

    // Retries up to 5 times in total; the last failed attempt reports false up to the top level
    private boolean saveGameState() {
        // It starts as true, so an attempt that returns without an IOException reports success.
        boolean success = true;

        try {
            MovesApi.updateGame(playerId, gameState, context);
        } catch (IOException e) {
            retryCount++;
            if (retryCount < 5) {
                // Each failed level doubles the delay and sleeps before its nested attempt.
                // From 1000, the retries wait 2000, 4000, 8000 and 16000 ms.
                try {
                    retryDelay *= 2;
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e2) {

                }
                // A later success replaces the failure at this level, so true reaches the top
                // level if any attempt succeeds.
                success = saveGameState();
            } else {
                success = false;
            }
        }

        return success;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // The result is never null, so unboxing it in onPostExecute cannot fail.
        return saveGameState();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (!aBoolean) {
            Toast.makeText(context, R.string.msg_network_error, Toast.LENGTH_LONG).show();
            // The event is logged once with the online screen name and the send error event, and
            // again below through the application context.
            MoveUtils.logEventWithParam(new String(EventNames.onlineScreen), new String(EventNames.moveSendError), null, app, null);
            MoveUtils.logEventWithParams(app.getApplicationContext(), new String(EventNames.moveSendError), null, null);
        }
    }
}
