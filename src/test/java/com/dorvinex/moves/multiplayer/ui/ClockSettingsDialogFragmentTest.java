/*
 * Exercises ClockSettingsDialogFragment from the three places on OnlineGamePlayActivity that open
 * it: a friend's profile, the private game button and the create challenge button. setUp signs in
 * me1 as Alice, registers bob1 on the stub server and starts the activity. Each test confirms the
 * dialog through proceed and reads the result from the database's challenges and lobby nodes and
 * from the stub server. The main Looper is idled after clicks because dialogs and fragment
 * transactions are posted and do not exist until it runs.
 */
package com.dorvinex.moves.multiplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.dorvinex.cyraria.model.Friend;
import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.OnlineFixture;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Challenges: a friend with clock settings, a private challenge and its link, a public lobby seek. */
@RunWith(RobolectricTestRunner.class)
public class ClockSettingsDialogFragmentTest {

    private OnlineFixture fixture;
    private OnlineGamePlayActivity activity;

    @Before
    public void setUp() throws Exception {
        fixture = OnlineFixture.start();
        fixture.signedIn(RuntimeEnvironment.getApplication(), "me1", "Alice");
        fixture.player("bob1", "Bob");
        activity = Robolectric.buildActivity(OnlineGamePlayActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * Idles first so a dialog shown by the preceding click is attached. A missing tag returns
     * null, and the caller then fails with a NullPointerException.
     */
    private ClockSettingsDialogFragment clockDialog(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (ClockSettingsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The cast is to the platform AlertDialog, so it fails if the fragment builds a different
     * dialog class. Idling afterwards runs what the positive button posted.
     */
    private static void proceed(ClockSettingsDialogFragment dialog) {
        ((android.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> onlyChallenge() {
        Map<String, Object> challenges = (Map<String, Object>) OnlineFixture.value("challenges");
        assertEquals(1, challenges.size());
        return (Map<String, Object>) challenges.values().iterator().next();
    }

    @Test
    public void playNowChallengesTheFriendWithTheChosenClock() {
        Friend bob = new Friend();
        bob.setPlayerId("bob1");
        bob.setDisplayName("Bob");
        bob.setIsFavourite(true);
        // The profile dialog is shown under the tag that is looked up two lines below.
        FriendProfileDialog.newInstance(bob).show(activity.getSupportFragmentManager(), "ProfileDialogFragment");
        shadowOf(Looper.getMainLooper()).idle();
        FriendProfileDialog profile = (FriendProfileDialog) activity.getSupportFragmentManager().findFragmentByTag("ProfileDialogFragment");
        profile.getDialog().findViewById(R.id.play_now_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The clock dialog is found by type, not tag, keeping the last match; assertNotNull fails
        // if play now opened nothing.
        ClockSettingsDialogFragment clock = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ClockSettingsDialogFragment) {
                clock = (ClockSettingsDialogFragment) f;
            }
        }
        assertNotNull(clock);
        ((CheckBox) clock.getDialog().findViewById(R.id.checkbox_enable_clock)).setChecked(true);
        clock.getDialog().findViewById(R.id.per_game).performClick();
        clock.getDialog().findViewById(R.id.timeControl2).performClick();
        clock.getDialog().findViewById(R.id.timeIncrement2).performClick();
        clock.getDialog().findViewById(R.id.radio_black).performClick();

        proceed(clock);

        Map<String, Object> challenge = onlyChallenge();
        String challengeId = (String) challenge.get("challengeId");
        // The database write happens at once, but the backend copy arrives asynchronously, so the
        // stub server is polled by the challenge's id.
        OnlineFixture.waitUntil(() -> fixture.server.getChallenge(challengeId) != null);
        JsonObject sent = fixture.server.getChallenge(challengeId);
        assertEquals("bob1", sent.getAsJsonObject("p2").get("playerId").getAsString());
        assertEquals("me1", sent.getAsJsonObject("p1").get("playerId").getAsString());
        assertEquals(0, sent.get("isWhite").getAsInt());
        assertEquals("600+5", sent.getAsJsonObject("clock").get("time").getAsString());
        assertEquals(2, sent.getAsJsonObject("clock").get("clockType").getAsInt());
        assertEquals(0, sent.getAsJsonObject("gameState").get("status").getAsInt());
        assertEquals(0, ((Number) challenge.get("isQuickGame")).intValue());
        // The invited friend bob1 gets the first push, and the activity has moved on to the board
        // for the new challenge.
        assertEquals("bob1", fixture.server.getPushes().get(0).playerId);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BoardChatFragment);
    }

    @Test
    public void privateGameWritesAChallengeAndCopiesItsLink() {
        // A private game is written with isQuickGame 1 and no p2. Its link is shown in a
        // ChallengeLinkDialogFragment and copied to the clipboard.
        activity.findViewById(R.id.private_game).performClick();
        proceed(clockDialog("chessPropertiesDialogFragment"));

        Map<String, Object> challenge = onlyChallenge();
        assertEquals(1, ((Number) challenge.get("isQuickGame")).intValue());
        assertNull(challenge.get("p2"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ChallengeLinkDialogFragment"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The link must end with the match path and this challenge's id; the link itself is the
        // failure message, so a mismatch prints it.
        assertTrue(link, link.endsWith("/match?id=" + challenge.get("challengeId")));
    }

    @Test
    public void publicSeekGoesToTheLobbyOnlyOnce() {
        activity.findViewById(R.id.create_challenge).performClick();
        proceed(clockDialog("chessPropertiesDialogFragment"));

        // A public seek writes exactly one lobby entry, whose challengeId matches the single
        // challenge written alongside it.
        Map<?, ?> lobby = (Map<?, ?>) OnlineFixture.value("lobby");
        assertEquals(1, lobby.size());
        Map<?, ?> seek = (Map<?, ?>) lobby.values().iterator().next();
        assertEquals(onlyChallenge().get("challengeId"), seek.get("challengeId"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BoardChatFragment);

        // After popping back to home, pressing create again must not open a new seek; only the
        // toast appears, and the lobby still holds one entry.
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.create_challenge).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.lobby_game_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Map<?, ?>) OnlineFixture.value("lobby")).size());
    }
}
