/*
 * Reads and removes the bracketed %clk, %emt and %cal annotations in PGN comments.
 * extractBracketed pulls bracket contents out of a comment, and findClockComment picks the first
 * clock or move-time value from those entries. computeMoveTime and parseClockInfo turn clock text
 * into formatted durations through PgnTextUtil. stripAnnotations drops the same annotations so
 * only readable text remains. Everything is static and keeps no state besides the compiled
 * patterns.
 */
package app.board;

import app.core.MainUtil;

import com.dorvinex.common.util.PgnTextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for annotations inside PGN comments.
 */
public class PgnComments {

    /**
     * Pattern for arrow annotations.
     */
    public static final Pattern arrowPattern = Pattern.compile("\\[%cal .*?]");

    /**
     * Pattern for elapsed move times.
     */
    private static final Pattern moveTimePattern = Pattern.compile("\\[%emt .*?]");

    /**
     * Pattern for clocks.
     */
    public static final Pattern clockPattern = Pattern.compile("\\[%clk .*?]");

    static {
        Pattern.compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
    }

    /**
     * Each match of a pattern becomes one space, clocks first, then arrows, then move times, and
     * the result is trimmed: "[%clk 0:03:00] good move" becomes "good move". The non-greedy
     * patterns end each match at the first closing bracket.
     */
    public static String stripAnnotations(String fromComment) {
        String toComment = fromComment;

        // Strip clock codes
        Matcher matcher = clockPattern.matcher(toComment);
        while (matcher.find()) {
            toComment = matcher.replaceAll(" ");
        }

        // Strip arrow comments
        matcher = arrowPattern.matcher(toComment);
        while (matcher.find()) {
            toComment = matcher.replaceAll(" ");
        }

        // Strip move time comments
        matcher = moveTimePattern.matcher(toComment);
        while (matcher.find()) {
            toComment = matcher.replaceAll(" ");
        }

        toComment = toComment.trim();
        return toComment;
    }

    /**
     * Tokens are read by count: "1:02:03" gives hour 1, minute 2, second 3, and "4:05" gives
     * minute 4, second 5. Any other count formats all zeros, and a non-numeric token returns an
     * empty string because the builder is never filled.
     */
    public static String parseTimeString(String time) {
        StringBuilder sb = new StringBuilder();
        String[] tokens = time.split(":");
        try {
            int hour = (tokens.length == 3) ? Integer.parseInt(tokens[0]) : 0;
            int minute = (tokens.length == 3) ? Integer.parseInt(tokens[1]) : (tokens.length == 2) ? Integer.parseInt(tokens[0]) : 0;
            int seconds = (tokens.length == 3) ? Integer.parseInt(tokens[2]) : (tokens.length == 2) ? Integer.parseInt(tokens[1]) : 0;
            return PgnTextUtil.formatTime(hour, minute, seconds);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns null for empty text, for "-" or "?", and for numbers that fail to parse. "180+2"
     * gives formatDuration(180) with increment 2, "180" gives increment 0, "+2" gives a null time
     * with increment 2, and non-integer text without a plus gives a null time with increment 0.
     */
    public static ClockInfo parseClockInfo(String val) {
        boolean isTO = !MainUtil.isEmpty(val) && isValidClock(val);
        if (!isTO) {
            return null;
        }
        boolean hasIncrement = val.indexOf('+') > -1;

        try {
            String time = null;
            int timeInc = 0;
            if (hasIncrement) {
                int pos = val.indexOf('+');
                String extraTime = val.substring(pos + 1);
                timeInc = Integer.parseInt(extraTime);
                String mainTime = val.substring(0, pos);
                if (!MainUtil.isEmpty(mainTime)) {
                    time = PgnTextUtil.formatDuration(Integer.parseInt(mainTime));
                }
            } else if (isInteger(val)) { //180
                time = PgnTextUtil.formatDuration(Integer.parseInt(val));
            }
            return new ClockInfo(time, timeInc);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isInteger(String val) {
        try {
            Integer.parseInt(val);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Only "-" and "?" are rejected here; other text passes and is checked by the parsing that
     * follows.
     */
    private static boolean isValidClock(String val) {
        return !(val.equals("-") || val.equals("?"));
    }

    // value of the first clock or move time comment that has one
    public static String findClockComment(List<String> comments) {
        // Entries must start with the tag itself, the way extractBracketed returns them. The value
        // is the second space-separated token, so "%clk 0:03:00" yields "0:03:00" while a bare
        // "%clk" is skipped.
        if (comments != null) {
            for (String s : comments) {
                boolean isClock = s.startsWith("%clk");
                boolean isMoveTime = s.startsWith("%emt");
                if (isClock || isMoveTime) {
                    String tokens[] = s.split(" ");
                    if ((tokens.length > 1)) {
                        return tokens[1]; // 0-3:44:13 or 03:44:13 or 43.3
                    }
                }
            }
        }
        return null;
    }

    // newTime - oldTime + timeIncr, times like 03:44:13 or 43.3
    public static String computeMoveTime(String oldTime, String newTime, int timeIncr) {
        // When both times parse as hh:mm:ss, the seconds difference plus the increment is taken as
        // an absolute value: old 01:10:00, new 01:09:30 and increment 5 give 4170 - 4200 + 5 =
        // -25, formatted as 25 seconds. Otherwise a colon-free oldTime is read as a float and
        // truncated, so "43.3" gives formatDuration(43), and any other case returns null.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
        String moveTime = null;
        try {
            Date d1 = sdf.parse(oldTime);
            Date d2 = sdf.parse(newTime);
            moveTime = PgnTextUtil.formatSeconds((int) Math.abs((d2.getTime() / 1000 - d1.getTime() / 1000 + timeIncr)));
        } catch (ParseException e) {
            // not hh:mm:ss, treat oldTime as seconds
            int index = oldTime.indexOf(':');
            if (index < 0) {
                try {
                    moveTime = PgnTextUtil.formatDuration((int) Float.parseFloat(oldTime));
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return moveTime;
    }

    /**
     * Collects the contents of every [ ... ] in order without the brackets: "[a] text [b c]" gives
     * ["a", "b c"], and text with no brackets gives an empty list.
     */
    public static List<String> extractBracketed(String comment) {
        List<String> values = new ArrayList<String>();
        Matcher m = Pattern.compile("\\[(.*?)\\]").matcher(comment);
        while (m.find()) {
            values.add(m.group(1));
        }
        return values;
    }

    public static class ClockInfo {
        /**
         * Holds PgnTextUtil.formatDuration output, or null when the value had no main time, such
         * as "+2".
         */
        public String clockHHMMSS; // "03:45:02"
        public int increment;

        public ClockInfo(String clockHHMMSS, int increment) {
            this.clockHHMMSS = clockHHMMSS;
            this.increment = increment;
        }

        @Override
        public String toString() {
            return "ClockInfo{" +
                    "clockHHMMSS='" + clockHHMMSS + '\'' +
                    ", increment=" + increment +
                    '}';
        }
    }

}
