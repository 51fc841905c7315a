/*
 * Shows the signed-in player's friends in a grid, or a sign-in button when no player is stored.
 * Each onStart chooses between these two states. When signed in, it wires the search box and
 * starts a background friends load that reports back through onFriendsLoaded, which keeps the list
 * in the friends field. Submitting a search replaces this fragment with FriendSearchFragment and
 * puts the swap on the back stack. The current list is handed over so that matches who are already
 * friends can be marked.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.cyraria.model.Friend;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.adapters.FriendsAdapter;
import com.dorvinex.moves.api.FriendListCallback;
import com.dorvinex.moves.sync.FetchFriendsTask;
import com.dorvinex.moves.prefs.MoveUtils;

import java.util.List;

/**
 * This Fragment displays the list of friends available
 */
public class FriendsFragment extends Fragment
        implements FriendListCallback {
    ProgressBar progressBar;
    TextView emptyView;
    /**
     * Last loaded friends list; it stays null until the first load returns a non-null list, and it
     * is read when a search is submitted.
     */
    List<Friend> friends;
    RecyclerView recyclerView;
    SearchView searchView;

    private Button signInButton;
    private LinearLayout friendsLayout;

    public FriendsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment FriendsFragment.
     */
    public static FriendsFragment newInstance() {
        FriendsFragment fragment = new FriendsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void loadFriends() {
        Context context = getContext();
        Player player = MoveUtils.loadPlayer(context, null);
        // Passes a null query and the player's id; player must be non-null, and onStart checks
        // this before it calls here.
        new FetchFriendsTask(this,
                null,
                player.getPlayerId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MoveUtils.trackScreen(getActivity(), "Friends", "FriendsFragment");
    }

    @Override
    public View onCreateView(@Nullable LayoutInflater inflater,
            ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_friends, container, false);

        signInButton = (Button) view.findViewById(R.id.button_sign_in);
        friendsLayout = (LinearLayout) view.findViewById(R.id.rr_friends_fragment);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_friends);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_friends);
        emptyView = (TextView) view.findViewById(R.id.no_friends);
        searchView = (SearchView) view.findViewById(R.id.search);
        return view;
    }

    @Override
    public void onFriendsLoaded(List<Friend> friends) {
        // The load can finish after the fragment has left its activity; returning early avoids
        // touching views in that case.
        if (getActivity() == null || getActivity().isFinishing()) return;
        progressBar.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        // Only a null result shows the empty view; an empty list still gets an adapter and leaves
        // an empty grid.
        if (friends != null) {
            this.friends = friends;
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    getResources().getInteger(R.integer.columns_lobbyfriends)));

            FriendsAdapter friendsAdapter =
                    new FriendsAdapter(friends, (AppCompatActivity) getActivity(), true);
            recyclerView.setAdapter(friendsAdapter);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This check runs on every start. When the sign-in activity (request code 100) returns,
        // onStart runs again and switches to the friends layout if a player is now stored.
        Player player = MoveUtils.loadPlayer(getContext(), null);
        if (player == null) {
            signInButton.setVisibility(View.VISIBLE);
            friendsLayout.setVisibility(View.GONE);
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SignInActivity.class);
                    startActivityForResult(intent, 100);
                }
            });
        } else {
            signInButton.setVisibility(View.GONE);
            friendsLayout.setVisibility(View.VISIBLE);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // friends may still be null if the load has not finished; newInstance accepts
                    // that, and then no result is marked as a favourite.
                    FragmentTransaction fragmentTransaction =
                            getActivity().getSupportFragmentManager().beginTransaction();
                    FriendSearchFragment friendFragment =
                            FriendSearchFragment.newInstance(query, friends);
                    fragmentTransaction.replace(R.id.fragment_container,
                            friendFragment,
                            "FriendsSearch");
                    // Adding to the back stack lets Back return to the friends list instead of
                    // leaving the screen.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    // Returning false lets the SearchView also run its own default submit
                    // handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
            loadFriends();
        }
    }
}
