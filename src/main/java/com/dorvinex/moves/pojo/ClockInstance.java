/*
 * Carries a snapshot of a two-sided clock between Android components: the LocalGameClock settings
 * plus both remaining times and two flags. writeToParcel and the Parcel constructor must handle
 * the fields in the same order, because a Parcel stores values by position, not by name. CREATOR
 * is what the platform calls to rebuild an instance.
 */
package com.dorvinex.moves.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class ClockInstance implements Parcelable {
    
    public LocalGameClock localGameClock;
    
    /**
     * Both times are plain longs with no range check, so zero or negative values pass through the
     * parcel unchanged.
     */
    public long playerTimeLeft;
    public long oppTimeLeft;
    public boolean myClock; //yes when it is your clock
    public boolean isClockSupported;


    @Override
    public String toString() {
        return "ClockInstance{" +
                "localGameClock=" + localGameClock +
                ", playerTimeLeft=" + playerTimeLeft +
                ", oppTimeLeft=" + oppTimeLeft +
                ", myClock=" + myClock +
                ", isClockSupported=" + isClockSupported +
                '}';
    }

    public ClockInstance() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the class name before the fields, and a null clock is written as
        // a null marker that readParcelable turns back into null.
        dest.writeParcelable(this.localGameClock, flags);
        dest.writeLong(this.playerTimeLeft);
        dest.writeLong(this.oppTimeLeft);
        // Booleans travel as one byte, 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte(this.myClock ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isClockSupported ? (byte) 1 : (byte) 0);
    }

    protected ClockInstance(Parcel in) {
        this.localGameClock = in.readParcelable(LocalGameClock.class.getClassLoader());
        this.playerTimeLeft = in.readLong();
        this.oppTimeLeft = in.readLong();
        this.myClock = in.readByte() != 0;
        this.isClockSupported = in.readByte() != 0;
    }

    public static final Creator<ClockInstance> CREATOR = new Creator<ClockInstance>() {
        @Override
        public ClockInstance createFromParcel(Parcel source) {
            return new ClockInstance(source);
        }

        @Override
        public ClockInstance[] newArray(int size) {
            return new ClockInstance[size];
        }
    };
}
