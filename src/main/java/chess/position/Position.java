/*
 * Holds a board of 64 signed stones plus side to move, castling rights, en-passant square,
 * halfmove clock and ply number, loaded from FEN and written back by getFen. play pushes an Undo
 * record of everything it changes and takeBack pops it; legality, check detection, SAN flags and
 * move description all work by playing a move and taking it back. Legal moves are pseudo-legal
 * moves filtered by whether the mover's king is attacked afterwards, cached until the state
 * changes. doMove checks legality, while play and takeBack are left to subclasses that already
 * know the move.
 */
package chess.position;

import chess.Notation;
import chess.move.IllegalMoveException;
import chess.move.Move;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A chess position with legal move generation and do/undo.
 *
 * Squares run a1 = 0 .. h8 = 63. Colours: 0 white, 1 black. Piece types:
 * 1 N, 2 B, 3 R, 4 Q, 5 P, 6 K. A square holds a signed "stone": white
 * pieces negative, black pieces positive, 0 empty. Castling rights are a
 * bitmask 8 = K, 4 = Q, 2 = k, 1 = q. Moves are the packed codes of Move.
 */
public class Position
{
    public static final String START_FEN =
        "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /**
     * LETTERS puts each type's letter at that type's index, with index 0 unused.
     */
    private static final int N = 1, B = 2, R = 3, Q = 4, P = 5, K = 6;
    private static final String LETTERS = " nbrqpk";
    private static final int[][] KNIGHT_STEPS =
        {{1,2},{2,1},{2,-1},{1,-2},{-1,-2},{-2,-1},{-2,1},{-1,2}};
    // 0-3 rook directions, 4-7 bishop directions
    private static final int[][] DIRECTIONS =
        {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};
    /**
     * Slots: 13 stones (-6 to 6, shifted by 6) times 64 squares, then 16 castling masks, 8
     * en-passant files and one key for black to move.
     */
    private static final long[] ZOBRIST = new long[13 * 64 + 16 + 8 + 1];

    private static final Pattern LAN =
        Pattern.compile("([a-h][1-8])[-x]?([a-h][1-8])=?([nbrqNBRQ])?");
    private static final Pattern SAN =
        Pattern.compile("([NBRQK])?([a-h])?([1-8])?[x:]?([a-h][1-8])(=?([NBRQnbrq]))?");

    static
    {
        // splitmix64 from a fixed seed: the keys must be the same on every run
        long x = 0x5DEECE66DL;
        for (int i = 0; i < ZOBRIST.length; i++)
        {
            long z = (x += 0x9E3779B97F4A7C15L);
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            ZOBRIST[i] = z ^ (z >>> 31);
        }
    }

    /**
     * What play changes that the move alone cannot restore: prior rights, en-passant square, clock
     * and legal-move cache, plus the captured stone. move holds the SAN-flagged Move once
     * getLastMove has built it.
     */
    private static class Undo
    {
        char code;
        int captured, castles, epSquare, halfMoves;
        Move move;
        char[] legalMoves;
    }

    private final int[] board = new int[64];
    private int toPlay;
    private int castles;
    private int epSquare;
    private int halfMoves;
    private int plyNumber;
    /**
     * Cache of legal codes for the current state; null means not yet computed. Cleared by play and
     * restored by takeBack, so probing a move does not lose the cache of the position below it.
     */
    private char[] legalMoves;
    /**
     * One Undo per move played since the last load; takeBack and getLastMove use its top entry.
     */
    private final List<Undo> history = new ArrayList<Undo>();


    public Position (String fen)
    {
        this(fen, true);
    }


    /**
     * Parses a 6-field FEN or a 4-field EPD position (clocks 0 and 1).
     * Strict parsing also requires one king per side and the side not to
     * move not being in check.
     *
     * @throws IllegalArgumentException when the text is not a valid FEN
     */
    public Position (String fen, boolean strict)
    {
        // The strict tests run after load because they read the placed board.
        load(fen);
        if (strict && (pieceCount(K, 0) != 1 || pieceCount(K, 1) != 1
                       || isAttacked(kingSquare(1 - toPlay), toPlay)))
            throw new IllegalArgumentException("Illegal position: " + fen);
    }


