/*
 * Drives the friends page of the online game screen under Robolectric, against an OnlineFixture
 * backend that is started fresh for each test and stopped in tearDown. setUp signs in me1,
 * registers bob1 and carl1 and stores bob1 as the only favourite, then builds the activity and
 * moves its ViewPager to page index 2. Each test first waits through loaded() until a list has an
 * adapter. It then acts on list rows, the SearchView or the back key, and checks either the lists
 * on screen or the favourites the fixture's server holds.
 */
package com.dorvinex.moves.multiplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.OnlineFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Friends: favourites list, profile, search, add and remove a favourite, all on the backend. */
@RunWith(RobolectricTestRunner.class)
public class FriendsFragmentTest {

    private OnlineFixture fixture;
    private OnlineGamePlayActivity activity;

    @Before
    public void setUp() throws Exception {
        fixture = OnlineFixture.start();
        // The session and the favourite are in place before the activity is built, so the first
        // load of the favourites list already sees them.
        fixture.signedIn(RuntimeEnvironment.getApplication(), "me1", "Alice");
        fixture.player("bob1", "Bob");
        fixture.player("carl1", "Carl");
        // bob1 is the only favourite, which is why the favourites list is expected to hold exactly
        // one row; carl1 stays a non-favourite for the search tests.
        fixture.server.addFavourite("me1", "bob1");
        activity = Robolectric.buildActivity(OnlineGamePlayActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * The list view can exist before its data arrives, so the wait also requires an adapter; the
     * lambda looks the view up again on each poll.
     */
    private RecyclerView loaded(int listId) {
        OnlineFixture.waitUntil(() -> activity.findViewById(listId) != null
                && ((RecyclerView) activity.findViewById(listId)).getAdapter() != null);
        return activity.findViewById(listId);
    }

    @Test
    public void favouritesAreListedAndAProfileRemovesOne() {
        RecyclerView list = loaded(R.id.recycler_view_friends);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bob", ((TextView) OnlineFixture.row(list, 0).findViewById(R.id.display_name)).getText().toString());

        // Clicking a row opens the profile dialog by tag, and the lookup is polled because the
        // dialog is not there at once.
        OnlineFixture.row(list, 0).performClick();
        OnlineFixture.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ProfileDialogFragment") != null);
        FriendProfileDialog profile = (FriendProfileDialog) activity.getSupportFragmentManager().findFragmentByTag("ProfileDialogFragment");
        assertEquals("Bob", ((TextView) profile.getDialog().findViewById(R.id.title_dialog)).getText().toString());
        // The heart in Bob's profile removes an existing favourite, so the test waits for the
        // server's favourites of me1 to become empty.
        profile.getDialog().findViewById(R.id.favourite_image_dialog).performClick();

        OnlineFixture.waitUntil(() -> fixture.server.getFavourites("me1").isEmpty());
    }

    @Test
    public void searchFindsOthersAndTheHeartAddsAFavourite() {
        loaded(R.id.recycler_view_friends);
        SearchView search = activity.findViewById(R.id.search);
        // Submitting the lowercase query "carl" is expected to find the player shown as "Carl".
        search.setQuery("carl", true);
        RecyclerView results = loaded(R.id.recycler_view_friends_search);
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("Carl", ((TextView) OnlineFixture.row(results, 0).findViewById(R.id.display_name)).getText().toString());

        // The heart on a search row adds that player, here carl1, to me1's favourites.
        OnlineFixture.row(results, 0).findViewById(R.id.favourite_image).performClick();

        OnlineFixture.waitUntil(() -> fixture.server.getFavourites("me1").contains("carl1"));
    }

    @Test
    public void backDuringASearchReturnsToTheFavourites() {
        loaded(R.id.recycler_view_friends);
        List<Runnable> searching = new ArrayList<>();
        // Search tasks are collected in this list instead of being run, so the search stays
        // pending while the screen goes back.
        ShadowPausedAsyncTask.overrideExecutor(searching::add);
        ((SearchView) activity.findViewById(R.id.search)).setQuery("carl", true);
        shadowOf(Looper.getMainLooper()).idle();
        // Passing null hands later tasks back to the normal executor before the held search is run
        // by hand.
        ShadowPausedAsyncTask.overrideExecutor(null);
        activity.onBackPressed();  // before the results come
        // The held search finishes only after back was pressed; its late result must leave the
        // favourites list in place with its one row.
        searching.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loaded(R.id.recycler_view_friends).getAdapter().getItemCount());
    }

    @Test
    public void searchLeavesOutThePlayerThemselves() {
        loaded(R.id.recycler_view_friends);
        ((SearchView) activity.findViewById(R.id.search)).setQuery("alice", true);
        OnlineFixture.waitUntil(() -> activity.findViewById(R.id.not_found) != null
                && activity.findViewById(R.id.not_found).isShown());
        assertFalse(activity.findViewById(R.id.recycler_view_friends_search).isShown());
        assertTrue(fixture.server.getFavourites("me1").contains("bob1"));
    }
}
