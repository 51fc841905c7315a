/*
 * Tests the file browser against a real folder on emulated external storage. Each test writes a
 * chess folder holding a PGN, an EPD, a text file and a subfolder, plus a recent file in the app's
 * files directory. It then opens the activity with the accepted file types, a recent-files list
 * and that folder as the last path. Helpers read the list's File items and find rows by name. The
 * tests cover listing order, returning a picked file, browsing a volume, EPD conversion, creating
 * a file, deleting with undo, and sharing through the context action mode.
 */
package com.dorvinex.common.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;

import app.chess.core.R;
import chess.game.Game;

import com.dorvinex.common.util.FileUtil;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dorvinex.common.ui.GamesBrowserActivityTest.read;
import static com.dorvinex.common.ui.GamesBrowserActivityTest.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

    private File dir;
    private File recent;

    @Before
    public void makeAChessFolder() throws Exception {
        // The storage permission is granted before any file is written or listed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir = new File(Environment.getExternalStorageDirectory(), "chess");
        writeFile(new File(dir, "b.pgn"), GamesBrowserActivityTest.PGN);
        // In EPD the four position fields are followed by opcodes: bm gives the best move, c0 a
        // comment and id a name. The conversion test checks each of them.
        writeFile(new File(dir, "a.epd"),
                "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - bm Bb5; c0 \"Spanish\"; id \"test.1\";\n");
        // A text file, which the file-type filter is expected to leave out of the list.
        writeFile(new File(dir, "notes.txt"), "x");
        new File(dir, "old").mkdirs();
        // writeFile returns the File it wrote, kept here as the one existing recent entry.
        recent = writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "recent.pgn"), "");
    }

    private FileBrowserActivity open() {
        // Recent files are passed as one comma-separated string. /gone.pgn does not exist, so only
        // recent.pgn is listed.
        Intent intent = new Intent().putExtra("file_type", GamesBrowserActivity.getFileTypes())
                .putExtra("recent_files", recent.getPath() + ",/gone.pgn")
                .putExtra("LAST_FILE_PATH", dir.getPath());
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            File f = (File) list.getAdapter().getItem(i);
            // A null adapter item is the separator between the recents and the folder, shown as
            // --.
            names.add(f == null ? "--" : f.getName());
        }
        return names;
    }

    private static int indexOf(ListView list, String name) {
        return names(list).indexOf(name);
    }

    private static View rowOf(ListView list, String name) {
        // getChildAt counts only visible rows, so the adapter position is shifted by the first
        // visible one. A row scrolled off screen would give null.
        return list.getChildAt(indexOf(list, name) - list.getFirstVisiblePosition());
    }

    @Test
    public void listsVolumesAndTheFolderWithRecentsFirstAndReturnsThePickedFile() {
        FileBrowserActivity activity = open();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        List<String> volumes = FileUtil.getStorageVolumes(activity);
        // The first item of the drawer's first submenu is the first storage volume, titled with
        // its path.
        MenuItem volume = nav.getMenu().getItem(0).getSubMenu().getItem(0);
        assertEquals(volumes.get(0), volume.getTitle().toString());

        ListView list = activity.findViewById(android.R.id.list);
        // Recents come first, then the separator, then the folder with the subfolder before the
        // files and the files by name. gone.pgn and notes.txt are left out, and the title shows
        // the folder path.
        assertEquals(Arrays.asList("recent.pgn", "--", "old", "a.epd", "b.pgn"), names(list));
        assertEquals(dir.getPath(), activity.getTitle().toString());

        // A plain tap on a file returns its path as KEY_FILE_PATH with RESULT_OK, and the activity
        // finishes.
        list.performItemClick(rowOf(list, "b.pgn"), indexOf(list, "b.pgn"), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(new File(dir, "b.pgn").getPath(), shadowOf(activity).getResultIntent().getStringExtra("KEY_FILE_PATH"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingAVolumeBrowsesIt() {
        FileBrowserActivity activity = open();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The drawer item is handed to the activity's listener directly, after which the title
        // shows the volume path.
        activity.onNavigationItemSelected(nav.getMenu().getItem(0).getSubMenu().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FileUtil.getStorageVolumes(activity).get(0), activity.getTitle().toString());
    }

    @Test
    public void aPickedEpdIsConvertedToAPgnBesideIt() throws Exception {
        FileBrowserActivity activity = open();
        ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(rowOf(list, "a.epd"), indexOf(list, "a.epd"), 0);

        // The converted game is written beside the EPD, named by adding .pgn to the whole file
        // name.
        File converted = new File(dir, "a.epd.pgn");
        assertEquals(converted.getPath(), shadowOf(activity).getResultIntent().getStringExtra("KEY_FILE_PATH"));
        Game game = app.board.PgnNotation.parsePgn(read(converted));
        // The id opcode becomes the Event tag, c0 becomes the intro comment, and the bm move
        // becomes the first move.
        assertEquals("test.1", game.getTag("Event"));
        assertEquals("1-0", game.getResult());
        assertEquals("Spanish", game.getIntroComment());
        // The FEN tag holds only the EPD's four position fields, without move counters.
        assertEquals("r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq -", game.getTag("FEN"));
        game.goForward();
        assertEquals("Bb5", game.getLastMove().toString());
    }

    @Test
    public void createsANewFile() {
        FileBrowserActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_new_file);
        shadowOf(Looper.getMainLooper()).idle();
        FileBrowserFragment browser = (FileBrowserFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_main);
        // The new-file dialog lives in the browser fragment's child fragment manager under the tag
        // efndlg.
        NewFileDialogFragment dialog = (NewFileDialogFragment) browser.getChildFragmentManager().findFragmentByTag("efndlg");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) alert.findViewById(R.id.etFileName)).setText("mygames");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The .pgn extension is added to the typed name.
        File created = new File(dir, "mygames.pgn");
        assertTrue(created.exists());
        assertTrue(names((ListView) activity.findViewById(android.R.id.list)).contains("mygames.pgn"));
        // The result is set only after a delay, so 700 ms pass before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(created.getPath(), shadowOf(activity).getResultIntent().getStringExtra("KEY_FILE_PATH"));
    }

    private static void longPress(ListView list, String name) {
        int position = indexOf(list, name);
        // onItemLongClick must return true, meaning it handled the press and opened the action
        // mode that chooseAction then uses.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, rowOf(list, name), position, position));
    }

    /**
     * Runs an action through the action mode's menu as if it were tapped, then waits 700 ms for
     * the delayed work to finish.
     */
    private static void chooseAction(FileBrowserFragment browser, int id) {
        ((MenuBuilder) ((ActionMode) browser.actionMode).getMenu()).performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    @Test
    public void deletesAPgnWithUndo() {
        FileBrowserActivity activity = open();
        FileBrowserFragment browser = (FileBrowserFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_main);
        ListView list = activity.findViewById(android.R.id.list);
        File pgn = new File(dir, "b.pgn");

        longPress(list, "b.pgn");
        chooseAction(browser, R.id.menu_context_delete);
        // Delete removes the file from disk and from the list at once, and shows the undo bar with
        // the deleted message.
        assertFalse(pgn.exists());
        assertFalse(names(list).contains("b.pgn"));
        View undoBar = activity.findViewById(R.id.undobar);
        assertEquals(View.VISIBLE, undoBar.getVisibility());
        assertEquals(activity.getString(R.string.file_deleted),
                ((TextView) activity.findViewById(R.id.undobar_message)).getText().toString());

        // Undo puts the file back both on disk and in the list.
        activity.findViewById(R.id.undobar_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pgn.exists());
        assertTrue(names(list).contains("b.pgn"));

        // without undo, the file is gone once the bar hides itself
        longPress(list, "b.pgn");
        chooseAction(browser, R.id.menu_context_delete);
        // Five seconds outlast the undo bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(pgn.exists());
        // Neither the PGN nor a .pgd file of the same name remains.
        assertFalse(new File(dir, "b.pgn.pgd").exists());
    }

    @Test
    public void sharesAPgnThroughTheFileProvider() {
        FileBrowserActivity activity = open();
        FileBrowserFragment browser = (FileBrowserFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_main);
        ListView list = activity.findViewById(android.R.id.list);
        longPress(list, "b.pgn");
        chooseAction(browser, R.id.menu_context_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's provider authority, not a file path, and the
        // intent carries the PGN MIME type.
        assertEquals("com.dorvinex.moves.provider", uri.getAuthority());
        assertEquals("application/x-pgn", send.getType());
        // Only the chooser was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
