/*
 * Holds one player's identity and profile strings (id, email, user name, photo URL, registration
 * token and display name) for passing in a Parcel. All six fields are strings written and read in
 * one fixed order. Because every slot has the same type, a swap between the two methods would not
 * fail; it would put values into the wrong fields.
 */
package com.dorvinex.moves.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalPlayer implements Parcelable {
    public String playerId;
    public String email;
    public String userName;
    public String photoUrl;
    public String regToken;
    public String displayName;

    /**
     * Prints the first five fields under the label Player.
     */
    @Override
    public String toString() {
        return "Player{" +
                "playerId='" + playerId + '\'' +
                ", email='" + email + '\'' +
                ", userName='" + userName + '\'' +
                ", photoUrl='" + photoUrl + '\'' +
                ", mRegToken='" + regToken + '\'' +
                '}';
    }

    public LocalPlayer() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString returns it as null, so unset fields survive the
        // round trip.
        dest.writeString(this.playerId);
        dest.writeString(this.email);
        dest.writeString(this.userName);
        dest.writeString(this.photoUrl);
        dest.writeString(this.regToken);
        dest.writeString(this.displayName);
    }

    protected LocalPlayer(Parcel in) {
        this.playerId = in.readString();
        this.email = in.readString();
        this.userName = in.readString();
        this.photoUrl = in.readString();
        this.regToken = in.readString();
        this.displayName = in.readString();
    }

    public static final Creator<LocalPlayer> CREATOR = new Creator<LocalPlayer>() {
        @Override
        public LocalPlayer createFromParcel(Parcel source) {
            return new LocalPlayer(source);
        }

        @Override
        public LocalPlayer[] newArray(int size) {
            return new LocalPlayer[size];
        }
    };
}
