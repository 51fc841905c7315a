/*
 * Shows and sends the chat of one challenge, stored in Firebase under chat/<challengeId>. onCreate
 * reads the challenge id from the arguments. onCreateView finds the toolbar, titles it through
 * updateTitle, then calls setupViews, which builds a FirebaseRecyclerAdapter over that node and
 * wires up the input and the send button. The opponent comes from the parent BoardChatFragment
 * into localPlayer, and both message styling and sending wait for it; the sender's own profile is
 * loaded into player. While the fragment is resumed, a "<challengeId>-message" preference is set
 * to true; pausing removes it.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.firebase.ui.database.SnapshotParser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.MyApplication;
import com.dorvinex.moves.R;
import com.dorvinex.moves.api.ChallengeUtils;
import com.dorvinex.moves.sync.UpdateProfileTask;
import com.dorvinex.moves.multiplayer.pojo.FriendlyMessage;
import com.dorvinex.moves.pojo.LocalPlayer;
import com.dorvinex.moves.prefs.MoveUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Chat for one challenge. getParentFragment() is cast to BoardChatFragment in several places, so any other host
 * throws ClassCastException.
 */
public class ChatFragment extends Fragment {
    /**
     * Names the child node under chat that is queried and written, and prefixes the preference
     * key.
     */
    private String challengeId;

    /**
     * Reference to the top-level "chat" node, set in setupViews; every read and write goes to its
     * challengeId child.
     */
    private DatabaseReference chatRef;

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;

