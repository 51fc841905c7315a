/*
 * Plays a cloud lobby game end to end on the database FirebaseProvider returns for the app.
 * joinCloudGame signs Bob in, writes Alice's SqChallenge into the cloud lobby, opens the lobby,
 * clicks the entry and returns the board fragment that replaces it. The tests then write Alice's
 * side straight into the cloud challenge with aliceWrites and read the client's answers with
 * cloudState. The fixture's server must also receive the challenge.
 */
package com.dorvinex.moves.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.OnlineBoard;
import com.dorvinex.moves.multiplayer.OnlineFixture;
import com.dorvinex.moves.multiplayer.ui.OnlineGamePlayActivity;
import com.dorvinex.moves.squareoff.pojo.SqChallenge;
import com.dorvinex.moves.ui.GameBoardFragment;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * A cloud (square-off) game, mode 12: Bob on this device joins Alice's entry of the cloud lobby;
 * Alice's side is written into the cloud database.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private OnlineFixture fixture;
    /**
     * Root of the cloud database, separate from FirebaseDatabase.getInstance(); the first test
     * checks that nothing reaches the default one.
     */
    private DatabaseReference cloud;

    @Before
    public void setUp() throws Exception {
        fixture = OnlineFixture.start();
        cloud = FirebaseProvider.getInstance().getDatabase(app).getReference();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    private GameBoardFragment joinCloudGame() {
        fixture.signedIn(app, "bob1", "Bob");
        Player alice = fixture.player("alice1", "Alice");
        SqChallenge seek = new SqChallenge();
        seek.setChallengeId("ch1");
        seek.setChallengeCreateDate(1L);
        seek.setIsWhite(1);
        seek.setP1(alice);
        // Only the seek is written; challenges/ch1 in the cloud is left for the join to create.
        cloud.child("lobby").child("ch1").setValue(seek);

        OnlineGamePlayActivity activity = Robolectric.buildActivity(OnlineGamePlayActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The lobby fills asynchronously from the cloud database, so the test waits for exactly
        // one row before clicking.
        OnlineFixture.waitUntil(() -> {
            RecyclerView lobby = activity.findViewById(R.id.lobby_recycler_view);
            return lobby != null && lobby.getAdapter() != null && lobby.getAdapter().getItemCount() == 1;
        });
        OnlineFixture.row(activity.findViewById(R.id.lobby_recycler_view), 0).performClick();
        // Two seconds of idling let the join's writes and the change to the board fragment finish
        // before the container is read.
        OnlineBoard.idle(2000);
        return (GameBoardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private Object cloudState(String field) {
        return OnlineFixture.value(cloud.child("challenges").child("ch1").child("gameState").child(field));
    }

    /**
     * Alice's fields go in as one multi-path update, followed by idling so the client's listener
     * reacts before the assertions.
     */
    private void aliceWrites(Map<String, Object> update) {
        cloud.child("challenges").child("ch1").updateChildren(update);
        OnlineBoard.idle(1500);
    }

    @Test
    public void joiningACloudLobbyEntryOpensTheGameAndMovesFlowBothWays() {
        GameBoardFragment board = joinCloudGame();

        assertNotNull(board);
        assertNull(OnlineFixture.value(cloud.child("lobby").child("ch1")));
        // The join puts the cloud challenge in status 2 with bob1 as p2, and records ch1 under
        // Alice's active games.
        assertEquals(2L, cloudState("status"));
        assertEquals("bob1", OnlineFixture.value(cloud.child("challenges").child("ch1").child("p2").child("playerId")));
        assertNotNull(OnlineFixture.value(cloud.child("players").child("alice1").child("active").child("ch1")));
        OnlineFixture.waitUntil(() -> fixture.server.getChallenge("ch1") != null);

        Map<String, Object> move = new HashMap<>();
        // Alice's first move: e2e4 at moves/0 and in lm, lp 1, isMoveOfP1 0 for Bob's turn, and
        // ack 0. The assertion below shows that the client answers by setting ack to 1.
        move.put("moves/0/move", "e2e4");
        move.put("gameState/lm", "e2e4");
        move.put("gameState/lp", 1);
        move.put("gameState/isMoveOfP1", 0);
        move.put("gameState/ack", 0);
        aliceWrites(move);
        assertEquals(1L, cloudState("ack"));

        // Bob's reply is stored at moves/1, lp goes to 2 and the turn returns to p1. The FEN's
        // board field matches the position after 1. e4 e5.
        OnlineBoard.move(board, "e7", "e5");
        assertEquals("e7e5", OnlineFixture.value(cloud.child("challenges").child("ch1").child("moves").child("1").child("move")));
        assertEquals(2L, cloudState("lp"));
        assertEquals(1L, cloudState("isMoveOfP1"));
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR", ((String) cloudState("fen")).split(" ")[0]);
        // The server copy updates asynchronously, so the test waits until its gameState has lp.
        OnlineFixture.waitUntil(() -> fixture.server.getChallenge("ch1").getAsJsonObject("gameState").has("lp"));
        // the cloud game stays in the cloud database
        assertNull(OnlineFixture.value(FirebaseDatabase.getInstance().getReference().child("challenges")));
    }

    @Test
    public void acceptingTheOpponentsDrawEndsTheCloudGame() {
        GameBoardFragment board = joinCloudGame();
        // the cloud controller answers draw offers but makes none
        assertEquals(View.GONE, board.getView().findViewById(R.id.imgOfferDraw).getVisibility());
        Map<String, Object> offer = new HashMap<>();
        // These two fields together make Alice's draw offer; the client answers with the
        // draw_offered dialog.
        offer.put("gameState/subStatus", 100);
        offer.put("gameState/drawOfferedBy", 1);
        aliceWrites(offer);

        DialogFragment dialog = (DialogFragment) board.getChildFragmentManager().findFragmentByTag("draw_offered");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button accepts the offer.
        OnlineBoard.idle(1000);

        // Accepting ends the cloud game with status 4, result 1 and subResult 110. It also shows
        // the draw_status dialog with the msg_match_draw text.
        assertEquals(4L, cloudState("status"));
        assertEquals(1L, cloudState("result"));
        assertEquals(110L, cloudState("subResult"));
        DialogFragment result = (DialogFragment) board.getChildFragmentManager().findFragmentByTag("draw_status");
        assertEquals(app.getString(R.string.msg_match_draw),
                ((TextView) result.getDialog().findViewById(android.R.id.message)).getText().toString());
        // The server copy reaches status 4 once it catches up.
        OnlineFixture.waitUntil(() -> fixture.server.getChallenge("ch1").getAsJsonObject("gameState").get("status").getAsInt() == 4);
    }
}
