/*
 * Shows the current game (PgnNotation.currentGame) on two BoardViews in one layout, with the top
 * one flipped, and turns taps on either board into moves through the shared BoardController. A
 * touch listener stores each ACTION_UP position, and the click listener that runs afterwards maps
 * it to a square. handleSquareTap then advances a selection state, kept in selectedX/selectedY and
 * bit 16 of gameController.stateFlags. A move attempt goes to makeHumanMove, and a promotion
 * result crossfades the board into its PromotionPieceView, whose click calls applyPromotion. Each
 * completed move goes through onMoveMade, which redraws both boards, updates the last-move text,
 * plays sounds and re-weights the two board layouts.
 */
package com.dorvinex.moves.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvinex.common.util.BoardUtil;
import com.dorvinex.common.views.PromotionPieceView;
import com.dorvinex.moves.R;
import com.dorvinex.moves.views.BoardView;

import app.core.MainUtil;
import app.board.BoardController;
import app.board.PgnNotation;
import chess.game.Game;
import chess.move.Move;
import chess.position.Position;

import java.util.List;

public class TwoBoardFragment extends BoardFragment implements GestureDetector.OnGestureListener {

    private BoardView topBoard;
    private BoardView bottomBoard;

    /**
     * Square of the currently selected piece, in the coordinates of the board that was tapped; one
     * selection is shared by both boards.
     */
    private int selectedX;
    private int selectedY;

    /**
     * Position of the last ACTION_UP on a board, written by the touch listener and read by the
     * click listener that follows it.
     */
    private float touchX;
    private float touchY;

    private FrameLayout topBoardLayout;

    private BoardController gameController;

    private TextView lastMoveWhite;
    private TextView lastMoveBlack;
    private TextView lastEvalWhite;
    private TextView lastEvalBlack;

    private FrameLayout whiteParentLayout;
    private FrameLayout blackParentLayout;

    /**
     * Copies of user preferences, refreshed by loadPreferences on every resume.
     */
    private boolean autoResizeBoard;
    private boolean showCoordinates;
    private boolean boardSounds;
    private boolean rotateTopBoard;
    private boolean showLegalMoves;

    private SoundPool soundPool;
    private int moveSoundId;
    private int captureSoundId;
    private int gameOverSoundId;
    private AudioManager audioManager;