    protected void load (String fen)
    {
        if (fen == null)
            throw new IllegalArgumentException("No FEN");
        // Four fields are accepted as EPD input with default clocks; fewer than four or more than
        // six are rejected.
        String[] f = fen.trim().split("\\s+");
        if (f.length < 4 || f.length > 6)
            throw new IllegalArgumentException("Bad FEN: " + fen);
        // The -1 limit keeps trailing empty parts, so a trailing slash makes a ninth rank and
        // fails the count.
        String[] ranks = f[0].split("/", -1);
        if (ranks.length != 8)
            throw new IllegalArgumentException("Bad FEN: " + fen);
        java.util.Arrays.fill(board, 0);
        for (int r = 0; r < 8; r++)
        {
            int file = 0;
            for (char c : ranks[r].toCharArray())
            {
                if (c >= '1' && c <= '8')
                    file += c - '0';
                else
                {
                    int type = LETTERS.indexOf(Character.toLowerCase(c));
                    // Rejects letters outside LETTERS and a piece placed after all eight files are
                    // filled.
                    if (type < 1 || file > 7)
                        throw new IllegalArgumentException("Bad FEN: " + fen);
                    // FEN lists rank 8 first, so string r maps to board rank 7 - r, and upper case
                    // is white, stored negative: 'K' as the fifth square of the last rank string
                    // lands on square 4, e1.
                    board[(7 - r) * 8 + file++] = Character.isUpperCase(c) ? -type : type;
                }
            }
            // Each rank must add up to exactly eight files, digits counting as empty squares.
            if (file != 8)
                throw new IllegalArgumentException("Bad FEN: " + fen);
        }
        if (!f[1].equals("w") && !f[1].equals("b"))
            throw new IllegalArgumentException("Bad FEN: " + fen);
        toPlay = f[1].equals("w") ? 0 : 1;
        castles = 0;
        if (!f[2].equals("-"))
            for (char c : f[2].toCharArray())
            {
                // A letter's index in "qkQK" is its bit: q 1, k 2, Q 4, K 8.
                int bit = "qkQK".indexOf(c);
                if (bit < 0)
                    throw new IllegalArgumentException("Bad FEN: " + fen);
                castles |= 1 << bit;
            }
        // keep only rights that the placement allows
        if (board[4] != -K || board[7] != -R) castles &= ~8;
        if (board[4] != -K || board[0] != -R) castles &= ~4;
        if (board[60] != K || board[63] != R) castles &= ~2;
        if (board[60] != K || board[56] != R) castles &= ~1;
        epSquare = -1;
        if (!f[3].equals("-"))
        {
            epSquare = Notation.squareFromString(f[3]);
            if (epSquare < 0)
                throw new IllegalArgumentException("Bad FEN: " + fen);
            // A square on the wrong rank for the side to move is dropped rather than rejected:
            // with white to move it must be on board rank 5, the sixth rank.
            if (epSquare / 8 != (toPlay == 0 ? 5 : 2))
                epSquare = -1;
        }
        // Non-numeric clocks make parseInt throw NumberFormatException, itself an
        // IllegalArgumentException; a fullmove below 1 is raised to 1.
        halfMoves = f.length > 4 ? Integer.parseInt(f[4]) : 0;
        int fullMove = f.length > 5 ? Math.max(1, Integer.parseInt(f[5])) : 1;
        // Fullmove 3 with black to move gives (3 - 1) * 2 + 1 = 5.
        plyNumber = (fullMove - 1) * 2 + toPlay;
        // History is cleared so no move can be taken back past the loaded position.
        history.clear();
        legalMoves = null;
    }


