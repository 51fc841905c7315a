/*
 * Builds share text from gameInfo and title on two lines, adding a replay label and gameLink only
 * when gameLink is non-empty.
 */
package com.dorvinex.common.puzzles;

import app.core.R;
import android.content.Context;
import android.text.TextUtils;


public class PuzzleShareHelper {


    public static String buildShareText(Context context, PuzzleVO puzzle) {
        String shareText = puzzle.gameInfo + "\n" + puzzle.title;
        if (!TextUtils.isEmpty(puzzle.gameLink))
            shareText += ". " + context.getString(R.string.game_replay) + " " + puzzle.gameLink;
        return shareText;
    }
}