    /**
     * One instance of each animation is reused for all last-move text views.
     */
    AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);

    public PromotionPieceView topPromotionView;
    public PromotionPieceView bottomPromotionView;

    /**
     * The picker and board used when a promotion picker was last opened, kept so takeBack can
     * close that same picker.
     */
    private PromotionPieceView pendingPromotion;
    private BoardView pendingBoard;
    /**
     * True while a promotion picker covers its board; animateBoardSwap reads it to choose the fade
     * direction.
     */
    private boolean promotionShown;

    private GestureDetector gestureDetector;
    /**
     * Last ACTION_UP position on a promotion picker, consumed by the picker's click listener.
     */
    protected float promoTouchX;
    protected float promoTouchY;

    private TwoPlayerActivity activity;

    /**
     * Every gesture callback leaves the event unconsumed or does nothing, so the promotion touch
     * listener normally falls through and records the touch.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a TwoPlayerActivity, because later code calls its isGameOver, getPgn
        // and requestMove.
        activity = (TwoPlayerActivity) getActivity();
        gameController = BoardController.getInstance(getActivity(), false);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        gestureDetector = new GestureDetector(activity, this);
        // The pool plays at most three sounds at once, and the three ids loaded here are the only
        // sounds passed to playSound.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC,0);
        moveSoundId = soundPool.load(activity, R.raw.piece_move, 1);
        captureSoundId = soundPool.load(activity, R.raw.capture, 1);
        gameOverSoundId =  soundPool.load(activity, R.raw.game_over, 1);
    }

    public static TwoBoardFragment newInstance() {
        return new TwoBoardFragment();
    }

    private void refreshBoards(){
        updateBoard(topBoard);
        updateBoard(bottomBoard);
    }

    /**
     * Runs only when auto-resize is on and the screen is portrait. It animates the white layout's
     * weight from its current value to 0.4 when isGameOver is true and to 0.6 otherwise.
     */
    private void animateBoardResize(boolean isGameOver) {
        if (autoResizeBoard && MainUtil.isPortrait(getActivity())) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) whiteParentLayout.getLayoutParams();
            float newWeight = params.weight;
            if (isGameOver) {
                animateWeights(0.4F, newWeight);
            }
            else {
                animateWeights(0.6F, newWeight);
            }
        }
    }

    /**
     * Over 1000 ms, each animated value v becomes the white layout's weight and 1 - v the black
     * layout's weight, so the pair always sums to 1. For example, 0.6 gives weights of 0.6 and
     * 0.4. Both layouts request a new layout on every frame.
     */
    private void animateWeights(float finalWeight, float startingWeight) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(whiteParentLayout, "weightSum", startingWeight, finalWeight);
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) whiteParentLayout.getLayoutParams();
                params.weight = (Float) value;
                whiteParentLayout.requestLayout();

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) blackParentLayout.getLayoutParams();
                params2.weight = 1 - value;
                blackParentLayout.requestLayout();
            }
        });

        objectAnimator.setDuration(1000L);
        objectAnimator.start();
    }

    private void setBoardClickListener(final BoardView board) {
        board.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Floor division maps pixels to a column and row: with squareSize 60, touchX 130
                // gives column 2.
                int touchedX = (int) Math.floor(touchX / board.squareSize);
                int touchedY = (int) Math.floor(touchY / board.squareSize);

                // A top board rotated by 180 degrees is mirrored back, so column 2 becomes 5,
                // making the indices match board.board.
                if (isTopBoard(board) && rotateTopBoard) {
                    touchedX = 7 - touchedX;
                    touchedY = 7 - touchedY;
                }
                // A touch past the drawn 8x8 area, for example below the last row, gives an index
                // outside 0..7 and is ignored.
                if (touchedX >= 8 || touchedY >= 8 || touchedX < 0 || touchedY < 0) {
                    // Touch was outside of bounds
                    return;
                }
                byte[] board2 = board.board;

                // The old selection is saved because handleSquareTap may overwrite
                // selectedX/selectedY, and makeHumanMove needs it as the from-square.
                int prevX = selectedX;
                int prevY = selectedY;
                short moveType = handleSquareTap(board2[touchedY * 8 + touchedX], touchedX, touchedY, board);
                // Results 0 (empty square) and 3 (piece of the side not to move) match no case and
                // change nothing.
                switch(moveType){
                    case 4:
                        board.hasLegalMoves = false;
                        board.hideCursor();
                        break;
                    case 1:
                        board.setCursor(touchedX, touchedY);
                        if (showLegalMoves) {
                            int[] legalMoveTargets = getLegalMoveTargets(board, touchedX, touchedY);
                            board.setLegalMoves(legalMoveTargets);
                        }
                        break;
                    case 2:
                        board.hasLegalMoves = false;
                        // The tapped square is the target and the previously selected square is
                        // the source. A result of 3 asks for a promotion piece, 1 is a finished
                        // move, and anything else is a rejection signalled by a 60 ms vibration.
                        int internalMoveResult = gameController.makeHumanMove(touchedX, touchedY, board2, prevX, prevY,
                                PgnNotation.currentGame);
                        if (internalMoveResult == 3) {
                            showPromotion(board, getPromotionView(board));
                        }
                        else if (internalMoveResult == 1) {
                            onMoveMade(null);
                        }
                        else {
                            // Move was rejected
                            board.hideCursor();
                            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(60L);
                        }
                        break;
                }
            }
        });
    }

    // Returns 0 for an empty square, 1 for a (new) selection, 2 for a move attempt,
    // 3 for a piece of the side not to move and 4 for a cancelled selection
    private short handleSquareTap(byte piece, int touchedX, int touchedY, BoardView board) {
        // Bit 16 of stateFlags marks a pending selection. It is set on a new selection and cleared
        // when the selection is cancelled or a move is attempted.
        boolean pieceSelected = MainUtil.hasBit((byte) 16, gameController.stateFlags);
        // The default result of 1 also covers reselecting another piece of the same side, so the
        // cursor moves to it.
        short result = 1;
        if (pieceSelected) {
            if (selectedX == touchedX && selectedY == touchedY) {
                // Second tap on the same piece, cancel selection
                result = 4;
                gameController.stateFlags =
                        MainUtil.maskBits((byte) 16, gameController.stateFlags);
            }
            // Another piece of the same side becomes the selection
            else if (BoardUtil.isSameSide(piece, board.board[selectedY * 8 + selectedX])) {
                selectedX = touchedX;
                selectedY = touchedY;
            } else {
                // Other square tapped, try to move the selected piece there
                result = 2;
                gameController.stateFlags = MainUtil.maskBits((byte) 16, gameController.stateFlags);
            }
        }
        else {
            if (piece == 0) {
                result = 0;
            }
            else if (!BoardUtil.isPieceOfSideToMove(piece, PgnNotation.currentGame.getPosition().getToPlay())) {
                result = 3;
            }
            else {
                selectedX = touchedX;
                selectedY = touchedY;
                gameController.stateFlags = MainUtil.orBits((byte) 16, gameController.stateFlags);
            }
        }
        return result;
    }

    private int[] getLegalMoveTargets(BoardView board, int touchedX, int touchedY) {
        // Flipped board coordinates are turned back into the game's orientation before the square
        // index is computed.
        boolean flipBoard = board.isFlipped();
        if (flipBoard) {
            touchedX = 7 - touchedX;
            touchedY = 7 - touchedY;
        }
        // The index is 64 - (8y + 8 - x). For example, x=4 and y=6 give 64 - 52 = 12.
        int touchedSquareIndex = 64 - (touchedY * 8 + (8 - touchedX));
        Log.d("TwoBoardFragment", "from sqi " + touchedSquareIndex + " x " + touchedX + " y " + touchedY);
        List<Character> legalMoves = PgnNotation.currentGame.getPosition().getLegalMoves(touchedSquareIndex);
        int[] targetSquares = new int[legalMoves.size()];
        int char2IntIndex = 0;
        // Each legal move is a char code, and Move.toSquare takes its target square for the board
        // to mark.
        for (char c : legalMoves) {
            targetSquares[char2IntIndex++] = Move.toSquare(c);
        }
        return targetSquares;
    }

    private void setBoardTouchListener(final BoardView board) {
        // The listener returns false so the view still performs its click, which then reads the
        // coordinates stored here.
        board.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                 if (action == MotionEvent.ACTION_UP) {
                     touchX = event.getX();
                     touchY = event.getY();
                }
                return false;
            }
        });
    }

    private void setPromotionClickListener(final PromotionPieceView promo, final BoardView board) {
        promo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker grid is four columns wide. A rotated top board mirrors the indices
                // with 3 - x, so column 1 becomes 2.
                int touchedX = (int) Math.floor(promoTouchX / promo.squareSize);
                int touchedY = (int) Math.floor(promoTouchY / promo.squareSize);
                if (isTopBoard(board) && rotateTopBoard) {
                    touchedX = 3 - touchedX;
                    touchedY = 3 - touchedY;
                }
                if (touchedX >= 8 || touchedY >= 8 || touchedX < 0 || touchedY < 0) {
                    return; // Touch was outside of bounds
                }
                // The chosen piece is highlighted first. Because promotionShown is true at this
                // point, showPromotion then fades the picker back to the board.
                promo.setSelectedSquare(touchedX, touchedY);
                promo.refresh();
                showPromotion(board, promo);
                // The index is row * 4 + column, so row 0, column 1 gives 1. Only indices within
                // sideZeroSymbols are sent to applyPromotion.
                int promSq = touchedY * 4 + touchedX;
                if (promSq < PromotionPieceView.sideZeroSymbols.length) { // Avoid invalid promotions
                    int result = gameController.applyPromotion(promSq, PgnNotation.currentGame);
                    // Only a result of 1 counts as a finished move and triggers the post-move
                    // update.
                    if (result == 1) {
                        onMoveMade(null);
                    }
                }
            }
        });
    }

    private void setPromotionTouchListener(final PromotionPieceView promo) {
        promo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The gesture detector sees each event first. When it consumes an event, the
                // position is not stored.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                } else {
                    int action = event.getAction();
                     if (action == MotionEvent.ACTION_UP) {
                        promoTouchX = event.getX();
                        promoTouchY = event.getY();
                    }
                    return false;
                }
            }
        });
    }

    private void bindViews(View rootView) {
        whiteParentLayout = (FrameLayout) rootView.findViewById(R.id.parentLayoutWhite);
        blackParentLayout = (FrameLayout) rootView.findViewById(R.id.parentLayoutBlack);

        topBoardLayout = (FrameLayout) rootView.findViewById(R.id.boardLayout1);
        FrameLayout bottomBoardLayout = (FrameLayout) rootView.findViewById(R.id.boardLayout2);

        // Each board layout holds its BoardView at child 0 and its PromotionPieceView at child 1,
        // which is why a picker can replace its board inside the same frame.
        topBoard = (BoardView) topBoardLayout.getChildAt(0);
        bottomBoard = (BoardView) bottomBoardLayout.getChildAt(0);
        topPromotionView = (PromotionPieceView) topBoardLayout.getChildAt(1);
        bottomPromotionView = (PromotionPieceView) bottomBoardLayout.getChildAt(1);

        // The top board is drawn flipped so the player facing it sees the position from the other
        // side.
        topBoard.setFlipped(true);
        bottomBoard.setFlipped(false);

        setBoardClickListener(topBoard);
        setBoardClickListener(bottomBoard);
        setBoardTouchListener(topBoard);
        setBoardTouchListener(bottomBoard);
        setPromotionClickListener(topPromotionView, topBoard);
        setPromotionClickListener(bottomPromotionView, bottomBoard);
        setPromotionTouchListener(topPromotionView);
        setPromotionTouchListener(bottomPromotionView);

        lastMoveWhite = (TextView) rootView.findViewById(R.id.lastMoveWhite);
        lastMoveBlack = (TextView) rootView.findViewById(R.id.lastMoveBlack);
        lastEvalWhite = (TextView) rootView.findViewById(R.id.lastEvalWhite);
        lastEvalBlack = (TextView) rootView.findViewById(R.id.lastEvalBlack);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The last move is shown again before preferences are reloaded, using the notation the
        // activity holds.
        showLastMove(activity.getPgn());
        loadPreferences();
        // Each resume takes the picker state from whether a picker is currently visible.
        promotionShown = topPromotionView.getVisibility() == View.VISIBLE
                || bottomPromotionView.getVisibility() == View.VISIBLE;
    }

    private void loadPreferences() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Each preference has a default that applies when it was never set, for example
        // auto-resize on and coordinates off.
        autoResizeBoard = sharedPrefs.getBoolean("key_auto_resize_board", true);
        showCoordinates = sharedPrefs.getBoolean("key_coordinates", false);
        boardSounds = sharedPrefs.getBoolean("key_board_sounds", true);
        rotateTopBoard = sharedPrefs.getBoolean("key_rotate_top_board", true);
        showLegalMoves = sharedPrefs.getBoolean("key_show_legal_moves", true);
        topBoard.setDrawCoordinates(showCoordinates);
        bottomBoard.setDrawCoordinates(showCoordinates);
        // The color and highlight choices are stored as strings and parsed to ints, with defaults
        // of "14" and "1".
        String colorIndex = sharedPrefs.getString("key_color", String.valueOf(14));
        int colorId = Integer.parseInt(colorIndex);
        topBoard.setColor(colorId);
        bottomBoard.setColor(colorId);
        SharedPreferences sharedPrefs1 = PreferenceManager.getDefaultSharedPreferences(getContext());
        String squareHighlightId =  sharedPrefs1.getString("key_sq_highlight", String.valueOf(1));
        int squareHighlightVer = Integer.parseInt(squareHighlightId);
        topBoard.setSquareHighlightType(squareHighlightVer);
        bottomBoard.setSquareHighlightType(squareHighlightVer);
        ((FrameLayout) topBoard.getParent()).setBackgroundColor(Color.parseColor(topBoard.getBorderColor()));
        ((FrameLayout) bottomBoard.getParent()).setBackgroundColor(Color.parseColor(bottomBoard.getBorderColor()));
        // The rotation flag is copied to the top picker as well, so the picker is drawn in the
        // same orientation the promotion click listener assumes.
        topBoard.rotated180 = rotateTopBoard;
        topPromotionView.flipped = topBoard.rotated180;
        topBoard.invalidate();
        bottomBoard.invalidate();
    }

    void onMoveMade(String move) {
        Game game = PgnNotation.currentGame;
        boolean gameOver = activity.isGameOver();
        // When the side to move is in check, which board gets the mark and which value it gets
        // depend on activity.isGameOver(). The other board's mark is reset with -1.
        if (game.getPosition().isInCheck()) {
            // The king in check is marked on its own board, and the other board's mark is cleared.
            if (gameOver) {
                topBoard.drawPiecesType(26);
                bottomBoard.drawPiecesType(-1);
            }
            else {
                bottomBoard.drawPiecesType(16);
                topBoard.drawPiecesType(-1);
            }
        }
        else {
            topBoard.drawPiecesType(-1);
            bottomBoard.drawPiecesType(-1);
        }
        refreshBoards();
        // The move string, null when called from this class, is handed to the activity after both
        // boards are redrawn.
        activity.requestMove(move);
        // The controller's flipped flag and the layout weights follow the same isGameOver value
        // used for the check marks.
        gameController.flipped = gameOver;
        animateBoardResize(gameOver);
        showLastMove(activity.getPgn());
        Move lastMoveObject = game.getLastMove();
        // A capture plays the capture sound, and any other move, including the case with no last
        // move, plays the move sound.
        if (lastMoveObject != null && Move.isCapture(lastMoveObject.getCode())) {
            playSound(captureSoundId);
        } else {
            playSound(moveSoundId);
        }
        // The game-over sound plays in addition to the move sound when showGameEndResult reports a
        // finished game.
        if (showGameEndResult()) {
            playSound(gameOverSoundId);
        }
    }

    private void playSound(int sound) {
        // Sound needs the fragment attached, the ringer in normal mode and the board-sounds
        // preference on.
        if (activity != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && boardSounds) {
            soundPool.play(sound, 1, 1, 0, 0, 1);
        }
    }

    void showLastMove(String notation) {
        // A null notation leaves both texts as they are. Otherwise the notation is shown on one
        // side and the other side fades out, chosen by isGameOver.
        if (notation != null) {
            if (activity.isGameOver()) {
                showLastMoveText(lastMoveWhite);
                lastMoveWhite.setText(notation);
                hideLastMoveText(lastMoveBlack);
            } else {
                hideLastMoveText(lastMoveWhite);
                showLastMoveText(lastMoveBlack);
                lastMoveBlack.setText(notation);
            }
        }
    }

    /**
     * The visibility changes at once, while fillAfter keeps the view at the animation's end alpha.
     */
    public void showLastMoveText(TextView view) {
        view.startAnimation(fadeInAnimation);
        fadeInAnimation.setDuration(1200);
        fadeInAnimation.setFillAfter(true);
        view.setVisibility(View.VISIBLE);
    }

    public void hideLastMoveText(TextView view) {
        view.startAnimation(fadeOutAnimation);
        fadeOutAnimation.setDuration(1200);
        fadeOutAnimation.setFillAfter(true);
        view.setVisibility(View.INVISIBLE);
    }

    protected PromotionPieceView getPromotionView(BoardView boardView) {
        return isTopBoard(boardView) ? topPromotionView : bottomPromotionView;
    }

    /**
     * A board counts as the top board when its parent FrameLayout has the same id as
     * topBoardLayout, so the board must sit directly inside one.
     */
    private boolean isTopBoard(BoardView boardView) {
        return ((FrameLayout) boardView.getParent()).getId() == topBoardLayout.getId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_boards, container, false /* attach root */);
        bindViews(rootView);
        return rootView;
    }


    private void setBoardPosition(String fen, BoardView board) {
        // The FEN is parsed into a square byte array, and its rows are reversed for the top board
        // to match that board's flipped orientation.
        byte[] bitBoard = PgnNotation.parseSquareBits(fen);
        boolean flipped = isTopBoard(board);
        if (flipped) {
            board.setBoard(BoardUtil.flipRows(bitBoard));
        } else {
            board.setBoard(bitBoard);
        }
    }

    public void updateBoard(BoardView board) {
        Game game = PgnNotation.currentGame;
        // Nothing is drawn while no current game exists.
        if (game != null) {
            gameController.warnIfGameMissing(game);
            Position pos = game.getPosition();
            Move lastMove = pos.getLastMove();
            if (lastMove != null) {
               boolean flipped = board.isFlipped();
               // The last move's from and to squares are converted with this board's flip state,
               // so both boards highlight the same squares from their own orientations.
               int[] startCoords = PgnNotation.squareCoords(lastMove.getFromSquare(), flipped);
               int[] targetCoords = PgnNotation.squareCoords(lastMove.getToSquare(), flipped);
               board.setHighlightSquares(startCoords[0], startCoords[1], targetCoords[0], targetCoords[1]);
            } else {
                board.hideCursor();
            }
            String fen = pos.getFen();
            setBoardPosition(fen, board);
        }
    }

    public void showPromotion(BoardView board, PromotionPieceView promo) {
        // The picker always shows the pieces of the side to move, whether it is opening or
        // closing.
        promo.setSide(PgnNotation.currentGame.getPosition().getToPlay());
        // Opening records the board and picker for takeBack and clears any earlier choice with
        // (-1, -1); closing only fades back. The flag flips after the animation starts because
        // animateBoardSwap reads its old value.
        if (!promotionShown) {
            pendingBoard = board;
            pendingPromotion = promo;
            promo.setSelectedSquare(-1, -1);
            animateBoardSwap(board, promo);
        } else {
            animateBoardSwap(board, promo);
        }
        promotionShown = !promotionShown;
    }

    private void animateBoardSwap(final BoardView boardView, final PromotionPieceView promoView) {
        View outView = promotionShown ? promoView : boardView;
        View inView = promotionShown ? boardView : promoView;
        // Before API 12 the views simply switch visibility. Later versions crossfade over 400 ms
        // and set the outgoing view to GONE at the end.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            inView.setVisibility(View.VISIBLE);
            outView.setVisibility(View.GONE);
        } else {
            inView.setAlpha(0);
            inView.setVisibility(View.VISIBLE);
            // Clearing the listener removes the GONE listener an earlier fade-out may have left on
            // this view's animator, which would otherwise hide the view again.
            inView.animate().alpha(1).setDuration(400).setListener(null);
            final View finalOutView = outView;
            outView.animate().alpha(0).setDuration(400).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    finalOutView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    void resetBoard() {
        // A reset blanks both move and eval texts, clears check marks, redraws both boards and
        // re-applies the isGameOver-based weights and flipped flag.
        boolean isGameOver = activity.isGameOver();
        lastMoveWhite.setText("");
        lastMoveBlack.setText("");
        lastEvalBlack.setText("");
        lastEvalWhite.setText("");
        animateBoardResize(isGameOver);
        topBoard.drawPiecesType(-1);
        bottomBoard.drawPiecesType(-1);
        refreshBoards();
        gameController.flipped = isGameOver;
    }

    @Override
    void handleTextClick(View view) {
    }

    @Override
    void takeBack() {
        // After a successful undo, an open picker is closed on the board where it was opened, and
        // the boards are redrawn as after a move.
        boolean undoSuccess = gameController.undoMove(PgnNotation.currentGame);
        if (undoSuccess) {
            if (promotionShown) {
                showPromotion(pendingBoard, pendingPromotion);
            }
            onMoveMade(null);
        } else {
            Toast.makeText(getActivity(), R.string.takeback_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void showToast(int resourceId) {
        Toast toast = Toast.makeText(getContext(), resourceId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The end conditions are checked in a fixed order: mate, stalemate, fifty-move rule, threefold
     * repetition, insufficient material. Only the first match shows a toast, and the method
     * returns true for any of them.
     */
    private boolean showGameEndResult() {
        Game game = PgnNotation.currentGame;
        Position position = game.getPosition();
        boolean gameEndedWithDraw = true;
        if (position.isMate()) {
            showToast(R.string.checkmate);
            position.getToPlay();
        } else if (position.isStalemate()) {
            showToast(R.string.stalemate);
        } else if (position.isFiftyMoveDraw()){
            showToast(R.string.draw_50moves);
        } else if (game.isThreefoldRepetition()) {
            showToast(R.string.draw_threefold);
        } else if (game.getPosition().isInsufficientMaterial()) {
            showToast(R.string.draw_insufficient_material);
        }
        else {
            gameEndedWithDraw = false;
        }
        return gameEndedWithDraw;
    }

    void setEngineMove(String highestEval) {
        // The engine text goes to one side chosen by isGameOver, and the other side is cleared.
        if (activity.isGameOver()) {
            lastEvalWhite.setText(highestEval);
            lastEvalBlack.setText("");
        } else {
            lastEvalWhite.setText("");
            lastEvalBlack.setText(highestEval);
        }
    }
}
