/*
 * Decides, for each URL the WebView is about to load, whether to consume it.
 */
package com.dorvinex.moves.multiplayer.ui.login;

import android.content.Context;

public interface UrlHandler {
    boolean handleUrl(String url, Context context);
}
