/*
 * Holds one game's header tags, taken from PGN, together with its game number and the line and
 * mark where it begins; the constructor fills all of these and leaves title and extra null.
 */
package com.dorvinex.common.pgn;

/**
 * One row of the games list: the header tags of a game plus where it starts in its PGN file.
 * gameNo, startLine and mark are shifted by PgnController.updateGameMarks when a game is deleted.
 */
public class PgnGame extends PGN {

    public int gameNo;
    public int startLine;
    public long mark;
    /* position of the game in the file, shown as index + 1 */
    public int index;
    public String title;
    public String extra;

    public PgnGame(String white, String black, String event, String site, String date,
            String result, String round, String eco, String annotator, int gameNo,
            int startLine, long mark) {
        this.white = white;
        this.black = black;
        this.event = event;
        this.site = site;
        this.date = date;
        this.result = result;
        this.round = round;
        this.eco = eco;
        this.annotator = annotator;
        this.gameNo = gameNo;
        // index starts equal to gameNo, but the two are separate fields, so one can change without
        // the other.
        this.index = gameNo;
        this.startLine = startLine;
        this.mark = mark;
    }
}
