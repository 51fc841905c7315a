package app.engine;

import android.text.TextUtils;

import java.util.List;

/**
 * Contains engine's best move details.
 *
 */

public class EngineMove {

	/**
	 * The best line in notation.
	 */
	public String notation;

	/**
	 * Mate found in N moves
	 */
	public String mateIn;

	/**
	 * Evaluation score in pawns.
	 */
	public String centiPawns;
	public String bestLine;
	public String bestMove;

	public EngineMove() {
	}

	/**
	 * Parses the lines that have at least 3 comma separated fields into {@link EngineMove}s
	 *
	 * @param list the best line evaluations returned from engine
	 * @return EngineMove[]
	 */
	public EngineMove[] parseMoves(List<String> list) {
		EngineMove[] result = null;

		if (list == null) {
			return null;
		} else {

			// The array is sized to the whole list. Lines with fewer than 3 fields are skipped,
			// leaving null slots at the end.
			result = new EngineMove[list.size()];
			int index = 0;
			for (String s : list) {
				String[] set = TextUtils.split(s, ",");
				// Fields are read in order: centipawns, mate, notation. Extra fields are ignored.
				if (set.length >= 3) {
					EngineMove l = new EngineMove();
					l.centiPawns = set[0];
					l.mateIn = set[1];
					l.notation = set[2];

					result[index++] = l;
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "EngineMove{" +
				"notation='" + notation + '\'' +
				", mateIn='" + mateIn + '\'' +
				", centiPawns='" + centiPawns + '\'' +
				", bestLine='" + bestLine + '\'' +
				", bestMove='" + bestMove + '\'' +
				'}';
	}
}
