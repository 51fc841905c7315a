/*
 * Covers account flows on OnlineGamePlayActivity and SignInActivity against the OnlineFixture
 * stubs. A new user accepts the terms, signs in, is stored locally and registered on the backend
 * with the fixture's push token, then signs out. A wrong password and an empty field are refused
 * with toasts. The portal login WebView handles a success URL by saving preferences and syncing
 * the user id to the backend, and leaves other URLs to the WebView.
 */
package com.dorvinex.moves.multiplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.OnlineFixture;
import com.dorvinex.moves.multiplayer.ui.login.PortalLoginFragment;
import com.dorvinex.moves.prefs.MoveUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Accounts: sign in (terms, Firebase Auth, backend registration), sign out, portal login. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private OnlineFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = OnlineFixture.start();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * Looks up a toolbar menu item by id and returns its visibility; a missing item throws a
     * NullPointerException.
     */
    private static boolean menuItemVisible(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar_home)).getMenu().findItem(id).isVisible();
    }

    /** Types into a sign-in screen and presses its button. */
    private static SignInActivity signIn(SignInActivity signIn, String email, String password, String name) {
        ((EditText) signIn.findViewById(R.id.sign_in_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.sign_in_password)).setText(password);
        ((EditText) signIn.findViewById(R.id.sign_in_display_name)).setText(name);
        signIn.findViewById(R.id.sign_in_button).performClick();
        // Idling runs the work the click posted, so the caller sees any toast or finish it causes.
        shadowOf(Looper.getMainLooper()).idle();
        return signIn;
    }

    @Test
    public void aNewUserSignsInFromHomeIsRegisteredWithTheBackendAndSignsOut() {
        OnlineGamePlayActivity home = Robolectric.buildActivity(OnlineGamePlayActivity.class).setup().get();
        assertTrue(menuItemVisible(home, R.id.action_sign_in));

        // Signing in from the menu first shows the terms dialog, tagged dialog, in HomeFragment's
        // child manager. Accepting it starts SignInActivity for result with request code 100.
        shadowOf(home).clickMenuItem(R.id.action_sign_in);
        shadowOf(Looper.getMainLooper()).idle();
        HomeFragment homeFragment = (HomeFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TermsDialogFragment terms = (TermsDialogFragment) homeFragment.getChildFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) terms.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(100, started.requestCode);

        // The intent home started is reused, so the sign-in screen gets the same extras it would
        // get from home.
        SignInActivity signIn = signIn(Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get(),
                "ann@example.org", "secret1", "Ann");
        // The activity finishes only after the async sign-in and backend registration end, so
        // isFinishing is polled.
        OnlineFixture.waitUntil(signIn::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // The stored player must carry the typed email and name, and the backend record must hold
        // the same name and the fixture's push token.
        Player stored = MoveUtils.loadPlayer(signIn, "p");
        assertEquals("ann@example.org", stored.getEmail());
        assertEquals("Ann", stored.getDisplayName());
        JsonObject registered = fixture.server.getPlayer(stored.getPlayerId());
        assertEquals("Ann", registered.get("displayName").getAsString());
        assertEquals(OnlineFixture.PUSH_TOKEN, registered.get("regToken").getAsString());

        // The result is handed back to home by hand; after idling, home must show sign out and
        // hide sign in.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menuItemVisible(home, R.id.action_sign_out));
        assertFalse(menuItemVisible(home, R.id.action_sign_in));

        // Signing out clears the Firebase user and the stored player, and finishes home.
        shadowOf(home).clickMenuItem(R.id.action_sign_out);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(MoveUtils.loadPlayer(home, null));
        assertTrue(home.isFinishing());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefused() {
        // The first sign-in creates bea's account; signing out afterwards makes the next attempt
        // authenticate again.
        OnlineFixture.waitUntil(signIn(Robolectric.buildActivity(SignInActivity.class).setup().get(),
                "bea@example.org", "secret1", "Bea")::isFinishing);
        FirebaseAuth.getInstance().signOut();

        // A wrong password keeps the screen open with the network error toast and leaves no
        // signed-in user.
        SignInActivity again = signIn(Robolectric.buildActivity(SignInActivity.class).setup().get(),
                "bea@example.org", "wrong", "Bea");
        assertFalse(again.isFinishing());
        assertEquals(again.getString(R.string.msg_network_error), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // The same activity is reused; an empty password must give the empty_message toast and
        // keep it open.
        signIn(again, "bea@example.org", "", "Bea");
        assertFalse(again.isFinishing());
        assertEquals(again.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void portalLoginSuccessUrlSavesTheLoginAndSyncsTheProfile() {
        // A signed-in ann1 is needed so the portal user id has a backend player to sync to.
        fixture.signedIn(RuntimeEnvironment.getApplication(), "ann1", "Ann");
        OnlineGamePlayActivity home = Robolectric.buildActivity(OnlineGamePlayActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_aicfb_connect);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof PortalLoginFragment);

        WebView webView = home.findViewById(R.id.loginWebView);
        // The WebView client is called directly with a success URL carrying user id 777. True
        // means the client handled it instead of letting the WebView load it.
        boolean handled = shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "https://login.example/loginsuccess?userid=777");

        assertTrue(handled);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        // The flag and user id are saved at once, but the third flag is set only after the backend
        // sync, so it is polled.
        assertTrue(prefs.getBoolean("keailodo", false));
        assertEquals("777", prefs.getString("keaiusid", null));
        OnlineFixture.waitUntil(() -> prefs.getBoolean("keailosy", false));
        JsonObject player = fixture.server.getPlayer("ann1");
        assertEquals("777", player.get("aicfbUserId").getAsString());
        // After a successful portal login, home is shown again in the container.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
    }

    @Test
    public void portalPageWithoutSuccessIsLeftToTheWebView() {
        OnlineGamePlayActivity home = Robolectric.buildActivity(OnlineGamePlayActivity.class).setup().get();
        // Calling onFinished directly is expected to bring up the login WebView without going
        // through the menu.
        home.onFinished();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = home.findViewById(R.id.loginWebView);
        assertNotNull(webView);

        // A URL without the success marker returns false, so the WebView loads it and the login
        // flag stays unset.
        assertFalse(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "https://login.example/index.php?source=chessmovesapp"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("keailodo", false));
    }
}
