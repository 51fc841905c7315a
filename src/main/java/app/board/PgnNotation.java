/*
 * Turns chess games into text and back for a board screen: it parses PGN into a Game, writes a
 * Game back to PGN, builds clickable, highlightable move text, reads moves typed in short
 * algebraic or long engine form, and formats a one-line game summary. The shared static state is
 * currentGame, notationBuilder, nodeSpans and moveNodeIds. buildNotation fills notationBuilder and
 * records in nodeSpans the text range of each move's node index, so highlightNode only has
 * something to highlight after a build. loadPgn replaces currentGame and resets that state. Typed
 * moves go through parseMove and disambiguateMove; engine moves go through applyEngineMove and
 * addMove, which plays the move or follows an existing continuation.
 */
package app.board;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import app.core.MainUtil;
import chess.Notation;
import chess.annotation.PgnParseException;
import chess.annotation.PgnReader;
import chess.annotation.PgnWriter;
import chess.game.Game;
import chess.game.GameVisitor;
import chess.move.IllegalMoveException;
import chess.move.Move;
import chess.position.Position;
import com.dorvinex.common.util.BoardUtils;
import com.dorvinex.common.util.PgnTextUtil;
import com.dorvinex.common.views.BaseBoardView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class PgnNotation {
	private static final Pattern squareCoord = Pattern.compile("^[a-z][0-9]$");
	/**
	 * Color given to clock and move-time text in buildNotation when colorClockTimes is false.
	 */
	static int variationColor;
	/**
	 * Game read by loadPgn and used by the current-game helpers such as buildCurrentNotation,
	 * buildCommentedNotation, exportGamePgn and getCurrentSpannable.
	 */
	public static Game currentGame;
	private static final Pattern stripApostrophe = Pattern.compile("[^\\w-]");
	private static final Pattern stripTab = Pattern.compile("[\\s]");
	/**
	 * Shared notation text: buildNotation rebuilds it, stripAnnotations and loadPgn clear it, and
	 * highlightNode moves its highlight spans.
	 */
	public static SpannableStringBuilder notationBuilder = new SpannableStringBuilder();
	/**
	 * Maps a game node index to the start and end of that move's text in notationBuilder; loadPgn
	 * swaps in a new empty map.
	 */
	public static HashMap<Integer, NodeSpanInfo> nodeSpans = new HashMap<>();
	/* node indices of moves that start a line or lie on the main line */
	public static List<Integer> moveNodeIds = new ArrayList<>();
	/**
	 * When true, addMove always plays the move, even if the same move already exists as a
	 * continuation it could follow.
	 */
	public static boolean asNewLine = false;

	public static final Charset utf8 = Charset.forName("utf-8");

	/**
	 * When set, buildNotation bolds each move whose notifyMove ply is 0.
	 */
	protected static boolean boldMainline;

	/**
	 * Checks whether stepping back and forward again returns to the same node.
	 * 
	 * @param g - game and state to check.
	 * @returns true if the current move is reversible
	 */
	public static boolean isMoveReversible(Game g) {
		boolean reversible = true;

		// A null game counts as reversible, so the result stays true.
		if (g != null) {

			int nodeIndex = g.getCurNode();
			// This steps back and then forward along whichever line goForward picks. If that
			// lands on a different node, the current move is not on that line. The original node
			// is restored before comparing.
			g.goBack();
			g.goForward();

			int nodeIndexTest = g.getCurNode();
			g.gotoNode(nodeIndex);
			if (nodeIndex != nodeIndexTest) {
				reversible = false;
			}
		}
		return reversible;
	}

	private static boolean isNullOrEmpty(String s) {
		if (s == null || s.length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Only one move is highlighted at a time: both shared spans are detached first and then set
	 * again on the range stored for this node. An index with no stored range leaves the text
	 * without a highlight.
	 */
	public static SpannableStringBuilder highlightNode(int nodeIndex) {
		notationBuilder.removeSpan(backgroundSpan);
		notationBuilder.removeSpan(highlightSpan);

		NodeSpanInfo nsi = nodeSpans.get(nodeIndex);
		System.out.println("nodeinfo " + nsi + " spbuilder len "
				+ notationBuilder.length());

		System.out.println("spbuilder " + notationBuilder.toString());
		int startIdx = 0;
		if (nsi != null) {
			startIdx = nsi.l0;
			notationBuilder.setSpan(backgroundSpan, nsi.l0, nsi.l1, 0);
			notationBuilder.setSpan(highlightSpan, nsi.l0, nsi.l1, 0);
		}
		return notationBuilder;
	}

	/**
	 * Single span instances, so setting them again in highlightNode moves them instead of adding
	 * more.
	 */
	static ForegroundColorSpan highlightSpan;
	static BackgroundColorSpan backgroundSpan;

	/**
	 * Checks whether the current node is reached by following the main line
	 * from the start of the game. The current node is restored afterwards.
	 * 
	 * @param g - game and state to check.
	 * @returns true if the current node lies on the main line
	 */
	public static boolean hasReturnMove(Game g) {
		// A null game yields false, and so does the start node itself, since the loop compares
		// only after each step forward.
		boolean hasret = false;

		if (g != null) {
			int nodeIndex = g.getCurNode();

			g.gotoStart();
			// goForward(0) follows the first continuation at each node and returns false at the
			// end of that line, which ends the loop.
			while (g.goForward(0)) {
				int nodeIndexTest = g.getCurNode();
				if (nodeIndex == nodeIndexTest) {
					hasret = true;
					break;
				}
			}
			g.gotoNode(nodeIndex);
		}
		return hasret;
	}

	/**
	 * Only the from and to squares are compared, so every promotion choice on the same squares
	 * counts as a match. Returns false if no legal move has those squares.
	 */
	public static boolean containsSquare(char moveTest, Position cur) {
		int fromMoveTest = Move.fromSquare(moveTest);
		int toMoveTest = Move.toSquare(moveTest);
		boolean moveExists = false;
		char[] legalmoves = cur.getAllMoves();
		for (int j = 0; j < legalmoves.length; j++) {
			char move = legalmoves[j];
			int from = Move.fromSquare(move);
			int to = Move.toSquare(move);
			if(from == fromMoveTest && to == toMoveTest) {
				moveExists = true;
			}
		}
		return moveExists;
	}

	/**
	 * Returns 1 when the position accepted the move and 2 when it threw IllegalMoveException.
	 */
	public static int tryApplyMove(char move, Game currentGame2) {
		try {
			currentGame2.getPosition().doMove(move);
		} catch (IllegalMoveException e) {
			return 2;
		}
		return 1;
	}

	/**
	 * Builds a new game with the same tags and moves but without comments or NAGs. It also clears
	 * the shared notation text and move ids, and leaves the original game at its start node.
	 */
	public static Game stripAnnotations(GameListener visitor, Game original) {
		notationBuilder.clear();
		PgnNotation.moveNodeIds.clear();
		final Game stripped = new Game();

		/*
		 * Copy the headers, then replay the moves without annotations.
		 */
		if (original != null) {
			copyHeaders(stripped, original);
		}

		if (original != null) {
			original.gotoStart();
			// A FEN tag is added only when the game starts from a set-up position, so the copy
			// replays from the same board.
			if (!original.getPosition().isStartPosition()) {
				stripped.setTag("FEN", original.getPosition().getFen());
			}

			original.traverse(new GameVisitor() {

				@Override
				public void notifyMove(Move move, char[] nags, String preComment,
						String postComment, int level, int ply) {
					try {
						// A move that the copy rejects is logged and skipped, and the traversal
						// goes on with the next one.
						stripped.getPosition().applyMove(move);
					} catch (IllegalMoveException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void notifyLineStart(int level) {
					System.out.println("line started, delete it " + level);
				}

				@Override
				public void notifyLineEnd(int level) {
					System.out.println("notify line end");
				}
			}, false);

			// The shared text then holds only a line break and the result string of the original
			// game.
			notationBuilder.append('\n').append(original.getResultStr());

			System.out.println("removeannotation: notation is "
					+ notationBuilder.toString());
		}
		return stripped;
	}

	/**
	 * With no game or position, the board gets a null move and a null FEN.
	 */
	public static void updateAnimation(Game game, boolean animate,
			BaseBoardView board, boolean flip) {
		System.out.println("set animation info " + game);
		Move mv = null;
		String fen = null;
		if (game != null && game.getPosition() != null) {
			mv = game.getPosition().getLastMove();
			fen = game.getPosition().getFen();
		}

		board.sendMoveAnimation(animate, mv, fen, flip);
	}

	public static boolean loadPgn(String _pgn) throws PgnParseException,
			IOException {
		// Zero-width characters are removed before parsing. The node map is replaced and the
		// shared text cleared, so spans from the previous game cannot be highlighted.
		String pgn = MainUtil.stripZeroWidth(_pgn);
		nodeSpans = new HashMap<>();
		notationBuilder.clear();
		PgnNotation.moveNodeIds.clear();

		// getBytes here uses the platform default charset, while parsePgn reads with UTF-8.
		ByteArrayInputStream stream = new ByteArrayInputStream(pgn.getBytes());
		PgnReader reader = new PgnReader(stream, null);
		// Only the first game in the text is parsed; it becomes currentGame and is moved to its
		// start node.
		currentGame = reader.parseGame();

		if (currentGame != null) {
			currentGame.gotoStart();

			String fen = currentGame.getPosition().getFen();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads only the piece placement field of a FEN into 64 bytes, index 0 being the first rank
	 * listed and file a. Parsing stops at the first space.
	 */
	public static byte[] parseSquareBits(String fen) {
		char[] chars = fen.toCharArray();
		// r2q3r/2ppkNb1/p7/2P1p1N1/1pK5/Pb1P1P2/3P1QRP/8
		// w - - 4 29

		int rankIdx = 0;
		int fileIdx = 0;
		byte[] squares = new byte[64];
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			if (ch == ' ') {
				i++;
				ch = chars[i];
				break;
			}

			// A slash starts the next listed rank at file 0; a digit skips that many empty files.
			if (ch == '/') {
				rankIdx++;
				fileIdx = 0;
			} else if (!MainUtil.isDigit(ch)) {
				int piecenum = -1;
				piecenum = MainUtil.pieceValue(ch);
				// Characters that pieceValue maps to -1 are ignored and do not advance the file.
				if (piecenum != -1) {
					int square = rankIdx * 8 + fileIdx;
					if (square < squares.length) {
						// Lowercase pieces get pieceValue plus 20 and uppercase ones plus 10. For
						// FEN 8/8/8/8/8/8/8/K7, the K sits on rank index 7, file 0, so squares[56]
						// = pieceValue('K') + 10.
						if (Character.isLowerCase(ch)) {
							piecenum = piecenum + 10 + 10;
							squares[square] = (byte) piecenum;
						} else {
							piecenum = piecenum + 10;
							squares[square] = (byte) piecenum;
						}
					}
					fileIdx++;
				}
			}

			else {
				int dig = Character.digit(ch, 10);
				fileIdx = fileIdx + dig;
			}
		}

		return squares;
	}

	/**
	 * Parses a SAN move for the given position.
	 * 
	 * @return the matching legal move, or 1 if none matches
	 */
	 public static char parseMove(String moveTestString, Position position) {
		// 1 is the no-match result, also returned for null or blank input.
		char moveCandidate = 1;
		if (moveTestString != null && moveTestString.trim().length() != 0) {
			// Capture marks are dropped before parsing. For example, exd5 becomes ed5, and the
			// remaining prefix e is then taken as the pawn's file.
			moveTestString = moveTestString.replace("x", "");
			char parsed = 0;
			// Castling is recognised by exact text, with letter O or digit zero, for the side to
			// move.
			if ("00".equals(moveTestString) || "O-O".equals(moveTestString)) {
				parsed = Move.defaultKingsideCastle(position.getToPlay());
			} else if ("000".equals(moveTestString)
					|| "O-O-O".equals(moveTestString)) {
				parsed = Move.queensideCastleFor(position.getToPlay());
			} else {
				StringBuilder srcDelete = new StringBuilder(moveTestString);
				int promotedTo = 0;
				// A trailing letter is read as the promotion piece and removed, so e8q leaves e8
				// with promotedTo set.
				char lastNot = moveTestString.charAt(moveTestString.length() - 1);
				if (Character.isLetter(lastNot)) {
					promotedTo = Notation.pieceFromChar(Character.toUpperCase(lastNot));
					srcDelete.deleteCharAt(moveTestString.length() - 1);
				}

				// The last two characters must name a square; otherwise parsed stays 0 and the
				// move is rejected.
				if (srcDelete.length() >= 2) {

					String toSquareString = srcDelete.substring(srcDelete
							.length() - 2);
					int toSquare = Notation.squareFromString(toSquareString);
					MainUtil.printText("tosq " + toSquare);
					if (toSquare != -1) {

						srcDelete.delete(srcDelete.length() - 2,
								srcDelete.length());

						// what remains is the piece letter and an optional
						// disambiguation char, e.g. "Ng" of Nge4
						int piecePrefixSize = srcDelete.length();
						char disambiguator = 0;
	
						// 5 is the piece used when the move has no prefix, or when the prefix
						// letter maps to 0, as the file e of ed5 does; that letter is then the hint.
						int pieceVal = 5;
						if (piecePrefixSize != 0) {
							// A two-character prefix is a piece plus a hint, as in Nbd7: piece N,
							// hint b.
							if (piecePrefixSize == 2) {
								// disambiguity
								disambiguator = srcDelete.charAt(srcDelete.length() - 1);
								pieceVal = Notation.pieceFromChar(Character
										.toUpperCase(srcDelete.charAt(0)));
							} else {
								char piece = Character.toUpperCase(srcDelete
										.charAt(0));
								pieceVal = Notation.pieceFromChar(piece);
								if (pieceVal == 0) {
									pieceVal = 5;
									disambiguator = srcDelete.charAt(0);
								}
							}
						}
						MainUtil.printText("tosq " + toSquare
								+ " clarifying char " + disambiguator
								+ " moving piece " + pieceVal + " promo "
								+ promotedTo);
						parsed = disambiguateMove(toSquare, disambiguator,
								pieceVal, position, promotedTo);
						// The command box lowercases, so a b prefix is first a bishop and
						// then the pawn file of bxc3.
						if (parsed == 0 && piecePrefixSize == 1 && srcDelete.charAt(0) == 'b') {
							parsed = disambiguateMove(toSquare, 'b', 5, position, promotedTo);
						}
					}
				}
			}
			// The final check keeps only a result that matches the from and to squares of a legal
			// move; any other result leaves 1.
			if (containsSquare(parsed, position)) {
				moveCandidate = parsed;
			}
		}

		return moveCandidate;
	}

	/**
	 * Applies an engine move in long algebraic form (e.g. e2e4 or e7e8q) to the game.
	 * 
	 * @return always null
	 * @throws IllegalMoveException 
	 */
	public static Move applyEngineMove(String engineMoveTest, Game g)
			throws IllegalMoveException {

		// Characters 0-1 are the from square and 2-3 the to square. A fifth character is the
		// promotion, mapped to 0-3, and -1 means none.
		if (!isNullOrEmpty(engineMoveTest)) {
			String engineMoveSrcStr = engineMoveTest.substring(0, 2);
			String engineMoveDstStr = engineMoveTest.substring(2, 4);

			int engineMoveSrc = Notation.squareFromString(engineMoveSrcStr);
			int engineMoveDst = Notation.squareFromString(engineMoveDstStr);
			System.out.println("engineMove " + engineMoveTest + " length "
					+ engineMoveTest.length());
			final int promoteTo = engineMoveTest.length() == 5 ? PgnNotation
					.promotionPieceIndex(engineMoveTest.charAt(4)) : -1;

			addMove(engineMoveSrc, engineMoveDst, promoteTo, g);
		} else {
			System.out.println("engineMoveToFromTo, move empty");
		}
		return null;
	}


 /**
  * Returns 3 when the move is a promotion but no piece was given, so the caller can ask for one;
  * returns 1 once the move is followed or played. Throws when no legal move has those squares or
  * the built move is not valid.
  */
 public static int addMove(int engineMoveSrc, int engineMoveDst, final int promoteTo, Game g) throws IllegalMoveException {
		System.out.println("addMove from " + engineMoveSrc + " to "
				+ engineMoveDst + " promotedpiece " + promoteTo + " lastmove "
				+ g.getLastMove() + " as new line " + asNewLine);
		Position pos = g.getPosition();
		char[] legalMoves = pos.getAllMoves();
		for(int j = 0; j < legalMoves.length; j++) {
			char mv = legalMoves[j];
			int from = Move.fromSquare(mv);
			int to = Move.toSquare(mv);
			if (from == engineMoveSrc && to == engineMoveDst) {
				final boolean moveIsPromotion = Move.isPromotionPiece(mv);
				System.out.println("isPromotion " + moveIsPromotion + " fen "
						+ pos.getFen());

				if (moveIsPromotion && promoteTo == -1) {
					return 3;
				} else if (moveIsPromotion) {
					// get move representation again, adjust promotion piece
					int promoPiece = 4 - promoteTo; // promoteTo is 0 for promo to queen, 1
													// for promo to rook
					System.out.println("get move with promo piece " + promoPiece);
					mv = pos.getMove(engineMoveSrc, engineMoveDst, promoPiece);
				}
				
				System.out.println("tested move " + mv + " desc " + Move.describe(mv));
				if (!Move.isValid(mv)) {
					throw new IllegalMoveException(mv);
				}
				// If the same move is already a continuation of the current node, the game steps
				// into it instead of playing it again.
				int lineStartIndex = indexOfMove(mv, g);

				MainUtil.printText("variation exists? " + lineStartIndex
						+ " asNewLine " + asNewLine);
				if (lineStartIndex != -1 && asNewLine == false) {
					g.goForward(lineStartIndex);
				} else {
					pos.doMove(mv);
					// The Result tag is updated only when the new node lies on the main line.
					final boolean hasMainLine = PgnNotation.hasReturnMove(g);
					if (hasMainLine) {
						String result = g.getResultStr();
						// Mate with side 0 to move sets 0-1, otherwise 1-0; a draw sets 1/2-1/2;
						// in any other position the existing result is written back.
						if (pos.isMate()) {
							if (pos.getToPlay() == 0) {
								result = "0-1";
							} else {
								result = "1-0";
							}
						} else if (pos.isDraw()) {
							result = "1/2-1/2";
						}
						g.setTag("Result", result);
						MainUtil.printText("setting result to " + result
								+ " ismainline " + hasMainLine);
					}
				}
				return 1;
			}
		}// if not found
		throw new IllegalMoveException("from " + Notation.squareName(engineMoveSrc)
				+ " to " + Notation.squareName(engineMoveDst) + " lastmove "
				+ g.getLastMove());
	}

	/**
	 * Plays a move given in long algebraic form on the game's position.
	 * 
	 * @param lastMove move such as e2e4 or e7e8q
	 * @param g
	 */
	public static void applyLastMove(String lastMove, Game g) {
		// Strings shorter than four characters are only logged. An illegal move is logged, not
		// thrown.
		if (lastMove != null && lastMove.length() >= 4) {
			String fromLastMove = lastMove.substring(0, 2);

			String toLastMove = lastMove.substring(2, 4);
			int lastMoveSrc = Notation.squareFromString(fromLastMove);
			int lastMoveDst = Notation.squareFromString(toLastMove);

			int promoPiece = 0;
			if (lastMove.length() == 5) {
				// The promotion character is passed as given, without changing its case.
				promoPiece = Notation.pieceFromChar(lastMove.charAt(4));
			}

			Position pos = g.getPosition();
			char lastMoveTestVal = pos.getMove(lastMoveSrc, lastMoveDst, promoPiece);
			try {
				pos.doMove(lastMoveTestVal);
			} catch (IllegalMoveException e) {
				System.out.println("Illegal move " + e.getMessage());
			}
		} else {
			System.out.println("Inappropriate lastmove: " + lastMove);
		}
	}


/**
 * Each line break replaces the first space at least 80 characters after the previous break, or
 * after index 0 for the first one. Example: with spaces at 78 and 83, the search starts at 80 and
 * breaks at 83, and the next search starts at 163.
 */
private static StringBuilder wrapLines(final StringBuilder movesHuman) {
	int indexOfChar = 0;
	while((indexOfChar = movesHuman.indexOf(" ", indexOfChar + 80)) != -1) {
		movesHuman.replace(indexOfChar, indexOfChar + 1, "\n");
	}
	return movesHuman;

}

/**
 * Rebuilds the shared text from a copy of the game: optional intro comment, then each move with
 * move number, NAG symbols, clock or move-time text and plain comments. Variations go in square
 * brackets, then a line break and the result. Each move's range is stored in nodeSpans and made
 * clickable.
 */
public static void buildNotation(final GameListener listener, Game game, boolean colorClockTimes)
		throws IllegalArgumentException {
	notationBuilder.clear();
	moveNodeIds.clear();
	if(game != null) {
		// The TimeControl tag sets the starting clock for both sides and the increment used in
		// move-time sums.
		final PgnComments.ClockInfo clockInfo = PgnComments.parseClockInfo(game.getTag("TimeControl"));
		Game gamec = new Game(game.getModel());
		String header = gamec.getIntroComment();
		if (!TextUtils.isEmpty(header)) {
			notationBuilder.append(header);
			notationBuilder.append(' ');
		}
		gamec.traverse(new GameVisitor() {
	        private boolean lineStarted;

	        // Last clock seen per side, indexed by the to-play value at each move, starting from
	        // the TimeControl clock.
	        private String lastClock1 = clockInfo != null ? clockInfo.clockHHMMSS : null;
	        private String lastClock0 = clockInfo != null ? clockInfo.clockHHMMSS : null;

	        @Override
	        public void notifyLineEnd(int level) {
	            notationBuilder.append(']');
	            notationBuilder.append(' ').append(' ');
	        }

	        @Override
	        public void notifyLineStart(int level) {
	            lineStarted = true;
	            notationBuilder.append(' ').append('[').append(' ');
	        }

	        public void appendClockComment(SpannableStringBuilder builder, String comment, int index) {
	            List<String> comments = PgnComments.extractBracketed(comment);
	            String clockVal = PgnComments.findClockComment(comments);
	            String moveTime = null;

	            // A move time is the difference from that side's last clock with the increment. If
	            // no clock comment is found, or there was no earlier clock, any %emt entries are
	            // shown instead.
	            if (clockVal != null) {
	                int incT = clockInfo != null ? clockInfo.increment : 0;
	                if(index == 0) {
	                        if(lastClock0 != null) {
	                            moveTime = PgnComments.computeMoveTime(clockVal, lastClock0, incT);
	                        }
	                        lastClock0 = clockVal;
	                } else if(index == 1) {
	                        if(lastClock1 != null) {
	                            moveTime = PgnComments.computeMoveTime(clockVal, lastClock1, incT);
	                        }
	                        lastClock1 = clockVal;
	                }
	        }
	        if (moveTime != null) {
	            appendSeconds(builder, moveTime);
	        } else {
	            appendEmtComments(builder, comments);
	        }
	    }

	        // Only entries of the form %emt and a value, split on one space into exactly two
	        // parts, are shown.
	        public void appendEmtComments(SpannableStringBuilder builder, List<String> comments) {
		        if(comments != null && comments.size() > 0) {
		        	for(String str: comments) {
		        		if(!TextUtils.isEmpty(str) && str.startsWith("%emt")) {
		        			String[] splits = str.split(" ");
		        			if(splits.length == 2) {
			        			appendSeconds(builder, PgnComments.parseTimeString(splits[1]));
		        			}
		        		}
		        	}
		        }
        	}

			@Override
	        public void notifyMove(Move mv, char[] nag, String comment0, String comment1, int level, int ply) {
	            if(mv != null) {
	                System.out.println("notifymove, move " + mv + " pre " + comment0 + " post " + comment1);

	                int pos = gamec.getCurNode();

	                // A node id is recorded for each main-line move and for the first move of each
	                // variation.
	                if(lineStarted || level == 0) {
	                    moveNodeIds.add(pos);
	                }

	                if(comment0 != null) {
	                    notationBuilder.append(comment0).append(' ');
	                }

	                int player = gamec.getPosition().getToPlay();
	                // A number with an ellipsis is written only at the very start of the text or
	                // right after a variation opens, when the to-play value is 0.
	                if(notationBuilder.length() == 0 || lineStarted) {
	                    if(player == 0) {
	                        appendMoveNumber(ply, "... ");
	                    }
	                }

	                if(player == 1){
	                    appendMoveNumber(ply, ". ");
	                }
	                // l0 to l1 covers the move text and its NAG symbols; this is the range used
	                // for clicking and highlighting.
	                final int l0 = notationBuilder.length();
	                notationBuilder.append(mv.toString());
	                if (nag != null) {
	                    for (int i = 0; i < nag.length; i++) {
	                        String nagSymbol = PgnTextUtil.replaceNagsWithSymbols("$" + (int) nag[i]);
	                        notationBuilder.append(nagSymbol).append(' ');
	                    }
	                }
	                final int l1 = notationBuilder.length();
	                nodeSpans.put(pos, new PgnNotation.NodeSpanInfo(l0, l1));
	                if(ply == 0 && boldMainline) {
	                    notationBuilder.setSpan(new StyleSpan(Typeface.BOLD), l0, l1,
	                            SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
	                }
	                // The node index comes from the traversed copy, but the click span jumps
	                // within the game that was passed in.
	                notationBuilder.setSpan(new MoveClickSpan(pos, listener, game), l0, l1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

	                notationBuilder.append(' ');
	                // Comments starting with [%cal are skipped entirely.
	                if(comment1 != null && !comment1.startsWith("[%cal")) {
				// Clock text is written and colored only when colorClockTimes is false; the rest
				// of the comment, with annotations stripped, is added in either case.
				if(!colorClockTimes) {
					final int p0 = notationBuilder.length();
					appendClockComment(notationBuilder, comment1, player);
					final int p1 = notationBuilder.length();
					notationBuilder.setSpan(new ForegroundColorSpan(variationColor), p0, p1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
					String cc = PgnComments.stripAnnotations(comment1);
					if(cc.length() > 0) {
						notationBuilder.append(cc).append(' ');
					}
	                }
	            // Cleared after each move, so only the first move of a variation counts as a line
	            // start.
	            lineStarted = false;
	            }
	        }

		public void appendMoveNumber(int ply, CharSequence suffix) {
	        	notationBuilder.append(String.valueOf(gamec.getCurrentMoveNumber()))
	            .append(suffix);
		}

		public void appendSeconds(SpannableStringBuilder builder, String moveTime) {
			builder.append(moveTime).append('s').append(' ');
		}

	}, true);
		// The result line ends the text on every build, even for a game with no moves.
		notationBuilder.append('\n').append(gamec.getResultStr());
		System.out.println("build notation is " + notationBuilder.toString());
	}
}

public static void buildCurrentNotation(GameListener listener,  boolean colorClockTimes) throws IllegalArgumentException {
		buildNotation(listener, currentGame, colorClockTimes);
}

					/**
					 * Writes the current game as PGN movetext: comments in braces, NAGs as $n,
					 * variations in parentheses. The text is then wrapped at about 80 characters.
					 */
					public static String buildCommentedNotation() {
		StringBuilder builder = new StringBuilder();
		if(currentGame != null) {
			Game gamec = new Game(currentGame.getModel());
			String header = gamec.getIntroComment();
			if (header != null) {
				builder.append('{').append(header).append('}').append(" ");
			}
			gamec.traverse(new GameVisitor() {
					// A move number is written for the first move, after each black move, after
					// any move with a comment, and after a variation opens or closes. Example: 1.
					// e4 e5 2. Nf3, but 1. e4 {x} 1... e5.
					private boolean needMoveNumber = true;

				@Override
				public void notifyMove(Move move, char[] nag, String comment0, String comment1, int level, int ply) {
					if(move != null) {
						if (comment0 != null) {
							builder.append('{').append(comment0).append('}').append(" ");
						}
						if(needMoveNumber) {
					       	if(move.isWhiteMove()) {
					       		builder.append(gamec.getCurrentMoveNumber()).append(".").append(" ");
					       	} else {
					       		builder.append(gamec.getCurrentMoveNumber()).append("...").append(" ");
					       	}
						}
						builder.append(move.toString()).append(" ");
				    	if (nag != null) {
				    		for(int i = 0; i < nag.length; i++) {
				    			builder.append(String.valueOf('$')).append(String.valueOf((int) nag[i])).append(" ");
				    		}
				    	}
						if(comment1 != null) {
							builder.append('{').append(comment1).append('}').append(" ");
						}
						needMoveNumber = !move.isWhiteMove() || comment1 != null;
                    }
				}

				@Override
				public void notifyLineStart(int level) {
					builder.append(String.valueOf('('));
					needMoveNumber = true;
				}

				@Override
				public void notifyLineEnd(int level) {
					builder.append(String.valueOf(')')).append(" ");
					needMoveNumber = true;
				}
			}, true);
		}
		wrapLines(builder);
		return builder.toString();
	}

	/**
	 * Copies each tag name and value from source to destination.
	 */
	private static void copyHeaders(Game destination, Game source) {
		String[] pgn = source.getTags();
		for (int i = 0; i < pgn.length; i++) {
			String string = pgn[i];
			destination.setTag(string, source.getTag(string));
		}
	}


	/**
	 * Turns a string of space-separated moves played from fen into numbered notation in the given
	 * style. It stops at the first move that cannot be parsed or is invalid. Without a FEN nothing
	 * is appended.
	 */
	public static StringBuilder appendNotationFromMoves(String moves,
			StringBuilder builder, String fen, int notStyle) {

		if (fen != null && fen.length() > 0) {
			StringTokenizer tokenizer = new StringTokenizer(moves);
			try {
				Position position = new Position(fen);
				String player = "Black";
				String movePrefix = "... ";
				if (position.getToPlay() == 0) {
					player = "White";
					movePrefix = ". ";
				}
				// Example: ply 0 with White to move gives (0+1)/2 = 0, plus 1, so move 1; ply 1
				// with Black to move gives (1+1)/2 = 1.
				int moveNum = ((position.getPlyNumber() + 1) / 2);
				if (position.getToPlay() == 0) {
					moveNum++;
				}
				int idx = 0;

				while (tokenizer.hasMoreElements()) {
					String move = (String) tokenizer.nextElement();
					char parsedMove = BoardUtils.parseMove(move, position);
					if (parsedMove == 1) {
						break;
					}
					if (Move.isValid(parsedMove)) {

						// Numbers are written before every second move.
						if (idx % 2 == 0) {
							builder.append(moveNum);
							builder.append(movePrefix);
							moveNum++;
						}

						try {
							position.doMove(parsedMove);
							Move applied = position.getLastMove();
							
							if(applied != null) {
								builder.append(applied.formatNotation(notStyle));
							} else {
								builder.append("--");
							}
							builder.append(' ');

							// When Black moves first, the first move gets N..., the prefix becomes
							// N. and idx stays 0, so the next White move is also numbered: 5...
							// Nf6 6. d4.
							if ("Black".equals(player) && idx == 0) {
								idx = 0;
								player = "";
								movePrefix = ". ";
							} else {
								idx++;
							}
						} catch (IllegalMoveException e) {
							e.printStackTrace();
						} catch (ArrayIndexOutOfBoundsException e) {
							// An index error from the position ends the loop with the moves
							// appended so far.
							break;
						}
					} else {
						System.out.println("Invalid move " + parsedMove);
						break;
					}

				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return builder;
	}

	/**
	 * Example: square 12 gives column 4 and row 7 - 1 = 6; flipped, column 3 and row 1.
	 */
	public static int[] squareCoords(int square, boolean flip) {
		int[] outs = {-1, -1};
		int col = square % 8;
		int row = 7 - square / 8;
		if(flip) {
			col = 7 - col;
			row = 7 - row;
		}
		outs[0] = col;
		outs[1] = row;
		return outs;
	}

	public static String getCurrentMoveLabel() {
		return describeMove(currentGame);
	}
	/**
	 * Returns the move number, then ... if the to-play value is 0 and . otherwise, then the last
	 * move. Returns an empty string when there is no last move.
	 */
	public static String describeMove(Game g) {
		StringBuilder feedbackBuilder = new StringBuilder();
		if(g != null && g.getPosition() != null && g.getPosition().getLastMove() != null) {
			Position tmpPos = g.getPosition();
			Move mTmp = tmpPos.getLastMove();
			feedbackBuilder.append(g.getCurrentMoveNumber());
			if(tmpPos.getToPlay() == 0) {
				feedbackBuilder.append("... ");
			} else {
				feedbackBuilder.append(". ");
			}
			feedbackBuilder.append(mTmp);
		}
		return feedbackBuilder.toString();
	}
	/**
	 * Returns null when there is no current game.
	 */
	public static String exportGamePgn() throws IllegalArgumentException {
		String pgn = null;
		if(currentGame != null) {
			StringWriter stringWriter = new StringWriter();
			PgnWriter pgnWriter = new PgnWriter(stringWriter);
			pgnWriter.write(currentGame.getModel());
			pgn = stringWriter.toString();
		}
		return pgn;
	}
	public static String exportPgn(Game toExport) throws IllegalArgumentException {
		String pgn = null;
		if(toExport != null) {
			StringWriter stringWriter = new StringWriter();
			PgnWriter pgnWriter = new PgnWriter(stringWriter);
			pgnWriter.write(toExport.getModel());
			pgn = stringWriter.toString();
		}
		return pgn;
	}
public static Game parsePgn(String _pgn) throws PgnParseException,
			IOException, IllegalArgumentException {
		String pgn = _pgn;
	// Movetext that starts with 1. gets a seven-tag header of placeholder values so the reader
	// sees a complete game.
	if(pgn.startsWith("1.")) {
			pgn = "[Event \"?\"]\n[Site \"?\"]\n[Date \"????.??.??\"]\n[Round \"?\"]\n[White \"?\"]\n[Black \"?\"]\n[Result \"*\"]\n\n"+ pgn;
	}
		pgn = MainUtil.stripZeroWidth(pgn);
		// The text is encoded and read as UTF-8. The parsed game is not stored in currentGame.
		ByteArrayInputStream stream = new ByteArrayInputStream(pgn.getBytes(utf8));
		PgnReader reader = new PgnReader(stream, null, utf8);
		Game read = reader.parseGame();
		if(read != null) {
			read.gotoStart();
		}
		return read;
		}
	/**
	 * Move to test is a single SAN move
	 * 
	 * @param toSquare - index of target square
	 * @param disambiguator - file letter or rank digit that picks among the candidates, 0 for none
	 * @param pieceVal piece type that has to make the move
	 * @param currentPos Current run state of position stored in game
	 * @param promotedTo piece index promoted to
	 * @return candidate move uniquely distinguished from other moves with same destination square
	 * candidate otherwise 0
	 */
	static char disambiguateMove(int toSquare, char disambiguator, int pieceVal,
			Position currentPos, final int promotedTo) {
		// Candidates are all legal moves to the target square, narrowed below to those whose from
		// square holds the wanted piece type.
		List<Character> uniqueMoves = findPieceSquares(toSquare, currentPos);
		if(uniqueMoves.size() > 0) {
			for (Iterator<Character> iterator = uniqueMoves.iterator(); iterator.hasNext();) {
				Character charTemp = (Character) iterator.next();
				
	            int fromSquare = Move.fromSquare(charTemp);
				int pieceType = currentPos.getPieceType(fromSquare);
				if(pieceType != pieceVal) {
					iterator.remove();
				}
			}
		}
		// With a hint, the first candidate whose from file or from rank matches it wins, and it
		// must also match the promotion if one was asked for. Example: knights on b8 and f6 can
		// both reach d7, and hint b picks the one on b8.
		if (disambiguator != 0) {
			int fileHint = Notation.fileFromChar(disambiguator);
			int rankHint = Notation.rankFromChar(disambiguator);
			for (Character charObj : uniqueMoves) {
				char charTemp = (char) charObj;
				int index = Move.fromSquare(charTemp);
				int fileMove = Notation.fileOf(index);
				int rankMove = Notation.rankOf(index);
				if ((fileHint == fileMove || rankHint == rankMove)
						&& (promotedTo == 0 || Move.pieceTypeOf(charTemp) == promotedTo)) {
					return charTemp;
				}
			}
		}
		// Without a matching hint, a promotion picks the first candidate of that type.
		if (promotedTo != 0) {
			for (Character chara : uniqueMoves) {
				char mnm = (char) chara;
				int promotionType = Move.pieceTypeOf(mnm);
				if (promotionType == promotedTo) {
					return mnm;
				}
			}
		}
		// Otherwise only a single remaining candidate is returned; none or several give 0.
		if (uniqueMoves.size() == 1) {
			return uniqueMoves.get(0);
		} else {
			return 0;
		}
	}

    /**
     * Returns every legal move whose target is toSquare, in the order getAllMoves gives them.
     */
    private static List<Character> findPieceSquares(int toSquare, Position currentPos) {
        List<Character> uniqueMoves = new ArrayList<Character>();
        for(char mv: currentPos.getAllMoves()) {
            if(Move.toSquare(mv) == toSquare) {
                uniqueMoves.add(mv);
            }
        }
        return uniqueMoves;
    }

    /**
     * Summary of the current game, with player names shortened by extractPlayerName and no site,
     * event or rating.
     */
    public static String getPgnText() {
		return formatHeader(false, false, true, currentGame);
	}
	
	public static String formatHeader(boolean formatSiteSuffix, boolean formatEventSuffix, boolean hasInitial, Game game2) {
		final boolean formatOpLevel = false;
		return formatGameSummary(formatSiteSuffix, formatEventSuffix, hasInitial, game2, formatOpLevel, null, null);
	}
	/**
	 * Builds "White result Black" and adds the optional site, event, ratings and prefixes. It
	 * returns an empty string when both names are ?, and null for a null game.
	 */
	public static String formatGameSummary(boolean formatSiteSuffix, boolean formatEventSuffix, boolean hasInitial, Game game2, boolean formatOpLevel, String prefWhite, String prefBlack) {
		String summary = null;
		if(game2 != null) {
			String res = game2.getResultStr();
			// A draw is shown with half signs instead of 1/2-1/2.
			if ("1/2-1/2".equals(res)) {
				res = "\u00bd-\u00bd";
			}
			String white = game2.getWhite();
			String black = game2.getBlack();
			String site = game2.getSite();
			String event = game2.getEvent();
			
			if (hasInitial) {
					white = PgnTextUtil.extractPlayerName(white);
					black = PgnTextUtil.extractPlayerName(black);
			}
			// A rating is added only when it is above 0.
			if (formatOpLevel) {
				if (game2.getWhiteElo() > 0) {
					white += ' ' + String.valueOf(game2.getWhiteElo());
				}

				if (game2.getBlackElo() > 0) {
					black += ' ' + String.valueOf(game2.getBlackElo());
				}

			}
			
			if(prefWhite != null) {
				white = prefWhite + white;
			}
			
			if(prefBlack != null) {
				black = prefBlack + black;
			}
			
			StringBuilder feedbackBuilder = new StringBuilder();
			
			if (!"?".equals(white) || !"?".equals(black)) {
				feedbackBuilder.append(white).append(' ').append(res).append(' ')
						.append(black);
				// The site is added only when it is not ? and the site suffix is asked for; the
				// event needs only its flag.
				if (!"?".equals(site) && formatSiteSuffix) {
					feedbackBuilder.append(',').append(' ').append(site)
							.append(',');

				}
				if (formatEventSuffix) {
					feedbackBuilder.append(' ').append(event);
				}

			}

			summary = feedbackBuilder.toString();
		}
		return summary;
	}

	/**
	 * Returns the index of mv among the current node's continuations for goForward, or -1 if there
	 * is none.
	 */
	private static int indexOfMove(char mv, Game g) {
		if(g != null) {
			char[] ch2 = g.getNextMoves();
			for (int i2 = 0; i2 < ch2.length; i2++) {
				if (ch2[i2] == mv) {
					return i2;
				}
			}
		}
		return -1;
	}

	public static SpannableStringBuilder getCurrentSpannable(){
		return buildHighlightedNotation(currentGame);
	}

	/**
	 * Returns null for a null game, else the shared text highlighted at the game's current node.
	 */
	public static SpannableStringBuilder buildHighlightedNotation(Game game) {
		return (game != null) ? highlightNode(game.getCurNode()) : null;
	}

	/**
	 * Despite the pixel wording, it gives back square indices, destination first, using the
	 * inverse of squareCoords with the same flip. Example: dst row 0, col 0 gives 64 - 8 = 56; src
	 * row 7, col 4 gives 64 - 60 = 4. Inputs from 0 to 7 always give values from 0 to 63.
	 */
	public static int[] toPixelCoords(boolean flip, int srcCol,
		int srcRow, int dstCol, int dstRow) {

		if (flip) {
			dstRow = 7 - dstRow;
			dstCol = 7 - dstCol;
			srcRow = 7 - srcRow;
			srcCol = 7 - srcCol;
		}

		final int endIdx = 8 * dstRow + (8 - dstCol);
		final int en = 64 - endIdx;
		final int startIdx = 8 * srcRow + (8 - srcCol);
		final int st = 64 - startIdx;

		return new int[] { en, st };
	}

	/**
	 * Start and exclusive end offsets of one move's text in notationBuilder.
	 */
	public static class NodeSpanInfo {
		int l0, l1;

		public NodeSpanInfo(int start, int end) {
			this.l0 = start;
			this.l1 = end;
		}

		@Override
		public String toString() {
			return "NodeLengthInfo [l0=" + l0 + ", l1=" + l1 + "]";
		}

	}

	/**
	 * @param promo promotion character of an engine move (q, r, b or n).
	 * @return one of 0, 1, 2, 3, or -1 for any other char.
	 */
	static int promotionPieceIndex(char promo) {
		switch (promo) {
		case 'b':
			return 2;
		case 'n':
			return 3;
		case 'r':
			return 1;
		case 'q':
			return 0;
		default:
			return -1;
		}
	}


	/**
	 * Clickable move in the notation text: a click tells the listener that navigation starts,
	 * jumps the game to the stored node and reports when it is done.
	 */
	public static final class MoveClickSpan extends ClickableSpan {
		private final int nodeIndex;
		private final GameListener listener;
		private final Game game;

		public MoveClickSpan(int nodeIndex, GameListener listener, Game game){
			this.nodeIndex = nodeIndex;
			this.listener = listener;
			this.game = game;
		}

		@Override
		public void onClick(View widget) {
			game.getModel().getMoveModel().write(System.out);

			listener.onStart();

			game.getModel().getMoveModel().write(System.out);
			// True when the game was already at the clicked node before the jump; this flag is
			// passed to onFinished.
			boolean lineAppended = game.getCurNode() == nodeIndex;

			game.gotoNode(nodeIndex);

			listener.onFinished(lineAppended);
		}

		/**
		 * Left empty, so the clickable move keeps the text's own color and gets no link underline.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
		}
	}
}
