/*
 * Opens PgnReaders with a detected or cached character set and finds where a given game ends.
 * findStartLine opens a separate reader and skips to the game's character mark and start line. It
 * then parses that game and one more, and returns the line number reached after the first.
 * PgnController shares one instance and sets its encoding before opening a file.
 */
package app.board;

import chess.annotation.PgnReader;
import chess.annotation.PgnParseException;

import chess.game.Game;

import app.common.core.util.encoding.CharsetDetector;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.nio.charset.Charset;

public class PgnFileReader {

    /**
     * Charset name cached between reads; null makes the next createReader run detection again.
     */
    protected String encoding;

    public static void skipToGameStart(long gameMark, int gameStartLine, PgnReader reader) throws IOException {
        // skip to mark
        LineNumberReader lineReader = reader.getLineReader();
        System.out.println("goto game start, line " + gameStartLine + " mark " + gameMark + " currline " + reader.getLineNumber());
        lineReader.skip(gameMark > 0 ? (gameMark - 1) : gameMark);
        // skip to game's start line
        System.out.println("line number after skipping " + reader.getLineNumber());
        while (true) {
            if (gameStartLine > reader.getLineNumber()) {
                String line = lineReader.readLine();
                if (line == null) {
                    break;
                }
                System.out.println("skipping line " + line);
            } else {
                break;
            }
        }
    }

    /**
     * Returns -1 when the reader cannot be made, when no game parses at the position, when no
     * further game follows it, or on any parse or I/O error.
     */
    public int findStartLine(int whichgame, String selectedFile, int gameStartLine, long m_offset) {
        PgnReader tPgnReader = null;
        int startLine = -1;
        try {
            tPgnReader = createReader(selectedFile);
            if (tPgnReader == null) {
                return startLine;
            }
            skipToGameStart(m_offset, gameStartLine, tPgnReader);
            System.out.println("line number after gotostart of current game " + tPgnReader.getLineNumber());
            Game game = tPgnReader.parseGame();
            if (game != null) {
                System.out.println("game " + game.getWhite() + " - "
                        + game.getBlack() + " startline " + startLine + " nextgamelinenum "
                        + tPgnReader.getLineNumber() + " lm " + game.getLastMove());
                startLine = tPgnReader.getLineNumber();
                System.out.println("line num " + startLine);
                // A second parse checks that another game follows; at the last game the result
                // falls back to -1.
                Game ngame = tPgnReader.parseGame();
                if (ngame == null) {
                    System.out.println("next game " + ngame + " returning -1");
                    startLine = -1;
                }
            }
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            return startLine;
        } catch (PgnParseException ex) {
            ex.printStackTrace();
            return startLine;
        } catch (IOException e) {
            e.printStackTrace();
            return startLine;
        }
        // the reader is closed only when reading finished without errors
        tPgnReader.close();
        return startLine;
    }

    /**
     * Detection runs only while no encoding is cached, and its result is kept for later readers.
     * When detection fails the file-name constructor is used; otherwise the file is opened as a
     * stream with that charset. An IOException is printed and null is returned.
     */
    public PgnReader createReader(String file) {
        PgnReader reader = null;
        PgnFileReader fileReader = this;
        try {
            System.out.println("create new pgnreader object, file "
                    + file + " mencoding " + encoding);
            if (fileReader.encoding == null) {
                fileReader.encoding = CharsetDetector.detect(file);
            }
            if (fileReader.encoding == null) {
                reader = new PgnReader(file);
            } else {
                Charset encoding = Charset.forName(fileReader.encoding);
                InputStream in = new FileInputStream(file);
                reader = new PgnReader(in, file, encoding);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reader;
    }
}