    public String getFen ()
    {
        StringBuilder sb = new StringBuilder();
        // Ranks are written from 8 down, each run of empty squares merged into one digit.
        for (int rank = 7; rank >= 0; rank--)
        {
            int empty = 0;
            for (int file = 0; file < 8; file++)
            {
                int stone = board[rank * 8 + file];
                if (stone == 0)
                    empty++;
                else
                {
                    if (empty > 0)
                        sb.append(empty);
                    empty = 0;
                    char c = LETTERS.charAt(Math.abs(stone));
                    sb.append(stone < 0 ? Character.toUpperCase(c) : c);
                }
            }
            if (empty > 0)
                sb.append(empty);
            if (rank > 0)
                sb.append('/');
        }
        sb.append(toPlay == 0 ? " w " : " b ");
        if (castles == 0)
            sb.append('-');
        // Bits from 3 down give the usual order K, Q, k, q.
        for (int bit = 3; bit >= 0; bit--)
            if ((castles & (1 << bit)) != 0)
                sb.append("qkQK".charAt(bit));
        sb.append(' ').append(epSquare < 0 ? "-" : Notation.squareName(epSquare));
        // The fullmove comes back from the ply number: ply 5 gives 5 / 2 + 1 = 3.
        sb.append(' ').append(halfMoves).append(' ').append(plyNumber / 2 + 1);
        return sb.toString();
    }


    public boolean isStartPosition ()
    {
        // the start FEN without its clocks "0 1"
        return getFen().startsWith(START_FEN.substring(0, START_FEN.length() - 3));
    }


    public int getToPlay ()
    {
        return toPlay;
    }


    /**
     * (fullmove - 1) * 2 + side to move.
     */
    public int getPlyNumber ()
    {
        return plyNumber;
    }


    public int getCastles ()
    {
        return castles;
    }


    public int getPieceType (int sq)
    {
        return Math.abs(board[sq]);
    }


    public int pieceAt (int sq)
    {
        return board[sq];
    }


    /**
     * Bit sq is set where the square holds exactly this signed stone; a white piece needs its
     * negative type.
     */
    public long pieceBits (int stone)
    {
        long bits = 0;
        for (int sq = 0; sq < 64; sq++)
            if (board[sq] == stone)
                bits |= 1L << sq;
        return bits;
    }


    public static int lowestSquare (long bits)
    {
        // 64 when bits is 0.
        return Long.numberOfTrailingZeros(bits);
    }


    public int pieceCount (int type, int color)
    {
        return Long.bitCount(pieceBits(color == 0 ? -type : type));
    }


    // ---------------------------------------------------------------- moves

    /**
     * All legal move codes.
     */
    public char[] getAllMoves ()
    {
        // The mover is read before the loop because play flips toPlay. Each pseudo-legal code is
        // played and kept when the mover's king is not attacked afterwards; a side without a king
        // keeps every pseudo-legal move.
        if (legalMoves == null)
        {
            char[] pseudo = pseudoMoves();
            char[] legal = new char[pseudo.length];
            int n = 0;
            int us = toPlay;
            for (char code : pseudo)
            {
                play(code);
                int king = kingSquare(us);
                if (king < 0 || !isAttacked(king, 1 - us))
                    legal[n++] = code;
                takeBack();
            }
            legalMoves = java.util.Arrays.copyOf(legal, n);
        }
        // A copy, so callers cannot alter the cache.
        return legalMoves.clone();
    }


    /**
     * Legal move codes starting on the given square.
     */
    public List<Character> getLegalMoves (int sq)
    {
        List<Character> moves = new ArrayList<Character>();
        for (char code : getAllMoves())
            if (Move.fromSquare(code) == sq)
                moves.add(code);
        return moves;
    }


