/*
 * Checks Position's move generation, making and undoing moves, the legality rules, draw detection,
 * SAN and LAN parsing and printing, FEN reading and writing, and hash keys. perft counts leaf
 * positions by making and undoing every legal move, so a wrong count points at generation or undo.
 * Squares are indexed as rank * 8 + file from a1 = 0, so e1 is 4 and e7 is 52. getMove returns 0
 * when the move is not legal.
 */
package chess.position;

import static org.junit.Assert.*;

import chess.move.IllegalMoveException;
import chess.move.Move;

import org.junit.Test;

public class PositionTest
{
    /**
     * At depth 1 the moves are counted without being made; each deeper level makes a move,
     * recurses and undoes it, so the position is unchanged when the call returns.
     */
    static long perft (Position p, int depth) throws IllegalMoveException
    {
        char[] moves = p.getAllMoves();
        if (depth == 1)
            return moves.length;
        long count = 0;
        for (char m : moves)
        {
            p.doMove(m);
            count += perft(p, depth - 1);
            p.undoMove();
        }
        return count;
    }

    private static Position play (String fen, String... moves) throws IllegalMoveException
    {
        Position p = new Position(fen);
        for (String m : moves)
        {
            char code = p.parseMove(m);
            // An unreadable or illegal move text fails here with that text as the message.
            assertTrue("cannot parse " + m, Move.isValid(code));
            p.doMove(code);
        }
        return p;
    }

    @Test
    public void perftCounts () throws Exception
    {
        assertEquals(8902, perft(new Position(Position.START_FEN), 3));
        // Kiwipete, as a 4-field EPD position
        assertEquals(2039, perft(new Position(
            "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq -", false), 2));
    }

    @Test
    public void castlingNeverThroughOrOutOfCheck ()
    {
        // f1 attacked: no O-O; b1 attacked does not stop O-O-O
        Position p = new Position("1r2k3/8/8/8/8/8/5r2/R3K2R w KQ - 0 1");
        // g1 is 6. The rook on f2 covers f1, which the king crosses, so O-O is refused; for O-O-O
        // the king crosses only d1 and c1, so the attacked b1 does not matter.
        assertEquals(0, p.getMove(4, 6, 0));
        assertEquals(Move.queensideCastleFor(0), p.getMove(4, 2, 0));
        // in check: neither
        p = new Position("4k3/8/8/8/8/8/4r3/R3K2R w KQ - 0 1");
        assertEquals(0, p.getMove(4, 6, 0));
        assertEquals(0, p.getMove(4, 2, 0));
    }

    @Test
    public void castlingMovesTheRookAndUndoRestores () throws Exception
    {
        String fen = "r3k2r/8/8/8/8/8/8/R3K2R b KQkq - 3 10";
        Position p = play(fen, "O-O-O");
        // Black castled, so the full move number goes from 10 to 11, the halfmove clock from 3 to
        // 4, and Black's castling rights are gone.
        assertEquals("2kr3r/8/8/8/8/8/8/R3K2R w KQ - 4 11", p.getFen());
        p.undoMove();
        assertEquals(fen, p.getFen());
    }

    @Test
    public void enPassantIncludingThePinnedCase () throws Exception
    {
        Position p = play("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 1", "exd6");
        assertTrue(Move.isEnPassant(p.getLastMove().getCode()));
        assertEquals("4k3/8/3P4/8/8/8/8/4K3 b - - 0 1", p.getFen());
        // taking en passant would open the fifth rank to the rook
        p = new Position("8/8/8/K2pP2r/8/8/8/4k3 w - d6 0 1");
        // Square 36 is e5 and 43 is d6; the capture is refused, so getMove gives 0.
        assertEquals(0, p.getMove(36, 43, 0));
    }

    @Test
    public void promotionHasFourChoices () throws Exception
    {
        Position p = new Position("3r3k/4P3/8/8/8/8/8/K7 w - - 0 1");
        // The pawn on e7 has four promotions by pushing to e8 and four by taking on d8 (59).
        assertEquals(8, p.getLegalMoves(52).size());
        // The third argument picks the promotion piece; 1 gives the knight, as the SAN below
        // shows.
        char knight = p.getMove(52, 59, 1);
        assertTrue(Move.isCapture(knight));
        p.doMove(knight);
        assertEquals("3N3k/8/8/8/8/8/8/K7 b - - 0 1", p.getFen());
        assertEquals("exd8=N", p.getLastMove().toString());
        p.undoMove();
        assertEquals("3r3k/4P3/8/8/8/8/8/K7 w - - 0 1", p.getFen());
    }

    @Test(expected = IllegalMoveException.class)
    public void doMoveRejectsIllegalCode () throws Exception
    {
        // 12 is e2 and 36 is e5: a three-square pawn push, which the start position does not
        // allow.
        new Position(Position.START_FEN).doMove(Move.encodeBasicMove(12, 36, false));
    }

    @Test
    public void mateAndStalemate () throws Exception
    {
        Position p = play(Position.START_FEN, "f3", "e5", "g4", "Qh4");
        assertTrue(p.isMate());
        assertEquals("Qh4#", p.getLastMove().toString());
        p = new Position("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1");
        assertTrue(p.isStalemate() && !p.isMate() && p.isDraw());
    }

