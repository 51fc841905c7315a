/*
 * Tests the ongoing matches list on the first page of OnlineGamePlayActivity. The challenge helper
 * writes one Challenge to the database under challenges and to the stub server. firstRow then
 * starts the activity, waits for the list's adapter and returns its only row. Each test seeds one
 * challenge in a given status with me1 and bob1 in a chosen order, clicks a row button, then
 * checks the new status, removal, the push to the opponent or the next screen.
 */
package com.dorvinex.moves.multiplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.OnlineFixture;
import com.dorvinex.moves.views.BoardView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ongoing matches: the list with board thumbnails, accepting, rejecting and deleting. */
@RunWith(RobolectricTestRunner.class)
public class OngoingMatchesFragmentTest {

    private OnlineFixture fixture;
    private Player me;
    private Player bob;

    @Before
    public void setUp() throws Exception {
        fixture = OnlineFixture.start();
        me = fixture.signedIn(RuntimeEnvironment.getApplication(), "me1", "Alice");
        bob = fixture.player("bob1", "Bob");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** A challenge known to the backend and the database, as SubmitChallengeTask and setValue leave it. */
    private void challenge(String challengeId, Player p1, Player p2, int status) {
        Challenge challenge = new Challenge();
        challenge.setChallengeId(challengeId);
        challenge.setIsWhite(1);
        challenge.setIsQuickGame(0);
        challenge.setChallengeCreateDate(1L);
        challenge.setP1(p1);
        challenge.setP2(p2);
        GameState state = new GameState();
        state.setStatus(status);
        state.setIsMoveOfP1(1);
        state.setFen("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
        if (status == 4) {
            // a finished game: White (p1) won by resignation
            state.setResult(0);
            state.setSubResult(99);
        }
        challenge.setGameState(state);
        FirebaseDatabase.getInstance().getReference().child("challenges").child(challengeId).setValue(challenge);
        // The same Challenge is serialized with Gson and reparsed, so the server copy carries the
        // same field names and values as the database copy.
        fixture.server.putChallenge(JsonParser.parseString(new Gson().toJson(challenge)).getAsJsonObject());
    }

    /**
     * Set by firstRow, so tests can reach the activity's fragments after acting on a row; it stays
     * null until firstRow runs.
     */
    private OnlineGamePlayActivity home;

    private View firstRow() {
        // Builds a new activity on every call, so each test calls firstRow only once.
        home = Robolectric.buildActivity(OnlineGamePlayActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recycler_view_ongoing);
        OnlineFixture.waitUntil(() -> list.getAdapter() != null);
        // Fails unless exactly the one seeded challenge is listed.
        assertEquals(1, list.getAdapter().getItemCount());
        return OnlineFixture.row(list, 0);
    }

    /**
     * Reads gameState.status from a server copy; it throws if gameState is absent.
     */
    private static int status(JsonObject challenge) {
        return challenge.getAsJsonObject("gameState").get("status").getAsInt();
    }

    @Test
    public void acceptingAnInvitationStartsTheGame() {
        // bob is p1 and sends the invitation, me is p2 and receives it, and status 0 makes the row
        // show the accept and reject controls.
        challenge("c1", bob, me, 0);
        View row = firstRow();
        assertEquals(View.VISIBLE, row.findViewById(R.id.invitations_linear_layout).getVisibility());
        assertTrue(row.findViewById(R.id.boardView) instanceof BoardView);

        row.findViewById(R.id.accept_invite).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After accepting, the state becomes 2 in the database at once and on the server after
        // polling. The push sent to bob carries status 1, and the board opens.
        assertEquals(2, ((Number) OnlineFixture.value("challenges/c1/gameState/status")).intValue());
        OnlineFixture.waitUntil(() -> status(fixture.server.getChallenge("c1")) == 2);
        assertEquals(1, fixture.server.getPushes().get(0).message.get("status").getAsInt());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BoardChatFragment);
    }

    @Test
    public void rejectingAnInvitationMarksItRejected() {
        challenge("c1", bob, me, 0);

        firstRow().findViewById(R.id.reject_invite).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Rejecting writes status 9 to the database right away, and the server copy is polled
        // until it reaches 9 too.
        assertEquals(9, ((Number) OnlineFixture.value("challenges/c1/gameState/status")).intValue());
        OnlineFixture.waitUntil(() -> status(fixture.server.getChallenge("c1")) == 9);
    }

    @Test
    public void deletingAFinishedGameRemovesItOnTheBackend() {
        challenge("c1", me, bob, 4);
        View row = firstRow();
        assertEquals(View.VISIBLE, row.findViewById(R.id.layoutRematch).getVisibility());

        // Delete opens a confirmation dialog tagged degm in the child manager of the home
        // fragment. Its positive button removes the row and the server copy.
        row.findViewById(R.id.button_delete_game).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // shown by the ongoing page, in the home fragment's child fragment manager
        DialogFragment confirm = (DialogFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentByTag("degm");
        ((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        RecyclerView list = home.findViewById(R.id.recycler_view_ongoing);
        // Polls until the list is empty, then the server must no longer hold c1.
        OnlineFixture.waitUntil(() -> list.getAdapter().getItemCount() == 0);
        assertNull(fixture.server.getChallenge("c1"));
    }

    @Test
    public void rematchOffersTheClockSettingsForTheSameOpponent() {
        challenge("c1", me, bob, 4);

        firstRow().findViewById(R.id.button_rematch).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Rematch opens the clock dialog tagged ChessProperties in the activity's own fragment
        // manager. Confirming it must send one push with status 0 to bob1.
        ClockSettingsDialogFragment clock = (ClockSettingsDialogFragment) home.getSupportFragmentManager().findFragmentByTag("ChessProperties");
        ((android.app.AlertDialog) clock.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OnlineFixture.waitUntil(() -> fixture.server.getPushes().size() == 1);
        assertEquals("bob1", fixture.server.getPushes().get(0).playerId);
        assertEquals(0, fixture.server.getPushes().get(0).message.get("status").getAsInt());
    }
}
