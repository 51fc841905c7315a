/*
 * Keeps two game clocks, the local player's in the bottom view and the opponent's in the top view,
 * for a time control stored as "base+increment" in seconds and held here in milliseconds.
 * setupClock, initClock and restoreClock load that control and the remaining times. resumeClock
 * picks the times according to the clock type and then starts or stops the timer by game status.
 * startTimer runs one CountDownTimer for the side to move and writes its remaining time back every
 * second. commitMove adds the increment and stores the player's time in the game state, and
 * getInstance and restoreClock carry these fields across a restore.
 */
package com.dorvinex.moves.clock;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.moves.R;
import com.dorvinex.moves.api.BitFlags;
import com.dorvinex.moves.api.StatusCallback;
import com.dorvinex.moves.pojo.ClockInstance;
import com.dorvinex.moves.pojo.LocalGameClock;
import com.dorvinex.moves.prefs.MoveUtils;

import java.util.concurrent.TimeUnit;

public class GameClockController {

    /**
     * Null until a clock is loaded; resumeClock does nothing while it is null.
     */
    public LocalGameClock clock;
    /**
     * Milliseconds left for the local player, rewritten on every tick while their timer runs; 0
     * means unset, and startTimer then shows baseTime.
     */
    public long playerTimeLeft;
    private long oppTimeLeft;
    private TextView topView;
    private TextView bottomView;
    private TextView statusView;
    public boolean clockSupported = false;
    public CountDownTimer timer;
    public boolean myClock;
    /**
     * Set by initClock when remaining times already exist; the next resumeClock call clears it and
     * returns without touching the clock.
     */
    private boolean clockSuspended = false;
    /**
     * Both values are in milliseconds: a time string "300+2" gives baseTime 300000 and increment
     * 2000.
     */
    private long baseTime;
    private long increment;
    /**
     * Told through onStatus(myTurn) when a running timer reaches zero.
     */
    private StatusCallback callback;

    public GameClockController(TextView topView, TextView bottomView, TextView statusView,
                               Context context, StatusCallback statusCallback) {
        this.topView = topView;
        this.bottomView = bottomView;
        this.statusView = statusView;
        this.callback = statusCallback;
        showClockViews();
    }

