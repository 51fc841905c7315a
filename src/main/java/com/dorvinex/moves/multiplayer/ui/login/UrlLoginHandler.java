/*
 * Turns the login page's success redirect into a stored login. It pulls the user id from the URL,
 * saves it, starts the background account sync and has the view report success and close.
 */
package com.dorvinex.moves.multiplayer.ui.login;

import android.content.Context;

import com.dorvinex.moves.R;

public class UrlLoginHandler implements UrlHandler {
    protected final LoginView view;

    public UrlLoginHandler(LoginView loginView) {
        this.view = loginView;
    }

    @Override
    public boolean handleUrl(String url, Context context) {
        if (url == null || !url.contains("/loginsuccess?")) {
            return false;
        }
        String extractUserId = extractUserId(url);
        if (extractUserId != null) {
            new LoginPrefs().saveLogin(context, extractUserId);
            // Must follow saveLogin, because the sync reads the user id back from preferences.
            SyncTask.start(context.getApplicationContext());
            this.view.showMessage(R.string.msg_login_success);
            this.view.close();
            return true;
        }
        this.view.showMessage(R.string.msg_network_error);
        return false;
    }

    // Returns everything after "userid=" in the URL.
    static String extractUserId(String url) {
        int indexOf = url.indexOf("userid=");
        // The check is > 0, so a URL that starts with the key yields null;
        // '/loginsuccess?userid=42' gives '42'.
        if (indexOf > 0) {
            return url.substring(indexOf + 7);
        }
        return null;
    }
}
