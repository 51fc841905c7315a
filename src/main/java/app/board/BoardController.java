/*
 * Holds one shared piece of board-interaction state: a lazily created instance, the selected
 * source square, the last target values, the flip flag and the Game. The constructor writes
 * highlight colours into static PgnNotation fields and can start a background thread that fills
 * boardSettings. selectSquare runs a two-tap selection through bit 16 of stateFlags. makeHumanMove
 * stores the converted target in tx and ty and adds the move through PgnNotation, or returns 3 so
 * that applyPromotion can add it later with a chosen code. The navigation methods delegate to Game
 * and do nothing, or return false, for a null game.
 */
package app.board;

import app.core.R;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import app.core.MainUtil;
import chess.game.Game;
import chess.move.IllegalMoveException;
import chess.move.Move;
import com.dorvinex.common.util.BoardUtil;
import com.dorvinex.common.util.EcoFinder;
import com.dorvinex.common.views.ParentBoardView;

public class BoardController {
    private static final String TAG = "g";

    /**
     * Set by the first getInstance call and returned by later ones; it is public, so other code
     * can also read or replace it.
     */
    public static BoardController instance;

    /**
     * Bit flags; selectSquare sets and clears bit 16 to mark that a source square is selected.
     */
    public byte stateFlags;

    /**
     * Source square written by selectSquare, which reads boardView.board at fromRow * 8 + fromCol,
     * so row 2, column 3 is entry 19.
     */
    public int fromCol;
    public int fromRow;

    /**
     * Target values from the last makeHumanMove, kept so applyPromotion can add the same move once
     * a promotion code is chosen.
     */
    public int tx;
    public int ty;

    public boolean ready;
    /**
     * Passed to PgnNotation.toPixelCoords and BoardUtil.isPawnOnEdge by makeHumanMove.
     */
    public boolean flipped;

    /**
     * Assigned from EcoFinder.getInstance on the thread started by loadSettingsAsync; it is null
     * before that thread assigns it, and it stays null when settings was false.
     */
    public EcoFinder boardSettings;

    /**
     * Used by undo, getSideToMove and the one-argument applyPromotion; getSideToMove has no null
     * check.
     */
    public Game game;

    public SpannableStringBuilder commentText = new SpannableStringBuilder();

    public SpannableStringBuilder notationText = new SpannableStringBuilder();

    protected BoardController(Context context, boolean settings) {
        Log.d(TAG, "new constructor BoardController()");

        // The resolved colours go into static PgnNotation fields, so they are shared by all users
        // of PgnNotation rather than held per controller.
        int commentHighlightColor = context.getResources()
                .getColor(R.color.comment_highlight);
        int moveNotationHighlightColor = context.getResources()
                .getColor(R.color.move_notation_highlight);
        PgnNotation.variationColor = commentHighlightColor;
        PgnNotation.highlightSpan = new ForegroundColorSpan(commentHighlightColor);
        PgnNotation.backgroundSpan = new BackgroundColorSpan(moveNotationHighlightColor);

        if (settings) {
            // load settings on a background thread, don't block the main thread

            loadSettingsAsync(context);
        }

    }

    /**
     * Only the first call constructs; later calls ignore both arguments and return the existing
     * instance, so loading is started at most once through this path.
     */
    public static BoardController getInstance(Context context,
            boolean settings) {

        Log.d(TAG, "BoardController existing instance " + instance);

        if (instance == null) {
            instance = new BoardController(context, settings);
        }

        Log.d(TAG, "BoardController getInstance(context)  " + instance);

        return instance;

    }

    private void loadSettingsAsync(final Context context) {

        new Thread() {
            @Override
            public void run() {

                // A null context skips loading and leaves boardSettings unchanged.
                if (context != null) {

                    boardSettings = EcoFinder.getInstance(context);

                }
            }

        }.start();
    }

    /**
     * Works on the controller's own game field; see undoMove.
     */
    public boolean undo() {
        return undoMove(game);
    }

    /**
     * Returns false and leaves game untouched when game is null or game.getLastMove() returns null.
     */
    public boolean undoMove(Game game) {
        if (game != null && game.getLastMove() != null) {
            game.goBack();
            return true;
        }
        return false;
    }

    /**
     * Reads the side to play from the current position of game; a null game throws
     * NullPointerException.
     */
    public int getSideToMove() {
        return game.getPosition().getToPlay();
    }

