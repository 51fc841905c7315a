/*
 * Turns the Bundle from a tap on the notation into the tapped word's start offset.
 */
package com.dorvinex.common.ui.notation;

import android.os.Bundle;

/**
 * Reads the result of a tap on the notation text.
 */
public class NotationHelper {

    /**
     * @param res the "word" and its "start" offset in the notation text, or null when no word was
     *            hit
     * @return the start offset of the tapped word, or -1 for null
     */
    public static int getIndex(Bundle res) {
        if (res == null) {
            return -1;
        }
        // A Bundle without a "start" key also gives -1, so callers get a single not-found value.
        return res.getInt("start", -1);
    }
}
