/*
 * Collects timestamped log lines in memory in one shared instance and posts them to a logging
 * endpoint on a background task, removing them only after a successful post. sendLogs records how
 * many characters it sent, doInBackground posts the url and data through HttpClientUtil, and
 * onPostExecute deletes just that many characters from the front. Lines appended while the post
 * runs therefore stay for the next send. A flag under "ke_en_lo" in default shared preferences
 * records whether logging is enabled; this class sets and reads it but does not check it before
 * buffering or sending.
 */
package com.dorvinex.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.core.HttpClientUtil;
import app.core.MainUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ServerLogger implements AsyncTaskRunner.Callback {

    private static ServerLogger instance;
    /**
     * @param o result of the async task
     */
    @Override
    public void onPostExecute(Object o) {
        Log.d(tag, "on post exe, o " + o);
        // A null or false result leaves the buffer untouched, so the same lines are sent again
        // next time.
        if(o != null) {
            boolean res = (Boolean)o;

            if (res == true) {
                logBuffer.delete(0, sentLength);
                Log.d(tag, "cleared logs");
            }
        }
    }

    /**
     * @param params the url and the log data to post
     * @return whether the logs were sent
     */
    @Override
    public Object doInBackground(Object... params) {
        Log.d(tag, "run in background");

        boolean thisres = true;
        // params must be the url then the data, the order sendLogs passes them; any IOException
        // from the post yields false.
        String url = (String)params[0];
        String data = (String)params[1];
        Log.d(tag, "url " + url + " data " + data);
        try {
            HttpClientUtil.post(url, data);
            thisres = true;
            Log.d(tag, "done sending logs to server " + data);
        } catch (IOException e) {
            Log.d(tag, "error sending logs to server " + e.getMessage());
            thisres = false;
        }
        return thisres;
    }

    private static final char[] endpointChars = {'h', 't', 't', 'p', 's', ':', '/', '/', 'l', 'o', 'g', 's', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 'a', 'p', 'i', '/', 'l', 'o', 'g', 'e', 'r', 'r', 'o', 'r', '?', 'p', 'k', 'g', '=', '%', 's', '&', 'd', 'e', 'v', 'i', 'c', 'e', '=', '%', 's'};
    /**
     * Joined from the characters once at class load; its two %s placeholders are filled by
     * buildUrl.
     */
    public final static String logUrl = new String(endpointChars);

    StringBuilder logBuffer = new StringBuilder();
    /**
     * Buffer length at the moment of the last send; onPostExecute deletes only this prefix.
     */
    private int sentLength;
    private static final String tag = ServerLogger.class.getSimpleName();

    private ServerLogger(){

    }

    public static void enableLogs(Context ctx) {
        setLoggingEnabled(ctx, true);
        Log.d(tag, "logs enabled");
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static ServerLogger getInstance(){
        if(instance == null){
            instance = new ServerLogger();
        }
        return instance;
    }

    /**
     * The package name fills the first placeholder and the URL-encoded device info fills the
     * second.
     */
    public static String buildUrl(Context ctx) {
        String di = MainUtil.getDeviceInfo(ctx);
        String es = URLEncoder.encode( di );
        return String.format(logUrl, ctx.getPackageName() , es);

    }

    public static boolean isLoggingEnabled(Context ctx){
        SharedPreferences pref_dev = PreferenceManager.getDefaultSharedPreferences(ctx);
        return  pref_dev.getBoolean("ke_en_lo", false);
    }

    private static void setLoggingEnabled(Context ctx, boolean enabled){
        SharedPreferences pref_dev = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref_dev.edit();
        editor.putBoolean("ke_en_lo", enabled);
        PrefsUtil.applyEditor(editor);
    }

    public void clearLogs(){
        logBuffer.delete(0, logBuffer.length()); // clear logs
    }

    /**
     * Does nothing for an empty buffer; when a player id is present, it is added as a uid query
     * parameter.
     */
    public void sendLogs(Context ctx){
        if(logBuffer.length() > 0) {
            String url = buildUrl(ctx);
            String uid = MainUtil.getCustomPlayerId(ctx);
            if (!MainUtil.isEmpty(uid)){
                url += "&uid=" + uid;
            }
            sentLength = logBuffer.length();
            AsyncTaskRunner.execute(this, url, logBuffer.toString());
            Log.d(tag, "started async task");
        } else {
            Log.d(tag, "Not sending logs to server, empty");
        }
    }

    /**
     * Prefixes the message with the current date and time before writing it to the log
     */
    public void appendLog(String message){
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String date = df.format(new Date(System.currentTimeMillis()));
        // Each entry has the form "dd/MM/yyyy HH:mm:ss - message|" followed by a newline, so
        // entries stay separable in the posted text.
        logBuffer.append(date).append(" - ").append(message).append('|').append('\n');
    }
}
