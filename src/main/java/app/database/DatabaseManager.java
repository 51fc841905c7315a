/*
 * Shares one SQLiteDatabase among callers through an open count. initializeInstance must run first
 * and stores the helper; after that, getInstance returns the single manager. Each openDatabase
 * increments the count and asks the helper for a writable database on the first open, or when the
 * held one is no longer open. Each closeDatabase decrements the count and closes the database when
 * the count reaches zero, so open and close calls must be paired.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseManager {

    private static final String TAG = "a";
    private int openCount;
    private SQLiteDatabase database;
    private static DatabaseManager instance;
    private static SQLiteOpenHelper helper;

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException( DatabaseManager.class.getSimpleName() +
                " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    public static synchronized void initializeInstance(
            SQLiteOpenHelper openHelper) {
        Log.d(TAG,"initialize instance " + instance);
        // Later calls are ignored, including the helper they pass.
        if (instance == null) {
            instance = new DatabaseManager();
            helper = openHelper;
        }

    }

    public synchronized void closeDatabase() {

        openCount--;

        Log.d(TAG,"closedb open counter " + openCount);

        if (openCount == 0) {
            // Closing database
            database.close();
            Log.d(TAG,"actually closing db");
        }
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCount++;

        Log.d(TAG,"opendb open counter " + openCount);

        if(database!=null){
            Log.d(TAG,"isopen " + database.isOpen());
        }
        if (openCount == 1 || (database != null && !database.isOpen())) {
            // Opening new database
            Log.d(TAG,"get new writable database");
            database = helper.getWritableDatabase();
        }

        return database;
    }

}
