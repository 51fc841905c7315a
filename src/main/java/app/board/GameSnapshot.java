/*
 * Serializable holder for a List<Integer> and two public long fields, createdAt and updatedAt, all
 * set by the constructor.
 */
package app.board;

import java.io.Serializable;
import java.util.List;

public class GameSnapshot implements Serializable{

    public GameSnapshot(long createdAt, List<Integer> moveList, long updatedAt) {
        this.createdAt = createdAt;
        this.moveList = moveList;
        this.updatedAt = updatedAt;
    }

    public long createdAt;
    public List<Integer> moveList;
    public long updatedAt;

}
