/*
 * Converts between square indexes and names and between piece letters and type numbers, all as
 * static functions. A square index is rank * 8 + file, so fileOf and rankOf are its % 8 and / 8
 * parts. These type numbers differ from the piece codes of AppConstants, where 1 is a pawn.
 */
package chess;

import chess.move.PieceSymbols;

/**
 * Square names, piece letters and move numbers. Squares run a1 = 0 .. h8 = 63;
 * piece types are 1 N, 2 B, 3 R, 4 Q, 5 P, 6 K.
 */
public class Notation
{
    public static String squareName (int sq)
    {
        return fileName(fileOf(sq)) + rankName(rankOf(sq));
    }


    /**
     * "e4" -> 28; -1 when the text is not a square.
     */
    public static int squareFromString (String s)
    {
        // Example: "e4" gives file 4 and rank 3, so 3 * 8 + 4 = 28; "e9", "E4" or "e45" give -1.
        if (s == null || s.length() != 2)
            return -1;
        int file = fileFromChar(s.charAt(0));
        int rank = rankFromChar(s.charAt(1));
        return (file < 0 || rank < 0) ? -1 : rank * 8 + file;
    }


    public static String fileName (int file)
    {
        return String.valueOf((char) ('a' + file));
    }


    public static String rankName (int rank)
    {
        return String.valueOf((char) ('1' + rank));
    }


    public static int fileOf (int sq)
    {
        return sq % 8;
    }


    public static int rankOf (int sq)
    {
        return sq / 8;
    }


    public static int fileFromChar (char c)
    {
        return (c >= 'a' && c <= 'h') ? c - 'a' : -1;
    }


    public static int rankFromChar (char c)
    {
        return (c >= '1' && c <= '8') ? c - '1' : -1;
    }


    /**
     * English piece letter (either case) to piece type; 0 for anything else.
     */
    public static int pieceFromChar (char c)
    {
        // Upper-casing first makes 'n' and 'N' both 1; unlike the square parsers, a miss gives 0,
        // not -1.
        switch (Character.toUpperCase(c))
        {
        case 'N': return 1;
        case 'B': return 2;
        case 'R': return 3;
        case 'Q': return 4;
        case 'P': return 5;
        case 'K': return 6;
        default: return 0;
        }
    }


    /**
     * Piece letter in the given notation language, English when the code is unknown.
     */
    public static String pieceSymbol (int type, int language)
    {
        String[] symbols = PieceSymbols.symbolsForLanguage(language);
        if (symbols == null)
            symbols = PieceSymbols.englishPieces;
        return symbols[type];
    }


    /**
     * Lower-case promotion letter as in long algebraic notation ("q" in e7e8q).
     */
    public static String formatPromotion (int piece, int language)
    {
        return pieceSymbol(piece, language).toLowerCase();
    }


    /**
     * Ply 0 and 1 are move 1, ply 2 and 3 move 2: ply counts half-moves from white's first move.
     */
    public static int moveNumberOfPly (int ply)
    {
        return ply / 2 + 1;
    }
}
