/*
 * Tests the save-game screen. Headers and move text passed in the intent fill a form, and the ECO
 * field is filled in asynchronously. Pressing save then either appends the game to the PGN file or
 * replaces the game the screen was opened for. When there is no usable file, the screen goes
 * through the file browser first. Each test checks the file's exact text and the result intent
 * afterwards, reusing GamesBrowserActivityTest's PGN text and file helpers. A board game is placed
 * in the static PgnNotation.currentGame before each test and cleared afterwards.
 */
package com.dorvinex.common.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import app.board.PgnNotation;
import chess.app.common.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.HashMap;

import static com.dorvinex.common.ui.GamesBrowserActivityTest.PGN;
import static com.dorvinex.common.ui.GamesBrowserActivityTest.read;
import static com.dorvinex.common.ui.GamesBrowserActivityTest.waitFor;
import static com.dorvinex.common.ui.GamesBrowserActivityTest.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveGameActivityTest {

    /**
     * Splitting on a blank line followed by "[Event" gives the three games without separators,
     * except the last, which keeps its trailing blank line.
     */
    private static final String[] GAMES = PGN.split("\\n\\n(?=\\[Event)");

    @Before
    public void theBoardsGame() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The board's game is a static field, so it is set before each activity starts. It is then
        // moved to its last move.
        PgnNotation.currentGame = PgnNotation.parsePgn("1. e4 e5 2. Nf3 Nc6 3. Bb5 *");
        PgnNotation.currentGame.goToEnd();
    }

    @After
    public void noBoardGame() {
        // Cleared so the static game does not carry over into other test classes run in the same
        // process.
        PgnNotation.currentGame = null;
    }

    /**
     * Round is "?", which the form shows as an empty field and the saved text writes back as "?".
     */
    private static HashMap<String, String> headers(String white, String black, String result) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Event", "Club");
        headers.put("Site", "Oslo");
        headers.put("Date", "2021.05.06");
        headers.put("Round", "?");
        headers.put("White", white);
        headers.put("Black", black);
        headers.put("Result", result);
        return headers;
    }

    /**
     * Builds the exact text expected for one saved game. ECO follows Result, and a Source tag
     * holds the application's label. The moves are followed by the result and a blank line.
     */
    private static String saved(String white, String black, String result, String eco, String moves) {
        return "[Event \"Club\"]\n[Site \"Oslo\"]\n[Date \"2021.05.06\"]\n[Round \"?\"]\n[White \"" + white
                + "\"]\n[Black \"" + black + "\"]\n[Result \"" + result + "\"]\n[ECO \"" + eco
                + "\"]\n[Source \"" + RuntimeEnvironment.getApplication().getString(
                RuntimeEnvironment.getApplication().getApplicationInfo().labelRes)
                + "\"]\n\n" + moves + " " + result + "\n\n";
    }

    @Test
    public void appendsTheGameWithTheFormsHeadersAndTheFoundEco() throws Exception {
        File pgn = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mine.pgn"), PGN);
        Intent intent = new Intent().putExtra("KEY_FILE_PATH", pgn.getPath())
                .putExtra("pgn_headers", headers("Tal", "?", "*"))
                .putExtra("pgn_notation", "1. e4 e5 2. Nf3 Nc6 3. Bb5");
        SaveGameActivity activity = Robolectric.buildActivity(SaveGameActivity.class, intent).setup().get();
        EditText eco = activity.findViewById(R.id.save_eco);
        // The ECO field is filled in after setup, so the test waits until it holds text.
        waitFor(() -> eco.getText().length() > 0);
        assertEquals("C60", eco.getText().toString());
        assertEquals("Tal", ((EditText) activity.findViewById(R.id.save_white)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.save_round)).getText().toString());

        ((EditText) activity.findViewById(R.id.save_black)).setText("Botvinnik");
        ((Spinner) activity.findViewById(R.id.save_result)).setSelection(2);
        // Spinner position 2 is the draw result, as the expected saved text shows.
        activity.findViewById(R.id.btnSaveReplace).performClick();

        // The new game goes after the file's existing text, which stays unchanged.
        assertEquals(PGN + saved("Tal", "Botvinnik", "1/2-1/2", "C60", "1. e4 e5 2. Nf3 Nc6 3. Bb5"), read(pgn));
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("status", false));
        assertEquals(34, result.getIntExtra("KEY_CURRENT_GAME_START_LINE", -1));
        // The mark is the offset at which the appended game starts, which is the old file's length
        // (the text is all ASCII, so characters and bytes agree).
        assertEquals(PGN.length(), result.getLongExtra("KEY_CURRENT_GAME_MARK", -1));
    }

    @Test
    public void aQuoteInANameIsReadBackAsTyped() throws Exception {
        File pgn = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mine.pgn"), PGN);
        Intent intent = new Intent().putExtra("KEY_FILE_PATH", pgn.getPath())
                .putExtra("pgn_headers", headers("Tal \"Misha\"", "Botvinnik", "1-0"))
                .putExtra("pgn_notation", "1. e4 e5 2. Nf3 Nc6 3. Bb5");
        SaveGameActivity activity = Robolectric.buildActivity(SaveGameActivity.class, intent).setup().get();
        waitFor(() -> ((EditText) activity.findViewById(R.id.save_eco)).getText().length() > 0);
        activity.findViewById(R.id.btnSaveReplace).performClick();

        // The quotes must be escaped when written and undone when read, so parsing only the
        // appended part gives back the name exactly as typed.
        assertEquals("Tal \"Misha\"", PgnNotation.parsePgn(read(pgn).substring(PGN.length())).getWhite());
    }

    @Test
    public void replacesTheGameItCameFrom() throws Exception {
        File pgn = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mine.pgn"), PGN);
        HashMap<String, String> headers = headers("Anand", "Kramnik", "1/2-1/2");
        headers.put("ECO", "D30");
        // Game index 1 is the second game. Its start line is 12 and its mark is the character
        // offset where it begins, so the save can find the text to replace.
        Intent intent = new Intent().putExtra("KEY_FILE_PATH", pgn.getPath())
                .putExtra("KEY_CURRENT_GAME_NO", 1)
                .putExtra("KEY_CURRENT_GAME_START_LINE", 12)
                .putExtra("KEY_CURRENT_GAME_MARK", (long) PGN.indexOf(GAMES[1]))
                .putExtra("pgn_headers", headers)
                .putExtra("pgn_notation", "1. d4 d5 2. c4 e6 3. Nc3");
        SaveGameActivity activity = Robolectric.buildActivity(SaveGameActivity.class, intent).setup().get();
        // The result spinner is preselected from the Result header; position 2 is the draw.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.save_result)).getSelectedItemPosition());
        // The test does not wait for the ECO field, because the ECO header is already given.
        activity.findViewById(R.id.btnSaveReplace).performClick();

        // The second game is replaced in place by the new text, and the third game follows
        // unchanged.
        assertEquals(GAMES[0] + "\n\n" + saved("Anand", "Kramnik", "1/2-1/2", "D30", "1. d4 d5 2. c4 e6 3. Nc3")
                + GAMES[2], read(pgn));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("status", false));
    }

    @Test
    public void aMissingFileOpensTheFileBrowserAndThePickedFileIsSavedTo() throws Exception {
        File chosen = new File(RuntimeEnvironment.getApplication().getFilesDir(), "new.pgn");
        // A path that cannot exist, so the activity has to ask for a file.
        Intent intent = new Intent().putExtra("KEY_FILE_PATH", "/nowhere/lost.pgn")
                .putExtra("pgn_headers", headers("Tal", "Botvinnik", "1-0"))
                .putExtra("pgn_notation", "1. e4 e5 2. Nf3 Nc6 3. Bb5");
        SaveGameActivity activity = Robolectric.buildActivity(SaveGameActivity.class, intent).setup().get();
        // The file browser is started during setup, before any button is pressed.
        ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileBrowserActivity.class.getName(), browser.intent.getComponent().getClassName());
        assertEquals(1, browser.requestCode);
        // Only PGN files are offered here, unlike the games browser, which also offers EPD.
        assertEquals(".*\\.pgn", browser.intent.getStringExtra("file_type"));

        shadowOf(activity).receiveResult(browser.intent, Activity.RESULT_OK,
                new Intent().putExtra("KEY_FILE_PATH", chosen.getPath()));
        // The title switches to the chosen file's name.
        assertEquals(activity.getString(R.string.save_to, "new.pgn"), activity.getTitle().toString());
        waitFor(() -> ((EditText) activity.findViewById(R.id.save_eco)).getText().length() > 0);
        activity.findViewById(R.id.btnSaveReplace).performClick();
        // The chosen file did not exist before, so after the save it holds only this game.
        assertEquals(saved("Tal", "Botvinnik", "1-0", "C60", "1. e4 e5 2. Nf3 Nc6 3. Bb5"), read(chosen));
    }

    @Test
    public void withoutAFileACancelledBrowserClosesTheScreen() {
        // No KEY_FILE_PATH is given, so there is nothing to save to until a file is chosen.
        Intent intent = new Intent().putExtra("pgn_headers", headers("Tal", "Botvinnik", "1-0"))
                .putExtra("pgn_notation", "1. e4");
        SaveGameActivity activity = Robolectric.buildActivity(SaveGameActivity.class, intent).setup().get();
        activity.findViewById(R.id.btnChoose).performClick();
        ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(browser.intent, Activity.RESULT_CANCELED, null);
        // Cancelling the browser when no file is set closes the screen.
        assertTrue(activity.isFinishing());
    }
}
