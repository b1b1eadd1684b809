/*
 * Picks a root folder for saved files: external storage when it is mounted, otherwise a folder
 * under the data directory.
 */
package cn.talsarel.neorecord.cgarment.util;

import android.os.Environment;

public class CommonUtil {

	/**
	 * Read-only or removed storage is not MEDIA_MOUNTED and counts as absent.
	 */
	public static boolean hasSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 有存储卡时为存储卡根目录，否则为 /data/data/，都以 "/" 结尾
	 */
	public static String getRootFilePath() {
		if (hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		} else {
			return Environment.getDataDirectory().getAbsolutePath() + "/data/";
		}
	}
}
