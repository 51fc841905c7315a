/*
 * Exercises Game as a move tree with a cursor. Moves made on the game's Position are added at the
 * cursor, goBack, goForward and gotoNode move the cursor, and traverse reports the tree in PGN
 * order. Repetition and draw checks, result and status values, tags, and per-move comments and
 * annotations are covered too.
 */
package chess.game;

import static org.junit.Assert.*;

import chess.move.Move;
import chess.position.Position;

import org.junit.Test;

public class GameTest
{
    /**
     * Moves go through the game's own Position, and the tests rely on each one being recorded in
     * the game's tree at the current node.
     */
    private static void play (Game g, String... moves) throws Exception
    {
        for (String m : moves)
            g.getPosition().doMove(g.getPosition().parseMove(m));
    }

    @Test
    public void movesBuildATreeNumberedInPgnOrder () throws Exception
    {
        Game g = new Game();
        Position pos = g.getPosition();
        play(g, "e4", "e5", "Nf3");
        g.goBack();
        g.goBack();
        play(g, "c5", "Nf3");           // variation 1... c5 2. Nf3
        g.gotoStart();
        play(g, "e4");                  // an existing move is followed, not duplicated
        assertEquals(1, g.getCurNode());
        assertEquals(2, g.getNextMoves().length);
        // PGN order: 1. e4 e5 (1... c5 2. Nf3) 2. Nf3
        g.goForward(1);
        assertEquals(3, g.getCurNode());
        g.goToEnd();
        assertEquals(4, g.getCurNode());
        // After 1. e4 c5 2. Nf3, Black is to move, the halfmove clock is 1 after the knight move,
        // and the full move number is 2.
        assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", pos.getFen());
        g.gotoNode(5);
        assertEquals("Nf3", g.getLastMove().toString());
        assertEquals(3, g.getPlyCount());
        assertEquals(3, g.getPly());
        // The move number is that of the move just played, 2 after 2. Nf3; three goBack calls then
        // reach the start, where a fourth returns false.
        assertEquals(2, g.getCurrentMoveNumber());
        assertTrue(g.goBack() && g.goBack() && g.goBack());
        assertFalse(g.goBack());
        assertNull(g.getLastMove());
        assertEquals(Position.START_FEN, pos.getFen());
    }

    @Test
    public void traverseVisitsLinesInPgnOrderAndRestoresCursor () throws Exception
    {
        final Game g = new Game();
        play(g, "e4", "e5", "Nf3");
        g.gotoNode(1);
        play(g, "c5");
        g.gotoNode(3);
        final StringBuilder seen = new StringBuilder();
        g.traverse(new GameVisitor()
        {
            public void notifyMove (Move move, char[] nags, String pre, String post, int level, int ply)
            {
                seen.append(move).append('/').append(level).append('/').append(ply)
                    .append('@').append(g.getCurNode()).append(' ');
            }
            public void notifyLineStart (int level) { seen.append("( "); }
            public void notifyLineEnd (int level) { seen.append(") "); }
        }, true);
        // During each callback the cursor sits on the reported move's node (c5 is node 3, Nf3 node
        // 4), and after traverse it is back on node 3.
        assertEquals("e4/0/1@1 e5/0/2@2 ( c5/1/2@3 ) Nf3/0/3@4 ", seen.toString());
        assertEquals(3, g.getCurNode());
    }

    @Test
    public void threefoldRepetitionAndDraws () throws Exception
    {
        Game g = new Game();
        // The start position stands after ply 0 and ply 4. After Ng1 at ply 7 Black is to move, so
        // that is not the start position; only Ng8 at ply 8 brings the third occurrence.
        play(g, "Nf3", "Nf6", "Ng1", "Ng8", "Nf3", "Nf6", "Ng1");
        assertFalse(g.isThreefoldRepetition());
        play(g, "Ng8");
        assertTrue(g.isThreefoldRepetition() && g.isDrawByRule());
        assertEquals(8, g.getPly());
        g.setTag("FEN", null);          // ignored once there are moves
        assertEquals(8, g.getPly());
    }

    @Test
    public void resultStatusTagsCommentsAndNags () throws Exception
    {
        Game g = new Game();
        assertEquals("*", g.getResultStr());
        assertEquals(3, g.getStatus());
        assertEquals(1, g.getHeader().getStatus());
        g.setResult(2);
        assertEquals("0-1", g.getResult());
        assertEquals(2, g.getStatus());
        assertEquals(0, g.getHeader().getStatus());
        g.setTag("FEN", "4k3/8/8/8/8/8/4P3/4K3 b - - 0 40");
        // With Black to move at move 40, the ply number is 2 * (40 - 1) + 1 = 79.
        assertEquals(79, g.getPosition().getPlyNumber());
        play(g, "Kd7");
        g.addComment("[%emt 0:00:05]");
        g.addComment("good");
        g.setPreMoveComment("idea");
        g.addAnnotation((char) 1);
        g.addAnnotation((char) 14);
        g.removeAnnotation((char) 1);
        // Two addComment calls are joined by one space, and the pre-move comment is kept apart
        // from them.
        assertEquals("[%emt 0:00:05] good", g.getPostMoveComment());
        assertArrayEquals(new char[] {14}, g.getAnnotations());
        // An empty pre-move comment is stored as none, so the getter returns null.
        g.setPreMoveComment("");
        assertNull(g.getPreMoveComment());
        // Kd7 was Black's move 40, so the number stays 40 although White moves next.
        assertEquals(40, g.getCurrentMoveNumber());
    }
}
