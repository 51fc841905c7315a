/*
 * Describes a player by name, side and type, and can be passed in a Parcel or through Java
 * serialization. It is the base of EnginePlayer, whose parcel begins with these three fields, so
 * the order here also fixes the start of that layout. GamePlay stores both kinds in the same
 * fields.
 */
package com.dorvinex.moves.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class UserPlayer implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    public String name;
    public static final int TYPE_HUMAN = 1;
    public static final int TYPE_ENGINE = 2;
    
    public String side;
    /**
     * Meant to hold TYPE_HUMAN or TYPE_ENGINE, but it defaults to 0 and accepts any int.
     */
    public int type;
    
    @Override
    public String toString() {
        return "UserPlayer{" +
                "name='" + name + '\'' +
                ", side='" + side + '\'' +
                ", type=" + type +
                '}';
    }
    
    public UserPlayer() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.side);
        dest.writeInt(this.type);
    }

    /**
     * Protected so subclasses can call it with super(in) and then read their own fields.
     */
    protected UserPlayer(Parcel in) {
        this.name = in.readString();
        this.side = in.readString();
        this.type = in.readInt();
    }

    public static final Creator<UserPlayer> CREATOR = new Creator<UserPlayer>() {
        @Override
        public UserPlayer createFromParcel(Parcel source) {
            return new UserPlayer(source);
        }

        @Override
        public UserPlayer[] newArray(int size) {
            return new UserPlayer[size];
        }
    };
}