    @Test
    public void drawRules () throws Exception
    {
        // Ra2 is neither a capture nor a pawn move, so the halfmove clock goes from 99 to 100 and
        // the fifty-move rule applies; the capture Rxa2 resets the clock instead.
        Position p = play("4k3/8/8/8/8/8/8/R3K3 w - - 99 80", "Ra2");
        assertTrue(p.isFiftyMoveDraw() && p.isDraw());
        assertFalse(play("4k3/8/8/8/8/8/r7/R3K3 w - - 99 80", "Rxa2").isFiftyMoveDraw());
        assertTrue(new Position("4k3/8/8/8/8/8/8/2B1K3 w - - 0 1").isInsufficientMaterial());
        // c1 and f8 are both dark squares, so the two bishops cannot mate; the bishop on g8 below
        // stands on a light square.
        assertTrue(new Position("4kb2/8/8/8/8/8/8/2B1K3 w - - 0 1").isInsufficientMaterial());
        assertFalse(new Position("4k1b1/8/8/8/8/8/8/2B1K3 w - - 0 1").isInsufficientMaterial());
        assertFalse(new Position("4k3/8/8/8/8/8/4P3/4K3 w - - 0 1").isInsufficientMaterial());
    }

    @Test
    public void sanDisambiguationCapturesAndChecks () throws Exception
    {
        String fen = "4k3/8/8/R7/8/5N2/8/RN2K3 w - - 0 1";
        // Knights on b1 and f3 both reach d2, so the file is added, while only the f3 knight
        // reaches e5. The rooks on a1 and a5 share a file, so the rank is added.
        assertEquals("Nbd2", play(fen, "b1d2").getLastMove().toString());
        assertEquals("Ne5", play(fen, "f3e5").getLastMove().toString());
        assertEquals("R1a3", play(fen, "a1a3").getLastMove().toString());
        assertEquals("Ra8+", play(fen, "a5a8").getLastMove().toString());
        // three queens reach e1: the one on h4 needs file and rank
        assertEquals("Qh4e1", play("2k5/8/8/8/4Q2Q/8/8/K6Q w - - 0 1", "h4e1").getLastMove().toString());
        assertEquals("exd5", play(Position.START_FEN, "e4", "d5", "exd5").getLastMove().toString());
        assertEquals("O-O", play("4k3/8/8/8/8/8/8/4K2R w K - 0 1", "e1g1").getLastMove().toString());
    }

    @Test
    public void parsesSanAndLan ()
    {
        Position p = new Position("4k3/8/8/8/8/8/4p2K/5B2 b - - 0 1");
        // 12 is e2, 5 is f1 and 4 is e1; the knight promoted on f1 checks the king on h2, and
        // promotion choice 4 gives the queen.
        assertEquals(p.getMove(12, 5, 1), p.parseMove("exf1=N+"));
        assertEquals(p.getMove(12, 4, 4), p.parseMove("e2e1q"));
        assertEquals(p.getMove(12, 4, 4), p.parseMove("e1=Q"));
        p = new Position("4k3/8/8/8/8/5N2/8/RN2K3 w - - 0 1");
        // Nd2 is ambiguous and no knight reaches b4, so both parse to 0; the file or rank in Nbd2
        // and N3d2 picks the b1 (1) or f3 (21) knight for d2 (11).
        assertEquals(0, p.parseMove("Nd2"));
        assertEquals(p.getMove(1, 11, 0), p.parseMove("Nbd2"));
        assertEquals(p.getMove(21, 11, 0), p.parseMove("N3d2"));
        assertEquals(0, p.parseMove("Nb4"));
        assertEquals(Move.queensideCastleFor(1),
                     new Position("r3k3/8/8/8/8/8/8/4K3 b q - 0 1").parseMove("0-0-0"));
    }

    @Test
    public void fenRoundTripAndErrors ()
    {
        for (String fen : new String[] {Position.START_FEN,
                "rnbqkbnr/pp1ppppp/8/2p5/4P3/8/PPPP1PPP/RNBQKBNR w KQkq c6 0 2",
                "r3k2r/8/8/8/8/8/8/R3K2R b Kq - 7 33"})
            assertEquals(fen, new Position(fen).getFen());
        // A FEN without the halfmove and fullmove fields is completed with 0 and 1.
        assertEquals("8/8/8/8/8/8/8/K6k w - - 0 1", new Position("8/8/8/8/8/8/8/K6k w - -").getFen());
        // Rejected in turn: an unknown side to move, only seven ranks, a rank of seven squares,
        // and an unknown piece letter.
        for (String bad : new String[] {"8/8/8/8/8/8/8/K6k x - - 0 1", "8/8/8/8/8/8/K6k w - - 0 1",
                                        "8/8/8/8/8/8/8/K5k w - - 0 1", "8/8/8/8/8/8/8/K6z w - - 0 1"})
        {
            try
            {
                new Position(bad);
                fail(bad);
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
    }

    @Test
    public void hashKeyIdentifiesThePosition () throws Exception
    {
        Position a = play(Position.START_FEN, "Nf3", "Nf6", "g3");
        Position b = play(Position.START_FEN, "g3", "Nf6", "Nf3");
        // The same position reached by another move order has the same key; after Nf3 Nf6 alone
        // White is to move, so the key differs.
        assertEquals(a.hashKey(), b.hashKey());
        assertEquals(a.hashCode(), new Position(a.getFen()).hashCode());
        assertNotEquals(a.hashKey(), play(Position.START_FEN, "Nf3", "Nf6").hashKey());
    }
}
