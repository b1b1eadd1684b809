/*
 * Plays audio files through a MultiPlayer and formats its position and length as minute:second
 * strings, returning null while idle or before a file has initialized the player.
 */
package cn.talsarel.neorecord.media;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AudioPlayer {
	private MultiPlayer mPlayer;
	private SimpleDateFormat sf;

	public AudioPlayer(Context mContext, MultiPlayer.DurationListener listener) {
		// UTC keeps the local offset out of elapsed milliseconds, so 75000 becomes "01:15"; only
		// minutes and seconds are shown, so an hour or more drops the hours.
		sf = new SimpleDateFormat("mm:ss");
		sf.setTimeZone(TimeZone.getTimeZone("UTC"));
		mPlayer = new MultiPlayer(mContext, listener);
	}

	public long duration() {
		// -1 marks an uninitialized player, and getFormatDuration maps it to null.
		return mPlayer.isInitialized() ? mPlayer.duration() : -1;
	}

	public void open(String path) {
		mPlayer.setDataSource(path);
	}
	public void playBack(String soundPath) {
		mPlayer.setDataSource(soundPath);
		mPlayer.start();
	}

	public boolean isPlaying() {
		return mPlayer.isPlaying();
	}

	public String getCurTime() {
		if (mPlayer.isPlaying()) {
			long time = mPlayer.position();
			return sf.format(new Date(time));
		} else
			return null;
	}

	public String getFormatDuration() {
		long duration = duration();
		return duration != -1 ? sf.format(new Date(duration)) : null;
	}

	public String getPlayingFile() {
		if (mPlayer.isPlaying())
			return mPlayer.getCurrentFile();
		else
			return null;
	}

	public void stop() {
		mPlayer.stop();
	}
}
