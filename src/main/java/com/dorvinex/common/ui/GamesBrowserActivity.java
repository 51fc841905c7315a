/*
 * Lists the games of a PGN or EPD file in a fast-scroll RecyclerView and returns the chosen game's
 * number and the file path to the caller as an activity result. Parsing goes through a static
 * PgnController shared by all instances. LoadFileTask opens the file off the UI thread, then
 * loadGames submits loadRunnable to a single-thread executor, which loads games up to the first
 * visible row and posts list updates back to the UI thread; scrolling past the stream counter
 * starts the next load. MainHandler acts on numbered messages posted to it, and default
 * SharedPreferences keep scroll position, file timestamp, game count and search state between
 * sessions. A mini board can filter games by a FEN position hash, and nothing is set up until
 * storage permission is granted.
 */
package com.dorvinex.common.ui;

import app.chess.core.R;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.common.pgn.PgnGame;
import com.dorvinex.common.util.BoardUtil;
import com.dorvinex.common.util.FileDownloadTask;
import com.dorvinex.common.util.FileUtil;
import com.dorvinex.common.util.MoveAnnouncer;
import com.dorvinex.common.util.PermissionUtil;
import com.dorvinex.common.util.PrefsUtil;
import com.dorvinex.common.util.RecentFiles;
import com.dorvinex.common.views.BaseBoardView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import app.core.AppConstants;
import app.core.MainUtil;
import app.board.GameSnapshot;
import app.board.MessageListener;
import app.board.PgnController;
import app.board.PgnNotation;
import chess.position.Position;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Responsible for listing games of a given pgn file. Can also show a mini
 * board, search games by fen etc.
 *
 */
