/*
 * Renders each piece style row as the letters kqrbnp drawn in that style's font. Each row gets the
 * matching entry of the style array as its content description, and the row whose index was passed
 * in as selected gets a check mark.
 */
package com.dorvinex.common.ui;

import app.core.R;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import app.core.AppConstants;

import com.dorvinex.common.views.TypefaceCache;

public class PieceStyleAdapter extends ArrayAdapter<CharSequence> {
	private static final String TAG = PieceStyleAdapter.class.getSimpleName();
	private final LayoutInflater inflater;

	private int selectedIndex;
	private final String[] styleDescriptions;

	public PieceStyleAdapter(Context context, int resource, CharSequence[] objects, int selectedIndex) {
		super(context, resource, objects);
		this.inflater = LayoutInflater.from(context);
		this.selectedIndex = selectedIndex;
		this.styleDescriptions = context.getResources().getStringArray(R.array.array_piece_styles);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String pieceStyleName = AppConstants.pieceFontNames[position];
		Log.d(TAG, "getview, index " + selectedIndex + " fontname " + pieceStyleName + " position " + position);
		// A fresh row is inflated on every call and convertView is ignored, so only the selected
		// position is ever checked and no row carries a stale check.
		convertView = this.inflater.inflate(R.layout.piece_row, parent, false);
		CheckedTextView pv = (CheckedTextView) convertView.findViewById(R.id.tvPiece);
		pv.setText("kqrbnp");
		pv.setTypeface(TypefaceCache.loadTypeface(getContext(), pieceStyleName));
		if (position == selectedIndex) {
			pv.setChecked(true);
		}
		convertView.setContentDescription(this.styleDescriptions[position]);
		return convertView;
	}

}
