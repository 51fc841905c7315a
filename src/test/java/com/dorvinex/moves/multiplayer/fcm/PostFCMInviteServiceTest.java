/*
 * Follows a push for a challenge from arrival to handled work. MyFCMService receives a data
 * message and either posts a notification or queues a job. The test then acts as the job host and
 * runs PostFCMInviteService.onHandleWork with the same intent. Each test starts an OnlineFixture,
 * which supplies the stub server and database, and stops it afterwards. setUp also empties
 * JobIntentService's static enqueuer map, so jobs go to this test's JobScheduler.
 */
package com.dorvinex.moves.multiplayer.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.dorvinex.moves.multiplayer.OnlineBoard;
import com.dorvinex.moves.multiplayer.OnlineFixture;
import com.dorvinex.moves.multiplayer.pojo.FriendlyMessage;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PostFCMInviteServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private OnlineFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = OnlineFixture.start();
        // JobIntentService keeps its enqueuer (holding the first test's JobScheduler) in a static;
        // every test has a new application, as every process start has.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * A fresh MyFCMService is built for each push, and the given JSON travels as the "message"
     * data entry, which is what the service reads.
     */
    private void deliver(String json) {
        Robolectric.buildService(MyFCMService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").addData("message", json).build());
    }

    /** The host's part: the job the service queued (id 12) is run with its work. */
    private void runQueuedWork(Intent work) {
        // If the service queued nothing, get(0) throws and the test fails before any work runs.
        // The work intent is passed straight to onHandleWork rather than taken from the job.
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(12, jobs.get(0).getId());
        Robolectric.buildService(PostFCMInviteService.class).create().get().onHandleWork(work);
    }

    @Test
    public void rejectActionRejectsTheInvitation() throws Exception {
        OnlineBoard.store(OnlineBoard.challenge("c1", fixture.player("alice1", "Alice"),
                fixture.signedIn(app, "bob1", "Bob"), 0, null));
        deliver("{status:0, challengeId:'c1', displayName:'Alice'}");
        // The first notification is the invitation posted for the status 0 push delivered just
        // above.
        Notification invite = shadowOf(notifications).getAllNotifications().get(0);

        // The second action button of the invitation is taken as reject; getSavedIntent recovers
        // the intent wrapped by its PendingIntent.
        Intent reject = shadowOf(invite.actions[1].actionIntent).getSavedIntent();
        // Starting the service with the button's intent makes it queue job 12; only then does
        // runQueuedWork find a pending job to check and run.
        Robolectric.buildService(PostFCMInviteService.class, reject).create().startCommand(0, 1);
        runQueuedWork(reject);

        // The rejection must reach both stores, with status 9 in the database and on the stub
        // server, and the invitation notification must be cancelled.
        assertEquals(9L, OnlineFixture.value(OnlineBoard.challengeRef("c1").child("gameState").child("status")));
        assertEquals(9, fixture.server.getChallenge("c1").getAsJsonObject("gameState").get("status").getAsInt());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void chatMessageIsMarkedDelivered() {
        DatabaseReference message = FirebaseDatabase.getInstance().getReference().child("chat").child("c1").child("k1");
        // The message is seeded with status -1 and timestamp 1, so a status of 0 afterwards can
        // only come from the queued work.
        message.setValue(new FriendlyMessage("Hi", "alice1", -1, 1L));
        deliver("{status:20, challengeId:'c1', chatKey:'k1', message:'Hi', displayName:'Alice'}");

        // The work intent is built by hand with the chat action and the same challengeId and
        // chatKey the push carried.
        Intent work = new Intent(app, PostFCMInviteService.class).setAction("com.dorvinex.moves.multiplayer.fcm.action.chat")
                .putExtra("challengeId", "c1").putExtra("chatKey", "k1");
        runQueuedWork(work);
        assertEquals(0L, OnlineFixture.value(message.child("status")));
    }
}
