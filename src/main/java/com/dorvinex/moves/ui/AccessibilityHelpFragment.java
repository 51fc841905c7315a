/*
 * Fragment that only inflates the fixed accessibility help layout and keeps no state.
 */
package com.dorvinex.moves.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dorvinex.moves.R;

/**
 * Help page for playing with a screen reader: the board's command box and its commands.
 */
public class AccessibilityHelpFragment extends Fragment {

    public AccessibilityHelpFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_accessibility_help, container, false);
    }
}
