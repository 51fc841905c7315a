/*
 * Activity that hosts PositionSetupFragment and returns the edited position to its caller. The
 * starting FEN and display options come from intent extras. The fragment reports back through
 * onFenSubmitted, which returns the FEN under KEY_FEN with RESULT_OK, or through onClose, which
 * returns RESULT_CANCELED.
 */
package com.dorvinex.common.positionsetup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;

import com.dorvinex.common.ui.CommonNoToolbarActivity;

public class PositionSetupActivity extends CommonNoToolbarActivity implements PositionSetupFragment.PositionSetupCallback {
    private static final String TAG = PositionSetupActivity.class.getSimpleName();



    @Override
    public void onClose() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed(){
        // The tag must match the one used in onCreate. The activity closes only when
        // handleBackPress returns true; otherwise the fragment has handled the press itself.
        PositionSetupFragment bfragment = (PositionSetupFragment)getSupportFragmentManager().findFragmentByTag("posfrag");

        if (bfragment.handleBackPress()){
            super.onBackPressed();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Intent intent = getIntent();
            String fen = intent.getStringExtra("KEY_FEN");

            int boardTheme = intent.getIntExtra("extra_board_color",0);
            boolean flipped = intent.getBooleanExtra("flipped",false);
            int fnt = intent.getIntExtra("fnt",0);

            PositionSetupFragment fragment = PositionSetupFragment.newInstance(fen,boardTheme,flipped,fnt);
            transaction.add((android.R.id.content), fragment, "posfrag");
            transaction.commit();
        }
    }



    @Override
    public void onFenSubmitted(String fen) {
        Log.d(TAG, "on position done " + fen);
        final Intent data = new Intent();
        data.putExtra("KEY_FEN", fen);
        setResult(RESULT_OK, data);
        finish();
    }
}
