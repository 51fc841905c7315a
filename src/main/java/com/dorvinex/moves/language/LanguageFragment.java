/*
 * Shows the language list, lets the user check one entry and saves it. onCreate builds one
 * LanguageOption per entry of two parallel string-array resources and marks the saved language.
 * Item clicks move the single check. The submit button writes the chosen name and locale to the
 * default preferences, applies the locale through MoveUtils and restarts into MainActivity.
 * selectedPosition is the state that clicks and submit share.
 */
package com.dorvinex.moves.language;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dorvinex.moves.R;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.ui.MainActivity;

public class LanguageFragment extends Fragment {
    ListView listView;
    Button submitButton;
    LanguageOption[] options;
    /**
     * The checked row: the saved language, else 0.
     */
    int selectedPosition;
    LanguageAdapter adapter;

    /**
     * The arguments Bundle is empty; the fragment needs no input because it reads preferences
     * itself.
     */
    public static LanguageFragment newInstance() {
        LanguageFragment languageFragment = new LanguageFragment();
        Bundle args = new Bundle();
        languageFragment.setArguments(args);
        return languageFragment;
    }

    /**
     * Resets every flag so the click handler can then set exactly one.
     */
    private void clearSelection() {
        for (LanguageOption option : options) {
            option.setSelected(false);
        }
    }

    private void selectSavedLanguage() {
        //get the name of the saved language
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // With nothing saved, the lookup falls back to the name "English"; if no option's name
        // matches, no option is checked.
        String saved_language = prefs.getString("key_language", "English");

        for (int i = 0; i < options.length; i++) {
            LanguageOption option = options[i];
            // Names are compared exactly; if two options share a name, both get checked and the
            // later index wins selectedPosition.
            if (option.getName().equals(saved_language)) {
                option.setSelected(true);
                selectedPosition = i;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = getResources().getStringArray(R.array.languages);
        // The arrays pair by index, so names[i] gets locale language_short[i]; language_short must
        // be at least as long as names or the loop throws.
        String[] language_short = getResources().getStringArray(R.array.language_short);
        int length = names.length;
        options = new LanguageOption[length];

        for (int i = 0; i < length; i++) {
            options[i] = new LanguageOption(names[i], language_short[i], false);
        }
        this.selectSavedLanguage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.language_fragment, container, false);
        listView = view.findViewById(R.id.language_List);
        submitButton = view.findViewById(R.id.submit_language);
        //create the adapter and set it
        adapter = new LanguageAdapter(getContext(), options);
        listView.setAdapter(adapter);

        //on languageSelected
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing first keeps a single checked option, and notifyDataSetChanged redraws
                // the rows because the adapter reads this same array.
                LanguageFragment.this.clearSelection();
                LanguageFragment.this.selectedPosition = position;
                LanguageFragment.this.options[position].setSelected(true);
                adapter.notifyDataSetChanged();
            }
        });

        //on submit button click
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses whatever selectedPosition holds, so submitting without a click saves the
                // preselected entry.
                LanguageOption option = LanguageFragment.this.options[LanguageFragment.this.selectedPosition];
                //save the locale language
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LanguageFragment.this.getContext());
                // Both keys go through one editor and one apply(), so they are written together;
                // LanguageActivity reads them on later launches to skip the picker and to report
                // the locale.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("key_language", option.getName());
                editor.putString("lang_locale", option.getLocale()).apply();
                MoveUtils.setLocale(option.getLocale(), LanguageFragment.this.getContext());
                Intent intent = new Intent(getActivity(), MainActivity.class);
                LanguageFragment.this.startActivity(intent);
                // Finishing the host activity takes the picker off the back stack, so going back
                // from MainActivity does not return to it.
                getActivity().finish();
            }
        });
        return view;
    }
}
