/*
 * Screen opened from a challenge notification: it dismisses the notification, fetches the
 * challenge in the background, then acts on the "status" extra of its launching intent.
 * FetchChallengeTask reports back through onChallenge. onChallenge drops the result when the
 * activity is finishing or paused and shows a toast on null. Otherwise it accepts the challenge
 * (status 1) or shows a board fragment (status 2 or 20). The paused flag, kept by onResume and
 * onPause, is the state shared between the lifecycle and that callback.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.moves.MyApplication;
import com.dorvinex.moves.R;
import com.dorvinex.moves.api.ChallengeCallback;
import com.dorvinex.moves.api.ChallengeUtils;
import com.dorvinex.moves.sync.FetchChallengeTask;
import com.dorvinex.moves.pojo.LocalPlayer;
import com.dorvinex.moves.pojo.OnlineGamePlay;
import com.dorvinex.moves.prefs.EventNames;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.ui.GameBoardFragment;

public class BoardNotifActivity extends AppCompatActivity implements ChallengeCallback {
    ProgressBar progressBar;
    private boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_notif);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_board_notif);
        String challengeId = getIntent().getStringExtra("challengeId");
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a "notif_id" extra, -1 is passed to cancel.
        int notifId = getIntent().getIntExtra("notif_id", -1);
        nMgr.cancel(notifId);
        // Without a challenge id no fetch starts, so onChallenge never runs and the progress bar
        // is not hidden here.
        if (!TextUtils.isEmpty(challengeId)) {
            loadChallenge(challengeId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the base behaviour runs. getIntent() still returns the launching intent, so its
        // extras stay the ones handleIntentStatus reads.
        super.onNewIntent(intent);

    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    private void loadChallenge(String challengeId) {
        // The task runs on the shared thread pool and calls onChallenge on this activity when it
        // finishes.
        FetchChallengeTask challengeTask = new FetchChallengeTask(challengeId, this);
        challengeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Static and given the activity so it can be called from elsewhere; it does nothing if that
     * activity is null or finishing. Challenge type 12 opens a GameBoardFragment for the online
     * game. Any other type, including null, opens a BoardChatFragment that also receives the
     * opponent. Either fragment replaces the container content and is added to the back stack.
     */
    public static void openBoardFragment(Challenge challenge, AppCompatActivity context){
        if(context!=null && !context.isFinishing()){
            OnlineGamePlay onlineGame = new OnlineGamePlay();
            onlineGame.challengeId = challenge.getChallengeId();
            onlineGame.mode = 2;
            onlineGame.isUserWhite = ChallengeUtils.isUserWhite(challenge, context);
            LocalPlayer localPlayer = MoveUtils.toLocalOpponent(challenge, context);
            ChallengeUtils.assignPlayerNames(context, challenge, onlineGame);
            if(challenge.getChallengeType()!=null && challenge.getChallengeType()==12 ){
                FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
                Fragment fragment = GameBoardFragment.newInstance(0, onlineGame);
                transaction.replace(R.id.fragment_container_board_notif, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }else {
                FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
                Fragment fragment = BoardChatFragment.newInstance(onlineGame, localPlayer);
                transaction.replace(R.id.fragment_container_board_notif, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }

    }

    private void handleIntentStatus(Challenge challenge){
        // Status 1 accepts the challenge and clears the separate accept notification, whose id is
        // the hash code of the challenge id followed by "-accept". Status 2 or 20 opens the board.
        // Any other value, including the -1 default, does nothing.
        int status = getIntent().getIntExtra("status", -1);
        if (status == 1) {
            //Accept clicked.
            ChallengeUtils.setChallengeAccepted(challenge, true, this);
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel((challenge.getChallengeId() + "-accept").hashCode());
            MoveUtils.logEventWithParam(new String(EventNames.category),
                    new String(EventNames.event), new String(EventNames.action), (MyApplication) getApplication(), null);
            MoveUtils.logEventWithParams(this, new String(EventNames.event), new String[]{"action"}, new Object[]{new String(EventNames.action)});
        } else if (status == 2 || status == 20) {
            openBoardFragment(challenge, this);
        }
    }

    @Override
    public void onChallenge(Challenge challenge) {
        progressBar.setVisibility(View.GONE);
        // Skipping while paused keeps fragment transactions from being committed after the
        // activity may have saved its state; such a result is simply dropped.
        if(isFinishing() || paused){
            //Do nothing
        }else if(challenge!=null){
            handleIntentStatus(challenge);
        }else{
            Toast.makeText(this, R.string.error_check_internet, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts specially only on a BoardChatFragment. Any other result gets the default
        // Back handling.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container_board_notif);
        if(fragment instanceof BoardChatFragment){
            BoardChatFragment chatFragment = (BoardChatFragment) fragment;
            // On page 0 of the chat fragment's pager, Back ends the activity; on any other page it
            // returns to page 0 instead.
            if(chatFragment.pager.getCurrentItem()==0){
                super.onBackPressed();
                finish();
            }else{
                chatFragment.pager.setCurrentItem(0);
            }

        }else{
            super.onBackPressed();
        }
    }
}
