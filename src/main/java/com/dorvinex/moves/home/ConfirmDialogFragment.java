package com.dorvinex.moves.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dorvinex.moves.R;

/**
 * Use the
 * factory method to create an instance of this fragment.
 */
public class ConfirmDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set from the arguments bundle in onCreate. The keys there must match newInstance exactly,
     * including the "possitivebtn" spelling.
     */
    private String message;
    private int positiveBtnRes;
    private int negativeBtnRes;
    private int titleRes;
    private Button positiveButton,negativeButton;
    private TextView titleView,messageView;


    public ConfirmDialogFragment() {
        // Required empty public constructor
    }


    /**
     * @param msgRes the messsage to show
     * @param positiveBtnRes the message for positive btn
     * @param negativeBtnRes the message for negative btn
     * *
     * @return A new instance of fragment ConfirmDialogFragment.
     */
    public static ConfirmDialogFragment newInstance(int titleRes, String msgRes, int positiveBtnRes, int negativeBtnRes) {
        // Title and button labels are string resource ids, but the message is literal text. Pass
        // -1 as negativeBtnRes for a single-button dialog.
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title",titleRes);
        args.putString("message", msgRes);
        args.putInt("possitivebtn", positiveBtnRes);
        args.putInt("negativebtn", negativeBtnRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_app_dialog,null);
        titleView=v.findViewById(R.id.title);
        messageView =v.findViewById(R.id.message);
        positiveButton =v.findViewById(R.id.possitivebtn);
        negativeButton=v.findViewById(R.id.negativebtn);
        titleView.setText(getString(titleRes));
        messageView.setText(message);
        positiveButton.setText(getString(positiveBtnRes));
        // Any value above -1, including 0, is used as a resource id. Only negative values hide the
        // button.
        if(negativeBtnRes >-1) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(getString(negativeBtnRes));
        }else {
            negativeButton.setVisibility(View.GONE);
        }

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);



        builder.setView(v);

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        titleRes=args.getInt("title");
        message = args.getString("message");
        positiveBtnRes = args.getInt("possitivebtn");
        negativeBtnRes= args.getInt("negativebtn");
        int id = args.getInt("dialogid");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.negativebtn:
                this.dismiss();
                break;
            case R.id.possitivebtn:
                // Passes request code 1. GameChooserFragment.onActivityResult treats request code 1 as the
                // update confirmation and opens the store page.
                this.getParentFragment().onActivityResult(1,-1,null);
                this.dismiss();
                break;
            default:
                break;
        }
    }
}
