/*
 * Maps a game code to a GameEngine: 2 gives OnlineGamePresenter, 1 gives EngineGameController and
 * 12 gives OnlineGameController. Any other code returns null.
 */
package com.dorvinex.moves.engine;

import com.dorvinex.moves.convert.OnlineGameController;

public class EngineFactory {
    public static GameEngine create(int gameCode,EngineListener engineListener){
        if(gameCode == 2){
            return new OnlineGamePresenter(engineListener);
        }else if(gameCode == 1){
            return new EngineGameController(engineListener);
        }else if(gameCode == 12){
            return new OnlineGameController(engineListener);
        }
        return null;
    }
}
