/*
 * Declares the board actions a host activity calls. The methods are package-private, so only
 * fragments in this package can implement them.
 */
package com.dorvinex.moves.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the board fragments that an activity drives: it resets the board for a new game, takes
 * back the last move and passes on clicks of its texts.
 */
public abstract class BoardFragment extends Fragment {

    abstract void resetBoard();

    abstract void handleTextClick(View view);

    abstract void takeBack();
}
