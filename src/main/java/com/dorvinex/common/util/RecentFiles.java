/*
 * Keeps a comma-separated list of at most three recent file paths in shared preferences under
 * "recent_files". A new path is added at the end and the oldest is dropped. Also supplies a filter
 * that accepts only directories named chess or pgn, ignoring case.
 */
package com.dorvinex.common.util;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;

public class RecentFiles {
	
	private static final String TAG = "h";
	
	public static int countCommas(String recentFiles) {
		// Counts commas by the drop in length when they are removed. For example, "a,b,c" is 5
		// characters and "abc" is 3, which gives 2.
		int countCommas = recentFiles.length() - recentFiles.replace(",", "").length(); 
		Log.d(TAG, "count of commas in recent files "+countCommas);
		
		return countCommas;
	}
	
	public static FileFilter createChessFileFilter() {
		FileFilter fileFilter = new FileFilter() {
			 
		    public boolean accept(File file) {
		        return (file.isDirectory() && ("chess".equalsIgnoreCase(file.getName()) || "pgn".equalsIgnoreCase(file.getName())));
		    }
		};
		return fileFilter;
	}
	
	public static void saveRecentFile(String absPathFileName, SharedPreferences prefs) {
		
		String recentFiles = prefs.getString("recent_files", null);
        Log.d(TAG, "recent files " + recentFiles);
        if (null != recentFiles && recentFiles.length() > 0) {
        	
        	int countCommas = countCommas(recentFiles);
        	// This is a substring test, so a path that is already listed leaves the list and its
        	// order unchanged.
        	if (!recentFiles.contains(absPathFileName)) {
        		recentFiles = recentFiles + "," + absPathFileName; 
        		// The count was taken before the append. With "a,b,c" plus d, the string becomes
        		// "a,b,c,d", and cutting through the first comma leaves "b,c,d".
        		if (countCommas >= 2) {
        			recentFiles = recentFiles.substring(recentFiles.indexOf(',') + 1);
        		}
        	}
        	Log.d(TAG, "recent files to save " + recentFiles);
        } else {
        	recentFiles = absPathFileName;
        }
        SharedPreferences.Editor putString = prefs.edit().putString("recent_files", recentFiles);
		PrefsUtil.apply(putString);
	}
}
