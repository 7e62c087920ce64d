/*
 * Checks whether internal storage or mounted external storage has at least a given number of
 * usable bytes.
 */
package com.mellario.webapp.utils;

import android.os.Environment;

import java.io.File;

/**
 * Free space checks of the files dir and of mounted external storage.
 */
public class SpaceCheck {

	public static boolean hasEnoughSpaceOnPhone(long size) {
		return hasEnoughSpace(ApplicationUtils.context.getFilesDir(), size);
	}

	public static boolean hasEnoughSpaceOnSDCard(long size) {
		// Unmounted storage reports false even for size 0, because this check runs before
		// hasEnoughSpace.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return false;
		return hasEnoughSpace(Environment.getExternalStorageDirectory(), size);
	}

	static boolean hasEnoughSpace(File dir, long size) {
		// A size of 0 or less always passes without touching the disk; otherwise a null dir fails,
		// and a dir with exactly size usable bytes passes.
		return size <= 0 || (null != dir && dir.getUsableSpace() >= size);
	}
}
