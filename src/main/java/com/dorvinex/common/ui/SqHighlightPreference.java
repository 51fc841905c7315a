/*
 * A list preference for the square highlight type whose dialog shows each choice as a small board
 * preview. The constructor stores the "boardcolor" attribute as a fallback board color.
 * onPrepareDialogBuilder builds a HighlightColorAdapter marked with the stored value's index. Each
 * row draws the default position using the row position as the highlight type and the stored
 * "key_color" as color. A change of value is sent as a local broadcast so that listeners can
 * react.
 */
package com.dorvinex.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import app.core.AppConstants;
import chess.app.common.R;

import com.dorvinex.common.views.BaseBoardView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SqHighlightPreference extends ListPreference implements
        Preference.OnPreferenceChangeListener {

    private static final String TAG = SqHighlightPreference.class
            .getSimpleName();
    private final LayoutInflater inflater;

    private ListAdapter adapter;

    private String defaultBoardColor;

    public SqHighlightPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        // The first attribute named boardcolor is used as the default for key_color when that
        // preference is unset; its value has to be an integer string, since the adapter parses it.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            String val = attrs.getAttributeValue(i);
            Log.d(TAG, "attr " + name + " val " + val);
            if ("boardcolor".equals(name)) {
                defaultBoardColor = val;
                break;
            }
        }
        Log.d(TAG, "default board " + defaultBoardColor);
        setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.d(TAG, "on preference change o " + newValue);
        Intent intent = new Intent("intent_sq_high_type_changed");
        // The new value goes into the key_sq_highlight extra as a string. Returning true lets
        // ListPreference store it.
        intent.putExtra("key_sq_highlight", String.valueOf(newValue));
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                intent);
        return true;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // With no stored value, "0" is used. findIndexOfValue gives -1 for a value that is not
        // among the entry values, and then no row is checked.
        String initialValue = getSharedPreferences().getString(
                "key_sq_highlight", "0");
        int valueIdx = findIndexOfValue(initialValue);
        adapter = new HighlightColorAdapter(getContext(),
                R.layout.row_square_highlight, getEntries(), valueIdx);
        // The preference itself is the click listener, since ListPreference implements
        // DialogInterface.OnClickListener.
        builder.setAdapter(adapter, this);
        super.onPrepareDialogBuilder(builder);
    }

    private class HighlightColorAdapter extends ArrayAdapter<CharSequence> {

        private final int selectedIndex;
        /**
         * Board color index from key_color or the boardcolor attribute, read once per adapter, so
         * every row uses the same color.
         */
        private final int colorIndex;

        public HighlightColorAdapter(Context ctx, int layout,
                CharSequence[] entries, int selectedIndex) {
            super(ctx, layout, entries);
            this.selectedIndex = selectedIndex;
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(ctx);
            String colorIdxInt = prefs.getString("key_color",
                    defaultBoardColor);
            this.colorIndex = Integer.parseInt(colorIdxInt);
            Log.d(TAG, "mcoloridx " + colorIndex);
        }

        void bindBoard(BaseBoardView boardView, int type) {
            // The 64-byte default position is copied so that the view gets its own array rather
            // than the shared constant.
            byte[] test = new byte[64];
            System.arraycopy(AppConstants.defaultBoard, 0, test, 0, 64);
            // The row position is the highlight type, so the entries have to be listed in the same
            // order as the type numbers.
            boardView.highlightType = type;
            boardView.setHighlightSquares(4, 6, 4, 4);
            boardView.setColor(colorIndex);
            boardView.setBoard(test);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not used, so each row is
            // bound from scratch. Only the row whose position matches selectedIndex is checked.
            View view = inflater.inflate(R.layout.row_square_highlight, parent,
                    false);
            BaseBoardView boardView = (BaseBoardView) view
                    .findViewById(R.id.boardView);
            bindBoard(boardView, position);
            CheckedTextView tv = (CheckedTextView) view
                    .findViewById(R.id.tvColor);
            if (position == selectedIndex) {
                tv.setChecked(true);
            }
            return view;
        }
    }
}
