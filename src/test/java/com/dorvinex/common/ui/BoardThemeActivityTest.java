/*
 * Drives the board theme screen. start opens it with colour 2, a pro flag and highlight type 0,
 * and tapColour clicks an entry in the colour strip. The default shared preferences are then read
 * to see what was saved. The board view previews each choice at once. The colour is saved on tap,
 * the piece style from its dialog, and the highlight type is found saved after the activity
 * pauses. Colour 9 is previewed for everyone but saved only when the pro flag is set.
 */
package com.dorvinex.common.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.common.views.BaseBoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.core.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BoardThemeActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The colour is passed as an int extra, although it is saved as a string preference.
     */
    private static ActivityController<BoardThemeActivity> start(boolean isp) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoardThemeActivity.class);
        intent.putExtra("key_color", 2);
        intent.putExtra("isp", isp);
        intent.putExtra("key_sq_highlight", 0);
        ActivityController<BoardThemeActivity> c = Robolectric.buildActivity(BoardThemeActivity.class, intent).setup();
        idle();
        return c;
    }

    private static void tapColour(BoardThemeActivity a, int position) {
        RecyclerView strip = a.findViewById(R.id.board_recycler_view);
        // Scrolling first binds the entry, because findViewHolderForAdapterPosition returns null
        // for a position with no bound view.
        strip.scrollToPosition(position);
        idle();
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Job 6: board colour, highlight type and piece style are previewed and saved. */
    @Test
    public void choosesColourHighlightAndPieceStyle() {
        ActivityController<BoardThemeActivity> c = start(false);
        BoardThemeActivity a = c.get();
        BaseBoardView board = a.findViewById(R.id.boardView);
        // Before anything is tapped, colour 2 is shown and the title names it Blue.
        assertEquals(2, board.getColor());
        assertEquals("Blue", a.getTitle().toString());

        tapColour(a, 3);
        // A tapped colour is saved at once, as a string, and the title is renamed.
        assertEquals("3", prefs().getString("key_color", null));
        assertEquals(3, board.getColor());
        assertEquals("Grey", a.getTitle().toString());

        a.findViewById(R.id.btnSqHighArrow).performClick();
        // The arrow button sets highlight type 1 and marks itself selected.
        assertEquals(1, board.highlightType);
        assertTrue(a.findViewById(R.id.btnSqHighArrow).isSelected());

        a.findViewById(R.id.btnPieceStyle).performClick();
        idle();
        Fragment frag = a.getSupportFragmentManager().getFragments().get(0);
        // The piece style dialog is a child fragment of the first fragment, found by its tag psdf.
        DialogFragment dialog = (DialogFragment) frag.getChildFragmentManager().findFragmentByTag("psdf");
        assertNotNull(dialog);
        ListView styles = dialog.getDialog().findViewById(R.id.lstPieceStyle);
        // Seven piece styles are listed.
        assertEquals(7, styles.getAdapter().getCount());
        ((CheckBox) dialog.getDialog().findViewById(R.id.cbCannotSeePieces)).performClick();
        // The checkbox saves csepie as soon as it is clicked, without closing the dialog.
        assertTrue(prefs().getBoolean("csepie", false));
        styles.performItemClick(styles.getAdapter().getView(3, null, styles), 3, 3);
        idle();
        // Picking row 3 saves its index as a string and dismisses the dialog, so the tag no longer
        // resolves.
        assertEquals("3", prefs().getString("key_piece", null));
        assertNull(frag.getChildFragmentManager().findFragmentByTag("psdf"));

        c.pause();
        // The highlight chosen earlier is checked only after pause, where it reads as the string
        // 1.
        assertEquals("1", prefs().getString("key_sq_highlight", null));
    }

    /** Colours past the eighth are previewed but saved only for a pro user (textured boards). */
    @Test
    public void texturedColoursAreSavedOnlyForProUsers() {
        BoardThemeActivity a = start(false).get();
        tapColour(a, 9);
        assertEquals(9, ((BaseBoardView) a.findViewById(R.id.boardView)).getColor());
        // Without the pro flag nothing is saved. The null also relies on the preferences starting
        // empty in each test.
        assertNull(prefs().getString("key_color", null));
        assertEquals(a.getString(R.string.sry_pro_only), ShadowToast.getTextOfLatestToast());

        // A second activity, this time with the pro flag, saves the same colour.
        a = start(true).get();
        tapColour(a, 9);
        assertEquals("9", prefs().getString("key_color", null));
        assertFalse(a.getTitle().toString().isEmpty());
    }
}
