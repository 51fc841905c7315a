/*
 * Home screen that also resumes play. On first creation it shows the game chooser, asks billing
 * what was bought, and opens a board on top when a game was passed in or saved. It receives
 * purchase callbacks itself and redraws its menu after each one, so the remove-ads item follows
 * the billing state.
 */
package com.dorvinex.moves.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvinex.common.util.FileUtil;
import com.dorvinex.moves.R;
import com.dorvinex.moves.engine.EngineGameController;
import com.dorvinex.moves.home.GameChooserFragment;
import com.dorvinex.moves.pojo.GamePlay;
import com.dorvinex.moves.prefs.MoveUtils;

import ads.InterstitialAds;
import app.billing.BillingHelper;
import app.billing.PurchaseData;
import app.billing.PurchaseListener;
import app.billing.PurchaseResult;
import app.core.MainUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Home activity: hosts GameChooserFragment in content_frame; the home menu opens its other screens there.
 */
public class MainActivity extends AppCompatActivity implements PurchaseListener {

    /** A GamePlay (mode 1, against the engine) to start on the board. */
    public static final String EXTRA_GAME_PLAY = "gp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This runs only on first creation. After a re-creation the fragment manager restores the
        // fragments and back stack, and billing is not queried again.
        if (savedInstanceState == null) {
            GamePlay gamePlay = getIntent().getParcelableExtra(EXTRA_GAME_PLAY);
            File saved = new File(EngineGameController.getEngineFilePath(this));
            // A game passed in the Intent wins over the saved file, and only a game loaded from
            // the file is marked as resumed.
            if (gamePlay == null && saved.exists()) {
                // the unfinished engine game, saved on pause
                gamePlay = (GamePlay) FileUtil.loadObject(saved.getPath());
                if (gamePlay != null) {
                    gamePlay.isResume = true;
                }
            }
            // The chooser goes in first, so the board, added to the back stack below, returns to
            // it on Back.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, GameChooserFragment.newInstance()).commit();
            // what billing says was bought decides the remove-ads item (onPurchase redraws the menu)
            ArrayList<String> skus = new ArrayList<>();
            skus.add(new String(MoveUtils.subscriptionProductChars));
            // The product id and key are built from char arrays at run time. The activity itself
            // listens for the inventory answer.
            BillingHelper.getInstance(this, new String(MoveUtils.licenseKeyChars), getPackageName()).queryInventory(skus, this);
            if (gamePlay != null) {
                // The colour setting is stored as a string and parsed here; a value that is not a
                // whole number throws NumberFormatException.
                int color = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("key_color", "14"));
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, GameBoardFragment.newInstance(color, gamePlay))
                        .addToBackStack(null).commit();
            }
        }
    }

    public static void showAbout(AppCompatActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.app_name) + " " + MainUtil.getVersionName(activity))
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }

    public void removeAds() {
        BillingHelper billing = BillingHelper.getInstance(this, new String(MoveUtils.licenseKeyChars), getPackageName());
        // The callback wraps this activity, so the purchase outcome arrives in onPurchase,
        // onResult and the other listener methods below.
        billing.launchPurchase(this, billing.createCallback(this), new String(MoveUtils.subscriptionProductChars));
    }

    public void showInterstitialAd() {
        InterstitialAds.show(this);
    }

    @Override
    public void onPurchase(PurchaseData purchaseData) {
        invalidateOptionsMenu();
    }

    @Override
    public void onError(String productId) {
    }

    @Override
    public void onResult(PurchaseResult result) {
        invalidateOptionsMenu();
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onVerified(String productSku) {
        invalidateOptionsMenu();
    }
}
