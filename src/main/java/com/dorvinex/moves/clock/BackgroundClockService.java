/*
 * Runs a bound, foreground Android service that counts down one duration for a client and reports
 * on its progress. Binding starts a CountDownTimer from the intent's "duration" extra and returns
 * a LocalBinder. Through the binder the client reaches the service and registers a
 * TimeExpiredCallback, which gets the remaining time about every five seconds and an expiry call
 * at the end. After that call the service stops itself. Unbinding cancels the countdown, and while
 * the service runs, a silent notification that opens MainActivity keeps it in the foreground.
 */
package com.dorvinex.moves.clock;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dorvinex.moves.R;
import com.dorvinex.moves.ui.MainActivity;

import app.model.clock.callback.TimeExpiredCallback;

public class BackgroundClockService extends Service {

    public static boolean isRunning ;
    CountDownTimer countDownTimer = null;
    private final IBinder binder = new LocalBinder();
    /**
     * May stay null; each timer callback checks it first, so updates that come before setListener
     * are dropped.
     */
    private TimeExpiredCallback listener;

    /**
     * The id doubles as the channel's user-visible name and description.
     */
    private void createNotificationChannel(String channelId) {

        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);
        channel.setDescription(channelId);

        // A null sound keeps this channel silent, so the ongoing notification does not chime when
        // posted.
        channel.setSound(null, null);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    public void setListener(TimeExpiredCallback listener) {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // A missing extra gives 0, and a countdown of 0 ms goes straight to onFinish, which stops
        // the service.
        long timerValue = intent.getLongExtra("duration", 0);
        // A 5000 ms interval means a 60000 ms duration reports about 55000, 50000 and so on; the
        // second argument to onTimeUpdate is always 0.
        countDownTimer = new CountDownTimer(timerValue, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (listener != null) {
                    listener.onTimeUpdate(millisUntilFinished, 0);
                }
            }

            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onTimeExpired(true);
                }

                // Runs after the listener has been told, so the client hears of expiry before the
                // service is stopped.
                stopSelf();
            }
        }.start();

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; tapping the
        // notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.app_name);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        // Notification channels exist only from API 26 (O); older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(channelId);
            mBuilder.setChannelId(channelId);
        }

        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle(getString(R.string.title_game_progress));
        mBuilder.setContentText(getString(R.string.time_running));
        mBuilder.setContentIntent(pendingIntent);

        // 98 is the notification id; a later notification posted with the same id replaces this
        // one.
        startForeground(98, mBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
          // START_STICKY asks the system to recreate the service if it is killed while started.
          return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops further ticks and the onFinish call once the client is gone.
        countDownTimer.cancel();
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public BackgroundClockService getService() {
            // Return this service so clients can call its public methods
            return BackgroundClockService.this;
        }
    }
}
