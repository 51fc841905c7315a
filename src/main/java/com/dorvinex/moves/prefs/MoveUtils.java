/*
 * Static helpers shared across the app: Firebase analytics logging, opening links in a Custom Tab,
 * saving and loading the signed-in player, and mapping model objects into the app's local POJOs.
 * The player is stored as encrypted Gson JSON in the default SharedPreferences. savePlayer and
 * loadPlayer build the same PasswordCipher from KeyHolder.keyChars, so each can read what the
 * other wrote. isOwnChallenge, isOwnLocalChallenge, getOpponent and toLocalOpponent all call
 * loadPlayer with a null key, so they depend on a player having first been saved under "p" or
 * "a_player". The class keeps no mutable state of its own, apart from the public char arrays at
 * the end.
 */
package com.dorvinex.moves.prefs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.common.util.PasswordCipher;
import com.dorvinex.moves.MyApplication;
import com.dorvinex.moves.R;
import com.dorvinex.moves.api.KeyHolder;
import com.dorvinex.moves.pojo.LocalChallenge;
import com.dorvinex.moves.pojo.LocalGameClock;
import com.dorvinex.moves.pojo.LocalPlayer;
import com.dorvinex.moves.shared.CustomTabsHelper;

import java.util.Locale;

public class MoveUtils {

    public MoveUtils() {
    }

    /**
     * The inverse of intToBoolean only for 0 and 1: true becomes 1 and false becomes 0.
     */
    public static int booleanToInt(boolean bool) {
        return bool ? 1 : 0;
    }

    public static void initPlaceholder(MyApplication app, int placeholder, String placeholderId) {
    }

    /**
     * Copies only the non-null fields, so any null getter leaves that LocalGameClock field at its
     * default. gameClock itself must not be null.
     */
    public static LocalGameClock toLocalGameClock(GameClock gameClock) {
        LocalGameClock localGameClock = new LocalGameClock();

        if(gameClock.getGameStartTimestamp() != null) {
            localGameClock.gameStartTimestamp = gameClock.getGameStartTimestamp();
        }

        if(gameClock.getClockType() != null) {
            localGameClock.clockType = gameClock.getClockType();
        }

        if(gameClock.getClockReady() != null) {
            localGameClock.clockReady = gameClock.getClockReady();
        }

        if(gameClock.getTime() != null) {
            localGameClock.time = gameClock.getTime();
        }
        return localGameClock;
    }