public class GamesBrowserActivity extends CommonActivity implements MessageListener,
        TextWatcher {

    private static final String TAG = GamesBrowserActivity.class.getSimpleName();

    /**
     * Static and reassigned in every onCreate, so it always points to the handler of the most
     * recently created activity; loadFile posts message 1 to it, and openFileBrowser's menu path
     * removes that message again.
     */
    public static MainHandler handler;

    // The controller for loading pgn games
    public static PgnController pgnController;

    /**
     * Set near the end of initialize and returned by getInstance; it stays null until storage
     * permission has been granted and initialize has run.
     */
    private static GamesBrowserActivity instance;

    private LinearLayoutManager layoutManager;

    private SharedPreferences prefs;
    /**
     * Path of the file being shown, set by loadFile and openFile; getLastFilePath prefers it over
     * the saved preference, and returnGameResult sends it back with the result.
     */
    private String filePath;

    /**
     * Holds the first visible adapter position; onListScrolled updates it and each load run passes
     * it to pgnController.loadVisibleGames.
     */
    private int lastVisiblePosition;
    /**
     * A single thread, so loadRunnable submissions queue one behind another and never overlap;
     * onDestroy shuts it down.
     */
    private ExecutorService executor;

    private FastScrollRecyclerView gameList;
    /**
     * When true, load runs skip restoring the saved scroll position. It is set by the
     * IGNORE_SCROLL extra, by openFile and once the user drags the list, and onStop clears it.
     */
    private boolean ignoreScroll = false;
    /**
     * Set only when a drag starts; it lets onListScrolled start a load without the loading-task
     * checks, and onActivityResult clears it when a new file is picked.
     */
    private boolean userScrolled;

    /**
     * Set when a new file is picked or a scroll starts a load, and cleared by message 2 once the
     * adapter has been notified.
     */
    private boolean needsRefresh = true;

    // Search related vars
    private EditText searchBox;
    private LinearLayout searchLayout;
    /**
     * Tracks whether the search bar is shown; the search menu item toggles it, and initialize sets
     * it when a restored filter is active.
     */
    private boolean searchVisible;
    private BaseBoardView boardView;
    /**
     * FEN used as the board filter. It is read from the searchfen preference, replaced by
     * intentFen on a board click, cleared on the next click and saved in onStop.
     */
    private String filterFen;
    /**
     * FEN from the fen extra; it becomes the filter only when the user clicks a board that is not
     * already filtering.
     */
    private String intentFen;
    /**
     * Board color from the color extra, default 0; drawBoardFromFen raises negative values to 0
     * before drawing.
     */
    private int boardColor;

    public GamesBrowserAdapter adapter;
    /**
     * Read by loadRunnable on the executor thread to choose between the first-load branch and the
     * incremental branch; loadGames writes it just before submitting.
     */
    private boolean firstLoad;

    /**
     * Guards onStop: when false, initialize never ran, so the list, layout manager and preferences
     * it would use were never set.
     */
    private boolean storagePermitted;
    /**
     * List position of the row long-pressed for the contextual menu, or -1 until one is chosen.
     */
    protected int selectedPosition = -1;
    /**
     * Non-null while the contextual action bar is showing, which makes a second long press return
     * without starting another.
     */
    protected Object actionMode;
    protected View selectedView;
    /**
     * Set after a game is deleted, so back returns currentGameNo as a result instead of just
     * closing.
     */
    protected boolean returnToGame;
    /**
     * Game number from the KEY_CURRENT_GAME_NO extra, or -1; it is handed to the adapter and
     * returned by back after a delete.
     */
    private int currentGameNo;
    private ProgressDialog progressDialog;
    /**
     * Kept so onListScrolled can check its loading flag and the open-file menu and onDestroy can
     * cancel it.
     */
    private LoadFileTask loadTask;
    public View progressBar;

    /**
     * onListScrolled detaches this listener after starting a load, and loadRunnable reattaches it
     * when the run ends, so scrolling queues at most one incremental load at a time.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only a drag counts as a user scroll; the programmatic scroll done after a load never
            // enters the dragging state, so it leaves the flag unchanged.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                userScrolled = true;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            onListScrolled();
        }
    };

    /**
     * Comma-separated regular expressions sent to the file browser as the file_type extra; for
     * example notes.epd matches the second pattern.
     */
    public static String getFileTypes() {
        return ".*\\.pgn,.*\\.epd";
    }

    private void animateReturn() {
        overridePendingTransition(R.anim.fade_in, R.anim.right_slide_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the file browser started by openFileBrowser; other results only clear
        // the interrupted flag below.
        super.onActivityResult(requestCode, resultCode, intent);
        // Undoes the flag set when the open-file menu interrupted loading, so onListScrolled may
        // start loads again.
        pgnController.interrupted = false;
        Log.d(TAG, "on activity result " + requestCode);
        if (intent != null && requestCode == 1) {
            // Dropping the saved list state makes the next first load take the no-cache branch,
            // which parses and shows the progress bar.
            pgnController.savedState = null;
            gameList.setAdapter(adapter);
            needsRefresh = true;
            userScrolled = false;
            String newFilePath = intent.getStringExtra("KEY_FILE_PATH");
            Log.d(TAG, "onActivity result, open pgn file " + newFilePath);
            adapter.selectedIndex = -1;
            pgnController.reset();
            // The result code is passed on: openFile parses only when it is RESULT_OK, but it
            // always records the path as the last opened file.
            openFile(resultCode, newFilePath);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainUtil.printLine("GBA oCr");

        handler = new MainHandler(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        setContentView(R.layout.common_layout_games_list);

        // Without permission, initialize is deferred to onRequestPermissionsResult with request
        // code 2, so views, preferences and the controller stay unset until the user answers.
        storagePermitted = PermissionUtil.hasStoragePermission(this);
        if (storagePermitted) {
            initialize();
        } else {
            Log.d(TAG, "requesting storage permission");
            PermissionUtil.requestStoragePermission(this, 2);
        }
    }

    /**
     * Opens the chosen file on a background thread through the static controller, then starts the
     * first game load and the title update on the UI thread. Its two string parameters are the
     * path and the cached game count.
     */
    private static class LoadFileTask extends AsyncTask<String, String, String> {
        /**
         * True from the start of doInBackground until onPostExecute; while it is true,
         * onListScrolled starts no load unless the user has dragged.
         */
        public boolean loading;
        private final GamesBrowserActivity activity;

        public LoadFileTask(GamesBrowserActivity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... params) {
            loading = true;
            String path = params[0];
            // The count travels as text because all AsyncTask parameters share one type; -1 means
            // no cached count was usable.
            int totalGames = Integer.parseInt(params[1]);
            MainUtil.printLine("GBA GLT totalgames " + totalGames);
            try {
                // A non-null static reader means a file is already open, so opening is skipped and
                // the path is returned as success.
                if (PgnController.reader == null) {
                    pgnController.openUserFile(path, totalGames, activity);
                }
                return path;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // null means the file could not be found while opening it.
            if (!TextUtils.isEmpty(result)) {
                // loadGames(true) takes the first-load branch, which restores the saved list state
                // if there is one or else loads up to the saved position.
                activity.loadGames(true);
                activity.updateTitle(result, -1);
            } else {
                Toast.makeText(activity,
                        activity.getString(R.string.file_not_found, result),
                        Toast.LENGTH_LONG).show();
            }
            loading = false;
        }

    }

    /**
     * Starts LoadFileTask for a non-empty path and shows the progress bar; totalFromPref is the
     * cached game count, or -1. For an empty path it shows a placeholder title and opens the file
     * browser from scratch 1.5 seconds later.
     */
    private void loadFile(String newFilePath, int totalFromPref) {
        MainUtil.printLine("GBA lF " + newFilePath + " total from pref " + totalFromPref);
        if (!TextUtils.isEmpty(newFilePath)) {
            progressBar.setVisibility(View.VISIBLE);
            // Recorded before the task starts, so getLastFilePath and saveScrollPosition already
            // refer to the file being loaded.
            filePath = newFilePath;

            loadTask = new LoadFileTask(this);
            // Let's parse the file in background so that the UI does not
            // be held up
            loadTask.execute(newFilePath, String.valueOf(totalFromPref));
        } else {
            setTitle(R.string.no_game_file_loaded);
            // message 1 opens the file browser
            handler.sendEmptyMessageDelayed(1, 1500L);
        }
    }

    /**
     * Reuses the cached game count only when the file's modification time equals the one saved in
     * onStop. A saved time of 0, meaning nothing was saved, or any mismatch clears the controller
     * and passes -1 as the count.
     */
    private void restoreLastFile(String lastFilePath) {
        MainUtil.printLine("GBA roLF " + lastFilePath);

        long lastModTime = prefs.getLong("last_mod_time", 0L);

        File lastFile = new File(lastFilePath);
        // File.lastModified returns 0 for a missing file, so a deleted or unmounted file never
        // matches a nonzero saved time.
        boolean hasFileChanged = lastFile.lastModified() != lastModTime;
        int totalFromPref = -1;

        // The file may have been deleted or unmounted. We need to check.
        if (lastModTime != 0 && !hasFileChanged) {
            totalFromPref = prefs.getInt("total_games", -1);
        } else {
            clearGameList();
        }
        loadFile(lastFilePath, totalFromPref);

    }

    /**
     * Persists the adapter's search term and the board FEN for restoreSearch and setupFilter;
     * putting a null value removes the key, so those reads fall back to their defaults.
     */
    private void saveSearchState() {
        if (adapter != null) {
            SharedPreferences.Editor editor = prefs.edit();

            CharSequence searchTerm = adapter.searchTerm;
            String searchTermStr = null;
            if (searchTerm != null) {
                searchTermStr = searchTerm.toString();
            }

            editor.putString("searchterm", searchTermStr);
            editor.putString("searchfen", filterFen);

            Log.d(TAG, "saved search term " + searchTermStr + " fen " + filterFen);
            PrefsUtil.apply(editor);
        }
    }

    private void restoreSearch(long searchKey) {
        // Restores the saved term into the adapter and the box; setting the box text fires
        // onTextChanged, which applies the filter.
        String searchTerm = prefs.getString("searchterm", "");

        if (!TextUtils.isEmpty(searchTerm)) {
            adapter.searchTerm = searchTerm;
            searchBox.setText(searchTerm);
        }

        // TODO: I don't think we use the cached list as yet.
        if (!TextUtils.isEmpty(filterFen)) {
            Position pos1 = new Position(filterFen);
            pos1.hashKey();
        }
    }

    /**
     * Sets up the view to filter player or book position. Taken from the intent
     * that opens it, if available, or else from last saved values.
     *
     * @param intent
     * @return the hash key of the filter position, or -1 if there is none
     */
    private long setupFilter(Intent intent) {
        long searchKey = -1;
        boolean shouldReverse = false;
        if (intent != null) {
            shouldReverse = intent.getBooleanExtra("flipped", false);
            boardColor = intent.getIntExtra("color", 0);

            intentFen = intent.getStringExtra("fen");
        }

        // The filter FEN always comes from preferences here; the fen extra is only kept in
        // intentFen for a later board click.
        filterFen = prefs.getString("searchfen", null);
        if (!TextUtils.isEmpty(filterFen)) {
            Position bookPosition = new Position(filterFen);
            // The position hash is returned and passed to the adapter constructor; when no FEN is
            // saved, -1 is returned instead.
            searchKey = bookPosition.hashKey();
            drawBoardFromFen(shouldReverse);
        } else {
            drawEmptyBoard();
        }
        return searchKey;
    }

    /**
     * Stores the path as last_pgn_path, which getLastFilePath falls back on, and records it
     * through RecentFiles.
     */
    private void saveLastPath(String newFilePath) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_pgn_path", newFilePath);
        PrefsUtil.apply(editor);

        RecentFiles.saveRecentFile(newFilePath, prefs);
    }

    /**
     * Writes the row index and pixel offset that the no-cache load branch restores, plus the
     * modification time and game count that restoreLastFile checks next time. Nothing is saved
     * when no file is open.
     */
    private void saveScrollPosition(int firstIndex, int firstTop) {
        if (filePath != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("last_scroll_index", firstIndex);
            editor.putInt("last_scroll_top", firstTop);

            // time stamp to verify if file has changed when we load again
            editor.putLong("last_mod_time", new File(filePath).lastModified());
            editor.putInt("total_games", pgnController.totalGames);
            PrefsUtil.apply(editor);
            Log.d(TAG, "saved firstvisible position " + firstIndex + " top " + firstTop);
        } else {
            Log.d(TAG, "could not save scroll indices, mfilepath null");
        }
    }

    /**
     * Takes care of loading the game, both in background and on UI thread.
     *
     * @param refresh
     */
    private void loadGames(boolean refresh) {
        MainUtil.printLine("GBA eLR " + refresh);
        // Selects the branch loadRunnable takes: true after a file has been opened, false for
        // incremental loads from scrolling or an active filter.
        firstLoad = refresh;

        // Submit runnable to executor unless the activity is going away.
        if (!isFinishing()) {
            // Runs queue on the single executor thread, so a load submitted while another is
            // running waits for it to end.
            executor.submit(loadRunnable);
        }
    }

    /**
     * Background thread handler to load games on a separate thread.
     */
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Saved state exists only after onStop stored it and no new file was chosen since,
            // because onActivityResult and clearGameList set it to null.
            Parcelable listState = pgnController.savedState;
            Log.d(TAG, "run, isFirstload " + firstLoad + " liststate " + listState
                    + " ignorescrollindex " + ignoreScroll);

            MainUtil.printLine("GBA run isfirst " + firstLoad);
            if (firstLoad) {
                // With saved state nothing is parsed here; the list is rebuilt from games already
                // in the static controller and the layout manager restores the scroll offset.
                if (listState != null) {
                    // This is done when onStop was called and we have a
                    // saved state.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            MainUtil.printLine("GBA run()");
                            adapter.refreshList();
                            gameList.setAdapter(adapter);
                            if (!ignoreScroll) {
                                // must be called after setAdapter
                                layoutManager.onRestoreInstanceState(listState);
                            }
                            progressBar.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }
                    });

                } else {
                    Log.d(TAG, "without list cache, mlastvisible " + lastVisiblePosition
                            + " scommonpgncontroller " + pgnController + " progressbar "
                            + progressBar);

                    MainUtil.printLine("GBA run no cache " + lastVisiblePosition);
                    // time to show progressbar, since there is no saved state
                    // hence the file is still being fetched and parsed.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });

                    // Runs on the executor thread and can take a while; the view updates around it
                    // are posted with runOnUiThread because views may only be touched on the main
                    // thread.
                    pgnController.loadVisibleGames(lastVisiblePosition);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            adapter.refreshList();
                            if (!ignoreScroll) {
                                // Uses the index and pixel offset saved in onStop; for example,
                                // index 40 with top -12 puts row 40 at the top, shifted up by 12
                                // pixels.
                                int lastFirstVisibleIndex = getLastScrollIndex();
                                int lastFirstVisibleTop = getLastScrollTop();

                                Log.d(TAG, "jump scroll to last index " + lastFirstVisibleIndex
                                        + " last top " + lastFirstVisibleTop);
                                // scroll to where we were positioned when the
                                // app was last closed
                                layoutManager.scrollToPositionWithOffset(lastFirstVisibleIndex,
                                        lastFirstVisibleTop);
                            }

                            // With a search term or board filter active, another incremental load
                            // is queued and the progress bar is left visible.
                            if (adapter.hasActiveFilter()) {
                                loadGames(false);
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            } else {
                // Subsequent loads, e.g. when scrolling past the games read so far.
                Log.d(TAG, "later load");
                // Incremental load up to the current first visible row, started by a scroll or by
                // an active filter after the first load.
                pgnController.loadVisibleGames(lastVisiblePosition);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        adapter.refreshList();
                        // Hidden only when no filter is active; otherwise the bar stays visible.
                        if (!adapter.hasActiveFilter()) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
            // Reattaches the scroll listener that onListScrolled removed before starting this
            // load, so further scrolling can start the next one.
            gameList.setOnScrollListener(scrollListener);
        }
    };

    private void animateLeave() {
        overridePendingTransition(R.anim.right_slide_in, R.anim.fade_out);
    }

    /**
     * Returns the most recently initialized activity, or null if initialize has not run.
     */
    public static GamesBrowserActivity getInstance() {
        return instance;
    }

    /**
     * Sets up the views, preferences, shared controller, filter board and click handlers, then
     * picks how to load. A URL extra downloads first, a path equal to the last file reuses cached
     * data, any other path starts fresh, and no extra reopens the last file.
     */
    private void initialize() {
        Log.d(TAG, "handle on create");

        searchLayout = (LinearLayout) findViewById(R.id.searchLayout);

        setupSearchBox();

        boardView = (BaseBoardView) findViewById(R.id.boardView);
        progressBar = findViewById(R.id.progressBar);


        getLayoutInflater();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // We want to get the singleton instance rather than create again.
        if (pgnController == null) {
            // The controller is static, so an existing one, with its parsed games and saved list
            // state, is kept across activity instances.
            pgnController = new PgnController();
        }
        // Each initialize creates its own executor, which onDestroy shuts down.
        executor = Executors.newSingleThreadExecutor();

        gameList = (FastScrollRecyclerView) findViewById(R.id.mcaListGames);
        if (darkTheme) {
            gameList.setTrackColor(Color.DKGRAY);
            gameList.setPopupBgColor(Color.DKGRAY);
        }
        Intent intent = getIntent();

        // A reset extra discards the controller's saved state and parsed games before anything
        // loads.
        if (intent.hasExtra("reset")) {
            // In case of null controller, no point in reset
            if (pgnController != null) {
                MainUtil.printLine("GBA hOC doreset ");
                clearGameList();
            }
        }

        currentGameNo = -1;
        if (intent.hasExtra("KEY_CURRENT_GAME_NO")) {
            currentGameNo = intent.getIntExtra("KEY_CURRENT_GAME_NO", -1);
        }

        // Lets the caller stop the first load from jumping to the saved scroll position.
        ignoreScroll = intent.getBooleanExtra("IGNORE_SCROLL", false);

        long searchKey = setupFilter(intent);

        // Built only after setupFilter, because it needs the filter key as well as currentGameNo.
        adapter = new GamesBrowserAdapter(this, R.id.tvGameInfo, currentGameNo, searchKey, darkTheme);

        // Must follow adapter creation, since restoring the term writes to the adapter and,
        // through the text watcher, filters it.
        restoreSearch(searchKey);

        // Opens the search bar when a restored term or board filter is active, so the user sees
        // why the list is reduced.
        if (adapter.hasActiveFilter()) {
            searchVisible = true;
            searchLayout.setVisibility(View.VISIBLE);
            Log.d(TAG, "showing search layout, mfiltered fen " + filterFen);

            if (filterFen != null) {
                Toast.makeText(this, R.string.msg_board_filter_on, Toast.LENGTH_LONG).show();
            }
        }

        gameList.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(this);
        gameList.setLayoutManager(layoutManager);

        // Tapping a game hides the keyboard if a search term was typed, then returns the game to
        // the caller and closes the activity.
        ItemClickSupport.attachTo(gameList).setOnItemClickListener(
                new ItemClickSupport.ItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position,
                                            View v) {
                        Log.d(TAG, "onItemClicked: position " + position);
                        if (searchBox.getText() != null
                                && searchBox.getText().length() > 0) {
                            hideKeyboard();
                        }

                        // -1 is RecyclerView.NO_POSITION, which the click helper may report for a
                        // row no longer in the adapter; the user is then asked to reopen the file.
                        if (position != -1) {
                            returnGameResult(position);
                            animateReturn();
                        } else {
                            Toast.makeText(GamesBrowserActivity.this,
                                    R.string.error_reopen_pgn, Toast.LENGTH_LONG).show();
                        }
                    }
                });

        ItemClickSupport.attachTo(gameList).setOnItemLongClickListener(
                new ItemClickSupport.ItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(RecyclerView recyclerView, int position, View x) {
                        // A second long press is ignored while the contextual bar is showing.
                        if (actionMode != null) {
                            return false;
                        }
                        // Start the contextual action bar with the callback
                        // defined below
                        selectedView = x;
                        // The pressed row's text is turned red while its contextual bar is active,
                        // and its position is kept for the delete action.
                        actionMode = startSupportActionMode(contextCallback);
                        ((TextView) x.findViewById(R.id.tvGameInfo))
                                .setTextColor(Color.RED);
                        selectedPosition = position;
                        return true;
                    }
                });

        gameList.setOnScrollListener(scrollListener);
        // Published only once the list and its listeners are attached, so getInstance returns an
        // activity that is ready.
        instance = this;

        // Read before the intent path is applied, so it is the saved last_pgn_path unless filePath
        // was already set.
        String lastFilePath = getLastFilePath();
        if (intent.hasExtra("KEY_FILE_PATH")) {
            String newFilePath = intent.getStringExtra("KEY_FILE_PATH");

            MainUtil.printLine("GBA hOC " + newFilePath);
            // A path starting with http is downloaded into the Download folder on external
            // storage, or into its root if that folder is missing; the activity is the listener,
            // and onMessage opens the downloaded file.
            if (newFilePath.startsWith("http")) {
                progressDialog = ProgressDialog.show(this, "",
                        getString(R.string.download_please_wait));
                FileDownloadTask task = new FileDownloadTask(this);
                String parent = Environment.getExternalStorageDirectory().getPath();
                String target = parent + File.separator + "Download";
                if (!(new File(target).exists())) {
                    target = parent;
                }
                task.execute(newFilePath, target);

            } else {
                // The same file as last time goes through restoreLastFile, which may reuse the
                // cached count; a different file clears the controller first.
                if (lastFilePath.equals(newFilePath)) {
                    restoreLastFile(lastFilePath);
                } else {
                    clearGameList();
                    // -1 equals RESULT_OK, so openFile parses the file as well as saving its path.
                    openFile(-1, newFilePath);
                }
            }
        } else {
            // kick off the parsing of the last opened file; an empty last
            // path leads to the file browser screen being opened
            restoreLastFile(lastFilePath);
        }
        // Keeps the soft keyboard closed on entry, even when a restored search term fills the box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Draws filterFen on the mini board, flipping its rows when the view is flipped, and tints the
     * board's parent frame blue to mark it as an active filter.
     */
    private void drawBoardFromFen(boolean shouldReverse) {
        if (boardColor < 0) {
            boardColor = 0;
        }
        boardView.setFlipped(shouldReverse);
        boardView.setColor(boardColor);
        byte[] board = PgnNotation.parseSquareBits(filterFen);
        if (shouldReverse) {
            board = BoardUtil.flipRows(board);
        }
        boardView.setBoard(board);
        FrameLayout parent = (FrameLayout) boardView.getParent();
        parent.setBackgroundColor(Color.BLUE);
    }

    /**
     * Copies the empty layout into a fresh 64-square array, so the view gets its own copy rather
     * than the shared constant, then clears the blue tint and tells screen readers the filter is
     * gone.
     */
    private void drawEmptyBoard() {
        Log.d(TAG, "drawing empty board color " + boardColor);
        byte[] board = new byte[64];
        System.arraycopy(AppConstants.emptyBoard, 0, board, 0, 64);
        boardView.setColor(boardColor);
        boardView.setBoard(board);

        // Resetting background coz it is used to show that board is acting
        // as filter on the game results.
        FrameLayout parent = (FrameLayout) boardView.getParent();
        parent.setBackgroundResource(0);

        if (MoveAnnouncer.supportsScreenReader(this)) {
            MoveAnnouncer.announceResource(GamesBrowserActivity.this,
                    R.string.acc_board_filter_cleared);
        }
    }

    /**
     * Returns the in-memory path when set, else the saved last_pgn_path, else an empty string; an
     * empty result makes loadFile schedule the file browser.
     */
    public String getLastFilePath() {
        if (TextUtils.isEmpty(filePath)) {
            return prefs.getString("last_pgn_path", "");
        }
        // Return the one set probably based on the intent.
        return filePath;
    }

    /**
     * Defaults of 0 scroll to the top of the list when nothing was saved.
     */
    public int getLastScrollIndex() {
        return prefs.getInt("last_scroll_index", 0);
    }

    public int getLastScrollTop() {
        return prefs.getInt("last_scroll_top", 0);
    }

    String getSearchCacheDir() {
        return getExternalCacheDir() + File.separator + "search";
    }

    /**
     * Sums the absolute path's hash, the file's modification time and the adapter's filter key to
     * name a cache file; for example hash 100, time 5000 and key 7 give 5107. Returns -1 when no
     * file is open.
     */
    public long computeSearchKey() {
        long searchKey = -1;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            searchKey = file.getAbsolutePath().hashCode() + file.lastModified()
                    + adapter.filterPlayerId;
        }
        return searchKey;
    }

    @Override
    public void onBackPressed() {
        MainUtil.printLine("GBA oBP");
        // After a delete, back returns currentGameNo rather than just closing; a number beyond the
        // total becomes the last index, so game 12 with 10 games becomes 9.
        if (returnToGame && currentGameNo != -1) {
            if (currentGameNo > pgnController.totalGames && pgnController.totalGames > 0) {
                currentGameNo = pgnController.totalGames - 1;
            }
            returnGameResult(currentGameNo);
        } else {
            super.onBackPressed();
        }
        animateReturn();
    }

    /**
     * Exit the game list view and send the selected game number as result.
     */
    public void returnGameResult(int index) {
        Intent resultIntent = new Intent();

        // For example index 10 with 10 games becomes 9, the last valid position.
        if (index == pgnController.totalGames && pgnController.totalGames > 0) {
            // if last index in the games list, removing last games leaves
            // us one index short.
            index -= 1;
        }
        // The result carries the game's own gameNo, which can differ from the list position used
        // to find it.
        List<PgnGame> games = adapter.getGames();

        // Defensive bounds check
        if (index < games.size()) {
            PgnGame game = games.get(index);
            int gameNo = game.gameNo;
            Log.d(TAG, "load pgn at list position " + index + " game no " + gameNo + " mark "
                    + game.mark + " startline " + game.startLine);

            resultIntent.putExtra("game_no", gameNo);
            resultIntent.putExtra("KEY_FILE_PATH", filePath);
            setResult(RESULT_OK, resultIntent);
        } else {
            Toast.makeText(this, R.string.error_reopen_pgn, Toast.LENGTH_LONG).show();
        }
        // finish also runs when no result was set, in which case the caller sees a cancelled
        // result.
        finish();
    }

    /**
     * True once the position reaches the static stream counter; with a counter of 50, positions 50
     * and above count as passed.
     */
    public boolean hasPassedGameCount(int currentListPosition) {
        return currentListPosition >= PgnController.streamCounter;
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    }
    /**
     * Starts the file browser with request code 1, handled in onActivityResult. Unless starting
     * from scratch, it passes the current file's folder and the recent-files list; for example
     * /sdcard/chess/games.pgn gives /sdcard/chess.
     */
    public void openFileBrowser(boolean fromScratch) {
        MainUtil.printLine("GBA lFBA " + fromScratch + " " + filePath);
        Intent navIntent = new Intent(this, FileBrowserActivity.class);

        if (!fromScratch) {

            if (!TextUtils.isEmpty(filePath)) {
                int index = filePath.lastIndexOf('/');
                if (index > -1) {
                    String path = filePath.substring(0, index);
                    Log.d(TAG, "path " + path);
                    navIntent.putExtra("LAST_FILE_PATH", path);
                }
            }
            navIntent.putExtra("recent_files",
                    prefs.getString("recent_files", null));
        }
        // Every launch asks the browser not to offer creating a new file and limits it to the
        // patterns from getFileTypes.
        navIntent.putExtra("dontallownewfile", true);

        navIntent.putExtra("file_type", getFileTypes());

        startActivityForResult(navIntent, 1);

        animateLeave();
    }

    /**
     * Clearing the text fires onTextChanged, which reapplies the filter with an empty term.
     */
    public void clearSearch(View v) {
        searchBox.setText("");
    }

    /**
     * The main logic to load games. 1. It detects if we have scrolled to near
     * the bottom of the list and starts loading in background if that is the
     * case. Also checks streamcounter to prevent multiple loads 2. It uses our
     * own userScrolled flag to allow initial onscroll calls which are anyways
     * invoked when the scrollto call is made on the listview.
     */
    public void onListScrolled() {
        lastVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        boolean passedGameCount = hasPassedGameCount(lastVisiblePosition);
        // A load starts when the user has dragged and the first row reached the counter, or,
        // without a drag, when the row is past index 1, the counter is reached, the file task
        // exists and has finished, and loading was not interrupted. For example counter 30, no
        // drag, first row 31, finished task: a load starts.
        if ((userScrolled && passedGameCount) || ((lastVisiblePosition > 1) && passedGameCount
                && loadTask != null && !loadTask.loading
                && !pgnController.interrupted)) {
            Log.d(TAG, "onscroll lastVisiblePosition " + lastVisiblePosition + " streamcounter "
                    + PgnController.streamCounter + " userscrolled " + userScrolled
                    + " haspassedgamecounter " + passedGameCount);
            Log.d(TAG, "onscroll time to load more games, lastVisiblePosition "
                    + lastVisiblePosition + " streamcounter " + PgnController.streamCounter);
            loadGames(false);

            // Remove the scroll listener here else this gets called again
            gameList.setOnScrollListener(null);
            // Flags that the list must be notified again once the load's games arrive.
            needsRefresh = true;

            // this is hack to only ignore initial scroll calls, after which
            // user has made a scroll
        }
        // Once the user has dragged, later first-load runs keep the list where it is instead of
        // jumping to the saved position.
        if (userScrolled) {
            ignoreScroll = true;
        }
    }

    /**
     * Drives the long-press menu, whose delete action removes the selected game's lines from the
     * file on disk and then from the shared lists.
     */
    private final androidx.appcompat.view.ActionMode.Callback contextCallback = new androidx.appcompat.view.ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contextual_games_options, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // false tells the framework that the menu was not changed.
            return false;
        }

        // Updates in-memory state after the file was rewritten: lowers the total, removes the
        // full-list entry at gameIndex, removes the filtered entry at the selected position when a
        // filter is active, and passes the line and byte deltas to PgnController.updateGameMarks.
        private void deleteGame(long byteChanged, int lineChanged, int gameIndex)
                throws FileNotFoundException {
            Log.d(TAG, "on game deleted, byteschanged " + byteChanged + " lineschanged "
                    + lineChanged);
            MainUtil.printLine("GBA oGD lines " + lineChanged);

            pgnController.totalGames--;

            // gameIndex is the game's number used as an index into the full static list, while
            // selectedPosition indexes the scanned, filtered list.
            PgnController.games.remove(gameIndex);
            if (adapter.hasActiveFilter() && PgnController.scannedGames != null
                    && selectedPosition < PgnController.scannedGames.size()) {
                PgnController.scannedGames.remove(selectedPosition);
                Log.d(TAG, "removed filtered game from position " + selectedPosition);
            }

            PgnController.updateGameMarks(gameIndex, lineChanged, byteChanged, true);
            adapter.notifyDataSetChanged();
            updateTitle(filePath, -1);

            // Makes back return the current game, since the caller's game numbering may have
            // shifted after the delete.
            returnToGame = true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.menu_context_delete) {
                Log.d(TAG, "lets delete the game at list position " + selectedPosition);

                try {
                    // The row is found by list position, but the file edit works from the game's
                    // number, start line and mark.
                    PgnGame game = adapter.getGames().get(selectedPosition);
                    int gameIndex = game.gameNo;
                    // Finds where the next game starts, so the lines from this game's start up to
                    // that line are replaced with nothing.
                    int nextGameStartLine = pgnController.getStartLine(gameIndex + 1, filePath,
                            game.startLine, game.mark);
                    Log.d(TAG, "game " + game.white + " - " + game.black
                            + " nextgamestartline " + nextGameStartLine + " gameno "
                            + gameIndex);

                    // Game needs to be trimmed from file
                    long byteChanged = FileUtil.replacePgnLines("", game.startLine,
                            nextGameStartLine, filePath);
                    // Long.MAX_VALUE from replacePgnLines is treated as failure, leaving the
                    // in-memory state untouched.
                    if (byteChanged != Long.MAX_VALUE) {
                        deleteGame(byteChanged, game.startLine - nextGameStartLine, gameIndex);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(GamesBrowserActivity.this, R.string.error,
                            Toast.LENGTH_SHORT).show();
                }
            }
            // Destroy after some action happens on this PGN.
            mode.finish();
            // Returning false reports the click as not handled after the action mode was finished.
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            MainUtil.printLine("GBA oDAM");
            // Clearing the field lets the next long press start a new action mode, and the notify
            // rebinds every row.
            actionMode = null;
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Drops the saved list state so the next first load parses again, and resets the shared
     * controller.
     */
    public void clearGameList() {
        pgnController.savedState = null;
        pgnController.reset();
    }

    /**
     * Saves a snapshot of the controller's game list to the search cache
     * directory.
     *
     * @param cacheKey
     */
    public void saveSearchCache(final String cacheKey) {
        // Serialization runs on a plain thread so onStop does not wait for disk writes; the cache
        // key becomes the file name inside the search cache folder.
        new Thread() {
            @Override
            public void run() {
                GameSnapshot[] snapshots = PgnController.getSortOrdersRaw();
                if (snapshots != null) {
                    String cacheDir = getSearchCacheDir();
                    File fileDir = new File(cacheDir);
                    if (!fileDir.exists()) {
                        boolean success = fileDir.mkdir();
                        Log.d(TAG, "created new directory at " + fileDir + " status " + success);
                    } else {
                        Log.d(TAG, "cache dir already exists");
                    }
                    String cacheFile = cacheDir + File.separator + cacheKey;
                    FileUtil.saveObject(snapshots, cacheFile);
                    Log.d(TAG, "search cache saved to disk " + cacheFile);
                }
            }
        }.start();

    }

    public void applyFilter(CharSequence s) {
        Log.d(TAG, "set filter, adapter " + adapter + " searchterm " + s);
        // Shows the progress bar and starts the adapter's filter, which Android's Filter runs
        // asynchronously; the bar is not hidden here.
        if (adapter != null && adapter.getFilter() != null) {
            progressBar.setVisibility(View.VISIBLE);
            adapter.getFilter().filter(s);
        }
    }

    // Impl of TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d(TAG, "ontext changed, s " + s);
        // Every keystroke refilters the list through applyFilter.
        applyFilter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Registers the activity as the box's text watcher, so each edit refilters the list, and adds
     * a long press that clears the search.
     */
    public void setupSearchBox() {
        searchBox = (EditText) findViewById(R.id.searchBox);
        searchBox.addTextChangedListener(this);
        // this long click feature is to clear the search box. user
        // has to now long press the edit text to clear it.
        searchBox.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                // Clears the adapter's term as well as the box; returning false lets the default
                // long-press handling run too.
                adapter.searchTerm = "";
                searchBox.setText("");
                return false;
            }
        });
    }

    void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * Toggles the board filter. A filtering board is cleared and the filter key set to -1;
     * otherwise the FEN from the intent is drawn and its position hash becomes the filter key. The
     * text search is reapplied either way, so the list is recomputed with the new key.
     */
    public void onBoardClick(View v) {
        MainUtil.printLine("GBA oBC, filtered fen " + filterFen);
        if (!TextUtils.isEmpty(filterFen)) {
            Log.d(TAG, "resetting board view");
            filterFen = null;
            drawEmptyBoard();
            adapter.filterPlayerId = -1;
            adapter.notifyDataSetChanged();

        } else {
            Log.d(TAG, "onboard click, mfen from intent " + intentFen);
            if (!TextUtils.isEmpty(intentFen)) {
                Toast.makeText(getApplicationContext(),
                        R.string.search_board_position, Toast.LENGTH_LONG).show();
                filterFen = intentFen;
                Position pos1 = new Position(filterFen);
                long board64 = pos1.hashKey();
                Log.d(TAG, "filtering based on hashcode " + board64);
                drawBoardFromFen(false);
                adapter.filterPlayerId = board64;
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, "Please set up a position on the Main Board screen",
                        Toast.LENGTH_LONG).show();
            }
        }
        // always reapply -- the null check for the search box will
        // increase complexity
        applyFilter(searchBox.getText());
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MainUtil.printLine("GBA oOIS " + item.getTitle());
        // Toggles the search bar and the keyboard together, putting focus in the box when it
        // opens.
        if (item.getItemId() == R.id.search_games) {
            if (searchVisible) {
                searchLayout.setVisibility(View.GONE);
                hideKeyboard();

            } else {
                searchLayout.setVisibility(View.VISIBLE);
                searchBox.requestFocus();
                showKeyboard();
            }
            searchVisible = !searchVisible;
        } else if (item.getItemId() == R.id.open_pgn) {
            // Marks loading as interrupted so onListScrolled stops automatic loads, removes a
            // pending browser-open message and cancels a running file task before opening the
            // browser at the current folder.
            pgnController.interrupted = true;
            handler.removeMessages(1);
            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
            openFileBrowser(false);

        }
        return super.onOptionsItemSelected(item);
    }

    // Impl of MessageListener

    @Override
    public void onMessage(String pgnFilePath) {
        // Called with the downloaded file's path, or null on failure; the download dialog shown in
        // initialize is dismissed in both cases.
        Log.d(TAG, "download complete, pgnfile " + pgnFilePath);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (pgnFilePath != null) {
            // -1 is RESULT_OK, so the downloaded file is parsed and saved as the last path.
            openFile(-1, pgnFilePath);
        } else {
            Toast.makeText(this, R.string.error_downloading, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handler that handles messages from the background pgn file parser.
     */
    public static class MainHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep a destroyed activity alive; messages
         * that arrive after it is collected are dropped.
         */
        private final WeakReference<GamesBrowserActivity> activityRef;

        public MainHandler(GamesBrowserActivity activity) {
            activityRef = new WeakReference<GamesBrowserActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GamesBrowserActivity activity = activityRef.get();
            if (activity != null) {
                int index;
                int what = msg.what;
                switch (what) {

                    // open the file browser
                    case 1:
                        // Message 1 opens the browser from scratch, without the current folder or
                        // recent files, and hides the progress bar shown by loadFile.
                        activity.openFileBrowser(true);
                        activity.progressBar.setVisibility(View.GONE);
                        break;

                    // refresh the game list
                    case 2:
                        MainUtil.printLine("GBA hm needsrefresh "
                                + activity.needsRefresh);
                        if (activity.adapter != null) {
                            activity.adapter.notifyDataSetChanged();
                            // The flag is cleared only when an adapter exists to be notified.
                            activity.needsRefresh = false;
                        }
                        break;

                    // a game has been read
                    case 3:
                        // arg1 is the insert position in the shared static list and obj the parsed
                        // game; the adapter is not notified here, which messages 2 and 4 do.
                        index = msg.arg1;
                        MainUtil.printLine("GBA hm " + PgnController.games.size()
                                + " ctr " + index);
                        PgnController.games.add(index, (PgnGame) msg.obj);
                        break;


                    // total game count changed
                    case 4:
                        if (activity.adapter != null) {
                            Log.d(TAG, "count of games changed, notify");
                            activity.adapter.notifyDataSetChanged();
                        }
                        break;
                }
            }
        }
    }


    /**
     * Shows the file name without folder or extension, plus the total; for example
     * /sdcard/chess/games.pgn shows games. A filtered count of 0 or more selects the filtered
     * title instead.
     */
    public void updateTitle(String fileName, int filteredCount) {
        fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
        fileName = FileUtil.stripExtension(fileName);

        if (filteredCount > -1) {
            setTitle(getString(R.string.title_games_filtered, fileName,
                    filteredCount, pgnController.totalGames));
        } else {
            setTitle(getString(R.string.title_games, fileName, pgnController.totalGames));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainUtil.printLine("GBA oP");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // gameList and executor are null when permission was never granted, because initialize
        // never ran.
        if(gameList !=null) {
            ItemClickSupport.detachFrom(gameList);
        }
        MainUtil.printLine("GBA oD");
        if (loadTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so its loading flag keeps the value set
            // in doInBackground. A pause lets the task finish, as nothing would start it again.
            loadTask.cancel(true);
        }
        if(executor !=null)executor.shutdown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 2 is the storage request from onCreate; a grant runs initialize, while a
        // denial or an empty result ends the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            storagePermitted = true;
            if (requestCode == 2) {
                initialize();
            }
        } else {
            // Permission has been denied by the user
            Toast.makeText(this, R.string.permission_err_read_write_storage,
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Saves the scroll index and pixel offset, the layout state for a quick restore and the
        // search state; the position cache is written only when a board filter key is set, no
        // filtering is running and the search box is empty.
        super.onStop();
        MainUtil.printLine("GBA oSp");
        Log.d(TAG, "GamesBrowserActivity onStop");

        if (storagePermitted) {
            // get the current scroll position
            View view = gameList.getChildAt(0);

            int top;

            if (view == null) {
                // this could happen when user does not scroll at all
                top = 0;
            } else {
                // The first child's top is negative when the row is partly off screen; -12 means
                // 12 pixels are hidden.
                top = view.getTop();
            }

            saveScrollPosition(layoutManager.findFirstVisibleItemPosition(), top);

            if (pgnController != null) {
                Parcelable listState = layoutManager.onSaveInstanceState();
                // Kept on the static controller, so it outlives this activity and lets the next
                // first load skip parsing.
                pgnController.savedState = listState;
                Log.d(TAG, "saved list state " + listState);
            }
            // Lets the next start restore the saved scroll position again.
            ignoreScroll = false;

            saveSearchState();

            if (filePath != null && adapter != null && adapter.filterPlayerId != -1
                    && !adapter.searching) {

                // When user has entered some search term, we don't want
                // to cache the results
                if (TextUtils.isEmpty(searchBox.getText())) {
                    // The key mixes path, modification time and filter key, so an edited file gets
                    // a different cache name.
                    long searchKey = computeSearchKey();
                    if (searchKey != -1) {
                        saveSearchCache(String.valueOf(searchKey));
                    } else {
                        Log.d(TAG,
                                "Not saving search term since searchkey is -1");
                    }
                } else {
                    Log.d(TAG, "Not saving search cache since search term is involved");
                }

            } else {
                Log.d(TAG, "Not saving position cache to disk, filteringprogress "
                        + adapter.searching);
            }
        } else {
            Log.d(TAG, "no storage permission, hence not saving anything");
        }
    }

    /**
     * Responsible for loading a pgn file specified in the passed in newFilePath
     * param.
     *
     * @param resultCode
     * @param newFilePath
     */
    private void openFile(int resultCode, String newFilePath) {
        Log.d(TAG, "doLoadFile " + newFilePath);
        // Keeps the next load from jumping to a scroll position saved for a different file.
        ignoreScroll = true;

        // Only RESULT_OK parses; any other code still stores the path below.
        if (resultCode == RESULT_OK) {
            loadFile(newFilePath, -1);
        }

            /* save the last open locations on to the preferences */
        filePath = newFilePath;
        saveLastPath(newFilePath);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Hides the first menu item when the calling activity's package name starts with the
        // prefix checked here.
        ComponentName callingActivity = this.getCallingActivity();
        // if this activity was opened via intent from booknboard, hide the
        // first menu item
        if (callingActivity != null
                && callingActivity.getPackageName().startsWith("com.example.booknboard")) {

            menu.getItem(0).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_games_browser, menu);
        // true makes the inflated menu visible.
        return true;
    }

}
