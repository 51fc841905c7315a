/*
 * Bound Android service that runs one UCI engine binary from the app's files directory and relays
 * its output to a single listener. A client binds, calls startEngine, sets a listener, then
 * submits positions by FEN. Engine callbacks arrive here and go to the listener as onLine for info
 * lines and onResult for best moves.
 */
package com.dorvinex.common.play;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.engine.EngineCallback;
import app.engine.EngineMove;
import app.engine.UciEngine;

import java.io.File;

public class EngineAnalysisService extends Service implements EngineCallback {
    StringBuilder positionBuilder = new StringBuilder();



    UciEngine engine;



    /**
     * Builds a "position fen <fen>" command and passes 1000 as the move-time argument. It then
     * clears the shared builder so the next call starts empty.
     */
    private void sendPosition(String fen, int ply) {
        positionBuilder.append("position fen ");
        positionBuilder.append(fen);
        engine.searchMoveTime(positionBuilder.toString(), 1000, fen,ply);
        positionBuilder.delete(0, positionBuilder.length());
    }

    public void analyzePosition(String fen, int ply){sendPosition(fen,ply);}

    /**
     * Must run before analyzePosition, stop or unbinding, since those use engine without a null
     * check.
     */
    public void startEngine(String engineName)
    {
        File fEngine = getFilesDir();
        File f = new File(fEngine,engineName);
        engine = new UciEngine(f, this);
    }

    @Override
    public void onUciOk() {

    }

    public void setListener(AnalysisListener listener)
    {
        this.listener = listener;
    }

    public class LocalBinder extends Binder {
        public EngineAnalysisService getService() {
            return EngineAnalysisService.this;
        }
    }

    private final IBinder binder = new LocalBinder();



    private AnalysisListener listener;

    public interface AnalysisListener{


        public void onResult(EngineMove engineMove);

        public void onLine(EngineMove engineMove);



    }

    public void stop()
    {
        engine.resetEngine();
    }


    @Override
    public IBinder onBind(Intent arg0){

        return binder;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_NOT_STICKY ;
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        engine.stop();
        return super.onUnbind(intent);
    }




    @Override
    public void onInfo(EngineMove engineMove) {
        // Info lines and best moves are dropped while no listener is set.
        if(listener!=null)
        {
            listener.onLine(engineMove);

        }
    }

    @Override
    public void onBestMove(EngineMove engineMove) {
        if(listener!=null)
            listener.onResult(engineMove);
    }
}
