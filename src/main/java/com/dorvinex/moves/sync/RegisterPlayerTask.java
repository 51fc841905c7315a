/*
 * Creates an anonymous player on the server from the current push token, a device label, and any
 * display name already saved in default preferences, then hands the player to the callback. The
 * callback must also be a Context, because it is cast to one for both the preferences and the API
 * call.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dorvinex.cyraria.model.MyBean;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.api.MovesApi;
import com.dorvinex.moves.api.PlayerCallback;

import java.io.IOException;

public class RegisterPlayerTask extends AsyncTask<Object, Object, Player> {

    PlayerCallback listener;

    public RegisterPlayerTask(PlayerCallback playerCallback) {
        listener = playerCallback;
    }

    @Override
    protected Player doInBackground(Object... params) {
        String notificationToken = FirebaseInstanceId.getInstance().getToken();
        String deviceName = Build.DEVICE + "-" + Build.MODEL;

        try {
            Context ctx = (Context) listener;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // This is null when no name has been saved.
            String displayName = prefs.getString("displayName", null);
            MyBean b = MovesApi.createAnonymousPlayer(notificationToken, deviceName, displayName, ctx);
            // Any status other than 200, or an IOException, ends with null being passed to
            // onPlayer.
            if (b.getStatus() == 200) {
                return b.getPlayer();
            }
        } catch (IOException ioe) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Player o) {
        listener.onPlayer(o);
    }
}
