/*
 * Runs a single chess puzzle screen: it reads a PuzzleVO from the launching intent, or builds a
 * sample one, and hands it with the shared BoardController to a PuzzleSession. It then acts as
 * that session's PuzzleCallback, so session events update the lives, the toasts, the solved banner
 * and the board orientation. User moves reach the session through onMoveCompleted, and
 * hasMoveValidation lets the session decide whether the user may move. The status, failCount and
 * timing fields are filled by those callbacks and reported once, in onStop, as a single analytics
 * event.
 */
package com.dorvinex.common.puzzles;

import app.core.R;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.core.MainUtil;
import app.board.BoardController;

import com.dorvinex.common.ui.ParentBoardActivity;
import com.dorvinex.common.util.ShareUtils;
import com.dorvinex.common.views.NewBaseBoardView;
import com.dorvinex.common.views.ParentBoardView;

public class PuzzleOfTheDayActivity extends ParentBoardActivity implements PuzzleCallback,
        View.OnClickListener {

    private static final String TAG2 = PuzzleOfTheDayActivity.class.getSimpleName();

    /**
     * Created in onCreate only after boardView is found, because its constructor immediately calls
     * back setBoardFlipped and onBoardLoaded.
     */
    private PuzzleSession game2;
    private TextView subtitleView;
    private NewBaseBoardView boardView;
    private View solvedImage;
    private PuzzleVO puzzle;
    private SoundPool soundPool;
    private int dingSoundId;
    private AudioManager audioManager;
    private LinearLayout shareLayout;
    private ImageButton watchButton, shareButton,
            analyzeButton;
    private View lifeLayout;
    private ImageView lifeIcon1, lifeIcon2, lifeIcon3;
    /**
     * Wall-clock milliseconds taken in onCreate; together with solvedTime it gives the duration
     * that onStop reports.
     */
    private long startTime;
    /**
     * Stamped when the puzzle is solved or a move is rejected; if it is still 0 at onStop, onStop
     * substitutes the current time.
     */
    private long solvedTime;
    /**
     * Stays 0 until a result arrives, becomes -1 after any rejected move and 1 after solving;
     * whichever callback runs last wins.
     */
    private int status;
    private int failCount;
    /**
     * Makes onStop log the stats event at most once per activity instance.
     */
    private boolean statsSent;
    /**
     * Taken from the intent extra key_bo_co and reused when opening the analysis board.
     */
    private int boardColor;

    /**
     * Builds and shows a dialog that offers the store page of the analysis app, with source passed
     * into the store link as referrer data. Both buttons call removeDialog(6), so the managed
     * dialog is discarded and onCreateDialog builds it again next time.
     */
    public static AlertDialog createAnalyzeDialog(final AppCompatActivity activity, final String source) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.dialog_analyze_this_title));
        builder.setMessage(R.string.dialog_analyze_this_msg);
        builder.setCancelable(true);
        builder.setNegativeButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int param1Int) {
                activity.removeDialog(6);
            }
        });
        builder.setPositiveButton(activity.getString(R.string.btn_more_details), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int param1Int) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(MainUtil.getStoreUriWithReferrer("com.dorvinex.analysis", activity.getPackageName(), source));
                activity.startActivityForResult(intent, 13);
                activity.removeDialog(6);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Used when the intent carries no puzzle, so the screen still has a FEN and a main line to
     * play; gameLink stays null, so the share text gets no replay link.
     */
    private PuzzleVO createSamplePuzzle() {
        PuzzleVO vo = new PuzzleVO();
        vo.puzzleId = "ruiz-moreno-vs-kessler-2nd-san-cristobal-8-sep-2019";
        vo.fen = "r1b2rk1/3n1ppp/pq2p3/1pb1B3/3N4/3B1Q2/PPP2PPP/3RR1K1 w - - 0 18";
        vo.gameInfo = "White to play and win";
        vo.notation = "18. Bxh7+ Kxh7 19. Qh5+ Kg8 20. Bxg7 f6 21. Qg6 Rf7 22. Bh6+ Kh8 23. Qxf7 1-0";
        vo.title = "Ruiz Moreno vs Kessler, 2nd San Cristobal, 8-Sep-2019";
        return vo;
    }

    /**
     * Plays only when the ringer is in normal mode, so silent and vibrate modes also mute the
     * ding; it plays at full volume on both channels, with no loop and at normal rate.
     */
    private void playSound(int soundId) {
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            soundPool.play(soundId, 1, 1, 0, 0, 1.0f);
        }
    }

    /**
     * Opens a board at the puzzle's starting FEN, keeping the current orientation and board color;
     * if anything fails, it falls back to dialog 6, the store dialog from createAnalyzeDialog.
     */
    private void openAnalysis() {
        try {
            MainUtil.openBoardActivity(this, puzzle.fen, boardView.isFlipped(), boardColor);
        } catch (Exception e) {
            showDialog(6);
        }
    }

    private void shareGame() {
        String shareText = PuzzleShareHelper.buildShareText(this, puzzle);
        ShareUtils.shareBoardImage(this, shareText, puzzle.fen, boardView, "chess_puzzle.png");
    }

    /**
     * Logs one POTD event whose single parameter has the action as its key and the puzzle id as
     * its value.
     */
    private void trackEvent(String action) {
        MainUtil.logAnalyticsEvent(this, "POTD", new String[]{action}, new Object[]{puzzle.puzzleId});
    }

    /**
     * Tries the in-app route to gameLink first; if no activity can handle it, the same link is
     * opened as a plain URI.
     */
    private void viewGame() {
        MainUtil.printLine("POTDA vG " + puzzle);
        try {
            MainUtil.openOnlineGame(this, puzzle.gameLink);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG2, "viewGame: FC not installed, opening in browser");
            MainUtil.openUriString(this, puzzle.gameLink);
        }
    }

    /**
     * Receives the session's running mistake count, not the lives left, and hides that many icons
     * from the start of the array; e.g. 2 hides lifeIcon1 and lifeIcon2. At 3 or more the share
     * row is also expanded, and the count is capped at 3 so the loop stays inside the array.
     */
    @Override
    public void updateLives(int lives) {
        ImageView[] livesView = new ImageView[3];
        livesView[0] = lifeIcon1;
        livesView[1] = lifeIcon2;
        livesView[2] = lifeIcon3;

        if (lives > 2) {
            expandShareLayout();
        }

        lives = Math.min(3, lives);
        for (int i = 0; i < lives; i++) {
            livesView[i].setVisibility(View.GONE);
        }
    }

    /**
     * Gives the parent the controller held in the inherited game field, which onCreate fills from
     * BoardController.getInstance.
     */
    @Override
    protected BoardController createBoardState() {
        return game;
    }

    @Override
    protected ParentBoardView getBoardView() {
        return boardView;
    }

    /**
     * The session passes true while lives remain, which shows the wrong-move toast, and false on
     * the final failure, which shows the failed toast (0 is Toast.LENGTH_SHORT). In both cases
     * status becomes -1 and solvedTime is restamped, so the reported duration ends at the latest
     * rejection.
     */
    @Override
    public void onMoveRejected(boolean isComputerMove) {
        int strId = isComputerMove ? R.string.puzzle_wrong_move : R.string.puzzle_failed;
        Toast.makeText(getApplicationContext(), strId, 0).show();
        status = -1;
        solvedTime = System.currentTimeMillis();
        failCount++;
    }

    /**
     * The session judges the move after its own delay, while the cursor is reset to -1, -1 at
     * once.
     */
    @Override
    protected void onMoveCompleted() {
        game2.checkMove();
        boardView.setCursor(-1, -1);
    }

    /**
     * Reveals the solved image and share row, hides the subtitle, widens the row, plays the ding,
     * stamps status 1 and solvedTime, and then announces the solved text.
     */
    @Override
    public void onPuzzleSolved() {
        solvedImage.setVisibility(View.VISIBLE);
        shareLayout.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.GONE);
        expandShareLayout();
        playSound(dingSoundId);
        status = 1;
        solvedTime = System.currentTimeMillis();
        announceText(this, getString(R.string.puzzle_solved));
    }

    /**
     * Moves are allowed only while the session is unfinished and the side to move is the user's
     * starting color.
     */
    @Override
    protected boolean hasMoveValidation() {
        return game2.isUserTurn();
    }


    /**
     * Animates shareLayout's width over 500 ms, from its current measured width to six times
     * shareButton's width, by rewriting the layout params on every frame; e.g. a 48 px button
     * gives a target width of 288 px.
     */
    void expandShareLayout() {
        final int locationStart = (int) shareLayout.getMeasuredWidth();
        ValueAnimator anim = ValueAnimator.ofInt(locationStart, shareButton.getWidth() * 6);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = shareLayout.getLayoutParams();
                layoutParams.width = val;
                shareLayout.setLayoutParams(layoutParams);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        anim.setDuration(500);
        anim.start();
    }

    @Override
    public void onBoardLoaded(byte[] squares) {
        // Ignores the square array and redraws through the parent's refreshBoard.
        super.refreshBoard();
    }

    @Override
    public void onClick(View v) {
        // Each button runs its action first and logs the matching event once that action returns.
        int id = v.getId();
        if (id == R.id.watchicon) {
            viewGame();
            trackEvent("view");
        } else if (id == R.id.shareicon) {
            shareGame();
            trackEvent("share");
        } else if (id == R.id.analyzethis) {
            openAnalysis();
            trackEvent("analyze");
        }
    }

    /**
     * Order matters: game must exist before PuzzleSession is built, and boardView must be found
     * before that, because the session's constructor flips the board and triggers a redraw.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.puzzle_board);
        game = BoardController.getInstance(this, false);
        startTime = System.currentTimeMillis();
        puzzle = getIntent().getParcelableExtra("key_pz_vo");
        if (puzzle == null) {
            puzzle = createSamplePuzzle();
        }

        boardView = (NewBaseBoardView) findViewById(R.id.boardView);
        boardView.showCoordinates = true;
        setupAccessibilityDelegate(boardView);
        // Defaults to 0 when the launching intent omits the extra.
        boardColor = getIntent().getIntExtra("key_bo_co", 0);
        boardView.setColor(boardColor);
        game2 = new PuzzleSession(this, puzzle, game);

        TextView titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(puzzle.title);

        subtitleView = (TextView) findViewById(R.id.tvSubTitle);
        subtitleView.setText(puzzle.gameInfo);
        solvedImage = findViewById(R.id.imgSolved);

        shareLayout = (LinearLayout) findViewById(R.id.sharelayout);
        watchButton = (ImageButton) findViewById(R.id.watchicon);
        shareButton = (ImageButton) findViewById(R.id.shareicon);
        analyzeButton = (ImageButton) findViewById(R.id.analyzethis);

        lifeLayout = findViewById(R.id.lifelayout);
        lifeIcon1 = (ImageView) findViewById(R.id.life1);
        lifeIcon2 = (ImageView) findViewById(R.id.life2);
        lifeIcon3 = (ImageView) findViewById(R.id.life3);

        // Allows up to 5 streams at once on the music stream; load is asynchronous, so dingSoundId
        // is known before the sound is ready to play.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        dingSoundId = soundPool.load(this, R.raw.dingling_mod, 1);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        watchButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        analyzeButton.setOnClickListener(this);
        status = 0;
        MainUtil.trackScreen(this, "POTD", "PuzzleGameActivity");
        MainUtil.printLine("POTDA oC " + puzzle);
    }

    protected Dialog onCreateDialog(int id) {
        // Only the analyze dialog is managed here. Other ids (1, promotion) go to the parent.
        if (id == 6) {
            return createAnalyzeDialog(this, "dlgPuzz");
        }

        return super.onCreateDialog(id);
    }

    /**
     * Logs the stats event the first time the activity stops. If nothing ended the puzzle,
     * solvedTime is set to now, so the duration covers the whole visit; e.g. a start at 10,000 ms
     * and a stop at 95,900 ms give 85,900 / 1000 = 85 seconds after truncation.
     */
    protected void onStop() {
        super.onStop();
        if (!statsSent) {
            if (solvedTime == 0) {
                solvedTime = System.currentTimeMillis();
            }
            int durationSecond = (int) ((solvedTime - startTime) / 1000);
            MainUtil.logAnalyticsEvent(this, "POTD", new String[]{"id", "duration", "fail_cnt", "status", "fen"}, new Object[]{puzzle.puzzleId, durationSecond, failCount, status, puzzle.fen});
            statsSent = true;
        }
    }

    @Override
    public void hideLifeLayout() {
        lifeLayout.setVisibility(View.GONE);
    }

    @Override
    public void setBoardFlipped(boolean flip) {
        // Applies the orientation chosen by the session and forces a redraw so it shows at once.
        boardView.setFlipped(flip);
        boardView.invalidate();
    }
}
