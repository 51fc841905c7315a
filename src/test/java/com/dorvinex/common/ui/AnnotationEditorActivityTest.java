/*
 * Exercises the annotation editor on the game shared through PgnNotation.currentGame. The editor
 * changes the current move's comments and symbols and shows them in a clickable notation view. On
 * back it returns the node it ended on. Tapping a move in the notation switches which move is
 * edited, and the tests show that symbols picked for a move are kept when the editor leaves it.
 * The shared game is set before each test and cleared after.
 */
package com.dorvinex.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.board.PgnNotation;
import app.core.R;
import chess.game.Game;
import chess.nag.Nag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnnotationEditorActivityTest {

    private Game game;
    private AnnotationEditorActivity editor;

    /** The board's game, standing after 2. Nf3, which carries a comment. */
    @Before
    public void openTheEditorOnTheBoardsGame() throws Exception {
        // Three steps forward play e4, e5 and Nf3, so the current move is 2. Nf3, whose post-move
        // comment is old.
        game = PgnNotation.parsePgn("1. e4 e5 2. Nf3 {old} Nc6 *");
        game.goForward();
        game.goForward();
        game.goForward();
        // The editor works on this static game while the test keeps its own reference, so the
        // editor's changes are read back through game.
        PgnNotation.currentGame = game;
        // The current node is passed as last_node, the same key the result later carries back.
        ActivityController<AnnotationEditorActivity> controller = Robolectric.buildActivity(
                AnnotationEditorActivity.class, new Intent().putExtra("last_node", game.getCurNode()));
        editor = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void noBoardGame() {
        // Clearing the static game keeps it from reaching the next test.
        PgnNotation.currentGame = null;
    }

    private String notation() {
        return ((TextView) editor.findViewById(R.id.tvNotation)).getText().toString();
    }

    private void select(int spinnerId, int position) {
        ((Spinner) editor.findViewById(spinnerId)).setSelection(position);
        // Idles so the spinner's selection listener runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsTheCommentsAndSymbolsOfTheCurrentMoveAndReturnsTheNode() {
        EditText post = editor.findViewById(R.id.editPostMoveComment);
        EditText pre = editor.findViewById(R.id.editPreMoveComment);
        assertEquals("old", post.getText().toString());
        // The post-move comment is printed right after its move in the notation text.
        assertTrue(notation(), notation().contains("2. Nf3 old Nc6"));

        post.setText("the best");
        pre.setText("now");
        select(R.id.spinner_symbols, 1);           // ! (good move)
        select(R.id.spinner_symbols_position, 7);  // +- (White is winning)
        editor.findViewById(R.id.btnApplyAnnotations).performClick();
        // The pre-move comment is printed before the move number.
        assertTrue(notation(), notation().contains("now 2. Nf3"));
        assertTrue(notation(), notation().contains("the best"));

        // This symbol is picked after applying and is never applied, yet the result holds !!
        // instead of !. Leaving with back therefore also stores the pending choice.
        select(R.id.spinner_symbols, 3);           // !! replaces !
        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result carries the edited node back as last_node.
        assertEquals(game.getCurNode(), shadowOf(editor).getResultIntent().getIntExtra("last_node", -1));
        assertEquals("the best", game.getPostMoveComment());
        assertEquals("now", game.getPreMoveComment());
        char[] nags = game.getAnnotations();
        // Both arrays are sorted so the check does not depend on the order in which the symbols
        // are stored.
        java.util.Arrays.sort(nags);
        char[] expected = {Nag.fromSymbol("!!"), Nag.fromSymbol("+-")};
        java.util.Arrays.sort(expected);
        assertArrayEquals(expected, nags);
    }

    @Test
    public void removesAllAnnotations() {
        select(R.id.spinner_symbols, 1);
        shadowOf(editor).clickMenuItem(R.id.menu_remove_annotations);
        // The whole game is exported so that every move is checked, not just the current one.
        String pgn = PgnNotation.exportPgn(PgnNotation.currentGame);
        assertTrue(pgn, pgn.contains("1. e4 e5 2. Nf3 Nc6"));
        // PGN writes symbols as $ numbers, so the absence of $ means no symbol survived; the
        // comment old must be gone too.
        assertTrue(pgn, !pgn.contains("old") && !pgn.contains("$"));
        assertEquals("", ((EditText) editor.findViewById(R.id.editPostMoveComment)).getText().toString());
    }

    private void tap(String move) {
        TextView notation = editor.findViewById(R.id.tvNotation);
        Spanned text = (Spanned) notation.getText();
        // indexOf finds only the first occurrence, so the text must first appear where the move is
        // played; e5 is found in 1. e4 e5.
        int at = text.toString().indexOf(move);
        // Calls the move's click span under the first character directly, as a tap on the move
        // would.
        text.getSpans(at, at + 1, PgnNotation.MoveClickSpan.class)[0].onClick(notation);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static char[] sorted(char... nags) {
        java.util.Arrays.sort(nags);
        return nags;
    }

    @Test
    public void aRevisitedMoveKeepsItsSymbols() {
        // These symbols are picked for Nf3 and not applied before tapping e5 moves the editor to
        // e5.
        select(R.id.spinner_symbols, 5);           // !?
        select(R.id.spinner_symbols_position, 1);  // =
        tap("e5");
        select(R.id.spinner_symbols, 1);           // !
        // Returning to Nf3 before leaving checks that switching away kept both moves' symbols.
        tap("Nf3");
        editor.onBackPressed();
        assertArrayEquals(sorted(Nag.fromSymbol("!?"), Nag.fromSymbol("=")), sorted(game.getAnnotations()));
        // The node before Nf3 is e5, which holds only the symbol picked while it was current.
        game.gotoNode(game.getCurNode() - 1);
        assertArrayEquals(new char[]{Nag.fromSymbol("!")}, game.getAnnotations());
    }

    @Test
    public void tappingAMoveInTheNotationEditsThatMove() {
        tap("e5");
        // The game's current move follows the tap, and e5 has no comment, so the field is empty.
        assertEquals("e5", game.getLastMove().toString());
        assertEquals("", ((EditText) editor.findViewById(R.id.editPostMoveComment)).getText().toString());
        assertNull(game.getPostMoveComment());
    }
}
