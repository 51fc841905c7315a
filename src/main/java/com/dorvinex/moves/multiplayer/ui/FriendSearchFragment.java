/*
 * Runs a player search for the query in its arguments and shows the matches in a grid. newInstance
 * packs the query and the ids of the caller's current friends into the arguments, and onCreate
 * unpacks them. onCreateView starts the background search with this fragment as the callback.
 * onFriendsLoaded drops the signed-in player from the results, marks as favourite each result
 * whose id is among the passed friend ids, and then fills the grid or shows the not-found view.
 * Each result, found or not found, logs one analytics event.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.cyraria.model.Friend;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.MyApplication;
import com.dorvinex.moves.R;
import com.dorvinex.moves.adapters.FriendsAdapter;
import com.dorvinex.moves.api.FriendListCallback;
import com.dorvinex.moves.sync.FetchFriendsTask;
import com.dorvinex.moves.prefs.EventNames;
import com.dorvinex.moves.prefs.MoveUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This Fragment displays the players found for a search query
 */
public class FriendSearchFragment extends Fragment
        implements FriendListCallback {
    ProgressBar progressBar;
    TextView emptyView;
    /**
     * Ids of the caller's friends, read from the "p_ids" argument; null when no friends were
     * passed.
     */
    ArrayList<String> playerIds;

    String query;

    RecyclerView recyclerView;

    public FriendSearchFragment() {
        // Required empty public constructor
    }

    public static FriendSearchFragment newInstance(String query, List<Friend> friends) {
        FriendSearchFragment fragment = new FriendSearchFragment();
        Bundle args = new Bundle();
        args.putString("s_t", query);
        ArrayList<String> playerIds = extractPlayerIds(friends);
        // The key is written only when there is at least one friend, so onCreate reads back null
        // rather than an empty list, and markFavourites then returns at once.
        if (playerIds != null) {
            args.putStringArrayList("p_ids", playerIds);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null instead of an empty list for a null or empty input, which keeps "p_ids" out of
     * the arguments in that case.
     */
    private static ArrayList<String> extractPlayerIds(List<Friend> friends) {
        if (friends == null || friends.size() == 0) {
            return null;
        }
        ArrayList<String> playerIds = new ArrayList<>();
        for (Friend f : friends) {
            playerIds.add(f.getPlayerId());
        }
        return playerIds;
    }

    private void searchPlayers(String query) {
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor. Here the query is set and the player
        // id is null, the reverse of the friends-list load.
        new FetchFriendsTask(this, query, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            query = getArguments().getString("s_t");
            playerIds = getArguments().getStringArrayList("p_ids");
        }
        MoveUtils.trackScreen(getActivity(), "FriendSearch", "FriendSearchFragment");
    }

    @Override
    public View onCreateView(@Nullable LayoutInflater inflater,
            ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_friends_search, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_friends_search);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_friends_search);
        emptyView = (TextView) view.findViewById(R.id.not_found);
        // The search starts each time the view is created, so coming back to this fragment from
        // the back stack runs the query again.
        searchPlayers(query);
        return view;
    }

    private void removeCurrentPlayer(List<Friend> friends) {
        if (friends == null) return;
        Player player = MoveUtils.loadPlayer(getContext(), null);
        // Walking from the end keeps each removal from shifting entries not yet visited: with [A,
        // me, me], index 2 and then index 1 are removed and A stays.
        for (int i = friends.size() - 1; i >= 0; i--) {
            Friend friend = friends.get(i);
            if (player.getPlayerId().equals(friend.getPlayerId())) {
                friends.remove(i);
            }
        }
    }

    private void markFavourites(ArrayList<String> playerIds, List<Friend> friends) {
        if (playerIds == null || playerIds.size() == 0) {
            return;
        }
        // Compares each result with each passed id, so the cost is results times friends; a result
        // that is already marked stays marked.
        for (Friend friend : friends) {
            for (String playerId : playerIds) {
                if (friend.getPlayerId().equals(playerId)) {
                    friend.setIsFavourite(true);
                }
            }
        }
    }

    MyApplication getMyApplication() {
        return (MyApplication) getActivity().getApplication();
    }

    @Override
    public void onFriendsLoaded(List<Friend> friends) {
        // The search can finish after Back has taken the fragment from its activity.
        if (getActivity() == null || getActivity().isFinishing()) return;
        progressBar.setVisibility(View.GONE);
        removeCurrentPlayer(friends);

        // The removal above can empty the list: a search that matched only the signed-in player
        // ends in the not-found branch.
        if (friends != null && friends.size() > 0) {
            markFavourites(playerIds, friends);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    getResources().getInteger(R.integer.columns_lobbyfriends)));

            FriendsAdapter friendsAdapter =
                    new FriendsAdapter(friends, (AppCompatActivity) getActivity(), true);
            recyclerView.setAdapter(friendsAdapter);
            MoveUtils.logEventWithParam(new String(EventNames.CATEGORY_MULTIPLAYER),
                    new String(EventNames.ACTION_FRIEND_SEARCH),
                    new String(EventNames.LABEL_FOUND),
                    getMyApplication(),
                    null);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            MoveUtils.logEventWithParam(new String(EventNames.CATEGORY_MULTIPLAYER),
                    new String(EventNames.ACTION_FRIEND_SEARCH),
                    new String(EventNames.LABEL_NOT_FOUND),
                    getMyApplication(),
                    null);
        }
    }
}
