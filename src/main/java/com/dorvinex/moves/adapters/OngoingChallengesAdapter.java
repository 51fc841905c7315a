/*
 * Shows the current user's challenges as cards, each in one of three states. A card is either an
 * incoming invitation to accept or reject, an outgoing challenge waiting for the opponent, or a
 * started game. A started game shows a small board preview and whose-move text, and once finished,
 * the result and a rematch row. Board previews are built from the game's FEN, using a colour read
 * once from shared preferences. Button and row taps go to the ChallengeUpdateCallback with the
 * clicked view id; the adapter itself only drops a rejected invitation from its list.
 * removeChallenge removes an entry by id and refreshes the list.
 */
package com.dorvinex.moves.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.api.ChallengeUpdateCallback;
import com.dorvinex.moves.api.ChallengeUtils;
import com.dorvinex.moves.prefs.GameStatusHelper;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.views.BoardView;
import com.dorvinex.common.util.BoardUtil;
import com.dorvinex.common.util.MoveAnnouncer;

import app.board.PgnNotation;

import java.util.Iterator;
import java.util.List;

public class OngoingChallengesAdapter extends RecyclerView.Adapter<OngoingChallengesAdapter.OngoingViewHolder> {
   List<Challenge> challenges;
   AppCompatActivity activity;
   Player currentPlayer;
   ChallengeUpdateCallback listener;
   /**
    * Read once in the constructor from the "key_color" preference, which is stored as a string and
    * defaults to 14. A later change of the preference only takes effect in a new adapter.
    */
   private final int boardColor;

   public OngoingChallengesAdapter(final List<Challenge> challenges, final AppCompatActivity activity,
      final Player currentPlayer, final ChallengeUpdateCallback listener) {
      this.challenges = challenges;
      this.activity = activity;
      this.currentPlayer = currentPlayer;
      this.listener = listener;

      final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
      this.boardColor = Integer.parseInt(sharedPref
         .getString("key_color", String.valueOf(14)));
   }

   /**
    * Parses the FEN into per-square bytes and flips the rows when rotate is set. A null or empty
    * FEN gives BoardUtil's default board, which is never flipped.
    */
   private byte[] loadBoard(final String fen, final boolean rotate) {
      byte[] board;
      if (!TextUtils.isEmpty(fen)) {
         board = PgnNotation.parseSquareBits(fen);
         if (rotate) {
            board = BoardUtil.flipRows(board);
         }
      } else {
         board = BoardUtil.defaultBoard();
      }

      return board;
   }

   private void showBoard(final BoardView boardView, final String fen, final boolean rotate) {
      final byte[] board = loadBoard(fen, rotate);

      // setFlipped gets the same rotate flag that flipped the rows, so the view and its data agree
      // on orientation.
      boardView.setFlipped(rotate);
      boardView.setColor(boardColor);
      boardView.setBoard(board);
   }

   /**
    * Removes only the first challenge with a matching id and redraws all rows, even when nothing
    * matched. Each stored challenge must have a non-null id, since equals is called on it.
    */
   public void removeChallenge(final String challengeId) {
      final Iterator<Challenge> iterator = challenges.iterator();
      while (iterator.hasNext()) {
         if (iterator.next().getChallengeId().equals(challengeId)) {
            iterator.remove();
            break;
         }
      }
      notifyDataSetChanged();
   }

