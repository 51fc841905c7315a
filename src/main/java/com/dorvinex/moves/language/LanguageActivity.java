/*
 * Shows the language picker, or skips it once a language is saved. If "key_language" is set and
 * the "f_s" extra is not true, it opens MainActivity, finishes itself and reports the saved
 * "lang_locale" to Firebase Analytics as the "lang" user property. Otherwise the picker fragment
 * collects the choice and writes those same two preferences.
 */
package com.dorvinex.moves.language;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorvinex.moves.R;
import com.dorvinex.moves.ui.MainActivity;

public class LanguageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        setTitle(getString(R.string.select_language));
        Intent intent = getIntent();
        // A true "f_s" extra shows the picker even when a language is already saved; without the
        // extra it reads as false.
        boolean forceShow = intent.getBooleanExtra("f_s", false);
        //check if language is already chosen
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lang = prefs.getString("key_language", null);
        if (lang != null && !forceShow) {
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            startActivity(mainActivityIntent);
            finish();
            String lang_short = prefs.getString("lang_locale", null);
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
            analytics.setUserProperty("lang", lang_short);
        }

        // A null bundle means a first creation; after a recreation the fragment manager restores
        // the fragment itself, so replacing here again would swap in a fresh instance.
        if (null == savedInstanceState) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            LanguageFragment languageFragment = LanguageFragment.newInstance();
            transaction.replace(R.id.content_frame, languageFragment, "language");
            transaction.commit();

        }
    }
}
