/*
 * Prepares a speech recognizer on a background thread and turns a spoken phrase into the source
 * square, target square and pieces of a chess move. start copies and unpacks the recognizer's data
 * files on first use, then creates a RecognizerTask, runs it on its own thread, attaches the
 * callback and tells the listener it is ready. stop tears down the recognizer and its thread and
 * clears setupThread, so a setup still running discards its result. start, stop and the final step
 * of setup all lock on the manager. processPhrase splits a phrase into tokens, resolves the last
 * token as the target and the first as a piece or square, and hands the file, rank and piece
 * arrays to onPhonemesReady.
 */
package com.dorvinex.moves.speech;

import android.app.ProgressDialog;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConstants;
import app.core.MainUtil;

import com.dorvinex.common.util.BoardUtil;
import com.dorvinex.common.util.FileUtil;
import com.dorvinex.moves.R;
import chess.game.Game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Wrapper class to initialize and manage the speech recognizer
 */

public class SpeechManager {
    private final static String TAG = "c";

    /**
     * Set together once setup succeeds and nulled together by stop, so start treats either being
     * null as "not running".
     */
    public  RecognizerTask recognizer;
    public Thread thread;
    public ProgressDialog progressDialog;
    /**
     * Non-null only while setup runs, so start will not begin a second one. The setup thread
     * publishes its recognizer only if this field still points to it.
     */
    private Thread setupThread;

    public SpeechManager (SpeechResultListener listener){
        this.listener = listener;
        // The listener must also implement SpeechCallback, or the cast throws ClassCastException.
        // A null listener leaves both fields null.
        callback = (SpeechCallback)listener;
    }

    /**
     * Matches any name ending in the suffix. With "raw" and no dot, both "a.raw" and "draw" match.
     */
    class SuffixFilter implements FilenameFilter {

        private final String suffix;

        public SuffixFilter(String suffix) {
            this.suffix = suffix;
        }

        public boolean accept(File folder, String name) {
            return name.endsWith(suffix);
        }
    }

    SpeechCallback callback;

    private void ensureDirectory(String outputDirectory, String directory) {
        // The two parts are joined without a separator, so outputDirectory must end with one. The
        // result of mkdirs is ignored.
        File d = new File(outputDirectory + directory);
        if (!d.isDirectory()) {
            Log.v(TAG, "Creating dir " + d.getAbsolutePath());
            d.mkdirs();
        }
    }

    public interface SpeechResultListener{

        void onSpeechReady();

        /**
         * Each array has two slots: index 0 for the source square and piece, index 1 for the
         * target.
         */
        void onPhonemesReady(int[] files, int[] ranks, byte[] pieces);
    }

    private final SpeechResultListener listener;



    public synchronized void stop(){
        // The callback is cleared last, after shutdown. Nulling both fields lets start build a
        // new recognizer, and a second call does nothing more.
        if ( recognizer!= null ) {
            recognizer.stop();
            recognizer.shutdown();
            recognizer.setCallback(null);
        }
        recognizer = null;
        if( thread!= null)
            thread.interrupt();
        // Clearing setupThread makes a setup still in progress see itself replaced and return
        // without building a recognizer.
        thread = null;
        setupThread = null;
    }



