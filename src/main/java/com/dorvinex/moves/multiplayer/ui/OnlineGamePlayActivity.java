/*
 * Shows HomeFragment the first time the activity is created and swaps other screens into its
 * fragment container. onResume and onPause keep isPaused current, and onFinished reads it so that
 * no fragment transaction is committed while the activity is stopped or finishing. A successful
 * return from request 100 rebuilds the options menu.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.ui.login.PortalLoginFragment;

/**
 * Host of the online home (HomeFragment with the ongoing, lobby and friends tabs). Games, friend
 * searches and the portal login replace R.id.fragment_container and go on the back stack.
 */
public class OnlineGamePlayActivity extends AppCompatActivity implements PortalLoginFragment.Callback {

    /**
     * True between onPause and onResume. Callers that answer late (lobby join, cloud challenge
     * start) skip swapping fragments while it is set.
     */
    public boolean isPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_game_play);
        // On recreation the fragment manager restores HomeFragment itself.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, HomeFragment.newInstance());
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * The sign-in screen is started from here with request code 100 (see HomeFragment). After a
     * sign-in the menu is built again, so sign-out replaces sign-in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            invalidateOptionsMenu();
        }
    }

    /**
     * HomeFragment's connect item: opens the portal login page. The login fragment closes itself
     * with a back press, which returns to the home screen.
     */
    @Override
    public void onFinished() {
        // FragmentManager throws IllegalStateException on a commit after the state has been saved,
        // so a late call while paused or finishing does nothing and the login page is not shown.
        if (isFinishing() || isPaused) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, new PortalLoginFragment());
        // The back stack entry lets a back press from the login page pop it and bring HomeFragment
        // back.
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
