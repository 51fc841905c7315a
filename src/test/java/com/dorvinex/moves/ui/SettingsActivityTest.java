/*
 * Checks that, with a screen reader reported on, the settings screen shows a checkbox that turns
 * the double-tap workaround on as AccessibilityPrefs reports it. The flags are set on the
 * AccessibilityManager shadow first, then the activity is built and its preference fragment is
 * looked up.
 */
package com.dorvinex.moves.ui;

import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.accessibility.AccessibilityManager;

import accessibility.AccessibilityPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With a screen reader on, the settings offer the double-tap workaround that the board screens then apply.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void doubleTapWorkaroundIsOfferedWithAScreenReader() {
        Context context = RuntimeEnvironment.getApplication();
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both flags are set before the activity is built, so the screen starts with touch
        // exploration already reported as running.
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Drains work still queued on the main looper, so the preference fragment and its
        // preferences are in place before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // The preference fragment is the one held in the window's content container.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference doubleTap = (CheckBoxPreference) fragment.findPreference("key_acc_double_tap_not_working");
        assertFalse(AccessibilityPrefs.isDoubleTapWorkaroundNeeded(context));
        // setChecked persists the value, so AccessibilityPrefs sees the change through the stored
        // setting under this key.
        doubleTap.setChecked(true);
        assertTrue(AccessibilityPrefs.isDoubleTapWorkaroundNeeded(context));
    }
}
