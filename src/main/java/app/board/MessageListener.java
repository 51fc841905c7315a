/*
 * Receives text messages through one onMessage callback.
 */
package app.board;

public interface MessageListener {

    public abstract void onMessage(String message);
}
