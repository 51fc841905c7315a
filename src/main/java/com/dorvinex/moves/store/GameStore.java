/*
 * Reads and writes game rows in table "g" through the shared DatabaseManager. saveGame inserts or
 * replaces a row keyed by id and stamps it with the current player and client ids. loadGames turns
 * matching rows into a GameList of GameEntry messages, and markClean clears the dirty flag on
 * matching rows. Each method pairs openStore with closeDatabase in a finally block.
 */
package com.dorvinex.moves.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.core.MainUtil;
import app.database.DatabaseManager;
import app.model.proto.GameEntry;
import app.model.proto.GameList;

import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.pojo.GamesVO;
import com.dorvinex.moves.prefs.MoveUtils;

public class GameStore {

    /**
     * Covers only the game fields. pid and cpid are added in saveGame, and dirty is left to the
     * column default.
     */
    private ContentValues toContentValues(GamesVO vo) {
        ContentValues cv = new ContentValues();
        cv.put("id", vo.gameId);
        cv.put("pgn", vo.pgn);
        cv.put("lv",vo.level);
        cv.put("ib",vo.isBlindfold);
        cv.put("tc",vo.takebackCount);
        return cv;
    }

    /**
     * whereClause and limit go straight into the query, and a null whereClause selects every row.
     * Returns null when no row matches.
     */
    public GameList loadGames(Context context,String whereClause,String limit){

        Cursor cursor = null;
        DatabaseManager gameStore = GameDatabase.openStore(context);
        try {
            SQLiteDatabase db = gameStore.openDatabase();
            cursor = db.query("g", null, whereClause, null, null, null, null, limit);

            if(cursor == null || cursor.getCount() <= 0) {
                return null;
            }
            GameList.Builder gBuilder = GameList.newBuilder();
            // pid and cpid come from the current client and player for every entry, not from the
            // stored columns, which are not read here.
            String clientId = MainUtil.getCustomPlayerId(context);
            Player player = MoveUtils.loadPlayer(context, null);
            while (cursor.moveToNext()) {
                GameEntry.Builder b = GameEntry.newBuilder();
                if (clientId != null) {
                    b.putString("cpid", clientId);
                }
                if (player != null) {
                    b.putString("pid",player.getPlayerId());
                }
                int idx = cursor.getColumnIndex("pgn");
                String pgn = cursor.getString(idx);
                if (pgn != null)b.putString("pgn", pgn);

                idx = cursor.getColumnIndex("id");
                b.putString("id", cursor.getString(idx));

                idx = cursor.getColumnIndex("lv");
                b.putInt("lv",cursor.getInt(idx));

                idx = cursor.getColumnIndex("ib");
                b.putInt("ib", cursor.getInt(idx));

                idx = cursor.getColumnIndex("tc");
                b.putInt("tc", cursor.getInt(idx));
                gBuilder.addGame(b.build());
            }
            return gBuilder.build();
        }finally {
            // The cursor is closed and each openStore is paired with closeDatabase here, and this
            // also runs on the early null return.
            if (cursor != null) {
                cursor.close();
            }
            gameStore.closeDatabase();
        }
    }

    public void markClean(Context context,String whereClause){

        DatabaseManager gameStore = GameDatabase.openStore(context);
        try {
            SQLiteDatabase db = gameStore.openDatabase();

            // whereClause is appended as-is, so it must be a valid SQL condition. A null value
            // yields "WHERE null", which matches no rows.
            String dirtyUpdate = "UPDATE g SET dirty = 0 WHERE " + whereClause;
            db.execSQL(dirtyUpdate);

        }finally {
            gameStore.closeDatabase();
        }
    }

    public boolean saveGame(Context context, GamesVO ge) {
        boolean saved = false;
        DatabaseManager gameStore = GameDatabase.openStore(context);
        try {
            ContentValues values = toContentValues(ge);

            final Player player = MoveUtils.loadPlayer(context, null);
            if (player != null) {
                values.put("pid",player.getPlayerId());
            }

            final String clientId = MainUtil.getCustomPlayerId(context);
            if (clientId != null) {
                values.put("cpid",clientId);
            }

            SQLiteDatabase db = gameStore.openDatabase();
            // CONFLICT_REPLACE deletes any row with the same id and inserts a new one, so dirty
            // falls back to its default of 1 and a resaved game counts as dirty again.
            long res = db.insertWithOnConflict("g", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // insertWithOnConflict returns -1 on failure. An SQLiteException also leaves saved
            // false.
            if (res != -1) saved = true;
        }catch (SQLiteException e) {

        } finally {
            gameStore.closeDatabase();
        }
        return saved;
    }
}
