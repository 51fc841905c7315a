/*
 * Shows the signed-in player's ongoing challenges and reacts to the actions on each card. A
 * background task does the loading and answers through onChallengesLoaded or onEmpty. A reload is
 * started by view creation, by a pending "r_o" preference flag at start, or by a local broadcast
 * received while the fragment is resumed. Accept and reject update the challenge, cancel its
 * notification and log analytics, and rematch opens the clock settings dialog against the
 * opponent. Delete asks for confirmation, sends the request in a second task, and removes the card
 * once onComplete reports success.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.Friend;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.common.ui.ConfirmDialogFragment;
import com.dorvinex.common.ui.IndexListener;
import com.dorvinex.moves.MyApplication;
import com.dorvinex.moves.R;
import com.dorvinex.moves.adapters.OngoingChallengesAdapter;
import com.dorvinex.moves.api.ChallengeListCallback;
import com.dorvinex.moves.api.ChallengeUpdateCallback;
import com.dorvinex.moves.api.ChallengeUtils;
import com.dorvinex.moves.api.FlagCallback;
import com.dorvinex.moves.sync.FetchChallengesTask;
import com.dorvinex.moves.sync.SendBooleanTask;
import com.dorvinex.moves.prefs.EventNames;
import com.dorvinex.moves.prefs.MoveUtils;

import java.util.List;

/**
 * This is the fragment that displays the ongoing challenges. It gets the ongoing challenges
 * from the API
 */