    /**
     * The legal code for from -> to, promoting to promo (1 N .. 4 Q) when
     * the move is a promotion; 0 when nothing matches. Does not play it.
     */
    public char getMove (int from, int to, int promo)
    {
        // promo is compared only for promotion codes and ignored for other moves.
        for (char code : getAllMoves())
            if (Move.fromSquare(code) == from && Move.toSquare(code) == to
                && (!Move.isPromotionPiece(code) || Move.pieceTypeOf(code) == promo))
                return code;
        return 0;
    }


    /**
     * Parses a move in SAN (Nf3, exd5, O-O, e8=Q+, 0-0-0) or long algebraic
     * notation (g1f3, e7e8q); "--" is the null move. Returns the legal code,
     * or 0 when the text matches no legal move or several.
     */
    public char parseMove (String text)
    {
        // Trailing check, mate and annotation marks are dropped first, so "Nf3+!" parses as "Nf3".
        String s = text.trim().replaceAll("[+#!?]+$", "");
        if (s.equals("--"))
            return isInCheck() ? 0 : '\u0014';
        // Zeros become the letter O so 0-0 and O-O match alike; square names contain no 0.
        s = s.replace('0', 'O');
        if (s.equals("O-O") || s.equals("O-O-O"))
        {
            char code = s.length() == 3 ? Move.defaultKingsideCastle(toPlay)
                                        : Move.queensideCastleFor(toPlay);
            return isLegal(code) ? code : 0;
        }
        // Long notation is tried first because text such as "g1f3" also fits the SAN pattern, as a
        // pawn on g1 going to f3, which would find nothing.
        Matcher m = LAN.matcher(s);
        if (m.matches())
            return getMove(Notation.squareFromString(m.group(1)),
                           Notation.squareFromString(m.group(2)),
                           m.group(3) == null ? 0 : Notation.pieceFromChar(m.group(3).charAt(0)));
        m = SAN.matcher(s);
        if (!m.matches())
            return 0;
        // No piece letter means a pawn; without a promotion letter a queen is chosen, so "e8"
        // promotes to a queen.
        int piece = m.group(1) == null ? P : Notation.pieceFromChar(m.group(1).charAt(0));
        int file = m.group(2) == null ? -1 : Notation.fileFromChar(m.group(2).charAt(0));
        int rank = m.group(3) == null ? -1 : Notation.rankFromChar(m.group(3).charAt(0));
        int to = Notation.squareFromString(m.group(4));
        int promo = m.group(6) == null ? Q : Notation.pieceFromChar(m.group(6).charAt(0));
        char found = 0;
        for (char code : getAllMoves())
        {
            int from = Move.fromSquare(code);
            // A candidate must reach the target with the named piece type and fit any given file
            // or rank; king moves with a special code are skipped so "Kg1" never matches castling.
            if (Move.toSquare(code) != to || getPieceType(from) != piece
                || (file >= 0 && from % 8 != file) || (rank >= 0 && from / 8 != rank)
                || (Move.isPromotionPiece(code) && Move.pieceTypeOf(code) != promo)
                || (Move.isSpecialCode(code) && piece == K))
                continue;
            // A second match makes the text ambiguous: with knights on b1 and f1, "Nd2" returns 0
            // while "Nbd2" returns the b1 knight's move.
            if (found != 0)
                return 0;
            found = code;
        }
        return found;
    }


    /**
     * The null move is legal whenever the side to move is not in check; other codes must be in the
     * legal list.
     */
    protected boolean isLegal (char code)
    {
        if (Move.isNullMove(code))
            return !isInCheck();
        for (char legal : getAllMoves())
            if (legal == code)
                return true;
        return false;
    }


    /**
     * Plays a legal move.
     */
    public void doMove (char code) throws IllegalMoveException
    {
        if (!isLegal(code))
            throw new IllegalMoveException(code);
        play(code);
    }


    public void applyMove (Move move) throws IllegalMoveException
    {
        doMove(move.getCode());
    }


    /**
     * Takes back the last move played on this position, if any.
     */
    public void undoMove ()
    {
        if (!history.isEmpty())
            takeBack();
    }


