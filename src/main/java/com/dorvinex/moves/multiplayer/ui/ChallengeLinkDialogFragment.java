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

/**
 * Shows the shareable link for a challenge and offers a share action. The link is copied to the
 * clipboard as soon as the dialog is built.
 */
public class ChallengeLinkDialogFragment extends androidx.fragment.app.DialogFragment {

    String challengeId;

    public static ChallengeLinkDialogFragment newInstance(String challengeId) {
        Bundle args = new Bundle();
        args.putString("challengeId", challengeId);
        ChallengeLinkDialogFragment f = new ChallengeLinkDialogFragment();
        f.m2(args);
        return f;
    }

    @Override
    public Dialog H2(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(h0());
        LayoutInflater inflater = LayoutInflater.from(o0());
        final View view = inflater.inflate(R.layout.challenge_link_dialog, null);

        TextView tv = (TextView) view.findViewById(R.id.challenge_share_link);
        String challengeLink =
                "https://" + H0(R.string.cm_mca_host)
                        + "/match?id=" + challengeId;

        final String shareMsg = o0().getString(R.string.match_share_msg, challengeLink);
        tv.setText(H0(R.string.link) + challengeLink);

        builder.setView(view);

        // Save the challenge link on clipboard
        ClipboardManager clipboardManager = (ClipboardManager) o0().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(B0().getString(R.string.challenge_link), challengeLink);
        // This runs every time the dialog is created, not on a button press, and replaces whatever
        // was on the clipboard.
        clipboardManager.setPrimaryClip(clipData);
        String toastText = B0().getString(R.string.link_copied);
        Toast.makeText(o0(), toastText, Toast.LENGTH_LONG).show();

        builder.setPositiveButton(R.string.share,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        // Sends the formatted share message as plain text; the message embeds the
                        // link.
                        intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                        intent.setType("text/plain");
                        o0().startActivity(intent);
                    }
                });
        builder.setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ChallengeLinkDialogFragment.this.D2();
                    }
                });
        return builder.create();
    }

    @Override
    public void f1(Bundle savedInstanceState) {
        super.f1(savedInstanceState);
        // challengeId stays null when no arguments were set.
        if(m0() != null)
            challengeId = m0().getString("challengeId", null);
    }
}
