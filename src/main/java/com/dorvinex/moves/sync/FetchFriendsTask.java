/*
 * Loads a friend list for a callback that must be a Fragment. When a player id is given it runs a
 * search by that id, and otherwise it fetches the favourites looked up by email. The returned
 * collection is unwrapped to its item list before being handed back on the UI thread.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.dorvinex.cyraria.model.Friend;
import com.dorvinex.cyraria.model.FriendCollection;
import com.dorvinex.moves.api.FriendListCallback;
import com.dorvinex.moves.api.MovesApi;

import java.io.IOException;
import java.util.List;

public class FetchFriendsTask extends AsyncTask<Void, Void, List<Friend>> {
    String playerId, email;
    FriendListCallback listener;

    public FetchFriendsTask(FriendListCallback cb, String aPlayerId, String email) {
        listener = cb;
        playerId = aPlayerId;
        this.email = email;
    }

    @Override
    protected List<Friend> doInBackground(Void... params) {
        FriendCollection friends = null;
        try {
            Context ctx = ((Fragment) listener).getContext();
            // getContext returns null once the fragment is detached. In that case no request is
            // made and the callback gets null.
            if (ctx != null) {
                // A non-null playerId takes precedence, so email is used only when playerId is
                // null.
                if (playerId != null) {
                    friends = MovesApi.searchFriends(playerId, ctx);
                } else {
                    friends = MovesApi.fetchFavourites(email, ctx);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        List<Friend> items = null;

        if (friends != null) {
            items = friends.getItems();
        }

        // This is null after an IOException, when the fragment was detached, or when the API
        // returned no collection.
        return items;
    }

    @Override
    protected void onPostExecute(List<Friend> list) {
        listener.onFriendsLoaded(list);
    }
}
