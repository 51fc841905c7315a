/*
 * Holds piece letters for several languages, with one array per language, and picks an array from
 * a numeric language code.
 */
package chess.move;

public class PieceSymbols
{
    /**
     * Every table keeps the same slot order, so one piece-type index picks the matching letter in
     * any language; slot 0 holds a blank.
     */
    public static final String[] englishPieces =
    { " ", "N", "B", "R", "Q", "P", "K" };

    public static final String[] frenchPieces =
    { " ", "C", "F", "T", "D", "P", "R" };

    public static final String[] germanPieces =
    { " ", "S", "L", "T", "D", "P", "K" };

    public static final String[] italianPieces =
    { " ", "C", "A", "T", "D", "P", "R" };

    public static final String[] russianPieces =
    { " ", "K", "\u0421", "\u041B", "\u0424", "P", "\u041A\u0440" };

    public static final String[] dutchPieces =
    { " ", "P", "L", "T", "D", "p", "K" };

    public static final String[] polishPieces =
    { " ", "S", "G", "W", "H", "P", "K" };

    public static final String[] hungarianPieces =
    { " ", "A", "F", "K", "V", "P", "S" };


    /**
     * Codes 0 and 1 both give English, 3 and 4 German, and 5 and 6 Italian; any code outside 0 to
     * 10 returns null, so callers must check the result before indexing it.
     */
    public static final String[] symbolsForLanguage (int languageCode)
    {
        switch (languageCode)
        {
        case 0:
        case 1:
            return englishPieces;

        case 2:
            return frenchPieces;

        case 3:
        case 4:
            return germanPieces;

        case 5:
        case 6:
            return italianPieces;

        case 7:
            return russianPieces;

        case 8:
            return dutchPieces;

        case 9:
            return polishPieces;

        case 10:
            return hungarianPieces;

        default:
            return null;
        }
    }




}
