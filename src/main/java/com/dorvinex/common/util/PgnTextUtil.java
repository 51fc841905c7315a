/*
 * Formats PGN text for display and writing: turns NAG codes into symbols, shortens player names,
 * and builds date, move-time comment and clock strings. All methods are static and stateless.
 * extractPlayerName relies on stripParentheses and on MainUtil's emptiness and digit checks, and
 * formatSeconds delegates to formatTime.
 */
package com.dorvinex.common.util;

import app.core.MainUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PgnTextUtil {

    /**
     * Only the first kind of code found in the if chain is replaced per call, so a text holding
     * both "$1" and "$2" gets just its "$1" entries converted. Longer codes are tested before
     * their prefixes ("$142" and "$146" before "$14", "$10" to "$19" before "$1", "$44" before
     * "$4"), because contains("$1") would also match "$14" and turn it into "!4".
     */
    public static String replaceNagsWithSymbols(String txt){
        String digits = txt.replaceAll("\\D+","");
        try {
            Integer.parseInt(digits);
        } catch (NumberFormatException nfe){
        }

        if(txt.contains("$142")){
            return txt.replace("$142", "\u2313");
        }
        else if(txt.contains("$146")){
            return txt.replace("$146", "N");
        }
        else if(txt.contains("$10")){
            return txt.replace("$10", "=");
        }
        else if(txt.contains("$11")){
            return txt.replace("$11", "=");
        }
        else if(txt.contains("$12")){
            return txt.replace("$12", "=");
        }
        else if(txt.contains("$13")){
            return txt.replace("$13", "\u221e");
        }
        else if(txt.contains("$14")){
            return txt.replace("$14", "+/=");
        }
        else if(txt.contains("$15")){
            return txt.replace("$15", "=/+");
        }
        else if(txt.contains("$16")){
            return txt.replace("$16", "\u00b1");
        }

        else if(txt.contains("$17")){
            return txt.replace("$17", "-/+");
        }
        else if(txt.contains("$18")){
            return txt.replace("$18", "+-");
        }
        else if(txt.contains("$19")){
            return txt.replace("$19", "-+");
        }
        else if(txt.contains("$44")){
            return txt.replace("$44", "=/\u221e");
        } else if(txt.contains("$1")){
            return txt.replace("$1", "!");
        } else if(txt.contains("$2")){
            return txt.replace("$2", "?");
        }else if(txt.contains("$3")){
            return txt.replace("$3", "!!");
        }
        else if(txt.contains("$4")){
            return txt.replace("$4", "??");
        }
        else if(txt.contains("$5")){
            return txt.replace("$5", "!?");
        }else if(txt.contains("$6")){
            return txt.replace("$6", "?!");
        }
        return txt;
    }

    public static String formatPlayerName(String pname){
        return formatPlayerName(pname, true);
    }

    /**
     * Shortens "Surname, Given Names" to the surname plus the first given initial: "Smith, John"
     * gives "Smith, J" with comma_sep, or "Smith J" without. Names with no comma or a leading
     * comma, empty names and null come back unchanged, and "Smith," gives "Smith, ".
     */
    public static String formatPlayerName(String rawName, boolean comma_sep){
        String name = rawName;
        if(name != null && name.length() > 0) {
            int indexOfComma = name.indexOf(',');
            if (indexOfComma > 0) {
                String givenNames = name.substring(indexOfComma + 1).trim();
                String initial = "";
                if (givenNames.length() > 0) {
                    initial = String.valueOf(givenNames.charAt(0));
                }
                String lastName = name.substring(0, indexOfComma);
                if (comma_sep) {
                    name = lastName + ", " + initial;
                } else {
                    name = lastName + " " + initial;
                }
            }
        }
        return name;
    }
    /**
     * Remove dates like (1937-), parentheses
     */
    public static String extractPlayerName(String pgnPlayer) {
        // stripParentheses removes everything from the first '(' to the last ')', so "Smith, John
        // (GM)" becomes "Smith, John " and "Smith" is taken before the comma.
        if (!MainUtil.isEmpty(pgnPlayer)) {
            String name = stripParentheses(pgnPlayer);
            // a comma follows the surname
            int firstSpace = name.indexOf(',');
            // The text before the comma is used only if it is longer than one character and has no
            // '.', so a leading initial such as "J." falls back to the space rule.
            if (firstSpace > 0 && name.substring(0, firstSpace).length() > 1 && name.substring(0, firstSpace).indexOf('.') < 0) {
                name = name.substring(0, firstSpace);
            } else {
                firstSpace = name.indexOf(' ');


                // Examples: "J Smith" gives "Smith", while "Smith JA" keeps "Smith" because "JA"
                // is only two characters.
                if (firstSpace > 0) {
                    if (name.substring(firstSpace + 1).length() > 2) { // if string after space >2 then its a surname
                        name = name.substring(firstSpace + 1); // forget the initial
                    } else {
                        name = name.substring(0, firstSpace); // take only the first word
                    }
                }
            }
            // keep the original name when the extracted one is numeric or contains a digit
            if(!MainUtil.isNumeric(name) && !MainUtil.containsDigit(name)){
                pgnPlayer = name;
            }
            // Trimming runs on either result, dropping the space left where parentheses were
            // removed.
            pgnPlayer = pgnPlayer.trim();

        }
        return pgnPlayer;
    }

    /**
     * Produces the PGN Date tag form, with year, month and day separated by dots, in the device's
     * default time zone.
     */
    public static String currentDate(){
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
        return df.format(new Date());
    }

    /**
     * For example, "0:00:05" becomes "[%emt 0:00:05]".
     */
    public static String formatComment(String comment){
        return "[%emt " + comment + "]";
    }

    private static String stripParentheses(String pgnPlayer){
        return pgnPlayer.replaceAll("\\(.*\\)","");
    }

    /**
     * 3725 seconds is 1 hour, 2 minutes and 5 seconds, giving "1:02:05"; hours are never padded
     * and always shown, even as "0".
     */
    public static String formatDuration(long elapsedSeconds){
        long hours = elapsedSeconds / 3600;
        long minutes =(elapsedSeconds % 3600) / 60;
        long seconds = elapsedSeconds % 60;

        return  hours + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
    }

    /**
     * 65 seconds gives formatTime(0, 1, 5), which returns "1:05".
     */
    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes =(seconds % 3600) / 60;
        int secs = seconds % 60;
        return formatTime(hours, minutes, secs);
    }

    /**
     * Format time in format to show in clock like in
     * "99:59","9:59","1:09","59"
     * hours, minutes and seconds values are formatted separately
     */
    public static String formatTime(int hours, int minutes, int seconds) {
        // Expects minutes and seconds from 0 to 59. With no hours and no minutes only the seconds
        // field shows: 0 gives "0" because "00" is replaced, but 7 stays "07".
        String minutesString;
        String secondsString;
        if (minutes == 0) {
            minutesString = "00";
        } else if (minutes < 10) {
            minutesString = "0" + minutes;
        } else {
            minutesString = "" + minutes;
        }
        if (seconds == 0) {
            secondsString = "00";
        } else if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }
        String timeString;
        if (hours > 0) {
            timeString = hours + ":" + minutesString + ":" + secondsString;
        } else if(minutes > 0) {
            timeString = minutes + ":" + secondsString;
        } else {
            timeString = secondsString.replace("00", "0");
        }
        return timeString;
    }

    /**
     * Pads only values below 10, so 7 gives "07" and 125 stays "125".
     */
    public static String padTwoDigits(long duration){
        if(duration < 10){
            return "0" + duration;
        }
        return String.valueOf(duration);
    }

}
