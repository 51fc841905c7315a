/*
 * Turns the LanguageOption array into list rows that show each name and, for the selected option,
 * a visible check icon.
 */
package com.dorvinex.moves.language;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvinex.moves.R;

public class LanguageAdapter extends ArrayAdapter<LanguageOption> {

    Context context;
    /**
     * This is the same array the fragment changes on clicks, so notifyDataSetChanged is enough to
     * redraw the new selection.
     */
    LanguageOption[] options;

    public LanguageAdapter(Context context, LanguageOption[] options) {
        super(context, R.layout.language_member, options);
        this.context = context;
        this.options = options;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so no state from a
        // reused row carries over; the matching lint warning is suppressed.
        @SuppressLint("ViewHolder") View row = LayoutInflater.from(context).inflate(R.layout.language_member, parent, false);
        TextView name = row.findViewById(R.id.textView1);
        LanguageOption current = options[position];
        // Only a selected option changes the check icon; otherwise the layout's own visibility
        // stands.
        if (current.selected) {
            ImageView check = row.findViewById(R.id.imageViewSelected);
            check.setVisibility(View.VISIBLE);
        }
        name.setText(current.getName());
        return row;
    }
}
