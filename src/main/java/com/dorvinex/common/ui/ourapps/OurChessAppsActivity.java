package com.dorvinex.common.ui.ourapps;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.core.LayoutIds;
import app.core.Layouts;

public class OurChessAppsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.ourapps_activity_main);
        EventFragment event = new EventFragment();
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // Places EventFragment into fragmentFrame under the tag "eventFragment".
        trans.q(LayoutIds.fragmentFrame, event, "eventFragment");
        trans.i();

    }
}
