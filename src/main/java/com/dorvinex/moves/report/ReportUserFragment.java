/*
 * Shows a screen where the user picks one reason for reporting another player, with a free-text
 * field that appears only for the last reason, "other". newInstance packs the player and a string
 * into the arguments, onCreate reads the player back, and onCreateView inflates the layout and
 * routes the five reason checkboxes and both buttons to this fragment's onClick. onClick maps each
 * checkbox to an index from 0 to 4 and passes it to highlightReason, which keeps selectedReason
 * and the checkboxes' look in step. The confirm button runs submitReport, which checks the
 * selection and then leaves the screen through the activity's back press.
 */
package com.dorvinex.moves.report;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dorvinex.moves.R;
import com.dorvinex.moves.pojo.UserPlayer;

import java.util.HashMap;
import java.util.Map;

public class ReportUserFragment extends Fragment implements View.OnClickListener,
        CheckBox.OnCheckedChangeListener {
    private UserPlayer reportedPlayer;
    /**
     * Holds -1 when no reason is picked, otherwise an index into reasonBoxes.
     */
    private int selectedReason = -1;
    EditText reportMessage;
    CheckBox otherBox;
    /**
     * Order is verbal abuse, quitting, cheating, spamming, other, so each position must match the
     * index its checkbox passes to highlightReason in onClick.
     */
    CheckBox[] reasonBoxes;
    CheckBox verbalAbuseBox;
    CheckBox quittingBox;
    CheckBox cheatingBox;
    CheckBox spammingBox;
    private ProgressBar progressBar;
    private Map<String, String> uploadParams = new HashMap<String, String>();

    /**
     * Set the view according to reason selection
     */
    private void highlightReason(int reason) {
        // The index is stored first so submitReport sees it. With -1 no position matches, so every
        // box turns grey and unchecked. With 2, boxes 0, 1, 3 and 4 are unchecked and grey, and
        // box 2 keeps its state and turns red.
        selectedReason = reason;
        for (int i = 0; i < reasonBoxes.length; i++) {
            if (reason != i) {
                reasonBoxes[i].setTextColor(Color.parseColor("#414141"));//text
                // Unchecking here does not fire onClick, which is why the callers that pick a
                // non-"other" reason hide the message field themselves.
                reasonBoxes[i].setChecked(false);
            } else {
                reasonBoxes[i].setTextColor(Color.parseColor("#FF0000"));
            }
        }
    }

    /**
     * hides the message input field
     */
    private void hideMessageField() {
        reportMessage.setVisibility(View.GONE);
    }

    /**
     * Obtain report fragment instance
     */
    public static ReportUserFragment newInstance(UserPlayer player, String currentPlayer) {
        // The keys written here are read back in onCreate, so rename them in both places together.
        Bundle bundle = new Bundle();
        bundle.putParcelable("localplayer", player);
        bundle.putString("currentplayer", currentPlayer);
        final ReportUserFragment fragment = new ReportUserFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Validates the selected reason and closes the report screen
     */
    private void submitReport() {
        // "Other" also needs typed text. Any other reason only needs selectedReason to be set.
        if (otherBox.isChecked()) {
            if (!TextUtils.isEmpty(reportMessage.getText().toString())) {
                final String msg = reportMessage.getText().toString();
                progressBar.setVisibility(View.VISIBLE);
                getActivity().onBackPressed();
            } else
                Toast.makeText(getContext(), com.dorvinex.moves.R.string.report_empty_other_msg, Toast.LENGTH_SHORT).show();
        } else if (selectedReason != -1) {
            getActivity().onBackPressed();
        } else {
            Toast.makeText(getContext(), com.dorvinex.moves.R.string.report_invalid_selection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs releaseResources each time the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        releaseResources();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // reportedPlayer's name is read in onCreateView, so a missing "localplayer" entry fails there.
        reportedPlayer = getArguments().getParcelable("localplayer");
        final String remoteID = getArguments().getString("currentplayer");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.dorvinex.moves.R.layout.layout_reportuser, container, false);
        TextView title = (TextView) view.findViewById(com.dorvinex.moves.R.id.blocktitle);
        Button laterBtn = (Button) view.findViewById(R.id.notnow);
        Button okBtn = (Button) view.findViewById(R.id.yesplease);
        verbalAbuseBox = (CheckBox) view.findViewById(com.dorvinex.moves.R.id.verbelabuse);
        spammingBox = (CheckBox) view.findViewById(com.dorvinex.moves.R.id.spamming);
        cheatingBox = (CheckBox) view.findViewById(com.dorvinex.moves.R.id.cheating);
        otherBox = (CheckBox) view.findViewById(com.dorvinex.moves.R.id.other);
        quittingBox = (CheckBox) view.findViewById(com.dorvinex.moves.R.id.quittinggame);
        reportMessage = (EditText) view.findViewById(com.dorvinex.moves.R.id.reportmessage);
        // Starts hidden. Only checking "other" shows it.
        reportMessage.setVisibility(View.GONE);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        // Hidden until a report with "other" text is submitted.
        progressBar.setVisibility(View.GONE);
        reasonBoxes = new CheckBox[]{verbalAbuseBox, quittingBox, cheatingBox,
                spammingBox, otherBox};

        // Clicks drive the selection logic. Checked-state changes go to onCheckedChanged.
        verbalAbuseBox.setOnClickListener(this);
        spammingBox.setOnClickListener(this);
        cheatingBox.setOnClickListener(this);
        quittingBox.setOnClickListener(this);
        otherBox.setOnClickListener(this);

        verbalAbuseBox.setOnCheckedChangeListener(this);
        spammingBox.setOnCheckedChangeListener(this);
        cheatingBox.setOnCheckedChangeListener(this);
        quittingBox.setOnCheckedChangeListener(this);
        otherBox.setOnCheckedChangeListener(this);

        // Title and subtitle both format reportedPlayer.name into string resources, so
        // reportedPlayer must be set by onCreate first.
        final String playerName = getString(com.dorvinex.moves.R.string.report_s, reportedPlayer.name);
        subtitle.setText(getString(com.dorvinex.moves.R.string.report_desc, reportedPlayer.name));

        title.setText(playerName);

        laterBtn.setOnClickListener(this);
        okBtn.setOnClickListener(this);
        return view;
    }

    void releaseResources() {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    }

    @Override
    public void onClick(View view) {
        // Buttons and checkboxes share this listener and are told apart by view id. A checkbox
        // toggles itself before its click listener runs, so isChecked already holds the new state.
        switch (view.getId()) {
            case R.id.notnow:
                // Leaves without validating anything.
                getActivity().onBackPressed();
                break;
            case R.id.yesplease:
                submitReport();
                break;
            case com.dorvinex.moves.R.id.verbelabuse:
                if (verbalAbuseBox.isChecked()) {
                    highlightReason(0);
                    // Picking any reason other than "other" hides the text field, because
                    // highlightReason unchecked "other" without passing through its branch below.
                    hideMessageField();
                } else
                    highlightReason(-1);
                break;
            case com.dorvinex.moves.R.id.quittinggame:
                if (quittingBox.isChecked()) {
                    highlightReason(1);
                    hideMessageField();
                } else
                    highlightReason(-1);
                break;
            case com.dorvinex.moves.R.id.cheating:
                if (cheatingBox.isChecked()) {
                    highlightReason(2);
                    hideMessageField();
                } else
                    highlightReason(-1);
                break;
            case com.dorvinex.moves.R.id.spamming:
                if (spammingBox.isChecked()) {
                    highlightReason(3);
                    hideMessageField();
                } else
                    highlightReason(-1);
                break;
            case com.dorvinex.moves.R.id.other:
                // Checking "other" shows the text field with a hint. Unchecking it clears the
                // selection and hides the field again.
                if (otherBox.isChecked()) {
                    highlightReason(4);
                    reportMessage.setVisibility(View.VISIBLE);
                    reportMessage.setHint(R.string.type_here);
                } else {
                    highlightReason(-1);
                    hideMessageField();
                }
                break;
        }
    }
}
