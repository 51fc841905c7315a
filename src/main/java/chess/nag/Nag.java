/*
 * Maps numeric annotation glyphs to display symbols and back, from a fixed table loaded once into
 * an array indexed by NAG number.
 */
package chess.nag;

/**
 * Numeric annotation glyphs ($n) and the symbols shown for them.
 */
public class Nag
{
    /**
     * Slots for NAG numbers 0 to 146, the highest in the table; unlisted numbers stay null.
     */
    private static final String[] SYMBOLS = new String[147];

    static
    {
        String[] table = {"1", "!", "2", "?", "3", "!!", "4", "??", "5", "!?", "6", "?!",
                          "10", "=", "11", "=", "12", "=", "13", "\u221e", "14", "+/=",
                          "15", "=/+", "16", "\u00b1", "17", "-/+", "18", "+-", "19", "-+",
                          "44", "=/\u221e", "142", "\u2313", "146", "N"};
        // The table holds pairs, number then symbol, so it is read two entries at a time.
        for (int i = 0; i < table.length; i += 2)
            SYMBOLS[Integer.parseInt(table[i])] = table[i + 1];
    }


    /**
     * The symbol of a NAG, or "$n" when it has none.
     */
    public static String toSymbol (char nag)
    {
        // A NAG beyond the array or without a symbol is shown as its number: 200 gives "$200".
        return nag < SYMBOLS.length && SYMBOLS[nag] != null ? SYMBOLS[nag] : "$" + (int) nag;
    }


    /**
     * The NAG of a symbol (the first one for "="), or of "$n"; 0 when unknown.
     */
    public static char fromSymbol (String symbol)
    {
        // Scans from the lowest number, so "=" returns 10 rather than 11 or 12.
        for (int i = 0; i < SYMBOLS.length; i++)
            if (SYMBOLS[i] != null && SYMBOLS[i].equals(symbol))
                return (char) i;
        // "$n" with one to three digits is parsed; "$1000", null and unknown text give 0.
        if (symbol != null && symbol.matches("\\$\\d{1,3}"))
            return (char) Integer.parseInt(symbol.substring(1));
        return 0;
    }
}
