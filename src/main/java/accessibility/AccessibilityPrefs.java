/*
 * Reads accessibility settings that only matter while a screen reader is running. Both methods
 * check MoveAnnouncer.isScreenReaderActive, so the stored double-tap flag is ignored, and the
 * category is removed, whenever no screen reader is active.
 */
package accessibility;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.dorvinex.common.util.MoveAnnouncer;

public class AccessibilityPrefs {
    public static boolean isDoubleTapWorkaroundNeeded(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_acc_double_tap_not_working", false) && MoveAnnouncer.isScreenReaderActive(context);
    }

    public static void hideCategoryIfUnavailable(PreferenceScreen root, PreferenceCategory category, Context context) {
        if (category != null && !MoveAnnouncer.isScreenReaderActive(context)) {
            root.removePreference(category);
        }
    }
}
