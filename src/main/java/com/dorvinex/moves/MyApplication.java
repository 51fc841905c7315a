/*
 * Sets up process-wide state when the app starts: onCreate initializes Firebase, applies a saved
 * language choice, then registers notification channels. getTracker hands out analytics trackers
 * on demand, caching one Tracker per TrackerId for the life of the process. The cache map is only
 * touched inside the synchronized getTracker.
 */
package com.dorvinex.moves;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.dorvinex.moves.prefs.MoveUtils;

import app.core.MainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyApplication extends MultiDexApplication {

    /**
     * Keys for the tracker cache; APP_TRACKER is the only key, so at most one Tracker is built.
     */
    public enum TrackerId {
        APP_TRACKER,
    }
    /**
     * Read and written only inside the synchronized getTracker, which is why a plain HashMap is
     * enough.
     */
    HashMap<TrackerId, Tracker> trackers=new HashMap<>();


    /**
     * Channels exist only on API 26 (O) and later, so older devices skip this step entirely;
     * registering the same channel ids again on a later start does not create duplicates.
     */
    private void createNotificationChannels() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){

            Context context=this.getApplicationContext();
            if(null!=context) {

                List<NotificationChannel> channels=new ArrayList<>();
                //Piece Capture
                NotificationChannel capture=MainUtil.createChannel(context,0,R.string.notif_piece_capture,R.string.notif_piece_capture,"com.dorvinex.moves.piececapture");
                //Game over
                NotificationChannel gameover=MainUtil.createChannel(context,0,R.string.notif_game_over,R.string.notif_game_over,"com.dorvinex.moves.gameover");

                // Only this channel is given a raw sound resource; the other three pass 0.
                NotificationChannel piecemove=MainUtil.createChannel(context,R.raw.piece_move,R.string.notif_piece_move,R.string.notif_piece_move,"com.dorvinex.moves.piecemove");

                //Generic
                NotificationChannel generic=MainUtil.createChannel(context,0,R.string.notif_general_msg,R.string.notif_general_msg,"com.dorvinex.moves.generic");

                channels.add(capture);
                channels.add(gameover);
                channels.add(piecemove);
                channels.add(generic);

                //Create the channels
                NotificationManager notificationManager=getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannels(channels);
            }
        }

    }

    /**
     * Builds a tracker the first time an id is asked for, from the R.xml.analytics_tracker config,
     * with dry run off so hits are sent and advertising-id collection on; later calls return the
     * cached instance. Synchronized so two threads asking at once cannot each create one.
     */
    public synchronized Tracker getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker = analytics.newTracker(R.xml.analytics_tracker);
            analytics.setDryRun(false);
            tracker.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, tracker);
        }
        return trackers.get(trackerId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase from the app's google_services values and the components the manifest lists.
        FirebaseApp.initializeApp(this);
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(MyApplication.this);
        // With nothing stored under lang_locale, getString returns the null default and setLocale
        // is skipped, leaving the device language.
        String val=prefs.getString("lang_locale",null);
        if(null!=val){
            MoveUtils.setLocale(val,this);
        }
        createNotificationChannels();
    }
}
