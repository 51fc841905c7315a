/*
 * Receives both sides' times on each clock update, and the expiry.
 */
package app.model.clock.callback;

/**
 * Receives the ticks of a running game clock and its expiry.
 */
public interface TimeExpiredCallback {

    void onTimeExpired(boolean hasExpired);

    void onTimeUpdate(long whiteTime, long blackTime);
}