    /**
     * The move that led to this position, with the SAN flags set; null
     * when no move was played on this object.
     */
    public Move getLastMove ()
    {
        if (history.isEmpty())
            return null;
        Undo last = history.get(history.size() - 1);
        // The Move needs the position before the move for disambiguation, so the move is taken
        // back, described and replayed. Replaying pushes a new Undo, which is where the result is
        // stored for later calls.
        if (last.move == null)
        {
            char code = last.code;
            takeBack();
            Move move = createMove(code);
            play(code);
            history.get(history.size() - 1).move = move;
        }
        return history.get(history.size() - 1).move;
    }


    private Move createMove (char code)
    {
        boolean white = toPlay == 0;
        // A null move has piece type 0 and no source square.
        if (Move.isNullMove(code))
            return new Move(code, 0, -1, -1, false, false, false, white);
        int from = Move.fromSquare(code), to = Move.toSquare(code);
        int type = getPieceType(from);
        int sourceFile = -1, sourceRank = -1;
        if (type == P)
        {
            // Pawn captures always name their source file, as in exd5.
            if (Move.isCapture(code))
                sourceFile = from % 8;
        }
        else if (type != K)
        {
            // Another piece of the same type with a legal move to the same square makes the move
            // ambiguous; a distinct file is preferred, then a distinct rank, then both. Knights on
            // b1 and f1 going to d2 give file b; rooks on a1 and a5 going to a3 share a file and
            // give rank index 0.
            boolean ambiguous = false, sameFile = false, sameRank = false;
            for (char other : getAllMoves())
            {
                int f2 = Move.fromSquare(other);
                if (f2 != from && Move.toSquare(other) == to && getPieceType(f2) == type)
                {
                    ambiguous = true;
                    sameFile |= f2 % 8 == from % 8;
                    sameRank |= f2 / 8 == from / 8;
                }
            }
            if (ambiguous && !sameFile)
                sourceFile = from % 8;
            else if (ambiguous && !sameRank)
                sourceRank = from / 8;
            else if (ambiguous)
            {
                sourceFile = from % 8;
                sourceRank = from / 8;
            }
        }
        // Check and mate are read by playing the move and taking it back.
        play(code);
        boolean check = isInCheck();
        boolean mate = check && getAllMoves().length == 0;
        takeBack();
        return new Move(code, type, sourceRank, sourceFile, check, mate,
                        Move.isCapture(code), white);
    }


    /**
     * Plays a move without checking it.
     */
    protected void play (char code)
    {
        Undo u = new Undo();
        u.code = code;
        u.castles = castles;
        u.epSquare = epSquare;
        u.halfMoves = halfMoves;
        u.legalMoves = legalMoves;
        // An en-passant square lasts one ply; it is set again below only after a double pawn step.
        epSquare = -1;
        if (Move.isNullMove(code))
            halfMoves++;
        else
        {
            int from = Move.fromSquare(code), to = Move.toSquare(code);
            int stone = board[from];
            board[from] = 0;
            if (Move.isSpecialCode(code))
            {
                // A special code moves the rook as well, as in castling: a king from 4 to 6 moves
                // the rook from 7 to 5, a king from 4 to 2 moves it from 0 to 3.
                int rank = to & ~7;
                int rookFrom = to > from ? rank + 7 : rank;
                int rookTo = to > from ? to - 1 : to + 1;
                board[rookTo] = board[rookFrom];
                board[rookFrom] = 0;
            }
            else if (Move.isEnPassant(code))
            {
                // The captured pawn stands behind the target square, one rank lower when white
                // captures.
                int victim = to + (toPlay == 0 ? -8 : 8);
                u.captured = board[victim];
                board[victim] = 0;
            }
            else
                u.captured = board[to];
            // A promotion puts a new stone of the mover's colour on the target square.
            board[to] = Move.isPromotionPiece(code) ? stone(Move.pieceTypeOf(code), toPlay) : stone;
            // The fifty-move clock restarts after any pawn move or capture; castling has no
            // capture and counts up.
            halfMoves = (Math.abs(stone) == P || u.captured != 0) ? 0 : halfMoves + 1;
            if (Math.abs(stone) == P && Math.abs(to - from) == 16)
                epSquare = (from + to) / 2;
            castles &= rightsKept(from) & rightsKept(to);
        }
        toPlay ^= 1;
        plyNumber++;
        history.add(u);
        legalMoves = null;
    }


