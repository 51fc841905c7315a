/*
 * Talks to an external analysis app through a bound remote service. bindRemote binds, the
 * connection callback fills remoteService, then sendPosition submits a FEN and getBestMove reads
 * back the evaluation of the top line. disconnect shuts the service down, stops analysis and
 * unbinds, in that order. Every remote call is skipped while remoteService is null, and
 * RemoteExceptions are only printed.
 */
package com.dorvinex.moves.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import app.core.MainUtil;
import app.engine.EngineMove;
import app.engine.RemoteAnalysis;

public class RemoteAnalysisHelper {

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the raw binder in the RemoteAnalysis interface. Until this runs, remoteService
			// stays null and requests are silently dropped.
			remoteService = RemoteAnalysis.RemoteAnalysisStub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private boolean bound;
	public RemoteAnalysis remoteService;

	private void stopAnalysis(){
		try {
			if(remoteService!=null) {
				remoteService.stopAnalysis();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void quitAnalysis(){
		try {
			if(remoteService!=null) {
				remoteService.shutdown();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void unbindRemote(final Context context){
		// The bound flag blocks a second unbind. Any exception from unbindService is logged and
		// leaves bound true.
		if(serviceConnection!=null && bound){
			try {
				context.unbindService(serviceConnection);
				bound = false;
			}catch (Exception e) {
				Log.e("RemoteAnalysisHelper","Could not unbind from Analyze This service");
				e.printStackTrace();
			}
		}
	}

	public void sendPosition(String fen){
		try {
			// An empty or null FEN is ignored, and so is a call made before the service connects.
			if(!TextUtils.isEmpty(fen)) {
				if(remoteService!=null) {
					remoteService.analyze(fen,1,"movetime 2000");
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// binds to the paid analysis app when installed, otherwise to the free one
	public void bindRemote(final Context context){
		Intent service = new Intent();
		String analyzePkg = "com.dorvinex.analysis";

		if(MainUtil.isPackageInstalled(context, "com.dorvinex.analysis.paid")){
			analyzePkg = "com.dorvinex.analysis.paid";
		}

		service.setComponent(new ComponentName(analyzePkg, "com.dorvinex.analysis.RemoteAnalysisService"));
		context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	public void disconnect(Context context){
		quitAnalysis();
		stopAnalysis();
		unbindRemote(context);
	}

	/**
	 * Parses the analysis lines and reads only the first move. A mate score gives "#" plus mateIn,
	 * for example "#3", and otherwise the centipawn string is used. An empty result means the
	 * first move had neither value. Null means there was no service, no parsed move, or a remote
	 * failure.
	 */
	public String getBestMove(){
		String bestEvaluation = null;
		if(remoteService!=null) {
			try {
				List<String> lines = remoteService.getAnalysisLines();
				EngineMove engineMove = new EngineMove();
				EngineMove[] engineMoves = engineMove.parseMoves(lines);
				if(engineMoves!=null && engineMoves.length > 0) {
					EngineMove move = engineMoves[0];
					if (move != null) {
						bestEvaluation = "";
						if (!TextUtils.isEmpty(move.mateIn)) {
							bestEvaluation = "#"+move.mateIn;
						} else if (!TextUtils.isEmpty(move.centiPawns)) {
							bestEvaluation = move.centiPawns;
						}
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return bestEvaluation;
	}
}
