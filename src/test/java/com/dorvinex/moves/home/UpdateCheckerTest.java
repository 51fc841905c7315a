/*
 * Checks that UpdateChecker reports a published version through UpdateListener only when it is
 * higher than the installed one, and that it stays subscribed, so a later write to the same node
 * reaches the same listener. publish writes the whole update map and then drains the main looper,
 * so listener callbacks have run before any assertion.
 */
package com.dorvinex.moves.home;

import android.os.Looper;

import com.dorvinex.moves.pojo.UpdatePojo;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check reports only a version above the installed one (93), and keeps listening to config/versionandroid/app.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private final DatabaseReference node = FirebaseDatabase.getInstance().getReference()
            .child("config").child("versionandroid").child("app");

    @Before
    public void setUp() {
        // Empties the database before each test, so a value left by an earlier test cannot reach
        // the checker as soon as it is built.
        FirebaseDatabase.clearAll();
    }

    private void publish(int versionint) {
        Map<String, Object> update = new HashMap<>();
        update.put("versionint", versionint);
        update.put("msg", "version " + versionint);
        update.put("force", 0);
        node.setValue(update);
        // Database callbacks are delivered on the main looper, so idling here makes the write
        // visible before publish returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyAVersionAboveTheInstalledOneIsReported() {
        final List<UpdatePojo> updates = new ArrayList<>();
        // Publishing the installed version itself must not be reported, because an equal version
        // is not above it.
        publish(93);
        new UpdateChecker(new UpdateListener() {
            @Override
            public void onUpdateAvailable(UpdatePojo update) {
                updates.add(update);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updates.isEmpty());

        // The same checker, built once, receives this change. The list holding exactly one entry
        // shows that the earlier 93 was never queued.
        publish(94);
        assertEquals(1, updates.size());
        assertEquals(94, updates.get(0).getVersionint());
        assertEquals("version 94", updates.get(0).getMsg());
    }
}