    public boolean installSpeechFiles(final AppCompatActivity activity){
        // This runs on start's setup thread, so dialog changes are posted to the UI thread, and
        // progressDialog must already exist. The data directory's presence is taken to mean the
        // files are installed, so a failed unzip removes what it wrote. Returns false then.
        File filePath = new File(RecognizerTask.dataPath);
        boolean installed = true;
        if (!filePath.exists()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!activity.isFinishing()) {
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setMessage(activity.getString(R.string.msg_speech_copy_files));
                        progressDialog.show();
                    }
                }
            });
            //copy files
            File destRoot = new File(Environment.getExternalStorageDirectory(), "speech.zip");
            long ts = System.currentTimeMillis();
            FileUtil.copyRawResource(activity, destRoot, R.raw.speech);
            // The archive is copied out of the raw resource, unpacked at the storage root and then
            // deleted. unzip logs its failures and returns false, so the delete still runs.
            installed = unzip(destRoot, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator, activity);
            destRoot.delete();
            if (!installed)
                deleteTree(filePath);
            // The dialog is closed whether or not unpacking succeeded.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setProgress(100);
                    progressDialog.dismiss();
                }
            });
        } else {
            //delete raw files
            SuffixFilter fileFilter=new SuffixFilter("raw");
            String[] list=new File(RecognizerTask.dataPath).list(fileFilter);
            for(int i=0;i<list.length;i++) {
                // dataPath is joined to names without a separator, so it must end with one.
                File fr=new File(RecognizerTask.dataPath+list[i]);
                fr.delete();
            }
        }
        return installed;
    }

    /**
     * Deletes depth-first, children before parent, because File.delete removes only empty
     * directories. listFiles returns null for a plain file, which ends the recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }

    public synchronized void start(final AppCompatActivity activity){
        // Runs only when nothing is running and no setup is in progress, so repeated calls during
        // setup do nothing.
        if( (recognizer==null || thread== null) && setupThread == null) {
            // Created on the caller's thread before setup starts, because installSpeechFiles posts
            // changes to this dialog.
            progressDialog = new ProgressDialog(activity);
            setupThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        boolean installed = installSpeechFiles(activity);
                        synchronized (SpeechManager.this) {
                            // stop, or a start after it, has replaced this thread, so its result
                            // is dropped.
                            if (setupThread != this)
                                return;
                            setupThread = null;
                            if (!installed) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, R.string.err_speech_files,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                            // Built under the lock so a concurrent stop cannot run between
                            // creating the recognizer and publishing it.
                            recognizer = new RecognizerTask();
                            thread = new Thread(recognizer);
                            recognizer.setCallback(callback);
                            thread.start();
                        }
                        // Called outside the lock, after the recognizer thread has started.
                        if(listener!=null)
                            listener.onSpeechReady();
                    } catch (UnsatisfiedLinkError e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity,R.string.err_speech_not_supported,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            };
            setupThread.start();
        }
    }

    public void processFirstToken(String st, String[] codes, byte[] pieces, int[] files, int[] ranks, byte[] board, boolean isFlipped, Game game){
        // side to move, 0 for white
        int turnColor = game.getPosition().getToPlay();

        // A token longer than two characters after trimming is read as a piece name from its first
        // character. The piece value gets 10 added when white is to move and 20 when black is.
        // resolveMove searches for a source square toward the target in files[1] and ranks[1], so
        // processLastToken must run first.
        if(!TextUtils.isEmpty(st) && st.trim().length()>2 ) {//assumed moves like PAWN A4
            pieces[0] = (byte) MainUtil.pieceValue(st.charAt(0));
            pieces[0] = (byte)(turnColor == 0?pieces[0]+10:pieces[0]+20);
            codes[0] = BoardUtil.resolveMove(pieces[0], board, files[1], ranks[1], isFlipped, "");
            if (!TextUtils.isEmpty(codes[0])) {
                // In this code the first character is the file and the second the rank, the
                // reverse of the square-code branch below. A code "34" gives file 3 and rank 4. No
                // match sets both to -1.
                files[0] = Character.getNumericValue(codes[0].charAt(0));
                ranks[0] = Character.getNumericValue(codes[0].charAt(1));
            } else {
                files[0] = -1;
                ranks[0] = -1;
            }
        }
        else {//assume move like A4 ( like only for pawns )
            // A short token is read as a square in the mover's coordinates. Its piece comes from
            // board[rank * 8 + file], so rank 1 and file 4 read index 12. If no square matches,
            // the slots keep their earlier values.
            String[] coords = turnColor == 0 ?
                    AppConstants.WHITE_COORDS : AppConstants.BLACK_COORDS;
            codes[0] = MainUtil.findSquareCode(st.toLowerCase().trim(), coords);
            if (!TextUtils.isEmpty(codes[0])) {
                ranks[0] = Character.getNumericValue(codes[0].charAt(0));
                files[0] = Character.getNumericValue(codes[0].charAt(1));
                pieces[0] = board[ranks[0] * 8 + files[0]];
            }
        }
    }

    public void processLastToken(String st,String[] codes, byte[] pieces, int[] files, int[] ranks, byte[] board, String[] coords){
        // Only tokens of at most two characters after trimming are read as a target. Any other
        // token leaves slot 1 at its defaults: null code, 0 for file, rank and piece.
        if( !TextUtils.isEmpty(st) && st.trim().length()<=2){
            codes[1] = MainUtil.findSquareCode(st.toLowerCase().trim(), coords);
            if (!TextUtils.isEmpty(codes[1])) {
                ranks[1] = Character.getNumericValue(codes[1].charAt(0));
                files[1] = Character.getNumericValue(codes[1].charAt(1));
                pieces[1] = board[ranks[1] * 8 + files[1]];
            }
        }
    }

    public void processPhrase(String phrase, byte[] board, boolean isFlipped, Game game){
        if(!TextUtils.isEmpty(phrase)) {
            // Splits on whitespace. Only the first and last tokens are used, and any in between
            // are ignored.
            StringTokenizer tknzr = new StringTokenizer(phrase);
            int totalTokens = tknzr.countTokens();
            String[] tokens = new String[totalTokens];
            int index = 0;
            while(tknzr.hasMoreElements()) {
                tokens[index] = (String)tknzr.nextElement();
                index++;
            }
            String first = tokens[0];
            String last = tokens[totalTokens-1];
            String[] finalCodes = new String[2];
            byte[] finalPieces = new byte[2];
            int[] fileIndex = new int[2];
            int[] rankIndex = new int[2];
            String[] coords = game.getPosition().getToPlay() == 0 ?
                    AppConstants.WHITE_COORDS : AppConstants.BLACK_COORDS;
            // The target is resolved first because processFirstToken needs its file and rank.
            processLastToken(last, finalCodes, finalPieces, fileIndex, rankIndex, board, coords);
            // A single token such as "e4" fills the target, and the first token becomes "PAWN", so
            // the piece branch runs with a source square resolved for a pawn.
            if ( totalTokens == 1 )//assume target square only
                first = "PAWN";
            processFirstToken(first, finalCodes, finalPieces, fileIndex, rankIndex, board, isFlipped, game);
            // Only the file, rank and piece arrays are passed on. The square codes are not.
            if (listener != null)
                listener.onPhonemesReady(fileIndex, rankIndex, finalPieces);
        }
    }

    public void pause(){
        // Does nothing before start has created a recognizer.
        if ( recognizer!= null )
            recognizer.pause();
    }

    /**
     * location must end with a separator because entry names are appended directly. Any exception
     * is logged, and the method returns false.
     */
    public boolean unzip(File zipname, String location, AppCompatActivity activity){
        try  {
            long ts = System.currentTimeMillis();
            int size;
            // Each entry is copied in chunks of up to 1024 bytes.
            int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];

            FileInputStream fis = new FileInputStream(zipname);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;
            while((ze = zis.getNextEntry()) != null) {
                Log.v(TAG, "Unzipping " + ze.getName() + " isdir " + ze.isDirectory());
                if(ze.isDirectory()) {
                    ensureDirectory(location, ze.getName());
                } else {
                    // Takes the part of the name before the last separator as the parent
                    // directory: "a/b/c.dat" gives "a/b". A name with no separator gives -1,
                    // clamped to 0, so the parent is location itself.
                    File file = new File(location + ze.getName().substring(0, Math.max(0, ze.getName().lastIndexOf(File.separator))));
                    if(!file.exists())
                        file.mkdirs();
                    FileOutputStream fout = new FileOutputStream(location + ze.getName());
                    // read returns -1 at the end of the current entry, which ends this loop.
                    while ( (size = zis.read(buffer)) > 0 ) {
                        fout.write(buffer, 0, size);
                    }
                    // Closes the current entry so getNextEntry can move on to the next.
                    zis.closeEntry();
                    fout.close();

                }

            }
            zis.close();
            return true;
        } catch(Exception e)  {
            Log.e(TAG,"unzip", e);
        }
        return false;

    }

}
