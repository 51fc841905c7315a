/*
 * Checks the report screen's validation. ReportUserFragment replaces the online activity's
 * fragment container on the back stack, a reason is picked by clicking its view, and the submit
 * button either shows a refusal toast and stays or closes the screen. Every submit idles the main
 * looper, so the resulting transaction and toast are processed before the assertions run.
 */
package com.dorvinex.moves.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.ui.HomeFragment;
import com.dorvinex.moves.multiplayer.ui.OnlineGamePlayActivity;
import com.dorvinex.moves.pojo.UserPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Report user: the reason is validated and the screen closes. The backend client has no report
 * call, so nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportUserFragmentTest {

    private OnlineGamePlayActivity activity;

    @Before
    public void setUp() {
        // setup takes the activity to its resumed state, so the fragment container exists before
        // the report fragment is put into it.
        activity = Robolectric.buildActivity(OnlineGamePlayActivity.class).setup().get();
        UserPlayer bob = new UserPlayer();
        bob.name = "Bob";
        // as GameBoardFragment opens it from its report menu item
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ReportUserFragment.newInstance(bob, "me1"))
                .addToBackStack(null).commit();
        // commit is asynchronous, so idling the main looper runs the transaction and creates the
        // report views before any test clicks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean reportShown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ReportUserFragment;
    }

    private void submit() {
        activity.findViewById(R.id.yesplease).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChosenReasonClosesTheReport() {
        activity.findViewById(R.id.cheating).performClick();
        submit();

        // Closing pops the entry added in setUp, which leaves HomeFragment in the container again.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
    }

    @Test
    public void noReasonOrOtherWithoutMessageIsRefused() {
        // With no reason picked, submit is refused with a toast and the report stays on screen.
        submit();
        assertEquals(activity.getString(R.string.report_invalid_selection), ShadowToast.getTextOfLatestToast());
        assertTrue(reportShown());

        // Picking "other" adds a second rule: the message must not be empty. Once text is entered,
        // the same submit closes the screen.
        activity.findViewById(R.id.other).performClick();
        submit();
        assertEquals(activity.getString(R.string.report_empty_other_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(reportShown());

        ((EditText) activity.findViewById(R.id.reportmessage)).setText("abusive chat");
        submit();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
    }
}
