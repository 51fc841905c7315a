/*
 * Holds the header tags and comment text of one chess game, renders them as PGN text, and carries
 * them between Android components as a Parcelable. toPgn, which toString also uses, always writes
 * the Event, Date, White, Black and Result tags, and writes each other tag only when its value is
 * present. It then writes a blank line, the comment and the result token. The Parcel constructor
 * and writeToParcel must keep the same field order, because the parcel carries no field names.
 */
package com.dorvinex.common.pgn;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.MainUtil;

public class PGN implements Parcelable{

    public String white;
    public String black;
    public String eco;
    public String result;
    public String event;
    public String whiteElo, blackElo, site, fen, round;
    public String date;
    public String whiteClock, blackClock;
    public int ply;
    public String gameIndex;
    public String timeControl;
    public String annotator;
    public String comment ="";
    public String whiteFed, blackFed;
    public int flags;
    public int fcGameId;

    /**
     * These defaults give a fresh object values for the tags that are always written: "?" for each
     * player and "??" for event and date. Result stays null until toPgn replaces it with "*".
     */
    public PGN(){
        white =  "?";
        black= "?";
        eco = "";
        event = "??";
        date = "??";
        gameIndex = "1";


    }

    private String quote(String value){

        return "\"" + value + "\"";

    }

    /**
     * Reads every value from the argument, not from this object, so any instance can render
     * another. Tags come out in a fixed order. ply, flags, gameIndex and annotator are never
     * written.
     */
    public String toPgn(PGN pgn){
        StringBuilder sb = new StringBuilder();
        sb.append("[Event ");
        sb.append(quote(pgn.event));
        sb.append("]");
        sb.append('\n');
        // Each optional tag is left out whenever MainUtil.isEmpty reports its value as empty.
        if (!MainUtil.isEmpty(pgn.site)) {
            sb.append("[Site ");
            sb.append(quote(pgn.site));
            sb.append("]");
            sb.append('\n');
        }

        sb.append("[Date ");
        sb.append(quote(pgn.date));
        sb.append("]");
        sb.append('\n');

        sb.append("[White ");
        sb.append(quote(pgn.white));
        sb.append("]");
        sb.append('\n');
        sb.append("[Black ");
        sb.append(quote(pgn.black));
        sb.append("]");
        sb.append('\n');
        // Writes "*" back into the object as well as the output, so the Result tag and the closing
        // token agree and later calls see "*". For example, a null result gives [Result "*"] and
        // output that ends in " * ".
        if (MainUtil.isEmpty(pgn.result)) pgn.result = "*";

        sb.append("[Result ");
        sb.append(quote(pgn.result));
        sb.append("]");
        sb.append('\n');

        if (!MainUtil.isEmpty(pgn.whiteElo)) {
            sb.append("[WhiteElo ");
            sb.append(quote(pgn.whiteElo));
            sb.append("]");
            sb.append('\n');
        }

        if(!MainUtil.isEmpty(pgn.blackElo))
        {
            sb.append("[BlackElo ");
            sb.append(quote(pgn.blackElo));
            sb.append("]");
            sb.append('\n');
        }

        if(!MainUtil.isEmpty(pgn.eco))
        {
            sb.append("[ECO ");
            sb.append(quote(pgn.eco));
            sb.append("]");
            sb.append('\n');
        }

        if(!MainUtil.isEmpty(pgn.round))
        {
            sb.append("[Round ");
            sb.append(quote(pgn.round));
            sb.append("]");
            sb.append('\n');
        }

        if(!MainUtil.isEmpty(pgn.fen))
        {
            sb.append("[FEN ");
            sb.append(quote(pgn.fen));
            sb.append("]");
            sb.append('\n');
        }

        if(!MainUtil.isEmpty(pgn.whiteFed))
        {
            sb.append("[WhiteFed ");
            sb.append(quote(pgn.whiteFed));
            sb.append("]");
            sb.append('\n');
        }

        if(!MainUtil.isEmpty(pgn.blackFed))
        {
            sb.append("[BlackFed ");
            sb.append(quote(pgn.blackFed));
            sb.append("]");
            sb.append('\n');
        }

        if(!MainUtil.isEmpty(pgn.whiteClock))
        {
            sb.append("[WhiteClock ");
            sb.append(quote(pgn.whiteClock));
            sb.append("]");
            sb.append('\n');
        }

        if(!MainUtil.isEmpty(pgn.blackClock))
        {
            sb.append("[BlackClock ");
            sb.append(quote(pgn.blackClock));
            sb.append("]");
            sb.append('\n');
        }

        // Zero counts as "no id", so a default object gets no FCGameId tag.
        if(pgn.fcGameId !=0)
        {
            sb.append("[FCGameId ");
            sb.append(quote(String.valueOf(pgn.fcGameId)));
            sb.append("]");
            sb.append('\n');
        }

        if(!MainUtil.isEmpty(pgn.timeControl))
        {
            sb.append("[TimeControl ");
            sb.append(quote(pgn.timeControl));
            sb.append("]");
            sb.append('\n');
        }

        // This blank line ends the tag section. The comment field follows verbatim as the game
        // body.
        sb.append('\n');
        if(pgn.comment !=null) {

            sb.append(pgn.comment);
        }
        sb.append(" " + pgn.result + " ");


        return sb.toString();

    }

    public String toString()
    {
        return toPgn(this);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: a 16-string array, then three
     * ints, then three strings. readStringArray needs an array of the written length, so adding a
     * field to the array means changing both methods and the size 16.
     */
    public PGN(Parcel parcel)
    {
        String[] str = new String[16];
        parcel.readStringArray(str);
        comment = str[0];
        white = str[1];
        black = str[2];
        eco = str[3];
        result = str[4];
        event = str[5];
        whiteElo =  str[6];
        blackElo = str[7];
        fen =  str[8];
        date =  str[9];
        gameIndex = str[10];
        annotator  = str[11];
        site  = str[12];
        round  = str[13];
        whiteFed  = str[14];
        blackFed  = str[15];
        flags = parcel.readInt();
        ply = parcel.readInt();
        fcGameId = parcel.readInt();
        whiteClock = parcel.readString();
        blackClock = parcel.readString();
        timeControl = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        // The slot order in this array is the contract with the Parcel constructor. The clock and
        // time-control strings travel separately after the ints.
        dest.writeStringArray(new String[] {comment, white, black, eco,result, event,
                whiteElo,blackElo,fen,date,gameIndex,annotator,site,round,whiteFed,blackFed});
        dest.writeInt(flags);
        dest.writeInt(ply);
        dest.writeInt(fcGameId);
        dest.writeString(whiteClock);
        dest.writeString(blackClock);
        dest.writeString(timeControl);


    }

    /**
     * Android looks up this static field to rebuild a PGN from a Parcel or Bundle.
     */
    public static final Parcelable.Creator<PGN> CREATOR
            = new Parcelable.Creator<PGN>() {
        public PGN createFromParcel(Parcel in) {
            return new PGN(in);
        }

        public PGN[] newArray(int size) {
            return new PGN[size];
        }
    };
}
