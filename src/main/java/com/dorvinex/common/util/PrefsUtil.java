/*
 * Thin wrappers over SharedPreferences.Editor; the three asynchronous names all end in
 * editor.apply, so they behave the same.
 */
package com.dorvinex.common.util;

import android.content.SharedPreferences;

/**
 * Writes preference edits. apply, applyEditor and save write asynchronously; commit writes at
 * once.
 */
public class PrefsUtil {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static void applyEditor(SharedPreferences.Editor editor) {
        apply(editor);
    }

    public static void save(SharedPreferences.Editor editor) {
        apply(editor);
    }

    public static boolean commit(SharedPreferences.Editor editor) {
        // Returns true when the new values were written to storage, and blocks the calling thread
        // until then.
        return editor.commit();
    }
}
