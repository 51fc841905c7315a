/*
 * Covers LanguageActivity's two paths. When a language is already stored under key_language and
 * lang_locale in the default shared preferences, it forwards straight to MainActivity and
 * finishes. When none is stored, it shows the picker; choosing a row and submitting stores that
 * row's name and code and starts MainActivity. The saved pair of keys is what links a choice made
 * in the picker to the shortcut taken on later launches.
 */
package com.dorvinex.moves.language;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvinex.moves.R;
import com.dorvinex.moves.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void savedLanguageLandsOnTheHomeScreen() {
        // commit writes synchronously, so both keys are in place before setup runs the activity's
        // onCreate, which reads them.
        prefs.edit().putString("key_language", "English").putString("lang_locale", "en").commit();
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        Intent next = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Finishing matters: a finished LanguageActivity cannot be returned to with Back from the
        // home screen.
        assertTrue(language.isFinishing());

        // MainActivity is built from the exact intent LanguageActivity sent, so any extras it
        // carries reach the home screen as they would in a real launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView rules = main.findViewById(R.id.tvChessRules);
        Button squareOff = main.findViewById(R.id.playsqfbtn);
        assertEquals(main.getString(R.string.chess_rules), rules.getText().toString());
        assertEquals(main.getString(R.string.download_squareoff), squareOff.getText().toString());
    }

    @Test
    public void choosingALanguageSavesItAndOpensTheHomeScreen() {
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        // The list view exists only when no language was saved beforehand; its absence would mean
        // the activity forwarded instead.
        assertNotNull("no language saved: the picker stays", language.findViewById(R.id.language_List));
        ListView list = language.findViewById(R.id.language_List);
        String[] names = language.getResources().getStringArray(R.array.languages);
        // The two arrays are read in parallel: index i of languages names the language whose code
        // is at index i of language_short.
        String[] codes = language.getResources().getStringArray(R.array.language_short);
        // Row 1 is clicked with position 1 and id 1, which is why names[1] and codes[1] are the
        // values expected to be saved.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        language.findViewById(R.id.submit_language).performClick();

        assertEquals(names[1], prefs.getString("key_language", null));
        assertEquals(codes[1], prefs.getString("lang_locale", null));
        Intent next = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
