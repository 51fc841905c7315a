/*
 * Checks SyncContentProvider through a ContentResolver, as another app would use it. Preferences
 * and a saved game are set up directly, then read and changed only through the provider's
 * preference URI and its table URI. A third test checks that an unknown path is refused.
 */
package com.dorvinex.common.sync;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dorvinex.moves.pojo.GamesVO;
import com.dorvinex.moves.store.GameStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncContentProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Another app reads and writes the preferences and the games table through the registered provider. */
    @Test
    public void queryAndUpdatePreferencesAndTableRows() {
        // commit writes synchronously, so the values are in place before the provider reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_color", "14").putBoolean("key_coordinates", true).commit();
        GamesVO game = new GamesVO();
        game.gameId = "7";
        game.pgn = "1. e4 e5 *";
        game.level = 4;
        // saveGame must succeed, or the row queries below would find nothing.
        assertTrue(new GameStore().saveGame(app, game));
        ContentResolver resolver = app.getContentResolver();
        // The table is chosen by the path segment appended to dbUri.
        Uri table = Uri.withAppendedPath(SyncContentProvider.dbUri, "g");

        // Unknown keys are left out.
        try (Cursor prefs = resolver.query(SyncContentProvider.prefUri, null, null,
                new String[]{"key_color", "no_such_key"}, null)) {
            // The preference keys are passed as selection arguments, and only the key that exists
            // comes back as a row.
            assertEquals(1, prefs.getCount());
            prefs.moveToFirst();
            assertEquals("key_color", prefs.getString(0));
            // Each row holds the key, the Java class name of its value's type, and the value as a
            // string.
            assertEquals(String.class.getName(), prefs.getString(1));
            assertEquals("14", prefs.getString(2));
        }
        try (Cursor rows = resolver.query(table, new String[]{"pgn", "lv", "dirty"}, "id = ?", new String[]{"7"}, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("1. e4 e5 *", rows.getString(0));
            assertEquals(4, rows.getInt(1));
            // A game saved through GameStore is stored with dirty set to 1.
            assertEquals(1, rows.getInt(2));
        }

        ContentValues prefValues = new ContentValues();
        prefValues.put("key_coordinates", false);
        // Preference updates come from the ContentValues alone, with no selection given.
        resolver.update(SyncContentProvider.prefUri, prefValues, null, null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_coordinates", true));
        ContentValues clean = new ContentValues();
        clean.put("dirty", 0);
        // The row update applies the selection and reports the one row it matched.
        assertEquals(1, resolver.update(table, clean, "id = ?", new String[]{"7"}));
        try (Cursor rows = resolver.query(table, new String[]{"dirty"}, "id = ?", new String[]{"7"}, null)) {
            rows.moveToFirst();
            assertEquals(0, rows.getInt(0));
        }
    }

    /**
     * A path that is neither the preference URI nor a table URI makes the query throw
     * IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRejected() {
        app.getContentResolver().query(Uri.parse("content://" + SyncContentProvider.authority + "/other"),
                null, null, null, null);
    }
}
