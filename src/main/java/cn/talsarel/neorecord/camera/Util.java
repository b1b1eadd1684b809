package cn.talsarel.neorecord.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class Util {

	/**
	 * Turns the bitmap clockwise by degrees. A null bitmap or 0 degrees gives the bitmap back as
	 * it is; otherwise the source is recycled once the turned copy is made.
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
			Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			if (b != b2) {
				b.recycle();
				b = b2;
			}
		}
		return b;
	}
}
