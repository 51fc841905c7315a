/*
 * Runs the board screen for a single game against an engine, an online opponent or a cloud
 * opponent, with the right controller chosen by EngineFactory from the mode argument. Moves come
 * in through board touches, the accessibility command box and speech recognition, and all of them
 * end in the shared GameEngine controller's Game. The base class's move animation then calls back
 * into onMoveAnimationEnd, which checks whether the game is over, hands the turn to the
 * controller, updates the captured-piece rows and plays sounds. Controller output comes back
 * through onOutput and onStatusChanged. finishGame is the single exit path: it records the result,
 * saves engine games and logs the end event once. Since onDestroy nulls the controller, the
 * callbacks that can run after it check for null first.
 */
package com.dorvinex.moves.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.common.ui.BaseBoardFragment;
import com.dorvinex.common.ui.BoardThemeActivity;
import com.dorvinex.common.ui.ConfirmDialogFragment;
import com.dorvinex.common.ui.IndexListener;
import com.dorvinex.common.util.CustomTypeFaceSpan;
import com.dorvinex.common.util.ErrorLogger;
import com.dorvinex.common.util.MoveAnnouncer;
import com.dorvinex.common.util.PgnTextUtil;
import com.dorvinex.common.views.BaseBoardView;
import com.dorvinex.common.views.PromotionPieceView;
import com.dorvinex.common.views.TypefaceCache;
import com.dorvinex.moves.MyApplication;
import com.dorvinex.moves.R;
import com.dorvinex.moves.convert.OnlineGameController;
import com.dorvinex.moves.engine.EngineFactory;
import com.dorvinex.moves.engine.EngineGameController;
import com.dorvinex.moves.engine.EngineListener;
import com.dorvinex.moves.engine.GameEngine;
import com.dorvinex.moves.engine.OnlineGamePresenter;
import com.dorvinex.moves.multiplayer.ui.BoardChatFragment;
import com.dorvinex.moves.pojo.ClockInstance;
import com.dorvinex.moves.pojo.GamePlay;
import com.dorvinex.moves.pojo.GamesVO;
import com.dorvinex.moves.pojo.LocalChallenge;
import com.dorvinex.moves.pojo.OnlineGamePlay;
import com.dorvinex.moves.pojo.UserPlayer;
import com.dorvinex.moves.prefs.EventNames;
import com.dorvinex.moves.prefs.GameEventLogger;
import com.dorvinex.moves.prefs.MoveDispatcher;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.prefs.StatsUpdater;
import com.dorvinex.moves.report.ReportUserFragment;
import com.dorvinex.moves.service.SavePgnIntentService;
import com.dorvinex.moves.speech.SpeechCallback;
import com.dorvinex.moves.speech.SpeechManager;
import com.dorvinex.moves.views.BoardView;

import accessibility.AccessibilityPrefs;
import app.core.AppConstants;
import app.core.MainUtil;
import app.board.PgnNotation;
import app.billing.BillingHelper;
import chess.Notation;
import chess.game.Game;
import chess.move.Move;
import chess.position.Position;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * GameBoardFragment.java
 * This class handles the logic for the Board screen
 *
 */
