/*
 * Holds one stored game record, with its id, game text, level, blindfold flag and takeback count,
 * in a form that can be passed in a Parcel. writeToParcel and the Parcel constructor use the same
 * order, two strings then three ints, and CREATOR rebuilds instances from it.
 */
package com.dorvinex.moves.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class GamesVO implements Parcelable {
    public String gameId;
    public String pgn;
    public int level;
    /**
     * An int rather than a boolean, so it is parcelled with writeInt; the class does not limit it
     * to 0 and 1.
     */
    public int isBlindfold;
    public int takebackCount;

    @Override
    public String toString() {
        return "GamesVO{" +
                "gameId='" + gameId + '\'' +
                ", pgn='" + pgn + '\'' +
                ", level=" + level +
                ", isBlindfold=" + isBlindfold +
                ", takebackCount=" + takebackCount +
                '}';
    }

    public GamesVO() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString gives null back, so a missing id or game text
        // survives the round trip.
        dest.writeString(this.gameId);
        dest.writeString(this.pgn);
        dest.writeInt(this.level);
        dest.writeInt(this.isBlindfold);
        dest.writeInt(this.takebackCount);
    }

    protected GamesVO(Parcel in) {
        this.gameId = in.readString();
        this.pgn = in.readString();
        this.level = in.readInt();
        this.isBlindfold = in.readInt();
        this.takebackCount = in.readInt();
    }

    public static final Creator<GamesVO> CREATOR = new Creator<GamesVO>() {
        @Override
        public GamesVO createFromParcel(Parcel source) {
            return new GamesVO(source);
        }

        @Override
        public GamesVO[] newArray(int size) {
            return new GamesVO[size];
        }
    };
}
