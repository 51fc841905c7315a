package chess.move;

import chess.Notation;

/**
 * Representation of a chess move.
 *
 * The move code packs the source square (bits 0-5), the destination
 * square (bits 6-11), the move type (bits 12-14) and a capture flag
 * (bit 15).
 */
public class Move
{
    static final private int SPECIAL = 0x7000;
    static final private int CAPTURE = 0x8000;
    static final private int SPECIAL_PAWN_MOVE = 0x6000;


    static char whiteKingsideCastle;
    static char blackKingsideCastle;
    static char whiteQueensideCastle;
    static char blackQueensideCastle;
    
    static public char defaultKingsideCastle (int color) 
    {
        return color == 0 ? '\u7184' : '\u7fbc';
    }
    
    private static int[] pieceTypeCodes = new int[7];


    static
    {

        // Plain move type by default, promotion types for the pieces 1-4
        for (int i=0; i<=6; i++)
            pieceTypeCodes[i] = 0x1000;
        pieceTypeCodes[1] = 0x2000;
        pieceTypeCodes[2] = 0x3000;
        pieceTypeCodes[3] = 0x4000;
        pieceTypeCodes[4] = 0x5000;
    }


    /**
     * The representation of the move as an unsigned integer.
     */
    private char code;

    private int flags;





    /**
     * Constructor.
     *
     * @param code      the representation of the move as an unsigned integer
     * @param pieceType the type of piece being moved
     * @param sourceRank
     * @param sourceFile the file from which the piece is moved
     * @param check     true if the move puts the opponent in check,
     *                  false otherwise
     * @param mate      true if the move puts the opponent in checkmate,
     *                  false otherwise
     * @param capture   true if the move is a capture
     */
    public Move (char code, int pieceType, int sourceRank, int sourceFile,
                 boolean check, boolean mate, boolean capture)
    {
        this.code = code;

        // Pack rank, file, check, mate, capture and piece type in flags
        flags = (sourceRank+1)*16 + (sourceFile+1)*256 +
                (check ? 0x2000 : 0) +
                (mate ? 0x4000 : 0) +
                (capture ? 0x8000 : 0)+
                pieceType*65536;
            
    }


    /**
     * Return a Move object for a given code from the board.
     */
    public static Move create (char code, boolean check, boolean mate,
                               boolean capture)
    {
        return new Move (code, 6, -1, -1, check, mate, capture);
    }



    public static char setQueensideCastle (int color, int square)
    {
        if (color == 0)
            whiteQueensideCastle = (char)( square << 0 | SPECIAL | 0x80 );
        else
            blackQueensideCastle = (char)( square << 0 | SPECIAL | 0xe80 );
        return color == 0 ? whiteQueensideCastle : blackQueensideCastle;
    }


    public static char setKingsideCastle (int color, int square)
    {
        if (color == 0)
            whiteKingsideCastle = (char)( square << 0 | SPECIAL | 0x180 );
        else
            blackKingsideCastle = (char)( square << 0 | SPECIAL | 0xf80 );
        return color == 0 ? whiteKingsideCastle : blackKingsideCastle;
    }



    public static char queensideCastleFor (int color)
    {
        char white = whiteQueensideCastle != 0 ? whiteQueensideCastle : '\u7084';
        char black = blackQueensideCastle != 0 ? blackQueensideCastle : '\u7ebc';
        return color!=0 ? black : white;
    }


    /**
     * Return the integer representation for the move of the given piece
     * from sourceSquare to destinationSquare.
     */
    public static char encodePieceMove (int sourceSquare,
                                        int destinationSquare,
                                        boolean capture, int pieceType)
    {
        if (capture)
            return (char) (sourceSquare << 0 |
                           CAPTURE |
                           destinationSquare << 6 |
                           pieceTypeCodes[pieceType]);
        else
            return (char) (sourceSquare << 0 |
                           destinationSquare << 6 |
                           pieceTypeCodes[pieceType]);
    }



