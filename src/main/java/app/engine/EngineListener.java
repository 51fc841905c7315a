package app.engine;

public interface EngineListener {

	/**
	 * Called on the reader thread once per output line, terminator stripped.
	 */
	public void onOutput(String output);

	/**
	 * 
	 * @param uciok - 1 if the engine process was started, 0 if not
	 */
	public void onStarted(int uciok);
}
