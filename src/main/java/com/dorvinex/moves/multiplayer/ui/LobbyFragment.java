/*
 * Lists open online games gathered by two database listeners and lets the player open or create
 * one. onStart subscribes both listeners and onStop removes them. Each listener replaces its own
 * list, either lobbies or squareOffChallenges, and calls updateAdapter, which joins the two with
 * challenges first and rebuilds the adapter and the empty state. createGame refuses when the
 * signed-in player already hosts a lobby; otherwise it opens the clock settings dialog. The
 * placeholder button either launches a fixed external app or opens its store page, depending on
 * whether that package was installed when the view was built.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.convert.FirebaseProvider;
import com.dorvinex.moves.convert.SqChallengeMapper;
import com.dorvinex.moves.multiplayer.pojo.Lobby;
import com.dorvinex.moves.adapters.LobbyAdapter;
import com.dorvinex.moves.prefs.AnalyticsLogger;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.squareoff.pojo.SqChallenge;
import app.core.MainUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the fragment that displays all the open online games
 */
public class LobbyFragment extends Fragment implements LobbyAdapter.LobbyDeleteListener {
    RecyclerView recyclerView;
    ProgressBar progressBar;

    // The following are used for getting and showing the online games
    List<Lobby> lobbies = new ArrayList<>();
    DatabaseReference lobbyQuery;
    ValueEventListener lobbyListener;
    /**
     * Signed-in player, loaded once in onCreate and handed to each new adapter.
     */
    private Player player;
    private ValueEventListener challengeListener;
    private DatabaseReference challengeQuery;
    /**
     * Filled only by the challenge listener and kept apart from lobbies, so each listener can
     * replace its own half without clearing the other.
     */
    private List<Lobby> squareOffChallenges = new ArrayList<>();

    private Button playNowButton;
    private LinearLayout noGamesLayout;
    LobbyAdapter lobbyAdapter;

    public LobbyFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment LobbyFragment.
     */
    public static LobbyFragment newInstance() {
        LobbyFragment fragment = new LobbyFragment();
        return fragment;
    }

    /**
     * True when any lobby's first player has the stored player's id; a null list counts as no
     * game. Example: with lobbies hosted by ids X and Y and the player being Y, the loop returns
     * true on the second entry.
     */
    private boolean hasGameExists(List<Lobby> lobbies, Context context) {
        if (lobbies == null) {
            return false;
        }
        Player player = MoveUtils.loadPlayer(context, null);
        for (Lobby l : lobbies) {
            if (player.getPlayerId().equals(l.p1.getPlayerId())) {
                return true;
            }
        }
        return false;
    }

    private void hideEmptyState() {
        progressBar.setVisibility(View.GONE);
        noGamesLayout.setVisibility(View.GONE);
    }

    private void showEmptyState() {
        progressBar.setVisibility(View.GONE);
        noGamesLayout.setVisibility(View.VISIBLE);
    }

    private void updateAdapter() {
        // Both lists are copied into a fresh list, so replacing either field later does not change
        // the rows already shown. Example: 2 challenges and 3 lobbies give 5 rows, with the
        // challenges at positions 0 and 1.
        List<Lobby> list = new ArrayList<>();
        list.addAll(squareOffChallenges);
        list.addAll(lobbies);
        if (list.isEmpty()) {
            showEmptyState();
        } else {
            hideEmptyState();
        }
        // A new adapter is built on every data change instead of the old one being updated; the
        // layout manager set in onActivityCreated is kept.
        lobbyAdapter = new LobbyAdapter(list, player, (OnlineGamePlayActivity) getActivity(), this);
        recyclerView.setAdapter(lobbyAdapter);
    }

    private void launchOrDownloadApp(boolean installed) {
        String squareOffAppPkg = "com.squareoff.chess";
        if (installed) {
            playNowButton.setText(R.string.play_now);
            ComponentName componentName = new ComponentName(squareOffAppPkg,
                    "com.dorvinex.chessapp.ui.SplashActivity");
            Intent intent = new Intent();
            intent.setComponent(componentName);
            startActivity(intent);
            AnalyticsLogger.logBundleEvent(getContext(), "squareoff", "lobbyplaceholder", "openapp");
        } else {
            playNowButton.setText(R.string.download);
            // When the package is missing, the store page for it is opened through MainUtil
            // instead.
            Uri uri = MainUtil.getApkUri(squareOffAppPkg);
            MainUtil.openUri(getContext(), uri);
            AnalyticsLogger.logBundleEvent(getContext(),
                    "squareoff",
                    "lobbyplaceholder",
                    "openstore");
        }
    }

