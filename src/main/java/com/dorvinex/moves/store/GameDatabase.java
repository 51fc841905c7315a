/*
 * Singleton SQLiteOpenHelper for the cmoves.db file, at schema version 3. The file holds one
 * table, "g", of saved games with their PGN, a few integer fields, player ids and a dirty flag.
 * openStore hands the helper to DatabaseManager, which callers use to open and close the database.
 */
package com.dorvinex.moves.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.database.DatabaseManager;

public class GameDatabase extends SQLiteOpenHelper{
    private static GameDatabase instance;
    private GameDatabase(Context context) {
        super(context, "cmoves"+".db", null, 3);
    }

    private void createTable(SQLiteDatabase db){
        String table = "g";
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append(table).append(" (");
        sb.append("id").append(" INTEGER PRIMARY KEY,");
        sb.append("pgn").append(" TEXT NOT NULL,");
        sb.append("lv").append(" INTEGER,");
        sb.append("ib").append(" INTEGER,");
        sb.append("tc").append(" INTEGER,");
        sb.append("pid").append(" TEXT,");
        sb.append("cpid").append(" TEXT,");
        sb.append("dirty").append(" INTEGER DEFAULT 1");
        sb.append(") ");
        db.execSQL(sb.toString());

    }

    public static DatabaseManager openStore(Context context){
        DatabaseManager.initializeInstance(getInstance(context));
        return DatabaseManager.getInstance();
    }

    public static GameDatabase getInstance(Context context){
        if (instance == null) {
            // Holding the application context keeps the singleton from keeping a short-lived
            // component alive.
            instance = new GameDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades are cumulative. From version 1 both blocks run, adding pid, cpid and dirty.
        // From version 2 only dirty is added.
        if (oldVersion < 2) {
            String table = "g";
            db.execSQL("ALTER TABLE " + table + " ADD pid TEXT ");
            db.execSQL("ALTER TABLE " + table + " ADD cpid TEXT ");
        }
        if (oldVersion < 3) {
            String table = "g";
            db.execSQL("ALTER TABLE " + table + " ADD dirty INTEGER DEFAULT 1");
            // Marks every existing row dirty, so each row written before this version counts as
            // not yet cleared by markClean.
            db.execSQL("UPDATE " + table + " SET dirty = 1");
        }
    }
}
