/*
 * Shows a cancelable alert whose message text has its links made tappable, with up to three
 * optional buttons. newInstance packs the message, three button string resource ids, an app name
 * and a URL into the fragment arguments, and onCreateDialog reads them back, so the fragment has
 * to be created through newInstance. The negative button opens the URL, the positive button starts
 * a feedback e-mail whose text names the app, and the neutral button only closes the dialog.
 */
package com.dorvinex.common.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import app.core.MainUtil;
import chess.app.common.R;

public class MessageDialogFragment extends androidx.fragment.app.DialogFragment {

    private String feedbackAddress;

    /**
     * Pass -1 for any button id to leave that button out. The values go into the arguments Bundle
     * rather than fields because the framework restores arguments when it recreates the fragment.
     */
    public static MessageDialogFragment newInstance(final String msg, 
            final int posMsg, final int negMsg, final int neuMsg, final String appName, final String url) {
        MessageDialogFragment frag = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        args.putInt("posMsg", posMsg);
        args.putInt("negMsg", negMsg);
        args.putInt("neuMsg", neuMsg);
        args.putString("appname", appName);
        args.putString("murl", url);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String msg = args.getString("msg");
        final int posMsg = args.getInt("posMsg");
        final int negMsg = args.getInt("negMsg");
        final int neuMsg = args.getInt("neuMsg");
        final String appName = args.getString("appname");
        final String url = args.getString("murl");
        
        // Linkify.ALL marks web URLs, e-mail addresses, phone numbers and map addresses as spans.
        // For example, a message containing a web address becomes a clickable span at that
        // address.
        SpannableString text = new SpannableString(msg);
        Linkify.addLinks(text, Linkify.ALL);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setMessage(text);
        builder.setCancelable(true);

        // Each button is added only when its id is not -1, so a dialog built with (-1, -1, -1) has
        // no buttons and is closed by cancelling.
        if (negMsg != -1) {
            builder.setNegativeButton(negMsg,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Opens the URL taken from the arguments, then dismisses the fragment
                            // so the dialog does not stay behind the opened screen.
                            MainUtil.openUri(getContext(),
                                    Uri.parse(url));
                            MessageDialogFragment.this
                                    .dismiss();
                        }
                    });
        }

        if (posMsg != -1) {
            builder.setPositiveButton(posMsg,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Formats the feedback_on string with the app name as its argument.
                            String payload = getString(
                                    R.string.feedback_on,
                                    appName);
                            MainUtil.sendErrorEmail(
                                    getContext(), payload,
                                    MessageDialogFragment.this.feedbackAddress);
                            MessageDialogFragment.this
                                    .dismiss();
                        }
                    });
        }

        if (neuMsg != -1) {
            builder.setNeutralButton(neuMsg,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            MessageDialogFragment.this
                                    .dismiss();
                        }
                    });
        }
        // The dialog is shown before the message view is looked up because AlertDialog only builds
        // its content views once it is created and shown.
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        
        try {
            View view = dialog.findViewById(android.R.id.message);
            if (view != null && (view instanceof TextView)) {
                TextView tv = (TextView) view;
                // Without LinkMovementMethod the Linkify spans would be drawn as links but taps on
                // them would do nothing.
                tv.setMovementMethod(LinkMovementMethod
                        .getInstance());
            }
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
        return dialog;
    }
}
