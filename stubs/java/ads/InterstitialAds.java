package ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for an interstitial ad service (no ads SDK is part of this build): it shows nothing and counts the
 * requests, so the code that asks for an ad runs.
 */
public final class InterstitialAds {
    public static int shown;

    public static void show(Activity activity) {
        shown++;
        Log.i("InterstitialAds", "interstitial requested by " + activity.getClass().getSimpleName());
    }
}
