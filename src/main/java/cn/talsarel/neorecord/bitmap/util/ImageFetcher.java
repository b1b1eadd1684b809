package cn.talsarel.neorecord.bitmap.util;

import cn.talsarel.utils.Config;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import cn.talsarel.neorecord.camera.ImageManager;
import cn.talsarel.neorecord.camera.Util;
import cn.talsarel.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a local file path or an http URL into an ImageView off the main thread, decoded down to
 * about the size given at construction and turned as its EXIF data says. Downloads are kept as
 * files and bitmaps in memory, in the cache that addImageCache sets, which every user adds before
 * loading. While a load runs, the view shows the loading image; a view given a new path drops the
 * load of the old one.
 */
public class ImageFetcher {
	private static final int FADE_IN_TIME = 200;

	private final Resources mResources;
	private final int mImageWidth;
	private final int mImageHeight;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = false;
	private boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	public ImageFetcher(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		mResources = context.getResources();
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * While true, loads still queued end without decoding and finished ones are not shown. It also
	 * lifts a pause.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	/**
	 * While true (a list is flung), loads wait before decoding.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Downloads are written to their files as they arrive, so nothing is left to write.
	 */
	public void flushCache() {
	}

	/**
	 * Empties the memory cache; downloaded files stay for the next screen.
	 */
	public void closeCache() {
		mImageCache.clearMemCache();
	}

	public void loadImage(String data, ImageView imageView) {
		if (data == null) {
			return;
		}
		Bitmap bitmap = mImageCache.getBitmapFromMemCache(data);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Returns false when the view is already loading this same data; otherwise cancels the view's
	 * load of other data, if any.
	 */
	private static boolean cancelPotentialWork(String data, ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			if (data.equals(task.data)) {
				return false;
			}
			task.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).taskReference.get();
			}
		}
		return null;
	}

	/**
	 * An http URL is downloaded into the cache folder first, then both kinds are decoded from the
	 * file.
	 */
	private Bitmap processBitmap(String data) {
		String path = data;
		if (data.startsWith("http")) {
			File file = mImageCache.getDiskCacheFile(data);
			if (!file.exists() && !downloadUrlToFile(data, file)) {
				return null;
			}
			path = file.getPath();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = ImageUtils.computeSampleSize(options, mImageWidth, mImageHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return Util.rotate(bitmap, ImageManager.getExifOrientation(path));
	}

	/**
	 * Writes to a temporary file that is renamed when complete, so two loads of one URL never see a
	 * half-written file.
	 */
	private boolean downloadUrlToFile(String urlString, File file) {
		HttpURLConnection conn = null;
		File tmp = null;
		try {
			tmp = File.createTempFile("download", null, mImageCache.getDiskCacheDir());
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return tmp.renameTo(file);
		} catch (IOException e) {
			Log.e(Config.LOG_TAG, "cannot download " + urlString, e);
			if (tmp != null) {
				tmp.delete();
			}
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final String data;
		private final WeakReference<ImageView> imageViewReference;

		BitmapWorkerTask(String data, ImageView imageView) {
			this.data = data;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			Bitmap bitmap = null;
			if (!isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
				bitmap = processBitmap(data);
			}
			if (bitmap != null) {
				mImageCache.addBitmapToCache(data, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null && !mExitTasksEarly) {
				setImageBitmap(imageView, bitmap);
			}
		}

		/**
		 * The view, while it still waits for this task and not for a later one.
		 */
		private ImageView getAttachedImageView() {
			ImageView imageView = imageViewReference.get();
			return getBitmapWorkerTask(imageView) == this ? imageView : null;
		}
	}

	/**
	 * The loading image, remembering which task the view waits for.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> taskReference;

		AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<BitmapWorkerTask>(task);
		}
	}
}
