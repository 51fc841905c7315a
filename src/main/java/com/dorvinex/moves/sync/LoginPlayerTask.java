/*
 * Sends a new display name for the anonymous player identified by email. When the server accepts
 * it, the returned player is stored locally. Nothing is reported to a caller, so the effect is
 * visible only through the saved preferences.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dorvinex.cyraria.model.MyBean;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.api.MovesApi;
import com.dorvinex.moves.prefs.MoveUtils;

import java.io.IOException;

public class LoginPlayerTask extends AsyncTask<Object, Object, Player> {
    Context context;
    String email;
    String displayName;

    public LoginPlayerTask(String email, String displayName, Context context) {
        this.email = email;
        this.displayName = displayName;
        this.context = context;
    }

    @Override
    protected Player doInBackground(Object... params) {
        Player player = null;

        try {
            MyBean b = MovesApi.updateAnonymousDisplayName(email, displayName, context);
            // Only status 200 yields a player. Any other status leaves player null, so
            // onPostExecute skips the save.
            if (b.getStatus() == 200) {
                player = b.getPlayer();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return player;
    }

    @Override
    protected void onPostExecute(Player p) {
        if (p != null) {
            MoveUtils.savePlayer(context, p, "a_player");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // This flag is written only together with the saved player. apply commits it
            // asynchronously.
            prefs.edit().putBoolean("f_t_p_d", true).apply();
        }

    }
}
