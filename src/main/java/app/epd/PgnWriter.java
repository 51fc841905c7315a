package app.epd;

import app.board.PgnNotation;
import app.epd.EpdParser.Epd;
import com.dorvinex.common.util.FileUtil;
import chess.annotation.PgnParseException;
import chess.game.Game;
import chess.position.Position;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PgnWriter {

    /**
     * An entry whose conversion throws is left out of the output. Each converted game is followed
     * by a newline, and sb2 is emptied after each entry so the next game starts empty.
     */
    private String buildPgn(List<Epd> epds) throws IOException, PgnParseException {

        StringBuilder sb = new StringBuilder();

        StringBuilder sb2 = new StringBuilder();

        for (Epd e : epds) {

            try {
                String output = convertEpd(sb2, e);

                sb2.delete(0, sb2.length());

                sb.append(output);
                sb.append('\n');
            } catch (IllegalArgumentException | PgnParseException | IOException e2) {
                sb2.delete(0, sb2.length());
            }
        }
        
        return sb.toString();

    }
    
    /**
     * Returns the text between the first and last double quote, so id "e1" gives e1. Returns null
     * for null, empty, or fewer than two quotes.
     */
    private String extractQuoted(String comment) {
        String result = null;
        
        if(comment != null && comment.length() > 0){
            // get the comment string enclose in quotes " ", then parse
            int firstQuote = comment.indexOf('"');
            int lastQuote = comment.lastIndexOf('"');
    
            if (lastQuote > firstQuote) {
                result = comment.substring(firstQuote + 1, lastQuote);
            }
        }
        return result;
    }

    /**
     * Converts the EPD file into a PGN file and saves it locally.
     * 
     * @throws IOException
     * @throws PgnParseException
     */

    public void convertToFile(String epdPath, File file) throws IOException, PgnParseException {
        EpdParser parser = new EpdParser();

        List<Epd> epds = parser.readEpdFile(epdPath);

        String string = buildPgn(epds);
        FileUtil.overwritePgn(file.getPath(), string);
    }

    /**
     * Translates one EPD entry into a PGN game showing the best move,
     * with the id and comment taken from the EPD.
     * @throws PgnParseException
     * @throws IOException 
     */
    public String convertEpd(StringBuilder sb2, Epd epd) throws PgnParseException, IOException {

        Position p0 = new Position(epd.getFen(), false);

        String bestMove = epd.getBestMove();
        if (bestMove != null && bestMove.length() > 0 ) {
            // 0 whites move
            String moveNumber = p0.getToPlay() == 0 ? ". " : "... ";
            sb2.append(1);
            sb2.append(moveNumber);

            sb2.append(epd.getBestMove());
        } else {
            // With no best move, the movetext is only the "*" result marker.
            sb2.append("*");
        }

        // The result credits the side to move, for example 1-0 when p() is 0.
        String result = p0.getToPlay() == 0 ? "1-0" : "0-1";

        String pgn = String.format("[Event \"?\"]\n"
            + "[Site \"?\"]\n[Date \"????.??.??\"]\n[Round \"?\"]\n" + "[White \"?\"]\n[Black \"?\"]\n"
            + "[FEN \"%s\"]\n[Result \"%s\"]\n\n" + "%s\n", epd.getFen(), result, sb2.toString());

        // The text is parsed again so the quoted id and comment, possibly null, can be set before
        // export.
        Game fromPgn = PgnNotation.parsePgn(pgn);

        fromPgn.setTag("Event", extractQuoted(epd.getId()));

        fromPgn.setPostMoveComment(extractQuoted(epd.getComment()));

        return PgnNotation.exportPgn(fromPgn);

    }

}
