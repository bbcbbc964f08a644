/*
 * Stand-in (stubs/) for the MRAID renderer's asset helper: writes a file carried as Base64 into
 * a folder.
 */
package org.torroza.sourcekit.mraid;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Assets {
	/**
	 * Writes the decoded bytes to fileDir/fileName, keeping an existing file unless
	 * forceOverWrite. Returns the file.
	 */
	public static File getFileFromBase64(String fileDir, String fileName, String base64,
			boolean forceOverWrite) {
		File file = new File(fileDir, fileName);
		if (file.exists() && !forceOverWrite)
			return file;
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(Base64.decode(base64, Base64.DEFAULT));
		} catch (IOException e) {
			BelvovikLog.logE("[ASSETS]", "For file: " + file.getAbsolutePath() + " with message: " + e.getLocalizedMessage());
		}
		return file;
	}
}
