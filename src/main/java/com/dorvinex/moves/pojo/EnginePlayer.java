/*
 * Extends UserPlayer with a difficulty value and its own type field. It parcels by letting the
 * superclass write its fields first and then appending its own, and the Parcel constructor calls
 * super(in) first, so both sides stay aligned.
 */
package com.dorvinex.moves.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class EnginePlayer extends UserPlayer implements Parcelable {
    
    public int difficulty;
    /**
     * Starts at TYPE_ENGINE; this field is separate from the type field declared in UserPlayer,
     * which the superclass writes and reads on its own.
     */
    public int type = TYPE_ENGINE;
    
    @Override
    public String toString() {
        return "EnginePlayer{" +
                "difficulty=" + difficulty +
                ", type=" + type +
                '}';
    }

    public EnginePlayer() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.difficulty);
        dest.writeInt(this.type);
    }

    protected EnginePlayer(Parcel in) {
        super(in);
        this.difficulty = in.readInt();
        this.type = in.readInt();
    }

    /**
     * This CREATOR hides UserPlayer.CREATOR, so a parcel whose recorded class is EnginePlayer is
     * rebuilt as an EnginePlayer with the extra fields.
     */
    public static final Creator<EnginePlayer> CREATOR = new Creator<EnginePlayer>() {
        @Override
        public EnginePlayer createFromParcel(Parcel source) {
            return new EnginePlayer(source);
        }

        @Override
        public EnginePlayer[] newArray(int size) {
            return new EnginePlayer[size];
        }
    };
}