public class GameBoardFragment extends BaseBoardFragment implements EngineListener, View.OnClickListener, IndexListener,
        View.OnLongClickListener,
        SpeechCallback,
        SpeechManager.SpeechResultListener,
        TextToSpeech.OnInitListener,
        MoveDispatcher.MoveListener {

    /**
     * Parcelled game description taken from the arguments in onCreate; most of the view setup and
     * logging reads mode, colour and blindfold settings from here.
     */
    GamePlay gamePlay;
    private TextToSpeech textToSpeech;
    public BoardView boardView;
    public PromotionPieceView promotionView;
    private TextView capturedTopView, capturedDownView, opponentNameView;
    private Toolbar toolbar;
    private ImageView abortButton;
    private LinearLayout gameButtonsLayout, gameOverButtonsLayout;
    private ProgressBar progressBar;
    /**
     * Wall-clock time of the previous handed-over move, used by onMoveAnimationEnd to write each
     * move's thinking time as a game comment.
     */
    private long lastMoveTime = System.currentTimeMillis();
    /**
     * Mode from the "mode" argument; it decides which controller EngineFactory builds and, with
     * value 1, forces the colour-based board orientation in onCreateView.
     */
    private int mode;
    private GameEngine gameController;
    /**
     * True until the first onOutput of a running game, which shows the game buttons once and
     * schedules them to hide.
     */
    private boolean firstStatusShown = true;
    private SoundPool soundPool;
    private int moveSoundId;
    private int gameOverSoundId;
    private int captureSoundId;
    private AudioManager audioManager;
    private ViewGroup boardParentLayout;
    private EditText commandBox;
    /**
     * Once true, set by finishGame or restored as "remo", onMoveAnimationEnd stops checking for
     * game over and no longer hands moves to the controller.
     */
    private boolean replayMode;
    private boolean gameStartLogged;
    /**
     * Set when GameStart is logged in onResume; finishGame subtracts it from the current time to
     * get the game length.
     */
    private long gameStartTime;
    /**
     * Short reason tag set by the end paths (abort, resign, mate, draws) and passed to the GameEnd
     * event; it stays null if the game ends another way.
     */
    private String endReason;
    private boolean gameEndLogged;
    public static final char[] charTableA = {'u', 's', 'r', 'r', 't', 'g'},
            charTableB = new char[]{'u', 's', 'r', 'r', 't', 'g', 'b', 'l'};
    /**
     * Posts delayed message 1 to hide the toolbar, and message 0 to redraw and re-check the board.
     */
    private BoardHandler handler;
    private Typeface pieceFont;
    private SpeechManager speechController;
    private String[] pieceNames;
    /**
     * "w", "l" or "d" for a finished computer game, filled in by finishGame; null before that, and
     * it is sent as-is with the share events.
     */
    private String resultCode;
    /**
     * Turns text typed in the accessibility command box into moves or into the command callbacks
     * this fragment implements.
     */
    MoveDispatcher commandParser = new MoveDispatcher();
    /**
     * True when the game description already carried a result (result not -1), so finishGame skips
     * the game-over sound and skips saving again.
     */
    private boolean hasResult;
    /**
     * Counts the takebacks that had to undo a second ply to get back to the user's turn; it is
     * saved with the game.
     */
    private int takebackCount;


    public GameBoardFragment() {
    }

    /**
     * Writes the action code as a "[%act N]" comment into the game record; onPause writes 0 and
     * onResume writes 1.
     */
    private void sendActionLog(int action) {
        sendLog("[%act " + action + "]");
    }

    /**
     * Adds the text as a comment at the game's current position; it does nothing once the
     * controller is released or before a game exists.
     */
    private void sendLog(String msg) {
        if (gameController != null && gameController.game != null) {
            gameController.game.addComment(msg);
        }
    }

    /**
     * Packs colour, mode, the GamePlay and its user-is-white flag into arguments; onCreate reads
     * "mode" and "gp" and onCreateView reads "color", so these keys must match there.
     */
    public static GameBoardFragment newInstance(int color, GamePlay gp) {
        GameBoardFragment gFragment = new GameBoardFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("color", color);
        bundle.putInt("mode", gp.mode);
        bundle.putParcelable("gp", gp);
        bundle.putBoolean("iuw", gp.isUserWhite);
        gFragment.setArguments(bundle);
        return gFragment;
    }

    /**
     * Appends one piece glyph, set in the piece typeface so it draws as a piece, followed by a
     * count when more than one is missing. For example, 3 and 'p' give "p3", 1 gives just "p", and
     * 0 or a negative count (possible after promotions) appends nothing.
     */
    private void appendPieceCount(int pieceCount, SpannableStringBuilder b, char pChar) {
        if (pieceCount > 0) {
            int startIndex = b.length();
            b.append(pChar);
            int endIndex = b.length();
            b.setSpan(new CustomTypeFaceSpan("", pieceFont), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (pieceCount > 1) {
                b.append(String.valueOf(pieceCount));
            }
        }
    }

    /**
     * Only engine games can be aborted, and only within the first two plies, which lets each side
     * make at most one move.
     */
    boolean canAbortGame() {
        return isComputerGame() && gameController.game.getPlyCount() <= 2;
    }

    /**
     * Ends with status 1, which finishGame maps to result "d" for an engine game, so an aborted
     * engine game is still saved, as a draw, when it had no earlier result.
     */
    private void abortGame() {
        showToast(R.string.game_aborted);
        finishGame(1);
        MoveUtils.logEventWithParam(getEventName(), new String(EventNames.action), "abort", getAppInstance(), null);
        endReason = "abort";
    }

    /**
     * Request code 4 comes back to onIndexSelected as choice 4, which calls abortGame; no dialog
     * appears once the abort window has passed.
     */
    private void confirmAbort() {
        if (canAbortGame()) {
            ConfirmDialogFragment.newInstance(this, R.string.title_abort, getString(R.string.msg_abort),
                    R.string.btn_yes, R.string.cancel, 4).
                    show(getChildFragmentManager(), "adlg");
        }
    }

    /**
     * Choice 1 of the draw dialog arrives here and passes the offer to the online presenter; this
     * path casts, so it needs an online controller.
     */
    private void acceptDraw() {
        ((OnlineGamePresenter) gameController).offerDraw(getContext());
    }

    /**
     * A draw may only be offered on the user's own turn. If the presenter throws
     * ChallengeStateException, the error is logged with the challenge id and state, and the turn
     * counts as not the user's, so the user sees the error toast.
     */
    private void confirmDrawOffer() {
        OnlineGamePresenter gc = (OnlineGamePresenter) gameController;
        boolean isMyTurn = false;
        try {
            isMyTurn = gc.checkIsMyTurn();
        } catch (OnlineGamePresenter.ChallengeStateException exc) {
            try {
                MoveUtils.logEventWithParam(GameBoardFragment.class.getSimpleName(), "UExcp", "onCl: IGSE", (MyApplication) getActivity().getApplication(), gc.challengeId + " gs: " + gc.challenge.gameState);
            } catch (Exception e) {
            }

        }

        if (!isMyTurn) {
            Toast.makeText(getContext(), R.string.error_offer_draw, Toast.LENGTH_LONG).show();
        } else {
            ConfirmDialogFragment.newInstance(this, R.string.title_offer_draw, getString(R.string.msg_offer_draw),
                    R.string.btn_yes, R.string.cancel, 1).
                    show(getChildFragmentManager(), "ddlg");
        }
    }

    /**
     * Online and cloud games resign through their controllers; engine games record a loss (-1) in
     * stats and rating here. finishGame then gets 2 when the controller is active and 0 otherwise,
     * and both map to "l" in finishGame's result code.
     */
    private void resignGame() {
        if (gameController.isOnlineMode()) {
            ((OnlineGamePresenter) gameController).resign(getContext());
        } else if (gameController.isCloudMode()) {
            ((OnlineGameController) gameController).resign(getContext());
        } else {
            //AI mode
            StatsUpdater.recordResult(-1, gameController, gamePlay, getContext());
            showToast(R.string.you_lost);
            gameController.updateUserRating(getContext(), -1, getNotationMode());
        }
        finishGame(gameController.active ? 2 : 0);
        MoveUtils.logEventWithParam(getEventName(), new String(EventNames.action), new String(EventNames.resign), getAppInstance(), null);
        endReason = "resign";
    }

    /**
     * Request code 2 comes back to onIndexSelected as choice 2, which calls resignGame.
     */
    private void confirmResign() {
        ConfirmDialogFragment.newInstance(this, R.string.title_resign, getString(R.string.msg_resign),
                R.string.btn_yes, R.string.cancel, 2).
                show(getChildFragmentManager(), "rdlg");
    }

    /**
     * Checks the end conditions in a fixed order: mate, stalemate, fifty-move rule, threefold
     * repetition, then insufficient material. Mate and stalemate take winStatus from the game's
     * status, the three other draws keep 1, and no ending sets 0. statusCode is 1 or -1 for mate
     * and 0 for the draws, and it feeds stats and rating only for engine games.
     */
    private boolean checkGameOver() {
        boolean isAI = isComputerGame();
        Game game = gameController.game;
        Position pos = game.getPosition();
        boolean isGameOver = false;
        int winStatus = 1;
        int statusCode = -2;//other
        if (pos.isMate()) {
            showToast(R.string.checkmate);
            int side = pos.getToPlay();
            // Which side won depends on side to move and on whether the controller is active. For
            // example, active with side 1 to move gives statusCode 1, and active with side 0 to
            // move gives -1.
            boolean isWhiteMove = gameController.active ? side == 1 : side == 0;
            winStatus = gameController.game.getStatus();
            statusCode = isWhiteMove ? 1 : -1;
            isGameOver = true;
            if (isAI) {
                StatsUpdater.recordResult(statusCode, gameController, gamePlay, getContext());
                MoveUtils.logEventWithParam(getEventName(), new String(EventNames.action), new String(EventNames.mate), getAppInstance(), null);
            }
            endReason = "mate";
        } else if (pos.isStalemate()) {
            showToast(R.string.stalemate);
            winStatus = gameController.game.getStatus();
            statusCode = 0;
            if (isAI) {
                StatsUpdater.recordResult(statusCode, gameController, gamePlay, getContext());
                MoveUtils.logEventWithParam(getEventName(), new String(EventNames.action), new String(EventNames.stalemate), getAppInstance(), null);
            }
            isGameOver = true;
            endReason = "stalemate";
        } else if (pos.isFiftyMoveDraw()) {
            showToast(R.string.draw_50moves);
            statusCode = 0;
            if (isAI) {
                StatsUpdater.recordResult(statusCode, gameController, gamePlay, getContext());
                MoveUtils.logEventWithParam(getEventName(), new String(EventNames.action), new String(EventNames.fiftyMoveDraw), getAppInstance(), null);
            }
            isGameOver = true;
            endReason = "50Draw";
        } else {
            boolean offerRepetitionDraw = false;
            try {
                // If the repetition check throws an index error, it is logged with the current
                // node and the PGN and treated as no repetition, so the remaining checks still
                // run.
                offerRepetitionDraw = game.isThreefoldRepetition();
            } catch (ArrayIndexOutOfBoundsException ex) {
                try {
                    MoveUtils.logEventWithParam(GameBoardFragment.class.getSimpleName(), "UExcp", "chGaSt", (MyApplication) getActivity().getApplication(), "cn: " + gameController.game.getCurNode() + " pgn: " + PgnNotation.exportPgn(gameController.game));
                } catch (Exception exc) {

                }
                offerRepetitionDraw = false;
            }
            if (offerRepetitionDraw) {
                showToast(R.string.draw_threefold);
                statusCode = 0;
                if (isAI) {
                    StatsUpdater.recordResult(statusCode, gameController, gamePlay, getContext());
                    MoveUtils.logEventWithParam(getEventName(), new String(EventNames.action), new String(EventNames.repetitionDraw), getAppInstance(), null);
                }
                isGameOver = true;
                endReason = "3fold";
            } else if (game.getPosition().isInsufficientMaterial()) {
                showToast(R.string.draw_insufficient_material);
                statusCode = 0;
                if (isAI) {
                    StatsUpdater.recordResult(statusCode, gameController, gamePlay, getContext());
                    MoveUtils.logEventWithParam(getEventName(), new String(EventNames.action), new String(EventNames.materialDraw), getAppInstance(), null);
                }
                isGameOver = true;
                endReason = "material";
            } else {
                winStatus = 0;
            }
        }

        // Online games can also end on the server side, for example by resignation or time, so
        // when no board ending is found the presenter is asked and its result is used.
        if (gameController.isOnlineMode() && !isGameOver) {
            OnlineGamePresenter gc = (OnlineGamePresenter) gameController;
            isGameOver = gc.isGameOver();
            if (isGameOver) {
                winStatus = gc.getResult();
            }
        }

        if (isGameOver) {
            finishGame(winStatus);
            if (isAI) {
                gameController.updateUserRating(getContext(), statusCode, getNotationMode());
            }
        }

        return isGameOver;
    }

    /**
     * Binds the button row to this fragment. It hides takeback online and the draw offer for modes
     * 1 and 12, adds long-press to the navigation arrows, and turns on the typed-command box only
     * while a screen reader is active.
     */
    private void setupButtons(ViewGroup root) {
        ImageView takeBackbtn = (ImageView) root.findViewById(R.id.imgTakeback);
        takeBackbtn.setOnClickListener(this);
        if (gameController.isOnlineMode()) {
            takeBackbtn.setVisibility(View.GONE);
        }
        ImageView offerDrawbtn = (ImageView) root.findViewById(R.id.imgOfferDraw);
        offerDrawbtn.setOnClickListener(this);
        abortButton = (ImageView) root.findViewById(R.id.imgAbort);
        abortButton.setOnClickListener(this);

        // The cloud controller (mode 12) has no draw offer of its own.
        if (gamePlay.mode == 1 || gamePlay.mode == 12) {
            offerDrawbtn.setVisibility(View.GONE);
        }
        ImageView resignbtn = (ImageView) root.findViewById(R.id.imgResign);
        resignbtn.setOnClickListener(this);

        gameButtonsLayout = (LinearLayout) root.findViewById(R.id.parentLayoutGameButtons);

        ImageView imgMoveLeftbtn = (ImageView) root.findViewById(R.id.imgMoveLeft);
        imgMoveLeftbtn.setOnClickListener(this);
        imgMoveLeftbtn.setOnLongClickListener(this);
        ImageView imgShareBtn = (ImageView) root.findViewById(R.id.imgGameShare);
        imgShareBtn.setOnClickListener(this);

        ImageView imgMoveRightbtn = (ImageView) root.findViewById(R.id.imgMoveRight);
        imgMoveRightbtn.setOnClickListener(this);
        imgMoveRightbtn.setOnLongClickListener(this);

        if (MoveAnnouncer.isScreenReaderActive(getContext())) {
            commandBox = (EditText) root.findViewById(R.id.etCommandBox);
            commandBox.setOnClickListener(this);
            commandBox.setVisibility(View.VISIBLE);
            commandBox.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {

                        Editable editable = commandBox.getText();
                        if (editable != null) {
                            // The command is lowercased and trimmed before dispatch, and the box
                            // is cleared afterwards. Returning true consumes Enter; a null text
                            // falls through to false.
                            String cmd = editable.toString().toLowerCase().trim();
                            // Passes the mode, whose turn it is and the live position, along with
                            // this fragment as the listener, so dispatch results come back through
                            // the command callbacks such as offerDraw, resign, undo and promote.
                            commandParser.dispatchCommand(cmd, gamePlay.mode, isUserTurn(), GameBoardFragment.this, getGame().getPosition());
                            commandBox.setText("");
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        gameOverButtonsLayout = (LinearLayout) root.findViewById(R.id.parentLayoutGameOverButtons);
    }

    /**
     * Starts an empty Game on the controller and lets the controller fill in its header tags
     * before the first draw.
     */
    private void createNewGame(GamePlay gamePlay) {
        //init and draw app from scratch
        Game game = new Game();
        gameController.game = game;
        gameController.setGameTags(getContext());

        refreshBoard();
    }

    @Override
    protected Game getGame() {
        return gameController != null ? gameController.game : null;
    }

    /**
     * Online games are identified by the challenge id; every other mode uses the GamePlay's own
     * game id.
     */
    private String getGameId() {
        return gameController.isOnlineMode() ? ((OnlineGamePresenter) gameController).challengeId : gamePlay.gameId;
    }

    /**
     * 2 is used for blindfold games and 1 otherwise; the value is passed to updateUserRating.
     */
    private int getNotationMode() {
        return isBlindfoldMode() ? 2 : 1;
    }

    /**
     * The event name gets an online suffix only for online controllers; when the controller is
     * null, as after onDestroy, the plain game name is used.
     */
    private String getEventName() {
        return gameController != null && gameController.isOnlineMode() ? (new String(EventNames.game) + new String(EventNames.online)) : new String(EventNames.game);
    }

    @Override
    public void onClick(View view) {
        // The arrows only step through the move list. Draw and resign act only while the
        // game-button row is VISIBLE, so taps are ignored after the game ends (GONE) or while the
        // row is faded out (INVISIBLE).
        switch (view.getId()) {
            case R.id.imgMoveRight:
                if (boardController.forward(gameController.game)) {
                    PgnNotation.updateAnimation(gameController.game, true, boardView, false);
                }
                break;
            case R.id.imgMoveLeft:
                if (boardController.undoMove(gameController.game)) {
                    boardView.clearLastFen();
                    refreshBoard();
                    playLastMoveSound();
                }
                break;
            case R.id.imgTakeback:
                requestTakeback();
                break;
            case R.id.imgOfferDraw:
                int visibility = gameButtonsLayout.getVisibility();
                if (visibility == View.VISIBLE) {
                    confirmDrawOffer();
                }
                break;
            case R.id.imgResign:
                visibility = gameButtonsLayout.getVisibility();
                if (visibility == View.VISIBLE) {
                    confirmResign();

                }
                break;
            case R.id.imgAbort:
                confirmAbort();
                break;
            case R.id.imgGameShare:
                // Shares the current game as PGN text with the chess PGN MIME type, then logs the
                // share with the result code, game id and mode.
                String pgn = PgnNotation.exportPgn(gameController.game);
                MainUtil.shareText(getContext(),
                        getString(R.string.open_in_), pgn, "application/x-chess-pgn",
                        getString(R.string.app_name), gameController.game);
                MoveUtils.logEventWithParam(getEventName(), new String(EventNames.action), new String(EventNames.shareEngine), getAppInstance(), resultCode);
                String[] keys = new String[]{"result", "gameid", "mode"};
                String gameId = getGameId();
                Object[] values = new Object[]{resultCode, gameId, gamePlay.mode};
                MoveUtils.logEventWithParams(getContext(), new String(EventNames.shareEngine), keys, values);
                break;
        }
    }

    /**
     * Any non-zero blindfold type counts as blindfold; a null GamePlay or blindfold info counts as
     * sighted.
     */
    private boolean isBlindfoldMode() {
        boolean bFold = false;
        if (gamePlay != null) {
            if (gamePlay.blindfoldInfo != null && gamePlay.blindfoldInfo.blindfoldType != 0) {
                bFold = true;
            }
        }
        return bFold;
    }

    /**
     * Engine games are recognised only by the controller's class, EngineGameController.
     */
    private boolean isComputerGame() {
        return gameController instanceof EngineGameController;
    }

    /**
     * Takeback is allowed only against the engine; in other modes the request does nothing.
     */
    private void requestTakeback() {
        if (isComputerGame()) {
            takeBack();
            MoveUtils.logEventWithParam(getEventName(), new String(EventNames.action), new String(EventNames.takeBack), getAppInstance(), null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is handled here by ignoring it; all other codes go to the base fragment.
        switch (requestCode) {
            case 1:
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    //checks if the touched square has a move for the active game controller
    private boolean isMoveValid(int[] cols, int[] rows, byte[] types) {
        // Speech gives a from and a to square. The from square is tried first; if that alone does
        // not make a move, the to square is tried against the from square. The attempt counts as
        // finished unless the second touch result is 2 and no move was made. A -1 column or row on
        // the from square also finishes it.
        boolean moveFinished = false;
        if (cols[0] != -1 && rows[0] != -1) {
            short touchResult = computeTouchResult(types[0], cols[0], rows[0]);
            boolean moveMade = handleSquareAction(cols[0], rows[0], boardView.board, cols[0], rows[0], touchResult);
            if (moveMade) {
                moveFinished = true;
            } else {
                touchResult = computeTouchResult(types[1], cols[1], rows[1]);
                moveMade = handleSquareAction(cols[1], rows[1], boardView.board, cols[0], rows[0], touchResult);
                if (touchResult != 2 ||
                        moveMade) {
                    moveFinished = true;
                }
            }
        } else {
            moveFinished = true;
        }
        return moveFinished;
    }

    @Override
    public void onPhonemesReady(int[] cols, int[] rows, byte[] types) {
        // Recognition pauses only after a finished attempt; otherwise it keeps listening for the
        // rest of the move.
        boolean isValid = isMoveValid(cols, rows, types);
        if (isValid) {
            speechController.pause();
        }
    }

    /**
     * Undoes one ply and clears a pending promotion picker. If that leaves the engine to move, a
     * second ply is undone and the counter goes up. For example, after the user's move and the
     * engine's reply, one takeback undoes both plies. With only the user's move made, it undoes
     * one ply and the counter stays the same.
     */
    private void takeBack() {
        boolean takenBack = boardController.undoMove(getGame());
        if (takenBack) {
            if (promotionActive) {
                togglePromotionMode(pendingBoardView, pendingPromotionView);
            }
            onStatusChanged(true, false);
            boardView.clearLastFen();
        } else {
            Toast.makeText(getActivity(), R.string.takeback_error, Toast.LENGTH_SHORT).show();
        }
        if (!isUserTurn()) {
            if (gameController.game.getPly() > 0) {
                boardController.undoMove(getGame());
            }
            // It can still be the engine's turn at ply 0 when the engine plays first; the
            // controller is then asked to carry on, which lets the engine move again.
            if (!isUserTurn()) {
                gameController.showMessage(null, getContext());
            }
            takebackCount++;
        }
    }

    /**
     * Side 0 belongs to the user when the controller is active, and side 1 belongs to the user
     * when it is not.
     */
    private boolean isUserTurn() {
        int side = gameController.game.getPosition().getToPlay();
        return gameController.active && side == 0 || !gameController.active && side == 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controller is built and its state restored here, before any view exists, because
        // onCreateView and everything after it reads gameController.
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        mode = bundle.getInt("mode");
        gamePlay = bundle.getParcelable("gp");
        if (gamePlay != null && gamePlay.gameId != null) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
            firebaseAnalytics.setUserProperty("gameid", gamePlay.gameId);
        }

        handler = new BoardHandler(this);

        // A result other than -1 means the game arrives already finished; finishGame uses this to
        // skip the sound and the save.
        hasResult = gamePlay.result != -1;
        gameController = EngineFactory.create(mode, this);
        gameController.restoreState(bundle, getContext());

        // Keeping the fragment instance across configuration changes keeps the controller, speech
        // manager and game in memory; onSaveInstanceState still writes the PGN for a full
        // recreate.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if(isSpeechInput()) {
            speechController = new SpeechManager(this);
            speechController.start(getHostActivity());
        }

        if (isAnnounceMoves()) {
            pieceNames = getResources().getStringArray(R.array.piece_names);
        }

        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(), "BoardScreen",
                GameBoardFragment.class.getSimpleName());
    }

    /**
     * Reads the announce flag from blindfold info, and false when there is none; onStatusChanged
     * uses it to decide whether to call speakLastMove, which needs the TextToSpeech created in
     * onResume.
     */
    private boolean isAnnounceMoves() {
        return gamePlay.blindfoldInfo != null ? gamePlay.blindfoldInfo.announceMoves : false;
    }

    /**
     * Speech input is on only when a GamePlay with blindfold info asks for it; onCreate then
     * creates speechController, which onStatusChanged pauses without a null check.
     */
    private boolean isSpeechInput() {
    	return (gamePlay != null && gamePlay.blindfoldInfo != null ? gamePlay.blindfoldInfo.speechInput : false); 
    }

    /**
     * Speaks the piece name and the destination square. Does nothing without a current move, and pieceNames
     * must hold an entry for every piece type index. QUEUE_FLUSH drops pending speech so only the
     * latest move is heard.
     */
    private void speakLastMove() {
        Game game = gameController.game;
        Position pos = game.getPosition();
        int side = pos.getToPlay();
        Move m = game.getLastMove();
        if (m == null) {
            return;
        }
        String f = Notation.squareName(m.getFromSquare());
        String t = Notation.squareName(m.getToSquare());
        int type = m.getPieceType();
        String spoken = pieceNames[type] + " " + t;
        textToSpeech.speak(spoken, TextToSpeech.QUEUE_FLUSH, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores in this order: the PGN (parsing ends at the last move), then the saved node,
        // then the clock. Without saved state it parses gamePlay.pgn or starts a fresh game.
        super.onActivityCreated(savedInstanceState);
        MainUtil.printLine("BF oAC " + gamePlay);
        pieceFont = TypefaceCache.loadTypeface(getContext(), AppConstants.FONT_NAMES[0]);
        setupActionBar();
        if (savedInstanceState != null) {
            String gamePgn = (String) savedInstanceState.get("pgn");
            if (gamePgn != null) {
                replayMode = savedInstanceState.getBoolean("remo");
                int cn = savedInstanceState.getInt("curno", 0);
                MainUtil.printLine("pgn: " + gamePgn + " cur node " + cn + " replay " + replayMode);
                parseGameFromString(gamePgn);
                // The saved node wins over the end position that parsing leaves. If the node
                // cannot be reached, the game stays at its end instead of failing the restore.
                if (cn > 0) {
                    try {
                        gameController.game.gotoNode(cn);
                    } catch (Exception exc) {
                        gameController.game.goToEnd();
                    }
                    refreshBoard();
                }
                updateCapturedPieces(gameController.game);
            }
            if (savedInstanceState.containsKey("clock")) {
                ClockInstance ci = savedInstanceState.getParcelable("clock");
                gameController.updateClock(ci);
            }
        } else {
            if (!TextUtils.isEmpty(gamePlay.pgn)) {
                parseGameFromString(gamePlay.pgn);
            } else {
                createNewGame(gamePlay);
            }
        }

        Activity activity = getHostActivity();
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The pool plays at most three sounds at once on the music stream; the three ids loaded
        // here are the only ones playSound uses.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        moveSoundId = soundPool.load(activity, R.raw.piece_move, 1);
        gameOverSoundId = soundPool.load(activity, R.raw.game_over, 1);
        captureSoundId = soundPool.load(activity, R.raw.capture, 1);

        // For engine games, status 3 is the only one that shows the in-game buttons; any other
        // status shows the game-over row from the start.
        if (isComputerGame()) {
            int status = gameController.game.getStatus();
            if (status == 3) {
                gameButtonsLayout.setVisibility(View.VISIBLE);
            } else {
                showGameOverButtons();
            }
        }

        if (BoardThemeActivity.shouldShowHuaweiWarning(getContext())) {
            MyApplication myApp = getAppInstance();
            myApp.getTracker(MyApplication.TrackerId.APP_TRACKER);
            boolean isBusy = BillingHelper.isBusy();
            BoardThemeActivity.showHuaweiWarning(boardParentLayout,
                    getActivity(), 14, isBusy, 1);
        }

        updateAbortButton();
    }

    /**
     * Plays the capture sound when the last move is a capture, and the move sound otherwise,
     * including when there is no last move.
     */
    private void playLastMoveSound() {
        Move move = gameController.game.getLastMove();
        if (move != null && Move.isCapture(move.getCode())) {
            playSound(captureSoundId);
        } else {
            playSound(moveSoundId);
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = textToSpeech.setLanguage(Locale.ENGLISH);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gameController.release();
        gameController = null;
    }

    /**
     * Sound plays only in normal ringer mode (not silent or vibrate) and when the controller's
     * sound setting is on. It plays at full volume on both channels, priority 0, with no loop, at
     * normal rate.
     */
    private void playSound(int soundId) {
        int ringerMode = audioManager.getRingerMode();
        boolean isNormalMode = ringerMode == AudioManager.RINGER_MODE_NORMAL;
        if (isNormalMode && gameController.playSounds) {
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    void setupActionBar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_board, menu);
        if (!(gamePlay instanceof OnlineGamePlay)) {
            //Report Dialog menu item
            menu.getItem(1).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_board,
                viewGroup, false);
        boardParentLayout = (ViewGroup) rootView.findViewById(R.id.parentLayoutBoard);
        // Any touch on the board area brings the toolbar back. Returning false leaves the touch
        // unconsumed, so the board still gets it.
        boardParentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showToolbar();
                return false;
            }
        });
        // The board frame's children are read by position (0 board, 1 promotion picker, 2 progress
        // bar), so their order in fragment_board must not change.
        FrameLayout fl = rootView.findViewById(R.id.boardLayout);
        boardView = (BoardView) fl.getChildAt(0);
        promotionView = (PromotionPieceView) fl.getChildAt(1);
        progressBar = (ProgressBar) fl.getChildAt(2);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        opponentNameView = (TextView) rootView.findViewById(R.id.tvOpponentName);
        updateOpponentName();

        // Online, cloud and mode-1 games take orientation and the active side from the user's
        // colour: a user playing black gets a flipped board and an inactive controller.
        if (gameController.isOnlineMode() || gameController.isCloudMode()
                || mode == 1) {
            if (!gamePlay.isUserWhite) {
                boardController.flipped = true;
                boardView.setFlipped(true);
            }
            gameController.active = gamePlay.isUserWhite;
        }
        if (getArguments() != null) {
            boardView.setColor(getArguments().getInt("color"));
        }
        if (gamePlay.blindfoldInfo != null && gamePlay.blindfoldInfo.blindfoldType == 3) {
            boardView.setDrawPiecesType(0);
        }

        View boardSquareParent = (View) boardView.getParent();
        // The board fades in over one second. Clearing the listener drops one that an earlier
        // animation on the same view may have left.
        boardSquareParent.setAlpha(0f);
        boardSquareParent.animate()
                .alpha(1f)
                .setDuration(1000)
                .setListener(null); // clear listener

        capturedTopView = (TextView) rootView.findViewById(R.id.capturedPiecesViewTop);
        capturedDownView = (TextView) rootView.findViewById(R.id.capturedPiecesViewDown);
        TextView opponentTimeView = (TextView) rootView.findViewById(R.id.opponent_chess_clock);
        TextView myTimeView = (TextView) rootView.findViewById(R.id.player_chess_clock);
        TextView progressTextView = (TextView) rootView.findViewById(R.id.waitingtext);
        // The controller owns both clocks and the waiting text from here on, and updates them
        // itself.
        gameController.bindViews(opponentTimeView, myTimeView, progressTextView, getContext());
        setupButtons((ViewGroup) rootView);
        MoveAnnouncer.announce(getContext(), getString(R.string.acc_board_screen));
        return rootView;
    }

    @Override
    protected short computeTouchResult(byte type, int cx, int cy) {

        boolean userTurn = isUserTurn();
        if (userTurn) {
            boardView.clearLastFen();
            short result = super.computeTouchResult(type, cx, cy);
            return result;
        } else {
            return 0;
        }
    }

    @Override
    public void offerDraw() {
        confirmDrawOffer();
    }

    @Override
    public void resign() {
        confirmResign();
    }

    @Override
    public void undo() {
        requestTakeback();
    }

    @Override
    public void redo() {
        Toast.makeText(getContext(), R.string.not_your_move, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void leave() {
        MoveAnnouncer.announceLastMove(getContext(), gameController.game);
    }

    @Override
    public void reject() {
        Toast.makeText(getContext(), R.string.invalid_command, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSpeechReady() {
        if (speechController != null) {
            speechController.pause();
        }
    }

    @Override
    public void selectColor(int col) {
        if (col == 0) {
            MoveAnnouncer.announceWhitePieces(getContext(),
                    gameController.game.getPosition());
        } else if (col == 1) {
            MoveAnnouncer.announceBlackPieces(getContext(),
                    gameController.game.getPosition());
        }
    }

    AppCompatActivity getHostActivity() {
        return (AppCompatActivity) getActivity();
    }

    @Override
    public void abort() {
        confirmAbort();
    }

    MyApplication getAppInstance() {
        return (MyApplication) ((AppCompatActivity) getActivity()).getApplication();
    }

    @Override
    public void refreshBoard() {
        boardView.drawPiecesType(-1);
        try {
            super.refreshBoard();
        } catch (ArrayIndexOutOfBoundsException ex) {
            try {
                String pgn = PgnNotation.exportPgn(gameController.game);
                MoveUtils.logEventWithParam(GameBoardFragment.class.getSimpleName(), "UExcp", "refBo", getAppInstance(), pgn);
            } catch (IllegalArgumentException exp) {

            }
        }

    }

    @Override
    protected void onMoveAnimationEnd(boolean fromMoveList) {
        MainUtil.printLine("BF oMMIU replaymode? " + replayMode);
        if (!replayMode && !isUserTurn()) {
            boolean gameOver = checkGameOver();

            MoveUtils.logMessage("BF oMMIU gm ov " + gameOver);
            if (!gameOver) {
                gameController.showMessage(null, getContext());
                Move move = gameController.game.getLastMove();
                long now = System.currentTimeMillis();
                if (move != null) {
                    long secondsELapsed = (now - lastMoveTime) / 1000;
                    Move m = gameController.game.getLastMove();
                    if (m != null) {
                        sendLog(PgnTextUtil.formatComment(PgnTextUtil.formatDuration(secondsELapsed)));
                    }
                }
                lastMoveTime = now;
            } else if (gameController.isOnlineMode()) {
                gameController.showMessage(null, getContext());
            }
        }
        // These run for every move, whoever made it, so captured pieces, the check highlight, the
        // sound and the abort button stay current.
        updateCapturedPieces(gameController.game);

        updateBoardHighlight();
        playLastMoveSound();
        updateAbortButton();
    }

    private void updateAbortButton() {
        if (canAbortGame()) {
            abortButton.setVisibility(View.VISIBLE);
        } else {
            abortButton.setVisibility(View.GONE);
        }
    }

    /**
     * When the side to move is in check, the draw type is 26 for an active game and 16 otherwise;
     * with no check it goes back to -1.
     */
    private void updateBoardHighlight() {
        boolean isActive = gameController.isGameActive();
        if (gameController.game.getPosition().isInCheck()) {
            if (isActive) {
                boardView.drawPiecesType(26);
            } else {
                boardView.drawPiecesType(16);
            }
        } else {
            boardView.drawPiecesType(-1);
        }
    }

    /**
     * Missing pieces are the starting counts minus what is on the board: 8 of type 5, 2 each of
     * types 3, 2 and 1, and 1 of type 4. For example, 6 of side 0's type 5 left gives "p2" in side
     * 0's text. Side 0 goes into commentText and side 1 into notationText.
     */
    private void updateCapturedPieces(Game game) {
        Position pos = game.getPosition();
        int iP1 = 8 - pos.pieceCount(5, 0);
        int iR1 = 2 - pos.pieceCount(3, 0);
        int iB1 = 2 - pos.pieceCount(2, 0);
        int iN1 = 2 - pos.pieceCount(1, 0);
        int iQ1 = 1 - pos.pieceCount(4, 0);
        int iP2 = 8 - pos.pieceCount(5, 1);
        int iR2 = 2 - pos.pieceCount(3, 1);
        int iB2 = 2 - pos.pieceCount(2, 1);
        int iN2 = 2 - pos.pieceCount(1, 1);
        int iQ2 = 1 - pos.pieceCount(4, 1);

        appendPieceCount(iQ1, boardController.commentText, 'q');
        appendPieceCount(iR1, boardController.commentText, 'r');
        appendPieceCount(iB1, boardController.commentText, 'b');
        appendPieceCount(iN1, boardController.commentText, 'n');
        appendPieceCount(iP1, boardController.commentText, 'p');

        appendPieceCount(iQ2, boardController.notationText, 'q');
        appendPieceCount(iR2, boardController.notationText, 'r');
        appendPieceCount(iB2, boardController.notationText, 'b');
        appendPieceCount(iN2, boardController.notationText, 'n');
        appendPieceCount(iP2, boardController.notationText, 'p');

        // With the board flipped the two texts swap rows and colours, so each row stays next to
        // the same player.
        if (boardController.flipped) {
            capturedTopView.setTextColor(0xFFFFFFFF);
            capturedDownView.setTextColor(ContextCompat.getColor(getContext(), R.color.side_black));
            capturedDownView.setText(boardController.notationText);
            capturedTopView.setText(boardController.commentText);
        } else {
            capturedTopView.setTextColor(ContextCompat.getColor(getContext(), R.color.side_black));
            capturedDownView.setTextColor(0xFFFFFFFF);
            capturedDownView.setText(boardController.commentText);
            capturedTopView.setText(boardController.notationText);
        }

        // Both shared builders are emptied after use, because appendPieceCount only ever appends;
        // without this the next call would add onto the old text.
        boardController.commentText.delete(0, boardController.commentText.length());
        boardController.notationText.delete(0, boardController.notationText.length());
    }

    private void showGameOverButtons() {
        gameOverButtonsLayout.setVisibility(View.VISIBLE);
        gameButtonsLayout.setVisibility(View.GONE);
    }

    private void hideToolbar() {

        // Moves the toolbar up by its bottom edge, which takes it fully off screen, before it is
        // set GONE when the animation ends.
        ViewPropertyAnimator animator = toolbar.animate()
                .translationY(-toolbar.getBottom())
                .setInterpolator(new AccelerateInterpolator());
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (toolbar != null) {
                    toolbar.setVisibility(View.GONE);
                    //dont hide butrtons when screen reader is active
                    if (getContext() != null && !MoveAnnouncer.supportsScreenReader(getContext())) {
                        hideGameButtons();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    /**
     * Slides the toolbar back in; once that finishes, message 1 hides it again after 4 s. The game
     * buttons are shown with it only while the game status is 3.
     */
    private void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
        ViewPropertyAnimator animator = toolbar.animate()
                .translationY(0f).setInterpolator(new DecelerateInterpolator());
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (toolbar != null) {
                    handler.sendEmptyMessageDelayed(1, 4000);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
        int status = gameController.game.getStatus();
        if (status == 3) {
            showGameButtons();
        }
    }

    /**
     * Static handler with a weak reference, so queued delayed messages do not keep a destroyed
     * fragment reachable; messages that arrive after it is gone are dropped.
     */
    static class BoardHandler extends Handler {
        private final WeakReference<GameBoardFragment> activityWeakReference;

        public BoardHandler(GameBoardFragment activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GameBoardFragment activity = activityWeakReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        activity.hideToolbar();
                        break;
                    // Message 0 redraws the board, re-checks game over and refreshes captured
                    // pieces and the check highlight in one step.
                    case 0:
                        activity.refreshBoard();
                        activity.checkGameOver();
                        activity.updateCapturedPieces(activity.gameController.game);
                        activity.updateBoardHighlight();
                        break;
                }
            }
        }
    }

    /**
     * The single end-of-game path: replay mode on, game-over row shown, result stored on the game
     * and passed to the controller. For engine games, 0 is "w" and 2 is "l" when the controller is
     * active, the reverse when it is not, and anything else is "d"; new results are saved and the
     * engine file removed. GameEnd is logged at most once.
     */
    void finishGame(int winStatus) {
        replayMode = true;
        if (!hasResult) {
            playSound(gameOverSoundId);
        }

        showGameOverButtons();
        int score = winStatus;
        gameController.game.setResult(winStatus);
        gameController.onSquareTapped(score, getContext());
        if (isComputerGame()) {
            resultCode = "d";
            if (gameController.active && winStatus == 0 ||
                    !gameController.active && winStatus == 2) {
                resultCode = "w";
            } else if (gameController.active && winStatus == 2 ||
                    !gameController.active && winStatus == 0) {
                resultCode = "l";
            }
            EngineGameController ec = (EngineGameController) gameController;
            MoveUtils.logEventWithParam(getEventName(), new String(EventNames.result), String.valueOf(ec.engineLevel), getAppInstance(), resultCode);
            if (!hasResult) {
                saveGame(ec);
                ec.deleteEngineFile(getContext());
            }
        }

        if (!gameEndLogged) {
            long gameTimeMillis = System.currentTimeMillis() - gameStartTime;

            GameEventLogger.logGameEvent(getContext(), "GameEnd", gamePlay, gameController,
                    getGameId(), endReason, gameTimeMillis, gamePlay.mode, gameController.game);
            gameEndLogged = true;
        }
    }

    /**
     * Builds the record with PGN, blindfold flag, engine level and takeback count, and queues it
     * with SavePgnIntentService.
     */
    private void saveGame(EngineGameController ec) {
        GamesVO gameVO = new GamesVO();
        gameVO.gameId = gamePlay.gameId;
        gameVO.pgn = PgnNotation.exportPgn(gameController.game);
        gameVO.isBlindfold = isBlindfoldMode() ? 1 : 0;
        gameVO.level = ec.engineLevel;
        gameVO.takebackCount = takebackCount;
        SavePgnIntentService.enqueueSave(getContext(), gameVO);
    }

    @Override
    public void onIndexChanged(int index) {
        if (index == 3) {
            if (gameController.isCloudMode()) {
                ((OnlineGameController) gameController).respondToDrawOffer(false, getContext());
            } else {
                ((OnlineGamePresenter) gameController).respondToDraw(false, getContext());
            }
        }
    }

    @Override
    public void onIndexSelected(int choice) {
        switch (choice) {
            case 1:
                acceptDraw();
                break;
            case 2:
                resignGame();
                break;
            case 3:
                if (gameController.isCloudMode()) {
                    ((OnlineGameController) gameController).respondToDrawOffer(true, getContext());
                } else {
                    ((OnlineGamePresenter) gameController).respondToDraw(true, getContext());
                }
                finishGame(1);
                break;
            case 4:
                abortGame();
                break;
        }
    }

    /**
     * The progress bar is used only in online mode: onResume shows it and the first controller
     * output hides it.
     */
    public void hideProgress() {
        if (gameController.isOnlineMode()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgress(Integer progressType, Integer progress) {
        if (progressType != null && progress != null) {
            if (getParentFragment() != null && getParentFragment() instanceof BoardChatFragment) {
                BoardChatFragment bcf = (BoardChatFragment) getParentFragment();
                switch (progressType) {
                    case 12:
                        bcf.disableChat();
                        break;
                }
            }
        }
    }

    @Override
    protected boolean onBoardTouch(View v, MotionEvent event) {

        return false;
    }

    private void hideGameButtons() {
        gameButtonsLayout.setAlpha(1f);
        gameButtonsLayout
                .animate()
                .alpha(0f)
                .setDuration(700)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    // May end after onDestroy has nulled the controller, hence the check.
                    // Status 3 uses INVISIBLE, which keeps the row's space; other statuses use
                    // GONE.
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (gameController != null && gameController.game != null) {
                            int status = gameController.game.getStatus();
                            if (status == 3) {
                                gameButtonsLayout.setVisibility(View.INVISIBLE);
                            } else {
                                gameButtonsLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
    }

    /**
     * Fades the row in over 700 ms from alpha 0, and sets it VISIBLE right away so the fade can be
     * seen.
     */
    private void showGameButtons() {
        gameButtonsLayout.setAlpha(0f);
        gameButtonsLayout.animate().alpha(1f).setDuration(700).setListener(null)
                .setInterpolator(new AccelerateInterpolator());
        gameButtonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Engine games with isAutoAi hide the name. Otherwise the opponent is black when the user is
     * white, and a null name shows "waiting". In online mode the parent is cast to
     * BoardChatFragment without a type check, so it must be one.
     */
    private void updateOpponentName() {
        if (isComputerGame() && gamePlay.isAutoAi) {
            opponentNameView.setVisibility(View.GONE);
        } else {
            String name = null;
            boolean isUserWhite = gamePlay.isUserWhite;
            UserPlayer player = isUserWhite ? gamePlay.black : gamePlay.white;
            name = player.name;
            if (name != null) {
                opponentNameView.setText(name);
                if (gameController.isOnlineMode()) {
                    LocalChallenge lc = ((OnlineGamePresenter) gameController).challenge;
                    if (lc != null && getParentFragment() != null) {
                        BoardChatFragment bcf = ((BoardChatFragment) getParentFragment());
                        bcf.opponent = MoveUtils.getOpponent(lc, getContext());
                    }
                }
            } else {
                opponentNameView.setText(R.string.waiting);
            }
        }

    }

    @Override
    public void onOutput(String lastMove) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            hideProgress();

            boolean replayIsActive = !TextUtils.isEmpty(lastMove);
            if (replayIsActive) {
                PgnNotation.applyLastMove(lastMove, gameController.game);
                MoveAnnouncer.announceCurrentMove(getContext(), gameController.game);
            }
            updateOpponentName();

            onStatusChanged(replayIsActive, true);

            boolean isGameOver = gameController instanceof OnlineGamePresenter ?
                    ((OnlineGamePresenter) gameController).isGameOver() :
                    ((OnlineGameController) gameController).isGameOver();
            // On the first output of a running game only, the buttons are shown and hidden again
            // after 4 s.
            if (firstStatusShown && !isGameOver) {
                gameButtonsLayout.setVisibility(View.VISIBLE);
                handler.sendEmptyMessageDelayed(1, 4000);
                firstStatusShown = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        sendActionLog(0);
        String[] pNames = new String[]{"gameid"};
        String gameId = getGameId();
        Object[] params = new Object[]{gameId};
        MoveUtils.logEventWithParams(getContext(), "stop", pNames, params);
        gameController.startSession(getContext());
        if(speechController != null) {
            speechController.stop();
        }
        if(textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.imgMoveLeft) {
            boardView.clearLastFen();
            boardController.rewind(gameController.game);
            refreshBoard();
        } else if (view.getId() == R.id.imgMoveRight) {
            boardView.clearLastFen();
            boardController.fastForward(gameController.game);
            refreshBoard();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        sendActionLog(1);
        String[] pNames = new String[]{"gameid"};
        String gameId = getGameId();
        Object[] params = new Object[]{gameId};
        MoveUtils.logEventWithParams(getContext(), "start", pNames, params);
        if (gamePlay != null && gamePlay.blindfoldInfo != null && gamePlay.blindfoldInfo.announceMoves) {
            textToSpeech = new TextToSpeech(getContext(), this);
        }
        // onPause stops recognition and any setup still running, so it starts again here.
        if (speechController != null) {
            speechController.start(getHostActivity());
        }
        if (gameController.isOnlineMode()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        gameController.attachFragment(this);


        boardView.setDrawCoordinates(gameController.showCoordinates);
        boardView.setColor(gameController.colorScheme);
        boardView.setFont(gameController.pieceSet);
        boardView.setSquareHighlightType(gameController.highlightStyle);
        boardController.ready = gameController.showLegalMoves;
        String color = boardView.getBorderColor();
        FrameLayout layout = (FrameLayout) (boardView.getParent());
        // Color.parseColor throws IllegalArgumentException on text it cannot parse, so the board
        // view's border colour must be in a format it accepts.
        int sColor = Color.parseColor(color);
        layout.setBackgroundColor(sColor);
        boardView.invalidate();

        showToolbar();

        if (getActivity() instanceof MainActivity && !BillingHelper.isPurchased()) {
            ((MainActivity) getActivity()).showInterstitialAd();
        }

        // GameStart is logged once per fragment instance, with an elapsed time of 0; the start
        // time for the GameEnd duration is taken just after.
        if (!gameStartLogged) {
            Context context = getContext();
            GamePlay gamePlay2 = gamePlay;
            GameEngine gameController2 = gameController;
            String gameId2 = gameId;
            String endReason2 = endReason;
            long gameStartTime2 = 0l;
            int mode2 = gamePlay.mode;
            Game game = gameController.game;
            GameEventLogger.logGameEvent(context, "GameStart", gamePlay2, gameController2, gameId2, endReason2, gameStartTime2, mode2, game);
            gameStartLogged = true;
            gameStartTime = System.currentTimeMillis();
        }
    }

    @Override
    protected PromotionPieceView getPromotionView() {
        return promotionView;
    }

    @Override
    protected BaseBoardView getBoardView() {
        return boardView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        gameController.saveState(outState);
        String gamePgn = PgnNotation.exportPgn(gameController.game);
        outState.putString("pgn", gamePgn);
        int cn = gameController.game.getCurNode();
        outState.putInt("curno", cn);
        outState.putBoolean("remo", replayMode);
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean sR = MoveAnnouncer.isScreenReaderActive(getContext());
        if (isBlindfoldMode() && sR) {
            boardView.hoverListener.invalidateRoot();
        }
        if (sR && AccessibilityPrefs.isDoubleTapWorkaroundNeeded(getContext())) {
            setDoubleTapAccessibilityNotWorking(true);
        }
    }

    @Override
    public void onPromotionPieceSelected(int selectedIndex) {
        onMoveAnimationEnd(true);
        refreshBoard();
    }

    @Override
    protected Game parseGameFromString(String gamePgn) {
        gameController.game = super.parseGameFromString(gamePgn);
        if (gameController.game != null) {
            gameController.game.goToEnd();
            refreshBoard();
        }

        return gameController.game;
    }

    @Override
    public void onStatusChanged(boolean isSuccess, final boolean animate) {
        MainUtil.printLine("BF gU");
        MoveAnnouncer.announceCurrentMove(getContext(), gameController.game);
        // The board update is posted to the UI thread. The controller may be released and nulled
        // by onDestroy before the runnable runs, which is why it is null-checked there.
        getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (gameController != null) {
                        PgnNotation.updateAnimation(gameController.game, animate, boardView, true);
                        boardView.drawPiecesType(-1);
                        checkGameOver();
                    } else {
                        Exception exc = new Exception("BF gU Null Excp");
                        ErrorLogger.getInstance().logException(exc);
                    }

                }
            });
        if(isSpeechInput()) {
            speechController.pause();
        }
        if(isAnnounceMoves()) {
            speakLastMove();
        }
    }

    @Override
    public void onStatusChanged(int winStatus) {

    }

    @Override
    public void onDataReady(Bundle data) {
        Bundle bundle = data;
        String hyp = bundle.getString("hyp");
         if(!TextUtils.isEmpty(hyp)) {
             if (hyp.contains(" ")) {
                 speechController.recognizer.cancel();
             }
         }
    }

    @Override
    public void onResultReady(final Bundle data) {
        String hyp = data.getString("hyp");
        if(!TextUtils.isEmpty(hyp)) {

            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    speechController.processPhrase(hyp,
                            boardView.board, boardView.isFlipped(), gameController.game);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.report) {
            UserPlayer userPlayer = gamePlay.isUserWhite ? gamePlay.black : gamePlay.white;
            Player player = MoveUtils.loadPlayer(getContext(), null);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, ReportUserFragment.newInstance(userPlayer, player.getPlayerId()));
            transaction.addToBackStack(null);
            transaction.commit();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Short toast, centred on the screen.
     */
    private void showToast(int msgId) {
        Toast toast = Toast.makeText(getContext(), msgId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void promote(char piece) {
        onKeyMove(piece, gameController.game);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
