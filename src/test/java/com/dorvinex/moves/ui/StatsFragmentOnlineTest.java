/*
 * Runs StatsFragment in online mode against OnlineFixture's server. A player is stored as signed
 * in, the server is given his counts, and the fragment is hosted in a bare activity. The test then
 * waits for the fetched numbers to reach the text views.
 */
package com.dorvinex.moves.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.OnlineFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stats screen's online tab (mode 2) shows the backend's counts for the stored player. */
@RunWith(RobolectricTestRunner.class)
public class StatsFragmentOnlineTest {

    /**
     * A new fixture is started for each test and stopped after it, so no server outlives a test.
     */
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
    public void onlineTabShowsWonDrawnLostFromTheBackend() {
        fixture.signedIn(RuntimeEnvironment.getApplication(), "me1", "Alice");
        fixture.server.setStats("me1", 3, 1, 2);
        // A bare FragmentActivity hosts the fragment, so no app screen is needed around it.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, StatsFragment.newInstance(false, 2)).commitNow();

        TextView won = activity.findViewById(R.id.won_text);
        // The counts arrive from the server asynchronously, so the test waits until the won field
        // has text instead of reading it at once.
        OnlineFixture.waitUntil(() -> won.getText().length() > 0);
        // Drains the main-looper work that is left, so the other fields are set before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("3", won.getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.lost_text)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.drew_text)).getText().toString());
        // The total is the sum of the three counts: 3 + 1 + 2 = 6.
        assertEquals("6", ((TextView) activity.findViewById(R.id.total_text)).getText().toString());
    }
}
