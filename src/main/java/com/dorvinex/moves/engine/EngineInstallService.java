/*
 * Downloads and installs an engine whenever the service receives an intent. onHandleIntent reads
 * two string extras and passes them to installEngine. installEngine builds the archive URL,
 * fetches the file into the app's files directory with downloadFile, then unpacks it there with
 * unzip. It hands the last extracted entry to EngineInstaller.install and then deletes the
 * archive.
 */
package com.dorvinex.moves.engine;

import android.app.IntentService;
import android.content.Intent;

import app.common.engine.EngineInstaller;
import app.engine.CpuArchitecture;

import com.dorvinex.moves.prefs.MoveUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EngineInstallService extends IntentService {

	private final static char[] zipExtension = {'.','z','i','p'};

	public final static char[] engineBaseUrl = {'h','t','t','p','s',':','/','/','c','d','n','.','e','x','a','m','p','l','e','/','e','n','g','i','n','e','s','/'};

	/**
	 * System property pointing the engine downloads at another server (e.g. a stand-in, URL ending
	 * with a slash); without it engineBaseUrl is used.
	 */
	public static final String ENGINE_URL_PROPERTY = "engine.base.url";

	/**
	 * The local name is the text after the last '/', so ".../eng.zip" is saved as "eng.zip" and
	 * overwrites any older copy. Spaces become %20 only in the request URL. The method returns the
	 * file or throws, and never returns null.
	 */
	private File downloadFile(String fileUrl, File directory) throws IOException {

		String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
		File result = new File(directory + File.separator + fileName);
		FileOutputStream fos = null;
		BufferedInputStream in = null;
		BufferedOutputStream bout = null;

		try {
			URL url = new URL(fileUrl.replaceAll(" ", "%20"));
			URLConnection urlConnection = url.openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream());
			fos = new FileOutputStream(result);

			bout = new BufferedOutputStream(fos, 1024);
			byte[] data = new byte[1024];
			int x;
			// read returns -1 only at end of stream, so every chunk, including a short last one,
			// is written before the loop stops.
			while ((x = in.read(data, 0, 1024)) >= 0) {
				bout.write(data, 0, x);
			}
			bout.flush();

			return result;
		} finally {
			if (in != null) {
				in.close();
			}
			if (fos != null) {
				fos.close();
			}
			if (bout != null) {
				bout.close();
			}
		}
		
	}

	public EngineInstallService() {
		super(EngineInstallService.class.getSimpleName());
	}

	/**
	 * The URL is the base (the system property if set, otherwise engineBaseUrl), then
	 * pathExtension, the CPU ABI and engineName plus the zip suffix, joined by File.separator. A
	 * missing extra is concatenated as the text "null".
	 */
	private void installEngine(String pathExtension, String engineName) throws IOException {
		MoveUtils.logMessage("EIS engine " + engineName);
		String url = System.getProperty(ENGINE_URL_PROPERTY, new String(engineBaseUrl)) + pathExtension + File.separator + CpuArchitecture.getAbi() + File.separator + engineName + new String(zipExtension);
		File f = downloadFile(url, getFilesDir());
		if (f != null) {
			File unzipEngine = unzip(getFilesDir().getAbsolutePath(), f.getAbsolutePath());
			// The archive is deleted whether installation succeeded, failed with a logged
			// IOException, or was skipped because no entry was extracted.
			if (unzipEngine!=null)
				try {
					EngineInstaller.install(unzipEngine);
					MoveUtils.logMessage("EIS iE done");
				} catch (IOException e) {
					MoveUtils.logMessage("EIS engine ioexcp " + e.getMessage());
				}
			f.delete();
		}
		
		
	}

	/**
	 * Returns the last accepted entry, which may be a directory, or null if every entry was
	 * skipped.
	 */
	private static File unzip(String zipDirectory, String zipFile) throws IOException {
		File ziped = new File(zipDirectory);
		if (!ziped.exists())
			ziped.mkdirs();
		String rootPath = ziped.getCanonicalPath();
		int size;
		byte[] buffer = new byte[2048];

		File returnfile = null;
		FileInputStream fis = new FileInputStream(zipFile);
		ZipInputStream zis = new ZipInputStream(fis);
		ZipEntry ze = null;
		ze = zis.getNextEntry();
		while (ze != null) {

			String fileName = ze.getName();
			int startIndex = fileName.indexOf("/");
			// Drops the first path segment, so "pkg/bin/eng" becomes "bin/eng". A name starting
			// with "/" has index 0 and is left unchanged.
			if (startIndex>0)
				fileName = fileName.substring(startIndex+1);
			File newFile = new File(zipDirectory + File.separator + fileName);
			// skip entries that would be written outside the target directory
			String targetPath = newFile.getCanonicalPath();
			// Comparing with root plus a separator keeps a sibling such as "files2" from passing
			// as inside "files".
			if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator)) {
				ze = zis.getNextEntry();
				continue;
			}
			returnfile = newFile;
			// An existing file is deleted before it is rewritten. An existing directory is deleted
			// only when empty, and a deleted one is recreated below.
			if (newFile.exists())
				newFile.delete();
			if (!ze.isDirectory()) {
				FileOutputStream fos = new FileOutputStream(newFile);
				while ((size = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, size);
				}
				fos.close();
			} else {
				File newDirectory = new File(newFile.getAbsolutePath());
				if (!newDirectory.exists())
					newDirectory.mkdirs();
			}
			ze = zis.getNextEntry();
		}

		zis.closeEntry();
		zis.close();
		fis.close();
		return returnfile;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		System.currentTimeMillis();
		String pathExtension = intent.getStringExtra("eid");
		String engineName = intent.getStringExtra("efna");
		try {
			installEngine(pathExtension, engineName);
		} catch (IOException e) {
		}
	}
}
