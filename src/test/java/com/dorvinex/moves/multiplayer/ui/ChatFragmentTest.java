/*
 * Runs the chat page of the board for challenge c1 from end to end. A message from Bob is seeded
 * under chat/c1 before the board opens, so it is listed on the first load. The test then checks
 * the list, the opponent's message being marked read, a new message being written, and the notice
 * sent to the stub server.
 */
package com.dorvinex.moves.multiplayer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.OnlineBoard;
import com.dorvinex.moves.multiplayer.OnlineFixture;
import com.dorvinex.moves.multiplayer.pojo.FriendlyMessage;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.cyraria.CyraRiaStubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    private OnlineFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = OnlineFixture.start();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void chatListsSendsAndMarksTheOpponentsMessagesRead() throws Exception {
        Player alice = fixture.signedIn(RuntimeEnvironment.getApplication(), "alice1", "Alice");
        OnlineBoard.store(OnlineBoard.challenge("c1", alice, fixture.player("bob1", "Bob"), 2, null));
        DatabaseReference chat = FirebaseDatabase.getInstance().getReference().child("chat").child("c1");
        // The seeded message starts with status -1 and a server timestamp; the test expects the
        // chat to raise it to 1 because bob1 is the opponent.
        chat.child("m1").setValue(new FriendlyMessage("Hi Alice", "bob1", -1, ServerValue.TIMESTAMP));
        OnlineBoard board = OnlineBoard.open("c1");

        // Page 1 of the board's pager is the chat. Idling lets the fragment be created and its
        // database listener fill the list.
        board.host.pager.setCurrentItem(1);
        OnlineBoard.idle(1000);
        ChatFragment chatFragment = null;
        // Keeps the last ChatFragment among the host's children; if none exists, chatFragment
        // stays null and getView below throws.
        for (Fragment f : board.host.getChildFragmentManager().getFragments()) {
            if (f instanceof ChatFragment) {
                chatFragment = (ChatFragment) f;
            }
        }
        RecyclerView list = chatFragment.getView().findViewById(R.id.messageRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1L, OnlineFixture.value(chat.child("m1").child("status")));

        ((EditText) chatFragment.getView().findViewById(R.id.messageEditText)).setText("Hello Bob");
        chatFragment.getView().findViewById(R.id.sendButton).performClick();
        OnlineBoard.idle(500);

        // The whole chat node, keyed by generated push key, must now hold two entries: the seeded
        // one and the one just sent.
        Map<?, ?> messages = (Map<?, ?>) OnlineFixture.value(chat);
        assertEquals(2, messages.size());
        assertEquals(2, list.getAdapter().getItemCount());
        String key = null;
        // The new message is found by its text to learn its generated key. Alice's own message
        // keeps status -1, and its server timestamp has resolved to a Long.
        for (Map.Entry<?, ?> entry : messages.entrySet()) {
            Map<?, ?> message = (Map<?, ?>) entry.getValue();
            if ("Hello Bob".equals(message.get("text"))) {
                key = (String) entry.getKey();
                assertEquals("alice1", message.get("playerId"));
                assertEquals(-1L, message.get("status"));
                assertTrue(message.get("timestamp") instanceof Long);
            }
        }
        String chatKey = key;
        // The backend notice is sent asynchronously, so the stub's list is polled until it has an
        // entry.
        OnlineFixture.waitUntil(() -> !fixture.server.getChatMessages().isEmpty());
        // The notice goes to the opponent bob1, carries the sender's display name and the database
        // key of the message just written.
        CyraRiaStubServer.ChatMessage sent = fixture.server.getChatMessages().get(0);
        assertEquals("bob1", sent.toPlayerId);
        assertEquals("Hello Bob", sent.message);
        assertEquals("c1", sent.challengeId);
        assertEquals(chatKey, sent.chatKey);
        assertEquals("Alice", sent.messageFrom);
    }
}
