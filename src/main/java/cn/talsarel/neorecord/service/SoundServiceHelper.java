/*
 * Serves as the ServiceConnection for SoundPlayService. It keeps the service from its LocalBinder
 * and forwards playback calls to it. While unbound, each method logs and falls back to a default:
 * -1 for duration, false for isPlaying, null for file and time, and nothing for playBack and stop.
 * Each instance holds its own reference, so callers must bind with the same object they later
 * query.
 */
package cn.talsarel.neorecord.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class SoundServiceHelper implements ServiceConnection{

	private SoundPlayService mService;
	
	public SoundServiceHelper() {

	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds only for the in-process SoundPlayService binder.
		SoundPlayService.LocalBinder binder = (SoundPlayService.LocalBinder) service;   
		mService = binder.getService();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}

	
	public long getDuration(){
		if(mService != null){
			return mService.duration();
		}else{
			Log.i("SoundServiceHelper","mService is null");
			return -1;
		}
	}
	
	
	public void playBack(String soundPath){
		if(mService!=null){
			mService.playBack(soundPath);
		}else{
			Log.i("SoundServiceHelper","mService is null");
		}
	}

	public boolean isPlaying(){
		boolean isPlaying = false;
		if(mService!=null){
			isPlaying = mService.isPlaying();
		}else{
			Log.i("SoundServiceHelper","mService is null");
		}
		return isPlaying;
	}
	/**
	 * 获取正在播放的文件
	 */
	public String getPlayingFile(){
		// Null here means either the service is unbound or nothing is playing.
		String path = null;
		if(mService!=null){
			path = mService.getPlayingFile();
		}else{
			Log.i("SoundServiceHelper","mService is null");
		}
		return path;
	}
	
	/**
	 * 获取音乐的播放时间点
	 */
	public String getCurTime(){
		// Null when unbound or idle; otherwise an "mm:ss" string formatted by the service.
		String time = null;
		if(mService!=null){
			time = mService.getCurTime();
		}else{
			Log.i("SoundServiceHelper","mService is null");
		}
		return time;
	}
	
	public void stop(){
		if(mService!=null){
			mService.stop();
		}else{
			Log.i("SoundServiceHelper","mService is null");
		}
	}
}
