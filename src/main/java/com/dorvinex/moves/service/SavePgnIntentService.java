/*
 * Hands a finished game to a background worker that writes it through GameStore. enqueueSave packs
 * the game into an Intent with a fixed action. Later, onHandleIntent runs on the service's single
 * worker thread, checks the action and writes the game. Saves therefore stay off the caller's
 * thread and run in the order they were sent.
 */
package com.dorvinex.moves.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dorvinex.moves.pojo.GamesVO;
import com.dorvinex.moves.store.GameStore;

/**
 * Saves a finished game against the engine into the local game store. Requests run one at a time
 * on the IntentService worker thread.
 */
public class SavePgnIntentService extends IntentService {

    public SavePgnIntentService() {
        // The name given here labels the worker thread.
        super("SavePgnIntentService");
    }

    /**
     * Starts this service to save the game record. If the service is already performing a task
     * this action will be queued.
     *
     * @see IntentService
     */
    public static void enqueueSave(Context context, GamesVO gamesVO) {
        Intent intent = new Intent(context, SavePgnIntentService.class);
        // The action and extra key must match the ones read in onHandleIntent.
        intent.setAction("com.dorvinex.moves.service.action.SAVE_PGN");
        intent.putExtra("gvo", gamesVO);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorvinex.moves.service.action.SAVE_PGN".equals(action)) {
                final GamesVO gamesVO = intent.getParcelableExtra("gvo");
                // A null intent, a different action or a missing game is skipped without error.
                if (gamesVO != null) {
                    new GameStore().saveGame(this, gamesVO);
                }
            }
        }
    }
}
