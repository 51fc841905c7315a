/*
 * Asks for a new file name, builds "<current folder>/<name>.pgn", and if no such file exists,
 * hands the path to the parent fragment by calling its onActivityResult directly with request code
 * 1 and the "iefnm" extra. The folder comes from the "currentdir" argument set by newInstance and
 * read in onCreate. It must be shown through a fragment's child fragment manager, because
 * getParentFragment supplies the receiver.
 */
package com.dorvinex.common.ui;

import app.core.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;


import java.io.File;

public class NewFileDialogFragment extends DialogFragment {
    private static final String TAG = NewFileDialogFragment.class.getSimpleName();
    private String currentDir;
    /**
     * Kept so the button handlers can find the name field and dismiss the dialog.
     */
    AlertDialog dialog;

    public NewFileDialogFragment() {
        new Handler();
    }

    public static NewFileDialogFragment newInstance(String f) {
        NewFileDialogFragment fragment = new NewFileDialogFragment();
        Bundle args = new Bundle();
        // The key "currentdir" must match the one read in onCreate.
        args.putString("currentdir", f);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.new_file_name);
        builder.setView(R.layout.layout_enter_filename);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field is looked up on the built dialog, since the layout is inflated from a
                // resource id by the builder.
                EditText et = NewFileDialogFragment.this.dialog.findViewById(R.id.etFileName);
                if (et != null && et.getText() != null) {
                    String newFileName = et.getText().toString();
                    // Names of three characters or fewer are ignored without a message; for
                    // example "ab" does nothing, while "game" becomes "<folder>/game.pgn".
                    if (newFileName.length() > 3) {
                        StringBuilder pathBuilder = new StringBuilder(currentDir).append(File.separator).append(newFileName
                        );

                        // The suffix check is case-sensitive, so "game.PGN" becomes
                        // "game.PGN.pgn".
                        if (!newFileName.endsWith(".pgn")) {
                            pathBuilder.append(".pgn");
                        }
                        String path = pathBuilder.toString();
                        Log.d(TAG, "new file path " + path);
                        File newFile = new File(path);
                        // An existing file only shows a toast, and the parent is never told about
                        // it.
                        if (!newFile.exists()) {
                            Intent result = new Intent();
                            result.putExtra("iefnm", path);
                            (getParentFragment()).onActivityResult(1, Activity.RESULT_OK, result);
                            NewFileDialogFragment.this.dialog.dismiss();

                            Log.d(TAG, "sent file to target fragment: " + path);
                        } else {
                            Toast.makeText(getContext(), R.string.file_exists, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hides the soft keyboard before closing.
                NewFileDialogFragment.this.dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                NewFileDialogFragment.this.dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read under the same key that newInstance writes.
        currentDir = getArguments().getString("currentdir");
        Log.d(TAG, "oncreate mcurrentdir " + currentDir);
    }

}
