package chess.annotation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Allows to find / replace the various forms of annotation tags that may be found in PGN comments.
 */
public class CommentTags {
    public static final Pattern arrowPattern = Pattern.compile("\\[%cal .*?]");
    static final private Pattern moveTimePattern = Pattern.compile("\\[%emt .*?]");
    public static final Pattern clockPattern = Pattern.compile("\\[%clk .*?]");
    /**
     * Unlike the other patterns this one is greedy, so a match runs from the first "[%eval" to the
     * last "]" in the comment.
     */
    public final static Pattern evalPattern = Pattern.compile("\\[%eval.*\\]"); // e.g. [%eval 0.61] [%eval #-5]

    public static String stripAnnotations(final String comment) {
        String res = comment;
        Matcher matcher = clockPattern.matcher(res);
        while (matcher.find()) {
            // Replacing with a space rather than nothing keeps the words on either side of a tag
            // apart.
            res = matcher.replaceAll(" ");
        }

        matcher = arrowPattern.matcher(res);
        while (matcher.find()) {
            res = matcher.replaceAll(" ");
        }

        // strip lichess move time comments from pasted comments
        matcher = moveTimePattern.matcher(res);
        while (matcher.find()) {
            res = matcher.replaceAll(" ");
        }

        // strip lichess eval annotations from pasted comments
        matcher = evalPattern.matcher(res);
        while (matcher.find()) {
            res = matcher.replaceAll(" ");
        }
        return res.trim();
    }

    /**
     * Extracts the time value from the first %clk or %emt annotation that carries one.
     */
    public static String extractTime(List<String> comments) {
        if (comments != null) {
            for (String comment : comments) {
                // Expects tag contents without brackets, as returned by findBracketed, e.g. "%clk
                // 0:01:23" gives "0:01:23"; a bare "%clk" is skipped.
                boolean clk = comment.startsWith("%clk");
                boolean emt = comment.startsWith("%emt");
                if (clk || emt) {
                    final String[] time = comment.split(" ");
                    if (time.length > 1) {
                        return time[1];
                    }
                }
            }
        }
        return null;
    }

    public static List<String> findBracketed(String comment) {
        // The reluctant match stops at the first "]", so nested brackets are not supported.
        Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        Matcher m = pattern.matcher(comment);
        List<String> categories = new ArrayList<>();
        while (m.find()) {
            categories.add(m.group(1));
        }
        return categories;
    }

    public static String toClockComment(String time) {
        return "[%clk " + time + "]";
    }
}
