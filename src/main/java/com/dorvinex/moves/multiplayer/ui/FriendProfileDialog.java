/*
 * Shows one friend's profile in an alert dialog with their name, picture, a favourite toggle and a
 * play button. newInstance stores the Friend as Gson JSON under the argument key "f_r", and
 * onCreate reads it back into the friend field before onCreateDialog builds the views from it. A
 * click on the favourite icon flips the flag on that same Friend object, swaps the icon and starts
 * a FriendUpdateTask. The play button opens the clock settings dialog for this friend and then
 * dismisses this one.
 */
package com.dorvinex.moves.multiplayer.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorvinex.cyraria.model.Friend;
import com.dorvinex.moves.R;
import com.dorvinex.moves.sync.FriendUpdateTask;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class FriendProfileDialog extends DialogFragment {

    /**
     * Set only in onCreate from the arguments; both click listeners read and change this same
     * instance.
     */
    Friend friend;


    /**
     * Left empty because the framework can re-create the fragment with this constructor; the
     * friend travels in the arguments Bundle instead.
     */
    public FriendProfileDialog() {

    }

    public static FriendProfileDialog newInstance(Friend friend) {
        Bundle args = new Bundle();
        com.google.gson.Gson jsonConverter = new com.google.gson.Gson();
        // Stored as a JSON string so the Friend fits in a Bundle; onCreate must read the same key.
        args.putString("f_r", jsonConverter.toJson(friend));
        FriendProfileDialog fragment = new FriendProfileDialog();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_fragment_profile, null);
        TextView title = (TextView) dialogView.findViewById(R.id.title_dialog);
        String name = friend.getDisplayName();
        // Falls back to the user name only when the display name is null, so an empty display name
        // is still shown as is.
        if (name == null) {
            title.setText(friend.getUserName());
        } else {
            title.setText(name);
        }
        final ImageView profilePic = (ImageView) dialogView.findViewById(R.id.profile_image_friend_dialog);
        final ImageView favourite = (ImageView) dialogView.findViewById(R.id.favourite_image_dialog);
        // With no picture URL the ImageView keeps whatever the layout gives it; otherwise Picasso
        // shows the placeholder until the load finishes.
        if (friend.getProfilePic() != null) {
            Uri profilePicUri = Uri.parse(friend.getProfilePic());
            RequestCreator builder1 = Picasso.get().load(profilePicUri);
            builder1.placeholder(R.drawable.default_profile_image);
            builder1.into(profilePic);
        }
        if (friend.getIsFavourite()) {
            favourite.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_favorite_black_24dp));
        } else {
            favourite.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_favorite_border_black_24dp));
        }

        favourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AsyncTask<Void, Void, Void> updateTask;
                // Reads the current flag, so each click toggles; the icon, the flag and the
                // boolean passed to the task are always set to the same new state.
                if (friend.getIsFavourite()) {
                    favourite.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_favorite_border_black_24dp));
                    friend.setIsFavourite(false);
                    updateTask = new FriendUpdateTask(friend, false, getActivity());
                } else {
                    favourite.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_favorite_black_24dp));
                    friend.setIsFavourite(true);
                    updateTask = new FriendUpdateTask(friend, true, getActivity());
                }
                // THREAD_POOL_EXECUTOR lets the update run in parallel rather than queueing behind
                // other AsyncTasks on the default serial executor.
                updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        Button buttonPlayNow = (Button) dialogView.findViewById(R.id.play_now_button);
        buttonPlayNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClockSettingsDialogFragment dialogFragment = ClockSettingsDialogFragment.newInstance(false, false, friend);
                dialogFragment.show(getActivity().getSupportFragmentManager(), "ChessProperties");
                // Dismissed after show, so the clock settings dialog replaces this one on screen.
                dismiss();
            }
        });
        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance: without arguments, args is null and the next call
        // throws.
        Bundle args = getArguments();
        com.google.gson.Gson jsonConverter = new com.google.gson.Gson();
        String jsonFriend = args.getString("f_r", null);
        friend = jsonConverter.fromJson(jsonFriend, Friend.class);
    }
}
