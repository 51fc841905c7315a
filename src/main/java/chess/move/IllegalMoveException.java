/*
 * Checked exception whose message always starts with "Illegal move: ", followed by the move text
 * from Move.describe, a detail string, or both.
 */
package chess.move;

public class IllegalMoveException extends Exception
{
    public IllegalMoveException(String s)
    {
        super ("Illegal move: " + s);
    }


    public IllegalMoveException(char code, String s)
    {
        super ("Illegal move: " + Move.describe(code) + ": " + s);
    }


    public IllegalMoveException(char code)
    {
        super ("Illegal move: " + Move.describe(code));
    }



}
