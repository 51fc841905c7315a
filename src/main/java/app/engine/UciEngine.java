/*
 * Drives a UCI chess engine process and turns its text output into EngineMove events for an
 * EngineCallback. The process feeds lines to onOutput, and parseLine splits them by keyword: info
 * lines update scores and principal variations, bestmove yields onBestMove, and uciok yields
 * onUciOk. Scores persist between lines in mateScore, cpScore and mateFound, and are flipped to
 * the other side's view when sideToMove is 1. searchMoveTime starts a search.
 */
package app.engine;

import android.text.TextUtils;

import app.core.MainUtil;
import app.board.PgnNotation;
import chess.game.Game;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class UciEngine implements EngineListener {

	private EngineCallback listener;
	private EngineProcess engineProcess;

	public UciEngine(File engine, EngineCallback listener) {
		this.listener = listener;
		this.engineProcess = new EngineProcess(this);
		// Seeding one empty entry lets index 0 be set with set() without growing the lists.
		pvMoves.add("");
		pvRawLines.add("");
		this.engineFile = engine;
		try {
			engineProcess.start(engine);
		} catch (IOException e) {
		}
	}

	/**
	 * Blanks pvMoves entries at indices at or above the current move count; with 3 moves and 5
	 * entries, indices 4 and 3 become empty.
	 */
	private void trimPvLists() {
		// blank the pv entries beyond the current number of moves
		Game g = PgnNotation.currentGame;
		if (g == null) return;
		try {
			int activeMoveNum = g.getMoveHistory().toArray().length;
			int pvMoveSize = pvMoves.size();
			if (activeMoveNum < pvMoveSize) {
				int mp = pvMoveSize - 1;
				while (mp >= activeMoveNum) {
					pvMoves.set(mp, "");
					mp--;
				}
			}
		} catch (ArrayIndexOutOfBoundsException ae) {
		}
	}

	public File engineFile;
	private int ply;

	/**
	 * positions is sent verbatim before the go command; position and sideToMove are kept for later
	 * notation and score flipping.
	 */
	private void startSearch(String positions, String go, String position, int sideToMove) {
		mateFound = false;

		if (isRunning()) {
			try {
				engineProcess.start(engineFile);
				engineProcess.send("uci");
				Thread.sleep(200);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			resetEngine();
		}

		engineProcess.send(positions);

		engineProcess.sendCommand("go " + go);
		this.position = position;
		this.sideToMove = sideToMove;
	}

	@Override
	public void onStarted(int ply) {

	}

	@Override
	public void onOutput(String line) {
		parseLine(line);
	}

	public void stop() {
		engineProcess.shutdown();
	}

	/**
	 * With sideToMove 1 the mate count is flipped: -3 gives "3", 3 gives "-3", 0 gives "-0";
	 * otherwise the text returns unchanged.
	 */
	protected String adjustScore(String score, int sideToMove) {
		int mate = Integer.parseInt(score);
		String moveIn = score;
		if (1 == sideToMove) {
			if (mate < 0) {
				moveIn = String.valueOf(Math.abs(mate));
			} else {
				moveIn = "-" + String.valueOf(Math.abs(mate));
			}
		}
		return moveIn;
	}

	/**
	 * Returns up to two tokens after prefix, each with a trailing space: "id name Foo Bar 2" gives
	 * "Foo Bar ".
	 */
	public String extractTokens(String line, String prefix) {
		int pvData = line.indexOf(prefix);
		if (pvData != -1) {
			line = line.substring(pvData + prefix.length());
		}

		StringTokenizer st = new StringTokenizer(line);
		int pos = 0;
		StringBuilder pvMove = new StringBuilder();
		while (st.hasMoreElements()) {
			String val = (String) st.nextElement();
			pvMove.append(val).append(' ');
			if (++pos == 2) break;
		}
		return pvMove.toString();
	}

	/**
	 * Same sign flip as adjustScore, for pawns: with sideToMove 1, 0.35 becomes "-0.35" and -1.2
	 * becomes "1.2".
	 */
	String formatCp(float value, int sideToMove) {
		String result = String.valueOf(value);
		if (1 == sideToMove) {
			if (value < 0)
				return String.valueOf(Math.abs(value));
			else
				return "-" + String.valueOf(Math.abs(value));
		} else {
			return result;
		}
	}

	/**
	 * Returns the text from prefix to the next space or line end, or null without prefix: "cp 35
	 * nodes" gives "35".
	 */
	public String extractValue(String line, String prefix) {

		int pvData = line.indexOf(prefix);
		String varString = null;
		if (pvData != -1) {
			int nextSpace = line.indexOf(' ', pvData + prefix.length());
			if (nextSpace != -1) {
				varString = line.substring(pvData + prefix.length(), nextSpace);
			} else {
				varString = line.substring(pvData + prefix.length());
			}
		}
		return varString;
	}

	public int multiPvCount = 1;
	protected String position;
	protected boolean mateFound;

	/**
	 * Set by engine
	 */
	public List<String> multiPvLines;


	private int sideToMove;

	public void searchMoveTime(String positions, final int movetime,
							   String position, int sideToMove) {
		startSearch(positions, "movetime " + movetime, position, sideToMove);
	}

	public boolean isRunning() {
		return engineProcess.closed;
	}

	StringBuilder pvBuilder = new StringBuilder();

	public String mateScore = "";
	/**
	 * Zero-based multipv slot of the current info line; reset to -1 after each parsed line.
	 */
	volatile int multiPvIndex = 0;
	public volatile String cpScore = "";
	String pvText = "";
	public List<String> pvMoves = new ArrayList<String>(1);
	public List<String> pvRawLines = new ArrayList<String>(1);
	StringBuilder pvLineBuilder = new StringBuilder(10);

	private StringBuilder multiPvBuilder = new StringBuilder(10);

	void parseLine(String line) {

		if (!MainUtil.isEmpty(line)) {
			if (line.startsWith("info")) {

				/*
				 * info depth 1 seldepth 1 score cp 20 nodes 35 nps 17500 pv d2d4 time 2
				 */

				String pv = null;
				if (line.contains(" pv ")) {
					// multipv is one-based in the output, so 1 maps to slot 0; lines without it
					// count as slot 0.
					pv = extractValue(line, " multipv ");
					if (!MainUtil.isEmpty(pv)) {
						multiPvIndex = Integer.parseInt(pv) - 1;
					} else {
						multiPvIndex = 0;
					}
					pvText = line.substring(line.indexOf(" pv ") + 4);
					if (!MainUtil.isEmpty(pvText) && !"NULL".equals(pvText.toUpperCase())) {

						pv = pvText;
						StringBuilder sb = pvBuilder;

						// Converts the engine's moves into notation appended to pvBuilder,
						// relative to the stored position.
						PgnNotation.appendNotationFromMoves(pv, sb, position, ply);

						pvBuilder = sb;
						if (multiPvCount > 1) {
							if (line.contains(" mate ")) {
								mateScore = extractValue(line, " mate ");
								mateFound = true;
								cpScore = "";
							} else if (line.contains(" cp ")) {
								mateFound = false;
								mateScore = "";
								cpScore = extractValue(line, " cp ");
							}
						}


						Game g = PgnNotation.currentGame;
						trimPvLists();
						if (multiPvIndex < pvMoves.size()) {
							if (multiPvIndex != -1 && pvMoves.size() > 0) {
								pvMoves.set(multiPvIndex, pvLineBuilder.toString());
								pvRawLines.set(multiPvIndex, pvText);
							}
						}

						if (multiPvIndex == 0) {
							if (pvBuilder != null && pvBuilder.length() > 0) {
							}
						}
					}
				}


				// Because multiPvIndex is -1 after every earlier line, this block runs only for pv
				// lines whose slot resolved to 0, plus the very first line.
				if (multiPvIndex == 0) {

					if (line.contains(" mate ")) {
						pv = extractValue(line, " mate ");
						mateScore = pv;
						// A "-0" mate score is stored but does not set mateFound or clear cpScore.
						if (!"-0".equals(pv)) {
							mateFound = true;
							cpScore = "";
						}
					} else if (!mateFound || line.contains(" cp ")) {
						if (line.contains(" depth ")) {
							pv = extractValue(line, " depth ");
						}

						if (line.contains(" nps ")) {
							pv = extractValue(line, " nps ");
							if (!"0".equals(pv)) {
								try {
									Long.parseLong(pv);
								} catch (NumberFormatException nf) {

								}
							}
						}

						if (line.contains(" cp ")) {
							mateFound = false;
							cpScore = extractValue(line, " cp ");
						}
					}
				}

				if (multiPvLines != null && multiPvIndex < multiPvLines.size()) {
					if (multiPvIndex != -1) {
						multiPvLines.set(multiPvIndex, multiPvBuilder.toString());
						multiPvBuilder.delete(0, multiPvBuilder.length());
					}
				}

			} else if (line.startsWith("id")) {

				if (line.contains(" name ")) {
					extractTokens(line, " name ");
				}

			} else if (line.startsWith("option ")) {

				if (line.contains(" MultiPV ")) {
				}
				if (line.contains(" name Hash ")) {
					parseDefault(line);
				}

			} else if (line.startsWith("bestmove ")) {
				if (listener != null) {
					String bestMove = extractValue(line, "bestmove ");

					EngineMove engineMove = new EngineMove();
					if (bestMove != null && !"null".equals(bestMove)) {

						engineMove.bestMove = bestMove;

						if (!MainUtil.isEmpty(cpScore)) {
							// cp is in hundredths of a pawn: "35" becomes 0.35 before flipping for
							// the side.
							float score = Float.parseFloat(cpScore) / 100;
							engineMove.centiPawns = formatCp(score, sideToMove);
						} else if (!TextUtils.isEmpty(mateScore)) {
							String moveIn = adjustScore(mateScore, sideToMove);
							engineMove.mateIn = moveIn;
						}

						listener.onBestMove(engineMove);
					}
				}
			} else if (line.startsWith("uciok")) {
				if (listener != null) {

					listener.onUciOk();
				}
			}
		}

		// Runs after any line, so each pv's notation is sent once through onInfo with the scores
		// as they stand.
		if (pvBuilder != null && pvBuilder.length() > 0) {
			EngineMove eed = new EngineMove();
			if (!MainUtil.isEmpty(cpScore)) {
				float score = Float.parseFloat(cpScore) / 100;
				eed.centiPawns = formatCp(score, sideToMove);
			}
			eed.mateIn = mateScore;
			eed.notation = pvBuilder.toString();
			listener.onInfo(eed);
		}
		multiPvIndex = -1;
		pvBuilder.delete(0, pvBuilder.length());
	}

	/**
	 * Returns the word after "default ": "type spin default 16 min 1" gives "16"; null when
	 * "default " is absent or no space follows the value.
	 */
	String parseDefault(String line) {
		String t = "default ";
		int mid = line.indexOf(t);
		int end = line.indexOf(' ', mid + t.length());
		String limit = null;
		if (mid > -1 && end > -1 && mid < end) {
			limit = line.substring(mid + 8, end);
		}
		return limit;
	}

	public void resetEngine() {
		engineProcess.stop();
	}

}
