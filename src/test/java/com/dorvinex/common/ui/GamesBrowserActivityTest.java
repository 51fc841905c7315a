/*
 * Robolectric tests for GamesBrowserActivity that write PGN text into the app's files directory
 * and open the activity on it through the KEY_FILE_PATH extra. Games are read in the background
 * and shown later, so each test polls with waitFor, which keeps draining the main looper, before
 * it checks RecyclerView rows, preference values or the file on disk. PgnController.streamCounter
 * is static and outlives any one activity; the tests treat it as the number of games read so far.
 * The tests cover choosing a game, switching files, a missing file, a pause mid-load, search and
 * position filters, deleting games, the file browser, an HTTP download, restoring the last file
 * and search, and loading more games on scroll.
 */
package com.dorvinex.common.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;

import androidx.recyclerview.widget.RecyclerView;

import app.board.PgnController;
import app.chess.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GamesBrowserActivityTest {

    /**
     * Three games. Games 1 and 3 both start 1. e4 e5 2. Nf3 Nc6, which the position filter relies
     * on. Each game is followed by a blank line, which the split on "\n\n(?=\[Event)" uses to cut
     * the text into the three games.
     */
    static final String PGN =
            "[Event \"Club\"]\n[Site \"Oslo\"]\n[Date \"2020.01.02\"]\n[Round \"1\"]\n"
            + "[White \"Carlsen\"]\n[Black \"Anand\"]\n[Result \"1-0\"]\n[ECO \"C60\"]\n\n"
            + "1. e4 e5 2. Nf3 Nc6 3. Bb5 1-0\n\n"
            + "[Event \"Club\"]\n[Site \"Oslo\"]\n[Date \"2020.01.03\"]\n[Round \"2\"]\n"
            + "[White \"Anand\"]\n[Black \"Kramnik\"]\n[Result \"1/2-1/2\"]\n[ECO \"D30\"]\n\n"
            + "1. d4 d5 2. c4 e6 1/2-1/2\n\n"
            + "[Event \"Club\"]\n[Site \"Oslo\"]\n[Date \"2020.01.04\"]\n[Round \"3\"]\n"
            + "[White \"Kramnik\"]\n[Black \"Carlsen\"]\n[Result \"0-1\"]\n[ECO \"C50\"]\n\n"
            + "1. e4 e5 2. Nf3 Nc6 3. Bc4 0-1\n\n";

    /**
     * Fails with "timed out" after 10 seconds instead of hanging. Each pass runs the work posted
     * to the main looper, such as results handed back from background loading, then sleeps 5 ms so
     * background threads can progress. The last idle runs anything posted just as the condition
     * turned true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * mkdirs lets paths such as "more/other.pgn" work, and FileWriter replaces any earlier
     * contents, so tests that reuse "club.pgn" always start from the full text.
     */
    static File writeFile(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    @Before
    public void grantStorage() {
        // Granted on the shadow application before every test, so any check of this permission
        // during the test passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private GamesBrowserActivity open(Intent intent) throws Exception {
        // Three is the number of games in PGN.
        return open(intent, 3);
    }

    /**
     * setup() runs the activity through create, start and resume. The wait needs both the game
     * count and the hidden progress bar before rows are checked. Because streamCounter is static,
     * a second open in the same test must expect a count that differs from the one left by the
     * first open, or the wait could pass on the old value.
     */
    private GamesBrowserActivity open(Intent intent, int games) throws Exception {
        GamesBrowserActivity activity = Robolectric.buildActivity(GamesBrowserActivity.class, intent).setup().get();
        waitFor(() -> PgnController.streamCounter == games && activity.progressBar.getVisibility() != android.view.View.VISIBLE);
        return activity;
    }

    /** The row's texts (title, details) as one line, whichever of the two it puts the result in. */
    static String row(RecyclerView list, int position) {
        // getChildAt counts views on screen, so position matches the adapter position only while
        // the list is scrolled to the top.
        android.view.View row = list.getChildAt(position);
        String text = ((TextView) row.findViewById(R.id.tvGameInfo)).getText() + " "
                + ((TextView) row.findViewById(R.id.tvGameInfo2)).getText();
        // Collapsing whitespace removes line breaks and padding between the two TextViews. For
        // example, "2. Anand - Kramnik 1/2-1/2" and "D30, (2) 2020.01.03, Oslo" join into the
        // single line checked below.
        return text.replaceAll("\\s+", " ").trim();
    }

    @Test
    public void listsTheGamesOfTheFileAndReturnsTheChosenOne() throws Exception {
        File pgn = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "club.pgn"), PGN);
        GamesBrowserActivity activity = open(new Intent().putExtra("KEY_FILE_PATH", pgn.getPath()));
        RecyclerView list = activity.findViewById(R.id.mcaListGames);
        assertEquals(3, list.getAdapter().getItemCount());
        // Game number, players and result, then ECO code, round in parentheses, date and site.
        assertEquals("2. Anand - Kramnik 1/2-1/2 D30, (2) 2020.01.03, Oslo", row(list, 1));

        list.getChildAt(2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The third row is game 3 on screen but comes back as 2, so game_no is counted from zero.
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("game_no", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openingAnotherFileListsItsGamesAndAMissingOneListsNone() throws Exception {
        File club = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "club.pgn"), PGN);
        open(new Intent().putExtra("KEY_FILE_PATH", club.getPath())).finish();
        // games[0] and games[1] lose their trailing blank line to the split, while games[2] keeps
        // the file's final "\n\n".
        String[] games = PGN.split("\n\n(?=\\[Event)");
        // games[2] already ends in a blank line, so here the two games are parted by several blank
        // lines.
        File blitz = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "blitz.pgn"),
                games[2] + "\n\n" + games[1] + "\n\n");

        // Two games, unlike the three left in streamCounter by club.pgn, so the wait sees this
        // file's load.
        GamesBrowserActivity activity = open(new Intent().putExtra("KEY_FILE_PATH", blitz.getPath()), 2);
        RecyclerView list = activity.findViewById(R.id.mcaListGames);
        assertEquals(2, list.getAdapter().getItemCount());
        // Numbering follows the position in this file, so the game that was 3 in club.pgn is now
        // 1.
        assertTrue(row(list, 0), row(list, 0).startsWith("1. Kramnik - Carlsen"));

        String missing = new File(blitz.getParent(), "gone.pgn").getPath();
        // No game is ever read from a missing file, so only the progress bar going away shows that
        // the open has ended.
        GamesBrowserActivity none = Robolectric.buildActivity(GamesBrowserActivity.class,
                new Intent().putExtra("KEY_FILE_PATH", missing)).setup().get();
        waitFor(() -> none.progressBar.getVisibility() != android.view.View.VISIBLE);
        assertEquals(0, none.adapter.getItemCount());
    }

    @Test
    public void aPauseWhileTheFileOpensStillListsItsGames() throws Exception {
        File pgn = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "paused.pgn"), PGN);
        List<Runnable> opening = new ArrayList<>();
        // Captures the AsyncTask that opens the file instead of running it. The reset to null
        // below lets later tasks run on the normal executor.
        ShadowPausedAsyncTask.overrideExecutor(opening::add);
        ActivityController<GamesBrowserActivity> controller = Robolectric.buildActivity(GamesBrowserActivity.class,
                new Intent().putExtra("KEY_FILE_PATH", pgn.getPath())).setup();
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.pause();  // the screen goes off before the file is open
        // The open now finishes while the activity is paused, and its result must still reach the
        // list once the activity resumes.
        opening.forEach(Runnable::run);
        controller.resume();
        waitFor(() -> PgnController.streamCounter == 3
                && controller.get().progressBar.getVisibility() != android.view.View.VISIBLE);
        assertEquals(3, controller.get().adapter.getItemCount());
    }

    @Test
    public void filtersByTypedWordsAndByTheBoardPosition() throws Exception {
        File pgn = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "club.pgn"), PGN);
        GamesBrowserActivity activity = open(new Intent().putExtra("KEY_FILE_PATH", pgn.getPath())
                .putExtra("fen", "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3"));
        RecyclerView list = activity.findViewById(R.id.mcaListGames);
        EditText search = activity.findViewById(R.id.searchBox);

        // Both words must match. Game 1 has Carlsen but ends 1-0, so only game 3 is left.
        search.setText("carlsen 0-1");
        // Also waiting for searching to clear makes the count the finished result, not a state
        // seen while the filter still runs.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && !activity.adapter.searching);
        assertTrue(row(list, 0), row(list, 0).startsWith("3. Kramnik - Carlsen 0-1"));

        search.setText("kasparov");
        waitFor(() -> list.getAdapter().getItemCount() == 0 && !activity.adapter.searching);

        search.setText("");
        // The FEN extra is the position after 1. e4 e5 2. Nf3 Nc6. Turning the board filter on
        // keeps games 1 and 3 and drops game 2, which opens 1. d4.
        activity.findViewById(R.id.boardView).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2 && !activity.adapter.searching);
        assertTrue(row(list, 0).startsWith("1. Carlsen - Anand"));
        assertTrue(row(list, 1).startsWith("3. Kramnik - Carlsen"));

        // A second click turns the position filter off again, bringing back all three games.
        activity.findViewById(R.id.boardView).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    private static void deleteRow(GamesBrowserActivity activity, RecyclerView list, int position) {
        // The long click must be handled and must open the contextual action mode that
        // activity.actionMode holds. Its delete item is then invoked directly.
        assertTrue(list.getChildAt(position).performLongClick());
        ActionMode mode = (ActionMode) activity.actionMode;
        ((MenuBuilder) mode.getMenu()).performIdentifierAction(R.id.menu_context_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletesAGameFromTheFile() throws Exception {
        File pgn = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "club.pgn"), PGN);
        GamesBrowserActivity activity = open(new Intent().putExtra("KEY_FILE_PATH", pgn.getPath()));
        RecyclerView list = activity.findViewById(R.id.mcaListGames);
        String[] games = PGN.split("\n\n(?=\\[Event)");

        deleteRow(activity, list, 1);
        // The middle game is cut out of the file. Game 1 and game 3 stay parted by a single blank
        // line, and the row below moves up into its place.
        assertEquals(games[0] + "\n\n" + games[2], read(pgn));
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(row(list, 1).contains("Kramnik - Carlsen"));

        // the next game's line and offset were shifted, so deleting it (the last one) finds its end
        deleteRow(activity, list, 1);
        // Only game 1 is left, still followed by the blank line that used to part it from the next
        // game.
        assertEquals(games[0] + "\n\n", read(pgn));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    static String read(File file) throws Exception {
        // Reading the raw bytes keeps trailing newlines, so comparisons with the expected text are
        // exact.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void opensAnotherFileThroughTheFileBrowser() throws Exception {
        File pgn = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "club.pgn"), PGN);
        File other = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "more/other.pgn"),
                PGN.split("\n\n(?=\\[Event)")[1] + "\n\n");
        GamesBrowserActivity activity = open(new Intent().putExtra("KEY_FILE_PATH", pgn.getPath()));

        shadowOf(activity).clickMenuItem(R.id.open_pgn);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileBrowserActivity.class.getName(), started.intent.getComponent().getClassName());
        // The browser is started for result with request code 1. It starts in the current file's
        // folder and filters by comma-separated name patterns for .pgn and .epd files.
        assertEquals(1, started.requestCode);
        assertEquals(pgn.getParent(), started.intent.getStringExtra("LAST_FILE_PATH"));
        assertEquals(".*\\.pgn,.*\\.epd", started.intent.getStringExtra("file_type"));

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("KEY_FILE_PATH", other.getPath()));
        RecyclerView list = activity.findViewById(R.id.mcaListGames);
        waitFor(() -> PgnController.streamCounter == 1 && list.getChildCount() == 1);
        assertTrue(row(list, 0).startsWith("1. Anand - Kramnik"));
        // Choosing a file also stores its path as last_pgn_path for the next visit.
        assertEquals(other.getPath(), PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("last_pgn_path", null));
    }

    @Test
    public void downloadsAnHttpPgnAndOpensIt() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the URL. A backlog of 0
        // uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/web.pgn", exchange -> {
            byte[] body = PGN.getBytes("UTF-8");
            // The declared length matches the body, so the client gets all of PGN and then the end
            // of the response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/web.pgn";
            GamesBrowserActivity activity = open(new Intent().putExtra("KEY_FILE_PATH", url));
            File saved = new File(Environment.getExternalStorageDirectory(), "web.pgn");
            // The test accepts the download in either the external storage root or its Download
            // folder.
            if (!saved.exists()) {
                saved = new File(Environment.getExternalStorageDirectory(), "Download/web.pgn");
            }
            // The saved copy must match the served text byte for byte before the list is checked.
            assertEquals(PGN, read(saved));
            assertEquals(3, ((RecyclerView) activity.findViewById(R.id.mcaListGames)).getChildCount());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port open.
            server.stop(0);
        }
    }

    @Test
    public void remembersTheFileAndTheSearchForTheNextVisit() throws Exception {
        File pgn = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "club.pgn"), PGN);
        ActivityController<GamesBrowserActivity> first = Robolectric.buildActivity(GamesBrowserActivity.class,
                new Intent().putExtra("KEY_FILE_PATH", pgn.getPath())).setup();
        waitFor(() -> PgnController.streamCounter == 3);
        ((EditText) first.get().findViewById(R.id.searchBox)).setText("kramnik");
        waitFor(() -> first.get().adapter.getItemCount() == 2 && !first.get().adapter.searching);
        // Taking the activity fully down stores the file's modification time and the scroll index
        // in preferences, as checked next.
        first.pause().stop().destroy();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(first.get());
        assertEquals(pgn.lastModified(), prefs.getLong("last_mod_time", 0));
        assertEquals(0, prefs.getInt("last_scroll_index", -1));

        // Built with no intent, so the file and the search text can only come from what the first
        // activity stored.
        GamesBrowserActivity again = Robolectric.buildActivity(GamesBrowserActivity.class).setup().get();
        RecyclerView list = again.findViewById(R.id.mcaListGames);
        waitFor(() -> list.getChildCount() == 2 && !again.adapter.searching);
        assertEquals("kramnik", ((EditText) again.findViewById(R.id.searchBox)).getText().toString());
        // Filtered rows keep their numbers from the file, so the first row shown is game 2.
        assertTrue(row(list, 0).startsWith("2. Anand - Kramnik"));
        assertTrue(row(list, 1).startsWith("3. Kramnik - Carlsen"));
    }

    @Test
    public void scrollingPastTheGamesReadSoFarLoadsMore() throws Exception {
        StringBuilder many = new StringBuilder();
        // Four copies of PGN make twelve games, matching the total_games stored below.
        for (int i = 0; i < 4; i++) {
            many.append(PGN);
        }
        File pgn = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "many.pgn"), many.toString());
        // the user opened the file browser while this file's load was under way, and reopens it
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_pgn_path", pgn.getPath()).putLong("last_mod_time", pgn.lastModified())
                .putInt("total_games", 12).commit();
        GamesBrowserActivity.pgnController = new PgnController();
        GamesBrowserActivity.pgnController.reset();  // in a new process, with no file open yet
        GamesBrowserActivity.pgnController.interrupted = true;
        GamesBrowserActivity activity = Robolectric.buildActivity(GamesBrowserActivity.class,
                new Intent().putExtra("KEY_FILE_PATH", pgn.getPath())).setup().get();
        // totalGames reaches 12 while streamCounter stays 0, so the total is known before any game
        // is read.
        waitFor(() -> GamesBrowserActivity.pgnController.totalGames == 12
                && activity.progressBar.getVisibility() != android.view.View.VISIBLE);
        assertEquals(0, PgnController.streamCounter);
        // ... and comes back from it without a file
        shadowOf(activity).clickMenuItem(R.id.open_pgn);
        // A cancelled browser returns no intent and must leave the current file open.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        RecyclerView list = activity.findViewById(R.id.mcaListGames);
        // Scrolling to index 11, the last of twelve, must read the rest of the file until every
        // game is in PgnController.games.
        list.scrollToPosition(11);
        waitFor(() -> PgnController.streamCounter == 12);
        assertEquals(12, PgnController.games.size());
    }
}
