/*
 * Lets the URL handler report a result message and close the login screen.
 */
package com.dorvinex.moves.multiplayer.ui.login;

public interface LoginView {
    void close();

    void showMessage(int messageResId);
}