    /**
     * Returns true if the code is the null move or carries a move type.
     */
    public static boolean isValid (char code)
    {
        return ( code == '\u0014' ||
                 (code & SPECIAL) != 0 );
    }



    /**
     * Returns true if the code is the null move.
     */
    public static boolean isNullMove (char code)
    {
        return code == '\u0014';
    }


    /**
     * Returns true if the code is queenside castle.
     */
    public static boolean isQueensideCastle (char code)
    {
        return code ==
            (whiteQueensideCastle!=0 ? whiteQueensideCastle : '\u7084') |
            code ==
            (blackQueensideCastle!=0 ? blackQueensideCastle : '\u7ebc');
    }



    /**
     * Returns true if the code is kingside castle.
     */
    public static boolean isKingsideCastle (char code)
    {
        return code ==
            (whiteKingsideCastle!=0 ? whiteKingsideCastle : '\u7184') |
            code ==
            (blackKingsideCastle!=0 ? blackKingsideCastle : '\u7fbc');
    }



    /**
     * Returns true if the code is any kind of castle.
     */
    public static boolean isSpecialCode (char code)
    {
        return (code & SPECIAL) == 0x7000;
    }



    /**
     * Return the destination square from the move.
     */
    public static final int toSquare (char code)
    {
        return (code >> 6) & 63;
    }


    /**
     * Return the source square from the move.
     */
    public static final int fromSquare (char code)
    {
        return (code >> 0) & 63;
    }

    
    
    /**
     * Return the piece type from the move.
     */
    public static final int pieceTypeOf (char code)
    {
        int bits = code & SPECIAL;
        
        for (int i=0; i<=6; i++)
            if (pieceTypeCodes[i] == bits)
                return i;
        return 0;
    }


    public static final boolean isCapture (char code)
    {
        return (code & CAPTURE)==CAPTURE;
    }



    /**
     * Returns true if the code carries a promotion piece type.
     */
    public static final boolean isPromotionPiece (char code)
    {
        int bits = code & SPECIAL;
        
        
        switch (bits)
        {
        case 0x5000:
        case 0x4000:
        case 0x3000:
        case 0x2000:
            return true;
            
        default:
            return false;
        }
    }



    public static final boolean isEnPassant (char code)
    {
        return (code & SPECIAL) == SPECIAL_PAWN_MOVE;
    }


    /**
     * Return true if the move is a "special" code: not the null move
     * and without a move type.
     */
    public static boolean isPlainMove (char code)
    {
        return (code != '\u0014' && (code & SPECIAL) == 0);
    }

    

    public static char encodeEnPassant (int fromSquare, int toSquare)
    {
        return (char) ((fromSquare << 0) | CAPTURE | (toSquare << 6) | 0x6000);
    }


    public static char encodeBasicMove (int fromSquare,
                                        int toSquare,
                                        boolean capture)
    {
        char code;
        if (capture)
        {
            code = (char) (fromSquare << 0 |
                           CAPTURE |
                           toSquare << 6);
        }
        else
        {
            code = (char) (fromSquare << 0 |
                           0 |
                           toSquare << 6);
        }
        return (char)(code | 0x1000);
    }




    public boolean hasCaptureFlag()
    {
        return (flags & 0x8000) != 0;
    }


    /**
     * Return the source square from this move.
     */
    public int getFromSquare()
    {
        return fromSquare(code);
    }


    /**
     * Return the destination square from this move.
     */
    public int getToSquare()
    {
        return toSquare(code);
    }



    /**
     * Return true if this is a capture.
     */
    public boolean isCapture()
    {
        return isCapture(code);
    }


    /**
     * Return the code for this move.
     */
    public char getCode()
    {
        return code;
    }


    
    
