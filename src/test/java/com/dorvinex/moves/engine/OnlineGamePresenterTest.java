/*
 * Tests the online game screen through OnlineFixture, for a local player who is player one and an
 * opponent whose moves are written straight into the challenge node. Each test stores a challenge
 * and opens the board for it. It then acts through the board's UI (moves, buttons, dialog answers)
 * or writes the opponent's side into gameState. It checks the local gameState fields, the
 * backend's copy from the fixture's server, the pushes that server sent, and the result dialog.
 * The fixture is started and the local player signed in before each test and stopped after it, so
 * no state carries over between tests.
 */
package com.dorvinex.moves.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.OnlineBoard;
import com.dorvinex.moves.multiplayer.OnlineFixture;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An online game (mode 2) between Alice (this device, White, player one) and Bob, whose side is
 * written into the database stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGamePresenterTest {

    private OnlineFixture fixture;
    private Player alice;
    private Player bob;
    /**
     * The "c1" challenge node that every test stores, reads and writes.
     */
    private final DatabaseReference game = OnlineBoard.challengeRef("c1");

    @Before
    public void setUp() throws Exception {
        fixture = OnlineFixture.start();
        alice = fixture.signedIn(RuntimeEnvironment.getApplication(), "alice1", "Alice");
        bob = fixture.player("bob1", "Bob");
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * Reads one gameState field from the local database; the tests compare the numbers it returns
     * with Long values such as 1L.
     */
    private Object state(String field) {
        return OnlineFixture.value(game.child("gameState").child(field));
    }

    /**
     * The backend's own copy can lag the local write, so the tests wait on it with
     * OnlineFixture.waitUntil instead of reading it at once.
     */
    private JsonObject backendState() {
        return fixture.server.getChallenge("c1").getAsJsonObject("gameState");
    }

    /** Bob's side: his move written as his device writes it. */
    private void bobMoves(int ply, String move) {
        Map<String, Object> update = new HashMap<>();
        update.put("moves/" + (ply - 1), move);
        update.put("gameState/lm", move);
        update.put("gameState/lp", ply);
        update.put("gameState/isMoveOfP1", 1);
        update.put("gameState/ack", 0);
        game.updateChildren(update);
        OnlineBoard.idle(1500);
    }

    /** Who the backend sent a game-over push to. */
    private java.util.List<String> gameOverPushes() {
        // Keeps only pushes whose status is 4 and returns their player ids in the order sent.
        return fixture.server.getPushes().stream().filter(p -> p.message.get("status").getAsInt() == 4)
                .map(p -> p.playerId).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Every end-of-game message in these tests, wins and losses alike, is read from the
     * "draw_status" dialog.
     */
    private String resultMessage(OnlineBoard board) {
        return ((TextView) board.dialog("draw_status").getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void movesFlowBothWaysAndAreAcknowledged() throws Exception {
        // The fourth argument sets the challenge's starting status: 2 for a game under way here,
        // and 0 in the tests for a game that has not started.
        OnlineBoard.store(OnlineBoard.challenge("c1", alice, bob, 2, null));
        OnlineBoard board = OnlineBoard.open("c1");

        board.move("e2", "e4");
        // After the first move: stored at index 0, ply 1, turn passed to player two (isMoveOfP1 0)
        // and ack reset to 0.
        assertEquals("e2e4", OnlineFixture.value(game.child("moves").child("0")));
        assertEquals("e2e4", state("lm"));
        assertEquals(1L, state("lp"));
        assertEquals(0L, state("isMoveOfP1"));
        assertEquals(0L, state("ack"));
        // the position after the move is stored, not the PGN Event tag
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", ((String) state("fen")).split(" ")[0]);
        // The move must also reach the backend, which records lp 1.
        OnlineFixture.waitUntil(() -> backendState().has("lp") && backendState().get("lp").getAsInt() == 1);

        bobMoves(2, "e7e5");
        // This board acknowledges the opponent's move by setting ack to 1.
        assertEquals(1L, state("ack"));
        board.move("g1", "f3");
        // The third move goes to index 2 with lp 3.
        assertEquals("g1f3", OnlineFixture.value(game.child("moves").child("2")));
        assertEquals(3L, state("lp"));
    }

    @Test
    public void firstMoveOfPlayerTwoMakesTheChallengeActive() throws Exception {
        // Signing in as the opponent makes this device player two.
        fixture.signedIn(RuntimeEnvironment.getApplication(), "bob1", "Bob");
        Challenge challenge = OnlineBoard.challenge("c1", alice, bob, 0, null);
        // Sets up the state after White's e2e4: turn with player two, lp 1, and e2e4 as the only
        // stored move.
        challenge.getGameState().setIsMoveOfP1(0);
        challenge.getGameState().setLm("e2e4");
        challenge.getGameState().setLp(1);
        OnlineBoard.store(challenge);
        game.child("moves").setValue(Arrays.asList("e2e4"));
        OnlineBoard board = OnlineBoard.open("c1");

        board.move("e7", "e5");
        assertEquals("e7e5", OnlineFixture.value(game.child("moves").child("1")));
        // Player two's first move changes status from 0 to 1, and a push with status 1 goes to the
        // other player.
        assertEquals(1L, state("status"));
        OnlineFixture.waitUntil(() -> fixture.server.getPushes().stream().anyMatch(p ->
                p.playerId.equals("alice1") && p.message.get("status").getAsInt() == 1));
    }

    @Test
    public void drawOfferIsSentAndItsRejectionShown() throws Exception {
        OnlineBoard.store(OnlineBoard.challenge("c1", alice, bob, 2, null));
        OnlineBoard board = OnlineBoard.open("c1");

        board.click(R.id.imgOfferDraw);
        board.answer("ddlg", true);
        // Offering writes subStatus 100 and records the offering side as 1 in drawOfferedBy.
        assertEquals(100L, state("subStatus"));
        assertEquals(1L, state("drawOfferedBy"));
        OnlineFixture.waitUntil(() -> fixture.server.getPushes().stream().anyMatch(p ->
                p.playerId.equals("bob1") && p.message.has("subStatus") && p.message.get("subStatus").getAsInt() == 100));

        // Writing subStatus 106 from the opponent's side must bring up the "draw_rejected" dialog.
        game.child("gameState").child("subStatus").setValue(106);
        OnlineBoard.idle(500);
        assertNotNull(board.dialog("draw_rejected"));
    }

    @Test
    public void acceptingTheOpponentsDrawEndsTheGameAsADraw() throws Exception {
        OnlineBoard.store(OnlineBoard.challenge("c1", alice, bob, 2, null));
        OnlineBoard board = OnlineBoard.open("c1");
        Map<String, Object> offer = new HashMap<>();
        offer.put("subStatus", 100);
        // drawOfferedBy 0 is the opposite of the value this device writes when it offers, so the
        // board treats the offer as the opponent's.
        offer.put("drawOfferedBy", 0);
        game.child("gameState").updateChildren(offer);
        OnlineBoard.idle(500);

        board.answer("draw_offered", true);
        // Accepting writes status 4, result 1 and subResult 110.
        assertEquals(4L, state("status"));
        assertEquals(1L, state("result"));
        assertEquals(110L, state("subResult"));
        assertEquals(board.activity.getString(R.string.msg_match_draw), resultMessage(board));
        OnlineFixture.waitUntil(() -> backendState().get("status").getAsInt() == 4);
        // Only the opponent gets the game-over push, not this device's player.
        assertEquals(Arrays.asList("bob1"), gameOverPushes());
    }

    @Test
    public void resigningEndsTheGameAsALoss() throws Exception {
        OnlineBoard.store(OnlineBoard.challenge("c1", alice, bob, 2, null));
        OnlineBoard board = OnlineBoard.open("c1");

        board.click(R.id.imgResign);
        board.answer("rdlg", true);
        // Resigning writes status 4, result 2 and subResult 99, and again only the opponent is
        // pushed.
        assertEquals(4L, state("status"));
        assertEquals(2L, state("result"));
        assertEquals(99L, state("subResult"));
        assertEquals(board.activity.getString(R.string.you_resigned), resultMessage(board));
        OnlineFixture.waitUntil(() -> backendState().get("status").getAsInt() == 4);
        assertEquals(Arrays.asList("bob1"), gameOverPushes());
    }

    @Test
    public void opponentsResignationIsShownAsAWin() throws Exception {
        OnlineBoard.store(OnlineBoard.challenge("c1", alice, bob, 2, null));
        OnlineBoard board = OnlineBoard.open("c1");
        Map<String, Object> resign = new HashMap<>();
        resign.put("status", 4);
        // The same subResult 99 as this device's own resignation, but result 0, must show the
        // opponent-resigned message instead.
        resign.put("result", 0);
        resign.put("subResult", 99);
        game.child("gameState").updateChildren(resign);
        OnlineBoard.idle(500);

        assertEquals(board.activity.getString(R.string.opponent_resigned), resultMessage(board));
    }

    @Test
    public void aDrawByRuleIsShownAsADraw() throws Exception {
        OnlineBoard.store(OnlineBoard.challenge("c1", alice, bob, 2, null));
        OnlineBoard board = OnlineBoard.open("c1");
        Map<String, Object> draw = new HashMap<>();
        draw.put("status", 4);
        draw.put("result", 1);
        // result 1 with subResult 101 must show the same draw message as an accepted draw.
        draw.put("subResult", 101);
        game.child("gameState").updateChildren(draw);
        OnlineBoard.idle(500);

        assertEquals(board.activity.getString(R.string.msg_match_draw), resultMessage(board));
    }

    @Test
    public void aChallengeRemovedWhileWaitingLeavesTheBoardOpen() throws Exception {
        OnlineBoard.store(OnlineBoard.challenge("c1", alice, bob, 0, null));
        OnlineBoard board = OnlineBoard.open("c1");
        // Removing the whole node while the challenge is still at status 0 must not close the
        // activity.
        game.removeValue();
        OnlineBoard.idle(500);

        assertFalse(board.activity.isFinishing());
    }

    @Test
    public void runningOutOfTimeEndsTheGameAsALoss() throws Exception {
        // Clock type 2, time "5+0" and clockReady 3, with 5000 ms left for each player. lp 2 and
        // ack 1 make it player one's turn with the last move acknowledged.
        GameClock clock = new GameClock();
        clock.setClockType(2);
        clock.setTime("5+0");
        clock.setClockReady(3);
        Challenge challenge = OnlineBoard.challenge("c1", alice, bob, 2, clock);
        challenge.getGameState().setLm("e7e5");
        challenge.getGameState().setLp(2);
        challenge.getGameState().setAck(1);
        challenge.getGameState().setP1MoveTimeLeft(5000L);
        challenge.getGameState().setP2MoveTimeLeft(5000L);
        OnlineBoard.store(challenge);
        game.child("moves").setValue(Arrays.asList("e2e4", "e7e5"));
        OnlineBoard board = OnlineBoard.open("c1");
        // No result is set before any time passes.
        assertNull(state("subResult"));

        // 6000 ms of looper time is 1000 ms past player one's 5000 ms, so that clock runs out:
        // status 4, result 2, subResult 98.
        OnlineBoard.idle(6000);
        assertEquals(4L, state("status"));
        assertEquals(2L, state("result"));
        assertEquals(98L, state("subResult"));
        assertEquals(board.activity.getString(R.string.your_clock_timed_out), resultMessage(board));
    }
}
