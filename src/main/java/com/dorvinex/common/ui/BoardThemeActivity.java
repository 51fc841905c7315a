/*
 * Opens the board theme settings screen and hosts its fragment, and offers a one-time snackbar on
 * certain devices that leads to that screen. start passes colour, isp and highlight values as
 * extras; onCreate reads them, lets stored preference strings override colour and highlight, and
 * adds BoardThemeFragment showing the standard starting position. The two warning methods work as
 * a pair: the check reads API level, a MainUtil device test and the "pkhs" flag, and the snackbar
 * sets that flag once it is dismissed.
 */
package com.dorvinex.common.ui;

import app.core.R;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.dorvinex.common.util.BoardAnimations;

import app.board.MessageListener;
import app.core.AppConstants;
import app.core.MainUtil;

/**
 * Hosts the board theme settings fragment.
 */
public class BoardThemeActivity extends CommonActivity implements BoardThemeFragment.OnBoardThemeFragInteractionListener ,MessageListener{
    private ProgressDialog progressDialog;
    private static final String TAG = BoardThemeActivity.class.getSimpleName();


    /**
     * Any message closes the progress dialog when one is held; the message text itself is not
     * used.
     */
    @Override
    public void onMessage(String bundle) {
        if ( progressDialog != null ) {
            progressDialog.dismiss();
        }
    }


    public static void applyFadeTransition(Activity a)
    {
        // Replaces the default exit animation: the returning screen fades in while this one slides
        // out to the right.
        a.overridePendingTransition (R.anim.fade_in, R.anim.right_slide_out);
    }

    /**
     * The extra keys must match the ones onCreate reads; the transition helper runs right after
     * startActivity so it replaces that launch's animation.
     */
    public static void start(Activity activity,
                             int key_color,
                             boolean isp,
                             int key_sq_highlight) {
        Intent intent = new Intent(activity, BoardThemeActivity.class);
        intent.putExtra("key_color", key_color);
        intent.putExtra ( "isp", isp);
        intent.putExtra("key_sq_highlight", key_sq_highlight);

        activity.startActivity(intent);
        BoardAnimations.applySlideTransition(activity);
    }


    /**
     * returns true on Huawei devices from API 24 on, until the warning has been dismissed once
     */
    public static boolean shouldShowHuaweiWarning(Context ctx) {
        SharedPreferences prefsmanager = PreferenceManager.getDefaultSharedPreferences(ctx);
        int apiversion = Build.VERSION.SDK_INT;
        // True only from API 24 (N) on, on devices passing MainUtil.isHuawei(), and while "pkhs"
        // is still false.
        return apiversion >= Build.VERSION_CODES.N
                && MainUtil.isHuawei()
                && ! prefsmanager.getBoolean("pkhs", false);
    }

    public static void showHuaweiWarning(View overlayAnchor,
                                         final Activity cxt,
                                         final int key_color,
                                         final boolean isp,
                                         final int key_sq_highlight)
    {
        Log.d(TAG, "handle huawei device");
        // LENGTH_INDEFINITE keeps the bar up until the user acts on it or it is dismissed some
        // other way.
        Snackbar bar = Snackbar.make(overlayAnchor, R.string.msg_pieces_not_displayed,
                Snackbar.LENGTH_INDEFINITE);
        bar.setAction(R.string.change_piece_style, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BoardThemeActivity.start(cxt, key_color, isp, key_sq_highlight);
                MainUtil.logSingleParamEvent("huawei", "settings", null, cxt);
            }
        });
        bar.setActionTextColor(ColorStateList.valueOf(Color.GREEN));
        bar.addCallback(new Snackbar.Callback(){
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                Log.d(TAG, "snack dismissed");
                MainUtil.putPreference(cxt.getApplicationContext(), "pkhs", true );
                Log.d(TAG, "saved huawei shown flag");
            }
        });


        bar.show();
        MainUtil.logSingleParamEvent("huawei", "shown", null, cxt);

    }


    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();
        boolean isp = intent.getBooleanExtra("isp", false);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding again would stack a second one.
        if ( savedInstanceState == null )
        {
            // Standard chess starting position in FEN, used as the preview board.
            String startFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

            // the values stored in the preferences take precedence over the intent extras
            SharedPreferences prefsmanager = PreferenceManager.getDefaultSharedPreferences(this);
            String backgroundIndex = prefsmanager.getString("key_color",
                    String.valueOf(intent.getIntExtra("key_color", 0)));
            // Both values are stored as strings and parsed here; the intent's int is turned into a
            // string only to act as the default. A stored string that is not a number throws
            // NumberFormatException.
            int key_color = Integer.parseInt(backgroundIndex);


            String key_sq_highlight_sch = prefsmanager.getString("key_sq_highlight",
                    String.valueOf(intent.getIntExtra("key_sq_highlight", 0)));
            int key_sq_highlight = Integer.parseInt(key_sq_highlight_sch);

            BoardThemeFragment frag = BoardThemeFragment.newInstance( startFen, key_color, isp, key_sq_highlight);
            // No layout is set, so the fragment is placed straight into the window's root content
            // area.
            tx.add(android.R.id.content, frag);
            tx.commit();
        }
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
        // The fade transition is applied only when the running package name equals
        // AppConstants.appPackage; otherwise the default back animation stays.
        if ( getPackageName().equals(new String(AppConstants.appPackage)) )
        {
            applyFadeTransition (this);
        }
    }
}
