/*
 * Shows the preference screen from R.xml.preferences in a framework PreferenceFragment placed over
 * the activity's content view. Two entries are wired in code: the accessibility category can be
 * removed, and the language entry opens LanguageActivity.
 */
package com.dorvinex.moves.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.dorvinex.common.ui.CommonActivity;
import com.dorvinex.moves.R;
import com.dorvinex.moves.language.LanguageActivity;

import accessibility.AccessibilityPrefs;

/**
 * Settings of the board and the app, opened from the home and board menus. The values are read
 * from the default shared preferences by the board screens when they resume.
 */
public class SettingsActivity extends CommonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on first creation; after a re-creation the framework fragment manager
        // restores the fragment, and adding another would stack two screens.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    /**
     * The class is static and public so the framework can re-create it without an enclosing
     * activity instance.
     */
    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The keys looked up below must exist in this XML, or findPreference returns null.
            addPreferencesFromResource(R.xml.preferences);

            // The accessibility settings are shown only while a screen reader is on.
            AccessibilityPrefs.hideCategoryIfUnavailable(getPreferenceScreen(),
                    (PreferenceCategory) findPreference("key_acc_category"), getActivity());

            // "f_s" makes LanguageActivity show the picker although a language is saved.
            findPreference("key_select_language").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), LanguageActivity.class);
                    intent.putExtra("f_s", true);
                    startActivity(intent);
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }
}