    /**
     * Takes back the last move played.
     */
    protected void takeBack ()
    {
        Undo u = history.remove(history.size() - 1);
        // toPlay is restored first so a promoted piece turns back into a pawn of the side that
        // moved.
        toPlay ^= 1;
        plyNumber--;
        castles = u.castles;
        epSquare = u.epSquare;
        halfMoves = u.halfMoves;
        legalMoves = u.legalMoves;
        char code = u.code;
        if (Move.isNullMove(code))
            return;
        int from = Move.fromSquare(code), to = Move.toSquare(code);
        int stone = Move.isPromotionPiece(code) ? stone(P, toPlay) : board[to];
        board[to] = 0;
        board[from] = stone;
        if (Move.isSpecialCode(code))
        {
            int rank = to & ~7;
            int rookFrom = to > from ? rank + 7 : rank;
            int rookTo = to > from ? to - 1 : to + 1;
            board[rookFrom] = board[rookTo];
            board[rookTo] = 0;
        }
        else if (Move.isEnPassant(code))
            board[to + (toPlay == 0 ? -8 : 8)] = u.captured;
        else
            board[to] = u.captured;
    }


    /**
     * The mask of rights that survive a move from or to sq: a rook corner clears its own right, as
     * h1 (7) clears K (8), and a king square clears both rights of its colour, as e8 (60) clears k
     * and q (3). Applying it to the target too clears the right when a rook is captured on its
     * corner.
     */
    private static int rightsKept (int sq)
    {
        switch (sq)
        {
        case 0: return ~4;
        case 4: return ~12;
        case 7: return ~8;
        case 56: return ~1;
        case 60: return ~3;
        case 63: return ~2;
        default: return ~0;
        }
    }


    private static int stone (int type, int color)
    {
        return color == 0 ? -type : type;
    }


    /**
     * -1 off the board, which is how generation and attack tests stop at the edge.
     */
    private static int square (int file, int rank)
    {
        return (file < 0 || file > 7 || rank < 0 || rank > 7) ? -1 : rank * 8 + file;
    }


    private boolean isEnemy (int sq, int color)
    {
        // A negative stone is white (0), a positive one black (1).
        return board[sq] != 0 && (board[sq] < 0 ? 0 : 1) != color;
    }


