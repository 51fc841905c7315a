/*
 * Writes one player's remaining move time for a challenge to Firebase, off the main thread.
 * Callers use startSaveTime, which packs the challenge id, the time and the player flag into an
 * intent. IntentService queues these intents and hands each one to onHandleIntent on its worker
 * thread. onHandleIntent unpacks the values and calls saveMoveTime.
 */
package com.dorvinex.moves.multiplayer.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class SaveTimeIntentService extends IntentService {


    public SaveTimeIntentService() {
        super("SaveTimeIntentService");
    }


    private void saveMoveTime(String challengeId, long timeLeft, boolean isPlayerOne) {
        Map<String, Object> timeUpdate = new HashMap<String, Object>();
        DatabaseReference rootDbRef = FirebaseDatabase.getInstance().getReference();
        StringBuilder sb = new StringBuilder();

        // For challenge "abc" and player one the key becomes
        // "/challenges/abc/gameState/p1MoveTimeLeft". updateChildren treats the key as a path, so
        // only that leaf is written and the other gameState fields are left as they are.
        String timeProp = isPlayerOne ? "p1MoveTimeLeft" : "p2MoveTimeLeft";

        sb.append('/').append("challenges").append('/').append(challengeId).append('/').append("gameState").append('/').append(timeProp);
        timeUpdate.put(sb.toString(), timeLeft);
        sb.delete(0,sb.length());
        rootDbRef.updateChildren(timeUpdate);
    }
    
    /**
     * Starts this service to save the remaining move time of a player in the given challenge.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startSaveTime(Context context, String challengeId, long timeLeft, boolean isPlayerOne) {
        Intent intent = new Intent(context, SaveTimeIntentService.class);
        intent.setAction("com.dorvinex.moves.multiplayer.service.action.SAVE_TIME");
        // The extra keys and the action string must match those read in onHandleIntent.
        intent.putExtra("challengeId", challengeId);
        intent.putExtra("t_l", timeLeft);
        intent.putExtra("i_c_p_p1", isPlayerOne);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorvinex.moves.multiplayer.service.action.SAVE_TIME".equals(action)) {
                final String challengeId = intent.getStringExtra("challengeId");
                // Missing extras fall back to a time of 0 and to player one.
                final long timeLeft = intent.getLongExtra("t_l", 0);
                final boolean isPlayerOne = intent.getBooleanExtra("i_c_p_p1", true);
                saveMoveTime(challengeId, timeLeft, isPlayerOne);
            }
        }
    }


}
