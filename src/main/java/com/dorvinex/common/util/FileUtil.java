/*
 * Static helpers for files and storage: writing PGN text to a file by appending, overwriting or
 * splicing a line range, counting lines, copying raw resources, saving bitmaps, serializing
 * objects and listing storage roots. The methods share no state except the precompiled slash
 * pattern. appendPgn, overwritePgn, replacePgnLines, countLines, copyRawResource, loadObject and
 * saveObject catch IO errors and log them, so callers see failure only as false, null,
 * Long.MAX_VALUE or a partial result. The bitmap methods instead pass IOException up.
 * getStorageVolumes starts from environment variables and then adds the roots from getExternalDirs
 * that pass isReadableDirectory.
 */
package com.dorvinex.common.util;

import app.core.R;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.core.MainUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class FileUtil {
    /**
     * Compiled once so getStorageVolumes can split the primary storage path on '/' without
     * building a new regex on each call.
     */
    public static final Pattern slashPattern = Pattern.compile("/");
    public static boolean appendPgn(String pgnFilePath, String pgnToSave) {
        boolean success = true;
        try {
            // Append mode (true) writes pgnToSave after the existing content and creates the file
            // if it is missing. No separator is inserted, so the caller supplies any blank line
            // between games.
            FileWriter out = new FileWriter(new File(pgnFilePath), true);
            out.write(pgnToSave);
            out.close();
        } catch (IOException e) {
            success = false;
            MainUtil.printLine("IOExcp appendPGN: " + e.getMessage());
        }
        return success;
    }

    /**
     * Both checks must pass; getStorageVolumes uses this to skip roots that exist but are not
     * readable directories.
     */
    public static boolean isReadableDirectory(File file){
        return file.canRead() && file.isDirectory();
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE; getStorageVolumes uses the answer to decide whether to
     * drop its environment-derived paths.
     */
    public static boolean hasStoragePermission(Context ctx) {
        return  (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Copies the raw resource into file byte for byte through a 1 KB buffer, replacing any
     * existing content. Errors are only printed, so a failed copy can leave a partial or empty
     * file without the caller being told.
     */
    public static void copyRawResource(Context ctx, File file, int rawRes){
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = ctx.getResources().openRawResource(rawRes);
            fos = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
    /**
     * Counts newline bytes, so a last line without a trailing '\n' is not counted: "a\nb" gives 1
     * and an empty file gives 0. Reading raw bytes in 8 KB chunks avoids decoding characters. On a
     * missing or unreadable file the stack trace is printed and the count reached so far (0 if
     * nothing was read) is returned.
     */
    public static int countLines(String filename) {
        long t1 = System.currentTimeMillis();
        InputStream is = null;
        int count = 0;
        try {
            byte[] c = new byte[8 * 1024];
            is = new BufferedInputStream(new FileInputStream(filename), 8 * 1024);
            int readChars;
            while ((readChars = is.read(c)) > 0) {
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n')
                        ++count;
                }
            }
            long t2 = System.currentTimeMillis();
            Log.d("FileUtil", "time taken to count lines in file " + (t2 - t1) + " ms, count " + count);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return count;
    }

    /**
     * Derives storage volume roots from the app-specific external dirs by cutting each path at
     * "/Android/data". For example, "/storage/emulated/0/Android/data/<package>/files/external"
     * becomes "/storage/emulated/0".
     */
    public static String[] getExternalDirs(Context ctx) {
        List<String> folds = new ArrayList<String>();

        for (File f : ctx.getExternalFilesDirs("external")) {
           // Entries can be null for a volume that is not currently available, so they are
           // skipped.
           if(f != null) {
               final int idx = f.getAbsolutePath().lastIndexOf("/Android/data");
               if (idx < 0) {
                   Log.w("AmazeFileUtils", "Unexpected external file dir: " + f.getAbsolutePath());
               } else {
                   String path = f.getAbsolutePath().substring(0, idx);
                   try {
                       // The canonical form resolves symlinks, so one volume reached by different
                       // paths compares equal in getStorageVolumes' contains check; on failure the
                       // raw path is kept.
                       path = new File(path).getCanonicalPath();
                   } catch (IOException e) {
                       // Keep non-canonical path.
                   }
                   folds.add(path);
               }
           }
        }
        // Guarantees a non-empty result even when no dir matched.
        if (folds.isEmpty()){
            // fall back to the usual sd card path
            folds.add( "/storage/sdcard1");
        }
        return folds.toArray(new String[0]);
    }
    /**
     * Collects candidate storage roots: the primary storage from the environment, any secondary
     * ones, then on KitKat and later the readable roots found by getExternalDirs. Being
     * synchronized, concurrent callers run one at a time, and each call builds a new list.
     */
    public synchronized static ArrayList<String> getStorageVolumes(Context ctx) {
        ArrayList<String> fpaths = new ArrayList<>();
        String sdcard0 = System.getenv("EXTERNAL_STORAGE");
        String sdcards = System.getenv("SECONDARY_STORAGE");
        String sdcard1 = System.getenv("EMULATED_STORAGE_TARGET");
        // Without EMULATED_STORAGE_TARGET, the primary path is EXTERNAL_STORAGE, or
        // "/storage/sdcard0" when that is unset or empty.
        if (TextUtils.isEmpty(sdcard1)) {
            if (TextUtils.isEmpty(sdcard0)) {
                fpaths.add("/storage/sdcard0");
            } else {
                fpaths.add(sdcard0);
            }
        } else {
            // user id of the emulated storage, taken from the primary storage path when it ends in a number
            String userId;
            // Before Jelly Bean MR1 no user id is appended.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                userId = "";
            } else {
                // For a primary path such as "/storage/emulated/0", the last segment "0" parses as
                // an integer, so the entry becomes EMULATED_STORAGE_TARGET + "/0". A non-numeric
                // last segment leaves userId empty and the target is used as is.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] folders = slashPattern.split(path);
                userId = folders[folders.length - 1];
                boolean isNumber = true;
                try {
                    Integer.valueOf(userId);
                } catch (NumberFormatException e) {
                    isNumber = false;
                }
                if (!isNumber) {
                    userId = "";
                }
            }
            if (TextUtils.isEmpty(userId)) {
                fpaths.add(sdcard1);
            } else {
                fpaths.add(sdcard1 + File.separator + userId);
            }
        }

        if (!TextUtils.isEmpty(sdcards)) {
            // SECONDARY_STORAGE can hold several paths joined by the platform path separator
            // (':'), and each is added as its own entry.
            String[] strings = sdcards.split(File.pathSeparator);
            Collections.addAll(fpaths, strings);
        }

        // On Marshmallow and later, once the permission is granted, the environment-derived
        // entries are dropped so only the roots from getExternalDirs remain.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            boolean hasPerm = hasStoragePermission(ctx);
             if(hasPerm) {
                 fpaths.clear();
             }
         }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final String[] eds = getExternalDirs(ctx);
            for(String ed : eds){
                File f = new File(ed);
                // Equality is by string, so a root already added from the environment is not
                // repeated, and unreadable or non-directory roots are skipped.
                if(!fpaths.contains(ed) && isReadableDirectory(f)){

                    fpaths.add(ed);
                }
            }
        }
        return fpaths;
    }

    /**
     * The match is case-insensitive, so "Games.PGN" matches; it uses the default locale's
     * lower-casing, and a null name throws NullPointerException.
     */
    public static boolean isPgnFile(String fileName){
        return fileName.toLowerCase().endsWith(".pgn");
    }

    public static boolean overwritePgn(String pgnFilePath, String pgnToSave) {
        boolean success = true;
        try {
            // false truncates the file, so its whole content becomes pgnToSave; otherwise this
            // behaves like appendPgn.
            FileWriter out = new FileWriter(new File(pgnFilePath), false);
            out.write(pgnToSave);
            out.close();
        } catch (IOException e) {
            success = false;
            MainUtil.printLine("IOExcp overwritePGN: " + e.getMessage());
        }
        return success;
    }

    /**
     * Deserializes one object written by saveObject. It returns null when the file is missing or
     * unreadable or refers to a class that cannot be loaded, and the caller must cast the result.
     */
    public static Object loadObject(String fileName) {
        Object obj = null;
        try {
            FileInputStream fileIn = new FileInputStream(fileName);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            obj = in.readObject();
            in.close();

        } catch (FileNotFoundException e) {
            Log.d("FileUtil", "File not found " + e.getMessage());
        } catch (IOException e) {
            Log.d("FileUtil", "IOException " + e.getMessage());
        } catch (ClassNotFoundException e) {
           Log.d("FileUtil", "Classnot found excp " + e.getMessage());
        }
        return obj;
    }

    /**
     * Only the part after the last '.' is removed: "game.pgn" gives "game" and "a.b.pgn" gives
     * "a.b".
     */
    public static String stripExtension (String str) {
        // Get position of last '.'.

        int pos = str.lastIndexOf(".");

        // If there wasn't any '.' just return the string as is.

        if (pos == -1) return str;

        // Otherwise return the string, up to the dot.

        return str.substring(0, pos);
    }

    /**
     * Delete a set of lines in txt file due to deletion of a game, replace with new game pgn
     * @param startLine the first line in the record being deleted
     * @param nextGameStartLine the first line of the next record, when that exists, in case the game deleted is not the last one
     * @param tmpFilename the pgn file to rewrite
     */

    public static final long replacePgnLines(String pgnToSave, long startLine, long nextGameStartLine, String tmpFilename) {
        Log.d("FileUtil", "replace pgnlines, pgntosave " + pgnToSave + " startline " + startLine + " nextgamestartline " + nextGameStartLine);
        // The method returns the change in file size in bytes (new minus old), or Long.MAX_VALUE
        // as the failure result when any step throws.
        long sizeOfFile = 0;
        try {
            long t1 = System.currentTimeMillis();

            File oldfile =new File(tmpFilename);
             sizeOfFile = oldfile.length();
            FileReader fileToReplace =new FileReader(oldfile);
            LineNumberReader lineReader = new LineNumberReader(fileToReplace);
            // The result is built in a sibling file named tmpFilename + ".tmppgn" and replaces the
            // original only at the end, so a failure before the rename leaves the original content
            // in place.
            File newfile =new File(tmpFilename + ".tmppgn");
            FileWriter fw = new FileWriter(newfile);
            BufferedWriter out = new BufferedWriter(fw);

            long lineNumber = 1;
            String line;
            if (startLine > 0)
            while (lineNumber++ < startLine && ((line = lineReader.readLine()) != null)) {
                   out.write(line);
                out.newLine();
            }
            System.out.println("line number after writing pre data " + lineReader.getLineNumber());
            // pgnToSave is written as is, with no newline added, so it needs its own trailing line
            // break to keep the following game on a fresh line.
            out.write(pgnToSave); // write new info in

            while(lineReader.getLineNumber() + 1 < nextGameStartLine &&
                    ((line = lineReader.readLine()) != null)){
            }
            // A nextGameStartLine of 0 or less means the record runs to the end of the file. The
            // skip loop above stops at once and the tail copy below is skipped, so every line from
            // startLine on is dropped.
            System.out.println("line number after reaching start of next post data " + lineReader.getLineNumber() + " nextgamestartline " + nextGameStartLine);

            // read the rest
            if(nextGameStartLine > 0)
            while ((line = lineReader.readLine()) != null) {
                Log.d("FileUtil", "wrote line " + line);
                 out.write(line);
                out.newLine();
            }
            // The writer must be flushed and closed before the temp file's length is read and
            // before the rename, or the measured size and renamed content could be incomplete.
            out.flush(); // remember to close the files
            out.close();
            lineReader.close();
            long newSize = newfile.length();

            // renameTo replaces the original with the temp file; a false result is turned into an
            // IOException so it takes the same failure path and returns Long.MAX_VALUE.
            if (!newfile.renameTo(oldfile)) {
                throw new IOException();
            }
            System.out.println("size before " + sizeOfFile + " after " + newSize);
            long t2 = System.currentTimeMillis();
            long timeTaken = t2 - t1;
            System.out.println("time taken to write file " + timeTaken + " ms");
            // For example, a 1000-byte file whose replaced record is 120 bytes shorter returns
            // -120.
            return newSize - sizeOfFile;

        }
        catch (FileNotFoundException e) {
            Log.d("FileUtil", "FileNotFoundException in save file: " + e.getMessage());
            MainUtil.printLine("FNFE replacePGNLines: " + e.getMessage());
        } catch (IOException e) {
            Log.d("FileUtil", "IOException in save file: " + e.getMessage());
            MainUtil.printLine("IOExcp replacePGNLines: " + e.getMessage());
        }
        return Long.MAX_VALUE;

    }

    /**
     * PNG shortcut for saveBitmapToAppDir.
     */
    public static File saveBitmap(Bitmap bm, Context ctx, String fn) throws IOException {
        return saveBitmapToAppDir(bm, ctx, fn, Bitmap.CompressFormat.PNG);
    }
    public static File saveBitmapToAppDir(Bitmap bm, Context ctx, String fn, Bitmap.CompressFormat ct) throws IOException {
        // getExternalFilesDir(null) is the app-specific external directory; an existing file of
        // the same name is deleted before writing.
        File f= new File(ctx.getExternalFilesDir(null), fn);
        if (f.exists()){
            f.delete();
        }
        compressBitmap(bm, f, ct);
        return f;
    }
    /**
     * Writes under the shared public Pictures directory in subDir. mkdir creates only subDir
     * itself, and its status is just logged, so a missing directory surfaces later as the
     * FileOutputStream's IOException.
     */
    public static File saveBitmapToPictures(Bitmap bm, Context ctx, String fn, String subDir) throws IOException {
        File storageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), subDir);

        Log.d("FileUtil", "storage dir " + storageDir);
        if (!storageDir.exists()) {
            boolean status = storageDir.mkdir();
            Log.d("FileUtil", "mkdir status " + status);
        }
        File f = new File(storageDir, fn);
        saveBitmapPng(bm, f);
        return f;
    }
    public static String saveBitmapPng(Bitmap chartBm, File f) throws IOException {
      return compressBitmap(chartBm, f, Bitmap.CompressFormat.PNG);
    }

    /**
     * Quality 90 affects only lossy formats such as JPEG, and PNG ignores it; the returned string
     * is the file's absolute path.
     */
    public static String compressBitmap(Bitmap bm, File f, Bitmap.CompressFormat ct) throws IOException {
        FileOutputStream fos = new FileOutputStream(f);
        bm.compress(ct, 90, fos);

        fos.flush();
        fos.close();
        return f.getAbsolutePath();
    }

    /**
     * The authority packageName + ".provider" must match a FileProvider declared for the app, and
     * the file must lie under one of its configured paths, or getUriForFile throws
     * IllegalArgumentException. The file name goes as EXTRA_TEXT alongside the content URI, and
     * the chooser lets the user pick the receiving app.
     */
    public static void shareFile(Context ctx, File fl) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/x-pgn");
        shareIntent.putExtra(Intent.EXTRA_TEXT, fl.getName());
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx,
                ctx.getPackageName() + ".provider",
                fl));
        ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.share)));
    }

    /**
     * Writes obj with Java serialization in the form loadObject reads back. obj and everything it
     * references must be Serializable, and any failure is only logged.
     */
    public static void saveObject(Object obj, String fileName) {
        try {
            FileOutputStream fileOut =
                    new FileOutputStream(fileName);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(obj);
            out.close();
        } catch (FileNotFoundException e) {
            Log.d("FileUtil", "File not found " + e.getMessage());
        }catch (IOException e) {
            Log.d("FileUtil", "IOEXception " + e.getMessage());
        }
    }
}
