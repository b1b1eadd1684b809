/*
 * Loads bitmaps for file paths or drawable resource IDs on a thread pool and hands them back
 * through callbacks, keeping soft-referenced caches keyed by path and by resource ID. Callers use
 * loadDrawable: on a cache hit the bitmap comes back at once, while on a miss it returns null and
 * a pool task decodes the image, caches it and posts it to a Handler whose handleMessage invokes
 * the callback. Path decoding goes through loadImageFromUrl, which chooses full-size or
 * screen-width-scaled decoding, falls back to MediaStore thumbnails on OutOfMemoryError, and
 * substitutes a placeholder when the file is missing or undecodable.
 */
package cn.talsarel.neorecord.syncload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import cn.talsarel.utils.Config;
import cn.talsarel.utils.ImageUtils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressLint("UseSparseArrays")
public class AsyncImageLoader {
	/**
	 * Value 1 selects full-size mode in loadImageFromUrl and also replaces any non-positive scale.
	 */
	public static final int LOAD_SCALE_IMG = 1;
	/**
	 * Entries whose bitmap has been collected stay in the map until overwritten or removed by
	 * recycle.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private HashMap<Integer, SoftReference<Bitmap>> drawaleCache = new HashMap<Integer, SoftReference<Bitmap>>();

	private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	/**
	 * With an unbounded LinkedBlockingQueue the pool never grows past its single core thread, so
	 * tasks run one at a time in submission order.
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 50, 180,
			TimeUnit.SECONDS, queue);

	/**
	 * Returns null both when the path was never cached and when its soft reference has been
	 * cleared.
	 */
	private Bitmap getCacheBitmap(String imageUrl) {
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}

