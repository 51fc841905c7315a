/*
 * Loads the games of a PGN file into a shared list for the games browser. openUserFile detects the
 * encoding, opens the shared reader and counts games, with grep first and a buffered count as
 * fallback. It then sets totalGames on the UI thread and blocks until that is done.
 * loadVisibleGames and searchGames then parse games one at a time and convert each to a PgnGame.
 * Each game is posted to GamesBrowserActivity.handler or, without a handler, inserted directly
 * into games. The reader, games, streamCounter and sortOrders are static, so every instance shares
 * them. reset and closeReader tear that state down before another file is opened.
 */
package app.board;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import chess.annotation.PgnReader;
import chess.annotation.PgnParseException;

import com.dorvinex.common.pgn.PgnGame;
import com.dorvinex.common.ui.GamesBrowserActivity;

import chess.game.Game;

import app.core.MainUtil;
import app.common.core.util.encoding.CharsetDetector;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PgnController {

    /**
     * Shared by all instances; set by openUserFile and nulled by closeReader, and searchGames
     * reads from it.
     */
    public static PgnReader reader;
    public int totalGames = 0;
    /**
     * The field is volatile, which covers reads and writes of the list reference; changes to the
     * list's contents are not covered by that.
     */
    public static volatile List<PgnGame> games = new ArrayList<PgnGame>();
    public static List<PgnGame> scannedGames = new ArrayList<PgnGame>();
    public Parcelable savedState;
    /**
     * Index at which the next parsed game is inserted; reset to 0 by openUserFile and reset, and
     * since it is static it keeps counting across searchGames calls.
     */
    public static int streamCounter = 0;
    /**
     * Checked once per parsed game in searchGames, so setting it stops the scan after the current
     * game; reset clears it.
     */
    public boolean interrupted;
    public String filePath;
    /**
     * Three slots, created lazily by getSortOrders; getSortOrdersRaw can still return null.
     */
    private static GameSnapshot[] sortOrders;
    private final PgnFileReader fileReader;

    static {
        Charset.forName("utf-8");
        Charset.forName("ISO-8859-1");
    }

    public PgnController() {
        System.out.println("creating new CommonPGNController");
        fileReader = new PgnFileReader();
    }

    /**
     * With a handler present the game is posted with what 3, arg1 as the index and obj as the
     * game, and the list itself is not touched here. Without one it is inserted at currentList
     * directly, which needs currentList to be no greater than the list size.
     */
    private void addGame(int currentList, PgnGame pgnGame) {
        Handler handler = GamesBrowserActivity.handler;
        if (handler != null) {
            Message message = Message.obtain(handler);
            message.obj = pgnGame;
            message.arg1 = currentList;
            message.what = 3;
            handler.sendMessage(message);
        } else {
            System.out.println("adding directly to list since handler is null, means probably there is no games list in front");
            games.add(currentList, pgnGame);
        }
    }

    /**
     * Any exception from the grep path falls back to the buffered count, but grep output that
     * cannot be parsed gives 0 without a fallback.
     */
    private int countGames(String file) {
        long start = System.currentTimeMillis();
        int count;
        try {
            count = (int) countGamesWithGrep(file);
            System.out.println("Total game count using grep " + count);
        } catch (Exception e) {
            count = countGamesBuffered(file);
        }
        System.out.println("time taken to count games, grep " + (System.currentTimeMillis() - start)
                + "ms, count is " + count);
        return count;
    }

    public static GameSnapshot[] getSortOrders() {
        if (sortOrders == null)
            sortOrders = new GameSnapshot[3];
        return sortOrders;
    }

    public static GameSnapshot[] getSortOrdersRaw() {
        return sortOrders;
    }

    /**
     * Sends empty message 4; without a handler nothing is sent.
     */
    private void notifyCountUpdated() {
        Handler gamesListHandler = GamesBrowserActivity.handler;
        if (gamesListHandler != null) {
            gamesListHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Sends empty message 2, which searchGames sends every 100 games and once more when a scan
     * ends.
     */
    private void notifyListRefresh() {
        Handler gamesListHandler = GamesBrowserActivity.handler;
        if (gamesListHandler != null) {
            gamesListHandler.sendEmptyMessage(2);
        }
    }

    public static void setSortOrders(GameSnapshot[] sortOrders) {
        PgnController.sortOrders = sortOrders;
    }

    // shifts marks, start lines and game numbers of the games from the given position on
    public static void updateGameMarks(int currentList, int linesRemoved, long markDiff, boolean renumberGames) {
        int startPos = currentList;
        List<PgnGame> pgngameslist = PgnController.games;
        if (pgngameslist != null && pgngameslist.size() > 0) {
            int sz = pgngameslist.size();
            if (sz == 1) {
                PgnGame game = pgngameslist.get(0);
                if (game != null) {
                    if (renumberGames)
                        game.gameNo = 0;
                    game.mark = 0;
                    game.startLine = 1;
                    System.out.println("new game object is " + game);
                    return;
                } else {
                    System.out.println("Could not update mark/startline num, game is null, pos 0");
                }
            }
            System.out.println("update file lines, games size " + pgngameslist.size() + " position " + startPos);
            for (int i = 0; i < pgngameslist.size(); i++) {
                if (i >= startPos) {
                    if (i < startPos) // not updating lines of previous games before current
                        continue;
                    PgnGame game = pgngameslist.get(i);
                    if (game != null) {
                        if (renumberGames)
                            game.gameNo = game.gameNo - 1;

                        game.mark = (game.mark + markDiff);
                        game.startLine = game.startLine + linesRemoved;

                        System.out.println("new mark " + game.mark + " startline " + game.startLine + " for game " + game.white + " - " + game.black + " pos " + i + " gameno " + game.gameNo);
                    } else {
                        System.out.println("Could not update mark/startline num, game is null, pos " + i);
                    }
                }
            }
        }
    }

    /**
     * lastVisibleGame is only passed through and logged; searchGames reads the rest of the stream
     * either way.
     */
    public void loadVisibleGames(int lastVisibleGame) {
        System.out.println("lastVisibleGame " + lastVisibleGame + " mtotalgames " + totalGames);
        if (totalGames > 0) {
            searchGames(lastVisibleGame);
        } else {
            System.out.println("not building game list, games 0");
        }
    }

    /**
     * The reader is copied to a local first, so the null check and close act on the same object.
     */
    public void closeReader() {
        PgnReader currentReader = reader;
        if (currentReader != null) {
            currentReader.close();
            reader = null;
        }
    }

    public int countGamesBuffered(String file) {
        int count = 0;
        try {
            // An IOException leaves the count at 0.
            count = MainUtil.countGames(file);
            System.out.println("Total game count using buffis " + count);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Counts the lines that contain a White tag, one per game, by running grep on the file. The
     * last line that parses as a number wins, and unparsable lines are logged and ignored. If grep
     * cannot be started, the exception reaches countGames, which falls back to the buffered count.
     */
    public long countGamesWithGrep(String filePath) throws Exception {
        long startTime = System.currentTimeMillis();
        String[] args = new String[]{"grep", "-c", "\\[White \"", filePath};
        System.out.println("count total games using grep, command " + Arrays.toString(args));
        Process proc = Runtime.getRuntime().exec(args);

        proc.waitFor();
        BufferedReader grepOutput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line = null;
        long count = 0;
        while ((line = grepOutput.readLine()) != null) {
            try {
                count = Long.parseLong(line);
            } catch (NumberFormatException nfe) {
                System.out.println("exception " + nfe.getMessage());
                nfe.printStackTrace();
            }
        }

        long time = System.currentTimeMillis() - startTime;
        System.out.println("time taken " + time + "ms, count " + count);
        return count;
    }

    // read from file if pgngameslist is not ready
    public int getStartLine(int whichgame, String selectedFile, int linenum, long gmark) {
        System.out.println("pgngames " + games + " filePath " + selectedFile);
        if (games != null)
            System.out.println("games size " + games.size());
        int startLine = -1;
        // A loaded entry supplies its stored start line, and a null entry leaves -1. An index past
        // the list makes the file reader rescan from linenum and gmark.
        if (games != null && whichgame < games.size()) {
            PgnGame cgame = games.get(whichgame);
            System.out.println("game list obj" + cgame);
            if (cgame != null)
                startLine = cgame.startLine;
        } else { // pgngameslist is not filled yet
            System.out.println("pgngames is empty or not completely scanned, read again from file");
            startLine = fileReader.findStartLine(whichgame, selectedFile, linenum, gmark);
            System.out.println("start line from file " + startLine);
        }
        return startLine;
    }

    public PgnReader openReader(String file) throws FileNotFoundException {
        return fileReader.createReader(file);
    }

    public void openUserFile(String userFile, int gameCountFromPrefs,
                             Activity context) throws FileNotFoundException {
        MainUtil.printLine("CPC oUF " + userFile + " gamecount " + gameCountFromPrefs);
        System.out.println("openUserFile update gamecount on UI thread, reader: " + reader + " mtotal games " + totalGames);
        filePath = userFile;

        // UTF-8 is set when detection fails, so createReader does not repeat detection for this
        // file.
        fileReader.encoding = CharsetDetector.detect(userFile);
        if (fileReader.encoding == null) {
            fileReader.encoding = "UTF-8";
        }
        reader = openReader(userFile);
        System.out.println("open user file, games from prefs "
                + gameCountFromPrefs);
        // -1 means there is no stored count, so the file is counted now, which can be slow on
        // large files.
        if (gameCountFromPrefs == -1)
            gameCountFromPrefs = countGames(userFile);

        final int count = gameCountFromPrefs;
        // The latch makes this method wait until totalGames has been written on the UI thread, so
        // the count notification below sees the new value.
        final CountDownLatch latch = new CountDownLatch(1);
        if (context != null) {
            System.out.println("update gamecount on UI thread");
            context.runOnUiThread(new Runnable() {
                public void run() {
                    System.out.println("runonui totalgames " + count);
                    totalGames = count;
                    latch.countDown();
                }
            });
        } else {
            System.out.println("activity is null");
            totalGames = gameCountFromPrefs;
            latch.countDown();
        }

        try {
            System.out.println("wait till runnable");
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("openuserfile, total games " + totalGames);
        streamCounter = 0;
        System.out.println("notify count, stream counter set to 0");
        notifyCountUpdated();
    }

    /**
     * Tag values not covered by plain getters (Annotator, WhiteElo, BlackElo) are read by name
     * with getTag; game number, start line and mark are copied so the game can be found in the
     * file again.
     */
    PgnGame convertGame(Game nextGame) {
        PgnGame g = new PgnGame(nextGame.getWhite(), nextGame.getBlack(),
                nextGame.getEvent(), nextGame.getSite(), nextGame.getDate(), nextGame.getResult(),
                nextGame.getRound(), nextGame.getEco(), nextGame.getTag("Annotator"),
                nextGame.gameNo, nextGame.startLine, nextGame.mark);
        g.extra = nextGame.getExtra();
        g.whiteElo = nextGame.getTag("WhiteElo");
        g.blackElo = nextGame.getTag("BlackElo");
        return g;
    }

    // clears the games list, resets the stream counter and closes the reader
    public void reset() {
        MainUtil.printLine("CPC reset");
        // The adapter is notified right after the list is cleared, so the browser does not keep
        // rows for games that are gone.
        Log.d("CPC", "reset:");
        streamCounter = 0;
        games.clear();
        GamesBrowserActivity browser = GamesBrowserActivity.getInstance();
        if (browser != null) {
            RecyclerView.Adapter adapter = browser.adapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        interrupted = false;
        // Clearing the encoding makes the next createReader detect it again for whatever file
        // comes next.
        fileReader.encoding = null;
        closeReader();
    }

    /**
     * Needs reader to have been opened by openUserFile. The loop ends on interrupted, on a null
     * game at the end of the stream, or on an exception. After an exception it stops without the
     * final refresh, and games added so far stay in the list.
     */
    public void searchGames(int lastVisibleGame) {
        System.out.println("searchgamesnew visiblegame " + lastVisibleGame
                + " streamcounter " + streamCounter);
        long mstart = System.currentTimeMillis();
        try {
            Game nextGame = null;
            int counter = 0;
            System.out.println("sStreamCounter " + streamCounter
                    + " lastvisible " + lastVisibleGame + ", size of pgngames "
                    + games.size() + " interrupt " + interrupted);

            while (true) {
                if (interrupted) {
                    System.out.println("interrupted, breaking");
                    break;
                }
                nextGame = reader.parseGame();
                if (nextGame == null) {
                    System.out.println("game is null, breaking");
                    break;
                }
                System.out.println("game " + nextGame.getWhite() + " - "
                        + nextGame.getBlack() + " startline " + nextGame.startLine
                        + " mark " + nextGame.mark);
                PgnGame updatedGame = convertGame(nextGame);
                addGame(streamCounter, updatedGame);
                counter++;
                streamCounter++;
                // refresh the list every 100 games
                if (streamCounter % 100 == 0) {
                    System.out.println("streamcounter " + streamCounter);
                    System.out.println((counter + 1) + " : " + nextGame.getWhite()
                            + " - " + nextGame.getBlack() + " streamctr "
                            + streamCounter + " linenum " + reader.getLineNumber()
                            + " gameno " + nextGame.gameNo);
                    notifyListRefresh();
                }
            }
            System.out.println("total games found by search " + counter);
            notifyListRefresh();
            long mend = System.currentTimeMillis();
            System.out.println("time taken to search games " + (mend - mstart) + " ms");
        } catch (IOException e) {
            System.out.println("IOException, " + e.getMessage());
            e.printStackTrace();
        } catch (PgnParseException e) {
            System.out.println("PGNSyntax Error, " + e.getMessage());
            e.printStackTrace();
        }
    }
}
