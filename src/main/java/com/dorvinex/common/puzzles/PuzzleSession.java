/*
 * Tracks one puzzle against its main line. The constructor parses the puzzle into a Game, rewinds
 * it, takes the user's color to be the side to move there, and pushes the first board. checkMove
 * judges each user move after a delay: a match plays the next move or completes the puzzle, and a
 * mismatch takes the move back and counts a mistake. The third mistake fails the puzzle, and every
 * result goes to the PuzzleCallback.
 */
package com.dorvinex.common.puzzles;

import android.os.Handler;

import app.board.BoardController;
import app.board.PgnNotation;

import chess.game.Game;
import chess.annotation.PgnParseException;

import com.dorvinex.common.util.BoardUtil;

import java.io.IOException;

public class PuzzleSession {

    private final PuzzleCallback listener;
    private final BoardController game;
    private char expectedMove;
    private int userColor;
    private int mistakes;
    private boolean finished;

    /**
     * If loading fails, only the stack trace is printed and the board refresh still runs.
     */
    public PuzzleSession(PuzzleCallback listener, PuzzleVO puzzle,
                  BoardController board) {
        this.listener = listener;
        this.game = board;

        try {
            Game loadedGame = loadGame(puzzle);
            board.game = loadedGame;
            loadedGame.gotoStart();
            userColor = loadedGame.getPosition().getToPlay();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PgnParseException e) {
            e.printStackTrace();
        }
        refreshBoard();
    }

    private boolean isExpectedMove(char expectedMove) {
        return expectedMove == this.expectedMove;
    }

    /**
     * Wraps the FEN and notation in a minimal PGN header with unknown tags and an unfinished
     * result, so the parser starts from the puzzle position.
     */
    private Game loadGame(PuzzleVO puzzle) throws IOException, PgnParseException {
        String content = String.format("[Event \"?\"]\n[Site \"?\"]\n[Date \"????.??.??\"]\n[Round \"?\"]\n[White \"?\"]\n[Black \"?\"]\n[FEN \"%s\"]\n[Result \"%s\"]\n\n%s\n", puzzle.fen,
                "*",
                puzzle.notation);
        Game gameLoaded = PgnNotation.parsePgn(content);
        return gameLoaded;
    }

    /**
     * When userColor is 1, the rows are flipped and both the controller and the view are marked
     * flipped. The expected move is then read from the game's current position, so this must run
     * after every step along the line.
     */
    private void refreshBoard() {
        byte[] squares = PgnNotation.parseSquareBits(game.game.getPosition().getFen());
        if (userColor == 1) {
            squares = BoardUtil.flipRows(squares);
            game.flipped = true;
            listener.setBoardFlipped(true);
        }
        listener.onBoardLoaded(squares);
        setExpectedMove(game.game);
    }

    private void failPuzzle() {
        finished = true;
        listener.hideLifeLayout();
    }

    private void completePuzzle() {
        listener.hideLifeLayout();
        listener.onPuzzleSolved();
        finished = true;
    }

    /**
     * Takes the controller's game now but judges the last move 500 ms later on a Handler for the
     * calling thread, so a wrong move stays on the board briefly before it is taken back.
     */
    public void checkMove() {
        final Game currentGame = game.game;

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                char move = currentGame.getLastMove().getCode();
                if (isExpectedMove(move)) {
                    if (currentGame.goForward()) {
                        refreshBoard();
                    } else {
                        completePuzzle();
                    }
                } else {
                    // Wrong move: take it back and use up a life
                    currentGame.goBack();
                    refreshBoard();

                    // Example: the third wrong move sets mistakes to 3, updateLives(3) hides all
                    // three icons, and onMoveRejected(false) shows the failed message before the
                    // session finishes.
                    mistakes++;
                    listener.updateLives(mistakes);
                    boolean puzzleFailed = mistakes == 3;
                    listener.onMoveRejected(!puzzleFailed);
                    if (puzzleFailed) {
                        failPuzzle();
                    }
                }
            }
        }, 500);
    }

    public boolean isUserTurn() {
        boolean isUserColor = game.game.getPosition().getToPlay() == userColor;
        boolean isActive = !finished;
        boolean isUserTurn = isUserColor && isActive;
        return isUserTurn;
    }

    private void setExpectedMove(Game m) {
        expectedMove = m.getNextShortMove();
    }
}
