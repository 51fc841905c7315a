/*
 * Describes one game setup and its saved state: mode, both players, result, blindfold settings,
 * identifiers and the game text. It can travel either as a Parcel or through Java serialization.
 * The players are parcelled with writeParcelable, which records the concrete class, so an
 * EnginePlayer held in white or black comes back as an EnginePlayer. The nested BlindfoldInfo
 * holds the blindfold options and is parcelled the same way. OnlineGamePlay appends its own fields
 * after this class's, so a field added here must go at the same position in both writeToParcel and
 * the Parcel constructor.
 */
package com.dorvinex.moves.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class GamePlay implements Parcelable, Serializable {

    /**
     * An explicit serial version stops Java serialization from deriving one from the class shape;
     * fields missing from older serialized data are read as their default values.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Possible values for mode; the field itself is a plain int and accepts any number.
     */
    public static final int MODE_USER_VS_ENGINE = 1;
    public static final int MODE_USER_VS_USER = 2;
    public static final int MODE_ENGINE_VS_ENGINE = 3;
    public static final int MODE_CM_VS_SQUAREOFF = 12;

    public int mode;

    public UserPlayer white;
    public UserPlayer black;

    /**
     * Starts at -1 until a result is set; the class defines no other result values.
     */
    public int result = -1;

    public String date;

    public boolean isUserWhite;

    /**
     * May be null; the parcel then carries a null marker and the reader returns null.
     */
    public BlindfoldInfo blindfoldInfo;

    public String gameId;
    public String pgn;
    public boolean isResume;
    public boolean isAutoAi;

    @Override
    public String toString() {
        return "GamePlay{" +
                "mode=" + mode +
                ", white=" + white +
                ", black=" + black +
                ", result=" + result +
                ", date='" + date + '\'' +
                ", isUserWhite=" + isUserWhite +
                ", blindfoldInfo=" + blindfoldInfo +
                ", gameId='" + gameId + '\'' +
                ", pgn='" + pgn + '\'' +
                ", isResume=" + isResume +
                '}';
    }

    public GamePlay() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mode);
        dest.writeParcelable(this.white, flags);
        dest.writeParcelable(this.black, flags);
        dest.writeInt(this.result);
        dest.writeString(this.date);
        dest.writeByte(this.isUserWhite ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.blindfoldInfo, flags);
        dest.writeString(this.gameId);
        dest.writeString(this.pgn);
        dest.writeByte(this.isResume ? (byte) 1 : (byte) 0);
        // isAutoAi is written last and read last, and OnlineGamePlay's fields follow directly
        // after it in the same parcel.
        dest.writeByte(this.isAutoAi ? (byte) 1 : (byte) 0);
    }

    protected GamePlay(Parcel in) {
        this.mode = in.readInt();
        // The class loader passed here only helps find classes, while the recorded class name
        // decides which CREATOR runs, so subclasses survive the round trip.
        this.white = in.readParcelable(UserPlayer.class.getClassLoader());
        this.black = in.readParcelable(UserPlayer.class.getClassLoader());
        this.result = in.readInt();
        this.date = in.readString();
        this.isUserWhite = in.readByte() != 0;
        this.blindfoldInfo = in.readParcelable(BlindfoldInfo.class.getClassLoader());
        this.gameId = in.readString();
        this.pgn = in.readString();
        this.isResume = in.readByte() != 0;
        this.isAutoAi = in.readByte() != 0;
    }

    public static final Creator<GamePlay> CREATOR = new Creator<GamePlay>() {
        @Override
        public GamePlay createFromParcel(Parcel source) {
            return new GamePlay(source);
        }

        @Override
        public GamePlay[] newArray(int size) {
            return new GamePlay[size];
        }
    };

    /**
     * Values meant for BlindfoldInfo.blindfoldType; they are declared on the outer class, and
     * nothing here enforces them.
     */
    public static final int BLINDFOLD_TYPE_NONE = 0;
    public static final int BLINDFOLD_TYPE_USER_PIECES = 1;
    public static final int BLINDFOLD_TYPE_OPP_PIECES = 2;
    public static final int BLINDFOLD_TYPE_ALL = 3;


    /**
     * Blindfold options kept with a GamePlay; it is Serializable as well, so the outer class can
     * be serialized whole.
     */
    public static class BlindfoldInfo implements Parcelable, Serializable {

        private static final long serialVersionUID = 1L;
        public int blindfoldType;
        public boolean announceMoves;
        public boolean speechInput;

        @Override
        public String toString() {
            return "BlindfoldInfo{" +
                    "blindfoldType=" + blindfoldType +
                    ", announceMoves=" + announceMoves +
                    ", speechInput=" + speechInput +
                    '}';
        }

        public BlindfoldInfo() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.blindfoldType);
            dest.writeByte(this.announceMoves ? (byte) 1 : (byte) 0);
            dest.writeByte(this.speechInput ? (byte) 1 : (byte) 0);
        }

        /**
         * Public, unlike the other Parcel constructors in this package; it reads the type, then
         * the two flags, in the order writeToParcel writes them.
         */
        public BlindfoldInfo(Parcel in) {
            this.blindfoldType = in.readInt();
            this.announceMoves = in.readByte() != 0;
            this.speechInput = in.readByte() != 0;
        }

        public static final Creator<BlindfoldInfo> CREATOR = new Creator<BlindfoldInfo>() {
            @Override
            public BlindfoldInfo createFromParcel(Parcel source) {
                return new BlindfoldInfo(source);
            }

            @Override
            public BlindfoldInfo[] newArray(int size) {
                return new BlindfoldInfo[size];
            }
        };
    }

}
