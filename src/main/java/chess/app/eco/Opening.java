/*
 * A serializable pair of an ECO code and an opening name, held in public mutable fields that the
 * constructor fills.
 */
package chess.app.eco;

import java.io.Serializable;

/**
 * An entry of the ECO table: code and name of an opening.
 */
public class Opening implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String eco;
    public String name;


    public Opening (String eco, String name)
    {
        this.eco = eco;
        this.name = name;
    }
}
