package cn.talsarel.neorecord.syncload;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads MediaStore thumbnails by image row id off the main thread, one at a time, and reports them
 * on the main thread. While locked (the list moves) queued loads wait. Once a load range is set,
 * loads of rows outside it are dropped when their turn comes.
 */
public class DynicImageLoader {
	/** One worker thread, which ends after 30 idle seconds. */
	private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(0, 1, 30,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Object mLock = new Object();
	private boolean mAllowLoad = true;
	private boolean mFirstLoad = true;
	private int mStartLoadLimit = 0;
	private int mStopLoadLimit = 0;

	public interface OnImageLoadListener {
		void onImageLoad(Long rowId, Bitmap bm);

		void onError(Long rowId);
	}

	/**
	 * kind is MediaStore.Images.Thumbnails.MINI_KIND or MICRO_KIND; position is the row's place in
	 * the list, checked against the load range.
	 */
	public void loadImage(final Context context, final long rowId, final int position, final int kind,
			final OnImageLoadListener listener) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (mLock) {
					while (!mAllowLoad) {
						try {
							mLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				if (!mFirstLoad && (position < mStartLoadLimit || position > mStopLoadLimit)) {
					return;
				}
				final Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(
						context.getContentResolver(), rowId, kind, null);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bm != null) {
							listener.onImageLoad(rowId, bm);
						} else {
							listener.onError(rowId);
						}
					}
				});
			}
		});
	}

	/**
	 * Only rows from start to end, both included, load from now on.
	 */
	public void setLoadLimit(int start, int end) {
		mStartLoadLimit = start;
		mStopLoadLimit = end;
		mFirstLoad = false;
	}

	public void lock() {
		synchronized (mLock) {
			mAllowLoad = false;
		}
	}

	public void unlock() {
		synchronized (mLock) {
			mAllowLoad = true;
			mLock.notifyAll();
		}
	}
}
