/*
 * Builds a cancelable alert dialog from a title, message and button labels kept in the fragment
 * arguments. Button presses are reported with the dialog id: the negative button calls
 * onIndexChanged and the positive one calls onIndexSelected. A value of -1 leaves the title or
 * that button out. The listener sits in a field rather than the arguments, so a re-created
 * instance has none and its buttons only close the dialog.
 */
package com.dorvinex.common.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {
	IndexListener listener;
	private int dialogId;

	public static ConfirmDialogFragment newInstance(IndexListener listener, int title, String msg, int posMsg, int negMsg, int dialogId){
		ConfirmDialogFragment fragObj = new ConfirmDialogFragment();
		fragObj.listener = listener;
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putString("msg", msg);
		args.putInt("posMsg", posMsg);
		args.putInt("negMsg", negMsg);
		args.putInt("dlgid", dialogId);
		fragObj.setArguments(args);
		return fragObj;
		}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Bundle args = this.getArguments();
    	int title = args.getInt("title");
    	String msg = args.getString("msg");
    	int posMsg = args.getInt("posMsg");
    	int negMsg = args.getInt("negMsg");
    	// The id is read back from the arguments so the click handlers still report it on a
    	// re-created fragment.
    	dialogId = args.getInt("dlgid");
    	AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
    	if(title != -1){
        	b.setTitle(title);
    	}
    	b.setMessage(msg);
    	b.setCancelable(true);
    	if(negMsg != -1){
    		b.setNegativeButton(negMsg, new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			if(listener != null)
    				listener.onIndexChanged(dialogId);
    		}
    	});
    	}
    	if(posMsg != -1){
    		b.setPositiveButton(posMsg, new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			if(listener != null)
    				listener.onIndexSelected(dialogId);
    		}
    	});
    	}
        return b.create();
    }
 	
}
