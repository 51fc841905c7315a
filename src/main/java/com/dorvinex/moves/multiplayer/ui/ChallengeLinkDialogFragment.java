/*
 * Shows a dialog with a match link built from the challenge id, copies the link to the clipboard
 * with a toast as soon as the dialog is created, and can share a message containing the link
 * through an ACTION_SEND intent. newInstance stores the id in the arguments, onCreate reads it
 * into challengeId, and onCreateDialog, which runs after onCreate, builds the link from it.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvinex.moves.R;

public class ChallengeLinkDialogFragment extends androidx.fragment.app.DialogFragment {

    String challengeId;

    public static ChallengeLinkDialogFragment newInstance(String challengeId) {
        Bundle args = new Bundle();
        args.putString("challengeId", challengeId);
        ChallengeLinkDialogFragment f = new ChallengeLinkDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(R.layout.challenge_link_dialog, null);

        TextView tv = (TextView) view.findViewById(R.id.challenge_share_link);
        String challengeLink =
                "https://" + getString(R.string.cm_mca_host)
                        + "/match?id=" + challengeId;

        final String shareMsg = getContext().getString(R.string.match_share_msg, challengeLink);
        tv.setText(getString(R.string.link) + challengeLink);

        builder.setView(view);

        // Save the challenge link on clipboard
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy happens while the dialog is built, not on a button press, so the link is on the
        // clipboard even if the user closes the dialog.
        ClipData clipData = ClipData.newPlainText(getResources().getString(R.string.challenge_link), challengeLink);
        clipboardManager.setPrimaryClip(clipData);
        String toastText = getResources().getString(R.string.link_copied);
        Toast.makeText(getContext(), toastText, Toast.LENGTH_LONG).show();

        builder.setPositiveButton(R.string.share,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Plain-text send intent started without a chooser, so the system resolves
                        // the target app.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                        intent.setType("text/plain");
                        getContext().startActivity(intent);
                    }
                });
        builder.setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ChallengeLinkDialogFragment.this.dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, challengeId stays null.
        if(getArguments() != null)
            challengeId = getArguments().getString("challengeId", null);
    }
}
