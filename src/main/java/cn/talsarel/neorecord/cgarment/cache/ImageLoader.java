/*
 * Shows network images in ImageViews. A hit in the memory cache is set at once; otherwise one of
 * three worker threads downloads the image to a file named by the URL's MD5, decodes it scaled
 * near the set width, caches it and posts it back. Each view remembers only its last URL, so a
 * late result for a reused row is dropped.
 */
package cn.talsarel.neorecord.cgarment.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import cn.talsarel.neorecord.cgarment.util.FileManager;
import cn.talsarel.utils.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载：内存缓存 + 文件缓存（FileManager 给出的目录），后台线程下载并按宽度缩放
 */
public class ImageLoader {
	private LruCache<String, Bitmap> mMemoryCache;
	private File mCacheDir;
	private int mScaleWidth;
	private ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	/**
	 * Posts to the looper of the thread that builds the loader, so that should be the main thread.
	 */
	private Handler mHandler = new Handler();
	// 每个 ImageView 最后一次请求的地址，防止复用的行显示旧图
	private Map<ImageView, String> mViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		// The cache size is in bytes: one eighth of the app's memory limit, e.g. 8 MB of 64 MB.
		// sizeOf counts bitmap bytes to match.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mMemoryCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
		mCacheDir = new File(FileManager.getSaveFilePath(), "cgarment");
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
	}

	public void setScaleWidth(int width) {
		mScaleWidth = width;
	}

	/**
	 * busy 为 true（列表快速滑动）时只用内存缓存，不再开始下载
	 */
	public void DisplayImage(final String url, final ImageView imageView, boolean busy) {
		mViews.put(imageView, url);
		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Clearing first keeps a reused row from showing the previous image while this one loads.
		imageView.setImageDrawable(null);
		// A busy miss starts no download; the view stays empty until DisplayImage is called again.
		if (busy) {
			return;
		}
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = getBitmap(url);
				if (bmp == null) {
					return;
				}
				mMemoryCache.put(url, bmp);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(mViews.get(imageView))) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File file = new File(mCacheDir, MD5.getMD5(url));
		if (!file.exists()) {
			File tmp = null;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(10 * 1000);
				InputStream in = conn.getInputStream();
				tmp = File.createTempFile(file.getName(), ".tmp", mCacheDir);
				OutputStream out = new FileOutputStream(tmp);
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.close();
				in.close();
				conn.disconnect();
				// If the rename fails, the temporary file is removed and the decode below finds no
				// file, which gives null.
				if (!tmp.renameTo(file)) {
					tmp.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (tmp != null) {
					tmp.delete();
				}
				// Any failure caches nothing, so the next call tries again.
				return null;
			}
		}
		return decodeFile(file);
	}

	private Bitmap decodeFile(File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		int scale = 1;
		if (mScaleWidth > 0) {
			// Picks the largest power of two that keeps the width at or above the target. For
			// example, 1000 px with a target of 240 gives 4, which decodes 250 px wide. A width of
			// 0 decodes at full size.
			while (opts.outWidth / (scale * 2) >= mScaleWidth) {
				scale *= 2;
			}
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	/**
	 * 清空内存缓存和文件缓存
	 */
	public void clearCache() {
		mMemoryCache.evictAll();
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
