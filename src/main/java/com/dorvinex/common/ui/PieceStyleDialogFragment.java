/*
 * Shows a checkbox and a list of piece styles. The checkbox writes its state to the csepie
 * preference as soon as it changes. The list marks the style whose index is stored under
 * key_piece. Tapping a row sends that index to the parent fragment's onActivityResult with request
 * code 1 and extra kpin, then closes the dialog without storing the choice itself, so the dialog
 * must be shown as a child of a fragment.
 */
package com.dorvinex.common.ui;

import app.core.R;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.dorvinex.common.util.PrefsUtil;


public class PieceStyleDialogFragment extends DialogFragment{
	private static final String TAG = PieceStyleDialogFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean cannotSeePieces = prefs.getBoolean("csepie", false);
		View view = inflater.inflate(R.layout.piece_style_dialog, container, false);
		CheckBox cbCannotSeePieces = (CheckBox)view.findViewById(R.id.cbCannotSeePieces);
		cbCannotSeePieces .setChecked(cannotSeePieces);
		cbCannotSeePieces.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("csepie", isChecked);
			PrefsUtil.save(edit);
            Log.d(TAG, "cannot seepieces " + isChecked);
		}
	});
		ListView lstPieceStyle = (ListView)view.findViewById(R.id.lstPieceStyle);
		// key_piece is stored as a string, so it is parsed here; a non-numeric value throws
		// NumberFormatException.
		int prevIndex = Integer.parseInt(prefs.getString("key_piece", "0")); 
		Log.d(TAG, "prev index " + prevIndex);
		String[] pieces = getContext().getResources().getStringArray(R.array.array_piece_styles);
		 PieceStyleAdapter adapter = new PieceStyleAdapter(getContext(), R.layout.piece_row, pieces, prevIndex);
		 lstPieceStyle.setAdapter(adapter);
		 lstPieceStyle.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d(TAG, "clicked " + position);
        	Intent intentResult = new Intent();
        	intentResult.putExtra("kpin", position);
        	// The result is delivered by calling the parent's onActivityResult directly, with
        	// RESULT_OK and request code 1.
        	getParentFragment().onActivityResult(1, Activity.RESULT_OK, intentResult);
        	dismiss();
		}
		 });
		return view;
	}
}