    /**
     * Return a description of the move.
     */
    static public String describe (char code)
    {
        if (code == '\0')
            return "<no move>";
        else if (code == '\u0001')
            return "<illegal move>";
        else if (isPlainMove(code))
            return "<special>";
        else if (isKingsideCastle(code))
            return "O-O";
        else if (isQueensideCastle(code))
            return "O-O-O";
        else
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(Notation.squareName(fromSquare(code)));
            buffer.append(isCapture(code) ? 'x' : '-');
            buffer.append(Notation.squareName(toSquare(code)));
            if (isPromotionPiece(code))
            {
                buffer.append(Notation.pieceSymbol(pieceTypeOf(code), 0));
            }
            return buffer.toString();
        }
    }


    /**
     * Returns true if this is a null move.
     */
    public boolean isNull()
    {
        return isNullMove(code);
    }


    /**
     * Returns true if this move represents a queenside castle.
     */
    public boolean isQueensideCastle()
    {
        return isQueensideCastle(code);
    }


    /**
     * Returns true if this move represents a kingside castle.
     */
    public boolean isKingsideCastle()
    {
        return isKingsideCastle(code);
    }



    /**
     * Returns true if this move has a valid code.
     */
    public boolean isValid()
    {
        return isValid(code);
    }

    
    
    /**
     * Return the type of piece being moved
     */
    public int getPieceType()
    {
        return (flags & 0x70000) / 65536;
    }


    /**
     * Return the source file of the move.
     */
    public int getSourceFile()
    {
        return (flags & 0x0F00)/256 - 1;
    }
    
    
    /**
     * Return the source rank of the move.
     */
    public int getSourceRank()
    {
        return (flags & 0x00F0)/16 - 1;
    }


    /**
     * Returns true if the move gives check.
     */
    public boolean isCheck()
    {
        return (flags & 0x2000) != 0;
    }

    public boolean isCheckmate()
    {
        return (flags & 0x4000) != 0;
    }


    public boolean isPromotion()
    {
        return isPromotionPiece(code);
    }
    
    
    public int getPromotedPiece()
    {
        return pieceTypeOf(code);
    }


    public boolean equals (Object object)
    {
        if (object instanceof Move)
        {
            Move move = (Move)object;
            return this.code == move.code && this.flags == move.flags;
        }
        else
            return false;
    }
    


    /**
     * Return a string representation.
     */
    public String format (int language)
    {
        if (!isValid())
            return "<illegal move>";

        StringBuilder builder = new StringBuilder();
        if (isNull())
            builder.append("--");
        else if (isKingsideCastle())
            builder.append("O-O");
        else if (isQueensideCastle())
            builder.append("O-O-O");
        else
        {
            int pieceType = getPieceType();
            // no piece type recorded
            if (pieceType == 0)
                System.out.println(code + " " + flags + " " + Integer.toBinaryString(flags));
            // pawn moves carry no piece symbol
            if (pieceType != 5)
                builder.append( Notation.pieceSymbol(pieceType, language) );
            if (getSourceFile() != -1)
                builder.append(Notation.fileName(getSourceFile()));
            if (getSourceRank() != -1)
                builder.append(Notation.rankName(getSourceRank()));
            if (isCapture())
                builder.append("x");
            builder.append(Notation.squareName(getToSquare()));
            if (isPromotion())
            {
                builder.append('=');
                builder.append(Notation.pieceSymbol(getPromotedPiece(), language));
            }
        }

        if (isCheckmate())
            builder.append('#');
        else if (isCheck())
            builder.append('+');

        return builder.toString();
    }
    
    
    public String formatNotation (int notation)
    {
        return format(notation);
    }


    public String toString()
    {
        return format(1);
    }


    /**
     * Same as the 7-argument constructor, and records the colour that moved
     * (flag bit 0 is set for White).
     */
    public Move (char code, int pieceType, int sourceRank, int sourceFile,
                 boolean check, boolean mate, boolean capture, boolean white)
    {
        this(code, pieceType, sourceRank, sourceFile, check, mate, capture);
        if (white)
            flags |= 1;
    }


    public boolean isWhiteMove()
    {
        return (flags & 1) != 0;
    }



}
