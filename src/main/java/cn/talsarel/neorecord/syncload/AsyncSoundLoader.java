/*
 * Gives a sound's duration as "mm:ss". loadSound returns it from a shared cache when it is known.
 * Otherwise it queues a task on a single worker thread that waits out any pause, prepares a
 * MediaPlayer, formats and caches the duration, and posts the result or the error to the main
 * thread. Tasks run one at a time in the order queued, and two calls for the same uncached sound
 * both queue a read.
 */
package cn.talsarel.neorecord.syncload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the duration of a sound file or URL off the UI thread and keeps it as "mm:ss". While
 * paused, queued loads wait until setPause(false).
 */
public class AsyncSoundLoader {
	private HashMap<String, String> soundCache = new HashMap<String, String>();
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private Handler handler = new Handler(Looper.getMainLooper());
	private final Object pauseLock = new Object();
	private boolean pause = false;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sf = new SimpleDateFormat("mm:ss");

	public AsyncSoundLoader(Context context) {
		// With UTC, a duration in milliseconds formats as minutes and seconds with no local
		// offset: 83000 ms gives "01:23". Only minutes within the hour show, so 3723000 ms gives
		// "02:03".
		sf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public void setPause(boolean pause) {
		synchronized (pauseLock) {
			this.pause = pause;
			if (!pause) {
				pauseLock.notifyAll();
			}
		}
	}

	/**
	 * Returns the cached time, or null while the time is read in the background and handed to
	 * the callback on the main thread.
	 */
	public String loadSound(final Context context, final String soundUrl,
			final SoundCallback callback) {
		// The cache is locked because the worker thread writes it while callers read it.
		synchronized (soundCache) {
			if (soundCache.containsKey(soundUrl)) {
				return soundCache.get(soundUrl);
			}
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				waitWhilePaused();
				final String time = readTime(soundUrl);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (time != null) {
							callback.soundLoaded(time, soundUrl);
						} else {
							callback.onError(soundUrl);
						}
					}
				});
			}
		});
		return null;
	}

	private void waitWhilePaused() {
		synchronized (pauseLock) {
			while (pause) {
				try {
					pauseLock.wait();
				} catch (InterruptedException e) {
					// An interrupt ends the wait early, and the read then goes ahead.
					return;
				}
			}
		}
	}

	private String readTime(String soundUrl) {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(soundUrl);
			player.prepare();
			String time = sf.format(new Date(player.getDuration()));
			synchronized (soundCache) {
				soundCache.put(soundUrl, time);
			}
			return time;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			player.release();
		}
	}

	public interface SoundCallback {
		public void soundLoaded(String time, String soundUrl);

		public void onError(String soundUrl);
	}
}
