/*
 * Base board screen that turns taps on a ParentBoardView into moves through a BoardController and
 * redraws the board from the game's position. Subclasses supply the view and the controller, say
 * whether moves are validated, and react after a completed move. onCreate creates the handler and
 * the controller. onResume attaches the listeners: the touch listener records where the finger
 * lifted, and the click listener turns that point into a square for processTouch, which selects,
 * moves or deselects. A move that needs a promotion posts message 10 to BoardHandler, which shows
 * dialog 1, and the chosen piece goes to applyPromotion. With a screen reader on,
 * BoardAccessHelper sends cell taps through onCellClick, and MoveAnnouncer speaks the changes.
 */
package com.dorvinex.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.dorvinex.common.util.BoardUtil;
import com.dorvinex.common.util.MoveAnnouncer;
import com.dorvinex.common.views.NewBaseBoardView;
import com.dorvinex.common.views.ParentBoardView;

import app.chess.core.R;
import accessibility.AccessibilityPrefs;
import accessibility.BoardAccessHelper;
import app.board.BoardController;
import app.board.PgnNotation;
import chess.move.Move;
import chess.position.Position;

import java.lang.ref.WeakReference;

public abstract class ParentBoardActivity extends AppCompatActivity implements BoardAccessHelper.BoardListener {

    public static final String TAG = ParentBoardActivity.class.getSimpleName();
    /**
     * Created by createBoardState in onCreate. Its fromCol and fromRow hold the currently selected
     * source square.
     */
    public BoardController game;
    protected boolean accessibilityEnabled;
    /**
     * Pixel position of the last ACTION_UP in view coordinates, read by the click listener to find
     * the square.
     */
    private float touchX, touchY;
    private BoardHandler handler;
    /**
     * Set in onCreate to the most recently created activity. Each activity redraws its own view.
     */
    private static ParentBoardActivity activeInstance;
    /**
     * Once true, the click listener handles taps even while touch exploration is on, and
     * onCellClick ignores cells, so each tap is processed by one path only.
     */
    private boolean touchExplorationActive;

