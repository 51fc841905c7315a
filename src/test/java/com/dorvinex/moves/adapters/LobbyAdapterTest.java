/*
 * Exercises the lobby page of OnlineGamePlayActivity against the database fixture. Each test
 * writes a challenge and its lobby entry, opens the lobby, and clicks a row or its delete icon. It
 * then checks what the client wrote to the database, what the fixture's server received and what
 * the screen shows. setUp signs Alice in as me1 and creates Bob as bob1; tearDown stops the
 * fixture, so every test starts from an empty database.
 */
package com.dorvinex.moves.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.OnlineFixture;
import com.dorvinex.moves.multiplayer.pojo.Lobby;
import com.dorvinex.moves.multiplayer.ui.BoardChatFragment;
import com.dorvinex.moves.multiplayer.ui.OnlineGamePlayActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Lobby: seeks listed from the database, joining one, refusals, deleting one's own. */
@RunWith(RobolectricTestRunner.class)
public class LobbyAdapterTest {

    private OnlineFixture fixture;
    /**
     * me is the signed-in player, so a seek with me as p1 is the user's own; bob is another
     * player.
     */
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

    /** A seek as ChallengeUtils.createChallenge writes it: the challenge and its lobby entry. */
    private static void seek(String lobbyKey, String challengeId, Player p1, int status) {
        // Type 2 with "300+5" is 300 s per game plus 5 s per move, which the row shows as "5m + 5s
        // / game". clockReady starts at 1, and a successful join raises it to 3.
        GameClock clock = new GameClock();
        clock.setClockType(2);
        clock.setTime("300+5");
        clock.setClockReady(1);
        Challenge challenge = new Challenge();
        challenge.setChallengeId(challengeId);
        challenge.setIsWhite(1);
        challenge.setIsQuickGame(1);
        challenge.setChallengeCreateDate(1L);
        challenge.setP1(p1);
        challenge.setClock(clock);
        GameState state = new GameState();
        state.setStatus(status);
        state.setIsMoveOfP1(1);
        challenge.setGameState(state);
        Lobby lobby = new Lobby();
        lobby.lobbyKey = lobbyKey;
        lobby.challengeId = challengeId;
        lobby.isWhite = true;
        lobby.p1 = p1;
        lobby.gameClock = clock;
        lobby.challengeCreateDate = 1L;
        // The challenge is keyed by challengeId and the lobby entry by lobbyKey, so the tests can
        // check each path on its own.
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.child("challenges").child(challengeId).setValue(challenge);
        root.child("lobby").child(lobbyKey).setValue(lobby);
    }

    private OnlineGamePlayActivity openLobby() {
        OnlineGamePlayActivity activity = Robolectric.buildActivity(OnlineGamePlayActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 of the view pager is the lobby. Idling lets the database listener fill the
        // adapter before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(OnlineGamePlayActivity activity) {
        return activity.findViewById(R.id.lobby_recycler_view);
    }

    @Test
    public void joiningAnotherPlayersSeekStartsTheGame() {
        seek("k1", "c1", bob, 0);
        OnlineGamePlayActivity activity = openLobby();
        RecyclerView list = list(activity);
        // Exactly one row, since only one seek was written.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bob", ((TextView) OnlineFixture.row(list, 0).findViewById(R.id.lobby_display_name)).getText().toString());
        assertEquals("5m + 5s / game", ((TextView) OnlineFixture.row(list, 0).findViewById(R.id.lobby_clock)).getText().toString());

        // Clicking the row of another player's open seek joins it; idling lets the writes and the
        // fragment change finish.
        OnlineFixture.row(list, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A successful join removes the lobby entry and sets the challenge to status 2, with me1
        // as p2 and clockReady 3. These values are read back as raw maps.
        assertNull(OnlineFixture.value("lobby/k1"));
        Map<?, ?> challenge = (Map<?, ?>) OnlineFixture.value("challenges/c1");
        assertEquals(2, ((Number) ((Map<?, ?>) challenge.get("gameState")).get("status")).intValue());
        assertEquals("me1", ((Map<?, ?>) challenge.get("p2")).get("playerId"));
        assertEquals(3, ((Number) ((Map<?, ?>) challenge.get("clock")).get("clockReady")).intValue());
        // The fixture's server gets the challenge asynchronously, so the test polls for it before
        // reading p2.
        OnlineFixture.waitUntil(() -> fixture.server.getChallenge("c1") != null);
        assertEquals("me1", fixture.server.getChallenge("c1").getAsJsonObject("p2").get("playerId").getAsString());
        // Once the game starts, the board replaces the lobby in the fragment container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BoardChatFragment);
    }

    @Test
    public void ownSeekIsNotJoined() {
        seek("k1", "c1", me, 0);
        OnlineGamePlayActivity activity = openLobby();

        // With me as p1 the click is refused with the your_challenge toast, and neither the lobby
        // entry nor p2 changes.
        OnlineFixture.row(list(activity), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.your_challenge), ShadowToast.getTextOfLatestToast());
        assertNotNull(OnlineFixture.value("lobby/k1"));
        assertNull(OnlineFixture.value("challenges/c1/p2"));
    }

    @Test
    public void seekTakenMeanwhileIsRefused() {
        seek("k1", "c1", bob, 0);
        OnlineGamePlayActivity activity = openLobby();
        // Status 2 is written after the list has loaded, as if someone else joined first. The
        // refusal shows that the click checks the challenge's current status, not the status the
        // row was built from.
        FirebaseDatabase.getInstance().getReference().child("challenges/c1/gameState/status").setValue(2);

        OnlineFixture.row(list(activity), 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.match_underway), ShadowToast.getTextOfLatestToast());
        assertNull(OnlineFixture.value("challenges/c1/p2"));
        // A refused join sends nothing to the server.
        assertNull(fixture.server.getChallenge("c1"));
    }

    @Test
    public void ownSeekIsDeleted() {
        seek("k1", "c1", me, 0);
        OnlineGamePlayActivity activity = openLobby();

        // The delete icon inside the row, not the row itself, removes one's own seek. Both the
        // lobby entry and the challenge go, and the adapter empties.
        OnlineFixture.row(list(activity), 0).findViewById(R.id.image_delete_lobby_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(OnlineFixture.value("lobby/k1"));
        assertNull(OnlineFixture.value("challenges/c1"));
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }
}
