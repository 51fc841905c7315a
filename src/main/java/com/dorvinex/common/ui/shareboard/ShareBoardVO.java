/*
 * Carries a shared board between screens as a Parcelable: FEN, orientation, last-move squares,
 * board color, highlight type, and two-entry arrays of players, clocks, federations and ratings.
 * writeToParcel and the Parcel constructor go through the fields in the same order, so any field
 * that is added or moved must change in both.
 */
package com.dorvinex.common.ui.shareboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class ShareBoardVO implements Parcelable {
    /**
     * Raw Creator that the platform calls to rebuild the object, for example from
     * getParcelableExtra.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ShareBoardVO createFromParcel(Parcel in) {
            return new ShareBoardVO(in);
        }

        @Override
        public ShareBoardVO[] newArray(int size) {
            return new ShareBoardVO[size];
        }
    };
    public String fen;
    public int color;
    public String result;
    public int highlightType;
    boolean flipped;
    /**
     * {-1, -1} marks no square, the same value applyPosition uses when nothing is highlighted.
     */
    int[] fromXY = new int[]{-1, -1};
    int[] toXY = new int[]{-1, -1};

    /**
     * Index 0 is white and 1 is black for all four arrays.
     */
    String[] players = new String[2];
    String[] clocks = new String[2];
    String[] feds = new String[2];
    String[] ratings = new String[2];

    public ShareBoardVO(Parcel parcel) {
        fen = parcel.readString();
        // Booleans travel as a byte, 1 for true and 0 for false.
        flipped = parcel.readByte() != 0;
        // readIntArray and readStringArray fill these preallocated arrays in place, so the sender
        // must write arrays of the same length, two.
        parcel.readIntArray(fromXY);
        parcel.readIntArray(toXY);
        color = parcel.readInt();
        parcel.readStringArray(players);
        result = parcel.readString();
        parcel.readStringArray(clocks);
        parcel.readStringArray(feds);
        parcel.readStringArray(ratings);
        highlightType = parcel.readInt();
    }

    @Override
    public String toString() {
        return "ShareBoardVO{" +
                "fen='" + fen + '\'' +
                ", flipped=" + flipped +
                ", fromXY=" + Arrays.toString(fromXY) +
                ", toXY=" + Arrays.toString(toXY) +
                ", color=" + color +
                ", players=" + Arrays.toString(players) +
                ", result='" + result + '\'' +
                ", clocks=" + Arrays.toString(clocks) +
                ", feds=" + Arrays.toString(feds) +
                ", rating=" + Arrays.toString(ratings) +
                ", sqHighlightType=" + highlightType +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fen);
        dest.writeByte((byte) (flipped ? 1 : 0));
        dest.writeIntArray(fromXY);
        dest.writeIntArray(toXY);
        dest.writeInt(color);
        dest.writeStringArray(players);
        dest.writeString(result);
        dest.writeStringArray(clocks);
        dest.writeStringArray(feds);
        dest.writeStringArray(ratings);
        dest.writeInt(highlightType);
    }
}
