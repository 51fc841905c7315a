/*
 * Builds the terms dialog from the dialog_terms layout with two buttons. Proceed reports request
 * code 1 with RESULT_OK to the fragment that hosts this dialog as a child; close only dismisses.
 * When the dialog is not shown from a parent fragment, proceed reaches no one.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dorvinex.moves.R;

/**
 * Shows the terms of online play before signing in. Proceeding hands request code 1 to the
 * parent fragment's onActivityResult (HomeFragment), which opens SignInActivity.
 */
public class TermsDialogFragment extends DialogFragment {

    /**
     * A public no-argument constructor lets the fragment manager re-create the dialog after a
     * configuration change.
     */
    public TermsDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_terms, null);
        builder.setView(view);
        builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Fragment parent = getParentFragment();
                if (parent != null) {
                    // onActivityResult is called directly with no Intent, so the receiver gets
                    // null data. The AlertDialog closes itself after this click either way.
                    parent.onActivityResult(1, Activity.RESULT_OK, null);
                }
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dismiss();
            }
        });
        return builder.create();
    }
}
