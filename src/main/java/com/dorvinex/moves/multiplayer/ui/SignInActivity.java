/*
 * Runs sign-in in two asynchronous steps. onClick checks the fields and starts a Firebase email
 * sign-in; its success listener passes the user to registerPlayer, which starts CreatePlayerTask
 * with this activity as callback, and onMyBean handles the backend's answer. setLoading brackets
 * the whole flow and disables the button while a request is out, so a second tap cannot start
 * another sign-in. Every failure path clears the loading state and shows the network-error toast,
 * which leaves the screen open for another try.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvinex.cyraria.model.MyBean;
import com.dorvinex.moves.R;
import com.dorvinex.moves.api.MyBeanCallback;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.sync.CreatePlayerTask;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Signs the user in with Firebase Auth (email and password), then registers the signed-in player
 * with the backend (CreatePlayerTask, saveUserDetails). The player the backend returns is stored
 * under "p", the key of a signed-in player, and the result is RESULT_OK.
 */
public class SignInActivity extends AppCompatActivity implements View.OnClickListener, MyBeanCallback {
    private EditText emailInput;
    private EditText passwordInput;
    private EditText displayNameInput;
    private ProgressBar progressBar;
    private Button signInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        emailInput = (EditText) findViewById(R.id.sign_in_email);
        passwordInput = (EditText) findViewById(R.id.sign_in_password);
        displayNameInput = (EditText) findViewById(R.id.sign_in_display_name);
        progressBar = (ProgressBar) findViewById(R.id.sign_in_progress);
        signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);
        // Hidden at start so the form shows as idle until the first sign-in attempt.
        progressBar.setVisibility(View.GONE);
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        signInButton.setEnabled(!loading);
    }

    @Override
    public void onClick(View view) {
        // The email is trimmed; the password is used exactly as typed, spaces included.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.empty_message, Toast.LENGTH_SHORT).show();
            return;
        }
        // Loading is turned on before the request so repeat taps are blocked; it is turned off on
        // a Firebase failure or in onMyBean.
        setLoading(true);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        registerPlayer(authResult.getUser());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        setLoading(false);
                        Toast.makeText(SignInActivity.this, R.string.msg_network_error, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The typed display name wins over the account's; the photo URL is sent when the account has
     * one.
     */
    private void registerPlayer(FirebaseUser user) {
        String displayName = displayNameInput.getText().toString().trim();
        if (TextUtils.isEmpty(displayName)) {
            // An empty field falls back to the account's name, which may itself be null and is
            // passed on as it is.
            displayName = user.getDisplayName();
        }
        Uri photoUri = user.getPhotoUrl();
        // Uri.toString gives the full photo address; an account with no photo sends null.
        String photoUrl = photoUri != null ? photoUri.toString() : null;
        new CreatePlayerTask(user.getEmail(), displayName, photoUrl, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onMyBean(MyBean myBean) {
        // The backend's answer can arrive after the user has left the screen; a finishing activity
        // ignores it.
        if (isFinishing()) {
            return;
        }
        setLoading(false);
        // Status 200 is the backend's OK; any other answer, or none, leaves the user signed out
        // of online play.
        if (myBean != null && myBean.getStatus() != null && myBean.getStatus() == 200
                && myBean.getPlayer() != null) {
            MoveUtils.savePlayer(this, myBean.getPlayer(), "p");
            Toast.makeText(this, R.string.msg_login_success, Toast.LENGTH_SHORT).show();
            // RESULT_OK is what the caller's onActivityResult waits for before it rebuilds its
            // menu.
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.msg_network_error, Toast.LENGTH_LONG).show();
        }
    }
}
