/*
 * Hosts a single EventFragment. The activity sets its layout and places a new fragment, tagged
 * "eventFragment", into fragmentFrame with a replace transaction, so the fragment builds the whole
 * screen.
 */
package com.dorvinex.common.ui.ourapps;

import app.core.R;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;


public class OurChessAppsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ourapps_activity_main);
        EventFragment event = new EventFragment();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.fragmentFrame, event, "eventFragment");
        trans.commit();

    }
}
