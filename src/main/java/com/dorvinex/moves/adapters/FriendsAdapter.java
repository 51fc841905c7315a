/*
 * Binds a list of Friend records to friend_row views in a RecyclerView, showing each friend's
 * picture, name and a favourite toggle. Tapping the heart flips the friend's favourite flag in
 * memory, swaps the icon at once and starts a FriendUpdateTask on the thread pool with the new
 * value. When removeOnUnfavourite is set, unfavouriting also drops the friend from the list.
 * Tapping elsewhere on the row opens a FriendProfileDialog through the activity's fragment
 * manager. The list is held by reference, so removals here change the caller's list too.
 */
package com.dorvinex.moves.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.cyraria.model.Friend;
import com.dorvinex.moves.R;
import com.dorvinex.moves.sync.FriendUpdateTask;
import com.dorvinex.moves.multiplayer.ui.FriendProfileDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder> {
   List<Friend> friends;
   AppCompatActivity activity;
   /**
    * When true, unfavouriting removes the entry from friends and redraws the list; when false the
    * row stays and shows an outlined heart.
    */
   boolean removeOnUnfavourite;

   public FriendsAdapter(List<Friend> friends, AppCompatActivity activity, boolean removeOnUnfavourite) {
      this.activity = activity;
      this.friends = friends;
      this.removeOnUnfavourite = removeOnUnfavourite;
   }

   @Override
   public void onBindViewHolder(final FriendViewHolder holder, final int position) {
      final Friend friend = friends.get(position);

      if (friend.getProfilePic() != null) {
         final Uri uri = Uri.parse(friend.getProfilePic());

         final RequestCreator requestCreator = Picasso.get().load(uri);
         requestCreator.placeholder(R.drawable.default_profile_image);

         requestCreator.into(holder.profileImage);
      } else {
         // Cancelling first stops a load still running for this recycled view from overwriting the
         // default image set next.
         Picasso.get().cancelRequest(holder.profileImage);
         holder.profileImage.setImageResource(R.drawable.default_profile_image);
      }

      final String displayName = friend.getDisplayName();
      // Null or empty display names fall back to the user name, so a display name of "" shows the
      // user name instead.
      if (TextUtils.isEmpty(displayName)) {
         final String userName = friend.getUserName();
         holder.displayName.setText(userName);
      } else {
         holder.displayName.setText(displayName);
      }

      // The holder keeps the bound friend so the click listener reads its current favourite flag
      // at tap time.
      holder.friend = friend;
      if (friend.getIsFavourite()) {
         holder.favouriteImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_favorite_black_24dp));
      } else {
         holder.favouriteImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_favorite_border_black_24dp));
      }

      holder.favouriteImage.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View view) {
            final AsyncTask<Void, Void, Void> task;

            // The icon, the in-memory flag and the task's value always change together, so the
            // next tap sees the new state and toggles back.
            if (holder.friend.getIsFavourite()) {
               holder.favouriteImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_favorite_border_black_24dp));
               friend.setIsFavourite(false);
               task = new FriendUpdateTask(friend, false, activity);

               if (removeOnUnfavourite) {
                  friends.remove(position);
                  FriendsAdapter.this.notifyDataSetChanged();
               }

               Toast.makeText(activity, R.string.msg_favorite_removed, Toast.LENGTH_SHORT).show();
            } else {
               holder.favouriteImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_favorite_black_24dp));
               friend.setIsFavourite(true);
               task = new FriendUpdateTask(friend, true, activity);
            }

            // executeOnExecutor with THREAD_POOL_EXECUTOR lets the update run in parallel with
            // other AsyncTasks instead of queuing behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         }
      });
   }

   @Override
   public FriendsAdapter.FriendViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
      final Context context = parent.getContext();
      final LayoutInflater inflater = LayoutInflater.from(context);
      final View view = inflater.inflate(R.layout.friend_row, parent, false);

      final FriendViewHolder viewHolder = new FriendViewHolder(view);
      return viewHolder;
   }

   @Override
   public int getItemCount() {
      // A null list yields zero rows instead of throwing.
      if (friends == null || friends.size() == 0) {
         return 0;
      }

      return friends.size();
   }

   /**
    * Tapping anywhere on the row opens the profile dialog for the friend at the index given by
    * getAdapterPosition().
    */
   public class FriendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      public ImageView profileImage;
      public TextView displayName;
      public Friend friend;
      public View rowView;
      public ImageView favouriteImage;

      public FriendViewHolder(final View itemView) {
         super(itemView);

         profileImage = (ImageView) itemView.findViewById(R.id.profile_image_friend);
         displayName = (TextView) itemView.findViewById(R.id.display_name);
         favouriteImage = (ImageView) itemView.findViewById(R.id.favourite_image);

         this.rowView = itemView;
         itemView.setOnClickListener(this);
      }

      @Override
      public void onClick(final View view) {
         // NO_POSITION comes back while the row is being removed or before layout; the tap is then
         // ignored so friends.get is never called with -1.
         final int position = getAdapterPosition();
         if (position == RecyclerView.NO_POSITION) {
            return;
         }
         final Friend player = friends.get(position);

         final FriendProfileDialog dialogFragment = FriendProfileDialog.newInstance(player);
         dialogFragment.show(activity.getSupportFragmentManager(), "ProfileDialogFragment");
      }
   }
}
