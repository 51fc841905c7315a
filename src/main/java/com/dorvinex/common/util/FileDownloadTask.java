/*
 * Downloads a URL into a given directory on the AsyncTask background thread, then passes the saved
 * file's path to the listener on the UI thread. execute takes the URL string as the first
 * parameter and the destination directory as the second. The file is named after the last path
 * segment of the URL.
 */
package com.dorvinex.common.util;

import android.os.AsyncTask;

import app.board.MessageListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadTask extends AsyncTask<Object, Integer, String> {

	private final MessageListener listener;
	
	public FileDownloadTask(MessageListener listener) {
		this.listener = listener;
	}

	private File downloadFile(String url_, String destPath) {
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		FileOutputStream fos = null;
		
		// For example, "a/b/games.pgn" gives "games.pgn".
		String filename = url_.substring(url_.lastIndexOf('/') + 1);
		File f = null;
		try {
			//must encode URL for downloads with spaces
			URL url = new URL(url_.replaceAll(" ", "%20")); 
			URLConnection conn = url.openConnection();

			// input stream to read file - with 8k buffer
			input = new BufferedInputStream(conn.getInputStream());
			
			f = new File(destPath + File.separator + filename);
			// Output stream to write file
			fos = new FileOutputStream(f);
			output = new BufferedOutputStream(fos, 1024);

			final int BUF_SIZE = 1024;
			byte data[] = new byte[BUF_SIZE];
			int count;
			
			// read returns -1 at end of stream. The task checks for cancellation before each chunk
			// is written and returns null if cancelled.
			while ((count = input.read(data, 0, BUF_SIZE)) >= 0) {
				// writing data to file
				if (isCancelled()) {
					return null;
				}
				output.write(data, 0, count);
			}
			output.flush();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Clearing f makes doInBackground return null, so the listener can tell the download
			// failed.
			f = null;
		} finally {
			try {
				if (null !=input) {
					input.close();
				}
				if (null != fos) {
					fos.close();
				}
				if (null != output) {
					output.close();
				}
			} catch (IOException ioe) {
				
			}
		}

		return f;
	}
	
	@Override
	protected String doInBackground(Object... params) {
		final File f = downloadFile((String)params[0], (String)params[1]);
		if (f != null) {
			return f.getPath();
		} else {
			return null;
		}
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    	super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
    	// Runs on the UI thread and receives the file path, or null on failure. A cancelled task
    	// does not reach this method.
    	listener.onMessage(result);
    }

}