public class OngoingMatchesFragment extends Fragment
        implements ChallengeListCallback, ChallengeUpdateCallback, IndexListener, FlagCallback {
    RecyclerView recyclerView;
    ProgressBar progressBar;
    /**
     * Stored player, loaded in onCreate and again in each onStart; when it is null, loadChallenges
     * shows an error toast instead of loading.
     */
    Player player;
    OngoingChallengesAdapter ongoingAdapter;

    TextView noChallengesText;
    /**
     * Id of the challenge picked for deletion. It is set before the confirm dialog opens and read
     * again when the task completes, so it refers only to the latest request.
     */
    private String selectedChallengeId;
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getBooleanExtra("shouldRefresh", true);
            // Reloads only once an adapter exists, that is, after a non-empty list has been shown;
            // the pending "r_o" flag is then cleared because this reload covers it.
            if (ongoingAdapter != null) {
                loadChallenges();
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("r_o").apply();
            }
        }
    };

    /**
     * Copies the fields a Friend needs from a Player; the photo URL becomes the profile picture.
     */
    private Friend toFriend(Player player) {
        Friend friend = new Friend();
        friend.setDisplayName(player.getDisplayName());
        friend.setPlayerId(player.getPlayerId());
        friend.setProfilePic(player.getPhotoUrl());
        friend.setUserName(player.getUserName());
        return friend;
    }

    private void loadChallenges() {
        if (player != null) {
            // Runs on the thread pool so it is not queued behind other AsyncTasks; results come
            // back through this fragment's callback methods.
            new FetchChallengesTask(player.getPlayerId(),
                    this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    public OngoingMatchesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment OngoingMatchesFragment.
     */
    public static OngoingMatchesFragment newInstance() {
        OngoingMatchesFragment fragment = new OngoingMatchesFragment();
        return fragment;
    }

    private void showChallengeProperties(Challenge challenge) {
        Player foe = null;
        // The opponent is the other side of the challenge: P2 when the stored player made it, P1
        // otherwise.
        if (MoveUtils.isOwnChallenge(challenge, getContext())) {
            foe = challenge.getP2();
        } else {
            foe = challenge.getP1();
        }
        Friend opponent = toFriend(foe);
        DialogFragment fragment = ClockSettingsDialogFragment.newInstance(false, false, opponent);
        FragmentManager childManager = getActivity().getSupportFragmentManager();
        fragment.show(childManager, "ChessProperties");
    }

    @Override
    public void onResume() {
        // Registered in onResume and unregistered in onPause, so refresh broadcasts are acted on
        // only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(refreshReceiver, new IntentFilter("refresh-ongoing-games"));
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = getContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag marks a refresh that was requested while this screen was not listening. It is
        // removed before loading, so one request causes one reload.
        boolean value = sp.getBoolean("r_o", false);
        if (value) {
            sp.edit().remove("r_o").apply();
            loadChallenges();
        }
        // The player is reloaded after the flag check, so a load started by that check uses the
        // player read earlier.
        player = MoveUtils.loadPlayer(context, null);
    }

    MyApplication getMyApplication() {
        return (MyApplication) getActivity().getApplication();
    }

    @Override
    public void onComplete(boolean success) {
        if (success) {
            // Removes the card whose id was stored when the delete dialog opened.
            ongoingAdapter.removeChallenge(selectedChallengeId);
        } else {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onIndexSelected(int index) {
        // Index 1 is the value passed as the last argument when the delete dialog is built; any
        // other choice does nothing.
        if (index == 1) {
            new SendBooleanTask(selectedChallengeId, this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onIndexChanged(int index) {

    }

    @Override
    public void onChallengeUpdate(int id, Challenge challenge) {
        if (id == R.id.accept_invite) {
            // Status is set to 2 on this challenge object before it is passed on as accepted.
            challenge.getGameState().setStatus(2);
            ChallengeUtils.setChallengeAccepted(challenge, true, (AppCompatActivity) getActivity());
            // Accept and reject both cancel the same notification id, the hash code of the
            // challenge id followed by "-accept".
            NotificationManager notificationManager =
                    (NotificationManager) getActivity().getSystemService(
                            Context.NOTIFICATION_SERVICE);
            // Cancel the notification
            notificationManager.cancel((challenge.getChallengeId() + "-accept").hashCode());
            // Each action logs twice: once as a category, action and label event through the
            // application, and once as an event named for the challenge action with a single
            // "action" parameter.
            MoveUtils.logEventWithParam(new String(EventNames.CATEGORY_MULTIPLAYER),
                    new String(EventNames.ACTION_CHALLENGE),
                    new String(EventNames.LABEL_ACCEPT),
                    getMyApplication(),
                    null);
            String[] names = { "action" };
            Object[] values = { new String(EventNames.LABEL_ACCEPT) };
            MoveUtils.logEventWithParams(getContext(), new String(EventNames.ACTION_CHALLENGE), names, values);
        } else if (id == R.id.reject_invite) {
            ChallengeUtils.setChallengeAccepted(challenge, false, (AppCompatActivity) getActivity());
            NotificationManager notificationManager =
                    (NotificationManager) getActivity().getSystemService(
                            Context.NOTIFICATION_SERVICE);
            // Cancel the notification
            notificationManager.cancel((challenge.getChallengeId() + "-accept").hashCode());
            MoveUtils.logEventWithParam(new String(EventNames.CATEGORY_MULTIPLAYER),
                    new String(EventNames.ACTION_CHALLENGE),
                    new String(EventNames.LABEL_REJECT),
                    getMyApplication(),
                    null);
            String[] names = { "action" };
            Object[] values = { new String(EventNames.LABEL_REJECT) };
            MoveUtils.logEventWithParams(getContext(), new String(EventNames.ACTION_CHALLENGE), names, values);
        } else if (id == R.id.button_rematch) {
            showChallengeProperties(challenge);
            // The first rematch event uses the rematch action, while the second uses the challenge
            // action name.
            MoveUtils.logEventWithParam(new String(EventNames.CATEGORY_MULTIPLAYER),
                    new String(EventNames.ACTION_REMATCH),
                    new String(EventNames.LABEL_REMATCH),
                    getMyApplication(),
                    null);
            String[] names = { "action" };
            Object[] values = { new String(EventNames.LABEL_REMATCH) };
            MoveUtils.logEventWithParams(getContext(), new String(EventNames.ACTION_CHALLENGE), names, values);
        } else if (id == R.id.btnDelete) {

        } else if (id == R.id.button_delete_game) {
            // The id has to be kept here because the dialog result and the delete task report back
            // without the challenge.
            selectedChallengeId = challenge.getChallengeId();
            ConfirmDialogFragment.newInstance(this,
                    R.string.delete_game,
                    getString(R.string.msg_delete_game),
                    R.string.btn_delete,
                    R.string.btn_no,
                    1).show(getFragmentManager(), "degm");
        } else {
            // Any view id not matched above opens the game.
            ChallengeUtils.openOnlineGame(challenge, (AppCompatActivity) getActivity());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here so that the load in onCreateView, which runs after onCreate, has a player.
        player = MoveUtils.loadPlayer(getContext(), null);
    }

    @Override
    public View onCreateView(@Nullable LayoutInflater inflater,
            ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ongoing_matches, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_ongoing);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_ongoing);
        noChallengesText = (TextView) view.findViewById(R.id.no_challenges);
        ((HomeFragment) getParentFragment()).fabMenu.setVisibility(View.VISIBLE);
        // Get the ongoing challenges
        loadChallenges();
        // Clearing the flag right after this load keeps onStart, which runs after onCreateView,
        // from loading the same list again.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("r_o").apply();
        return view;
    }

    @Override
    public void onEmpty() {
        progressBar.setVisibility(View.GONE);
        if (getActivity() == null || getActivity().isFinishing()) return;

        recyclerView.setVisibility(View.GONE);
        noChallengesText.setVisibility(View.VISIBLE);
        // onEmpty is shown as a network error, unlike a null or empty result in
        // onChallengesLoaded, which shows the no-challenges message.
        noChallengesText.setText(R.string.msg_network_error);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    public void onChallengesLoaded(List<Challenge> challenges) {
        progressBar.setVisibility(View.GONE);
        if (getActivity() == null || getActivity().isFinishing()) return;

        // A non-empty result sets a fresh layout manager and adapter and makes the list visible
        // again after an earlier empty or error state.
        if (challenges != null && challenges.size() > 0) {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    getResources().getInteger(R.integer.columns_games)));

            ongoingAdapter =
                    new OngoingChallengesAdapter(challenges, (AppCompatActivity) getActivity(), player,
                            this);
            recyclerView.setAdapter(ongoingAdapter);
            recyclerView.setVisibility(View.VISIBLE);
            noChallengesText.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            noChallengesText.setVisibility(View.VISIBLE);
            noChallengesText.setText(R.string.no_challenges_currently);
        }
    }
}
