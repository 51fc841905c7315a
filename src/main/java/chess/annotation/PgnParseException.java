/*
 * PgnReader's failure for one game; the message ends with the line number.
 */
package chess.annotation;

/**
 * A PGN text that cannot be read: bad syntax or an illegal move.
 */
public class PgnParseException extends Exception
{
    public PgnParseException (String message)
    {
        super(message);
    }
}
