/*
 * Runs as a bound service that owns one MultiPlayer. Clients in the same process get the instance
 * through LocalBinder and call its playback and query methods directly.
 */
package cn.talsarel.neorecord.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.talsarel.neorecord.media.MultiPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SoundPlayService extends Service{

	private MultiPlayer mPlayer;

	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * With the zone set to UTC in onCreate, a position in milliseconds prints as elapsed minutes
	 * and seconds. For example, 75000 ms gives "01:15", and since hours are not shown, 3661000 ms
	 * gives "01:01".
	 */
	private SimpleDateFormat sf = new SimpleDateFormat("mm:ss");

	@Override
	public void onCreate() {
		mPlayer = new MultiPlayer(getApplicationContext(),null);
		sf.setTimeZone(TimeZone.getTimeZone("UTC"));
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public long duration(){
		// Returns -1 until the player has a data source loaded.
		return mPlayer.isInitialized()?
				mPlayer.duration():-1;
	}
	
	public void open(String path){
		mPlayer.setDataSource(path);
	}

	public void playBack(String soundPath) {
		mPlayer.setDataSource(soundPath);
		mPlayer.start();
	}

	@Override
	public void onDestroy() {
		mPlayer.stop();

		super.onDestroy();
	}

	public boolean isPlaying(){
		return mPlayer.isPlaying();
	}

	public String getCurTime() {
		// Returns null when nothing is playing, so callers can tell idle from position zero.
		if(!mPlayer.isPlaying()){
			return null;
		}
		long dur = mPlayer.position();
		return sf.format(new Date(dur));
	}

	public class LocalBinder extends Binder {
		public SoundPlayService getService() {
			return SoundPlayService.this;
		}
	}

	public String getPlayingFile() {
		return mPlayer.isPlaying()?mPlayer.getCurrentFile():null;
	}
	
	public void stop() {
		mPlayer.stop();
	}

}
