/*
 * Holds the live state of one game: status and result codes, whose move it is, the lm and lp
 * values, the position string, a draw-offer marker and each side's move time. writeToParcel writes
 * twelve values with ints and strings interleaved, and the Parcel constructor reads them back in
 * the same order. A line moved on either side would shift every later field.
 */
package com.dorvinex.moves.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalGameState implements Parcelable {
    public int status;
    public int subStatus;
    public int result;
    public int subResult;
    /**
     * An int, not a boolean; it is written with writeInt and keeps any value set.
     */
    public int isMoveOfP1;
    public String lm;
    public int lp;
    /**
     * Package-private, unlike the other fields, yet it is still written to and read from the
     * parcel and shown by toString.
     */
    int ack;
    /**
     * A string that is never parsed here; null survives the parcel as null.
     */
    public String fen;

    public int drawOfferedBy;
    /**
     * The two move times are longs written last, p1 before p2, and read back in that order.
     */
    public long p1MoveTime;
    public long p2MoveTime;

    @Override
    public String toString() {
        return "LocalGameState{" +
                "status=" + status +
                ", subStatus=" + subStatus +
                ", result=" + result +
                ", subResult=" + subResult +
                ", isMoveOfP1=" + isMoveOfP1 +
                ", lm='" + lm + '\'' +
                ", lp=" + lp +
                ", ack=" + ack +
                ", fen='" + fen + '\'' +
                ", drawOfferedBy=" + drawOfferedBy +
                ", p1MoveTime=" + p1MoveTime +
                ", p2MoveTime=" + p2MoveTime +
                '}';
    }

    public LocalGameState() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeInt(this.subStatus);
        dest.writeInt(this.result);
        dest.writeInt(this.subResult);
        dest.writeInt(this.isMoveOfP1);
        dest.writeString(this.lm);
        dest.writeInt(this.lp);
        dest.writeInt(this.ack);
        dest.writeString(this.fen);
        dest.writeInt(this.drawOfferedBy);
        dest.writeLong(this.p1MoveTime);
        dest.writeLong(this.p2MoveTime);
    }

    protected LocalGameState(Parcel in) {
        this.status = in.readInt();
        this.subStatus = in.readInt();
        this.result = in.readInt();
        this.subResult = in.readInt();
        this.isMoveOfP1 = in.readInt();
        this.lm = in.readString();
        this.lp = in.readInt();
        this.ack = in.readInt();
        this.fen = in.readString();
        this.drawOfferedBy = in.readInt();
        this.p1MoveTime = in.readLong();
        this.p2MoveTime = in.readLong();
    }

    public static final Creator<LocalGameState> CREATOR = new Creator<LocalGameState>() {
        @Override
        public LocalGameState createFromParcel(Parcel source) {
            return new LocalGameState(source);
        }

        @Override
        public LocalGameState[] newArray(int size) {
            return new LocalGameState[size];
        }
    };
}
