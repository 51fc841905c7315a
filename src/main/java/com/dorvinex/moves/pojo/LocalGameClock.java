/*
 * Holds the clock settings of a game: a ready flag, a clock type code, a time string and the start
 * timestamp, and can be sent in a Parcel. The two ints go first, then the string, then the long,
 * and the Parcel constructor reads them back in that same order. ClockInstance and LocalChallenge
 * both nest this class inside their own parcels.
 */
package com.dorvinex.moves.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalGameClock implements Parcelable {
    /**
     * Parcelled with writeInt, so it keeps whatever int was set, not only 0 or 1.
     */
    public int clockReady;//0 if not and 1 if yes
    public int clockType;
    /**
     * A string that is never parsed here; null passes through the parcel as null.
     */
    public String time;
    public long gameStartTimestamp;

    @Override
    public String toString() {
        return "LocalGameClock{" +
                "clockReady=" + clockReady +
                ", clockType=" + clockType +
                ", time='" + time + '\'' +
                ", gameStartTimestamp=" + gameStartTimestamp +
                '}';
    }

    public LocalGameClock() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.clockReady);
        dest.writeInt(this.clockType);
        dest.writeString(this.time);
        dest.writeLong(this.gameStartTimestamp);
    }

    protected LocalGameClock(Parcel in) {
        this.clockReady = in.readInt();
        this.clockType = in.readInt();
        this.time = in.readString();
        this.gameStartTimestamp = in.readLong();
    }

    public static final Creator<LocalGameClock> CREATOR = new Creator<LocalGameClock>() {
        @Override
        public LocalGameClock createFromParcel(Parcel source) {
            return new LocalGameClock(source);
        }

        @Override
        public LocalGameClock[] newArray(int size) {
            return new LocalGameClock[size];
        }
    };
}
