/*
 * Turns Firebase Cloud Messaging data messages about multiplayer games into system notifications.
 * onMessageReceived parses the JSON in the "message" data field, sets the "r_o" preference and
 * dispatches on its integer status to the builders below. Notifications that carry a tap action
 * open BoardNotifActivity with the challenge id and a status extra, and most statuses end with a
 * local "refresh-ongoing-games" broadcast. Move and chat notifications are suppressed for the
 * challenge stored under "a_c". A refreshed token is sent through DeviceUpdateTask for the locally
 * stored player.
 */
package com.dorvinex.moves.multiplayer.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.sync.DeviceUpdateTask;
import com.dorvinex.moves.multiplayer.ui.BoardNotifActivity;
import com.dorvinex.moves.prefs.MoveUtils;

import java.util.Map;

public class MyFCMService extends FirebaseMessagingService {
    
    /**
     * Returns false only when "a_c" holds an id equal to challengeId; with no stored id, every
     * challenge notifies. Example: with "a_c" = "x1", challengeId "x1" gives false and "x2" gives
     * true.
     */
    private boolean shouldNotify(String challengeId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String activeChallengeId = prefs.getString("a_c", null);
        return !(activeChallengeId != null && challengeId.equals(activeChallengeId));
    }

    /**
     * The channel comes from the caller; the notification itself, with its accept and reject
     * actions, is built in showInviteNotification.
     */
    private void sendInviteNotification(JsonObject gameUpdate, String channel_id) {
        String displayName = getDisplayName(gameUpdate);
        String challengeId = gameUpdate.get("challengeId").getAsString();
        String message = getString(R.string.msg_new_invite, displayName);
        showInviteNotification(message, challengeId, channel_id);
    }

