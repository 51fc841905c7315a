/*
 * Client-side helper that binds to EngineAnalysisService as soon as it is constructed. Once
 * connected, it hands the service the analysis listener and starts the named engine. Positions are
 * forwarded as FEN only after the binding completes; any sent earlier are dropped. disconnect
 * stops the engine and releases the binding.
 */
package com.dorvinex.common.play;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import chess.position.Position;

public class EngineConnection{



    private final EngineAnalysisService.AnalysisListener listener;
    public EngineAnalysisService service;
    private ConnectionListener callback;
    private final String engineName;


    public interface ConnectionListener{
        void onConnected();
    }

    public EngineConnection(Context context,EngineAnalysisService.AnalysisListener listener,String engine){
        this.listener = listener;
        this.engineName = engine;
        bindEngine(context);
    }

    private boolean bound;
    private ServiceConnection connection = new ServiceConnection(){


        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {

            // The cast holds because the service runs in this process and returns its LocalBinder
            // from onBind.
            EngineAnalysisService.LocalBinder bnd = (EngineAnalysisService.LocalBinder) binder;
            service = bnd.getService();
            service.setListener(listener);
            service.startEngine(engineName);

            if(callback!=null)
                callback.onConnected();

            bound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }


    };

    private void bindEngine(Context context){
        Intent intent = new Intent(context,EngineAnalysisService.class);
        intent.putExtra("enfina",this.engineName);
        // bound records whether the bind request was accepted, before onServiceConnected runs, so
        // disconnect can also unbind a connection that is still pending.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void forwardPosition(Position pos){

        String fen = pos.getFen();
        // The value from getToPlay is passed on unchanged as the ply argument.
        int ply = pos.getToPlay();
        if(service!=null)
            service.analyzePosition(fen,ply);
    }

    public void disconnect(Context context){
        if(service!=null)
            service.stop();
        if(bound)
            context.unbindService(connection);
        bound = false;

    }


}