    /**
     * Holds the views of one item_message row; the gravity of the bubble parent places a message
     * at the start or the end.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageTextView;
        TextView messageDateView;
        LinearLayout bubbleLayout;
        LinearLayout bubbleParentLayout;
        ImageView statusImageView;

        public MessageViewHolder(View v) {
            super(v);
            messageTextView = (TextView) itemView.findViewById(R.id.messageTextView);
            messageDateView = (TextView) itemView.findViewById(R.id.messageDateTextView);
            bubbleLayout = (LinearLayout) itemView.findViewById(R.id.bubble_layout);
            bubbleParentLayout = (LinearLayout) itemView.findViewById(R.id.bubble_parent);
            statusImageView = (ImageView) itemView.findViewById(R.id.chatStatusImageView);
        }
    }

    /**
     * The argument key must match the one read back in onCreate.
     */
    public static ChatFragment newInstance(String challengeId) {
        Bundle args = new Bundle();
        args.putString("challengeId", challengeId);
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows only a time for messages from today and adds day and short month otherwise. On a
     * 24-hour device, a message from an earlier day gets the pattern "dd MMM HH:mm" and one from
     * today just "HH:mm".
     */
    private String formatTimestamp(long mills) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mills);
        String format = getTimeFormat();
        if (!DateUtils.isToday(mills)) {
            format = "dd MMM " + format;
        }
        String timeFormat = new SimpleDateFormat(format).format(mills);
        return timeFormat;
    }

    /**
     * Follows the device's 12/24-hour setting: "hh:mm a" by default, "HH:mm" when 24-hour time is
     * on.
     */
    private String getTimeFormat() {
        String format = "hh:mm a";
        if (DateFormat.is24HourFormat(getContext())) {
            format = "HH:mm";
        }
        return format;
    }

    private FirebaseRecyclerAdapter<com.dorvinex.moves.multiplayer.pojo.FriendlyMessage, MessageViewHolder> adapter;

    private ProgressBar loadingProgressBar;
    private EditText messageInput;
    private Button sendButton;
    /**
     * Largest item count seen in onDataChanged. It starts at 0, so the first load with any
     * messages and every later growth call the parent's showNotification(1); removals do not.
     */
    private int lastItemCount;

    /**
     * Must run after challengeId is set, since the adapter's query and every write use it.
     */
    private void setupViews(View v) {
        loadingProgressBar = (ProgressBar) v.findViewById(R.id.progressBarChat);
        recyclerView = (RecyclerView) v.findViewById(R.id.messageRecyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        // Items stack from the bottom, so a short chat sits next to the input and the newest
        // message is last.
        layoutManager.setStackFromEnd(true);

        FirebaseDatabase db = FirebaseDatabase.getInstance();
        chatRef = db.getReference().child("chat");

        // The database key is copied into id because marking a message read writes
        // chat/<challengeId>/<id>/status; a snapshot with no value yields null.
        SnapshotParser<com.dorvinex.moves.multiplayer.pojo.FriendlyMessage> parser = new SnapshotParser<com.dorvinex.moves.multiplayer.pojo.FriendlyMessage>() {
            @Override
            public com.dorvinex.moves.multiplayer.pojo.FriendlyMessage parseSnapshot(DataSnapshot dataSnapshot) {
                com.dorvinex.moves.multiplayer.pojo.FriendlyMessage friendlyMessage = dataSnapshot.getValue(com.dorvinex.moves.multiplayer.pojo.FriendlyMessage.class);

                if (friendlyMessage != null) {
                    friendlyMessage.setId(dataSnapshot.getKey());
                }

                return friendlyMessage;
            }
        };

        FirebaseRecyclerOptions.Builder<com.dorvinex.moves.multiplayer.pojo.FriendlyMessage> builder =
                new FirebaseRecyclerOptions.Builder<FriendlyMessage>();
        FirebaseRecyclerOptions<FriendlyMessage> options =
                builder.setQuery(chatRef.child(challengeId), parser).build();


        adapter = new FirebaseRecyclerAdapter<com.dorvinex.moves.multiplayer.pojo.FriendlyMessage, MessageViewHolder>(
                options) {
            @Override
            public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.item_message, parent, false);
                return new MessageViewHolder(view);
            }

            // Raising lastItemCount here means each new count is signalled once, even if the data
            // changes again without new items.
            @Override
            public void onDataChanged() {
                super.onDataChanged();
                if (getItemCount() > lastItemCount) {
                    lastItemCount = getItemCount();
                    ((BoardChatFragment) getParentFragment()).showNotification(1);
                }
            }

            // Hides the loading spinner whenever the list is empty; when messages are present the
            // spinner is not touched here.
            @Override
            public int getItemCount() {
                int count = super.getItemCount();
                if (count == 0) {
                    loadingProgressBar.setVisibility(View.INVISIBLE);
                }

                return count;
            }

            // Bubbles are styled only when both the message's player id and the opponent are
            // known. Otherwise an event with those values is logged through MoveUtils, and neither
            // bubble nor date is set. Messages with null text hide the text view.
            @Override
            protected void onBindViewHolder(MessageViewHolder viewHolder,
                              int position,
                              FriendlyMessage friendlyMessage) {
                if (friendlyMessage.getText() != null) {
                    viewHolder.messageTextView.setText(friendlyMessage.getText());
                    viewHolder.messageTextView.setVisibility(TextView.VISIBLE);
                    if(friendlyMessage.getPlayerId()!=null && localPlayer!=null){
                        // A match with the opponent's id means the message was received:
                        // white-tinted bubble at the start and no checkmark. Any other id is
                        // treated as the user's own message: orange-tinted bubble at the end and a
                        // status checkmark.
                        if (friendlyMessage.getPlayerId().equals(localPlayer.playerId)) {
                            viewHolder.bubbleLayout.setBackground(MoveUtils.tintDrawable(getResources().getDrawable(R.drawable.bubble_yellow),getResources().getColor(android.R.color.white)));
                            viewHolder.bubbleParentLayout.setGravity(Gravity.START);

                            // Mark a message from the opponent (status -1 or 0) as read (status 1)
                            if(friendlyMessage.getStatus()==-1 || friendlyMessage.getStatus()==0 ){
                                friendlyMessage.setStatus(1);
                                // Setting the local object as well keeps this bound copy in line
                                // with the value just written to chat/<challengeId>/<id>/status.
                                chatRef.child(challengeId).child(friendlyMessage.getId()).child("status").setValue(1);
                            }
                            viewHolder.statusImageView.setVisibility(View.GONE);
                            viewHolder.statusImageView.setImageDrawable(null);
                        } else {
                            viewHolder.bubbleLayout.setBackground(MoveUtils.tintDrawable(getResources().getDrawable(R.drawable.bubble_green),getResources().getColor(R.color.orange_chat)));
                            viewHolder.bubbleParentLayout.setGravity(Gravity.END);

                            // Status of an own message: -1 single checkmark, 0 black double checkmark, else white double checkmark
                            Drawable checkmDrawable = null;
                            if(friendlyMessage.getStatus()==-1){
                                checkmDrawable = getResources().getDrawable(R.drawable.ic_single_checkmark);
                            }else if(friendlyMessage.getStatus()==0){
                                checkmDrawable = MoveUtils.tintDrawable(getResources().getDrawable(R.drawable.ic_double_checkmark), getResources().getColor(android.R.color.black));
                            }else{
                                checkmDrawable = MoveUtils.tintDrawable(getResources().getDrawable(R.drawable.ic_double_checkmark), getResources().getColor(android.R.color.white));
                            }
                            viewHolder.statusImageView.setVisibility(View.VISIBLE);
                            viewHolder.statusImageView.setImageDrawable(checkmDrawable);
                        }
                        // The stored value is the server's time in milliseconds, read back as a
                        // Long.
                        String dateText = formatTimestamp((Long) friendlyMessage.getTimestamp());
                        viewHolder.messageDateView.setText(dateText);
                    }else{
                        MoveUtils.logEventWithParam(ChatFragment.class.getSimpleName(), "UExcp", "poViHo", (MyApplication)getActivity().getApplication(), localPlayer+" playerid "+ friendlyMessage.getPlayerId()+ " chalid "+ challengeId);
                    }

                } else {
                    viewHolder.messageTextView.setVisibility(TextView.GONE);

                }

            }
        };

        // Worked example: with 10 messages and position 9 fully visible, a message inserted at 10
        // makes the count 11. Since 10 >= 10 and 9 == 10 - 1, the list scrolls to it. If the user
        // had scrolled up so that position 5 is the last fully visible item, nothing scrolls.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int friendlyMessageCount = adapter.getItemCount();
                int lastVisiblePosition =
                        layoutManager.findLastCompletelyVisibleItemPosition();
                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (friendlyMessageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1))) {
                    recyclerView.scrollToPosition(positionStart);
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
        messageInput = (EditText) v.findViewById(R.id.messageEditText);
        // The send button is enabled only while the text has non-whitespace characters.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                if (charSequence.toString().trim().length() > 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        setupFocusListener();
        // The sender's own profile; its id is written into each sent message, and its display name
        // goes to UpdateProfileTask.
        player = MoveUtils.loadPlayer(getContext(), null);

        sendButton = (Button) v.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable text = messageInput.getText();
                // Sending waits for the opponent, because UpdateProfileTask needs the opponent's
                // player id.
                if (localPlayer == null) {
                    Toast.makeText(getContext(), getString(R.string.waiting), Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(text)) {
                    // push() creates the key locally, so the same key is used for the message
                    // write and passed to UpdateProfileTask. New messages start at status -1 with
                    // the server's timestamp.
                    String key = chatRef.child(challengeId).push().getKey();
                    FriendlyMessage friendlyMessage = new FriendlyMessage(text.toString(), player.getPlayerId(), -1, ServerValue.TIMESTAMP);
                    chatRef.child(challengeId).child(key).setValue(friendlyMessage);
                    new UpdateProfileTask(
                            player.getDisplayName(),
                            localPlayer.playerId, challengeId, getContext(), key, text.toString()).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                    // Clearing the input also fires onTextChanged, which disables the button.
                    messageInput.setText("");
                } else {
                    Toast.makeText(getContext(), getString(R.string.empty_message), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    Player player;

    /**
     * Asks for the soft keyboard on any focus change of the message input.
     */
    private void setupFocusListener() {
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Posted so the keyboard request runs after the focus change is handled. getActivity() may
                // return null by then, which is checked.
                messageInput.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity()!=null){
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                        }

                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The flag stays true only while this chat is resumed; onPause removes it.
        preference.edit().putBoolean(challengeId + "-message", true).apply();
        updateTitle();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening is paired: it starts in onStart and stops in onStop.
        adapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.stopListening();
    }

    Toolbar toolbar;

    /**
     * Takes the opponent from the parent BoardChatFragment the first time it is available and
     * titles the toolbar with their name, or with the fallback from orAnonymous. Until then, an
     * empty title is set to the waiting text. It is called from both onCreateView and onResume, so
     * an opponent that arrives later is still picked up. Once localPlayer is set, this method
     * never replaces it.
     */
    public void updateTitle() {
        BoardChatFragment fragment = ((BoardChatFragment) getParentFragment());
        if(localPlayer==null && fragment.opponent!=null){
            localPlayer = fragment.opponent;
            String name = ChallengeUtils.orAnonymous(getContext(), localPlayer.displayName);
            toolbar.setTitle(name);
        }else if (TextUtils.isEmpty(toolbar.getTitle())) {
            String waiting = getString(R.string.waiting);
            toolbar.setTitle(waiting);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, challengeId stays null.
        if(getArguments()!=null){
            challengeId = getArguments().getString("challengeId");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        // toolbar must be found before updateTitle, which writes to it. setupViews then relies on
        // the challenge id read in onCreate.
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        updateTitle();
        setupViews(v);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getContext());
        preference.edit().remove(challengeId + "-message").apply();
    }

    /**
     * Holds the parent's opponent, copied by updateTitle; it is null until then, and it gates
     * message styling and sending.
     */
    LocalPlayer localPlayer;
}
