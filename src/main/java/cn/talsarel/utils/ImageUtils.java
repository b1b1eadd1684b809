/*
 * Decodes, resizes and composes bitmaps. Most decoders run two passes: a bounds-only decode
 * (inJustDecodeBounds) reads the size without allocating pixels, then a second decode uses an
 * inSampleSize derived from that size. On top of this are helpers that resave images at lower
 * resolution, tile drawables, round corners, and stack a list of images vertically into one
 * white-backed JPEG in the cache directory, returning its path.
 */
package cn.talsarel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import cn.talsarel.neorecord.photowall.Size;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

public class ImageUtils {
	public static Bitmap loadScaledBitmap(Context context, String picPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picPath, opts);

		// Downsamples against the screen width. A 3000x2000 image on a 1080-pixel-wide screen
		// gives min(2, 1) = 1, so it is decoded at full size.
		int sampleSize = computeSampleSize(opts.outWidth, opts.outHeight,
				Config.getDisplayMetrics(context).widthPixels);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(picPath, opts);
	}

	/**
	 * The same two-pass decode, but reading the given descriptor twice.
	 */
	public static Bitmap loadScaledBitmap(Context context,
			FileDescriptor fileDescriptor) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opts);

		int sampleSize = computeSampleSize(opts.outWidth, opts.outHeight,
				Config.getDisplayMetrics(context).widthPixels);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opts);
	}

	/**
	 * The stream is used up by the bounds pass, so it is closed and reopened before the real
	 * decode. The finally block closes whichever stream is open at the time, including the first
	 * one if something fails before the reopen.
	 */
	public static final Bitmap loadScaledBitmap(Context context, Uri url)
			throws FileNotFoundException, IOException {
		InputStream input = null;
		try {
			input = context.getContentResolver().openInputStream(url);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, opts);

			int sampleSize = computeSampleSize(opts.outWidth, opts.outHeight,
					Config.getDisplayMetrics(context).widthPixels);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sampleSize;
			input.close();
			input = context.getContentResolver().openInputStream(url);
			return BitmapFactory.decodeStream(input, null, opts);
		} finally {
			if (input != null) {
				input.close();
			}
		}
	}

	/**
	 * Integer division rounds down, and a result of 0 (image narrower or shorter than the target)
	 * is raised to 1. A target of 0 throws ArithmeticException.
	 */
	public static int computeSampleSize(int width, int height, int targetLength) {
		int sampleSize = Math.min(width / targetLength, height / targetLength);
		if (sampleSize == 0) {
			sampleSize = 1;
		}
		return sampleSize;
	}

	public static int computeSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// When either side is over its target, the ratio is taken from the shorter side, rounded.
		// For 4000x3000 against 800x600 this is 3000/600 = 5. For 600x1000 against 320x240 it is
		// round(600/320) = 2. BitmapFactory treats any result at or below 1 as 1.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * Only reads the bounds, so it allocates no pixel memory.
	 */
	public static Size getImageSize(String picPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picPath, opts);
		return new Size(opts.outWidth, opts.outHeight);
	}

	/**
	 * The box is turned to match the image: a landscape image gets longSide as its width. Returns
	 * null when the file does not exist.
	 */
	private static Bitmap loadSmallBitmap(String picPath, int longSide,
			int shortSide) {
		Bitmap thumbnail = null;
		File file = new File(picPath);
		if (file.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picPath, opts);
			int reqWidth = shortSide;
			int reqHeight = longSide;
			if (opts.outWidth > opts.outHeight) {
				reqWidth = longSide;
				reqHeight = shortSide;
			}
			int sampleSize = computeSampleSize(opts, reqWidth, reqHeight);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sampleSize;
			thumbnail = BitmapFactory.decodeFile(picPath, opts);
		}
		return thumbnail;
	}

	public static String getQualitiedPath(String picPath, String quality) {
		String path = picPath;
		// Quality "1" keeps the original path. "2" shrinks into an 800x600 box and "3" into a
		// 320x240 box, then the result is saved under a random UUID name in the cache directory
		// and recycled.
		if (!quality.equals("1")) {
			Bitmap b = null;
			if (quality.equals("2")) {
				b = loadSmallBitmap(picPath, 800, 600);
			} else if (quality.equals("3")) {
				b = loadSmallBitmap(picPath, 320, 240);
			}
			path = Utils.getCacheDir() + "/" + UUID.randomUUID().toString()
					+ ".jpg";
			Utils.saveBitmap(b, path);
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}
		return path;
	}

	public static BitmapDrawable createRepeater(int x, Drawable srcDrawable) {
		BitmapDrawable drawable = (BitmapDrawable) srcDrawable;
		Bitmap bpSrc = drawable.getBitmap();

		// Ceiling division gives the number of tiles. A width of 100 with a 30-pixel tile gives
		// 129/30 = 4, and the last tile is cut off at the edge. The cast throws if the drawable is
		// not a BitmapDrawable.
		int count = (x + bpSrc.getWidth() - 1) / bpSrc.getWidth();
		Bitmap bitmap = Bitmap.createBitmap(x, bpSrc.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		for (int idx = 0; idx < count; ++idx) {
			canvas.drawBitmap(bpSrc, bpSrc.getWidth() * idx, 0, null);
		}

		return new BitmapDrawable(bitmap);
	}

	public static Drawable createRepeater(int x, int y, Drawable srcDrawable) {
		BitmapDrawable drawable = (BitmapDrawable) srcDrawable;
		Bitmap bpSrc = drawable.getBitmap();

		// Ceiling counts on both axes fill an x-by-y bitmap, with the last row and column clipped.
		int countX = (x + bpSrc.getWidth() - 1) / bpSrc.getWidth();
		int countY = (y + bpSrc.getHeight() - 1) / bpSrc.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		for (int idxY = 0; idxY < countY; ++idxY) {
			for (int idxX = 0; idxX < countX; ++idxX) {
				canvas.drawBitmap(bpSrc, bpSrc.getWidth() * idxX,
						bpSrc.getHeight() * idxY, null);
			}
		}

		return new BitmapDrawable(bitmap);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = null;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final int color = 0xff000000;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight()));
			final float roundPx = 5;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			// An opaque rounded rectangle (5-pixel radius) is painted first. SRC_IN then keeps the
			// source pixels only where that shape was painted, which leaves the corners
			// transparent.
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			final Rect src = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());

			canvas.drawBitmap(bitmap, src, rect, paint);
		} catch (Exception e) {
			// On any failure the input bitmap is returned unchanged.
			output = bitmap;
		}
		return output;
	}

	public static String newBitmap(Context context, List<String> list) {
		String newBmpPath = null;

		// A null or empty list gives null and writes no file.
		if (list == null || list.size() < 1) {
			return newBmpPath;
		}
		Bitmap newbmp = toConformBitmap(context, list);

		newBmpPath = Utils.getCacheDir() + "/"
				+ UUID.randomUUID().toString() + ".jpg";
		Utils.saveBitmap(newbmp, newBmpPath);
		if (newbmp != null && !newbmp.isRecycled()) {
			newbmp.recycle();
		}
		return newBmpPath;
	}

	private static int getFMinWidth(List<String> list) {
		// Starts from 1024, so the result is the smallest width among existing files, never more
		// than 1024.
		int mMinWidth = 1024;
		for (String picPath : list) {
			File file = new File(picPath);
			if (file.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picPath, opts);

				if (mMinWidth > opts.outWidth) {
					mMinWidth = opts.outWidth;
				}

				opts.inJustDecodeBounds = false;
			}
		}
		return mMinWidth;
	}

	private static int getSMinWidth(List<String> list, int mMinWidth) {
		for (String picPath : list) {
			File file = new File(picPath);
			if (file.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picPath, opts);

				// Works out the width each image will have after sampling at the first-pass width.
				// A 3000x2000 image against 1024 gives reqHeight 682 and sample round(2000/682) =
				// 3, so its width becomes 1000 and the minimum drops to 1000.
				int reqHeight = opts.outHeight * mMinWidth / opts.outWidth;
				int sampleSize = computeSampleSize(opts, mMinWidth, reqHeight);

				opts.inJustDecodeBounds = false;
				opts.inSampleSize = sampleSize;

				// Decoding with the sample size updates outWidth to the sampled width.
				BitmapFactory.decodeFile(picPath, opts);
				if (mMinWidth > opts.outWidth) {
					mMinWidth = opts.outWidth;
				}
			}
		}
		return mMinWidth;
	}

	private static int getTotalHeight(List<String> list, int mMinWidth) {
		int mTotalHeight = 0;
		int minHeight = 0;
		for (String picPath : list) {
			File file = new File(picPath);
			if (file.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picPath, opts);

				// Each image's height once scaled to the common width, with the aspect ratio kept.
				// For example, 1000x500 at width 500 gives 250.
				minHeight = opts.outHeight * mMinWidth / opts.outWidth;
				mTotalHeight += minHeight;
				opts.inJustDecodeBounds = false;
			}
		}
		return mTotalHeight;
	}

	public static Bitmap toConformBitmap(Context context, List<String> list) {
		// The three passes must run in this order: first-pass minimum width, then sampled minimum
		// width, then total height at that width.
		int minFWidth = getFMinWidth(list);
		int minSWidth = getSMinWidth(list, minFWidth);
		int mHeight = getTotalHeight(list, minSWidth);
		// Two extra pixels of width, and beyond the summed image heights room for the 5px gaps
		// plus fifteen of height.
		Bitmap newbmp = Bitmap.createBitmap(minSWidth + 2,
				mHeight + 15 + 5 * (list.size() - 1),
				Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(newbmp);
		cv.drawColor(context.getResources().getColor(R.color.white));
		int mHmark = 0;
		for (String picPath : list) {

			File file = new File(picPath);

			if (file.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picPath, opts);

				// Decodes at the same sample size the second pass used, so opts.outHeight and
				// outWidth below are the sampled sizes.
				int reqHeight = opts.outHeight * minFWidth / opts.outWidth;
				int sampleSize = computeSampleSize(opts, minFWidth, reqHeight);

				opts.inJustDecodeBounds = false;
				opts.inSampleSize = sampleSize;

				Bitmap thumbnail = BitmapFactory.decodeFile(picPath, opts);
				int minSHeight = opts.outHeight * minSWidth / opts.outWidth;
				if (thumbnail != null) {
					// Scales each image exactly to the common width. The centring offset is
					// therefore 0, and each image is drawn 5 pixels below the one before it.
					thumbnail = Bitmap.createScaledBitmap(thumbnail, minSWidth,
							minSHeight, true);
				}
				if (thumbnail != null) {
					cv.drawBitmap(thumbnail,
							(minSWidth - thumbnail.getWidth()) / 2, mHmark, null);
					mHmark = mHmark + thumbnail.getHeight() + 5;
				}

			}
		}

		cv.save(Canvas.ALL_SAVE_FLAG);// 保存

		cv.restore();
		return newbmp;
	}
}