    /**
     * Result codes: 0 means no selection and selectedPiece is 0. 1 means the source square was
     * selected or moved. 2 means the selection was cleared for a piece not on the same side. 3
     * means isPieceOfSideToMove returned false and nothing changed. 4 means the selected square was
     * tapped again and deselected.
     */
    public short selectSquare(byte selectedPiece, int x, int y,
            ParentBoardView boardView) {

        // bit 16 of the state flags marks a selected source square
        boolean clickSelect = MainUtil.hasBit((byte) 16,
                this.stateFlags);

        // Trace: with bit 16 clear and a piece of the side to move tapped at (4, 6), fromCol
        // becomes 4, fromRow becomes 6, bit 16 is set and the result is 1; tapping (4, 6) again
        // clears bit 16 and returns 4.
        short result;

        if (!clickSelect) {

            if (selectedPiece != 0) {

                // A piece not of the side to move, as judged by isPieceOfSideToMove, is rejected
                // and the selection stays empty.
                if (!BoardUtil.isPieceOfSideToMove(selectedPiece, getSideToMove())) {
                    result = 3;
                } else {

                    fromCol = x;
                    fromRow = y;

                    this.stateFlags = MainUtil.orBits((byte) 16,
                            this.stateFlags);

                    result = 1;
                }

            } else {
                result = 0;
            }

        } else {

            if (fromCol == x && fromRow == y) {

                this.stateFlags = MainUtil.maskBits((byte) 16,
                        this.stateFlags);
                result = 4;

            } else if (BoardUtil.isSameSide(selectedPiece,
                    boardView.board[fromRow * 8 + fromCol])) {
                // A tap on a piece of the same side as the piece on the stored source square moves
                // the selection there and keeps bit 16 set.
                fromCol = x;
                fromRow = y;
                result = 1;

            } else {

                // Any other tap clears bit 16; this method never makes a move itself.
                result = 2;
                this.stateFlags = MainUtil.maskBits((byte) 16,
                        this.stateFlags);
            }
        }

        return result;

    }

    /**
     * Returns 3 before any move is added when a promotion choice is needed, 2 when IllegalMoveException is
     * thrown, and 1 once the move is added.
     */
    public int makeHumanMove(int fromCol, int fromRow, byte[] board, int x,
            int y, Game game) {

        Log.d(TAG, "make human move, newline " + PgnNotation.asNewLine);

        // The first two entries of the returned array are used both as tx and ty and as the first
        // two arguments of addMove.
        int[] txy = PgnNotation.toPixelCoords(flipped, fromCol, fromRow, x, y);

        int tcol = txy[0];
        int trow = txy[1];
        // Stored before the promotion check, so a return of 3 still leaves tx and ty for
        // applyPromotion.
        tx = tcol;
        ty = trow;

        try {
            boolean isPromotion = BoardUtil.isPawnOnEdge(x, y, fromRow,
                    board, flipped);
            Log.d(TAG, "isPromotion " + isPromotion);

            // Returns before game is read or changed; applyPromotion later adds the move from tx
            // and ty with the chosen code.
            if (isPromotion) {
                return 3;
            }

            Move lastMove = game.getLastMove();

            boolean atEnd = PgnNotation.isMoveReversible(game);

            Log.d(TAG, "last move " + lastMove + " at end " + atEnd
                    + " asnewline " + PgnNotation.asNewLine);

            // All three conditions must hold. Then game.goForward() is called and the squares of lastMove
            // are added again before the human move.
            if (lastMove != null && PgnNotation.asNewLine && atEnd) {

                game.goForward();

                int fromSquare = lastMove.getFromSquare();
                int toSquare = lastMove.getToSquare();
                int promoP = lastMove.getPromotedPiece();

                Log.d(TAG, "add extra last move " + lastMove + " from "
                        + fromSquare + " to " + toSquare + " promop " + promoP);
                // promoP - 4 is passed as the code argument, while the human move below passes -1.
                PgnNotation.addMove(fromSquare, toSquare, promoP - 4, game);
            }

            // Reached only when isPawnOnEdge was false, so code -1 is used here, while
            // applyPromotion passes the chosen code.
            PgnNotation.addMove(tcol, trow, -1, game);

            return 1;

        } catch (IllegalMoveException imo) {
            // The exception is logged and reported as 2 instead of being thrown on.
            imo.printStackTrace();
            return 2;
        }
    }

    public boolean redo(Game game) {
        if (game != null) {
            return game.goForward();
        } else {
            return false;
        }
    }

    /**
     * Same behaviour as redo: the result of game.goForward(), or false for a null game.
     */
    public boolean forward(Game game) {
        if (game != null) {
            return game.goForward();
        } else {
            return false;
        }
    }

    /**
     * rewind and fastForward both do nothing for a null game and report no result.
     */
    public void rewind(Game game) {
        if (game != null) {
            game.gotoStart();
        }
    }

    public void fastForward(Game game) {
        if (game != null) {
            game.goToEnd();
        }
    }

    /**
     * Uses the game field; see the two-argument overload.
     */
    public int applyPromotion(int code) {
        return applyPromotion(code, game);
    }

    /**
     * Uses tx and ty left by the last makeHumanMove. Returns 1 on success and 2 when IllegalMoveException is
     * thrown.
     */
    public int applyPromotion(int code, Game game) {
        int result;
        try {
            PgnNotation.addMove(tx, ty, code, game);
            result = 1;
        } catch (IllegalMoveException e) {
            e.printStackTrace();
            result = 2;
        }
        return result;
    }

    @Deprecated
    public void warnIfGameMissing() {
        if (game == null) {
            Log.w(TAG, "Game is null");
        }
    }

    /**
     * Only logs, like the deprecated overload, but checks the game passed in rather than the
     * field.
     */
    public void warnIfGameMissing(Game game2) {
        if (game2 == null) {
            Log.w(TAG, "Game is null");
        }
    }

}
