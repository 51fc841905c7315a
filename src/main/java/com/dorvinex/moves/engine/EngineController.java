/*
 * Thin facade over the static PgnNotation.currentGame: it loads move text as a PGN game, refreshes
 * it for analysis and reports its status, all through that shared static state.
 */
package com.dorvinex.moves.engine;

import java.io.IOException;

import app.board.PgnNotation;
import chess.game.Game;
import chess.annotation.PgnParseException;

public class EngineController {

    public Game getCurrentAnalysis(){
        return PgnNotation.currentGame;
    }

    public String getEngineName(){
        return PgnNotation.getCurrentMoveLabel();
    }

    public boolean isAnalyzing(){
        return (PgnNotation.currentGame != null && PgnNotation.currentGame.getHeader().getStatus() == 1);
    }


    /**
     * Prepends the seven standard PGN header tags with unknown values so that bare move text
     * parses as a complete game. Parse, argument and IO failures are only printed and are not
     * rethrown.
     */
    public void sendPgn(String buffer){
        try {
            String pgn = "[Event \"?\"]\n[Site \"?\"]\n[Date \"????.??.??\"]\n[Round \"?\"]\n[White \"?\"]\n[Black \"?\"]\n[Result \"*\"]\n\n";
            String fullPgn = pgn + buffer;
            PgnNotation.loadPgn(fullPgn);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (PgnParseException e) {
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    public void analyzeGame(String pgn){
        sendPgn(pgn);
        if (PgnNotation.currentGame != null) {
            PgnNotation.currentGame.refresh();
        }
    }
}
