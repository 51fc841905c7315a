/*
 * Checks RecentFiles.saveRecentFile against the default shared preferences. The list is kept as a
 * comma-joined string under recent_files, oldest first, with at most three entries and no
 * duplicates.
 */
package com.dorvinex.common.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RecentFilesTest {

    @Test
    public void keepsTheLastThreeFilesOpenedOnce() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        RecentFiles.saveRecentFile("/a.pgn", prefs);
        RecentFiles.saveRecentFile("/b.pgn", prefs);
        // Saving /a.pgn again adds no second entry, and it keeps its first place instead of moving
        // to the end.
        RecentFiles.saveRecentFile("/a.pgn", prefs);
        RecentFiles.saveRecentFile("/c.pgn", prefs);
        assertEquals("/a.pgn,/b.pgn,/c.pgn", prefs.getString("recent_files", null));
        // A fourth distinct file pushes out the oldest one, /a.pgn.
        RecentFiles.saveRecentFile("/d.pgn", prefs);
        assertEquals("/b.pgn,/c.pgn,/d.pgn", prefs.getString("recent_files", null));
    }
}
