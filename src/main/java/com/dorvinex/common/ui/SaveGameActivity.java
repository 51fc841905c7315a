/*
 * Lets the user edit a game's PGN tag values and write the game into a PGN file, either appending
 * it or replacing its existing lines. onCreate calls initViews, whose readIntent fills the header
 * views from the "pgn_headers" map and the file and game position extras. A missing file sends the
 * user to FileBrowserActivity, and the chosen file resets the position so that the next save
 * appends. On save, buildPgnText copies the view values back into the headers map and renders tag
 * pairs plus movetext. The click handler then writes the file, updates the start line and byte
 * mark, and returns them with a status to the caller. EcoLookupTask fills the ECO field in the
 * background when the headers lack it.
 */
package com.dorvinex.common.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.MainUtil;
import chess.app.common.R;
import app.board.PgnController;
import app.board.PgnNotation;
import chess.app.eco.Opening;
import com.dorvinex.common.util.EcoFinder;
import com.dorvinex.common.util.FileUtil;
import com.dorvinex.common.util.RecentFiles;
import chess.game.Game;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SaveGameActivity extends CommonActivity {

    protected static final String TAG = SaveGameActivity.class.getSimpleName();

    /** Seven tag roster as per pgn spec */
    public static final String[] ROSTER_TAG_NAMES = { "Event", "Site", "Date",
            "Round", "White", "Black", "Result" };

    /**
     * List view of the roster, giving both the fixed output order and contains() checks in
     * buildPgnText.
     */
    private static final List<String> rosterTagList = Arrays
            .asList(ROSTER_TAG_NAMES);

    private static final String[] OPTIONAL_TAG_NAMES = { "ECO", "WhiteElo",
            "BlackElo" };

    /**
     * Tags written right after the roster, and only when they have a real value.
     */
    private static final List<String> optionalTagList = Arrays
            .asList(OPTIONAL_TAG_NAMES);

    /**
     * Tag name to value map received from the caller; buildPgnText overwrites it with the edited
     * view values, and it is sent back in the result.
     */
    private HashMap<String, String> headers;
    /**
     * Movetext written after the tag section.
     */
    private String notation;

    /**
     * Index of the game being replaced within the file, or -1 when no game position is known.
     */
    int currentGameNo = -1;

    /**
     * Line in the file where the current game starts, counted from 1, as the append path's 1 +
     * line count shows.
     */
    private int currentStartLine = -1;

    /**
     * Byte offset of the current game in the file; -1 means the game is not yet in the file, which
     * isNewGame relies on.
     */
    private long currentGameMark = -1;

    /**
     * Layout whose children carry PGN tag names as view tags; buildPgnText and readIntent both
     * walk it.
     */
    private RelativeLayout gameHeader;

    private SharedPreferences prefs;

    private EditText whiteEdit;

    private EditText ecoEdit;

    private Spinner resultSpinner;

    private Button saveButton;

    private Button chooseButton;

    private String filePath;

    /**
     * Writes one PGN tag pair and its line break. For example, tag "Event" with value "Club match"
     * gives [Event "Club match"]. Backslashes and double quotes in the value are escaped with a
     * backslash.
     */
    private void appendTag(StringBuilder pgnBuilder, String tagName,
            String tagValue) {
        pgnBuilder.append('[');
        pgnBuilder.append(tagName);
        pgnBuilder.append(' ');
        pgnBuilder.append("\"");
        // The ternary has type String, so a null value reaches StringBuilder.append(String), which
        // writes the four characters null. A roster tag missing from headers is therefore written
        // with the value null.
        pgnBuilder.append(tagValue == null ? null : tagValue.replace("\\", "\\\\")
                .replace("\"", "\\\""));
        pgnBuilder.append("\"");
        pgnBuilder.append(']');
        pgnBuilder.append('\n');
    }

    private void applyBackTransition() {
        overridePendingTransition(R.anim.fade_in, R.anim.right_slide_out);
    }

    private void openFileBrowser() {
        Intent i = new Intent(SaveGameActivity.this, FileBrowserActivity.class);
        // The regular expression limits the browser to .pgn files. Request code 1 is what
        // onActivityResult matches on.
        i.putExtra("file_type", ".*\\.pgn");
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        String recentFiles = prefs.getString("recent_files", null);
        i.putExtra("recent_files", recentFiles);
        // darkTheme is inherited from CommonActivity, so the browser opens in the same theme.
        i.putExtra("extra_dark_theme", darkTheme);
        startActivityForResult(i, 1);
        overridePendingTransition(R.anim.right_slide_in, R.anim.fade_out);
    }

	/**
	 * Builds the pgn text from the header views and the notation
	 */
    private String buildPgnText() {
        // "*" is the PGN token for an unknown result and is used when no tagged spinner is found.
        String result = "*";
        for (int i = 0; i < gameHeader.getChildCount(); i++) {
            // EditText extends TextView, so the edit fields are caught here; untagged TextViews
            // such as labels have a null tag and are skipped.
            if (gameHeader.getChildAt(i) instanceof TextView) {
                TextView textView = (TextView) gameHeader.getChildAt(i);
                String tagValue = (String) textView.getTag();
                if (tagValue != null) {
                    String val = textView.getText().toString();
                    if (TextUtils.isEmpty(val)) {
                        // An empty field is stored as "?", so an empty White field is written as
                        // [White "?"] instead of being dropped.
                        val = "?";
                    }
                    headers.put(tagValue, val);
                }
            } else if (gameHeader.getChildAt(i) instanceof Spinner) {
                Spinner spinnerItem = (Spinner) gameHeader.getChildAt(i);
                String id = (String) spinnerItem.getTag();
                if (id != null) {
                    result = (String) spinnerItem.getSelectedItem();
                    // The spinner shows the one-half character, but PGN needs the ASCII draw
                    // token, so "½-½" is rewritten to "1/2-1/2" before it is stored and written.
                    if (result.equals("½-½")) {
                        result = "1/2-1/2";
                    }
                    headers.put((String) spinnerItem.getTag(), result);
                }
            }
        }
        // Source is filled with the app label only when the caller gave none or gave an empty
        // value, so an existing Source is kept.
        if (TextUtils.isEmpty(headers.get("Source"))) {
            String appLabel = getAppLabel(getApplicationContext());
            if (appLabel != null) {
                headers.put("Source", appLabel);
            }
        }
        StringBuilder pgnBuilder = new StringBuilder();
        // seven tag roster in standard order
        for (int i = 0; i < rosterTagList.size(); i++) {
            // All seven roster tags are written in order even when unset.
            appendTag(pgnBuilder, rosterTagList.get(i),
                    headers.get(rosterTagList.get(i)));
        }
        // optional tag order
        for (int i = 0; i < optionalTagList.size(); i++) {
            String tagValue = headers.get(optionalTagList.get(i));
            // An optional tag is skipped when it is empty or "?". For example, an untouched
            // WhiteElo field holds "?" after the view loop and is omitted.
            if ((!TextUtils.isEmpty(tagValue)) && (!"?".equals(tagValue))) {
                appendTag(pgnBuilder, optionalTagList.get(i), tagValue);
            }
        }
        // remaining tags in any order
        for (Iterator<String> iterator = headers.keySet().iterator(); iterator
                .hasNext();) {
            String key = iterator.next();
            String keyValue = headers.get(key);
            // Roster and optional tags were already written above. Other tags come out in HashMap
            // iteration order, and entries whose value is null or the text "null" are left out.
            if ((key != null) && (!(rosterTagList.contains(key)))
                    && (!(optionalTagList.contains(key))) && (keyValue != null)
                    && (!"null".equals(keyValue))) {
                appendTag(pgnBuilder, key, keyValue);
            }
        }
        // The blank line separates the tag section from the movetext. The result token ends the
        // movetext, and the final blank line separates this game from any game after it.
        pgnBuilder.append('\n');
        pgnBuilder.append(notation);
        pgnBuilder.append(' ');
        pgnBuilder.append(result);
        pgnBuilder.append('\n');
        pgnBuilder.append('\n');
        return pgnBuilder.toString();
    }

    /**
     * Counts lines as BufferedReader.readLine sees them: an empty string gives 0, "a\nb" and
     * "a\nb\n" give 2, and "a\nb\n\n" gives 3. A payload from buildPgnText such as one tag, blank,
     * movetext and the trailing blank line counts as 4. A read error is logged and the count so
     * far is returned.
     */
    protected static int countLines(String str) {
        BufferedReader reader = new BufferedReader(new StringReader(str));
        int lines = 0;
        try {
            while (reader.readLine() != null) {
                lines++;
            }
        } catch (IOException e) {
            Log.d(TAG, "IOException " + e.getMessage());
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
        return lines;
    }

    private void initViews() {
        // The views have to be found before readIntent runs, because readIntent sets the button
        // text, focus and spinner selection on them.
        whiteEdit = (EditText) findViewById(R.id.save_white);
        ecoEdit = (EditText) findViewById(R.id.save_eco);
        resultSpinner = (Spinner) findViewById(R.id.save_result);

        saveButton = (Button) findViewById(R.id.btnSaveReplace);
        // The listeners are attached before readIntent, which may open the file browser right
        // away.
        setupSaveListener();
        chooseButton = (Button) findViewById(R.id.btnChoose);
        setupChooseListener();
        readIntent();
    }

    private boolean isNewGame() {
        return currentGameMark == -1;
    }

    /**
     * 
     * @param val
     *            textview value
     * @return true if val is neither null nor '?'
     */
    private boolean hasValue(String val) {
        return (val != null) && (!("?".equals(val)));
    }

    private void readIntent() {
        Intent i = getIntent();
        String fileToReplace = "";
        if (i != null) {
            Log.d(TAG, "has filepath " + i.hasExtra("KEY_FILE_PATH"));
            if (i.hasExtra("KEY_FILE_PATH")) {
                // file to save into was passed in
                filePath = i.getStringExtra("KEY_FILE_PATH");
                Log.d(TAG, "mFilePathToSave " + filePath);
                // A path that is empty or names no existing file opens the browser instead. If the
                // user then backs out without choosing, onActivityResult finishes the activity.
                if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                    // Only the part after the last separator is used in the title, so
                    // "/sdcard/games.pgn" shows as "games.pgn".
                    fileToReplace = filePath.substring(filePath
                            .lastIndexOf(File.separator) + 1);
                    Log.d(TAG, "replace filename " + fileToReplace);
                    setTitleWithName(R.string.replace_in, fileToReplace);
                } else {
                    openFileBrowser();
                }
            }
            if (i.hasExtra("KEY_CURRENT_GAME_NO")) {
                currentGameNo = i.getIntExtra("KEY_CURRENT_GAME_NO", -1);
                currentStartLine = i.getIntExtra("KEY_CURRENT_GAME_START_LINE",
                        -1);
                currentGameMark = i.getLongExtra("KEY_CURRENT_GAME_MARK", -1);
                Log.d(TAG, "mCurrentGameNo " + currentGameNo + " fileName "
                        + fileToReplace + " mCurrentmark " + currentGameMark
                        + " startline " + currentStartLine);
                // The title was set to replace_in above and is switched to save_to here when the
                // mark says the game is not yet in a file. Focus goes to the White field because
                // it is the first thing to fill in.
                if (isNewGame()) {
                    Log.d(TAG, "is new game, show Save");
                    setTitleWithName(R.string.save_to, fileToReplace);
                    saveButton.setText(R.string.save);
                    whiteEdit.requestFocus();
                }
            }
            // The loop below calls headers.get, so the caller has to supply the pgn_headers extra.
            headers = (HashMap<String, String>) i.getSerializableExtra("pgn_headers");
            notation = i.getStringExtra("pgn_notation");
            gameHeader = (RelativeLayout) findViewById(R.id.gameHeader);
            for (int j = 0; j < gameHeader.getChildCount(); j++) {
                if (gameHeader.getChildAt(j) instanceof TextView) {
                    TextView textView = (TextView) gameHeader.getChildAt(j);
                    String tagValue = (String) textView.getTag();
                    String val = headers.get(tagValue);
                    // Only real values are shown; tags that are missing or "?" leave the field
                    // with its layout text, so buildPgnText turns them back into "?".
                    if (hasValue(val)) {
                        textView.setText(val);
                    }
                }
            }
            String result = headers.get("Result");
            Log.d(TAG, "result " + result);
            // Spinner positions are 0 for 1-0, 1 for 0-1 and 2 for a draw in either spelling. Any
            // other result picks position 3 only when a game number is known; otherwise the
            // spinner keeps its layout default.
            if ("1-0".equals(result)) {
                resultSpinner.setSelection(0);
            } else if ("0-1".equals(result)) {
                resultSpinner.setSelection(1);
            } else if ("1/2-1/2".equals(result)
                    || ("½-½".equals(result))) {
                resultSpinner.setSelection(2);
            } else if (currentGameNo != -1) {
                resultSpinner.setSelection(3);
            }
            String eco = headers.get("ECO");
            if (TextUtils.isEmpty(eco)) {
                // THREAD_POOL_EXECUTOR lets the lookup run in parallel instead of waiting behind
                // other AsyncTasks on the default serial executor.
                new EcoLookupTask(this).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        }
    }

    private void setupChooseListener() {
        chooseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openFileBrowser();
            }
        });
    }

    private void setTitleWithName(int resId, String chosenFile) {
        // Only on small screens, a name with no spaces and over 10 characters is cut. For example,
        // "openings_collection.pgn" becomes "openings_c...", while a name with a space is kept
        // whole.
        if (MainUtil.isSmallScreen(this) && chosenFile.indexOf(' ') == -1
                && chosenFile.length() > 10) {
            chosenFile = chosenFile.substring(0, 10) + "...";
        }
        String selectFile = getString(resId, chosenFile);
        setTitle(selectFile);
        Log.d(TAG, "setTitle " + selectFile);
    }

    private void setupSaveListener() {
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // buildPgnText also updates headers, which are returned to the caller below.
                String pgnPayload = buildPgnText();
                boolean success = false;
                boolean isNewGame = isNewGame();
                Log.d(TAG, "mFilepath " + filePath + " final pgnpayload "
                        + pgnPayload + " mCurrentGameMark " + currentGameMark
                        + " newgame " + isNewGame + " startline "
                        + currentStartLine);
                if (isNewGame) {
                    File f = new File(filePath);
                    long size = f.length();
                    int startLine = 1 + FileUtil.countLines(filePath);
                    success = FileUtil.appendPgn(filePath, pgnPayload);
                    Log.d(TAG, "appendPGN success " + success);
                    if (success) {
                        currentStartLine = startLine;
                        currentGameMark = size;
                        Log.d(TAG, "saved game, startline " + startLine
                                + " mark " + size);
                    }
                } else {
                    // Reuses the controller held by GamesBrowserActivity when there is one,
                    // otherwise creates a new one.
                    PgnController pc = GamesBrowserActivity.pgnController;
                    if (pc == null) {
                        pc = new PgnController();
                    }
                    int nextStartLine = -1;
                    // With no game number, nextStartLine stays -1 when it is passed to
                    // replacePgnLines.
                    if (currentGameNo != -1) {
                        nextStartLine = pc.getStartLine(currentGameNo + 1,
                                filePath, currentStartLine, currentGameMark);
                    }
                    Log.d(TAG, "replace pgn " + filePath + " startline "
                            + currentStartLine + " mark " + currentGameMark
                            + " nextgamestartline " + nextStartLine
                            + " mcurrentgameno " + currentGameNo);
                    long bytesChanged = FileUtil.replacePgnLines(pgnPayload,
                            currentStartLine, nextStartLine, filePath);
                    Log.d(TAG, "bytes changed " + bytesChanged);
                    // Long.MAX_VALUE from replacePgnLines is taken as failure, and any other value
                    // is the byte change.
                    success = bytesChanged != Long.MAX_VALUE;
                    if (success) {
                        int lineDelta = computeLineDelta(pgnPayload);
                        // When no following game is listed, computeLineDelta returns
                        // Integer.MAX_VALUE and the call to PgnController.updateGameMarks is
                        // skipped.
                        if (lineDelta != Integer.MAX_VALUE) {
                            PgnController.updateGameMarks(currentGameNo + 1,
                                    lineDelta, bytesChanged, false);
                        }
                    }
                }
                if (!success) {
                    // On failure the save state and payload are printed through
                    // MainUtil.printLine.
                    MainUtil.printLine("newgame=" + isNewGame
                            + "\nmfilepathtosave=" + filePath
                            + "\nmcurrentgamenum=" + currentGameNo
                            + "\nmCurrentGameStartLine=" + currentStartLine);
                    MainUtil.printLine(pgnPayload);
                }
                // return updated position in game list
                Intent i = new Intent();
                i.putExtra("status", success);
                i.putExtra("KEY_FILE_PATH", filePath);
                i.putExtra("KEY_CURRENT_GAME_NO", currentGameNo);
                i.putExtra("KEY_CURRENT_GAME_START_LINE", currentStartLine);
                i.putExtra("KEY_CURRENT_GAME_MARK", currentGameMark);
                i.putExtra("pgn_headers", headers);
                Log.d(TAG, "setResult gameNo " + currentGameNo + " startline "
                        + currentStartLine + " mark " + currentGameMark
                        + " success " + success);
                // RESULT_OK is returned even when saving failed, so the caller has to read the
                // "status" extra. The position extras let the caller find the game in the file
                // again.
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

    /**
     * Returns how many lines the replacement adds or removes compared with the game it replaces.
     * The old size is taken from the start line of the next game in PgnController.games. For
     * example, a current start of 50 and a next start of 62 give 12 old lines; a 14-line payload
     * gives a delta of +2. Integer.MAX_VALUE means there is no next game.
     */
    public int computeLineDelta(String pgnPayload) {
        int lineDelta = Integer.MAX_VALUE;
        if (currentGameNo + 1 < PgnController.games.size()) {
            // lines taken by the existing game
            int nextStartLine = PgnController.games.get(currentGameNo + 1).startLine;
            int existingPgnLines = nextStartLine - currentStartLine;
            // replacement pgn lines
            int newPgnLines = countLines(pgnPayload);
            // find delta
            lineDelta = newPgnLines - existingPgnLines;
            Log.d(TAG, "existingpgngamelines " + existingPgnLines
                    + " newpgnlines " + newPgnLines + " delta " + lineDelta
                    + " nextstartline was " + nextStartLine);
        }
        return lineDelta;
    }

    public String getAppLabel(Context context) {
        String appName = null;
        if (context != null) {
            // Reads the app's label resource. A null context gives null, and buildPgnText then
            // leaves Source unset.
            appName = context.getString(context.getApplicationInfo().labelRes);
        }
        return appName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String chosenFile = data.getStringExtra("KEY_FILE_PATH");
            Log.d(TAG, "chosen file " + chosenFile);
            // A newly chosen file has no known game position, so the marks are reset to -1; this
            // makes isNewGame true and the next save appends.
            currentGameNo = -1;
            currentStartLine = -1;
            currentGameMark = -1;
            String fileToReplace = chosenFile.substring(chosenFile
                    .lastIndexOf(File.separator) + 1);
            setTitleWithName(R.string.save_to, new File(fileToReplace)
                    .getPath());
            filePath = chosenFile;
            saveButton.setText(R.string.save);
            // prefs is set in onCreate after initViews, which is before any result can arrive
            // here.
            RecentFiles.saveRecentFile(chosenFile, prefs);
        } else if (TextUtils.isEmpty(filePath)) {
            // A cancelled browser with no file chosen yet leaves nowhere to save, so the activity
            // closes.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // overridePendingTransition only takes effect when called right after the finish that
        // super.onBackPressed performs.
        applyBackTransition();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews, since initViews uses findViewById.
        setContentView(R.layout.layout_save);
        initViews();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public static class EcoLookupTask extends
            AsyncTask<String, String, Opening> {

        /**
         * Used for its application context in the background and for ecoEdit on the UI thread.
         */
        private final SaveGameActivity activity;

        public EcoLookupTask(SaveGameActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Opening doInBackground(String... params) {
            Opening result = null;
            EcoFinder finder = EcoFinder.getInstance(activity
                    .getApplicationContext());
            if (finder != null) {
                // The opening is looked up from the static current game in PgnNotation, not from
                // the notation string passed in the intent. With no finder or no game, the result
                // is null.
                Game game = PgnNotation.currentGame;
                if (game != null) {
                    result = finder.findOpening(game);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Opening opening) {
            super.onPostExecute(opening);
            // onPostExecute runs on the UI thread. The field is left alone when nothing was found
            // or when the activity is finishing.
            if (opening != null && activity != null
                    && !activity.isFinishing()) {
                activity.ecoEdit.setText(opening.eco);
            }
        }
    }

}
