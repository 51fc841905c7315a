/*
 * Contract for recording a login and syncing the account for a Context.
 */
package com.dorvinex.moves.multiplayer.ui.login;

import android.content.Context;

public interface LoginStore {
    boolean isLoggedIn(Context context);

    void saveLogin(Context context, String userId);

    void syncAccount(Context context);
}
