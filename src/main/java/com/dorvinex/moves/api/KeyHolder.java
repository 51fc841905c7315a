/*
 * Holds one public static char array for other classes to read.
 */
package com.dorvinex.moves.api;

public class KeyHolder {

    public static final char[] keyChars = new char[]{
            'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'
    };

}