		return null;
	}

	private Bitmap getCacheDrawable(int imageID) {
		if (drawaleCache.containsKey(imageID)) {
			SoftReference<Bitmap> softReference = drawaleCache.get(imageID);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}

		return null;
	}

	/**
	 * new Handler() binds to the looper of the thread calling loadDrawable, so the callback runs
	 * there with the bitmap carried in message.obj.
	 */
	private Handler getHandler(final ImageCallback imageCallback,
			final String imageUrl) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageUrl);
			}
		};

		return handler;
	}

	public Bitmap loadDrawable(final Context context, final String imageUrl,
			ImageCallback imageCallback) {
		// Scale 1 means the image is decoded in full-size mode.
		return loadDrawable(context, imageUrl, LOAD_SCALE_IMG, imageCallback);
	}

	/**
	 * Assumes the resource is a BitmapDrawable; returns null on a cache miss and delivers the
	 * bitmap later through drawableCallback.
	 */
	public Bitmap loadDrawable(final Context context, final int imageID,
			final DrawableCallback drawableCallback) {
		Bitmap bm = getCacheDrawable(imageID);

		if (bm == null) {
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					drawableCallback.imageLoaded((Bitmap) message.obj, imageID);
				}
			};

			executor.execute(new Runnable() {
				@Override
				public void run() {
					BitmapDrawable bd = (BitmapDrawable) context.getResources()
							.getDrawable(imageID);
					if (bd != null) {
						drawaleCache.put(imageID, new SoftReference<Bitmap>(bd
								.getBitmap()));
						Message message = handler.obtainMessage(0,
								bd.getBitmap());
						handler.sendMessage(message);
					} else {
						// Unlike success, onError is called directly on the pool thread, not
						// through the handler.
						drawableCallback.onError(imageID);
					}
				}
			});

			return null;
		}
		return bm;
	}

	/**
	 * scale divides the screen width to give the target width, e.g. scale 2 on a 1080-pixel-wide
	 * screen targets 540 pixels.
	 */
	public Bitmap loadDrawable(final Context context, final String imageUrl,
			final float scale, final ImageCallback imageCallback) {
		// 如果缓存过就会直接返回缓存中的图片
		Bitmap bm = getCacheBitmap(imageUrl);

		if (bm == null) // 缓存中没有图像
		{
			final Handler handler = getHandler(imageCallback, imageUrl);

			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						float ScaleSize = scale;
						if (ScaleSize <= 0) {
							ScaleSize = LOAD_SCALE_IMG;
						}
						Bitmap bm = loadImageFromUrl(context, imageUrl,
								ScaleSize);

						if (bm != null) {
							imageCache.put(imageUrl, new SoftReference<Bitmap>(
									bm));
							Message message = handler.obtainMessage(0, bm);
							handler.sendMessage(message);
						} else {
							// As with the resource loader, errors are reported on the worker
							// thread.
							imageCallback.onError(imageUrl);
						}
					} catch (IOException e) {
						imageCallback.onError(imageUrl);
						e.printStackTrace();
					}
				}
			});

			return null;
		} else {
			return bm;
		}
	}

	/**
	 * An empty path yields the loading placeholder unscaled; a missing file or failed decode
	 * yields a scaled copy of the load_failed placeholder.
	 */
	public static Bitmap loadImageFromUrl(Context context, String uri,
			float scale) throws IOException {
		Bitmap bm = null;

		Resources res = context.getResources();
		if (uri.equals("")) {
			Drawable d = res.getDrawable(R.drawable.loading);
			BitmapDrawable bd = (BitmapDrawable) d;
			bm = bd.getBitmap();
		} else {
			File file = new File(uri);
			if (file.exists()) {
				// Exact float comparison: only a scale of exactly 1 takes full-size mode.
				if (scale == AsyncImageLoader.LOAD_SCALE_IMG) {// 原图模式
					bm = decorateFullBitmap(context, uri);
				} else {
					bm = decorateBitmap(context, uri, scale);
				}
				if (bm == null) {
					Drawable d = res.getDrawable(R.drawable.load_failed);
					BitmapDrawable bd = (BitmapDrawable) d;
					// The copy is what getScaledBitmap recycles, leaving the drawable's own bitmap
					// intact.
					bm = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
					bm = getScaledBitmap(context, bm, scale);
				}
			} else {
				Drawable d = res.getDrawable(R.drawable.load_failed);
				BitmapDrawable bd = (BitmapDrawable) d;
				bm = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
				bm = getScaledBitmap(context, bm, scale);
			}
		}
		return bm;
	}

	/**
	 * On OutOfMemoryError falls back to a MediaStore mini thumbnail; a second OutOfMemoryError is
	 * swallowed and null is returned.
	 */
	private static Bitmap decorateFullBitmap(Context context, String uri) {
		Bitmap source = null;
		try {
			source = ImageUtils.loadScaledBitmap(context, uri);
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			try {
				source = getBitmap(context, uri);
			} catch (OutOfMemoryError e) {
			}
		}
		return source;
	}

	/**
	 * Reads bounds first, scales the image to screen width divided by scale keeping its aspect
	 * ratio, then crops the height to at most width times 3/4.3, e.g. a 4000x3000 file on a 1080
	 * screen with scale 2 gives 540x405, cropped to 540x376.
	 */
	private static Bitmap decorateBitmap(Context context, String path,
			float scale) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int width = Config.getDisplayMetrics(context).widthPixels;
		int targetWidth = (int) (width / scale);
		int targetLength = targetWidth * opts.outHeight / opts.outWidth;
		Matrix matrix = new Matrix();
		float scaleWidht = (float) targetWidth / (float) opts.outWidth;
		float scaleHeight = (float) targetLength / (float) opts.outHeight;
		matrix.postScale(scaleWidht, scaleHeight);
		opts.inJustDecodeBounds = false;
		Bitmap bp = null;
		try {
			Bitmap source = BitmapFactory.decodeFile(path, opts);
			if (source == null) {
				return null;
			}
			// The matrix stretches the whole decoded image to roughly targetWidth by targetLength.
			Bitmap newbmp = Bitmap.createBitmap(source, 0, 0, opts.outWidth,
					opts.outHeight, matrix, true);
			source.recycle();
			int outHeight = (int) (targetWidth * 3 / 4.3);
			if (targetLength <= outHeight) {
				outHeight = targetLength;
			}
			if (!newbmp.isRecycled()) {
				// Crops from the top-left corner, so any excess height is cut from the bottom.
				bp = Bitmap.createBitmap(newbmp, 0, 0, targetWidth, outHeight);
				newbmp.recycle();
			}
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			try {
				// The thumbnail fallback goes through the same resize-and-crop rules as the normal
				// path.
				bp = getBitmap(context, path);
				bp = getScaledBitmap(context, bp, scale);
			} catch (OutOfMemoryError e) {
			}
		}
		return bp;
	}

	/**
	 * Applies the same width, aspect and 3/4.3 height-cap rules as decorateBitmap to an already
	 * decoded bitmap, recycling the input; returns null for a null or recycled input.
	 */
	private static Bitmap getScaledBitmap(Context context, Bitmap bp, float scale) {
		Bitmap newbmp = null;
		if (bp == null || bp.isRecycled()) {
			return newbmp;
		}
		int width = Config.getDisplayMetrics(context).widthPixels;
		int targetWidth = (int) (width / scale);
		int targetLength = targetWidth * bp.getHeight() / bp.getWidth();
		Matrix matrix = new Matrix();
		float scaleWidht = (float) targetWidth / (float) bp.getWidth();
		float scaleHeight = (float) targetLength / (float) bp.getHeight();
		matrix.postScale(scaleWidht, scaleHeight);
		int outHeight = (int) (targetWidth * 3 / 4.3);
		if (targetLength <= outHeight) {
			outHeight = targetLength;
		}
		newbmp = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(), bp.getHeight(),
				matrix, true);
		bp.recycle();
		Bitmap bitmap = !newbmp.isRecycled() ? Bitmap.createBitmap(newbmp, 0,
				0, targetWidth, outHeight) : null;
		newbmp.recycle();
		return bitmap;
	}

	/**
	 * Looks up the MediaStore row whose _data column equals the path and returns the mini
	 * thumbnail of the first match, or null when none matches.
	 */
	private static Bitmap getBitmap(Context mContext, String trim) {
		Bitmap bp = null;
		String[] projection = { "_id", "_data" };
		Cursor icursor = mContext.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				" _data  =?", new String[] { trim }, null);
		if (icursor.moveToNext()) {
			bp = MediaStore.Images.Thumbnails.getThumbnail(
					mContext.getContentResolver(), icursor.getInt(0),
					MediaStore.Images.Thumbnails.MINI_KIND, null);
		}
		icursor.close();
		return bp;
	}

	/**
	 * Only the path cache is touched; anyone still holding the returned bitmap must stop drawing
	 * it, since it is recycled here.
	 */
	public void recycle(String uri) {
		SoftReference<Bitmap> softReference = imageCache.get(uri);
		if (softReference != null) {
			imageCache.remove(uri);
			Bitmap bm = softReference.get();
			if (null != bm) {
				if (!bm.isRecycled()) {
					bm.recycle();
				}
			}
			softReference.clear();
		}
	}

	/**
	 * imageLoaded runs on the handler's thread, while onError runs on the pool thread.
	 */
	public interface ImageCallback {
		public void imageLoaded(Bitmap imageDrawable, String imageUrl);

		public void onError(String imageUrl);
	}

	public interface DrawableCallback {
		public void imageLoaded(Bitmap imageDrawable, int imageID);

		public void onError(int imageID);
	}

}
