package com.dorvinex.common.util;

import chess.position.Position;

public class BoardUtils {



    public static final int parseSquare(String squareName) {
        int col = squareName.charAt(0) - 'a';
        int row = squareName.charAt(1) - '1';
        if ((col < 0) || (col > 7) || (row < 0) || (row > 7)) {
            return -1;
        } else {
            return toSquareIndex(col, row);
        }
    }

    public static char parseMove(String move, Position position) {
        if ((move.length() >= 4) && (move.length() <= 5)) {
            int fromIdx = parseSquare(move.substring(0, 2));
            int toIdx =   parseSquare(move.substring(2, 4));

            if ((fromIdx >= 0) && (toIdx >= 0)) {
                char promotion = ' ';
                if (move.length() == 5) {
                    promotion = move.charAt(4);
                }

                // -1 marks an unknown promotion character
                int promopiece = -1;
                switch (promotion) {
                    case ' ':
                        promopiece = 0;
                        break;

                    case 'q':
                        promopiece = 4;
                        break;

                    case 'r':
                        promopiece = 3;
                        break;

                    case 'n':
                        promopiece = 1;
                        break;

                    case 'b':
                        promopiece = 2;
                        break;
                }
                if (promopiece != -1) {
                    return position.getMove(fromIdx,toIdx,promopiece);
                }
            }
        }

        return '\u0001';
    }


    public static final int toSquareIndex(int col, int row) {
        return (row * 8) + col;
    }
}
