/*
 * Checks the home screen of OnlineGamePlayActivity with a signed-in player and one ongoing
 * challenge on the stub server. It expects three tabs titled games, lobby and friends in that
 * order, and an ongoing list that loads that single challenge. After the pager moves to page 2,
 * both the friends and lobby lists must exist. The challenge is put only on the server, so the
 * ongoing list must be filled from the backend.
 */
package com.dorvinex.moves.multiplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.OnlineFixture;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineGamePlayActivityTest {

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
    public void homeShowsTabsAndLoadsOngoingMatches() {
        fixture.signedIn(RuntimeEnvironment.getApplication(), "me1", "Alice");
        fixture.player("bob1", "Bob");
        // JsonParser.parseString is lenient, which is why unquoted keys and single-quoted values
        // are accepted here.
        JsonObject challenge = JsonParser.parseString("{challengeId:'c1',isWhite:1,isQuickGame:0,"
                + "challengeCreateDate:'1',p1:{playerId:'me1',displayName:'Alice'},"
                + "p2:{playerId:'bob1',displayName:'Bob'},gameState:{status:2,isMoveOfP1:1}}").getAsJsonObject();
        fixture.server.putChallenge(challenge);

        OnlineGamePlayActivity activity = Robolectric.buildActivity(OnlineGamePlayActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.games), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.lobby), tabs.getTabAt(1).getText().toString());
        assertEquals(activity.getString(R.string.friends), tabs.getTabAt(2).getText().toString());
        RecyclerView ongoing = activity.findViewById(R.id.recycler_view_ongoing);
        // The adapter is set only once the backend answers, so the test polls before counting
        // rows.
        OnlineFixture.waitUntil(() -> ongoing.getAdapter() != null);
        assertEquals(1, ongoing.getAdapter().getItemCount());
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        OnlineFixture.waitUntil(() -> activity.findViewById(R.id.recycler_view_friends) != null);
        assertNotNull(activity.findViewById(R.id.lobby_recycler_view));
    }
}