    /**
     * Builds and posts a plain notification on the given channel. Without a pendingIntent no
     * content intent is set, and the default notification tone plays only when is_new is true.
     */
    public static void showNotification(Bitmap icon, String title, String text, PendingIntent pendingIntent, boolean is_new,
                                        Context context, String channel_id) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channel_id);
        mBuilder.setSmallIcon(R.drawable.ic_notif);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(text);
        if (pendingIntent != null)
            mBuilder.setContentIntent(pendingIntent);
        if (is_new) {
            Uri notification_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(notification_sound);
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        // The id is the title's hash, so a later notification with an equal title replaces the
        // earlier one. Two move notifications share the move_made title and therefore one id even
        // for different games, while chat titles include the sender's name and differ per sender.
        int ntf_id = title.hashCode();
        notificationManager.notify(ntf_id, notification);
    }

    /**
     * Chooses the match-over text from result and subResult, and the order of tests matters.
     * subResult 99 wins over any result, and 110 must be tested before the broader result == 1
     * branch. Example: result 1 with subResult 110 gives the draw-accepted text, while result 1
     * with subResult 98 counts as a plain draw, not a timeout. Anything unmatched keeps the
     * checkmated text set above.
     */
    private void sendMatchOverNotification(JsonObject gameUpdate) {
        String displayName = getDisplayName(gameUpdate);
        String challengeId = gameUpdate.get("challengeId").getAsString();
        Intent intent = new Intent(this, BoardNotifActivity.class);
        intent.putExtra("challengeId", challengeId);
        // Status 4 matches the match-over status that this update arrived with.
        intent.putExtra("status", 4);
        // Request code from the current time keeps each PendingIntent distinct. Otherwise an
        // equal intent under the same code would reuse the old one and its old extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
        String title = getString(R.string.match_over);
        String message = getString(R.string.match_over_checkmated, displayName);
        int result = gameUpdate.get("result").getAsInt();
        // Both fields are read as integers before any branch, so an update missing either one
        // throws here.
        int subResult = gameUpdate.get("subResult").getAsInt();

        if (subResult == 99) {
            message = getString(R.string.match_over_resigned, displayName);
            showNotification(null, title, message, pendingIntent, true, this,
                    "com.dorvinex.moves.gameover");
        } else if (result == 1 && subResult == 110) {
            message = getString(R.string.notif_msg_draw_accepted, displayName);
            showNotification(null, title, message, pendingIntent, true, this,
                    "com.dorvinex.moves.gameover");
        } else if (result == 1) {
            message = getString(R.string.match_over_draw, displayName);
            showNotification(null, title, message, pendingIntent, true, this,
                    "com.dorvinex.moves.gameover");

        } else if (subResult == 98) {
            // Timeout: the outcome is worked out from the local player's side, by comparing the
            // stored player id with whitePlayerId.
            JsonObject playerDetailsObj = gameUpdate.getAsJsonObject("playerDetails");
            String whitePlayerId = playerDetailsObj.get("whitePlayerId").getAsString();
            Player player = MoveUtils.loadPlayer(this, null);
            String opPlayerName;
            boolean player_won;
            // As white the player won unless result is 2; as black, unless result is 0. Example:
            // result 0 is a win for white and a loss for black. The opponent name is the other
            // colour's display name, or the anonymous string when that field is absent or JSON
            // null.
            if (player.getPlayerId().equals(whitePlayerId)) {
                //I am white
                player_won = result != 2;
                if (playerDetailsObj.get("blackDisplayName") == null ||
                        playerDetailsObj.get("blackDisplayName").isJsonNull()) {
                    opPlayerName = getString(R.string.anonymous);
                } else {
                    opPlayerName = playerDetailsObj.get("blackDisplayName").getAsString();
                }
            } else {
                //I am black
                player_won = result != 0;
                if (playerDetailsObj.get("whiteDisplayName") == null ||
                        playerDetailsObj.get("whiteDisplayName").isJsonNull()) {
                    opPlayerName = getString(R.string.anonymous);
                } else {
                    opPlayerName = playerDetailsObj.get("whiteDisplayName").getAsString();
                }
            }
            if (player_won) {
                message = getString(R.string.match_over_timed_out_win, opPlayerName);
            } else {
                message = getString(R.string.match_over_timed_out_lost, opPlayerName);
            }
            showNotification(null, title, message, pendingIntent, true, this,
                    "com.dorvinex.moves.gameover");
        } else {
            showNotification(null, title, message, pendingIntent, true, this,
                    "com.dorvinex.moves.gameover");
        }
    }

    /**
     * Handles status 2. With a subStatus, 100 and 106 give draw-offered and draw-rejected
     * notifications without any active-challenge check. Without one it is an ordinary move, which
     * is skipped when its challenge is the active one. Returns true only in that skipped case,
     * which tells onMessageReceived to return before broadcasting a refresh.
     */
    private boolean handleMoveEvent(JsonObject gameUpdate, Integer subStatus) {
        if (subStatus != null) {
            String displayName = getDisplayName(gameUpdate);
            String message = null;
            String title = null;
            if (subStatus == 100) {
                title = getString(R.string.title_draw_offered);
                message = getString(R.string.notif_msgg_draw_offered, displayName);
            } else if (subStatus == 106) {
                message = getString(R.string.notify_draw_rejected, displayName);
                title = getString(R.string.title_draw_rejected);
            }
            String challengeId = gameUpdate.get("challengeId").getAsString();
            Intent intent = new Intent(this, BoardNotifActivity.class);
            intent.putExtra("challengeId", challengeId);
            intent.putExtra("status", 2);
            // Draw events carry status 2 in the intent, the same as ordinary moves.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
            showNotification(null, title, message, pendingIntent, true, this,
                    "com.dorvinex.moves.generic");

        } else {
            String displayName = getDisplayName(gameUpdate);
            String message = getString(R.string.msg_move_made, displayName);
            String challengeId = gameUpdate.get("challengeId").getAsString();
            if (!shouldNotify(challengeId)) {
                return true;
            }
            Intent intent = new Intent(this, BoardNotifActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("challengeId", challengeId);
            intent.putExtra("status", 2);
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
            String title = getString(R.string.move_made);
            // Ordinary moves post on their own piecemove channel, apart from the generic channel
            // that draw events use.
            showNotification(null, title, message, pendingIntent, true, this,
                    "com.dorvinex.moves.piecemove");
        }
        return false;
    }

    /**
     * Handles status 20. chatKey is read before the active-challenge check. For a challenge that
     * is not active, it queues a job that sets the chat entry's status to 0 and sets a
     * per-challenge flag, then notifies with the message text itself. An active challenge gets
     * neither the job nor the flag.
     */
    private void sendMessageNotification(JsonObject gameUpdate) {
        String challengeId = gameUpdate.get("challengeId").getAsString();
        String chatKey = gameUpdate.get("chatKey").getAsString();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!shouldNotify(challengeId)) {
            return;
        }
        PostFCMInviteService.enqueueChatUpdate(this, challengeId, chatKey);
        // The key is the challenge id with "n_m" appended, e.g. "c42n_m", so each challenge keeps
        // its own flag.
        prefs.edit().putBoolean(challengeId + "n_m", true).apply();
        String displayName = getDisplayName(gameUpdate);
        String message = gameUpdate.get("message").getAsString();

        Intent intent = new Intent(this, BoardNotifActivity.class);
        intent.putExtra("challengeId", challengeId);
        intent.putExtra("status", 20);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
        String title = getString(R.string.message_received, displayName);
        showNotification(null, title, message, pendingIntent, true, this,
                "com.dorvinex.moves.generic");

    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app's process for the
     * "refresh-ongoing-games" action.
     */
    private void broadcastGamesRefresh() {
        Intent broadcastIntent = new Intent("refresh-ongoing-games");
        broadcastIntent.putExtra("shouldRefresh", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        boolean refreshOngoingGames = false;
        // An empty data map, or a missing or empty "message" field, ends handling with no
        // preference write, notification or broadcast.
        if (data.size() > 0) {
            String gameUpdateString = data.get("message");

            if (!TextUtils.isEmpty(gameUpdateString)) {
                // The payload must be a JSON object with an integer "status"; subStatus stays null
                // when its key is absent.
                JsonObject gameUpdate = (JsonObject) new JsonParser().parse(gameUpdateString);
                int status = gameUpdate.get("status").getAsInt();
                Integer subStatus = null;
                if (gameUpdate.get("subStatus") != null) {
                    subStatus = gameUpdate.get("subStatus").getAsInt();
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // This is written for every parsed update, including moves whose notification is
                // suppressed later, because it runs before the switch.
                prefs.edit().putBoolean("r_o", true).apply();

                // Status 20 is the only case that never sets refreshOngoingGames, and a suppressed
                // move returns early. Every other value, including unknown ones through default,
                // broadcasts a refresh.
                switch (status) {
                    case 1: {
                        // invitation accepted
                        String displayName = getDisplayName(gameUpdate);
                        String message = getString(R.string.msg_invitation_accepted, displayName);
                        // No PendingIntent is given, so this notification has no tap action.
                        showNotification(null, getString(R.string.invitation_accepted), message, null,
                                true, this, "com.dorvinex.moves.generic");
                        refreshOngoingGames = true;

                    }
                    break;
                    case 2:
                        // piece move
                        if (handleMoveEvent(gameUpdate, subStatus)) return;
                        refreshOngoingGames = true;
                        break;

                    case 4:
                        // match over
                        sendMatchOverNotification(gameUpdate);
                        refreshOngoingGames = true;
                        break;
                    case 20:
                        // new chat message
                        sendMessageNotification(gameUpdate);
                        break;
                    case 0:
                        // new invitation
                        sendInviteNotification(gameUpdate, "com.dorvinex.moves.generic");
                        refreshOngoingGames = true;
                        break;
                    case 9: {
                        // invitation rejected
                        String displayName = getDisplayName(gameUpdate);
                        String message = getString(R.string.msg_invite_rejected, displayName);
                        showNotification(null, getString(R.string.title_invitation_rejected), message, null,
                                true, this, "com.dorvinex.moves.generic");
                        refreshOngoingGames = true;
                        break;
                    }
                    case 3: {
                        // quick match started
                        String displayName = getDisplayName(gameUpdate);
                        String challengeId = gameUpdate.get("challengeId").getAsString();
                        Intent intent = new Intent(this, BoardNotifActivity.class);
                        intent.putExtra("challengeId", challengeId);
                        intent.putExtra("status", 2);
                        // Uses the same status extra, 2, that move notifications pass.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);
                        String message = getString(R.string.msg_quick_match_started, displayName);
                        showNotification(null, getString(R.string.title_quick_match_started), message, pendingIntent,
                                true, this, "com.dorvinex.moves.generic");
                        refreshOngoingGames = true;
                        break;
                    }
                    default:
                        refreshOngoingGames = true;
                        break;
                }
                if (refreshOngoingGames)
                    broadcastGamesRefresh();
            }
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        // With no stored player, the new token is not sent anywhere.
        Player player = MoveUtils.loadPlayer(this, null);
        if (player != null) {
            DeviceUpdateTask.launch(player.getPlayerId(), this, refreshedToken);
        }
    }

    /**
     * Posts an invitation with accept and reject actions. notif_id comes from the clock and is the
     * request code of both PendingIntents, so each invitation gets distinct ones; it is also
     * passed as an extra. The posted notification id is instead the hash of challengeId +
     * "-accept", which PostFCMInviteService recomputes to cancel it, so a repeat invite for one
     * challenge replaces the earlier notification.
     */
    public void showInviteNotification(String message, String challengeId, String channelId) {
        final int notif_id = (int) System.currentTimeMillis();
        Intent intent = new Intent(this, BoardNotifActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("challengeId", challengeId);
        intent.putExtra("status", 1);
        intent.putExtra("notif_id", notif_id);

        Intent invite_reject_intent = new Intent(this, PostFCMInviteService.class);
        invite_reject_intent.putExtra("challengeId", challengeId);
        invite_reject_intent.putExtra("notif_id", notif_id);
        invite_reject_intent.setAction("com.dorvinex.moves.multiplayer.fcm.action.invite_reject");
        // Accept opens BoardNotifActivity with status 1. Reject starts PostFCMInviteService
        // directly, and from Android O on its onStartCommand moves the intent into the work queue.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notif_id, intent, PendingIntent.FLAG_IMMUTABLE);

        PendingIntent invite_reject_pending_intent = PendingIntent.getService(this, notif_id, invite_reject_intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        mBuilder.setContentTitle(getString(R.string.new_invitation));
        mBuilder.setContentText(message);
        mBuilder.setSmallIcon(R.drawable.ic_notif);
        mBuilder.setAutoCancel(true);
        mBuilder.addAction(R.drawable.ic_done_black_24dp, getString(R.string.accept),
                pendingIntent);
        mBuilder.addAction(R.drawable.ic_close_black_24dp, getString(R.string.reject), invite_reject_pending_intent);
        Notification notification = mBuilder.build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int ntf_id = (challengeId + "-accept").hashCode();
        notificationManager.notify(ntf_id, notification);
    }

    public String getDisplayName(JsonObject gameUpdate) {
        // Falls back to the anonymous string when "displayName" is absent or JSON null.
        if (gameUpdate.get("displayName") == null || gameUpdate.get("displayName").isJsonNull()) {
            return getResources().getString(R.string.anonymous);
        }
        return gameUpdate.get("displayName").getAsString();
    }

}
