/*
 * Shows open game lobbies in a RecyclerView and turns taps on them into Firebase Realtime Database
 * writes that start or remove a game. Tapping someone else's lobby joins it: lobby type 2 is
 * handed to ChallengeStarter, and any other type removes the lobby entry and runs joinChallenge.
 * joinChallenge reads the challenge once, writes the current player in as P2, marks it started and
 * opens the board. Tapping the delete icon on the user's own lobby removes both the lobby and its
 * challenge nodes and tells the LobbyDeleteListener. The static helpers describeClock,
 * isPlayerInChallenge, openGame and joinChallenge use only their arguments, not adapter fields.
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

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.sync.SubmitChallengeTask;
import com.dorvinex.moves.api.ChallengeUtils;
import com.dorvinex.moves.convert.ChallengeStarter;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.multiplayer.pojo.Lobby;
import com.dorvinex.moves.multiplayer.ui.BoardChatFragment;
import com.dorvinex.moves.multiplayer.ui.OnlineGamePlayActivity;
import com.dorvinex.moves.pojo.LocalPlayer;
import com.dorvinex.moves.pojo.OnlineGamePlay;
import com.dorvinex.moves.ui.GameBoardFragment;
import com.dorvinex.common.util.MoveAnnouncer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LobbyAdapter extends RecyclerView.Adapter<LobbyAdapter.LobbyViewHolder> {
   List<Lobby> lobbies;
   OnlineGamePlayActivity activity;
   private final LobbyDeleteListener listener;
   private final ChallengeStarter lobbyJoiner;
   /**
    * Stays null when no current player is passed, and then no lobby is treated as the user's own,
    * since equals(null) is false.
    */
   String currentPlayerId;

   public LobbyAdapter(final List<Lobby> lobbies, final Player currentPlayer, final OnlineGamePlayActivity activity,
      final LobbyDeleteListener listener) {
      this.activity = activity;
      this.lobbies = lobbies;
      this.listener = listener;
      this.lobbyJoiner = new ChallengeStarter();

      if (currentPlayer != null) {
         this.currentPlayerId = currentPlayer.getPlayerId();
      }
   }

   private void joinLobby(final Lobby lobby) {
      // Type 2 lobbies are accepted through ChallengeStarter. Every other type is joined here by
      // deleting the listing under lobby/<lobbyKey>, then joining the challenge that the listing
      // points to.
      if (lobby.lobbyType == 2) {
         lobbyJoiner.acceptLobbyChallenge(lobby, activity);
      } else {
         final DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference();

         final DatabaseReference lobbyRef = databaseRef.child("lobby");
         final DatabaseReference lobbyKeyRef = lobbyRef.child(lobby.lobbyKey);

         lobbyKeyRef.removeValue();

         joinChallenge(lobby.challengeId, databaseRef, activity);
      }
   }

   /**
    * Removes the listing under lobby/<lobbyKey> and the challenge under challenges/<challengeId>.
    * Both removeValue calls are sent without waiting for completion.
    */
   private void deleteLobby(final Lobby lobby) {
      final DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference();

      final DatabaseReference lobbyRef = databaseRef.child("lobby");
      final DatabaseReference lobbyKeyRef = lobbyRef.child(lobby.lobbyKey);

      lobbyKeyRef.removeValue();

      final DatabaseReference challengesRef = databaseRef.child("challenges");
      final DatabaseReference challengeIdRef = challengesRef.child(lobby.challengeId);

      challengeIdRef.removeValue();
   }

   /**
    * Builds a short clock label from a time string of the form seconds or seconds+increment.
    * Example: clock type 2 with "300+5" gives "5m + 5s / game", or "5min + 5sec / game" with a
    * screen reader, and "300+0" gives "5m / game". Any other clock type with "30" gives "30s /
    * move".
    */
   public static String describeClock(final GameClock clock, final Context context) {
      final String time = clock.getTime();
      final String[] splitTime = time.split("\\+");

      final String firstDuration = formatClockTime(splitTime[0], context);

      if (clock.getClockType() == 2) {
         // Type 2 times must contain '+', because the increment is read from the second part of
         // the split.
         final String secondDuration = splitTime[1];

         if ("0".equals(secondDuration)) {
            return firstDuration + " / game";
         }

         final String suffix = "sec";
         // Screen readers get the full word "sec"; otherwise only its first letter "s" is
         // appended.
         return firstDuration + " + " + secondDuration + (MoveAnnouncer.supportsScreenReader(context) ? suffix : suffix.substring(0, 1)) + " / game";
      } else {
         return firstDuration + " / move";
      }
   }

   /**
    * Whole minutes are shown once the duration reaches 60 seconds, with the remainder dropped by
    * integer division: 90 gives "1m" and 45 gives "45s". A non-numeric string makes
    * Integer.valueOf throw NumberFormatException.
    */
   private static String formatClockTime(final String duration, final Context context) {
      final int durationSec = Integer.valueOf(duration);
      final int durationMin = durationSec / 60;

      String firstDuration;

      if (durationMin >= 1) {
         final String suffix = MoveAnnouncer.supportsScreenReader(context) ? "min" : "m";
         firstDuration = String.valueOf(durationMin) + suffix;
      } else {
         final String suffix = "sec";
         firstDuration = durationSec + (MoveAnnouncer.supportsScreenReader(context) ? suffix : suffix.substring(0, 1));
      }

      return firstDuration;
   }

   /**
    * Returns true when the stored player is white: P1 when isWhite is set, P2 when it is not. A
    * missing challenge player or stored player counts as no match.
    */
   public static boolean isPlayerInChallenge(final Challenge challenge, final Context context) {

      final Player currentPlayer = MoveUtils.loadPlayer(context, null);
      final String currentId = currentPlayer != null ? currentPlayer.getPlayerId() : null;
      final boolean isCurrentUserP1 = currentId != null && challenge.getP1() != null && currentId.equals(challenge.getP1().getPlayerId());
      final boolean isCurrentUserP2 = currentId != null && challenge.getP2() != null && currentId.equals(challenge.getP2().getPlayerId());
      final Boolean isWhite = MoveUtils.intToBoolean(challenge.getIsWhite());

      return (isCurrentUserP1 && isWhite) || (isCurrentUserP2 && !isWhite);
   }

   public static void openGame(final Challenge challenge, final OnlineGamePlayActivity activity) {
      // Returns without opening anything when the activity is null, finishing or paused, so no
      // fragment transaction is committed into such an activity.
      if (activity == null || activity.isFinishing() || activity.isPaused) {
         return;
      }

      final OnlineGamePlay onlineGamePlay = new OnlineGamePlay();
      onlineGamePlay.challengeId = challenge.getChallengeId();
      onlineGamePlay.mode = 2;
      onlineGamePlay.isUserWhite = isPlayerInChallenge(challenge, activity);

      ChallengeUtils.assignPlayerNames(activity, challenge, onlineGamePlay);

      final LocalPlayer localPlayer = MoveUtils.toLocalOpponent(challenge, activity);

      // Challenge type 12 opens a plain GameBoardFragment. Every other type, including a null
      // type, opens BoardChatFragment with the opponent as a LocalPlayer. Both replace
      // fragment_container and go on the back stack, so Back returns to the previous screen.
      if (challenge.getChallengeType() != null && challenge.getChallengeType() == 12) {
         final FragmentTransaction xactionStart = activity.getSupportFragmentManager().beginTransaction();
         xactionStart.replace(R.id.fragment_container, GameBoardFragment.newInstance(0, onlineGamePlay));
         xactionStart.addToBackStack(null);
         xactionStart.commit();
      }
      else {
         final FragmentTransaction xactionStart = activity.getSupportFragmentManager().beginTransaction();
         xactionStart.replace(R.id.fragment_container, BoardChatFragment.newInstance(onlineGamePlay, localPlayer));
         xactionStart.addToBackStack(null);
         xactionStart.commit();
      }
   }

   public static void joinChallenge(final String challengeId, final DatabaseReference databaseRef,
      final OnlineGamePlayActivity activity) {
      MoveUtils.logMessage("LRVA uFC " + challengeId);

      final Player currentPlayer = MoveUtils.loadPlayer(activity, null);

      final DatabaseReference challengeRef = databaseRef.child("challenges").child(challengeId);

      // addListenerForSingleValueEvent reads the challenge once and detaches, so later changes to
      // it do not re-run the join.
      challengeRef.addListenerForSingleValueEvent(new ValueEventListener() {
         @Override
         public void onDataChange(final DataSnapshot ds) {
            final Challenge challenge = ds.getValue(Challenge.class);

            // A missing challenge does nothing. Any status other than 0 is reported with
            // match_underway and not joined, and a user who is already P1 gets the your_challenge
            // toast instead of joining.
            if (challenge != null) {
               if (challenge.getGameState().getStatus() != 0) {
                  Toast.makeText(activity, activity.getString(R.string.match_underway), Toast.LENGTH_LONG).show();
                  return;
               }

               if (currentPlayer != null && challenge.getP1() != null &&
                  challenge.getP1().getPlayerId().equals(currentPlayer.getPlayerId())) {
                  Toast.makeText(activity, activity.getString(R.string.your_challenge), Toast.LENGTH_LONG).show();
                  return;
               }

               // P2 is set on the object that setValue writes and also put under the "/p2" key of
               // the update map, so both writes in startChallenge carry the joining player.
               challenge.setP2(currentPlayer);

               final StringBuilder stringBuilder = new StringBuilder();
               final Map<String, Object> updateParams = new HashMap<>();

               stringBuilder.append('/');
               stringBuilder.append("p2");
               updateParams.put(stringBuilder.toString(), currentPlayer);
               stringBuilder.delete(0, stringBuilder.length());

               // ChallengeUtils adds its own path entries to the same map before it is written.
               ChallengeUtils.buildChallengeUpdates(challenge, updateParams);

               startChallenge(challenge, challengeRef, activity, updateParams);
            }
         }

         @Override
         public void onCancelled(DatabaseError de) {
         }
      });
   }

   /**
    * Sets status 2 and writes the whole challenge, then applies the keyed updates. It then submits
    * the challenge through SubmitChallengeTask on the thread pool and opens the board. No write is
    * awaited, so the board opens while they may still be in flight.
    */
   private static void startChallenge(final Challenge challenge, final DatabaseReference challengeRef,
      final OnlineGamePlayActivity activity, final Map<String, Object> updateParams) {
      challenge.getGameState().setStatus(2);

      challengeRef.setValue(challenge);
      // updateChildren writes the keyed paths in updateParams after the full challenge is passed
      // to setValue().
      challengeRef.updateChildren(updateParams);

      final SubmitChallengeTask submitChallengeTask = new SubmitChallengeTask(challenge, activity);
      submitChallengeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

      openGame(challenge, activity);
   }

   @Override
   public void onBindViewHolder(final LobbyViewHolder holder, final int position) {
      final Lobby lobby = lobbies.get(position);

      final String displayName;

      // The name falls back from display name to user name to the anonymous string. An empty but
      // non-null display name is still used as is.
      if (lobby.p1.getDisplayName() != null) {
         displayName = lobby.p1.getDisplayName();
      } else if (lobby.p1.getUserName() != null) {
         displayName = lobby.p1.getUserName();
      } else {
         displayName = activity.getResources().getString(R.string.anonymous);
      }

      holder.nameText.setText(displayName);

      if (lobby.isWhite) {
         holder.sideText.setText(R.string.white);
      } else {
         holder.sideText.setText(R.string.black);
      }

      // The delete icon is visible only on the current user's own lobby, and stays hidden when the
      // lobby's player has no id.
      if (lobby.p1.getPlayerId() != null && lobby.p1.getPlayerId().equals(currentPlayerId)) {
         holder.deleteButton.setVisibility(View.VISIBLE);
      } else {
         holder.deleteButton.setVisibility(View.GONE);
      }

      if (!TextUtils.isEmpty(lobby.p1.getPhotoUrl())) {
         final Uri uri = Uri.parse(lobby.p1.getPhotoUrl());

         final RequestCreator requestCreator = Picasso.get().load(uri);

         requestCreator.placeholder(R.drawable.default_profile_image);

         requestCreator.into(holder.lobbyImage);
      }

      // describeClock is reached only for a non-null clock of a non-zero type; otherwise the clock
      // line is hidden.
      if (lobby.gameClock != null && lobby.gameClock.getClockType().intValue() != 0) {
         holder.clockText.setVisibility(View.VISIBLE);

         final String clockText = describeClock(lobby.gameClock, activity);
         holder.clockText.setText(clockText);
      } else {
         holder.clockText.setVisibility(View.GONE);
      }
   }

   @Override
   public LobbyAdapter.LobbyViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
      final Context context = parent.getContext();
      final LayoutInflater inflater = LayoutInflater.from(context);
      final View view = inflater.inflate(R.layout.lobby_row, parent, false);

      final LobbyViewHolder viewHolder = new LobbyViewHolder(view);
      return viewHolder;
   }

   @Override
   public int getItemCount() {
      // A null list counts as empty.
      if (lobbies == null) {
         return 0;
      }

      return lobbies.size();
   }

   public class LobbyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      public TextView nameText;
      public TextView sideText;
      public ImageView deleteButton;
      public ImageView lobbyImage;
      public TextView clockText;
      public View rowView;

      public LobbyViewHolder(final View view) {
         super(view);
         nameText = (TextView) view.findViewById(R.id.lobby_display_name);
         sideText = (TextView) view.findViewById(R.id.lobby_text_color);
         deleteButton = (ImageView) view.findViewById(R.id.image_delete_lobby_item);
         lobbyImage = (ImageView) view.findViewById(R.id.lobby_image);
         // The delete icon and the whole row share this handler, and onClick tells them apart by
         // view id.
         deleteButton.setOnClickListener(this);

         this.rowView = view;
         view.setOnClickListener(this);

         clockText = (TextView) view.findViewById(R.id.lobby_clock);
      }

      @Override
      public void onClick(final View view) {
         final int position = getAdapterPosition();
         if (position == RecyclerView.NO_POSITION) {
            return;
         }
         final Lobby lobby = lobbies.get(position);

         // A delete tap counts only on the user's own lobby. Any tap on someone else's lobby joins
         // it, and a tap on the user's own row just shows the your_challenge toast. The lobby's
         // player id must be non-null, since equals is called on it.
         if (view.getId() == R.id.image_delete_lobby_item && lobby.p1.getPlayerId().equals(currentPlayerId)) {
            deleteLobby(lobby);
            // The adapter does not remove the lobby from its own list; only the listener is told.
            listener.onLobbyDelete(lobby);
         }

         else if (!lobby.p1.getPlayerId().equals(currentPlayerId)) {
            joinLobby(lobby);
         } else {
            Toast.makeText(activity, activity.getString(R.string.your_challenge), Toast.LENGTH_LONG).show();
         }
      }
   }

   public interface LobbyDeleteListener {
      void onLobbyDelete(Lobby lobby);
   }
}
