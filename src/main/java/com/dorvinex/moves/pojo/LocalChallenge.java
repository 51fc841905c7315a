/*
 * Carries a challenge between two LocalPlayer entries together with its game text, timestamps,
 * type codes and the nested LocalGameState and LocalGameClock, so a whole challenge can go into a
 * Parcel. writeToParcel writes the nested objects with writeParcelable, and the Parcel constructor
 * reads them back with their own class loaders in the same sequence. Any new field must go at the
 * same place in both methods. OnlineGamePlay embeds one of these, so this layout is also part of
 * that class's parcel.
 */
package com.dorvinex.moves.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalChallenge implements Parcelable {

    public String challengeId;
    public long challengeCreateDate;

    /**
     * Stored and parcelled as an int; values other than 1 and 0 are not rejected.
     */
    public int isWhite; //1 white, 0 black
    public LocalPlayer p1;
    public LocalPlayer p2;

    public String pgn;

    public long lastModified;
    /**
     * An int flag parcelled with writeInt; nothing limits it to 0 or 1.
     */
    public int isQuickGame;

    public int challengeType;
    public int challengeSubType;


    /**
     * Either nested object may be null; writeParcelable writes a null marker and readParcelable
     * returns null for it.
     */
    public LocalGameState gameState;
    public LocalGameClock gameClock;

    @Override
    public String toString() {
        return "LocalChallenge{" +
                "challengeId='" + challengeId + '\'' +
                ", challengeCreateDate=" + challengeCreateDate +
                ", isWhite=" + isWhite +
                ", p1=" + p1 +
                ", p2=" + p2 +
                ", pgn='" + pgn + '\'' +
                ", lastModified=" + lastModified +
                ", isQuickGame=" + isQuickGame +
                ", gameState=" + gameState +
                ", gameClock=" + gameClock +
                '}';
    }

    public LocalChallenge() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.challengeId);
        dest.writeLong(this.challengeCreateDate);
        dest.writeInt(this.isWhite);
        dest.writeParcelable(this.p1, flags);
        dest.writeParcelable(this.p2, flags);
        dest.writeString(this.pgn);
        dest.writeLong(this.lastModified);
        dest.writeInt(this.isQuickGame);
        dest.writeInt(this.challengeType);
        dest.writeInt(this.challengeSubType);
        dest.writeParcelable(this.gameState, flags);
        dest.writeParcelable(this.gameClock, flags);
    }

    protected LocalChallenge(Parcel in) {
        this.challengeId = in.readString();
        this.challengeCreateDate = in.readLong();
        this.isWhite = in.readInt();
        // p1 and p2 are read in the order they were written; both have the same type, so swapping
        // these reads would swap the players without any error.
        this.p1 = in.readParcelable(LocalPlayer.class.getClassLoader());
        this.p2 = in.readParcelable(LocalPlayer.class.getClassLoader());
        this.pgn = in.readString();
        this.lastModified = in.readLong();
        this.isQuickGame = in.readInt();
        this.challengeType = in.readInt();
        this.challengeSubType = in.readInt();
        this.gameState = in.readParcelable(LocalGameState.class.getClassLoader());
        this.gameClock = in.readParcelable(LocalGameClock.class.getClassLoader());
    }

    public static final Creator<LocalChallenge> CREATOR = new Creator<LocalChallenge>() {
        @Override
        public LocalChallenge createFromParcel(Parcel source) {
            return new LocalChallenge(source);
        }

        @Override
        public LocalChallenge[] newArray(int size) {
            return new LocalChallenge[size];
        }
    };
}
