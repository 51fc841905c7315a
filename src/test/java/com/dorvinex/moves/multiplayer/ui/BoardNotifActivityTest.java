/*
 * Checks BoardNotifActivity, the screen a move notification opens. A move push for c1 is turned
 * into a notification by MyFCMService, and its content intent launches the activity. The activity
 * must then load the challenge, hide its progress bar and host a BoardChatFragment facing the
 * opponent, which adds a GameBoardFragment as its first child. A second test starts the activity
 * with no challenge and expects back to finish it.
 */
package com.dorvinex.moves.multiplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.OnlineBoard;
import com.dorvinex.moves.multiplayer.OnlineFixture;
import com.dorvinex.moves.multiplayer.fcm.MyFCMService;
import com.dorvinex.moves.ui.GameBoardFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoardNotifActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private OnlineFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = OnlineFixture.start();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void moveNotificationOpensTheGame() throws Exception {
        // Alice is signed in and is p1, so the opponent the board must show is bob1, the sender of
        // the move.
        Player alice = fixture.signedIn(app, "alice1", "Alice");
        OnlineBoard.store(OnlineBoard.challenge("c1", alice, fixture.player("bob1", "Bob"), 2, null));
        Robolectric.buildService(MyFCMService.class).create().get().onMessageReceived(new RemoteMessage.Builder("x")
                .addData("message", "{status:2, challengeId:'c1', displayName:'Bob'}").build());
        Notification move = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The notification's content intent, unwrapped from its PendingIntent, is the one used to
        // start the activity below.
        Intent open = shadowOf(move.contentIntent).getSavedIntent();

        BoardNotifActivity activity = Robolectric.buildActivity(BoardNotifActivity.class, open).setup().get();
        // The progress bar going to GONE marks the end of loading; waitUntil polls because the
        // challenge arrives asynchronously.
        OnlineFixture.waitUntil(() -> activity.findViewById(R.id.progress_bar_board_notif).getVisibility() == View.GONE);
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container_board_notif);
        assertEquals(BoardChatFragment.class, host.getClass());
        assertEquals("bob1", ((BoardChatFragment) host).opponent.playerId);
        // The board fragment is added as a child only after further main-thread work, so idling
        // first keeps getFragments() from being empty.
        OnlineBoard.idle(500);
        assertEquals(GameBoardFragment.class, host.getChildFragmentManager().getFragments().get(0).getClass());
    }

    @Test
    public void backLeavesWhenNoGameIsShown() {
        // A bare intent with no challenge means no game is shown, which is the case where back
        // must close the activity.
        BoardNotifActivity activity = Robolectric.buildActivity(BoardNotifActivity.class,
                new Intent(app, BoardNotifActivity.class)).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
