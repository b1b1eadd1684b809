package cn.talsarel.neorecord.bitmap.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;

/**
 * The image loader's caches: decoded bitmaps in memory, keyed by path or URL, and downloaded
 * files in a folder of the app's cache directory.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;

	public ImageCache(ImageCacheParams params) {
		mDiskCacheDir = params.diskCacheDir;
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counted in kilobytes, like the cache size.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	/**
	 * The file that holds the download of this URL, named by the URL's hash.
	 */
	public File getDiskCacheFile(String url) {
		mDiskCacheDir.mkdirs();
		return new File(mDiskCacheDir, Integer.toHexString(url.hashCode()));
	}

	public File getDiskCacheDir() {
		return mDiskCacheDir;
	}

	public void clearMemCache() {
		mMemoryCache.evictAll();
	}

	public static class ImageCacheParams {
		/** In kilobytes. */
		int memCacheSize = 5 * 1024;
		File diskCacheDir;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/**
		 * Lets the memory cache take this share of the most memory the app may use, e.g. 0.25f of
		 * 64 MB gives 16 MB.
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