    /**
     * Moves here may leave the own king in check; getAllMoves filters those out.
     */
    private char[] pseudoMoves ()
    {
        StringBuilder moves = new StringBuilder();
        int us = toPlay;
        for (int from = 0; from < 64; from++)
        {
            int st = board[from];
            if (st == 0 || (st < 0 ? 0 : 1) != us)
                continue;
            int file = from % 8, rank = from / 8, type = Math.abs(st);
            if (type == P)
            {
                int dir = us == 0 ? 1 : -1;
                int to = square(file, rank + dir);
                if (to < 0)
                    continue;
                if (board[to] == 0)
                {
                    addPawnMove(moves, from, to, false);
                    int two = square(file, rank + 2 * dir);
                    // The double step is tried only after the single step found its square empty,
                    // and only from the pawn's starting rank.
                    if (rank == (us == 0 ? 1 : 6) && board[two] == 0)
                        moves.append(Move.encodeBasicMove(from, two, false));
                }
                for (int df = -1; df <= 1; df += 2)
                {
                    to = square(file + df, rank + dir);
                    if (to < 0)
                        continue;
                    // En passant needs the target to be the recorded square and an enemy pawn
                    // directly behind it.
                    if (isEnemy(to, us))
                        addPawnMove(moves, from, to, true);
                    else if (to == epSquare && board[to - 8 * dir] == stone(P, 1 - us))
                        moves.append(Move.encodeEnPassant(from, to));
                }
            }
            else if (type == N || type == K)
            {
                // Kings use the eight direction vectors as single steps.
                int[][] steps = type == N ? KNIGHT_STEPS : DIRECTIONS;
                for (int[] d : steps)
                {
                    int to = square(file + d[0], rank + d[1]);
                    if (to >= 0 && (board[to] == 0 || isEnemy(to, us)))
                        moves.append(Move.encodeBasicMove(from, to, board[to] != 0));
                }
            }
            else
            {
                // Bishops scan directions 4 to 7, rooks 0 to 3 and queens all eight; each ray
                // stops at the first piece and includes it when it is an enemy.
                for (int i = type == B ? 4 : 0; i < (type == R ? 4 : 8); i++)
                {
                    for (int f = file + DIRECTIONS[i][0], r = rank + DIRECTIONS[i][1];
                         square(f, r) >= 0; f += DIRECTIONS[i][0], r += DIRECTIONS[i][1])
                    {
                        int to = square(f, r);
                        if (board[to] == 0)
                            moves.append(Move.encodeBasicMove(from, to, false));
                        else
                        {
                            if (isEnemy(to, us))
                                moves.append(Move.encodeBasicMove(from, to, true));
                            break;
                        }
                    }
                }
            }
        }
        // castling: the king may not start on, pass through or land on an attacked square
        int home = us == 0 ? 4 : 60;
        int them = 1 - us;
        // The rook is not looked for because rights are only kept while king and rook stand on
        // their home squares. The queenside needs three empty squares, but only the king's own
        // path is tested for attacks.
        if ((castles & (us == 0 ? 8 : 2)) != 0 && board[home + 1] == 0 && board[home + 2] == 0
            && !isAttacked(home, them) && !isAttacked(home + 1, them) && !isAttacked(home + 2, them))
            moves.append(Move.defaultKingsideCastle(us));
        if ((castles & (us == 0 ? 4 : 1)) != 0 && board[home - 1] == 0 && board[home - 2] == 0
            && board[home - 3] == 0 && !isAttacked(home, them) && !isAttacked(home - 1, them)
            && !isAttacked(home - 2, them))
            moves.append(Move.queensideCastleFor(us));
        return moves.toString().toCharArray();
    }


    private static void addPawnMove (StringBuilder moves, int from, int to, boolean capture)
    {
        // A pawn reaching the first or last rank yields four codes, queen down to knight.
        if (to / 8 == 0 || to / 8 == 7)
            for (int promo = Q; promo >= N; promo--)
                moves.append(Move.encodePieceMove(from, to, capture, promo));
        else
            moves.append(Move.encodeBasicMove(from, to, capture));
    }


    private int kingSquare (int color)
    {
        // -1 when the colour has no king.
        for (int sq = 0; sq < 64; sq++)
            if (board[sq] == stone(K, color))
                return sq;
        return -1;
    }


