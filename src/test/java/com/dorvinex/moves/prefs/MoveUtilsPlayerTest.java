/*
 * Checks that MoveUtils keeps a Player in the default shared preferences under a chosen key
 * without the plain id showing, and restores every field from that key. A null key makes loading
 * fall back over two fixed keys, preferring "p" over "a_player", and returns null when neither
 * holds a player.
 */
package com.dorvinex.moves.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dorvinex.cyraria.model.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The stored player: written encrypted under a key and read back from the same key. */
@RunWith(RobolectricTestRunner.class)
public class MoveUtilsPlayerTest {

    /**
     * The email is derived from the name and two tokens are set, so the round trip covers every
     * field, including a list.
     */
    private static Player player(String id, String name) {
        Player player = new Player();
        player.setPlayerId(id);
        player.setDisplayName(name);
        player.setEmail(name.toLowerCase() + "@example.org");
        player.setRegTokens(Arrays.asList("t1", "t2"));
        return player;
    }

    @Test
    public void playerRoundTripsEncryptedUnderItsKey() {
        Context context = RuntimeEnvironment.getApplication();

        MoveUtils.savePlayer(context, player("p42", "Ann"), "p");

        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("p", null);
        // The raw stored string must not contain the id as plain text, which shows the value is
        // transformed before it is written.
        assertEquals(-1, stored.indexOf("p42"));
        Player loaded = MoveUtils.loadPlayer(context, "p");
        assertEquals("p42", loaded.getPlayerId());
        assertEquals("Ann", loaded.getDisplayName());
        assertEquals("ann@example.org", loaded.getEmail());
        assertEquals(Arrays.asList("t1", "t2"), loaded.getRegTokens());
    }

    @Test
    public void withoutAKeyTheSignedInPlayerComesBeforeTheAnonymousOne() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(MoveUtils.loadPlayer(context, null));

        MoveUtils.savePlayer(context, player("anon1", "Anon"), "a_player");
        // Only the "a_player" entry exists at this point, so the null-key lookup falls back to it.
        assertEquals("anon1", MoveUtils.loadPlayer(context, null).getPlayerId());

        MoveUtils.savePlayer(context, player("p42", "Ann"), "p");
        assertEquals("p42", MoveUtils.loadPlayer(context, null).getPlayerId());
        // A named key that was never written gives null instead of falling back, so the fallback
        // happens only for a null key.
        assertNull(MoveUtils.loadPlayer(context, "other"));
    }
}
