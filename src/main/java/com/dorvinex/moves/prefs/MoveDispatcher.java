/*
 * Turns a short text command into one call on a MoveListener. The choice depends on the command
 * letter and, for undo and draw, on a numeric id and on whether the game is against the engine. In
 * engine games, any command that matches no letter is parsed as a move on the given position.
 */
package com.dorvinex.moves.prefs;

import chess.position.Position;
import app.board.PgnNotation;

import java.util.regex.Pattern;

public class MoveDispatcher {

    /**
     * The callbacks that dispatchCommand chooses among; exactly one of them runs for each
     * non-empty command.
     */
    public static interface MoveListener {
        void selectColor(int color);
        void promote(char move);
        void resign();
        void undo();
        void redo();
        void abort();
        void reject();
        void offerDraw();
        void leave();
    }
    /**
     * Matches text that begins with a lowercase letter, a digit, a lowercase letter and a digit,
     * such as e2e4. Only the start is anchored, so e7e8q also matches.
     */
    static final Pattern SAN_BESTM = Pattern.compile("^[a-z][0-9][a-z][0-9]");

    public void dispatchCommand(String cmd, int id, boolean isEngine, MoveListener listener,
                                Position position) {
        // A null listener, or a null or empty command, is ignored without any callback.
        if(listener == null || cmd == null || cmd.length() <= 0) {
            return;
        }
        // Matching is exact and case-sensitive, so W, or a longer string such as wb, falls to
        // default.
        switch(cmd) {
            case "w": {
                listener.selectColor(0);
                break;
            }

            case "b": {
                listener.selectColor(1);
                break;
            }

            case "l": {
                listener.leave();
                break;
            }

            case "r": {
                listener.resign();
                break;
            }

            case "u": {
                // Undo requests need id 1: engine games then call undo and other games call redo.
                // Any other id rejects.
                if(id == 1) {
                    if (isEngine) {
                        listener.undo();
                    } else {
                        listener.redo();
                    }
                } else {
                    listener.reject();
                }
                break;
            }

            case "d": {
                // Draw offers need id 2, and any other id rejects.
                if(id == 2) {
                    listener.offerDraw();
                } else {
                    listener.reject();
                }
                break;
            }

            case "a": {
                listener.abort();
                break;
            }

            default: {
                // In engine games the command is parsed as a move on position. A 1 result means
                // no promotion piece, so the command is rejected.
                if(isEngine) {
                    final char promoPiece = PgnNotation.parseMove(cmd, position);
                    if (promoPiece != 1) {
                        listener.promote(promoPiece);
                    } else {
                        listener.reject();
                    }
                } else {
                    listener.redo();
                }
                break;
            }
        }
    }
}
