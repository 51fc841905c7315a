/*
 * Collects static helpers for a chess app on Android, and none of them keep state between calls
 * apart from the two shared random generators and the default shared preferences. The preference
 * key "cu_pid" is written by initCustomPlayerId and later read by getCustomPlayerId, and
 * sendErrorEmail appends that value to the support mail body. Store links come from getStoreUrl
 * and getStoreUriWithReferrer, and both branch on isAmazonStore. Other helpers launch other apps
 * by intent and fall back to a toast or a store page when nothing handles the intent. The rest are
 * board helpers (FEN building, PGN game counting, piece ordering) and Firebase analytics wrappers.
 */
package app.core;

import com.dorvinex.moves.R;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dorvinex.common.ui.ourapps.OurChessAppsActivity;
import com.dorvinex.common.util.FileUtil;
import com.dorvinex.common.util.PrefsUtil;

import app.board.PgnNotation;
import app.common.account.AccountUtil;
import chess.game.Game;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class MainUtil {
    /**
     * Read as a string by isAmazonStore to decide which store URL format getStoreUrl and
     * getStoreUriWithReferrer produce.
     */
    public static final char[] storeName = new char[] {'a', 'm', 'a', 'z', 'o', 'n'};
    /**
     * Shared non-cryptographic generator used only by randomInRange.
     */
    static Random random = new Random();
    /**
     * Cryptographic generator used by randomCode, so player ids are not predictable from earlier
     * ones.
     */
    private static SecureRandom secureRandom = new SecureRandom();

    /**
     * Returns the bits of mask that are clear in byteValue, e.g. byteValue 0b0101 with mask 0b1100
     * gives 0b1000.
     */
    public static byte maskBits(byte byteValue, int mask) {
        return (byte) (~byteValue & mask);
    }

    public static byte orBits(byte mask, byte byteValue) {
        return (byte)(mask | byteValue);
    }

    /**
     * True only when every bit of mask is also set in byteValue, so a multi-bit mask needs all of
     * its bits present, not just one.
     */
    public static boolean hasBit(byte mask, byte byteValue) {
        return (byteValue & mask) == mask;
    }

    public static void printText(String text) {
        System.out.println(text);
    }

    /**
     * Character.isDigit also accepts non-ASCII Unicode digits, unlike the regex used by
     * containsDigit.
     */
    public static boolean isDigit(char c) {
        return Character.isDigit(c);
    }

    /**
     * eventValues must have at least as many entries as eventNames, since it is indexed by the
     * names' positions. Null values are skipped, and only String, Boolean and Integer values reach
     * the bundle, so a Long or Double is dropped silently. When eventNames is null the event is
     * still logged, with an empty bundle.
     */
    public static void logAnalyticsEvent(Context context, String eventId, String[] eventNames, Object[] eventValues) {
        Bundle bundle = new Bundle();
        if (eventNames != null) {
            for (int i = 0; i < eventNames.length; i++) {
                Object eventValue = eventValues[i];
                if (eventValue != null) {
                    String eventName = eventNames[i];
                    if (eventValue instanceof String) {
                        bundle.putString(eventName, (String) eventValue);
                    } else if (eventValue instanceof Boolean) {
                        bundle.putBoolean(eventName, (Boolean) eventValue);
                    } else if (eventValue instanceof Integer) {
                        bundle.putInt(eventName, (Integer) eventValue);
                    }
                }
            }
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(eventId, bundle);
    }

    public static void logSingleParamEvent(String eventId, String paramName, String paramValue, Context context) {
        // A null paramValue yields an event with no parameters, because logAnalyticsEvent skips
        // null values.
        logAnalyticsEvent(context, eventId, new String[]{paramName}, new String[]{paramValue});
    }

    public static void trackScreen(Activity activity, String name, String className) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.setCurrentScreen(activity, name, className);
    }

    /**
     * Whitespace-only strings count as non-empty here.
     */
    public static boolean isEmpty(String name) {
        return name == null || name.length() <= 0;
    }

    public static boolean isHuawei() {
        String manufacturer = android.os.Build.MANUFACTURER;
        // Lower-cases the manufacturer before matching, so any capitalisation of the name matches,
        // and the name may appear anywhere in the string.
        return manufacturer.toLowerCase().contains("huawei");
    }

    public static String stripZeroWidth(String name) {

        // Removes the byte-order mark U+FEFF and the zero-width space U+200B, which are invisible
        // but would still make string comparisons fail.
        return name.replace("\uFEFF", "").replace("\u200B", "");
    }

    /**
     * PackageManager signals a missing package by throwing, so the catch is the "not installed"
     * path.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Double.parseDouble also accepts forms such as " 1e3 ", "NaN" and "Infinity", so all of these
     * count as numeric. A null argument throws NullPointerException, which this catch does not
     * handle.
     */
    public static boolean isNumeric(String str) {
        try {
            double d = Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isSmallScreen(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        // The 600 limit is compared with raw pixels, not dp, so the same physical width can pass
        // or fail depending on screen density.
        return isPortrait(activity) && widthPixels < 600;
    }

    public static boolean isTablet(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        // density is the pixels-per-dp factor, so dividing by it converts pixels to dp.
        float scaleFactor = metrics.density;

        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);

        // Uses the smaller dp side so the result does not change with rotation. For example,
        // 1200x1920 px at density 2 gives 600x960 dp, the minimum is 600, and since that is not
        // above 600 the device is not a tablet.
        return smallestWidth > 600;
    }


    /**
     * A null list or an empty list both give "". A null element is appended as the text "null".
     */
    public static String joinWithCommas(List<String> items) {
        StringBuilder builder = new StringBuilder();
        if (items != null) {
            for (int i=0; i < items.size(); i++) {
                String item = items.get(i);
                builder.append(item);
                builder.append(',');
            }
            // Every item is followed by a comma, so the last character is always a trailing comma
            // once anything was appended. For example, ["a","b"] builds "a,b," and then trims it
            // to "a,b".
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() -1);
            }
        }
        return builder.toString();
    }


    public static void printLine(String line) {
        System.out.println(line);
    }

    public static void openOurChessApps(Context context) {
        Intent intent = new Intent(context, OurChessAppsActivity.class);
        context.startActivity(intent);
    }

    public static void openAnalysisApp(Context context) {
        try {
            String packageName = "com.dorvinex.analysis";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Clears this activity from the task when the task is reset, so returning to this app
            // does not land back on the store page.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.setData(MainUtil.getApkUri(packageName));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String devId = new String(AppConstants.storeAuthorId);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+devId)));
        }
    }

    /**
     * The target component is fixed inside the package named by AppConstants.mainPackage.
     * ActivityNotFoundException is passed to the caller, since this method does not catch it.
     */
    public static void openOnlineGame(Context context, String game) throws ActivityNotFoundException{
        String packageName = new String(AppConstants.mainPackage);
        Intent intent = new Intent(Intent.ACTION_SEND);
        ComponentName cn =
                new ComponentName(packageName, "com.dorvinex.live.ui.OnlineGameActivity");
        intent.setComponent(cn);
        intent.setData(Uri.parse(game));
        context.startActivity(intent);
    }

    /**
     * Both ends are inclusive: min 3 and max 5 calls nextInt(3), which gives 0..2, and adding 3
     * gives 3..5. max must be at least min, or nextInt throws IllegalArgumentException.
     */
    public static int randomInRange(int min, int max) {
        return  random.nextInt((max - min) + 1) + min;
    }

    public static void openUri(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            // NEW_TASK lets callers pass a non-Activity context, such as an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.app_not_found),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the id only once. Later calls see the stored value and return false, so the return
     * value tells a first-time caller whether a new id was stored. The same code is written to the
     * default preferences and set as a Firebase user property, so crash reports and analytics can
     * be matched.
     */
    public static boolean initCustomPlayerId(Context context) {
        boolean created = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString("cu_pid", null);
        if (value == null) {
            String code = randomCode(7);
            Log.d("MainUtil", "new short code " + code);
            // apply() writes asynchronously, but the in-memory preferences are updated at once, so
            // getCustomPlayerId sees the code right away.
            prefs.edit().putString("cu_pid", code).apply();

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.setUserProperty("cu_pid", code);

            created = true;
        } else {
            Log.d("MainUtil", "already have custom player id, not creating another");
        }
        return created;
    }

    /**
     * Each character is drawn uniformly from 62 symbols, so the 7 characters used for player ids
     * give 62^7 (about 3.5 trillion) possible codes.
     */
    public static String randomCode(int nCharacters)  {
        String strPossible = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder builder = new StringBuilder( nCharacters );
        for( int i = 0; i < nCharacters; i++ )
            builder.append(strPossible.charAt(secureRandom.nextInt(strPossible.length())));
        return builder.toString();
    }

    // Counts the lines that start with "[White " in a PGN file.
    public static int countGames(String filename) throws IOException {
        printText("Count total games, filename " + filename);
        InputStream is = new BufferedInputStream(new FileInputStream(filename));
        try {
            byte[] c = new byte[1024 * 8];
            int count = 0;
            int readChars = 0;
            char[] refChar = new char[] {'[', 'W', 'h', 'i', 't', 'e', ' '};
            StringBuilder builder = new StringBuilder();
            char[] lineChar = new char[7];
            while ((readChars = is.read(c)) > 0) {
                for (int i = 0; i < readChars; ++i) {
                    builder.append((char) c[i]);
                    if (c[i] == '\n') {
                        if (builder.length() >= 7) {
                            builder.getChars(0, 7, lineChar, 0);
                            if (Arrays.equals(lineChar, refChar)) {
                                count++;
                            }
                        }
                        builder.delete(0, builder.length());
                    }
                }
            }
            return count;
        } finally {
            // Closing in finally releases the file handle even when a read throws.
            is.close();
        }
    }

    /**
     * Returns a rank order (pawn 1 up to king 6) that ignores case, so both colours map alike.
     * This order is not a material value, since rook 4 ranks above bishop 3 and king is highest.
     * Any other character gives -1.
     */
    public static int pieceValue(char fen) {
        if (fen == 'k' || fen == 'K') {
            return 6;
        }
        if (fen == 'q' || fen == 'Q') {
            return 5;
        }
        if (fen == 'b' || fen == 'B') {
            return 3;
        }
        if (fen == 'n' || fen == 'N') {
            return 2;
        }
        if (fen == 'r' || fen == 'R') {
            return 4;
        }
        if (fen == 'p' || fen == 'P') {
            return 1;
        }
        return -1;
    }

    /**
     * ranks must hold 64 entries laid out row by row. The result joins the row and column indices,
     * so a match at ranks[19] gives r=2, f=3 and the string "23". It returns "" when no entry
     * matches.
     */
    public static String findSquareCode(String square, String[] ranks) {
        for (int r = 0; r < 8; r++) {
            for (int f = 0; f < 8; f++) {
                String crSquare = ranks[r * 8 + f];
                if (square.equals(crSquare)) {
                    StringBuffer k = new StringBuffer();
                    k.append(r).append(f);
                    return k.toString();
                }
            }
        }
        return "";
    }

    /**
     * Notification channels exist only from Android O, so older versions get null. The channel id
     * is soundId, and the channel is only built and returned here, not registered, so the caller
     * must pass it to NotificationManager.
     */
    private static NotificationChannel createNotificationChannel(Context context, int soundResourceId, int nameResourceId, int descResourceId, String soundId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(nameResourceId);  // The user-visible name of the channel.
            String description = context.getString(descResourceId);  // The user-visible description of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(soundId, name, importance);

            if (soundResourceId != 0) {
                // The sound is addressed by its numeric raw resource id within this app's package.
                Uri soundUri = Uri.parse("android.resource://" +
                        context.getPackageName() + "/raw/" + soundResourceId);
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build();
                mChannel.setSound(soundUri, attributes);
            } else {
                // With resource id 0 the sound is cleared explicitly; otherwise a high-importance
                // channel would play the default sound.
                mChannel.setSound(null, null);
            }
            mChannel.setDescription(description);
            return mChannel;
        }
        return null;
    }

    public static String getSupportEmail(Context context) {
        // Picks the address by comparing the running package name with the chars in
        // AppConstants.mainPackage.
        if (new String(AppConstants.mainPackage).equals(context.getPackageName())) {
            return context.getString(R.string.email_fcadmin);
        }
        return context.getString(R.string.email_admin);
    }

    /**
     * Opens the board screen of whichever analysis package is installed, preferring the paid one.
     * The colour extra depends on the installed version codes, and getVersionCodeOf returns -1 for
     * a missing package, so a missing package counts as older than both limits.
     */
    public static void openBoardActivity(Context context, String fen, boolean boardFlipped, int square2Check) {
        String packageName = "com.dorvinex.analysis";
        if (MainUtil.isPackageAvailable(context, "com.dorvinex.analysis.paid")) {
            packageName = "com.dorvinex.analysis.paid";
        }

        Intent intent = new Intent();
        ComponentName cn =
                new ComponentName(packageName, "com.dorvinex.analysis.ui.BoardActivity");
        intent.setComponent(cn);

        int versionOfPaid = MainUtil.getVersionCodeOf(context, "com.dorvinex.analysis.paid");
        int versionOffree = MainUtil.getVersionCodeOf(context, "com.dorvinex.analysis");
        // With both versions below 19, the value 6 is replaced by 1. After that the 6 test in the
        // next check no longer holds, so 1 is what gets passed.
        if (versionOffree < 19 && versionOfPaid < 19 && square2Check == 6) {
            square2Check = 1;
        }

        // The colour is passed only when the installed versions and the value allow it.
        if (!(versionOffree < 19 && versionOfPaid < 19 && square2Check == 6)) {
            // Values 7 and up are left out when both installed versions are at most 62. For
            // example, versions 60 and -1 with value 8 send no KEY_COLOR.
            if (!(versionOffree <= 62 && versionOfPaid <= 62 && square2Check >= 7)) {
                intent.putExtra("KEY_COLOR", square2Check);
            }
        }

        intent.putExtra("KEY_FEN", fen);
        intent.putExtra("KEY_FLIPPED", boardFlipped);
        context.startActivity(intent);
    }

    public static String getCustomPlayerId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null until initCustomPlayerId has stored an id.
        return prefs.getString("cu_pid", null);
    }

    public static String getDeviceInfo(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        StringBuilder builder = new StringBuilder();
        int versionCode = getVersionCode(context);
        String versionName = getVersionName(context);
        String packageName = context.getPackageName();
        // Keeps only the last 5 characters of the package name, e.g. "app.example.moves" gives
        // "moves". This throws StringIndexOutOfBoundsException when the name is shorter than 5
        // characters.
        builder.append(packageName.substring(packageName.length() - 5)).append("v").append(versionName);
        builder.append("(").append(versionCode).append(")");
        builder.append(' ');
        builder.append("Android " + Build.VERSION.SDK_INT).append(", ");
        builder.append(Build.MANUFACTURER).append(", ").append(Build.MODEL);

        // With no active network, only app and device details are reported.
        if (networkInfo != null) {
            builder.append(", ");
            builder.append("network type: ").append(networkInfo.getType());
            if (!TextUtils.isEmpty(networkInfo.getSubtypeName())) {
                builder.append(", sub: ").append(networkInfo.getSubtypeName());
            }
        }
        return builder.toString();
    }

    public static boolean saveBitmapToGallery(Context context,
                                              Bitmap bitmap, String isoDate) {
        // hh is the 12-hour clock, so 1:05:07 PM on a given day formats as "…_010507".
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy_hhmmss");
        String currentDate = sdf.format(new Date());

        String fileName = "AT_" + currentDate + ".png";
        boolean saved = false;
        try {
            File file = FileUtil.saveBitmapToPictures(bitmap, context, fileName, isoDate);

            // Asking the media scanner to index the file makes it show up in gallery apps. The
            // callback only logs, and the method returns before the scan finishes.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
            saved = true;
        } catch (IOException e) {
            Log.d("MainUtil", "Exception " + e.getMessage());
        }
        // True once FileUtil saved the file without an IOException; scan success does not affect
        // the result.
        return saved;
    }

    // Builds a FEN string from the 64 square codes (piece = code % 10, colour = code / 10).
    public static String toFen(byte[] squares, String turn, byte castles, String enP, int numMove) {
        // Array row 0 is written first, so it becomes the first FEN rank, rank 8. For example, a
        // row with 3 empty squares, one piece, then 4 empty squares gives "3X4", where X is that
        // piece's letter.
        StringBuffer buffer = new StringBuffer();

        for (int rank = 0; rank <= 7; rank++) {
            int npieces = 0;
            for (int file = 0; file <= 7; file++) {
                int sqi = rank * 8 + file;
                int piece = (squares[sqi]) % 10;
                if (piece == 0) {
                    npieces++;
                } else {
                    if (npieces != 0) {
                        buffer.append(npieces);
                        npieces = 0;
                    }
                    // The letter comes from AppConstants.pieceLetters at the piece index. It is
                    // upper case unless the colour digit is 2; for example, code 24 gives the
                    // lower-cased letter at index 4.
                    String piece1 = AppConstants.pieceLetters[piece].trim();
                    if (piece1.length() > 0) {
                        char fen1 = piece1.charAt(0);
                        if (squares[sqi] / 10 == 2) {
                            fen1 = Character.toLowerCase(fen1);
                        }
                        buffer.append(fen1);
                    }
                }
            }
            if (npieces != 0) buffer.append(npieces);
            if (rank != 7) buffer.append('/');
        }

        // Any turn value other than exactly "White" produces black to move.
        if ("White".equals(turn)) {
            buffer.append(' ');
            buffer.append('w');
            buffer.append(' ');
        } else {
            buffer.append(' ');
            buffer.append('b');
            buffer.append(' ');
        }

        // Bits map to castling letters as 8=K, 4=Q, 2=k, 1=q. For example, castles 10 (8|2) gives
        // "Kk", and 0 gives "-".
        if (castles == 0) {
            buffer.append('-');
        } else {
            if (hasBit((byte) 8, castles)) {
                buffer.append('K');
            }
            if (hasBit((byte) 4, castles)) {
                buffer.append('Q');
            }
            if (hasBit((byte) 2, castles)) {
                buffer.append('k');
            }
            if (hasBit((byte) 1, castles)) {
                buffer.append('q');
            }
        }

        buffer.append(' ');
        // enP is written as given, so the caller must supply "-" when there is no en passant
        // square.
        buffer.append(enP);

        // The halfmove clock is always written as 0; numMove fills the fullmove field.
        buffer.append(' ').append('0').append(' ');
        buffer.append(numMove);
        return buffer.toString();
    }

    public static void openUriString(Context context, String uri) {
        // Empty or null strings are ignored, not passed to openUri.
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        MainUtil.openUri(context, Uri.parse(uri));
    }

    public static Uri getApkUri(String pkgName) {
        return Uri.parse(getStoreUrl(pkgName));
    }

    public static boolean containsDigit(String str) {
        // The regex \d matches only ASCII 0-9, unlike isDigit above.
        if (str.matches(".*\\d.*")) {
            return true;
        } else {
            return false;
        }}

    public static boolean isAmazonStore() {
        String storeName1 = new String(MainUtil.storeName);
        // True only when the storeName text occurs within "google". This decides the store URL
        // format in getStoreUrl and getStoreUriWithReferrer.
        return "google".contains(storeName1);
    }

    public static Uri getStoreUriWithReferrer(String packageName, String source, String medium) {
        String referrer = "";
        Uri apkUri;

        if (MainUtil.isAmazonStore()) {
            apkUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName);
        } else {
            // The referrer value is percent-encoded (%3D for '=', %26 for '&') so it stays one
            // parameter. For example, source "app" and medium "menu" give
            // "&referrer=utm_source%3Dapp%26utm_medium%3Dmenu". source and medium are inserted
            // unencoded.
            referrer = "&referrer=" + "utm_source%3D" + source + "%26utm_medium%3D" + medium;
            apkUri = Uri.parse("market://details?id=" + packageName+referrer);
        }
        return apkUri;
    }

    public static String getStoreUrl(String pkgName) {
        if (MainUtil.isAmazonStore()) {
            return "http://www.amazon.com/gp/mas/dl/android?p=" + pkgName;
        }
        return "market://details?id=" + pkgName;
    }

    /**
     * Behaves like isPackageInstalled: a missing package throws NameNotFoundException, which
     * leaves the result false.
     */
    public static boolean isPackageAvailable(Context context, String pkgName) {
        boolean available = false;
        try {
            context.getPackageManager().
                    getPackageInfo(pkgName, 0);
            available = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return available;
    }

    public static NotificationChannel createChannel(Context context, int soundResourceId, int nameResourceId, int descResourceId, String soundId) {
        // Below Android O this returns null without touching resources, so callers must check for
        // null before registering the channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationChannel channel = createNotificationChannel(context, soundResourceId,
                nameResourceId, descResourceId, soundId);
        return channel;
    }

    public static void sendErrorEmail(Context context, String errorGuideEmailSubject,
                                      String note) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // The log is attached only when error.log already exists in the external cache
            // directory.
            String logPath = context.getExternalCacheDir() + File.separator + "error.log";
            File logFile = new File(logPath);
            if (logFile.exists()) {
                Uri uri = Uri.fromFile(logFile);
                intent.setType("vnd.android.cursor.dir/email");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            String supportEmail = getSupportEmail(context);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, errorGuideEmailSubject);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
            String fb_instance = "";
            // The Firebase instance id is added only when AccountUtil reports at least one
            // account; otherwise that body line is blank.
            if (!AccountUtil.getAccountIds(context).isEmpty()) {
                FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                if (instanceId != null) {
                    fb_instance = instanceId.getId();
                }
            }
            // The body starts with two blank lines so the user can type above the device details.
            // The "ci:" and "ui:" lines appear only when a player id or note exists.
            StringBuilder bodyBuilder = new StringBuilder();
            bodyBuilder.append("\n\n").append(getDeviceInfo(context)).append("\n").append(fb_instance);

            String customPlayerId = getCustomPlayerId(context);
            if (customPlayerId != null) {
                bodyBuilder.append("\nci:").append(customPlayerId);
            }
            if (note != null) {
                bodyBuilder.append("\nui: ").append(note);
            }
            intent.putExtra(Intent.EXTRA_TEXT, bodyBuilder.toString());
            // NEW_TASK allows this to be called from a non-Activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Sorry, could not find any app on your device that can compose an email", Toast.LENGTH_LONG).show();

        }
    }

    public static int getVersionCode(Context context) {
        return getVersionCodeOf(context, context.getPackageName());
    }

    /**
     * Returns -1 when the package is not installed, which callers such as openBoardActivity treat
     * as older than any real version.
     */
    public static int getVersionCodeOf(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        int versionCode = -1;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }
        return versionCode;
    }

    /**
     * Returns null for a null context or when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            if (context != null) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }
        return versionName;
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Only String, Integer, Long and Boolean are stored. Any other type, or null, is ignored, yet
     * the editor is still applied with no changes.
     */
    public static void putPreference(Context context, String key, Object value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        if (value instanceof String) {
            edit.putString(key, (String) value);
        } else if (value instanceof  Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof  Long) {
            edit.putLong(key, (Long) value);
        } else if (value instanceof  Boolean) {
            edit.putBoolean(key, (Boolean) value);
        }
        PrefsUtil.apply(edit);
    }

    /**
     * The chooser is built from the text/plain share, so it lists every text handler. Apps that
     * accept the given MIME type are then checked, and only those that don't already handle plain
     * text and are on the isSupportedChessApp list get their own typed intent. These extra intents
     * go in EXTRA_INITIAL_INTENTS, so those apps appear alongside the text targets without being
     * listed twice.
     */
    public static void shareText(Context context, String dialogText, String text,
                                 String type, String facebookKey, Game game) {

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        String subject = PgnNotation.formatHeader(true, true, false, game);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.setType("text/plain");

        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);

        List<String> textShareApps = new ArrayList<>();

        for (ResolveInfo info : resInfo) {
            ActivityInfo activityInfo = info.activityInfo;
            String packageName = activityInfo.packageName;
            textShareApps.add(packageName);
            Log.d("MainUtil", "already added txt: " + packageName);
        }

        List<Intent> targetedShareIntents = new ArrayList<>();

        Intent shareApp = new Intent(Intent.ACTION_SEND);
        shareApp.setType(type);
        List<ResolveInfo> resInfo2 = context.getPackageManager().queryIntentActivities(shareApp, 0);
        for (ResolveInfo info : resInfo2) {
            ActivityInfo activityInfo = info.activityInfo;
            String packageName = activityInfo.packageName;
            // Skipping text handlers stops an app from appearing once from the chooser and again
            // as an extra intent.
            if (textShareApps.contains(packageName)) {
                continue;
            }

            if (isSupportedChessApp(packageName)) {
                // Copies the text share and then restricts it to one package with the requested
                // type, so that app receives the game under its own MIME type.
                Intent targetedShareIntent = new Intent(share);
                targetedShareIntent.setPackage(packageName);
                targetedShareIntent.setType(type);
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
                targetedShareIntents.add(targetedShareIntent);
                Log.d("MainUtil", "adding extra package " + packageName);
            }
        }

        Intent chooserIntent = Intent.createChooser(share, dialogText);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        context.startActivity(chooserIntent);
    }

    /**
     * Compares only coordinate differences and doesn't check board bounds. For example, (1,0) to
     * (2,2) has dx 1 and dy 2, so it returns true.
     */
    public static boolean isKnightMove(int fromX, int fromY, int toX, int toY) {
        return  (Math.abs(fromX - toX) == 1 && Math.abs(fromY - toY) == 2)
                || (Math.abs(fromX - toX) == 2 && Math.abs(fromY - toY) == 1);
    }

    public static boolean isCsepieEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the key has never been written.
        return pref.getBoolean("csepie", false);
    }

    /**
     * Exact match against two fixed package names; any other package, including variants of them,
     * is rejected.
     */
    private static boolean isSupportedChessApp(String pkgName) {
        String[] allowed_apps = new String[] {"chessbase.android.chessdb", "org.petero.droidfish"};
        boolean isSupportedChessApp = false;
        for (String app : allowed_apps) {
            if (app.equals(pkgName)) {
                isSupportedChessApp = true;
                break;
            }
        }
        return isSupportedChessApp;
    }
}
