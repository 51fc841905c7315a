/*
 * Bean for the live state of one cloud game: status codes, whose turn it is, draw offers,
 * last-move data, position and clocks. Numbers are boxed, so fields missing from a record stay
 * null. clocks starts as an empty list and becomes null only if it is set to null.
 */
package com.dorvinex.moves.squareoff.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Game state of a cloud game, stored under challenges/{id}/gameState. The codes are those of
 * the Cyraria GameState (status 0 pending, 1 started, 2 accepted, 4 over; subStatus 100 draw
 * offered, 106 draw rejected). clocks holds the remaining times in ms, white's first.
 */
public class SqGameState {
    private Integer status;
    private Integer subStatus;
    private Integer result;
    private Integer subResult;
    /**
     * An Integer flag, not a boolean; it is null when unknown.
     */
    private Integer isMoveOfP1;
    private Integer drawOfferedBy;
    private String lm;
    private Integer lp;
    private String fen;
    /**
     * ack and clocks are public and also have accessors, so code may change them either way.
     */
    public Integer ack;
    /**
     * Holds boxed Longs, and a list may contain a null element, so each entry needs a check before
     * unboxing.
     */
    public List<Long> clocks = new ArrayList<>();

    public SqGameState() {
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(Integer subStatus) {
        this.subStatus = subStatus;
    }

    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public Integer getSubResult() {
        return subResult;
    }

    public void setSubResult(Integer subResult) {
        this.subResult = subResult;
    }

    public Integer getIsMoveOfP1() {
        return isMoveOfP1;
    }

    public void setIsMoveOfP1(Integer isMoveOfP1) {
        this.isMoveOfP1 = isMoveOfP1;
    }

    public Integer getDrawOfferedBy() {
        return drawOfferedBy;
    }

    public void setDrawOfferedBy(Integer drawOfferedBy) {
        this.drawOfferedBy = drawOfferedBy;
    }

    public String getLm() {
        return lm;
    }

    public void setLm(String lm) {
        this.lm = lm;
    }

    public Integer getLp() {
        return lp;
    }

    public void setLp(Integer lp) {
        this.lp = lp;
    }

    public String getFen() {
        return fen;
    }

    public void setFen(String fen) {
        this.fen = fen;
    }

    public Integer getAck() {
        return ack;
    }

    public void setAck(Integer ack) {
        this.ack = ack;
    }

    public List<Long> getClocks() {
        return clocks;
    }

    public void setClocks(List<Long> clocks) {
        // Replaces the list itself rather than copying into it, so the caller's list object is the
        // one held here.
        this.clocks = clocks;
    }
}
