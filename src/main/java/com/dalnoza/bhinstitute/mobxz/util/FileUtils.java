package com.dalnoza.bhinstitute.mobxz.util;

import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;

public final class FileUtils {

	private FileUtils() {
	}

	/** Writes the image as a JPEG to the path given. */
	public static void saveImage(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			// The quality is 90 out of 100, and JPEG keeps no alpha.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			// Failures are only logged, and the caller cannot tell that the write failed.
			e.printStackTrace();
		}
	}
}
