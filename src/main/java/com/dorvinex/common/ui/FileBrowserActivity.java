/*
 * Lets the user browse a storage volume and pick a file, then hands that file's path back to the
 * activity that launched this one. onCreate reads the file type, recent files and last path from
 * the launching intent. It fills the drawer with one entry per storage volume and shows a
 * FileBrowserFragment for the first volume. It also asks for storage permission. Picking a drawer
 * entry swaps in a fragment for that volume, and the permission result refreshes whichever
 * fragment fileFragment holds. onFileSelected turns an .epd pick into a sibling .pgn file before
 * returning it, or cancels if conversion fails.
 */
package com.dorvinex.common.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.dorvinex.common.util.FileUtil;
import com.dorvinex.common.util.PermissionUtil;

import app.chess.core.R;
import app.epd.PgnWriter;
import chess.annotation.PgnParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FileBrowserActivity extends CommonNoToolbarActivity
        implements NavigationView.OnNavigationItemSelectedListener, FileBrowserFragment.OnFileSelectedListener {

    private static final String TAG = FileBrowserActivity.class.getSimpleName();
    /**
     * Read from the "file_type" extra in onCreate and passed to every fragment this activity
     * creates.
     */
    private String fileType;
    /**
     * Each list index is also the id of that volume's drawer item, so a selected item's id indexes
     * straight back into this list.
     */
    ArrayList<String> storagePaths;
    /**
     * Stays null until onCreate or a drawer selection creates a fragment, for example when no
     * volumes are found or after the activity is recreated, and then a granted permission
     * refreshes nothing.
     */
    private FileBrowserFragment fileFragment;

    /**
     * Called right after finish or super.onBackPressed so the fade and slide replace the default
     * exit animation. It is skipped when the package name is null or starts with the given prefix.
     */
    private void overrideExitTransition() {
        String clsName = getPackageName();
        if (clsName != null && !clsName.startsWith("com.example.chessviewer")) {
            overridePendingTransition(R.anim.fade_in, R.anim.right_slide_out);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The lookup happens before the id check, so every item id must be a valid index, which
        // holds because onCreate adds items with ids 0 to size-1.
        String storagePath = storagePaths.get(itemId);

        // Only the first two volumes open a new fragment; any other entry just closes the drawer.
        if (itemId == 0 || itemId == 1) {
            Log.d(TAG, "selected item = " + storagePaths.get(0));
            // A path under /storage/ without "emulated", such as /storage/1234-ABCD, counts as a
            // removable card. The user gets a warning, but the volume is still browsed.
            if (itemId == 1 &&
                    storagePath.startsWith("/storage/") &&
                    !storagePath.contains("emulated")) { // secondary sdcard
                Toast.makeText(this, R.string.msg_sdcard_save_error, Toast.LENGTH_LONG).show();
            }
            // Switching volumes passes no recent files or last path. The fragment shown is kept
            // here so the permission result can refresh it.
            fileFragment = FileBrowserFragment.newInstance(storagePath, fileType, null, null);
            FragmentTransaction fft = getSupportFragmentManager().beginTransaction();
            fft.replace(R.id.content_main, fileFragment);
            fft.commit();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes on every selection, and returning true marks the item as selected.
        drawer.closeDrawer(Gravity.START);

        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and the activity only exits when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
            overrideExitTransition();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_file_browser);
        // The volume list has to be read before the drawer menu is built from it.
        storagePaths = FileUtil.getStorageVolumes(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        String recentFileNames = null;
        String updatedFileName = null;
        // Any extra that is missing stays null and is passed to the fragment that way.
        if (intent != null) {
            fileType = intent.getStringExtra("file_type");
            recentFileNames = intent.getStringExtra("recent_files");
            updatedFileName = intent.getStringExtra("LAST_FILE_PATH");
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem folderMenuItem;
        Menu menu = navigationView.getMenu();
        SubMenu localStorage = menu.addSubMenu(R.string.local_storage);

        // Items are added in order with id i, so getItem(i) returns the item just added.
        for (int i = 0; i < storagePaths.size(); i++) {
            localStorage.add(0, i, 100, storagePaths.get(i));
            folderMenuItem = localStorage.getItem(i);
            folderMenuItem.setIcon(R.drawable.ic_sd_storage);
        }
        navigationView.setNavigationItemSelectedListener(this);

        // A recreated activity gets its fragment back from the fragment manager, so a new one is
        // only made on a fresh start.
        if (savedInstanceState == null) {
            if (storagePaths != null && storagePaths.size() > 0) {
                String defaultPath = storagePaths.get(0);
                Log.d(TAG, "oncreate go to " + defaultPath);
                FragmentTransaction fft = getSupportFragmentManager().beginTransaction();
                FileBrowserFragment browserFragment =
                        FileBrowserFragment.newInstance(
                                defaultPath, fileType, recentFileNames, updatedFileName);
                fileFragment = browserFragment;
                fft.replace(R.id.content_main, browserFragment);
                fft.commit();
            } else {
                Toast.makeText(this, R.string.msg_no_storage, Toast.LENGTH_LONG).show();
            }
        }
        if (!PermissionUtil.hasStoragePermission(this)) {
            // Request code 1 must match the code checked in onRequestPermissionsResult.
            PermissionUtil.requestStoragePermission(this, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. An empty array, as from an interrupted request, falls
        // to the error toast.
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1 && fileFragment != null) {
                Log.d(TAG, "refresh local file fragm");
                fileFragment.adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.permission_err_read_write_storage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFileSelected(String gameName) {
        Log.d(TAG, "chosen file " + gameName);
        if (gameName.endsWith(".epd")) {
            File epdFile = new File(gameName);
            File parentDir = epdFile.getParentFile();
            Log.d(TAG, "parent file " + parentDir);
            // The whole file name is kept, so /sd/games/a.epd is converted to /sd/games/a.epd.pgn.
            String pgnFileName = epdFile.getName() + ".pgn";
            File pgnFile = new File(parentDir, pgnFileName);
            Log.d(TAG, "looking for pgn file " + pgnFile);
            // A .pgn file that already exists is returned as it is, with no conversion.
            if (pgnFile.exists()) {
                gameName = pgnFile.getPath();
                Log.d(TAG, "reusing existing pgn file");
            } else {
                try {
                    long millis = System.currentTimeMillis();
                    PgnWriter writer = new PgnWriter();
                    writer.convertToFile(gameName, pgnFile);
                    Log.d(TAG, "time taken to convert: " + (System.currentTimeMillis() - millis) + " ms");
                    gameName = pgnFile.getPath();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Deleting the partial output stops the exists check above from returning a
                    // half-written file on a later pick.
                    cancelAfterFailedConversion(pgnFile);
                    return;
                } catch (PgnParseException e) {
                    e.printStackTrace();
                    cancelAfterFailedConversion(pgnFile);
                    return;
                }
            }
        }
        Intent returnIntent = new Intent();
        // The caller gets the .pgn path for an .epd pick and the chosen path unchanged for any
        // other file.
        returnIntent.putExtra("KEY_FILE_PATH", gameName);
        setResult(RESULT_OK, returnIntent);
        Log.d(TAG, "done setting result, intent " + returnIntent);
        finish();
        overrideExitTransition();
    }

    /**
     * Removes the unfinished .pgn, reports RESULT_CANCELED with no path, and closes with the same
     * exit animation as a normal pick.
     */
    private void cancelAfterFailedConversion(File pgnFile) {
        pgnFile.delete();
        setResult(RESULT_CANCELED);
        finish();
        overrideExitTransition();
    }
}
