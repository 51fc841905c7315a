/*
 * Lookup tables indexed by board colour, piece style, piece code or square. Many fields are
 * aliases: boardThemes, borderColorNames, fontNames, FONT_NAMES, pieceFontNames, pieceImageIds,
 * squareNames and squareNamesLong hold the same array object as the field they are assigned from,
 * so they never drift apart, but a write through one shows through the other. Each alias must stay
 * below its source, since Java rejects a forward reference by simple name in a static initializer.
 */
package app.core;

import chess.board.common.R;

/**
 * Constant tables shared by the board views and screens.
 *
 * Board colours: indexes below darkSquareColors.length (8) are flat colours; the following 12
 * are the textures of BaseBoardView.boardTextures, so a board colour index runs from 0 to 19 and
 * the arrays "colors" and "new_board_drawable" have 20 entries. boardColors, boardThemes and all
 * flat-colour tables have the same length. NewBaseBoardView numbers its drawable boards after
 * boardThemes.
 *
 * Piece styles: index into pieceFonts/fontNames/FONT_NAMES/pieceFontNames (asset paths, parallel
 * to the array "array_piece_styles"); styles 5 and 6 draw the images of pieceImages instead.
 */
public final class AppConstants {

    public static final String[] boardColors = {
            "brown", "green", "blue", "grey", "purple", "orange", "red", "teal"};

    public static final String[] boardThemes = boardColors;

    /**
     * ARGB ints with alpha 0xff, so fully opaque; like every flat-colour table, read at the board
     * colour index, which must be below 8 here.
     */
    public static final int[] darkSquareColors = {
            0xffb58863, 0xff769656, 0xff6f8fb4, 0xff8c8c8c,
            0xff8877b7, 0xffd08c47, 0xffb5565a, 0xff4f8a8b};

    public static final int[] lightSquareColors = {
            0xfff0d9b5, 0xffeeeed2, 0xffdee3e6, 0xffdcdcdc,
            0xffefefef, 0xfffce4b2, 0xfff0d0c8, 0xffd9ecea};

    /**
     * The same kind of colour as text in #rrggbb form rather than as ints.
     */
    public static final String[] borderColors = {
            "#7a5230", "#4b6238", "#475d77", "#5e5e5e",
            "#5a4e7c", "#8c5a2b", "#7a3538", "#2f5657"};

    public static final String[] veryLightColors = {
            "#fbf1e1", "#f8f8ec", "#f1f4f5", "#f2f2f2",
            "#f8f8f8", "#fef3dc", "#f9ebe7", "#eef7f6"};

    public static final String[] borderColorNames = borderColors;

    public static final String[] tinyBorderColorNames = {
            "#d9b48f", "#a3b98a", "#a9bfd6", "#b5b5b5",
            "#b7acd6", "#e8b87f", "#d89a9c", "#9cc5c5"};

    /**
     * Square fills. Index 5 is the grid colour of the special board type 5.
     */
    public static final String[] squareColors = {
            "#f0d9b5", "#b58863", "#eeeed2", "#769656", "#dee3e6", "#e8e8e8"};

    /**
     * Styles 0, 5 and 6 name the same font file; styles 5 and 6 draw pieceImages, and their
     * entries keep this table at 7 so a style index stays valid here.
     */
    public static final String[] pieceFonts = {
            "fonts/chesscases.ttf",
            "fonts/chess_alpha.ttf",
            "fonts/chess_merida.ttf",
            "fonts/chess_leipzig.ttf",
            "fonts/chess_condal.ttf",
            "fonts/chesscases.ttf",
            "fonts/chesscases.ttf"};

    public static final String[] fontNames = pieceFonts;

    public static final String[] FONT_NAMES = pieceFonts;

    public static final String[] pieceFontNames = pieceFonts;

    public static final String[] kingsTXT = {"fonts/chesscases.ttf"};

    /**
     * Piece images in the order of BaseBoardView.getPieceIndex: white king, queen, rook, bishop,
     * knight, pawn, then the black ones.
     */
    public static final int[] pieceImages = {
            R.drawable.wking, R.drawable.wqueen, R.drawable.wrook,
            R.drawable.wbishop, R.drawable.wnight, R.drawable.wpawn,
            R.drawable.bking, R.drawable.bqueen, R.drawable.brook,
            R.drawable.bbishop, R.drawable.bnight, R.drawable.bpawn};

    public static final int[] pieceImageIds = pieceImages;

    /**
     * FEN letters by piece type (code % 10): 1 pawn ... 6 king. Index 0 is an empty square.
     */
    public static final String[] pieceLetters = {" ", "P", "N", "B", "R", "Q", "K"};

    /**
     * The start position, square 0 = a8 (piece codes: 11..16 white, 21..26 black).
     */
    public static final byte[] defaultBoard = {
            24, 22, 23, 25, 26, 23, 22, 24,
            21, 21, 21, 21, 21, 21, 21, 21,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            11, 11, 11, 11, 11, 11, 11, 11,
            14, 12, 13, 15, 16, 13, 12, 14};

    /**
     * 64 zero bytes, every square empty under the piece-code scheme of defaultBoard; being one
     * shared array, it must not be filled in place.
     */
    public static final byte[] emptyBoard = new byte[64];

    /**
     * Square names by board index (row * 8 + column) as seen from white (index 0 = a8) and from
     * black (index 0 = h1).
     */
    public static final String[] WHITE_COORDS = squareNames(false);

    public static final String[] BLACK_COORDS = squareNames(true);

    public static final String[] squareNames = WHITE_COORDS;

    /**
     * Despite the name, the same array as BLACK_COORDS: the short names seen from black, not
     * longer names.
     */
    public static final String[] squareNamesLong = BLACK_COORDS;

    public static final char[] appPackage = {'c', 'o', 'm', '.', 'd', 'o', 'r', 'v', 'i', 'n', 'e', 'x', '.', 'm', 'o', 'v', 'e', 's'};

    public static final char[] mainPackage = {'c', 'o', 'm', '.', 'd', 'o', 'r', 'v', 'i', 'n', 'e', 'x', '.', 'l', 'i', 'v', 'e'};

    public static final char[] storeAuthorId = {'c', 'o', 'm', '.', 'd', 'o', 'r', 'v', 'i', 'n', 'e', 'x', '.', 'a', 'n', 'a', 'l', 'y', 's', 'i', 's'};

    /**
     * Private: the class only holds static tables.
     */
    private AppConstants() {
    }

    /**
     * Example unflipped: index 0 (row 0, col 0) gives 'a' and rank 8, "a8", index 63 gives "h1";
     * flipped: index 0 gives 'h' and rank 1, "h1", index 63 gives "a8". It reads no static fields,
     * which is why it can run during class initialisation; sharing the name squareNames with a
     * field is legal because methods and fields are separate.
     */
    private static String[] squareNames(boolean flipped) {
        String[] names = new String[64];
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                char file = (char) (flipped ? 'h' - col : 'a' + col);
                int rank = flipped ? row + 1 : 8 - row;
                names[row * 8 + col] = String.valueOf(file) + rank;
            }
        }
        return names;
    }
}
