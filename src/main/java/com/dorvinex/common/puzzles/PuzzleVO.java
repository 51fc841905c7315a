/*
 * Holds one puzzle's data; Gson fills it through the SerializedName keys, and it travels in
 * intents as a Parcelable.
 */
package com.dorvinex.common.puzzles;

import android.os.Parcel;
import android.os.Parcelable;

public class PuzzleVO implements Parcelable {

    @com.google.gson.annotations.SerializedName("puzzleId")
    public String puzzleId;

    @com.google.gson.annotations.SerializedName("title")
    public String title;

    @com.google.gson.annotations.SerializedName("toPlay")
    public int toPlay;

    @com.google.gson.annotations.SerializedName("gameInfo")
    public String gameInfo;

    @com.google.gson.annotations.SerializedName("fen")
    public String fen;

    @com.google.gson.annotations.SerializedName("level")
    public int level;

    @com.google.gson.annotations.SerializedName("notation")
    public String notation;

    @com.google.gson.annotations.SerializedName("animateMove")
    public String animateMove;

    @com.google.gson.annotations.SerializedName("gameLink")
    public String gameLink;

    public PuzzleVO() {
    }

    /**
     * Used in the puzzle screen's debug log lines.
     */
    @Override
    public String toString() {
        return "PuzzleVO{" +
                "puzzleId='" + puzzleId + '\'' +
                ", title='" + title + '\'' +
                ", toPlay=" + toPlay +
                ", gameInfo='" + gameInfo + '\'' +
                ", fen='" + fen + '\'' +
                ", level=" + level +
                ", notation='" + notation + '\'' +
                ", animateMove='" + animateMove + '\'' +
                ", gameLink='" + gameLink + '\'' +
                '}';
    }

    /**
     * 0 means the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.puzzleId);
        dest.writeString(this.title);
        dest.writeInt(this.toPlay);
        dest.writeString(this.gameInfo);
        dest.writeString(this.fen);
        dest.writeInt(this.level);
        dest.writeString(this.notation);
        dest.writeString(this.animateMove);
        dest.writeString(this.gameLink);
    }

    /**
     * Reads the fields back in the same order that writeToParcel wrote them.
     */
    protected PuzzleVO(Parcel in) {
        this.puzzleId = in.readString();
        this.title = in.readString();
        this.toPlay = in.readInt();
        this.gameInfo = in.readString();
        this.fen = in.readString();
        this.level = in.readInt();
        this.notation = in.readString();
        this.animateMove = in.readString();
        this.gameLink = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<PuzzleVO> CREATOR = new Creator<PuzzleVO>() {
        @Override
        public PuzzleVO createFromParcel(Parcel source) {
            return new PuzzleVO(source);
        }

        @Override
        public PuzzleVO[] newArray(int size) {
            return new PuzzleVO[size];
        }
    };
}