    private void subscribeLobby() {
        // Reads the whole "lobby" node; each change delivers the full set of children, so the list
        // is rebuilt from scratch.
        lobbyQuery = FirebaseDatabase.getInstance().getReference().child("lobby");
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Lobby> lobbyList = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Object value = snapshot.child("isWhite").getValue();
                    // An entry whose isWhite is still a number is not shown on this pass. The
                    // write turns 1 into true and any other number, such as 0 or 2, into false.
                    // That write changes the node, so the listener fires again and the entry is
                    // then read as a Lobby.
                    if (value instanceof Integer || value instanceof Long) {
                        // Legacy numeric flag: rewrite it as a boolean
                        int isWhite = ((Number) value).intValue();
                        snapshot.getRef().child("isWhite").setValue(isWhite == 1);
                    } else {
                        Lobby lobby = snapshot.getValue(Lobby.class);
                        // p1 is read separately as a Player after the general mapping and
                        // overwrites whatever that mapping put there.
                        lobby.p1 = snapshot.child("p1").getValue(Player.class);
                        lobbyList.add(lobby);
                    }
                }
                lobbies = lobbyList;
                updateAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read hides the spinner and shows the empty placeholder, leaving the
                // previous adapter in place.
                showEmptyState();
            }
        };
        lobbyQuery.addValueEventListener(listener);
        // Kept so that onStop can detach this exact listener.
        lobbyListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        subscribeLobby();
        subscribeChallenges(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both listeners are detached on stop and new ones are attached on the next start, so no
        // updates reach the views while the fragment is stopped.
        if (lobbyQuery != null && lobbyListener != null) {
            lobbyQuery.removeEventListener(lobbyListener);
        }

        if (challengeQuery != null && challengeListener != null) {
            challengeQuery.removeEventListener(challengeListener);
        }
    }

    public void subscribeChallenges(Context context) {
        // Challenge list to add
        challengeQuery =
                FirebaseProvider.getInstance().getDatabase(context).getReference().child("lobby");
        challengeListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<Lobby> lobbyList = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // Each child is mapped as an SqChallenge and converted to a Lobby, so both
                    // sources share one row type.
                    SqChallenge sqChallenge = snapshot.getValue(SqChallenge.class);
                    lobbyList.add(SqChallengeMapper.toLobby(sqChallenge));
                }
                squareOffChallenges = lobbyList;
                updateAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        challengeQuery.addValueEventListener(challengeListener);
    }

    /**
     * Creates a new Lobby
     */
    public void createGame() {
        // Checks the last lobby list received; before the first snapshot arrives the list is
        // empty, so creation is allowed.
        if (hasGameExists(lobbies, getContext())) {
            Toast.makeText(getContext(),
                    getString(R.string.lobby_game_exists),
                    Toast.LENGTH_LONG).show();
        } else {
            DialogFragment fragment =
                    ClockSettingsDialogFragment.newInstance(true, true, null);
            FragmentManager childManager = getActivity().getSupportFragmentManager();
            fragment.show(childManager, "chessPropertiesDialogFragment");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set once here, after onCreateView has found the view; updateAdapter only swaps adapters.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                getResources().getInteger(R.integer.columns_games)));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = MoveUtils.loadPlayer(getContext(), null);
    }

    @Override
    public View onCreateView(@Nullable LayoutInflater inflater,
            ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lobby, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.lobby_recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_lobby);
        noGamesLayout = (LinearLayout) view.findViewById(R.id.no_lobby_games);
        playNowButton = (Button) view.findViewById(R.id.playnowbtn);
        // Checked once per view creation, and the click listener captures this value, so
        // installing or removing the app later has no effect until the view is rebuilt.
        boolean installed =
                MainUtil.isPackageAvailable(getContext(), "com.squareoff.chess");
        if (installed) {
            playNowButton.setText(R.string.play_now);
        } else {
            playNowButton.setText(R.string.download_now);
        }

        playNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchOrDownloadApp(installed);
            }
        });
        ((HomeFragment) getParentFragment()).fabMenu.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // Screen tracking fires only when visibility is turned on, not when it is turned off.
        if (visible) {
            MoveUtils.trackScreen(getActivity(), "Lobby", "LobbyFragment");
        }
    }

    @Override
    public void onLobbyDelete(Lobby lobby) {

    }
}
