/*
 * Replaces the ListPreference dialog list with rows that pair a drawable named in
 * drawable_colors_old with a name from colors_old, and checks the row for the value stored under
 * "key_color". The adapter is rebuilt each time the dialog is prepared, so the checked row follows
 * the latest stored value.
 */
package com.dorvinex.common.ui;

import app.core.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;


/**
 * List preference whose dialog rows show a colour image next to each entry,
 * with the currently stored colour checked.
 */
public class ColorPreference extends ListPreference
{
    private ListAdapter adapter;
    private final LayoutInflater inflater;

    public ColorPreference(Context context, AttributeSet attrs)
    {
        super ( context, attrs );
        inflater = LayoutInflater.from ( context );
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        SharedPreferences prefs = getSharedPreferences();
        String colorvalue = prefs.getString("key_color", "0");

        // The stored value defaults to "0"; findIndexOfValue gives -1 when it is not among the
        // entry values, and then no row is checked.
        int idx = findIndexOfValue(colorvalue);

        CharSequence[] values = getEntries();
        Context ctx = getContext();
        String colornames[] = ctx.getResources().getStringArray(R.array.drawable_colors_old);
        adapter = new ColorAdapter(ctx, R.layout.color_row, values, colornames, idx);

        // The preference itself is the click listener for the rows, so a tap goes through
        // ListPreference's own dialog handling.
        builder.setAdapter(adapter, this);

        super.onPrepareDialogBuilder(builder);
    }

    private class ColorAdapter extends ArrayAdapter<CharSequence>
    {
        private final String[] drawableNames;
        private final int selectedIndex;

        public ColorAdapter(Context cxt, int rowResId, CharSequence[] objects, String[] drawableNames, int selectedIdx)
        {
            super ( cxt, rowResId, objects );
            this.drawableNames = drawableNames;
            this.selectedIndex = selectedIdx;
        }

        @Override
        public View getView ( int position, View convertView, ViewGroup parent )
        {
            // A new row is inflated for each call and convertView is never reused.
            View row = inflater.inflate ( R.layout.color_row, parent, false );
            ImageView iv = (ImageView) row.findViewById ( R.id.colorImage );

            // The drawable is looked up by name at runtime; getIdentifier returns 0 when no
            // drawable has that name. drawable_colors_old must have at least as many items as
            // there are entries.
            int imgrid = getContext().getResources().getIdentifier(
                    drawableNames[position],
                    "drawable",
                    getContext().getPackageName() );
            iv.setBackgroundResource ( imgrid );
            final CheckedTextView ctv = (CheckedTextView) row.findViewById ( R.id.tvColor );
            String[] colornames = getContext().getResources().getStringArray(R.array.colors_old);
            // Row text comes from colors_old, not from the entries passed to the adapter, so both
            // arrays must follow the entry order.
            ctv.setText(colornames[position]);
            if(position == selectedIndex )
                ctv.setChecked(true);
            return row;
        }
    }
}
