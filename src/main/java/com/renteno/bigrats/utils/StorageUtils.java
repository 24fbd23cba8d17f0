/*
 * Checks of external storage state and of free space.
 */
package com.renteno.bigrats.utils;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

	public static boolean isSDCardPresent() {
		String state = Environment.getExternalStorageState();
		// Read-only media counts as present, but isSdCardWrittenable treats it as not writable.
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isSdCardWrittenable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Bytes free for the app on the file system that holds path.
	 */
	public static long getAvailableStorage(String path) {
		StatFs stat = new StatFs(path);
		// The cast to long comes before the multiply: 1,000,000 free blocks of 4096 bytes make
		// 4,096,000,000, past the range of int.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}
}
