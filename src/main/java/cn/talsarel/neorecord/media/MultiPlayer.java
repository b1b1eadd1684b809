package cn.talsarel.neorecord.media;

import cn.talsarel.utils.Config;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Wraps one MediaPlayer. A source is prepared synchronously, so duration() can be read right
 * after setDataSource; the listener then hears that the time can be shown.
 */
public class MultiPlayer {

	public interface DurationListener {
		void showAudioTime();
	}

	private MediaPlayer mMediaPlayer = new MediaPlayer();
	private DurationListener mListener;
	private boolean mIsInitialized = false;
	private String mCurrentFile;

	public MultiPlayer(Context context, DurationListener listener) {
		mListener = listener;
	}

	public void setDataSource(String path) {
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepare();
		} catch (IOException e) {
			Log.w(Config.LOG_TAG, e);
			mIsInitialized = false;
			return;
		} catch (IllegalArgumentException e) {
			Log.w(Config.LOG_TAG, e);
			mIsInitialized = false;
			return;
		}
		mCurrentFile = path;
		mIsInitialized = true;
		if (mListener != null) {
			mListener.showAudioTime();
		}
	}

	public boolean isInitialized() {
		return mIsInitialized;
	}

	public void start() {
		if (mIsInitialized) {
			mMediaPlayer.start();
		}
	}

	/** Drops the source; setDataSource must be called again before playing. */
	public void stop() {
		mMediaPlayer.reset();
		mIsInitialized = false;
	}

	public void release() {
		stop();
		mMediaPlayer.release();
	}

	public boolean isPlaying() {
		return mIsInitialized && mMediaPlayer.isPlaying();
	}

	public long duration() {
		return mMediaPlayer.getDuration();
	}

	public long position() {
		return mMediaPlayer.getCurrentPosition();
	}

	public String getCurrentFile() {
		return mCurrentFile;
	}
}
