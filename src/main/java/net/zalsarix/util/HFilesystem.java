package net.zalsarix.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class HFilesystem {

	private static final String LOG_TAG = "HFileSystem";

	private static final String NOMEDIA_FILE = ".nomedia";

	/**
	 * Returns a "safe" file name - that is a file name we do not want to ask a
	 * FileOutputStream to (e.g., one with directory separators in it and such).
	 */
	public static String safeFileName(String path) {
		int length = path.length();
		String result = "";

		for (int i = 0; i < length; i++) {
			char c = path.charAt(i);
			if (((c >= 0x20) && (c < 0x7f)) && (c != '/') && (c != ':') && ((c != '.') || (i != 0)) && (c != '_')) {
				result += c;
			} else {
				result += '_';
			}
		}

		return result;
	}

	/**
	 * Returns the directory for storage of cache files
	 * @param context
	 * @param path
	 * @return
	 */
	public static File getDirectory(Context context, String path) {
		// An empty name would resolve to the cache root itself.
		if ("".equals(path)) {
			path = "cache"; // avoid having no name
		}
		final File directory = new File(context.getApplicationContext().getCacheDir(), path);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		return directory;
	}

	/** Creates the directory and a .nomedia file in it */
	public static void createNomediaFile(String path) {
		Log.v(LOG_TAG, "createNomediaFile in dir: " + path);
		File file = new File (path);
		if ( !file.exists() ) {
			file.mkdirs();
		}
		// A .nomedia file keeps the media scanner from indexing images in this directory.
		file = new File(path, NOMEDIA_FILE);
		if ( !file.exists() ) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static long dirSize(File dir) {

		long result = 0;
		File[] fileList = dir.listFiles();
		if (fileList == null)
			return result;
		for(int i = 0; i < fileList.length; i++) {
		    // Recursive call if it's a directory
		    if(fileList[i].isFile()) {
		        result += fileList[i].length();
		    } else {
			    result += dirSize(fileList[i]);
		    }
		}
		return result; // return the file size
	}

	/**
	 * Formats the given size to something human readable
	 * @param size
	 * @return
	 */
	public static String readableFileSize(long size) {
	    // Zero and negative sizes print as "0 B".
	    if(size <= 0) return "0 B";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    // digitGroups is floor(log base 1024 of size), e.g. 1536 gives 1 and "1.5 KB".
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
}
