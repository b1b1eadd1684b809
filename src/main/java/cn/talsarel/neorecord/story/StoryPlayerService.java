/*
 * Holds one MediaPlayer for story audio that outlives a single activity binding, playing bundled
 * assets, a downloaded cache file, or a streamed URL. initPlayer picks the source from the
 * location and from the load_state the story content provider holds for the URL. When streaming it
 * broadcasts "load" so the bound activity starts downloading, and at the end of playback it
 * broadcasts "completion". getCurrentPosition reports -1 whenever the player is not playing, which
 * both activity loops treat as no update.
 */
package cn.talsarel.neorecord.story;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.utils.MD5;
import cn.talsarel.utils.Utils;

import java.io.File;
import java.io.IOException;

public class StoryPlayerService extends Service implements PlayerInterface,
		MediaPlayer.OnCompletionListener {
	private MediaPlayer mPlayer;
	private IBinder mBinder = new PlayerBinder();
	/**
	 * The activity compares this with its own path to decide whether to call initPlayer;
	 * initPlayer sets it before any step that can fail.
	 */
	private String currentPath = "ff";
	private File cache;
	/**
	 * Same cache folder as the activity, so both resolve the same downloaded file.
	 */
	public StoryPlayerService() {
		cache = new File(Utils.getStorySoundDir(),"cache");
        if(!cache.exists()){
        	cache.mkdirs();
        }
	}
	
	public String getCurrentPath(){
		return currentPath;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Releases any previous player and creates a new one with the completion listener
		// attached.
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onRebind(android.content.Intent)
	 */
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind on later binds.
		return true;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	public void initPlayer(String location,String mp3Path) {
		currentPath = mp3Path;
		try {
			if(!TextUtils.isEmpty(location)){
				if(mPlayer == null){
					mPlayer = new MediaPlayer();
				}
				// Reset puts the player in the idle state, the only state in which setDataSource
				// is accepted.
				mPlayer.reset();
				if(location.equals("local")){
					// Bundled audio is opened as a file-descriptor region under "stories/" and
					// prepared synchronously.
					AssetFileDescriptor desc = getAssets().openFd("stories/"+mp3Path);
					mPlayer.setDataSource(desc.getFileDescriptor(),desc.getStartOffset(),desc.getLength());
					mPlayer.prepare();	
				}else{
					// A downloaded file (state 1) is prepared synchronously; otherwise the URL is
					// streamed with prepareAsync and the activity is told to start downloading.
					if(getDownloadState(mp3Path) == 1){
						mPlayer.setDataSource(getSoundsFile(mp3Path));
						mPlayer.prepare();
					}else{
						mPlayer.setDataSource(mp3Path);
						mPlayer.prepareAsync();
						mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
							@Override
							public void onBufferingUpdate(MediaPlayer mp, int percent) {
								
							}
						});
						Intent intent = new Intent();
						intent.setAction(StoryPlayerActivity.RESEIVER_OF_UPDATE_STORY_INFO);
						intent.putExtra("flag", "load");
						sendBroadcast(intent);
					}
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must build the same name as the activity's getSoundsFile: MD5 of the URL plus its extension.
	 */
	private String getSoundsFile(String mp3Path) {
		String fileName = MD5.getMD5(mp3Path)+mp3Path.substring(mp3Path.lastIndexOf("."));
		File file = new File(cache,fileName);
		return Uri.fromFile(file).getPath();
	}

	
	
	/**
	 * Reads load_state for the row whose story_mp3Url equals the URL; returns 0 when no row
	 * matches.
	 */
	public int getDownloadState(String url) {
		int state = 0;
		String[] projection = { "load_state" };
		String selection = "story_mp3Url=?";
		String[] selectionArgs = new String[] { url };
		Cursor cursor = getContentResolver().query(
				DBContentprovider.URI_STORY, projection, selection,
				selectionArgs, null);
		if (cursor.moveToFirst()) {
			state = cursor.getInt(0);
		}
		cursor.close();
		return state;
	}

	@Override
	public boolean playerIsPlaying() {
		return mPlayer.isPlaying();
	}

	@Override
	public void playerSetDataSource(String path){
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void playerStart() {
		if(mPlayer != null){
			mPlayer.start();
		}		
	}

	@Override
	public void playerPause() {
		if(mPlayer != null){
			mPlayer.pause();
		}
	}

	@Override
	public int getCurrentPosition() {
		if(mPlayer != null){
			// Returns -1 when there is no player or it is not playing.
			if(mPlayer.isPlaying()){
				return mPlayer.getCurrentPosition();
			}
		}
		return -1;
	}

	@Override
	public void playerSeekTo(int position) {
		mPlayer.seekTo(position);
	}

	@Override
	public void playerStop() {
		if (mPlayer != null) {
			mPlayer.stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Tells the activity playback ended so it clears the highlight and shows the play icon.
		Intent intent = new Intent();
		intent.setAction(StoryPlayerActivity.RESEIVER_OF_UPDATE_STORY_INFO);
		intent.putExtra("flag", "completion");
		sendBroadcast(intent);
	}

	/**
	 * Local binder; getService is package-private, so only classes in this package, in this
	 * process, can reach the service.
	 */
	public class PlayerBinder extends Binder {
		StoryPlayerService getService() {
			return StoryPlayerService.this;
		}
	}

	@Override
	public int getPlayerLength() {
		// Duration in milliseconds, used as the seek-bar maximum.
		return mPlayer.getDuration();
	}

}
