/*
 * Reads a UTF-8 text file line by line and turns each non-blank line into an Epd value, splitting
 * it on semicolons into position text, best move, comment and id. An IOException while reading
 * stops the loop, and the entries parsed so far are returned.
 */
package app.epd;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class EpdParser {
    private static final Charset CHARSET = Charset.forName("utf-8");


    public static class Epd {
        private String fen;
        private String bestMove;
        private String comment;
        private String id;

        public Epd(String fen, String bestMove, String comment, String id) {
            this.fen = fen;
            this.bestMove = bestMove;
            this.comment = comment;
            this.id = id;
        }

        public String getBestMove() {
            return bestMove;
        }

        public String getComment() {
            return comment;
        }

        public String getFen() {
            return fen;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return "EPD [fen=" + fen + ", bestMove=" + bestMove + ", comment=" + comment + ", id=" + id
                + "]";
        }

    }

    public Epd parseLine(String line) {

        System.out.println(line);

        // Example: "A bm e4; c0 text; id t1" gives fen "A", bestMove "e4", comment "c0 text" and
        // id "id t1".
        String[] s1 = line.split(";");

        String fen;
        String bestMove;
        String comment = null;
        // When no matching part is found, id stays empty and comment stays null.
        String id = "";

        String s0 = s1[0];
        // The test looks at the whole line but the split uses only the first part; when bm appears
        // only after a semicolon, fb has one element and bestMove is null.
        if (line.contains("bm")) {
            // if EPD has bm, split at bm and remove trailing whitespace
            String[] fb = s0.split("bm");
            fen = fb[0].trim();
            if (fb.length > 1) {
                bestMove = fb[1].trim();
            } else {
                bestMove = null;
            }
        } else {
            // Without bm, everything from the first " c" onward is dropped from the position.
            fen = s0.split(" c")[0].trim();
            bestMove = null;

        }

        if (s1.length > 1) {

            String s2 = s1[1].trim();

            // Only the second and third parts are examined: a part matching neither prefix is
            // ignored, and a third part of the same kind replaces the second.
            if (s2.startsWith("c")) {
                comment = s2;
            } else if (s2.startsWith("id")) {
                id = s2;
            }

            if (s1.length > 2) {

                String s3 = s1[2].trim();

                if (s3.startsWith("c")) {
                    comment = s3;
                } else if (s3.startsWith("id")) {
                    id = s3;
                }

            }

        }
        Epd e = new Epd(fen, bestMove, comment, id);

        return e;
    }

    public List<Epd> readEpdFile(String filePath) throws FileNotFoundException {
        // A missing file throws FileNotFoundException here, before any line is read.
        FileInputStream stream = new FileInputStream(filePath);

        List<Epd> epds = new ArrayList<>();

        BufferedReader br = new BufferedReader(new InputStreamReader(stream, CHARSET));

        String line = " ";

        try {
            while ((line = br.readLine()) != null) {
                if (line.trim().length() > 0) {
                    Epd epd = parseLine(line);
                    epds.add(epd);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return epds;

    }

}