    private void showClockViews() {
        if (topView != null && bottomView != null) {
            bottomView.setVisibility(View.VISIBLE);
            topView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Orders the two times by which side is wanted first: true gives [player, opponent], false
     * gives [opponent, player].
     */
    public Long[] getTimesPair(boolean myPropertyIsPlayer) {
        Long playerTime = playerTimeLeft;
        Long oppTime = oppTimeLeft;

        Long[] result = new Long[2];

        if (myPropertyIsPlayer) {
            result[0] = playerTime;
            result[1] = oppTime;
        } else {
            result[1] = playerTime;
            result[0] = oppTime;
        }

        return result;
    }

    /**
     * A snapshot for restoreClock; the clock object is passed by reference, while the times and
     * flags are copied as values.
     */
    public ClockInstance getInstance() {
        ClockInstance instance = new ClockInstance();
        instance.localGameClock = this.clock;
        instance.playerTimeLeft = this.playerTimeLeft;
        instance.oppTimeLeft = this.oppTimeLeft;
        instance.myClock = myClock;
        instance.isClockSupported = clockSupported;

        return instance;
    }

    /**
     * Shows minutes within the hour and seconds within the minute, with fractions of a second
     * truncated. For example, 3725000 ms gives 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, so
     * "02:05"; 59999 ms gives "00:59".
     */
    public String formatTime(long ms) {
        String timeString = "";
        timeString += String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(ms) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms)),
                TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms))
        );
        return timeString;
    }

    public void setupClock(GameClock gameClock, Context context, Challenge challenge) {
        // A clock type of 0 means no clock, and then nothing here changes.
        if (gameClock != null && gameClock.getClockType() != 0) {
            clock = MoveUtils.toLocalGameClock(gameClock);
            // The plus sign is escaped because split takes a regex and a bare + is a quantifier;
            // the string must hold both parts, or the index 1 below throws.
            String[] clockComponents = clock.time.split("\\+");
            baseTime = Long.valueOf(clockComponents[0]) * 1000;
            increment = Long.valueOf(clockComponents[1]) * 1000;
            boolean clockStartedFirst = clock.gameStartTimestamp < 0;
            boolean clockStartedAt0 = clock.gameStartTimestamp == 0;
            boolean clockStartedNow = clock.gameStartTimestamp > 0;

            Integer flags = gameClock.getClockReady();

            boolean clockInitializedByMe =
                    MoveUtils.isOwnChallenge(challenge, context);

            // Both sides start from the full base time, so a "300+2" control shows "05:00" on each
            // view.
            bottomView.setText(formatTime(baseTime));
            topView.setText(formatTime(baseTime));
            playerTimeLeft = baseTime;
            oppTimeLeft = baseTime;
            clockSupported = true;
            boolean clockStartedLater = clock.gameStartTimestamp > 0;
        }
    }

    /**
     * Restores the state that getInstance saved, but starts no timer; starting is left to
     * initClock or resumeClock.
     */
    public void restoreClock(ClockInstance clockInstance) {
        clock = clockInstance.localGameClock;
        clockSupported = clockInstance.isClockSupported;

        // Returns early when there is no clock, or when the type is 0 and the clock is unsupported.
        if (clock == null || (clock.clockType == 0 && !clockSupported)) {
            return;
        }

        playerTimeLeft = clockInstance.playerTimeLeft;
        oppTimeLeft = clockInstance.oppTimeLeft;

        myClock = clockInstance.myClock;
        String[] clockComponents = clock.time.split("\\+");
        baseTime = Long.valueOf(clockComponents[0]) * 1000;
        increment = Long.valueOf(clockComponents[1]) * 1000;
        boolean clockStartedFirst = clock.gameStartTimestamp < 0;
        boolean clockStartedAt0 = clock.gameStartTimestamp == 0;
        boolean clockStartedNow = clock.gameStartTimestamp > 0;
    }

    /**
     * For example, with 42000 ms left and a 2000 ms increment, 44000 is stored; with no increment
     * the time is stored unchanged.
     */
    public void commitMove(GameState gameState, boolean isPlayerOne) {
        // The increment is credited to the player after each own move, before it is stored.
        // isPlayerOne picks the P1 or the P2 slot.
        if (increment != 0) {
            playerTimeLeft += increment;
        }

        if (isPlayerOne) {
            gameState.setP1MoveTimeLeft(playerTimeLeft);
        } else {
            gameState.setP2MoveTimeLeft(playerTimeLeft);
        }
    }

    public void startTimer(final boolean myTurn) {
        // Returns only when both views are missing; the code below writes to both views.
        if (bottomView == null && topView == null) {
            return;
        }

        this.myClock = myTurn;

        // Only one timer may run at a time, so the previous side's countdown is stopped before the
        // new one starts.
        if (timer != null) {
            timer.cancel();
        }

        // An unset (0) time falls back to the base time, so a fresh game shows the full clock.
        long timeForPlayerTimer = fallbackIfZero(playerTimeLeft, baseTime);
        bottomView.setText(formatTime(timeForPlayerTimer));

        long timeForOppTimer = fallbackIfZero(oppTimeLeft, baseTime);
        topView.setText(formatTime(timeForOppTimer));

        // Only the side to move counts down; the other view keeps the static value set just above.
        long timerValue = myTurn ? timeForPlayerTimer : timeForOppTimer;

        final TextView display = myTurn ? bottomView : topView;

        timer = new CountDownTimer(timerValue, 1000) {

            // Saving the remaining time on each tick lets commitMove, getInstance and a later
            // startTimer carry on from where this timer stopped.
            @Override
            public void onTick(long millisUntilFinished) {
                String formattedTime = formatTime(millisUntilFinished);

                if (myTurn) {
                    playerTimeLeft = millisUntilFinished;
                } else {
                    oppTimeLeft = millisUntilFinished;
                }

                display.setText(formattedTime);
            }

            @Override
            public void onFinish() {
                // Passes myTurn, so the callback learns whether the local player's time or the
                // opponent's time ran out.
                display.setText("--:--");
                callback.onStatus(myTurn);
            }
        };

        timer.start();
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Takes one of three paths: no clock returns at once; existing times mark the clock suspended
     * and may restart it; otherwise the clock is parsed and support is decided.
     */
    public void initClock(Challenge challenge, Context context, boolean myTurn, int status) {
        if (challenge.getClock() == null || challenge.getClock().getClockType() == 0) {
            return;
        }

        // Non-zero times mean the clock was already restored or set up, so it is not reset. Status
        // 1 restarts the side that was running before, and the next resumeClock is skipped.
        if (playerTimeLeft != 0 || oppTimeLeft != 0) {
            this.clockSuspended = true;

            if (status == 1) {
                startTimer(myClock);
            }
            return;
        }

        GameClock gameClock = challenge.getClock();

        if (challenge.getClock() == null || gameClock.getClockType() == 0) {
            return;
        }

        boolean clockInitializedByMe =
                MoveUtils.isOwnChallenge(challenge, context);

        clock = MoveUtils.toLocalGameClock(challenge.getClock());
        String[] clockComponents = clock.time.split("\\+");
        baseTime = Long.valueOf(clockComponents[0]) * 1000;
        increment = Long.valueOf(clockComponents[1]) * 1000;
        boolean clockStartedFirst = clock.gameStartTimestamp < 0;
        boolean clockStartedAt0 = clock.gameStartTimestamp == 0;
        boolean clockStartedLate = clock.gameStartTimestamp > 0;

        Integer flags = gameClock.getClockReady();
        // For a challenge the local user created, support depends on hasFlag(2) of the clockReady
        // flags; for anyone else's challenge it is assumed.
        boolean supported = clockInitializedByMe ? new BitFlags(flags).hasFlag(2) :
                true;

        if (supported) {
            clockSupported = true;
            boolean clockStartedLater = clock.gameStartTimestamp > 0;

            // The challenge's creator fills the P1 slot, so resumeClock reads P1 as the local
            // player's time when this is true.
            boolean isPlayerOne = clockInitializedByMe;

            resumeClock(challenge.getGameState(), myTurn, isPlayerOne, status);

        } else {
            // If the clock is unsupported, a game with status 0 just shows the base time on both
            // views; otherwise the user is told that clocks are unsupported and the top view is
            // blanked.
            if (challenge.getGameState().getStatus() == 0) {
                bottomView.setText(formatTime(baseTime));
                topView.setText(formatTime(baseTime));
            } else {
                Toast.makeText(context, R.string.clock_not_supported, Toast.LENGTH_LONG).show();
                topView.setText("--:--");
            }
        }
    }

    /**
     * Type 1 resets both sides to the base time on every resume. Type 2 reads the times saved in
     * the game state, and a null slot leaves the current value in place. For example, with
     * myClockIsPlayer false, P1 30000 and P2 45000, the opponent gets 30000 and the player gets
     * 45000.
     */
    public void resumeClock(GameState gameState, boolean myTurn,
                            boolean myClockIsPlayer,
                            int status) {
        if (clock == null) {
            return;
        }

        int clockType = clock.clockType;

        if (clockType == 0 || !clockSupported || clockSuspended) {
            // A suspended clock skips a single resume
            if (clockSuspended) {
                clockSuspended = false;
            }
            return;
        }

        if (clockType == 1) {
            playerTimeLeft = baseTime;
            oppTimeLeft = baseTime;
        } else if (clockType == 2) {
            if (gameState != null && gameState.getP1MoveTimeLeft() != null) {
                if (myClockIsPlayer) {
                    playerTimeLeft = gameState.getP1MoveTimeLeft();
                } else {
                    oppTimeLeft = gameState.getP1MoveTimeLeft();
                }
            }

            if (gameState != null && gameState.getP2MoveTimeLeft() != null) {
                if (myClockIsPlayer) {
                    oppTimeLeft = gameState.getP2MoveTimeLeft();
                } else {
                    playerTimeLeft = gameState.getP2MoveTimeLeft();
                }
            }
        }

        // Status 1 runs the timer for the side given by myTurn, and status 0 stops it. Other
        // status values leave the timer as it is.
        if (status == 1) {
            statusView.setVisibility(View.GONE);
            startTimer(myTurn);

        } else if (status == 0) {
            statusView.setVisibility(View.VISIBLE);
            stopTimer();
        }
    }

    /**
     * Returns dv when val is exactly 0, and val otherwise.
     */
    private long fallbackIfZero(long val, long dv) {
        return val == 0 ? dv : val;
    }
}
