/*
 * Serves two kinds of content URI: the pref path reads and writes entries of the default shared
 * preferences, and db/<table> queries or updates one table of the database helper obtained from
 * GameDatabase. Both query and update route on the UriMatcher code (10 for pref, 20 for db) and
 * share the dbHelper set in onCreate, so database requests rely on onCreate having run first.
 * Preference reads come back as a three-column cursor of key, class name and string value, so a
 * reader can rebuild the typed value from the class name.
 */
package com.dorvinex.common.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorvinex.common.util.PrefsUtil;
import com.dorvinex.moves.store.GameDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Exposes the default shared preferences and the database tables of the app
 * through content URIs.
**/
public class SyncContentProvider extends ContentProvider {
	protected static String authority = "com.dorvinex.moves.sync";
	public static final Uri prefUri = Uri.parse("content://"+SyncContentProvider.authority+"/pref");
	public static final Uri dbUri = Uri.parse("content://"+SyncContentProvider.authority+"/db");
	protected static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(authority, "pref", 10);
		uriMatcher.addURI(authority, "db/*", 20);
	}
	
	protected SQLiteOpenHelper dbHelper;
	
	public SyncContentProvider()
	{
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		return 0;
	}

	@Override
	public String getType(Uri uri) 
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{	
		return null;
	}

	@Override
	public boolean onCreate() 
	{
		// The helper is kept for the provider's lifetime; each request asks it for a readable or
		// writable database.
		dbHelper = GameDatabase.getInstance(getContext());
		return true;
	}

	/**
	 * Copies each entry into one editor by its runtime type and commits once through PrefsUtil;
	 * values of any other type, such as Double, Short, byte arrays or null, are skipped without
	 * notice.
	 */
	private void putPreferences(ContentValues values)
	{
		SharedPreferences.Editor prefeditor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();

		for(String key : values.keySet() )
		{
			Object val = values.get(key);
			if ( val instanceof Boolean)
				prefeditor.putBoolean(key, (Boolean)val);
			else if( val instanceof Integer)
				prefeditor.putInt(key, (Integer)val);
			else if (val instanceof String)
				prefeditor.putString(key, (String)val);
			else if ( val instanceof Float)
				prefeditor.putFloat(key, (Float)val);
			else if ( val instanceof Long)
				prefeditor.putLong(key, (Long) val);
		}			
		PrefsUtil.commit(prefeditor);
	}
	
	/**
	 * Looks the key up in the full map from getAll, so the returned object keeps its stored type
	 * (Boolean, Integer, String and so on); a null key and an absent key both give null.
	 */
	Object getPreference(String key)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		Map<String, ?> allprefs = prefs.getAll();
		if(null != key )
		{
            return allprefs.get(key);
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) 
	{
		int uritype = uriMatcher.match(uri);
		Log.d("SyncContentProvider", "query uritype " + uritype + " uri " + uri);
		// projection for prefs not needed here
		switch(uritype)
		{
		case 10://pref
		{
			MatrixCursor cursor = new MatrixCursor(new String[] {"key","class", "value"});
			List<Object> row;
			// Each selection argument is treated as a preference key, and selection, projection
			// and sortOrder are not used. Example: args {"key_color"} with the stored string "3"
			// give the row ("key_color", "java.lang.String", "3"); a missing key is logged and
			// adds no row.
			for(int i = 0; i < selectionArgs.length; i++)
			{
				String key = selectionArgs[i];
				Object value = getPreference(key);
				if ( null == value)
				{
					Log.w("SyncContentProvider", "No preference with key " + key);
				}
				else
				{
					row = new ArrayList<Object>();
					String classname = value.getClass().getName();
					row.add(key);
					row.add(classname);
					row.add(value.toString());
					cursor.addRow(row);
				}
			}
			
			return cursor;
		}	
			case 20://db
			{
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// The table is the last path segment, e.g. .../db/moves gives "moves", and is
				// passed to SQLiteDatabase.query with the caller's projection, selection and args;
				// grouping, having and ordering are all null, so sortOrder has no effect.
				String table = uri.getLastPathSegment();
				String groupby = null, orderby = null;
				System.out.println("table "+ table + " project " + projection + " selection " + selection + " selectionargs "+ selectionArgs);
				Cursor cursor = db.query(table, projection, selection, selectionArgs, groupby, null, orderby); 
				if(cursor != null)
					System.out.println("count of rec " + cursor.getCount());
				return cursor;
			}
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) 
	{
		int uritype = uriMatcher.match(uri);
		Log.d("SyncContentProvider","update uritype " + uritype + " uri " + uri);
		switch(uritype)
		{		
			case 10://pref
			{
				// Every value in the ContentValues is written; selection and args are ignored, and
				// the break falls through to return 0 rather than a count.
				putPreferences(values);
				break;
			}
			case 20:
			{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				String table = uri.getLastPathSegment();
				// Returns the number of rows SQLite changed. A URI matching neither code leaves
				// the switch and returns 0 instead of throwing as query does.
				return db.update(table, values, selection, selectionArgs);
			}
		}	
		return 0;//number of updated rows
	}
	
	
}