    /**
     * Only exactly 1 maps to true; 0, 2 and -1 all give false.
     */
    public static boolean intToBoolean(int booleanInt) {
        boolean val = false;
        if(booleanInt == 1) {
            val = true;
        }
        return  val;
    }
    /**
     * paramValues must be at least as long as paramKeysNames, because it is indexed by the key
     * loop. Null values are skipped, and only String, Boolean and Integer values reach the Bundle;
     * a Long or Double is silently dropped. A null key array still logs the event, with an empty
     * Bundle.
     */
    public static void logEventWithParams(Context context, String eventName, String paramKeysNames[], Object paramValues[] ) {
        Bundle params = new Bundle();
        if(paramKeysNames != null) {
            for (int i = 0; i < paramKeysNames.length; i++) {
                Object value = paramValues[i];
                if (value == null) continue;
                String keyName = paramKeysNames[i];

                if (value instanceof String) {
                    params.putString(keyName, (String) value);
                } else if (value instanceof Boolean) {
                    params.putBoolean(keyName, (Boolean) value);
                } else if (value instanceof Integer) {
                    params.putInt(keyName, (Integer) value);
                }
            }
        }
        logFirebaseEvent(context, eventName, params);

    }
    /**
     * Looks up the FirebaseAnalytics singleton on every call instead of caching it.
     */
    public static void logFirebaseEvent(Context context, String eventName, Bundle params) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(eventName, params);
    }
    /**
     * Builds a white-toolbar Custom Tab with the app's own slide-in animations on open and the
     * platform slide animations on exit.
     */
    public static void openCustomTab(FragmentActivity activity, String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

// set toolbar color
        builder.setToolbarColor(activity.getResources().getColor(R.color.white));

// set start and exit animations
        builder.setStartAnimations(activity, R.anim.right_slide_in, R.anim.left_side_out);
        builder.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        try {
            // The callback is handed to CustomTabsHelper so it can open the URI with a plain
            // ACTION_VIEW intent instead. Both this fallback and the outer call catch
            // ActivityNotFoundException and show the error toast rather than crash.
            CustomTabsHelper.openCustomTab(activity, builder.build(), Uri.parse(url), new CustomTabsHelper.OpenUriCallback() {
                @Override
                public void openUri(Activity activity, Uri uri) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity.getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
                    }

                }
            });
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
        }


    }
    /**
     * Uses action as the Firebase event name with a single string parameter. A null param leaves
     * the Bundle empty because logEventWithParams skips null values.
     */
    public static void logEventWithParam(String category, String action, String paramName, MyApplication application, String param) {
        logEventWithParams(application.getApplicationContext(), action, new String[] {paramName}, new String[]{param});
    }


    /**
     * Reports the current screen name and class to Firebase for the given activity.
     */
    public static void trackScreen(Activity activity, String screenName, String className) {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.setCurrentScreen(activity, screenName, className);
    }

    public static void logMessage(String message) {

        app.core.MainUtil.printLine(message);
    }

    /**
     * With a null key, reads the ciphertext stored under "p", falling back to "a_player".
     * Otherwise it reads the given key. It returns null when nothing is stored, so callers must
     * handle a missing player.
     */
    public static Player loadPlayer(Context context, String key) {
        String key2 = key;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String actualKey = null;
        if(key2 == null) {
            if(prefs.getString("p", null)!= null) {
                actualKey = prefs.getString("p", null);
            } else if(prefs.getString("a_player", null) != null) {
                actualKey = prefs.getString("a_player", null);
            } else {
                return null;
            }
        } else {
            actualKey = prefs.getString(key2, null);
            if(actualKey == null)  {
                return null;
            }
        }

        // the stored player JSON is encrypted
        PasswordCipher passwordCipher = new PasswordCipher(new String(KeyHolder.keyChars));
        String json = passwordCipher.decrypt(actualKey);

        // Only a decrypted string that contains "playerId" is treated as a serialized Player; any
        // other text yields null instead of a parse.
        if(json.contains("playerId")) {
            return gson.fromJson(json, Player.class);
        } else {
            return null;
        }
    }

    /**
     * Serializes with Gson, encrypts with the same cipher key loadPlayer uses, and stores the
     * result under key. apply() makes the value visible in memory at once and writes it to disk
     * asynchronously. To be found by loadPlayer(context, null), key must be "p" or "a_player".
     */
    public static void savePlayer(Context context, Player player, String key) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String json = gson.toJson(player);
        PasswordCipher passwordCipher = new PasswordCipher(new String(KeyHolder.keyChars));
        json = passwordCipher.encrypt(json);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(key, json).apply();
    }

    /**
     * Changes only the Resources of the given context. On API 18 and above (SDK_INT > 17) it uses
     * setLocale; older versions assign the locale field directly. The change takes effect through
     * updateConfiguration.
     */
    public static void setLocale(String lang, Context context) {
        Locale myLocale = new Locale(lang);
        final Resources resources = context.getResources();

        final DisplayMetrics dm = resources.getDisplayMetrics();
        final Configuration configuration = resources.getConfiguration();
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(myLocale);
        } else {
            configuration.locale = myLocale;
        }
        resources.updateConfiguration(configuration, dm);

    }

    /**
     * The tint applies to the wrapper returned by DrawableCompat.wrap, so callers must use the
     * returned drawable, not the one they passed in.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        final Drawable wrapDrawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapDrawable, color);
        return wrapDrawable;
    }
    public static String deriveKey(Context context, char[] key) {

        int hash = getSignatureHash(context);

        PasswordCipher passwordCipher = new PasswordCipher(String.valueOf(hash));
        // the signature-keyed result is not used; a fixed key is returned
        passwordCipher.encrypt(new String(key));
        return "df78ya7T@*&T(&ETY@NBIudyas87d6a7s9dysagjhY";

    }
    /**
     * Needs a stored player and a non-null P1. It returns true only when P1's id equals the stored
     * player's id.
     */
    public static boolean isOwnChallenge(Challenge challenge, Context context) {
        Player player = loadPlayer(context, null);
        if(challenge.getP1().getPlayerId().equals(player.getPlayerId())) {
            return true;
        }

        return false;
    }
    /**
     * The same check as isOwnChallenge, but for LocalChallenge, whose fields are read directly
     * instead of through getters.
     */
    public static boolean isOwnLocalChallenge(LocalChallenge challenge, Context context) {
        Player player = loadPlayer(context, null);
        if(challenge.p1.playerId.equals(player.getPlayerId())) {
            return true;
        }

        return false;
    }

    /**
     * Returns the hashCode of the first signing certificate. It returns -1 when the package lookup
     * fails or no signatures are present.
     */
    public static int getSignatureHash(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures.length > 0) {
                return signatures[0].hashCode();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * The referrer keeps its separators percent-encoded (%3D for '=' and %26 for '&') so it stays
     * a single query value. The inserted arguments are concatenated without escaping.
     */
    public static Uri buildMarketUri(String app_package_name, String utm_campaign, String utm_source) {
        String referrer = "&referrer=utm_source%3D" + utm_campaign + "%26utm_medium%3D" + utm_source;

       return Uri.parse("market://details?id=" + app_package_name + referrer);

    }
    /**
     * Starts from p1 and switches to p2 only when p1 is the stored player. If neither id matches,
     * p1 is returned.
     */
    public static LocalPlayer getOpponent(LocalChallenge challenge, Context context) {
        Player player = MoveUtils.loadPlayer(context, null);
        LocalPlayer opponent = challenge.p1;
        if(opponent.playerId.equals(player.getPlayerId())) {
            opponent = challenge.p2;
        }
        return opponent;
    }

    /**
     * Returns null unless both players are present. Otherwise it picks the player who is not the
     * stored one, as getOpponent does, and copies only the id and display name into a new
     * LocalPlayer.
     */
    public static LocalPlayer toLocalOpponent(Challenge challenge, AppCompatActivity activity) {
        LocalPlayer localOpponent = null;
        if(challenge.getP2() != null && challenge.getP1() != null) {
            Player player = MoveUtils.loadPlayer(activity, null);
            Player opponent = challenge.getP1();
            if(opponent.getPlayerId().equals(player.getPlayerId())) {
                opponent = challenge.getP2();
            }
            localOpponent = new LocalPlayer();
            localOpponent.playerId = opponent.getPlayerId();
            localOpponent.displayName = opponent.getDisplayName();
        }

        return localOpponent;
    }

    /**
     * These constants are public final arrays, so the references cannot change but any caller can
     * still overwrite their elements.
     */
    public static final char[] engineNameChars = {'s', 't', 'o', 'c', 'k', 'f', 'i', 's', 'h', '1', '1', 'p'};
    public static final char[] licenseKeyChars = { 'Y', 'O', 'U', 'R', '_', 'L', 'I', 'C', 'E', 'N', 'S', 'E', '_', 'K', 'E', 'Y' };

    public static final char[] subscriptionProductChars = {'c', 'o', 'm', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '.', 'm', 'o', 'v', 'e', 's', '.', 'g', 'o', 'p', 'r', 'o', '.', 's', 'u', 'b', '.', 'y', 'e', 'a', 'r'};
}
