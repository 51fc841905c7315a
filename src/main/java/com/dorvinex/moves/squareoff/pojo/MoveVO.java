/*
 * Plain holder for one move string; the empty constructor and setter let a data mapper fill it.
 */
package com.dorvinex.moves.squareoff.pojo;

/**
 * One move of a cloud game as stored under challenges/{id}/moves/{n}, e.g. {"move": "e2e4"}.
 */
public class MoveVO {
    private String move;

    public MoveVO() {
    }

    public String getMove() {
        return move;
    }

    public void setMove(String move) {
        this.move = move;
    }
}
