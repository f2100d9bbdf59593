package com.dalnoza.bhinstitute.mobxz.util;

import java.io.File;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapUtils {

	private BitmapUtils() {
	}

	/** Reads an image file scaled so that its longer side is at most maxSize pixels. */
	public static Bitmap getScaledBitmap(File file, int maxSize) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= maxSize) {
			return bitmap;
		}
		// Both sides scale by maxSize / longer, which keeps the ratio: 1000x800 with maxSize 500
		// gives 500x400, and integer division rounds down.
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSize / longer,
				bitmap.getHeight() * maxSize / longer, true);
	}
}
