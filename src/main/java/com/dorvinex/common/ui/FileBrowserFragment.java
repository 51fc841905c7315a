/*
 * Shows one folder's contents, with any recent files listed first, and lets the user open folders,
 * pick a file, create a new .pgn file, or delete and share a .pgn file. onCreate and
 * onActivityCreated read the newInstance arguments into the start folder, filter, recent list and
 * last path. onResume then lists currentDir into the shared files array, which FileAdapter reads
 * directly for its count and rows. browsePath, refreshFiles and onUndo replace that array and
 * notify the adapter. Deleting renames a file to ".pgd", and the undo bar either renames it back
 * (onUndo) or removes it (onHide); a chosen path goes to the host through OnFileSelectedListener.
 */
package com.dorvinex.common.ui;

import app.core.R;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.core.MainUtil;
import app.board.UndoBar;

import com.dorvinex.common.util.FileComparator;
import com.dorvinex.common.util.FileUtil;
import com.dorvinex.common.util.PrefsUtil;
import com.dorvinex.common.util.RecentFiles;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileBrowserFragment extends Fragment implements UndoBar.UndoListener {

    public static final String TAG = FileBrowserFragment.class.getSimpleName();

    /**
     * Recreated on every onResume and null before the first one, which is why
     * onOptionsItemSelected checks it.
     */
    public FileAdapter adapter;
    FileBrowserFragment.OnFileSelectedListener callback;
    ListView listView;
    /**
     * Comma-separated regular expressions for createFileFilter; the value "atdir" also makes
     * onCreateView show the select-folder button.
     */
    String fileType;
    /**
     * Non-null while the contextual bar is open; long clicks are ignored during that time.
     */
    protected Object actionMode;
    View selectedView;
    /**
     * The file last long-clicked; delete, share, onUndo and onHide all act on it, so only one
     * pending deletion can be undone.
     */
    File selectedFile;
    File currentDir;
    /**
     * selectedFileName names a file just created in onActivityResult, and getView draws that name
     * in blue until the delayed callback clears it.
     */
    private String selectedFileName, lastPath;
    /**
     * Only browsePath assigns this, setting it to false, so the recent rows stay hidden for the
     * rest of the fragment's life.
     */
    private boolean showRecents = true;
    /**
     * Captured from the first regular row getView draws, and used to undo the blue and gray colors
     * on recycled rows.
     */
    protected ColorStateList defaultTextColors = null;
    private UndoBar undoBar;
    /**
     * Shared with FileAdapter, which indexes it directly; with recents it holds the recent files,
     * then a null header, then the folder entries.
     */
    private File[] files;
    /**
     * Starts empty rather than null, so hasRecents and the adapter's length checks work before
     * loadRecentFiles runs.
     */
    private String[] recentFiles = new String[0];

    /**
     * Posts the delayed directory change and the delayed callback after a file is created.
     */
    final Handler handler = new Handler();
    private final androidx.appcompat.view.ActionMode.Callback actionModeCallback = new androidx.appcompat.view.ActionMode.Callback() {
        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            actionMode = null;
            adapter.notifyDataSetChanged();

        }

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contextual_file_options, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            // Read before the action runs; deleteFile adds ".pgd" to this path.
            String newPath = selectedFile.getAbsolutePath();
            if (item.getItemId() == R.id.menu_context_delete) {
                deleteFile(newPath);
            } else if (item.getItemId() == R.id.menu_context_share) {
                FileUtil.shareFile(getContext(), selectedFile);
            }
            // Finishing the mode triggers onDestroyActionMode, which clears actionMode and redraws
            // the rows.
            mode.finish();
            return false;
        }
    };

    // The file is only renamed to ".pgd" here so that the undo bar can restore it.
    private void deleteFile(String newPath) {
        // The suffix makes createFileFilter hide the file; for example "/sdcard/a.pgn" becomes
        // "/sdcard/a.pgn.pgd" and disappears from the next listing.
        selectedFile.renameTo(new File(newPath+ ".pgd"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if(selectedView !=null) {
                // The row fades out over 600 ms before the refresh, and its alpha is reset
                // afterwards because ListView reuses that view for other items.
                selectedView.animate().setDuration(600).alpha(0).withEndAction(new Runnable() {

                    @Override
                    public void run() {
                        refreshFiles();
                        selectedView.setAlpha(1);
                    }
                });
            }
        } else {
            refreshFiles();
        }
        // The undo bar later calls onUndo to restore the file or onHide to remove it for good.
        undoBar.show(false, getString(R.string.file_deleted),
                null);
    }

    /**
     * Lists currentDir again; when listFiles returns null the old array is kept and only redrawn,
     * and recents are prepended only while showRecents is still true.
     */
    private void refreshFiles() {
        MainUtil.printLine("LFF lF");
        File[] listed = currentDir.listFiles(createFileFilter(fileType));
        if (listed == null) {
            adapter.notifyDataSetChanged();
            return;
        }
        files = listed;
        Arrays.sort(files, new FileComparator());
        Log.d(TAG, "listFiles mFiles " + Arrays.toString(files));
        if (showRecents)
            prependRecents();
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the start folder under "storagepath", the filter under "fty", the comma-separated
     * recent paths under "prf" and the last path under "plp"; onCreate and loadRecentFiles read
     * them back.
     */
    public static FileBrowserFragment newInstance(String f, String fty, String prf, String plp) {
        FileBrowserFragment fragment = new FileBrowserFragment();
        Bundle args = new Bundle();
        args.putString("storagepath", f);
        args.putString("fty", fty);
        args.putString("prf", prf);
        args.putString("plp", plp);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * The host activity must implement this; onAttach casts its context to it.
     */
    interface OnFileSelectedListener {
        public void onFileSelected(String filePath);
    }

    // Recent files come first, then a null entry for the header row, then the folder contents.
    private void prependRecents() {
        // With 2 recent files and 3 folder entries, the new array has 6 slots: r0, r1, null, f0,
        // f1, f2, so the null sits at index recentFiles.length, where getItemViewType expects the
        // header.
        int recentPlaceHolder = (hasRecents()) ? 1 : 0;
        File[] m = new File[files.length + recentFiles.length +
                recentPlaceHolder];

        int j = 0;
        for (int i = 0; i < recentFiles.length; i++) {
            m[j++] = new File(recentFiles[i]);
        }
        if (hasRecents())
            m[j++] = null;
        for (int i = 0; i < files.length; i++) {
            m[j++] = files[i];
        }

        files = m;
        Log.d(TAG, "after prepend recents " + Arrays.toString(files));
    }

    /**
     * Keeps the original order, drops empty entries and paths that no longer exist, and keeps
     * duplicates.
     */
    private String[] filterExistingFiles(String[] recentFiles2) {
        List<String> newArray = new ArrayList<String>();
        for (int i = 0; i < recentFiles2.length; i++) {
            String recentFile = recentFiles2[i];
            if (!TextUtils.isEmpty(recentFile)) {
                File file = new File(recentFile);
                if (file.exists()) {
                    newArray.add(recentFile);
                }
            }
        }
        recentFiles2 = newArray.toArray(new String[newArray.size()]);

        return recentFiles2;
    }

    /**
     * A non-empty lastPath that still exists becomes currentDir and triggers the one-time tip; a
     * missing path leaves currentDir unchanged.
     */
    private void restoreLastPath() {
        if (!TextUtils.isEmpty(lastPath)) {
            Log.d(TAG, "last path sent " + lastPath);
            File lastFile = new File(lastPath);
            if (lastFile.exists()) {
                currentDir = new File(lastPath);
                showFileTip();
            }
        } else {
            Log.d(TAG, "using default folder");
            // With no lastPath, the first entry accepted by RecentFiles.createChessFileFilter
            // replaces currentDir; File.listFiles guarantees no order, so "first" depends on the
            // file system.
            File[] dirs = currentDir.listFiles(RecentFiles
                    .createChessFileFilter());
            if (dirs != null && dirs.length > 0)
                currentDir = dirs[0];
        }
    }

    private void loadRecentFiles() {
        MainUtil.printLine("LFF sRF");
        // Paths are split on commas; an empty or missing argument leaves recentFiles as it was,
        // which is empty on first use.
        String prevRecentFiles = getArguments().getString("prf");
        if (!TextUtils.isEmpty(prevRecentFiles)) {
            recentFiles = prevRecentFiles.split(",");
            Log.d(TAG, "Recent files " + Arrays.toString(recentFiles));
            recentFiles = filterExistingFiles(recentFiles);
        }
    }

    private void updateTitle() {
        if (getActivity() != null)
            getActivity().setTitle(currentDir.getPath());
    }

    /**
     * The toast appears only while the "file_browser_tip" preference is true, and the flag is
     * written false straight after.
     */
    private void showFileTip() {
        SharedPreferences pref2 = PreferenceManager
                .getDefaultSharedPreferences(getContext());

        if (pref2.getBoolean("file_browser_tip", true)) {

            Toast.makeText(getContext(), R.string.file_tip_more_options,
                    Toast.LENGTH_LONG).show();
            SharedPreferences.Editor ed = pref2.edit();
            ed.putBoolean("file_browser_tip", false);
            PrefsUtil.save(ed);
        }
    }

    @Override
    public void onUndo(Parcelable token) {
        (new File(selectedFile.getAbsolutePath() + ".pgd")).renameTo(selectedFile);
        // The refresh is posted to the UI thread because it replaces files and notifies the
        // adapter.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "run and list files");
                refreshFiles();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listing is reloaded every time onResume runs, so changes made while away show up.
        files = currentDir.listFiles(createFileFilter(fileType));

        // When the folder cannot be listed, the recent paths become the list instead.
        if (recentFiles != null && files == null) {
            files = new File[recentFiles.length];
            for (int i = 0; i < recentFiles.length; i++) {
                files[i] = new File(recentFiles[i]);
            }
        }
        if (files != null) {
            // A new adapter and new click listeners are attached on every resume.
            adapter = new FileAdapter(this, R.id.tvItem);
            Arrays.sort(files, new FileComparator());
            if (showRecents)
                prependRecents();
            listView.setAdapter(adapter);
            updateTitle();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    // The header row yields null, and browsePath ignores null, so tapping the
                    // header does nothing.
                    File f = (File) l.getItemAtPosition(position);
                    browsePath(f);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {

                    if (actionMode != null) {
                        return false;
                    }
                    selectedView = view;
                    // Position indexes files directly, the same layout getItem uses, so recent
                    // rows, header and folder rows line up.
                    File selectedFile = files[position];
                    // Only .pgn files, with the name checked in lower case, open the contextual
                    // bar; the null header and folders return false.
                    if (selectedFile != null && selectedFile.isFile() &&
                            selectedFile.getName().toLowerCase().endsWith(".pgn")) {

                        actionMode = ((AppCompatActivity) getActivity())
                                .startSupportActionMode(actionModeCallback);

                        // Any ".pgd" copy left by the previous selection is deleted before
                        // selectedFile is replaced, because onUndo can only restore the current
                        // one.
                        if (FileBrowserFragment.this.selectedFile != null) {
                            File f = new File(FileBrowserFragment.this.selectedFile.getAbsolutePath() + ".pgd");
                            f.delete();
                        }
                        FileBrowserFragment.this.selectedFile = selectedFile;
                        TextView tv = (TextView) view
                                .findViewById(R.id.tvItem);
                        tv.setTextColor(Color.BLUE);

                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under "current_dir" in onActivityCreated.
        outState.putString("current_dir", currentDir.getPath());
    }

    /**
     * Unreadable or null paths are only logged; readable folders replace the listing, and readable
     * files are reported to the callback.
     */
    protected void browsePath(final File path) {
        System.out.println("new path " + path);
        if (path != null && path.canRead()) {
            showRecents = false;
            if (path.isDirectory()) {
                System.out.println("is directory, mFileType " + fileType);
                File[] mFiles2 = path.listFiles(createFileFilter(fileType));
                if (mFiles2 != null) {
                    files = mFiles2;
                    Log.d(TAG, "browsePath: files length " + files.length);
                    Arrays.sort(files, new FileComparator());

                    adapter.notifyDataSetChanged();

                    // currentDir changes only when this runs 200 ms later, so until then
                    // refreshFiles and the title still use the old folder.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onDirectoryChanged(path);
                        }
                    }, 200);
                } else {
                    Log.d(TAG, "browsePath: mfiles is null");
                    Toast.makeText(getContext(), R.string.msg_cannot_go_up, Toast.LENGTH_LONG).show();
                }
            } else {
                System.out.println("setting result");
                Log.d(TAG, "setting result, path " + path);
                if (callback != null)
                    callback.onFileSelected(path.getPath());
            }
        } else {
            System.out.println("cannot read");
        }
    }

    // The filter is a comma-separated list of regular expressions; directories are always shown,
    // hidden files and files pending deletion never are.
    public FileFilter createFileFilter(final String filter) {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean match = false, returnVal = false;

                // With no filter, every entry that is not hidden and not ".pgd" is accepted,
                // including folders.
                if (TextUtils.isEmpty(filter)) {
                    return !(file.isHidden() || file.getAbsolutePath()
                            .endsWith(".pgd"));
                }
                String[] types = filter.split(",");

                for (String ex : types) {

                    match = file.getAbsolutePath().toLowerCase().matches(ex);
                    if (match) {
                        break;
                    }
                }
                // A folder passes whether or not it matched, while a plain file needs a match;
                // both are still rejected when hidden or ending in ".pgd".
                returnVal = !(file.isHidden() || !file.isDirectory() && !match) && !file.getAbsolutePath().endsWith(".pgd");
                return returnVal;
            }
        };
    }

    public boolean hasRecents() {
        return (recentFiles.length > 0) ? true : false;
    }



    /**
     * Runs after browsePath's delay: it commits the new folder through the adapter, updates the
     * title and scrolls back to the top row.
     */
    public void onDirectoryChanged(File newDir) {
        Log.d(TAG, "on dir change, path " + newDir);
        adapter.setDirectory(newDir);
        updateTitle();
        listView.setSelectionFromTop(0, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainUtil.printLine("LFF oAC");
        if (savedInstanceState != null) {
            // A saved folder overrides the "storagepath" argument read in onCreate. restoreLastPath runs
            // after it and may override it again when lastPath is set.
            currentDir = new File(savedInstanceState.getString("current_dir"));
        }
        loadRecentFiles();
        // restoreLastPath runs on first creation, and on recreation only when a last path was
        // passed.
        if (savedInstanceState == null || !TextUtils.isEmpty(lastPath))
            restoreLastPath();
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onactivity result reqcode " + requestCode);
        // Request code 1 carries the path under "iefnm"; NewFileDialogFragment calls this method
        // directly with it.
        if (requestCode == 1) {
            final String fn = data.getStringExtra("iefnm");
            Log.d(TAG, "onfilename " + fn);
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            File f = new File(fn);
            // Only the name is kept, so getView highlights any listed file with that name.
            selectedFileName = f.getName();
            boolean b = false;
            try {
                // createNewFile returns false if the file already exists, and an IOException also
                // leaves b false; both cases show the error toast.
                b = f.createNewFile();
                Log.d(TAG, "done creating new file: " + b);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (b) {
                refreshFiles();
                // After 700 ms the callback receives the full path and the highlight is cleared.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onFileSelected(fn);
                        selectedFileName = null;
                    }
                }, 700);
            } else {
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A host that does not implement OnFileSelectedListener fails here with a
        // ClassCastException.
        callback = (OnFileSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainUtil.printLine("LFF oC");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        // currentDir starts at the "storagepath" argument; onActivityCreated may later replace it
        // with the saved folder or the last path.
        String defaultRoot = getArguments().getString("storagepath");
        currentDir = new File(defaultRoot);
        fileType = getArguments().getString("fty");
        lastPath = getArguments().getString("plp");
        Log.d(TAG, "onCreate mCurrentDir " + currentDir + " defaultRoot " + defaultRoot + " filetype " + fileType + " lastpath " + lastPath);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first leaves only the items inflated below.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        Log.d(TAG, "oncreate options menu");
        inflater.inflate(R.menu.menu_file_browser, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MainUtil.printLine("LFF oCv");
        View view = inflater.inflate(R.layout.fragment_file_browser, container,
                false);
        listView = (ListView) view.findViewById(android.R.id.list);

        undoBar = new UndoBar(view.findViewById(R.id.undobar), this);

        // In this mode the button reports the folder being shown rather than a file.
        if ("atdir".equals(fileType)) {
            Button selectDirBtn = (Button) view.findViewById(R.id.btnSelectDir);
            selectDirBtn.setVisibility(View.VISIBLE);
            selectDirBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.onFileSelected(currentDir.getPath());
                }
            });
        }

        return view;
    }

    @Override
    public void onHide() {
        Log.d(TAG, "undo bar dismissed");
        if (selectedFile != null) {
            File f = new File(selectedFile.getAbsolutePath() + ".pgd");
            boolean b = f.delete();
            Log.d(TAG, "temp file deleted " + f + " status " + b);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MainUtil.printLine("LFF oOIS " + item.getTitle());
        // At the storage root getParentFile returns null, and browsePath then does nothing.
        if (item.getItemId() == R.id.menu_up) {
            if (adapter != null) {
                Log.d(TAG, "onOptionsItemSelected: go up");
                adapter.goUp();
            }
        } else if (item.getItemId() == R.id.menu_new_file) {
            // Shown through the child fragment manager, so the dialog's getParentFragment returns
            // this fragment.
            NewFileDialogFragment dialog = NewFileDialogFragment.newInstance(currentDir.getAbsolutePath());

            dialog.show(getChildFragmentManager(), "efndlg");
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The ArrayAdapter's own list is never filled: count and items come from browser.files, which
     * must be non-null whenever the list asks.
     */
    public static class FileAdapter extends ArrayAdapter<File> {
        private final LayoutInflater inflater;
        private final FileBrowserFragment browser;


        public FileAdapter(FileBrowserFragment fileBrowserFragment, int viewId) {
            super(fileBrowserFragment.getContext(), viewId);
            inflater = LayoutInflater.from(fileBrowserFragment.getContext());
            browser = fileBrowserFragment;

        }

        @Override
        public File getItem(int position) {
            // Positions outside the array give null instead of throwing.
            if (position >= 0 && position < browser.files.length)
                return browser.files[position];
            return null;
        }

        public void goUp() {
            browser.browsePath(browser.currentDir.getParentFile());
        }

        public void setDirectory(File newDir) {
            browser.currentDir = newDir;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return browser.files.length;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types while recents are shown, one for header rows and one for regular
            // rows; ListView then passes back only convertViews of the matching type.
            if (browser.showRecents)
                return 2;
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            String[] recentFiles = browser.recentFiles;
            if (browser.showRecents && (recentFiles.length > 0)
                    && position == recentFiles.length) {
                return 1;// header row after the recent files

            } else {
                return 0;// regular row
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View v = convertView;
            if (v == null) {
                if (type == 1) {
                    v = inflater.inflate(R.layout.file_browser_row_header, parent, false);
                    v.setTag(new ViewHolder(v));
                } else {
                    v = inflater.inflate(R.layout.file_browser_row, parent, false);
                    v.setTag(new ViewHolder(v));
                }
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            Resources res = getContext().getResources();
            String[] recentFiles2 = browser.recentFiles;
            // The header row is returned as inflated, with no text or icon bound.
            if (browser.showRecents && recentFiles2.length > 0 && position == recentFiles2.length) {
                return v;
            }
            // Guards against positions past the end of files after the array shrinks.
            if (position >= browser.files.length) {
                return v;
            }
            boolean showR;
            if (browser.showRecents && position < recentFiles2.length)
                showR = true;
            else
                showR = false;

            TextView tv = (TextView) v.findViewById(R.id.tvItem);
            // The default colors are taken from the first non-recent row drawn, before any color
            // is changed.
            if (!(browser.defaultTextColors != null || showR)) {
                browser.defaultTextColors = tv.getTextColors();
            }
            File file = browser.files[position];
            String fileName = file.getName();
            tv.setText(fileName);

            ImageView icon = (ImageView) v.findViewById(R.id.icPGNIcon);
            if (file.isFile()) {
                if (showR) {
                    icon.setBackgroundResource(R.drawable.ic_pgn_recent);
                } else {
                    if (FileUtil.isPgnFile(file.getName())) {
                        icon.setBackgroundResource(R.drawable.ic_pgn_default);
                    } else {
                        icon.setBackgroundResource(R.drawable.ic_file);
                    }
                }
                // Recent files are gray; otherwise the row matching selectedFileName is blue and
                // every other row gets the saved default colors back.
                if (showR) {
                    tv.setTextColor(Color.GRAY);
                }else if (!TextUtils.isEmpty(browser.selectedFileName)) {
                    if (browser.selectedFileName.equals(file.getName()))
                        tv.setTextColor(Color.BLUE);
                    else
                        tv.setTextColor(browser.defaultTextColors);
                } else {
                    tv.setTextColor(browser.defaultTextColors);
                }
            } else if (file.isDirectory()) {
                // Folder rows get the default colors, or black if none have been captured yet.
                icon.setBackgroundDrawable(res.getDrawable(R.drawable.ic_folder));
                if (browser.defaultTextColors != null)
                    tv.setTextColor(browser.defaultTextColors);
                else
                    tv.setTextColor(Color.BLACK);
            }
            return v;
        }


        class ViewHolder {
            TextView textView;

            public ViewHolder(View v) {
                textView = (TextView) v.findViewById(R.id.tvItem);
            }
        };
    }


}
