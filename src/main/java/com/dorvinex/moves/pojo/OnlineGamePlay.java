/*
 * Extends GamePlay with a challenge id and the LocalChallenge it belongs to. writeToParcel lets
 * GamePlay write its fields first and then appends these two, and the Parcel constructor calls
 * super(in) before reading them, so the two sides stay aligned.
 */
package com.dorvinex.moves.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class OnlineGamePlay extends GamePlay implements Parcelable {

    public String challengeId;

    public LocalChallenge challenge;

    public OnlineGamePlay() {
        super();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.challengeId);
        dest.writeParcelable(this.challenge, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected OnlineGamePlay(Parcel in) {
        super(in);
        this.challengeId = in.readString();
        this.challenge = in.readParcelable(LocalChallenge.class.getClassLoader());
    }

    /**
     * Hides GamePlay.CREATOR, so readParcelable on a parcel that records this class also rebuilds
     * the challenge fields.
     */
    public static final Creator<OnlineGamePlay> CREATOR = new Creator<OnlineGamePlay>() {
        @Override
        public OnlineGamePlay createFromParcel(Parcel source) {
            return new OnlineGamePlay(source);
        }

        @Override
        public OnlineGamePlay[] newArray(int size) {
            return new OnlineGamePlay[size];
        }
    };
}
