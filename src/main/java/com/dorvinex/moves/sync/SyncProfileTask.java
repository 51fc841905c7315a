/*
 * Updates the locally stored player with a new email, display name and photo URL, then sends that
 * player to the server. The server's reply goes to a callback that must also be a Context.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinex.cyraria.model.MyBean;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.api.MovesApi;
import com.dorvinex.moves.api.MyBeanCallback;
import com.dorvinex.moves.prefs.MoveUtils;

import java.io.IOException;

public class SyncProfileTask extends AsyncTask<Void, Void, MyBean> {
    MyBeanCallback listener;
    String email, displayName, photoUrl;

    public SyncProfileTask(String email, String displayName, String photoUrl, MyBeanCallback cb) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.listener = cb;
    }

    @Override
    protected MyBean doInBackground(Void... params) {
        // The player is read from the "a_player" entry, which is the same key that LoginPlayerTask
        // writes.
        Player player = MoveUtils.loadPlayer((Context) listener, "a_player");
        if (email == null) {
            // This is the same placeholder CreatePlayerTask uses, so a null email is never sent.
            email = "noemail";
        }

        player.setEmail(email);
        player.setDisplayName(displayName);
        player.setPhotoUrl(photoUrl);

        MyBean b = null;

        try {
            b = MovesApi.syncProfile(player, (Context) listener);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is null after an IOException, so onMyBean must accept null.
        return b;
    }

    @Override
    protected void onPostExecute(MyBean myBean) {
        listener.onMyBean(myBean);
    }
}
