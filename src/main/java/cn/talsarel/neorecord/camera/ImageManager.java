package cn.talsarel.neorecord.camera;

import cn.talsarel.utils.Config;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class ImageManager {

	/**
	 * Returns how far the picture must be turned clockwise, 0, 90, 180 or 270, as its EXIF
	 * orientation says. A file without EXIF data, or one that cannot be read, gives 0.
	 */
	public static int getExifOrientation(String filepath) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(filepath);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			Log.e(Config.LOG_TAG, "cannot read exif of " + filepath, e);
		}
		return degree;
	}
}
