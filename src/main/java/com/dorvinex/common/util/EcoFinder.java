/*
 * Loads a serialized table that maps position hash strings to openings from a raw app resource,
 * and finds a game's opening by replaying its PGN and checking positions from the last one
 * backwards. getInstance builds one shared instance on first use and reuses it. If deserialization
 * fails, the table stays null and every lookup returns null.
 */
package com.dorvinex.common.util;

import app.core.R;
import android.content.Context;
import android.util.Log;

import chess.app.eco.Opening;
import chess.game.Game;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.logging.Logger;

public class EcoFinder {
	private static final Logger log 
	= Logger.getLogger(EcoFinder.class.getName());
	
	private Hashtable<String, Opening> table;
	private static Charset charset = Charset.forName("utf-8");

	private static EcoFinder ecf;
	
	private EcoFinder(Context context) {
		loadEcoTable(context, "/WEB-INF/eco.dat");
	}
	
	private static EcoFinder createInstance(Context context) {
		Log.d("EcoFinder", "creating new instance of ecofinder"); 
		ecf = new EcoFinder(context);
		
		return ecf;
	}
	
	public static EcoFinder getInstance(Context context) {
		if (ecf == null ) {
			ecf = createInstance(context);
		}
		return ecf;
	}
	
	/**
	 * load the eco table into memory, deserialize
	 */
	@SuppressWarnings("unchecked")
	private void loadEcoTable(Context context, String ecoPath) {
		
		InputStream ecostr = context.getResources().openRawResource(R.raw.eco);
		ObjectInputStream in;
		try {
			in = new ObjectInputStream(ecostr);
			// The table is keyed by the decimal string of a position's hashCode, which is the same
			// form findOpening builds its keys in.
			table = (Hashtable<String, Opening>) in.readObject();

			 in.close();
			 ecostr.close();
			
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * look up the opening 
	 */
	public Opening findOpening(Game game) {
		Opening ret=null;
		if(table==null || game==null) return ret;

		// Rebuilds the game from its PGN so that moving through plies does not change the caller's
		// game.
		Game f=new Game(game.getPgn());
		
		// A game of at most three plies that is currently at ply 3 gets no lookup. Every other
		// game is moved to its last ply first.
		if (!(f.getPlyCount() <= 3 && f.getPly() == 3)) {
			f.goToEnd();
		} else {
			return ret; 
		}

		// walk back through the game until a known position is found
		String key;
		// Checks the latest position first, so the deepest known opening wins. The loop stops at
		// the first match or when goBack returns false at the start of the game.
		do {
			key = String.valueOf(f.getPosition().hashCode());
			ret = table.get(key);
		} while(f.goBack() && ret==null);
		return ret;
	}
}
