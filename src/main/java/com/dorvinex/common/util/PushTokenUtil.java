/*
 * Fetches the Firebase instance ID token asynchronously and keeps a boolean in the default shared
 * preferences under "re_se_to_se" recording whether that token was sent to the server.
 */
package com.dorvinex.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class PushTokenUtil {

    public interface TokenListener{
        void onTokenReceived(String token);
    }

    /**
     * The listener is called only on success, on the main thread. A failed fetch calls nothing,
     * and a null listener is allowed.
     */
    public static void fetchRegistrationToken(final TokenListener listener) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        Log.d(tag, "regtoken " + newToken);
                        if(listener != null) {
                            listener.onTokenReceived(newToken);
                        }
                    }
                });
    }

    private static final String tag = "n";

    public static boolean isTokenSent(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean tokensent = pref.getBoolean("re_se_to_se", false);
        Log.d(tag, "token sent to server? " + tokensent);
        return tokensent;
    }

    /**
     * apply updates the in-memory value at once and writes to disk in the background, so
     * isTokenSent returns true right after this call.
     */
    public static void markTokenSent(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("re_se_to_se", true);
        // Apply the edits!
        editor.apply();
        Log.d(tag, "saved token sent to server flag");
    }
}
