/*
 * Runs follow-up work for game notifications off the main thread. One job clears a chat message's
 * status in Firebase Realtime Database. The other rejects an invitation by cancelling its
 * notification, setting the challenge status to 9 and calling MovesApi.respondToInvite. Work
 * arrives through enqueueChatUpdate, enqueueIntent or the reject action's start intent, and
 * onHandleWork routes it by intent action.
 */
package com.dorvinex.moves.multiplayer.fcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.database.FirebaseDatabase;
import com.dorvinex.moves.api.MovesApi;

import java.io.IOException;

//Handles post fcm notification actions in jobintent work queue
public class PostFCMInviteService extends JobIntentService {
    public static final String TAG = PostFCMInviteService.class.getSimpleName();

    public static void enqueueIntent(Context context, Intent intent) {
        // JobIntentService expects one job id for all work enqueued to a service class, so every
        // caller goes through this method with 12.
        JobIntentService.enqueueWork(context, PostFCMInviteService.class, 12, intent);
        Log.d(TAG, "work enqueued");
    }

    private void clearChatStatus(Intent intent) {
        String challengeId = intent.getStringExtra("challengeId");
        String chatKey = intent.getStringExtra("chatKey");
        // Writes 0 to chat/<challengeId>/<chatKey>/status; the write is asynchronous and nothing
        // here waits for its result.
        FirebaseDatabase.getInstance().
                getReference().child("chat").
                child(challengeId).child(chatKey).child("status").setValue(0);
    }

    private void handleInviteReject(Intent intent) {
        String challengeId = intent.getStringExtra("challengeId");
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This must stay equal to the id that MyFCMService.showInviteNotification posts under, or
        // the invitation stays on screen.
        int ntf_id = (challengeId + "-accept").hashCode();
        notificationManager.cancel(ntf_id);
        // Status 9 is the value that MyFCMService handles as an invitation rejected.
        FirebaseDatabase.getInstance().getReference().child("challenges").
                child(challengeId).child("gameState").child("status").setValue(9);
        // The database write has already been issued, so an IOException from the API call is only
        // printed and nothing is undone.
        try {
            MovesApi.respondToInvite(challengeId, false, this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void enqueueChatUpdate(Context context, String challengeId, String chatKey) {
        Intent intent = new Intent(context, PostFCMInviteService.class);
        intent.setAction("com.dorvinex.moves.multiplayer.fcm.action.chat");
        intent.putExtra("challengeId", challengeId);
        intent.putExtra("chatKey", chatKey);
        enqueueIntent(context, intent);
    }

    /**
     * The invite notification's reject action starts this service directly. From Android O on,
     * JobIntentService drops started intents, so they are handed to the work queue here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && intent != null) {
            enqueueIntent(this, intent);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        // Intents with any other action, or none, are dropped without doing any work.
        if ("com.dorvinex.moves.multiplayer.fcm.action.chat".equals(action)) {
            clearChatStatus(intent);
        } else if ("com.dorvinex.moves.multiplayer.fcm.action.invite_reject".equals(action)) {
            handleInviteReject(intent);
        }
    }

}
