/*
 * Keeps the login state in the default shared preferences and pushes the stored user id to the
 * account profile. saveLogin sets a logged-in flag and stores the user id. syncAccount later reads
 * that id back, attaches it to the locally loaded Player and sends the profile. It sets a separate
 * synced flag only when those calls finish without an IOException.
 */
package com.dorvinex.moves.multiplayer.ui.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvinex.cyraria.model.Player;
import com.dorvinex.common.util.PrefsUtil;
import com.dorvinex.moves.api.MovesApi;
import com.dorvinex.moves.prefs.MoveUtils;

import java.io.IOException;

public class LoginPrefs implements LoginStore {
    @Override
    public boolean isLoggedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keailodo", false);
    }

    @Override
    public void saveLogin(Context context, String userId) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("keailodo", true);
        edit.putString("keaiusid", userId);
        PrefsUtil.apply(edit);
    }

    @Override
    public void syncAccount(Context context) {
        try {
            String userId = getUserId(context);
            Player p = MoveUtils.loadPlayer(context, null);
            // Does nothing when no user id is saved or no player loads. An IOException from these
            // calls skips markSynced, so the synced flag stays unset and a later call can try
            // again.
            if (userId != null && p != null) {
                p.setAicfbUserId(userId);
                MovesApi.syncProfile(p, context);
                markSynced(context);
            }
        } catch (IOException unused) {
        }
    }

    private void markSynced(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("keailosy", true);
        PrefsUtil.apply(edit);
    }

    String getUserId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("keaiusid", null);
    }

    public boolean isSynced(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keailosy", false);
    }
}
