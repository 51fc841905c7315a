/*
 * Feeds MyFCMService data messages, each a JSON string under the key message, and checks the
 * notification posted for each status and subStatus: its channel, title, text and attached
 * intents. A local broadcast receiver records refresh-ongoing-games intents, so the tests also
 * assert which kinds of message ask open screens to reload games. OnlineFixture supplies the
 * server and sign-in state that game-over texts and onNewToken rely on, and is stopped after every
 * test.
 */
package com.dorvinex.moves.multiplayer.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.OnlineFixture;
import com.dorvinex.moves.multiplayer.ui.BoardNotifActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFCMServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private OnlineFixture fixture;
    private MyFCMService service;
    /**
     * The receiver appends for the whole test, so the asserted sizes are running totals across all
     * deliveries in that test.
     */
    private final List<Intent> refreshes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        fixture = OnlineFixture.start();
        // The service is only created; tests call onMessageReceived and onNewToken on it directly.
        service = Robolectric.buildService(MyFCMService.class).create().get();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.add(intent);
            }
        }, new IntentFilter("refresh-ongoing-games"));
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** The host's part: a data message as FCM delivers it. */
    private Notification deliver(String json) {
        // Snapshots the notifications posted so far, so that after delivery the new one can be
        // picked out.
        List<Notification> before = posted();
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("message", json).build());
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : posted()) {
            // Compared by identity. The first notification not present before is returned; null
            // means the message posted nothing, which the tests use to assert suppression.
            if (before.stream().noneMatch(old -> old == n)) {
                return n;
            }
        }
        return null;
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification n) {
        // String.valueOf turns a missing extra into "null", so a failed assertion reports a
        // mismatch instead of throwing NullPointerException.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void inviteIsNotifiedWithAcceptAndRejectAndRefreshesGames() {
        // Messages are written with unquoted names and single quotes; these tests rely on the
        // service reading that form.
        Notification n = deliver("{status:0, challengeId:'c1', displayName:'Bob'}");

        assertEquals("com.dorvinex.moves.generic", n.getChannelId());
        assertEquals(app.getString(R.string.msg_new_invite, "Bob"), text(n));
        // Action 0 (accept) opens BoardNotifActivity with status 1; action 1 (reject) goes to
        // PostFCMInviteService with the challenge id.
        Intent accept = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(BoardNotifActivity.class.getName(), accept.getComponent().getClassName());
        assertEquals(1, accept.getIntExtra("status", -1));
        Intent reject = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals(PostFCMInviteService.class.getName(), reject.getComponent().getClassName());
        assertEquals("c1", reject.getStringExtra("challengeId"));
        assertEquals(1, refreshes.size());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("r_o", false));
    }

    @Test
    public void moveIsNotifiedUnlessItsGameIsOnScreenWhileDrawNewsAlwaysIs() {
        Notification move = deliver("{status:2, challengeId:'c1', displayName:'Bob'}");
        assertEquals("com.dorvinex.moves.piecemove", move.getChannelId());
        assertEquals(app.getString(R.string.move_made), title(move));
        assertEquals(app.getString(R.string.msg_move_made, "Bob"), text(move));
        assertEquals(2, shadowOf(move.contentIntent).getSavedIntent().getIntExtra("status", -1));
        assertEquals(1, refreshes.size());

        // Storing c1 under a_c makes c1 the game on screen. A further move for c1 then posts
        // nothing and does not broadcast, so the count stays at 1, but draw news with subStatus
        // 100 or 106 is still posted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("a_c", "c1").commit();
        assertNull(deliver("{status:2, challengeId:'c1', displayName:'Bob'}"));
        assertEquals(1, refreshes.size());
        Notification offer = deliver("{status:2, subStatus:100, challengeId:'c1'}");
        assertEquals(app.getString(R.string.title_draw_offered), title(offer));
        // The draw-offer message carries no displayName, so the text falls back to the anonymous
        // string.
        assertEquals(app.getString(R.string.notif_msgg_draw_offered, app.getString(R.string.anonymous)), text(offer));
        assertEquals(app.getString(R.string.title_draw_rejected), title(deliver("{status:2, subStatus:106, challengeId:'c1'}")));
    }

    @Test
    public void matchOverTextFollowsResultAndReason() {
        fixture.signedIn(app, "alice1", "Alice");
        // The placeholders are result, subResult and optional extra fields; for example
        // format(over, 0, 99, "") sends result 0 and subResult 99, which is expected to read as a
        // resignation.
        String over = "{status:4, challengeId:'c1', displayName:'Bob', result:%d, subResult:%d%s}";
        // playerDetails names Alice, the player signed in above, as White. With the same subResult
        // 98, result 0 yields the timed-out win text and result 2 the timed-out loss text.
        String timeout = ", playerDetails:{whitePlayerId:'alice1', whiteDisplayName:'Alice', blackDisplayName:'Bob'}";
        assertEquals(app.getString(R.string.match_over_resigned, "Bob"), text(deliver(String.format(over, 0, 99, ""))));
        assertEquals(app.getString(R.string.notif_msg_draw_accepted, "Bob"), text(deliver(String.format(over, 1, 110, ""))));
        assertEquals(app.getString(R.string.match_over_draw, "Bob"), text(deliver(String.format(over, 1, 102, ""))));
        assertEquals(app.getString(R.string.match_over_timed_out_win, "Bob"), text(deliver(String.format(over, 0, 98, timeout))));
        assertEquals(app.getString(R.string.match_over_timed_out_lost, "Bob"), text(deliver(String.format(over, 2, 98, timeout))));
        Notification mate = deliver(String.format(over, 2, 0, ""));
        assertEquals(app.getString(R.string.match_over_checkmated, "Bob"), text(mate));
        assertEquals("com.dorvinex.moves.gameover", mate.getChannelId());
        // All six game-over messages each broadcast one refresh.
        assertEquals(6, refreshes.size());
    }

    @Test
    public void otherMessagesAreNotifiedWithTheirTitles() {
        assertEquals(app.getString(R.string.invitation_accepted), title(deliver("{status:1, displayName:'Bob'}")));
        assertEquals(app.getString(R.string.title_invitation_rejected), title(deliver("{status:9, displayName:'Bob'}")));
        assertEquals(app.getString(R.string.title_quick_match_started), title(deliver("{status:3, challengeId:'c1', displayName:'Bob'}")));
        // Statuses 1, 9 and 3 each broadcast a refresh. The chat message with status 20 adds none,
        // so the count stays at 3.
        assertEquals(3, refreshes.size());

        Notification chat = deliver("{status:20, challengeId:'c1', chatKey:'k1', message:'Hi', displayName:'Bob'}");
        assertEquals(app.getString(R.string.message_received, "Bob"), title(chat));
        assertEquals("Hi", text(chat));
        // The chat sets a flag whose key is the challenge id followed by n_m.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("c1n_m", false));
        assertEquals(3, refreshes.size());
    }

    @Test
    public void newTokenIsSavedToTheBackend() {
        fixture.signedIn(app, "alice1", "Alice");
        // With a player signed in, the new token is sent to the backend off the main thread;
        // waitUntil polls the server until regToken appears on alice1.
        service.onNewToken("token-2");
        OnlineFixture.waitUntil(() -> fixture.server.getPlayer("alice1").has("regToken"));
        assertEquals("token-2", fixture.server.getPlayer("alice1").get("regToken").getAsString());
    }
}