   @Override
   public void onBindViewHolder(final OngoingViewHolder holder, final int position) {
      final Challenge challenge = challenges.get(position);

      final GameState gameState = challenge.getGameState();
      final Integer gameStatus = gameState.getStatus();

      final GameClock clock = challenge.getClock();
      // Recycled holders may still show the previous row's invitation, rematch or delete controls,
      // so all are hidden before the current state decides which to show.
      holder.rematchLayout.setVisibility(View.GONE);
      holder.invitationLayout.setVisibility(View.GONE);
      holder.btnDelete.setVisibility(View.GONE);

      // The plain background is the default. The selected background marks cards where it is not
      // the user's move or the game has ended.
      int status = R.drawable.ongoing_background;
      final String login;

      // Status 0 with the current user as P2 is an invitation to this user. Status 0 otherwise is
      // the user's own challenge waiting for P2 to accept.
      if (gameStatus == 0 && challenge.getP2().getPlayerId().equals(currentPlayer.getPlayerId())) {
         holder.invitationLayout.setVisibility(View.VISIBLE);

         final String player1Name =
            ChallengeUtils.orAnonymous(activity, challenge.getP1().getDisplayName());

         final String playerSide;
         // isWhite 1 means P1 plays white, so the invited P2 is told they play black, and white
         // otherwise.
         if (challenge.getIsWhite() == 1) {
            playerSide = activity.getString(R.string.black);
         } else {
            playerSide = activity.getString(R.string.white);
         }

         final String descriptor = activity.getString(R.string.msg_accept_reject_invite_2, player1Name, playerSide);

         final String challengeDescriptor;
         // The clock label is appended only when a clock with a non-empty time exists, for example
         // "... 5m / move".
         if (clock == null || TextUtils.isEmpty(clock.getTime())) {
            challengeDescriptor = descriptor;
         } else {
            challengeDescriptor = descriptor + " " + LobbyAdapter.describeClock(clock, activity);
         }

         holder.ongoingText.setText(challengeDescriptor);
         holder.boardView.setVisibility(View.GONE);

         login = activity.getString(R.string.invitation);
      } else if (gameStatus == 0) {
         final String player2Name =
            ChallengeUtils.orAnonymous(activity, challenge.getP2().getDisplayName());

         holder.ongoingText.setText(activity.getString(R.string.msg_waiting_accept, player2Name));
         holder.boardView.setVisibility(View.GONE);

         login = activity.getString(R.string.waiting);
      } else {

         final String opponentName;

         String description;
         if (challenge.getP1().getPlayerId().equals(currentPlayer.getPlayerId())) {
            opponentName = ChallengeUtils.orAnonymous(activity, challenge.getP2().getDisplayName());

            // For P1 it is their move when isMoveOfP1 is 1; for P2 it is their move when that
            // value converts to false.
            if (gameState.getIsMoveOfP1() == 1)
            {
               description = activity.getString(R.string.your_move);
            } else {
               description = activity.getString(R.string.not_your_move);
               status = R.drawable.ongoing_background_selected;
            }
         } else {
            opponentName = ChallengeUtils.orAnonymous(activity, challenge.getP1().getDisplayName());

            if (!MoveUtils.intToBoolean(gameState.getIsMoveOfP1()))
            {
               description = activity.getString(R.string.your_move);
            } else {
               description = activity.getString(R.string.not_your_move);
               status = R.drawable.ongoing_background_selected;
            }
         }

         // The board preview is rotated whenever the user is not white.
         final boolean isWhite = ChallengeUtils.isUserWhite(challenge, activity);
         final String fen = gameState.getFen();

         showBoard(holder.boardView, fen, !isWhite);
         holder.boardView.setVisibility(View.VISIBLE);

         // Status 4 replaces the move text with the result from resultCode: 1 won, -1 lost, 0
         // draw, and any other code keeps the move text. Every finished game shows the rematch row
         // and the selected background.
         if (gameStatus == 4) {
            final int resultStatus = GameStatusHelper.resultCode(gameState.getResult(), isWhite);

            if (resultStatus == 1) {
               description = activity.getString(R.string.you_won);
            } else if (resultStatus == -1) {
               description = activity.getString(R.string.you_lost);
            } else if (resultStatus == 0) {
               description = activity.getString(R.string.match_draw);
            }

            holder.rematchLayout.setVisibility(View.VISIBLE);
            status = R.drawable.ongoing_background_selected;
         }

         holder.ongoingText.setText(description);

         login = opponentName;
      }

      // The title shows "invitation", "waiting" or the opponent's name, depending on the branch
      // taken above.
      holder.titleText.setText(login);
      holder.parentLayout.setBackgroundResource(status);
   }

   @Override
   public OngoingViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
      final Context context = parent.getContext();
      final LayoutInflater inflater = LayoutInflater.from(context);
      final View view = inflater.inflate(R.layout.ongoing_view_row, parent, false);

      return new OngoingViewHolder(view);
   }

   @Override
   public int getItemCount() {
      if (challenges == null || challenges.size() == 0) {
         return 0;
      }

      return challenges.size();
   }

   public class OngoingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      TextView ongoingText;
      Button acceptInvite;
      Button rejectInvite;
      Button buttonRematch;
      private final LinearLayout rematchLayout;
      ImageButton btnDelete;
      private final Button buttonDeleteGame;
      LinearLayout invitationLayout;
      CardView cardView;
      BoardView boardView;
      TextView titleText;
      LinearLayout parentLayout;
      public View rowView;

      public OngoingViewHolder(final View view) {
         super(view);
         ongoingText = (TextView) view.findViewById(R.id.ongoing_text);

         acceptInvite = (Button) view.findViewById(R.id.accept_invite);
         acceptInvite.setOnClickListener(this);
         rejectInvite = (Button) view.findViewById(R.id.reject_invite);
         rejectInvite.setOnClickListener(this);

         buttonRematch = (Button) view.findViewById(R.id.button_rematch);
         buttonRematch.setOnClickListener(this);

         rematchLayout = (LinearLayout) view.findViewById(R.id.layoutRematch);

         btnDelete = view.findViewById(R.id.btnDelete);
         btnDelete.setOnClickListener(this);


         buttonDeleteGame = view.findViewById(R.id.button_delete_game);
         buttonDeleteGame.setOnClickListener(this);

         invitationLayout = (LinearLayout) view.findViewById(R.id.invitations_linear_layout);

         cardView = (CardView) view.findViewById(R.id.ongoing_cardview);
         boardView = (BoardView) view.findViewById(R.id.boardView);

         titleText = (TextView) view.findViewById(R.id.title_ongoing);
         parentLayout = (LinearLayout) view.findViewById(R.id.parentOngoingLayout);


         this.rowView = view;
         // Row taps and every button share one onClick, which tells them apart by view id.
         view.setOnClickListener(this);
      }

      @Override
      public void onClick(final View view) {
         final int position = getAdapterPosition();
         if (position == RecyclerView.NO_POSITION) {
            return;
         }
         final Challenge challenge = challenges.get(position);

         final int id = view.getId();

         final Integer gameStatus = challenge.getGameState().getStatus();
         // Pending challenges only react to the invitation and delete buttons
         if (gameStatus == 0 && id != R.id.accept_invite && id != R.id.reject_invite && id != R.id.btnDelete) {
            return;
         }

         // The callback receives every tap that passes the status check, including plain row taps,
         // and decides what the id means.
         listener.onChallengeUpdate(id, challenge);

         if (id == R.id.reject_invite) {
            // Only rejection is handled locally. The challenge is dropped from this list at its
            // current adapter position, and with a screen reader on, the rejection is announced.
            challenges.remove(getAdapterPosition());
            notifyDataSetChanged();

            if (MoveAnnouncer.supportsScreenReader(activity)) {
               MoveAnnouncer.announceResource(activity, R.string.acc_invite_rejected);
            }
         }
      }
   }
}
