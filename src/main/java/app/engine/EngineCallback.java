/*
 * Receives engine handshake completion, interim search info and the final best move.
 */
package app.engine;

public interface EngineCallback {
	void onUciOk();

	void onInfo(EngineMove result);

	void onBestMove(EngineMove result);

}
