/*
 * Builds and tears down the environment the online tests share. start gives the installed package
 * a signature and a held push token, starts a CyraRiaStubServer on a free port and points MovesApi
 * at it through a system property, then empties the database and signs out. stop waits for queued
 * background saves, then undoes the same steps. Between the two, player and signedIn register
 * players on the server and the device, and the static helpers read the database, lay out lists
 * and pump the main looper while real background threads finish. Every start needs a matching
 * stop, or the server and the property carry over into the next test.
 */
package com.dorvinex.moves.multiplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.api.MovesApi;
import com.dorvinex.moves.prefs.MoveUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.cyraria.CyraRiaStubServer;

/**
 * Shared set-up of the online tests: a Cyraria stand-in on 127.0.0.1 (the client pointed at it),
 * an empty Firebase stand-in and nobody signed in.
 */
public final class OnlineFixture {

    /**
     * Exposed so tests can seed players and inspect what the app sent, for example through
     * getPlayer.
     */
    public final CyraRiaStubServer server;

    private OnlineFixture(CyraRiaStubServer server) {
        this.server = server;
    }

    public static OnlineFixture start() throws IOException {
        // The host's part: an installed app is signed (the backend calls derive their key from it).
        Context appContext = RuntimeEnvironment.getApplication();
        // Assigned on the shadow's mutable package info, so later getPackageInfo calls on this
        // package see a signature.
        shadowOf(appContext.getPackageManager()).getInternalMutablePackageInfo(appContext.getPackageName()).signatures =
                new Signature[]{new Signature("30820100")};
        // Runs before anything in the app can ask for a token.
        holdPushToken(appContext);
        // Port 0 lets the system choose a free port; getRootUrl then reports the one actually
        // bound.
        CyraRiaStubServer server = CyraRiaStubServer.start(0);
        // Set before any MovesApi call reads it, so every request from the app goes to this
        // server.
        System.setProperty(MovesApi.ROOT_URL_PROPERTY, server.getRootUrl());
        FirebaseDatabase.clearAll();
        FirebaseAuth.getInstance().signOut();
        return new OnlineFixture(server);
    }

    /** Push registration token the device holds (see holdPushToken). */
    public static final String PUSH_TOKEN = "push-token-1";

    /**
     * The host's part on a device: it already holds a fresh push token for the app's sender id, so
     * FirebaseInstanceId.getToken() answers it without contacting Google's servers.
     */
    private static void holdPushToken(Context context) {
        try {
            // The stored entry pairs the token with the installed versionCode and the current
            // time; the preference key is built from the sender id in resources.
            long versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            JSONObject token = new JSONObject();
            token.put("token", PUSH_TOKEN);
            token.put("appVersion", String.valueOf(versionCode));
            token.put("timestamp", System.currentTimeMillis());
            context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                    .putString("|T|" + context.getString(R.string.gcm_defaultSenderId) + "|*", token.toString()).commit();
        } catch (Exception e) {
            // Any failure, such as a missing package or a JSON error, aborts start instead of
            // leaving a half-prepared fixture.
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        // The game states the app queued (one after another) reach the stand-in before it stops: a
        // save that fails retries for a minute and holds up the queue of the next test.
        CountDownLatch saved = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so countDown runs only
        // after every save queued before it. If 10 s pass first, await simply returns and stop
        // carries on.
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        try {
            saved.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The server is stopped only after the queue has drained, so pending saves still find it.
        server.stop();
        System.clearProperty(MovesApi.ROOT_URL_PROPERTY);
        FirebaseDatabase.clearAll();
        FirebaseAuth.getInstance().signOut();
    }

    /** A player known to the backend. */
    public Player player(String playerId, String displayName) {
        JsonObject json = new JsonObject();
        json.addProperty("playerId", playerId);
        json.addProperty("displayName", displayName);
        json.addProperty("userName", displayName.toLowerCase());
        // The server and the device Player get the same id, display name and lower-cased user
        // name; for example "Alice" gets userName "alice".
        server.putPlayer(json);
        Player player = new Player();
        player.setPlayerId(playerId);
        player.setDisplayName(displayName);
        player.setUserName(displayName.toLowerCase());
        return player;
    }

    /** A player known to the backend and stored on the device as the signed-in player ("p"). */
    public Player signedIn(Context context, String playerId, String displayName) {
        Player player = player(playerId, displayName);
        // Saving under the key "p" is what marks this player as the signed-in one on the device.
        MoveUtils.savePlayer(context, player, "p");
        return player;
    }

    /** The value at this path of the default database (maps, lists and plain values), or null. */
    public static Object value(String path) {
        return value(FirebaseDatabase.getInstance().getReference().child(path));
    }

    public static Object value(DatabaseReference ref) {
        // The read's callback arrives on the main looper and is delivered by waitUntil's idling.
        // onCancelled also ends the wait but leaves the value null, so a cancelled read looks the
        // same as an empty node.
        final Object[] value = new Object[1];
        final boolean[] done = new boolean[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
        return value[0];
    }

    /** The row view at this adapter position, after laying the list out. */
    public static View row(RecyclerView list, int position) {
        // A RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at a fixed 1080 by 1920 first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // findViewHolderForAdapterPosition returns null for a position that was not laid out, for
        // example one beyond the screen, and this line then throws NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the main looper until the condition holds (AsyncTasks finish on real threads). */
    public static void waitUntil(BooleanSupplier condition) {
        // Uses a 10 s wall-clock deadline. Each round idles the main looper before checking, so
        // the condition sees work posted by background threads; the 10 ms sleep gives those
        // threads time to run.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt ends the wait early without failing; the interrupt flag is restored
                // for the caller.
                return;
            }
        }
        fail("condition not met in time");
    }
}
