/*
 * Pushes locally changed game records to a sync server over HTTPS and then clears their dirty
 * mark. syncDirtyGames loads dirty rows from GameStore and hands them to syncGames. syncGames
 * posts the whole list, builds an id IN clause from the entries and marks those rows clean. Rows
 * are marked only after sendPostBody returns without an exception, so a failed request leaves them
 * dirty for a later run.
 */
package com.dorvinex.moves.sync2;

import android.content.Context;

import com.dorvinex.moves.store.GameStore;

import app.core.MainUtil;
import app.model.proto.GameEntry;
import app.model.proto.GameList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends locally changed game records to the sync server and marks them clean once the server has
 * accepted the request.
 */
public class GameSync {

    /**
     * Each entry's id value must be a String of decimal digits: a non-String throws
     * ClassCastException and a non-number throws NumberFormatException. Parsing and reprinting
     * normalises the value, so "007" becomes "7".
     */
    public List<String> collectGameIds(GameList games) {
        List<String> ids = new ArrayList<String>();
        for(GameEntry game : games.getRecords()) {
            Long gameId = new Long(Long.parseLong((String) game.getValues().get("id")));
            ids.add(String.valueOf(gameId));
        }
        return ids;
    }

    /**
     * pkg is form-encoded as UTF-8 and appended after path and a question mark, giving a query
     * such as pkg=com.example.
     */
    public String buildUrl(String path, String pkg, String dateFrom, String dateTo) {

        BasicNameValuePair pkgName = new BasicNameValuePair("pkg", pkg);
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(pkgName);

        String url =
                "https://app1.sync-server.example:8443/" + path + "?" +
                        URLEncodedUtils.format(nameValuePairs, "utf-8");
        return url;

    }

    /**
     * The ids go into the clause unquoted. Because collectGameIds has parsed each one as a long,
     * each is a plain number.
     */
    public String buildIdClause(List<String> listIds) {
        return "id IN (" + MainUtil.joinWithCommas(listIds) + ")";
    }

    public void syncDirtyGames(Context context) {
        GameStore store = new GameStore();
        GameList games = store.loadGames(context, "dirty = 1", "20");
        syncGames(context, store, games);
    }

    public void syncGames(Context context, GameStore store, GameList games) {
        // A null or empty list returns before any network call.
        if(games == null || games.getCount() <= 0) {
            return;
        }
        String pkg = context.getPackageName();
        String url = buildUrl("datasync/games", pkg, null, null);
        try {
            sendPostBody(url, games);
            List<String> ids = collectGameIds(games);
            String idClause = buildIdClause(ids);
            // Reached only after sendPostBody returns normally, that is, after a 2xx answer.
            store.markClean(context, idClause);
        } catch(IOException e) {

        }
    }

    static void sendPostBody(String url, GameList postBody)
            throws IOException {

        URL requestUrl = new URL(url);
        HttpURLConnection httpConnection = (HttpURLConnection) requestUrl.openConnection();
        httpConnection.setRequestMethod("POST"); //this is a POST request
        httpConnection.setDoOutput(true); //this sends an entity
        // Content-Length is taken from toByteArray, the same bytes that writeTo sends next, so
        // both must describe one serialisation.
        httpConnection.setRequestProperty("Content-Length",
                String.valueOf(postBody.toByteArray().length));
        httpConnection.setRequestProperty("Content-Type",
                "text/plain");

        OutputStream out = httpConnection.getOutputStream();
        postBody.writeTo(out);

        // getResponseCode completes the request and waits for the answer, and the stream is closed
        // only after that.
        int status = httpConnection.getResponseCode(); //request is sent to the server

        out.close();
        httpConnection.disconnect();
        // Any status outside 200 to 299 becomes an IOException. For example, 204 passes while 302
        // or 500 throws, which stops syncGames before it marks any rows clean.
        if(status < 200 || status >= 300) {
            throw new IOException("Sync server answered " + status);
        }
    }
}
