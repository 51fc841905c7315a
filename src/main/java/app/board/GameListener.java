/*
 * Callbacks for a run's start, progress and end, with an aborted flag.
 */
package app.board;

public interface GameListener {

    public void onStart();

    public void onFinished(boolean aborted);

    public void onProgress(int progress);
}