    /**
     * Choice indexes 0 to 3 map to queen, rook, bishop, knight in that order, and applyPromotion
     * returning 1 means the move was completed. removeDialog(1) discards the managed dialog, so
     * the next promotion builds a fresh one through onCreateDialog.
     */
    private AlertDialog createPromotionDialog() {
        CharSequence[] items = new CharSequence[]{
                getString(R.string.queen), getString(R.string.rook), getString(R.string.bishop), getString(R.string.knight)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.promote_to));
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (game.applyPromotion(item) == 1) {
                    refreshBoard();
                    ParentBoardActivity.this.onMoveCompleted();
                }
                dialog.cancel();
                ParentBoardActivity.this.removeDialog(1);
            }
        });
        return builder.create();
    }

    private void processTouch(ParentBoardView boardView, int tapX, int tapY) {
        // Squares outside 0 to 7, such as -1 or 8 from a tap in the board margin, are dropped.
        if (tapX >= 8 || tapY >= 8 || tapX < 0 || tapY < 0)
            return;
        byte[] boardArray = boardView.board;
        // The source square is read before selectSquare runs, because that call may change the
        // selection.
        int srcCol = game.fromCol;
        int srcRow = game.fromRow;
        // The board is row-major, so the square at column 4, row 6 is index 52.
        byte piece = boardArray[tapY * 8 + tapX];
        // Without move validation the status is 0, which matches no case in handleTouchAction, so
        // the tap does nothing.
        short moveStatus = !hasMoveValidation() ? 0 : game.selectSquare(piece, tapX, tapY, boardView);
        handleTouchAction(tapX, tapY, boardArray, srcCol, srcRow, moveStatus, boardView);
    }

    // 1: piece selected, 2: move attempted, 4: piece deselected
    private void handleTouchAction(int tapX, int tapY, byte[] boardArray, int srcCol, int srcRow, short moveStatus, ParentBoardView boardView) {
        switch (moveStatus) {
            case 1:
                boardView.setDrawArrow(false);
                boardView.setCursor(tapX, tapY);
                if (accessibilityEnabled) {
                    byte src = boardArray[tapY * 8 + tapX];
                    String announcement = getString(R.string.acc_piece_selected, MoveAnnouncer.describePiece(this, src));
                    boardView.announceForAccessibility(announcement);
                }
                break;
            case 2:
                // A result of 3 means a promotion choice is pending, 1 means the move is done, and
                // 2 means the move was rejected. Any other result changes nothing on screen.
                int moveFlag = game.makeHumanMove(tapX, tapY, boardArray, srcCol, srcRow, game.game);
                if (moveFlag == 3) {
                    Log.d(TAG, "processTouch: send empty msg for promo");
                    // The dialog opens later, when BoardHandler takes message 10 off the main
                    // looper.
                    handler.sendEmptyMessage(10);
                } else if (moveFlag == 1) {
                    refreshBoard();
                    onMoveCompleted();
                } else if (moveFlag == 2) {
                    boardView.hideCursor();
                    refreshBoard();
                    if (accessibilityEnabled) {
                        String announcement = getString(R.string.acc_invalid_move);
                        boardView.announceForAccessibility(announcement);
                        announcement = getString(R.string.acc_piece_deselected);
                        boardView.announceForAccessibility(announcement);
                    }
                }
                break;
            case 4:
                boardView.hideCursor();
                if (accessibilityEnabled) {
                    byte src = boardArray[tapY * 8 + tapX];
                    String announcement = getString(R.string.acc_piece_deselected, MoveAnnouncer.describePiece(this, src));
                    boardView.announceForAccessibility(announcement);
                }
                break;
        }
    }

    /**
     * The click listener is attached in onResume, after the subclass has a board view ready.
     */
    private void initClickListener() {
        ParentBoardView boardView = getBoardView();
        Log.d(TAG, "setBoardViewOnClick: boardview " + boardView);
        boardView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // With touch exploration on and no workaround, taps arrive through onCellClick
                // instead, so they are skipped here.
                if (!MoveAnnouncer.isTouchExplorationOn(getApplicationContext()) ||
                        touchExplorationActive) {
                    int offset = 0;

                    int cellSize = boardView.squareSize;
                    if (boardView instanceof NewBaseBoardView)
                        offset = (boardView.getWidth() - cellSize * 8) / 2;
                    int tapX = (int) Math.floor((touchX - offset) / cellSize);
                    int tapY = (int) Math.floor((touchY - offset) / cellSize);

                    processTouch(boardView, tapX, tapY);
                }
            }
        });
    }

    private void initLongClickListener() {
        ParentBoardView parentBoardView = getBoardView();
        parentBoardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press speaks a description of the whole position, and returning false
                // leaves the press unconsumed.
                if (accessibilityEnabled) {
                    String actionDescription = MoveAnnouncer.describePosition(ParentBoardActivity.this.getApplicationContext(), ParentBoardActivity.this.game.game);
                    ParentBoardView parentBoardView = ParentBoardActivity.this.getBoardView();
                    parentBoardView.announceForAccessibility(actionDescription);
                }
                return false;
            }
        });
    }

    private void initTouchListener() {
        ParentBoardView parentBoardView = getBoardView();
        parentBoardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The release point is stored before the click listener runs, and returning
                // false lets the click happen.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchX = event.getX();
                    touchY = event.getY();
                }
                return false;
            }
        });
    }

    /**
     * Rows are reversed when the board is flipped, so array indexes match screen squares as
     * processTouch reads them.
     */
    private void setPositionFromFen(String fen) {
        byte[] bArray = PgnNotation.parseSquareBits(fen);
        byte[] board = !game.flipped ? bArray : BoardUtil.flipRows(bArray);
        getBoardView().setBoard(board);
    }

    protected abstract boolean hasMoveValidation();
    protected abstract void onMoveCompleted();
    protected abstract ParentBoardView getBoardView();
    protected abstract BoardController createBoardState();
    protected void announceText(Context context, String text) {
        MoveAnnouncer.announce(context, text);
    }

    protected void setupAccessibilityDelegate(ParentBoardView boardView) {
        if (accessibilityEnabled) {
            boardView.hoverListener = new BoardAccessHelper(this, boardView, this);
            ViewCompat.setAccessibilityDelegate(boardView, boardView.hoverListener);
        }
    }

    protected void initListeners() {
        Log.d(TAG, "initUI");
        initClickListener();
        initTouchListener();
        initLongClickListener();
    }

    /**
     * Places the cursor on the last move's target square, or at -1,-1 when there is no game or no
     * last move. setFlipped runs before squareCoords, so both use the same orientation.
     */
    public void refreshBoard() {
        int[] lastMoveSpan = new int[]{-1, -1};
        if (game.game != null) {
            getBoardView().setFlipped(game.flipped);
            Position currentPos = game.game.getPosition();
            Move lastMove = currentPos.getLastMove();
            if (lastMove != null && !lastMove.isNull()) {
                lastMoveSpan = PgnNotation.squareCoords(lastMove.getToSquare(), game.flipped);
            }
            setPositionFromFen(currentPos.getFen());
            if (accessibilityEnabled) {
                MoveAnnouncer.announceLastMove(this, game.game);
            }
        }
        getBoardView().setCursor(lastMoveSpan[0], lastMoveSpan[1]);
    }

    @Override
    public void onCellClick(int cellPosition, boolean withLongClick) {
        if (!touchExplorationActive) {
            int boardX = cellPosition % 8;
            int boardY = cellPosition / 8;
            processTouch(getBoardView(), boardX, boardY);
        }
    }

    @Override
    public void onCellAnnounced(int view, boolean focus) {

    }

    @Override
    public void onCellLongClick(int view, boolean focus) {

    }

    /**
     * Holds the activity only weakly, so a message still queued does not keep a finished activity
     * in memory.
     */
    public static class BoardHandler extends Handler {

        private final WeakReference<ParentBoardActivity> activityCRef;

        public BoardHandler(ParentBoardActivity pa) {
            activityCRef = new WeakReference<>(pa);
        }

        @Override
        public void handleMessage(Message msg) {
            ParentBoardActivity activity = activityCRef.get();
            Log.d(TAG, "handleMessage: what: " + msg.what);
            // 10 requests the promotion choice dialog
            if (msg.what == 10)
                activity.showDialog(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;
        accessibilityEnabled = MoveAnnouncer.supportsScreenReader(this);
        handler = new BoardHandler(this);
        game = createBoardState();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 1, the promotion choice, is built here; any other id gets null.
        if (id == 1)
            return createPromotionDialog();
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Runs on every resume, and each setter replaces the previous listener rather than adding
        // another.
        initListeners();
        // Nothing in this class sets the flag back to false, so it stays on for the life of the
        // activity.
        if (accessibilityEnabled && AccessibilityPrefs.isDoubleTapWorkaroundNeeded(getApplicationContext())) {
            touchExplorationActive = true;
        }
    }

}
