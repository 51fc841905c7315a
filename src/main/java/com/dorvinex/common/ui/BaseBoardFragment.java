/*
 * Turns taps and accessibility events on a chess board view into piece selection, move attempts
 * and pawn promotion, and keeps the board view in step with the game. A touch listener stores
 * where a finger lifted and the click listener maps that point to a square. computeTouchResult
 * then classifies the tap against the selection bit in the shared controller's stateFlags, and
 * handleSquareAction acts on the resulting code. Moves that need promotion crossfade to a
 * promotion view whose taps go through onPromotionSquareClicked. Subclasses supply the views and
 * game, and refreshBoard redraws from the position's FEN after each move animation.
 */
package com.dorvinex.common.ui;

import app.core.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dorvinex.common.util.BoardUtil;
import com.dorvinex.common.util.MoveAnnouncer;
import com.dorvinex.common.util.ServerLogger;
import com.dorvinex.common.views.BaseBoardView;
import com.dorvinex.common.views.PromotionPieceView;

import androidx.core.view.ViewCompat;

import app.core.MainUtil;
import accessibility.BoardAccessHelper;
import accessibility.PromotionAccessHelper;
import app.board.BoardController;
import app.board.PgnNotation;

import chess.annotation.PgnParseException;
import chess.annotation.PgnReader;
import chess.game.Game;
import chess.move.Move;
import chess.position.Position;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public abstract class BaseBoardFragment extends Fragment implements BaseBoardView.MoveListener, BoardAccessHelper.BoardListener {

	public static final String TAG = BaseBoardFragment.class.getSimpleName();
	public BoardController boardController;
	/**
	 * Position of the last ACTION_UP on the board, written by the touch listener and read by the
	 * click listener that fires after it.
	 */
	private float touchX, touchY;
	protected float promoTouchX, promoTouchY;
	/**
	 * Square of the currently selected piece; meaningful only while bit 16 of
	 * boardController.stateFlags is set.
	 */
	private int fromX, fromY;
	protected boolean promotionActive;
	private boolean accessibilityEnabled;
	protected PromotionPieceView pendingPromotionView;
	protected BaseBoardView pendingBoardView;
	private int virtualViewId;
	/**
	 * When true, plain touch and click handling stays on even with a screen reader running, and
	 * onCellClick ignores accessibility clicks.
	 */
	private boolean doubleTapAccessibilityNotWorking;
	private boolean debugLogging;

	/**
	 * The tens digit of a piece value gives its side: 1 for side 0, 2 for side 1. For example, 23
	 * / 10 = 2 matches only side 1, and any other side value returns false.
	 */
	public static boolean isCorrectSideToPlay(byte piece, int side) {
		return (side == 0 && piece / 10 == 1) || (side == 1 && piece / 10 == 2);
	}

	/**
	 * Shows the board while promotion is active and the promotion view otherwise, so it must run
	 * before promotionActive is flipped. Below HONEYCOMB_MR1 the views swap at once; otherwise
	 * both fade over 300 ms, and the hidden view becomes GONE only when its fade ends.
	 */
	private void crossfadeViews(final BaseBoardView boardView, final PromotionPieceView promotionView) {
		View showView = promotionActive ? boardView : promotionView;
		View hideView = promotionActive ? promotionView : boardView;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			showView.setVisibility(View.VISIBLE);
			hideView.setVisibility(View.GONE);
			return;
		}
		// The null listener drops the GONE-on-end listener left from when this view was last faded
		// out, which would otherwise hide it again.
		showView.setAlpha(0f);
		showView.setVisibility(View.VISIBLE);
		showView.animate().alpha(1f).setDuration(300).setListener(null);
		final View hiddenView = hideView;
		hideView.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				hiddenView.setVisibility(View.GONE);
			}
		});
	}

	private int[] getLegalMoveSquares(int x, int y) {
		if (getBoardView().isFlipped()) {
			x = 7 - x;
			y = 7 - y;
		}
		// square index counted from the opposite corner of the board
		int sq = 8 - x + y * 8;
		// Worked example: x = 0, y = 7 gives 8 - 0 + 56 = 64, then 0; x = 7, y = 0 gives 1, then
		// 63, so screen row 0 holds squares 56 to 63.
		sq = 64 - sq;
		Log.d(TAG, "from sqi " + sq + " x " + x + " y " + y);
		List<Character> legalMoves = getGame().getPosition().getLegalMoves(sq);
		int[] legalSquares = new int[legalMoves.size()];
		int lsi = 0;
		for (char legalMove : legalMoves) {
			int toSqr = Move.toSquare(legalMove);
			legalSquares[lsi++] = toSqr;
		}
		return legalSquares;
	}

	// returns true only when an illegal move was attempted
	public boolean handleSquareAction(int x, int y, byte[] board, int fromX, int fromY, short action) {
		BaseBoardView bview = getBoardView();
		boolean moveComplete = true;
		// Codes come from computeTouchResult; 0 (empty square) and 3 (wrong side) match no case,
		// change nothing and return false.
		switch (action) {

		// The announcement names the piece on the tapped square, which on a deselect is the one
		// that was selected.
		case 4:
			if (boardController.ready) {
				getBoardView().hasLegalMoves = false;
			}
			getBoardView().hideCursor();
			if (isAccessibilityEnabled()) {
				byte srcPiece = board[y * 8 + x];
				String srcPieceDesc = MoveAnnouncer.describePiece(getContext(), srcPiece);
				String msg = getString(R.string.acc_piece_deselected, srcPieceDesc);
				bview.announceForAccessibility(msg);
				logDebug("4 announce: " + msg);
			}
			break;

		case 2:
			bview.hasLegalMoves = false;
			// Status 3 means a promotion choice is needed, 1 means the move was accepted, and any
			// other value is treated as illegal.
			int moveStatus = boardController.makeHumanMove(x, y, board, fromX, fromY, getGame());
			Log.d(TAG, "make human move, status " + moveStatus);
			if (moveStatus == 3) {
				togglePromotionMode(getBoardView(), getPromotionView());
			} else {
				if (moveStatus != 1) {
					Log.d(TAG, "illegal move was made");
					getBoardView().hideCursor();
					if (isAccessibilityEnabled()) {
						bview.announceForAccessibility(getString(R.string.acc_invalid_move));
						bview.announceForAccessibility(getString(R.string.acc_piece_deselected));
					}
					return moveComplete;
				}
				showLegalMoves(bview);
			}
			break;

		case 1:
			Log.d(TAG, "cursor setTouch xy " + x + y + " show legal " + boardController.ready);
			logDebug("cursor setTouch xy " + x + y + " show legal " + boardController.ready);
			bview.setCursor(x, y);
			if (boardController.ready) {
				bview.setLegalMoves(getLegalMoveSquares(x, y));
			}
			if (isAccessibilityEnabled()) {
				byte srcPiece = board[y * 8 + x];
				String srcPieceDesc = MoveAnnouncer.describePiece(getContext(), srcPiece);
				String msg = getString(R.string.acc_piece_selected, srcPieceDesc);
				bview.announceForAccessibility(msg);
				logDebug("1 announce: " + msg);
			}
			break;
		}
		return false;
	}

	/**
	 * Passes the game and board view to PgnNotation.updateAnimation; both callers use it after a
	 * move has been accepted.
	 */
	private void showLegalMoves(BaseBoardView bview) {
		PgnNotation.updateAnimation(getGame(), true, bview, true);
	}

	/**
	 * Choices are laid out four per row, so position = y * 4 + x; a tap at x = 2, y = 0 gives 2.
	 * The view toggles back to the board before the index check, so an out-of-range cell still
	 * closes promotion without applying anything.
	 */
	private void onPromotionSquareClicked(int x, int y, PromotionPieceView promoView, BaseBoardView boardView) {
		logDebug("onPromoSquareClicked x " + x + " y " + y);
		if (x >= 8 || y >= 8 || x < 0 || y < 0) {
			return;
		}
		promoView.setSelectedSquare(x, y);
		promoView.refresh();
		togglePromotionMode(boardView, promoView);
		int position = y * 4 + x;
		logDebug("position " + position);
		if (position >= PromotionPieceView.sideZeroSymbols.length) {
			return;
		}
		Log.d(TAG, "promotion position " + position);
		int moveStatus = boardController.applyPromotion(position, getGame());
		if (moveStatus == 1) {
			onPromotionPieceSelected(position);
		}
	}

	// result codes: 0 empty square, 1 piece selected, 2 move attempted, 3 wrong side, 4 deselected
	protected short computeTouchResult(byte piece, int x, int y) {
		// bit 16 of the state flags marks a selected piece
		boolean isPieceSelected = MainUtil.hasBit((byte) 16, boardController.stateFlags);
		Log.d(TAG,
				"is piece selected " + isPieceSelected + " x " + x + " y " + y + " piece " + piece + " srcx "
						+ fromX + " srcY " + fromY);
		logDebug("is piece selected " + isPieceSelected + " x " + x + " y " + y + " piece " + piece + " srcx "
				+ fromX + " srcY " + fromY);
		short touchResult = 1;
		// With nothing selected, an empty square yields 0, a piece of the side to move becomes the
		// selection and sets bit 16, and an opponent piece yields 3.
		if (!isPieceSelected) {
			if (piece == 0) {
				touchResult = 0;
			} else {
				boolean correctSideToPlay = isCorrectSideToPlay(piece, getGame().getPosition().getToPlay());
				logDebug("correct side to play " + correctSideToPlay);
				if (correctSideToPlay) {
					touchResult = 1;
					fromX = x;
					fromY = y;
					boardController.stateFlags = MainUtil.orBits((byte) 16, boardController.stateFlags);
				} else {
					touchResult = 3;
				}
			}
		} else if (fromX == x && fromY == y) {
			touchResult = 4;
			boardController.stateFlags = MainUtil.maskBits((byte) 16, boardController.stateFlags);
		} else {
			// Another own piece moves the selection there and keeps bit 16 set; any other square
			// is a move attempt and clears the bit.
			byte fromPiece = getBoardView().board[fromY * 8 + fromX];
			if (BoardUtil.isSameSide(piece, fromPiece)) {
				touchResult = 1;
				fromX = x;
				fromY = y;
			} else {
				touchResult = 2;
				boardController.stateFlags = MainUtil.maskBits((byte) 16, boardController.stateFlags);
			}
		}
		return touchResult;
	}

	private void onBoardSquareClicked(BaseBoardView boardView, int x, int y) {
		logDebug("onclick x " + x + " y " + y);
		// Taps in the margins floor to -1, or to 8 and beyond, and are dropped here.
		if (x >= 8 || y >= 8 || x < 0 || y < 0) {
			return;
		}
		logDebug("clicked x " + x + " y " + y + " sqsize " + boardView.squareSize);
		byte[] board = boardView.board;
		// Read before computeTouchResult, which overwrites fromX and fromY when a piece is
		// selected; on a move attempt they hold the origin square.
		final int fx = fromX;
		final int fy = fromY;
		final short touchResult = computeTouchResult(board[y * 8 + x], x, y);
		logDebug("handleTouch = " + touchResult);
		handleSquareAction(x, y, board, fx, fy, touchResult);
	}

	private void setBoardClickListeners() {
		getBoardView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "setOnClickListener onclick, mDoubleTapAccessibilityNotWorking "
						+ doubleTapAccessibilityNotWorking);
				// With a working screen reader double tap, clicks arrive through onCellClick from
				// the accessibility helper instead.
				if (MoveAnnouncer.isScreenReaderActive(getContext())
						&& !doubleTapAccessibilityNotWorking) {
					return;
				}
				BaseBoardView boardView = getBoardView();
				int boardWidth = boardView.getWidth();
				int boardHeight = boardView.getHeight();
				// The horizontal margin is subtracted from both coordinates. Example: width 1000
				// and squareSize 120 give hMargin (1000 - 960) / 2 = 20, so touchX 145 maps to
				// floor(125 / 120) = 1.
				int hMargin = (boardWidth - boardView.squareSize * 8) / 2;
				int x = (int) Math.floor((touchX - hMargin) / boardView.squareSize);
				int y = (int) Math.floor((touchY - hMargin) / boardView.squareSize);
				onBoardSquareClicked(boardView, x, y);
			}
		});
		getBoardView().setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Log.d(TAG, "on long click");
				logDebug("on long click, isacc " + accessibilityEnabled + " mVirtualViewId " + virtualViewId);
				// Uses the accessibility flag cached in onCreate; returning true keeps the long
				// press from also firing a click.
				if (accessibilityEnabled) {
					String msg = MoveAnnouncer.describePosition(getContext(), getGame());
					getBoardView().announceForAccessibility(msg);
					logDebug("long click " + msg);
				}
				return true;
			}
		});
	}

	// Records where the board was last touched so the click listener can find the square
	private void setBoardTouchListener() {
		getBoardView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The subclass sees each event first, but false is always returned so the view
				// still produces the click. A consumed event leaves touchX and touchY unchanged.
				boolean touchConsumed = onBoardTouch(v, event);
				if (touchConsumed) {
					return false;
				}
				if (!MoveAnnouncer.isScreenReaderActive(getContext()) || doubleTapAccessibilityNotWorking) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						touchX = event.getX();
						touchY = event.getY();
						Log.d(TAG, "ontouch eventx " + touchX + " y " + touchY);
					}
				} else {
					logDebug("Not handling ontouch, let touch explorer do it");
				}
				return false;
			}
		});
	}

	/**
	 * No click listener is attached while a screen reader handles double tap; promotion picks then
	 * come through onCellClick with isPromo set.
	 */
	private void setPromotionClickListener(final PromotionPieceView promotionView, final BaseBoardView boardView) {
		if (MoveAnnouncer.isScreenReaderActive(getContext())
				&& !doubleTapAccessibilityNotWorking) {
			return;
		}
		promotionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the board, no margin is subtracted: the promotion grid starts at the
				// view's origin.
				final int x = (int) Math.floor(promoTouchX / promotionView.squareSize);
				final int y = (int) Math.floor(promoTouchY / promotionView.squareSize);
				Log.d(TAG, "promotion view clicked " + x + " y " + y);
				onPromotionSquareClicked(x, y, promotionView, boardView);
			}
		});
	}

	private void setPromotionTouchListener(final PromotionPieceView promotionView) {
		promotionView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consume = false;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					promoTouchX = event.getX();
					promoTouchY = event.getY();
					Log.d(TAG, "ontouch promo view " + promoTouchX + " " + promoTouchY);
				}
				return consume;
			}
		});
	}

	/**
	 * Mirrors the parsed rows when the controller is flipped, so the view always receives squares
	 * in screen order.
	 */
	private void setBoardFen(String newFen) {
		Log.d(TAG, "set board fen " + newFen + " flipped " + boardController.flipped);
		byte[] position = PgnNotation.parseSquareBits(newFen);
		Log.d(TAG, "board array " + Arrays.toString(position));
		if (boardController.flipped) {
			position = BoardUtil.flipRows(position);
			Log.d(TAG, "flip board");
		}
		getBoardView().setBoard(position);
		Log.d(TAG, "calling refresh board");
		if (accessibilityEnabled) {
			MoveAnnouncer.announceCurrentMove(getContext(), getGame());
		}
	}

	/**
	 * Every message goes to the Android log; it also goes to ServerLogger, prefixed PBF, when
	 * logging was enabled in onCreate.
	 */
	private void logDebug(String msg) {
		if (debugLogging) {
			ServerLogger.getInstance().appendLog("PBF " + msg);
		}
		Log.d(TAG, msg);

	}

	protected abstract BaseBoardView getBoardView();

	protected abstract PromotionPieceView getPromotionView();

	protected abstract void onPromotionPieceSelected(int i);

	protected abstract boolean onBoardTouch(View v, MotionEvent event);

	protected abstract Game getGame();

	protected abstract void onMoveAnimationEnd(boolean userMove);

	/**
	 * Listeners and accessibility delegates are rebound on every resume once the subclass has a
	 * board view.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getBoardView() != null) {
			initBoardView();
		}
	}

	@Override
	public void onAnimationFinished(boolean userMove) {
		// The animation can end after the fragment is detached, leaving nothing to redraw.
		if (getContext() == null) {
			return;
		}
		Log.d(TAG, "move animation complete, last move " + getGame().getLastMove());
		refreshBoard();
		onMoveAnimationEnd(userMove);
	}

	/**
	 * Accessibility helpers are installed only when a screen reader is active at this moment; both
	 * report back to this fragment, which routes their taps into onCellClick.
	 */
	protected void initBoardView() {
		setBoardClickListeners();
		setBoardTouchListener();
		final BaseBoardView boardView = getBoardView();
		PromotionPieceView promotionView = getPromotionView();
		if (promotionView != null) {
			setPromotionClickListener(promotionView, boardView);
			setPromotionTouchListener(promotionView);
		}
		boolean accEnabled = MoveAnnouncer.isScreenReaderActive(getContext());
		logDebug("enabled " + accEnabled);
		if (accEnabled) {
			boardView.hoverListener = new BoardAccessHelper(getContext(), boardView, this);
			ViewCompat.setAccessibilityDelegate(boardView, boardView.hoverListener);
			if (promotionView != null) {
				promotionView.hoverListener = new PromotionAccessHelper(getContext(), promotionView, this);
				ViewCompat.setAccessibilityDelegate(promotionView, promotionView.hoverListener);
			}
		}
		boardView.setMoveListener(this);
	}

	/**
	 * Asks MoveAnnouncer on every call, unlike the accessibilityEnabled field, which is cached
	 * once in onCreate.
	 */
	public boolean isAccessibilityEnabled() {
		return MoveAnnouncer.supportsScreenReader(getContext());
	}

	@Override
	public void onCellClick(int cell, boolean isPromo) {
		logDebug("on acc click " + cell + " ispromo " + isPromo + " mDoubleTapAccessibilityNotWorking "
				+ doubleTapAccessibilityNotWorking);
		if (doubleTapAccessibilityNotWorking) {
			return;
		}
		if (isPromo) {
			// Promotion cells pass the index as x with y = 0, which y * 4 + x turns back into the
			// same position; board cells run row by row, so cell 19 is x = 3, y = 2.
			onPromotionSquareClicked(cell, 0, getPromotionView(), getBoardView());
		} else {
			int x = cell % 8;
			int y = cell / 8;
			onBoardSquareClicked(getBoardView(), x, y);
		}
	}

	@Override
	public void onCellLongClick(int cell, boolean isPromo) {
		Log.d(TAG, "on acc long click " + cell);
	}

	protected void onKeyMove(char keyChar, Game game) {
		int moveStatus = PgnNotation.tryApplyMove(keyChar, game);
		// A status of 1 means the key produced an accepted move, which is then animated like a
		// tapped one.
		if (moveStatus == 1) {
			showLegalMoves(getBoardView());
		}
	}

	@Override
	public void onCellAnnounced(int cell, boolean isPromo) {
		logDebug("on touch " + cell);
		virtualViewId = cell;
	}

	/**
	 * Null text shows an empty-clipboard toast and returns null; parse and read failures print
	 * their trace and also return null. The text is read as UTF-8 bytes.
	 */
	protected Game parseGameFromString(String gameText) {
		try {
			if (gameText != null) {
				ByteArrayInputStream bin = new ByteArrayInputStream(gameText.getBytes(PgnNotation.utf8));
				Game game = new PgnReader(bin, "filename").parseGame();
				Log.d(TAG, "parsed game " + game.getTitle() + " " + game.getSummary());
				return game;
			}
			Toast.makeText(getContext(), getString(R.string.empty_clipboard), Toast.LENGTH_LONG).show();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (PgnParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "oncreate Parentboard frag");
		// Cached once, so this field does not see a screen reader switched on later.
		accessibilityEnabled = isAccessibilityEnabled();
		BoardController.instance = null;
		boardController = BoardController.getInstance(getContext(), false);
		Log.d(TAG, "mBoardController is " + boardController);
		debugLogging = ServerLogger.isLoggingEnabled(getContext());
	}

	public void refreshBoard() {
		Log.d(TAG, "refreshBoard, game " + getGame());
		// Clearing first means a position with no last move shows no highlight.
		getBoardView().setHighlightSquares(-1, -1, -1, -1);
		if (getGame() != null) {
			Game game = getGame();
			boardController.warnIfGameMissing(game);
			Position position = game.getPosition();
			Move lastMove = position.getLastMove();
			Log.d(TAG, "refreshboard lastmove " + lastMove);
			if (lastMove != null && !lastMove.isNull()) {
				int[] src = PgnNotation.squareCoords(lastMove.getFromSquare(), getBoardView().isFlipped());
				int[] dst = PgnNotation.squareCoords(lastMove.getToSquare(), getBoardView().isFlipped());
				Log.d(TAG, "highlight from: " + Arrays.toString(src) + " to " + Arrays.toString(dst));
				getBoardView().setHighlightSquares(src[0], src[1], dst[0], dst[1]);
			}
			setBoardFen(position.getFen());
		} else {
			Log.d(TAG, "getGame is null");
		}
	}

	public void setDoubleTapAccessibilityNotWorking(boolean doubleTapAccessibilityNotWorking) {
		this.doubleTapAccessibilityNotWorking = doubleTapAccessibilityNotWorking;
	}

	/**
	 * Called once to open the promotion view and once to close it. Opening remembers both views
	 * and announces the prompt, and the side is set on every call so the choices match the player
	 * to move.
	 */
	public void togglePromotionMode(BaseBoardView boardView, PromotionPieceView promotionView) {
		promotionView.setSide(getGame().getPosition().getToPlay());
		if (promotionActive) {
			crossfadeViews(boardView, promotionView);
		} else {
			pendingBoardView = boardView;
			pendingPromotionView = promotionView;
			crossfadeViews(boardView, promotionView);
			MoveAnnouncer.announceResource(getContext(), R.string.acc_msg_select_promo);
		}
		// Flipped last because crossfadeViews picks its direction from the old value.
		promotionActive = !promotionActive;
	}
}