    private boolean isAttacked (int sq, int by)
    {
        // A missing king square gives false, so a side without a king is never in check.
        if (sq < 0)
            return false;
        int file = sq % 8, rank = sq / 8;
        // Pawns of by attack from the rank behind sq as seen from by: a white pawn on d4 attacks
        // e5.
        int pawnRank = by == 0 ? rank - 1 : rank + 1;
        for (int df = -1; df <= 1; df += 2)
        {
            int s = square(file + df, pawnRank);
            if (s >= 0 && board[s] == stone(P, by))
                return true;
        }
        for (int[] d : KNIGHT_STEPS)
        {
            int s = square(file + d[0], rank + d[1]);
            if (s >= 0 && board[s] == stone(N, by))
                return true;
        }
        for (int i = 0; i < 8; i++)
        {
            int[] d = DIRECTIONS[i];
            int s = square(file + d[0], rank + d[1]);
            // The first step of each direction also catches an adjacent king.
            if (s >= 0 && board[s] == stone(K, by))
                return true;
            for (int f = file + d[0], r = rank + d[1]; (s = square(f, r)) >= 0; f += d[0], r += d[1])
            {
                if (board[s] == 0)
                    continue;
                // The first piece on the ray decides: a queen, or a rook on directions 0 to 3, or
                // a bishop on 4 to 7.
                if (board[s] == stone(Q, by) || board[s] == stone(i < 4 ? R : B, by))
                    return true;
                break;
            }
        }
        return false;
    }


    // ---------------------------------------------------------------- state

    public boolean isInCheck ()
    {
        return isAttacked(kingSquare(toPlay), 1 - toPlay);
    }


    public boolean isMate ()
    {
        return isInCheck() && getAllMoves().length == 0;
    }


    public boolean isStalemate ()
    {
        return !isInCheck() && getAllMoves().length == 0;
    }


    public boolean isFiftyMoveDraw ()
    {
        // 100 half moves are fifty moves by each side.
        return halfMoves >= 100;
    }


    /**
     * No side can mate: kings only, a single minor piece, or bishops all on
     * squares of one colour.
     */
    public boolean isInsufficientMaterial ()
    {
        int knights = 0, lightBishops = 0, darkBishops = 0;
        for (int sq = 0; sq < 64; sq++)
        {
            int type = getPieceType(sq);
            if (type == P || type == R || type == Q)
                return false;
            if (type == N)
                knights++;
            // An even rank plus file is a dark square, as a1 is square 0.
            if (type == B && (sq / 8 + sq % 8) % 2 == 0)
                darkBishops++;
            else if (type == B)
                lightBishops++;
        }
        // True with at most one minor piece in total, or with only bishops all on one square
        // colour; any knight beside another minor piece gives false.
        return knights + lightBishops + darkBishops <= 1 || (knights == 0 && (lightBishops == 0 || darkBishops == 0));
    }


    /**
     * Draws decided by the position alone: stalemate, insufficient material
     * or the fifty-move rule.
     */
    public boolean isDraw ()
    {
        return isStalemate() || isInsufficientMaterial() || isFiftyMoveDraw();
    }


    /**
     * A 64-bit key of placement, side to move, castling rights and a usable
     * en-passant square; the same on every run.
     */
    public long hashKey ()
    {
        // Each stone adds the key at (stone + 6) * 64 + sq: a white king on e1 (stone -6, square
        // 4) uses index 4, a black king on e8 uses 12 * 64 + 60.
        long key = 0;
        for (int sq = 0; sq < 64; sq++)
            if (board[sq] != 0)
                key ^= ZOBRIST[(board[sq] + 6) * 64 + sq];
        // The castling mask, 0 to 15, selects one of 16 keys.
        key ^= ZOBRIST[13 * 64 + castles];
        if (epSquare >= 0)
        {
            // The file counts only when a pawn of the side to move stands beside the pawn that
            // just passed, so a capture is possible; otherwise equal positions get equal keys for
            // repetition.
            int pawn = stone(P, toPlay), from = epSquare + (toPlay == 0 ? -8 : 8);
            if ((epSquare % 8 > 0 && board[from - 1] == pawn)
                || (epSquare % 8 < 7 && board[from + 1] == pawn))
                key ^= ZOBRIST[13 * 64 + 16 + epSquare % 8];
        }
        // The last key marks black to move.
        if (toPlay == 1)
            key ^= ZOBRIST[ZOBRIST.length - 1];
        return key;
    }


    @Override
    public int hashCode ()
    {
        long key = hashKey();
        // Folds the 64-bit key into an int by XOR of its halves.
        return (int) (key ^ (key >>> 32));
    }
}
