/*
 * Plays a story's audio through the bound StoryPlayerService while listing its lyric sentences,
 * highlighting the one being spoken, and downloading remote audio into a cache folder. onCreate
 * reads the title, audio path, lyric path and location from the intent and builds the sentence
 * list; onResume registers the update receiver and binds the service. onServiceConnected either
 * initializes the player for a new path or resumes an unfinished download, then starts the
 * seek-bar poll. A background UIUpdateThread maps the playback position to a sentence index each
 * second, and download progress and the current time reach the UI thread through mHandler.
 */
package cn.talsarel.neorecord.story;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.story.lyric.Lyric;
import cn.talsarel.neorecord.story.lyric.Sentence;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.MD5;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * The activity is itself the Runnable for the seek-bar poll thread started in onServiceConnected.
 */
public class StoryPlayerActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener,Runnable {
	/**
	 * Preference key; once it is true the help text is hidden on later visits.
	 */
	private static final String HELP_SHOWED = "story_player_help_showed";
	/**
	 * Broadcast action shared with the service; the "flag" extra chooses between starting a
	 * download and the end-of-play reset.
	 */
	public static String RESEIVER_OF_UPDATE_STORY_INFO = "cn.talsarel.yiqian.receiver";
	/**
	 * Indices of the previously and currently highlighted sentence, -1 meaning none; both are
	 * written from the UI thread and from UIUpdateThread.
	 */
	private int mPrevIdx = -1;
	private int mIdx = 0;
	private LyricView mLyricView;
	private List<Sentence> mSentences;
	private SentencesAdapter mAdapter;
	private TextView mTxtTitle;
	private String mStoryTitle;
	private String mMp3Path;
	private String mLyricPath;
	private String mLocation;
	private ImageView mImgPlay;
	private Lyric mLyric;
	private UpdateReceiver receiver;
	// 下载相关
	private ViewGroup mProgressBarP;
	private ProgressBar mProgressBar;
	private SeekBar mSeekBar;
	private TextView mTotalTime,mCurrentTime;
	private DownloaderTest downloader;
	private File cache;
	//帮助View
	private TextView mTxtHelp;
	
	private StoryPlayerService mStoryPlayerService;
	private boolean mBound = false;
	/**
	 * Volatile so both background loops see the stop request made in onDestroy.
	 */
	private volatile boolean mDestroyed = false;
	/**
	 * run() keeps looping only while its thread is the one stored here, so replacing or clearing
	 * this field ends an older poll loop.
	 */
	private volatile Thread mPollThread;
	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			StoryPlayerService.PlayerBinder playerBinder = (StoryPlayerService.PlayerBinder) service;
			mStoryPlayerService = playerBinder.getService();
			mBound = true;
			// The service keeps its player across activity instances, so the player is
			// reinitialized only when it holds a different path; otherwise a remote file without
			// load state 1 resumes its download, which onPause cancels.
			if (!mStoryPlayerService.getCurrentPath().equals(mMp3Path)) {
				mStoryPlayerService.initPlayer(mLocation,mMp3Path);
			}else if(mStoryPlayerService.getDownloadState(mMp3Path) != 1&&!mLocation.equals("local")){
				startDownload();
			}
			if(mStoryPlayerService.playerIsPlaying()){
				mImgPlay.setImageResource(R.drawable.story_player_btn_pause);
			}else{
				mImgPlay.setImageResource(R.drawable.story_player_btn_play);
			}
			// Duration in milliseconds becomes the seek-bar maximum, so positions from
			// getCurrentPosition can be set as progress directly.
			int total = mStoryPlayerService.getPlayerLength();
			mSeekBar.setMax(total);
			// Each connection starts a fresh poll thread; storing it here makes any previous loop
			// exit at its next check.
			mPollThread = new Thread(StoryPlayerActivity.this);
			mPollThread.start();
			mTotalTime.setText(getFormatterTime(total));
		}

	};

	private String lyricContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same folder the service uses, so both build the same cache path for an audio URL.
		cache = new File(Utils.getStorySoundDir(),"cache");
        if(!cache.exists()){
        	cache.mkdirs();
        }
		receiver = new UpdateReceiver();
		Intent intent = getIntent();
		if(intent != null){
			mStoryTitle = intent.getStringExtra("story_title");
			mMp3Path = intent.getStringExtra("story_mp3");
			mLyricPath = intent.getStringExtra("story_lyric");
			mLocation = intent.getStringExtra("story_location");
		}
		setContentView(R.layout.activity_story_player);
		init();
	}
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(receiver, new IntentFilter(RESEIVER_OF_UPDATE_STORY_INFO));
		Intent intent = new Intent(StoryPlayerActivity.this,
				StoryPlayerService.class);
		bindService(intent, conn,Context.BIND_AUTO_CREATE);
		
	}

	/**
	 * Formats milliseconds as an instant in UTC showing only minutes and seconds, e.g. 125000
	 * gives "02:05".
	 */
	private String getFormatterTime(int position){
		SimpleDateFormat formatter = new SimpleDateFormat ("mm:ss");    
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(position);	
	}
	/**
	 * @Title: init
	 * @Description: 初始化
	 * @return void
	 */
	private void init() {
		mTxtTitle = (TextView) findViewById(R.id.title);
		findViewById(R.id.btn_right).setVisibility(View.GONE);
		ImageButton btnLeft = (ImageButton) findViewById(R.id.btn_left);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTotalTime = (TextView)findViewById(R.id.tv_total);
		mCurrentTime = (TextView)findViewById(R.id.tv_current);
		
		mTxtHelp = (TextView)findViewById(R.id.txt_help);
		mLyricView = (LyricView) findViewById(R.id.list_lyrics);
		mImgPlay = (ImageView) findViewById(R.id.img_play);
		mProgressBarP = (ViewGroup) findViewById(R.id.progressbar);
		mProgressBar = (ProgressBar)findViewById(R.id.progress);
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);
		// The help text stays visible on the first visit only; the flag is stored at that first
		// showing.
		if(Config.getBoolean(this, HELP_SHOWED, false)){
			mTxtHelp.setVisibility(View.GONE);
		}else{
			Config.putBoolean(this, HELP_SHOWED, true);
		}
		// Lyrics are read as GBK, local ones from the assets under "stories/", others from the
		// given file path; if the location or lyric path is empty, lyricContent stays null when
		// the Lyric is built.
		if(!TextUtils.isEmpty(mLocation)&&!TextUtils.isEmpty(mLyricPath)){
			if(mLocation.equals("local")){
				lyricContent = cn.talsarel.neorecord.story.lyric.Utils.readAssetFile(getAssets(),"stories/"+mLyricPath,Charset.forName("gbk"));
			}else{
				lyricContent = cn.talsarel.neorecord.story.lyric.Utils.readSDFile(mLyricPath,Charset.forName("gbk"));
			}
		}
		mLyric = new Lyric(mStoryTitle, lyricContent);
		mTxtTitle.setText(mStoryTitle);
		mSentences = mLyric.getSentences();
		mAdapter = new SentencesAdapter();
		mLyricView.setAdapter(mAdapter);
		// Started before the service is bound; the thread waits in one-second steps until mBound
		// becomes true.
		new Thread(new UIUpdateThread()).start();
		mLyricView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a sentence seeks only when no download is pending or the downloader
				// reports state 1.
				if(downloader == null||downloader.getState(mMp3Path) == 1){
					play(position);
				}
			}
			
		});
		// Read after the adapter is set; getView only uses them once the list lays out, which
		// happens after init returns.
		mColorHighLight = getResources().getColor(R.color.story_player_text_highlight);
		mColorNormal  = getResources().getColor(R.color.story_player_text_normal);
	}

	/**
	 * 
	 * @Description: 继续播放
	 * @param position
	 * @return void
	 */
	private void play(int position) {
		// Position -1 resumes from the current point; any other value seeks to that sentence's
		// start time and records it as the current index.
		if(mBound){
			if(position!=-1){
				Sentence sen = mSentences.get(position);
				mStoryPlayerService.playerSeekTo((int)sen.getFromTime());
				mPrevIdx = mIdx;
				mIdx = position;
			}
			mStoryPlayerService.playerStart();
			mImgPlay.setImageResource(R.drawable.story_player_btn_pause);
		}
	}

	/**
	 * 
	 * @Description: 暂停播放
	 * @return void
	 */
	private void pause() {
		if(mBound){
			mStoryPlayerService.playerPause();
		}
		// The play icon is reset even when the service is not bound.
		mImgPlay.setImageResource(R.drawable.story_player_btn_play);
	}

	public int mColorHighLight;
	public int mColorNormal;
	private class SentencesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSentences.size();
		}

		@Override
		public Object getItem(int position) {
			return mSentences.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater()
						.inflate(R.layout.list_item_sentence, null);
			}
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			Sentence sen = mSentences.get(position);
			textView.setText(sen.getContent());
			// The color follows each sentence's current flag, which UIUpdateThread's posted
			// runnable sets and clears.
			if(sen.IsCurrent()){
				textView.setTextColor(mColorHighLight);
			}else{
				textView.setTextColor(mColorNormal);
			}
			return textView;
		}

	}

	private class UIUpdateThread implements Runnable {

		@Override
		public void run() {
			while (!mDestroyed) {
				try {
					// Before binding there is no service to query, so the loop just waits.
					if (!mBound) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					long curTime = mStoryPlayerService.getCurrentPosition();
					// The service returns -1 whenever the player is not playing, so the highlight
					// is left as is while paused.
					if(curTime != -1){
						mIdx = mLyric.getNowSentenceIndex(curTime);
						mLyricView.post(new Runnable() {
							@Override
							public void run() {
								// mIdx is copied first because the background thread may overwrite
								// it before or during this runnable.
								int idx = mIdx;
								if (idx != mPrevIdx) {
									if (mPrevIdx != -1) {
										Sentence prev = mSentences.get(mPrevIdx);
										prev.setCurrent(false);
									}
									if (idx != -1) {
										Sentence current = mSentences.get(idx);
										current.setCurrent(true);
									}
								}
								mPrevIdx = idx;
								mAdapter.notifyDataSetChanged();
								int first = mLyricView.getFirstVisiblePosition();
								int last = mLyricView.getLastVisiblePosition();
								// Scrolls only when the current sentence is at or past either edge
								// of the visible rows.
								if (idx <= first || idx >= last) {
									mLyricView.setSelection(idx);
								}
							}
						});
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Cache name is the MD5 of the URL plus the extension from its last dot, e.g. a URL ending
	 * "a.mp3" maps to "<md5>.mp3"; the URL must contain a dot, and the name must match the
	 * service's getSoundsFile.
	 */
	private String getSoundsFile(String mp3Path) {
		String fileName = MD5.getMD5(mp3Path)+mp3Path.substring(mp3Path.lastIndexOf("."));
		File file = new File(cache,fileName);
		return Uri.fromFile(file).getPath();
	}
	
	/**
	 * 
	 * @Description: 下载音频文件
	 * @return void
	 */
	public void startDownload() {
		try {
			// The downloader is created once and reused until pauseDownload or the completion
			// handler clears it.
			if (downloader == null) {
				downloader = new DownloaderTest(mMp3Path,getSoundsFile(mMp3Path),StoryPlayerActivity.this,
						mHandler);
			}
			// State 1 means the cached file is complete, so the player is pointed at it instead of
			// downloading.
			if (downloader.getState(mMp3Path) == 1) {
				if (mBound) {
					mStoryPlayerService.playerSetDataSource(getSoundsFile(mMp3Path));
				}
			} else if (!downloader.isdownloading()) {
				// A new LoadTask runs only when no download is in progress and the device is
				// connected.
				if (Utils.isConnected(StoryPlayerActivity.this)) {
					loadTask = new LoadTask(downloader,StoryPlayerActivity.this);
					loadTask.execute();
				} else {
					Utils.showToast(StoryPlayerActivity.this, "连接失败！");
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}
    private void showProgress(LoadInfo loadInfo, String url) {
		// Maximum is the file size and progress starts at the bytes already complete, so a resumed
		// download continues from where it stopped.
		mProgressBar.setMax(loadInfo.getFileSize());
		mProgressBar.setProgress(loadInfo.getComplete());
	}
	public void pauseDownload() {
		if (downloader != null) {
			downloader.pause();
			// Clearing the field makes the next startDownload build a new downloader.
			downloader = null;
		}
	}
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what 1 carries a downloaded byte count in arg1 and the URL in obj; what 2 carries
			// the playback position in milliseconds from the poll thread.
			if (msg.what == 1) {
				String url = (String)msg.obj;
				int byteread = msg.arg1;
				mProgressBar.incrementProgressBy(byteread);// 更新进度条的进度
				// The download counts as finished when progress reaches the file size; then state
				// 1 is saved, the downloader is dropped, the seek-bar maximum is refreshed and
				// playback resumes if the player is idle.
				if (mProgressBar.getProgress() == mProgressBar.getMax()&&downloader != null) {
					Toast.makeText(StoryPlayerActivity.this, "下载完成！", Toast.LENGTH_SHORT).show();
					mProgressBarP.setVisibility(View.GONE);
					downloader.saveState(1,mMp3Path);
					downloader.delete(url);
					downloader.pause();
					downloader = null;
					try{
						if(mBound){
							mSeekBar.setMax(mStoryPlayerService.getPlayerLength());
							if(!mStoryPlayerService.playerIsPlaying()){
								play(-1);
							}
						}
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}catch(IllegalStateException e){
						e.printStackTrace();
					}
				}
			} else if (msg.what == 2) {
				mCurrentTime.setText((getFormatterTime(msg.arg1)));
			}
		}
	};

	/**
	 * 
	 * @Description: 播放结束操作
	 * @return void
	 */
	private void playCompletion() {
		// Clears the highlight on the last sentence and resets the indices so the next update
		// starts fresh; at least one sentence must exist, since size - 1 is used as an index.
		mIdx = -1;
		mPrevIdx = mSentences.size()-1;
		Sentence prev = mSentences.get(mPrevIdx);
		prev.setCurrent(false);
		mAdapter.notifyDataSetChanged();
		mImgPlay.setImageResource(R.drawable.story_player_btn_play);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_play:
			// The button does nothing until the service is bound.
			if(mBound){
				if (!mStoryPlayerService.playerIsPlaying()) {
					play(-1);
				} else {
					pause();
				}
			}
			
			break;
		case R.id.txt_help:
			mTxtHelp.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		// Stops the downloader and cancels the info task so no download keeps running while the
		// activity is not visible.
		pauseDownload();
		if(loadTask != null&&!loadTask.isCancelled()){
			loadTask.cancel(true);
		}
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// Set first so both background loops stop before the service is unbound.
		mDestroyed = true;
		mPollThread = null;
		unregisterReceiver(receiver);
		if(mBound){
			unbindService(conn);
			mBound = false;
		}
		super.onDestroy();
	}
	class UpdateReceiver extends BroadcastReceiver  {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null){
				String action = intent.getAction();
				if(action.equals(RESEIVER_OF_UPDATE_STORY_INFO)){
					String flag = intent.getStringExtra("flag");
					// "load" is sent by initPlayer when it streams a file not yet downloaded; any
					// other flag, such as the service's "completion", resets the highlight.
					if (flag.equals("load")) {
						startDownload();
					}else{
						playCompletion();
					}
				}
			}
		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar,
			int progress, boolean fromUser) {
		// Only user drags seek; setProgress calls from the poll thread also reach this method and
		// must not seek back.
		if(fromUser){
			mStoryPlayerService.playerSeekTo(progress);
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Playback pauses during the drag and resumes when it ends.
		mStoryPlayerService.playerPause();
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mStoryPlayerService.playerStart();
	}
	@Override
	public void run() {
		if(mBound){
			int total = mStoryPlayerService.getPlayerLength();
			int currentPosition = 0;
			// Polls once a second until the position reaches the duration, the activity is
			// destroyed, or a newer poll thread replaces this one; a position of -1 while paused
			// leaves the loop running.
			while (currentPosition < total && !mDestroyed
					&& Thread.currentThread() == mPollThread) {
				try {
					Thread.sleep(1000);
					currentPosition = mStoryPlayerService.getCurrentPosition();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(currentPosition != -1){
					mSeekBar.setProgress(currentPosition);
					Message msg = Message.obtain();
					msg.what = 2;
					msg.arg1 = currentPosition;
					// The time text is updated through mHandler so it is set on the UI thread.
					mHandler.sendMessage(msg);
				}
			}
		}
	}
	
	private LoadTask loadTask;
	class LoadTask extends AsyncTask<Object, Integer, Object> {
		private DownloaderTest downloader;
		private Context mContext;

		public LoadTask(DownloaderTest downloader,Context context) {
			this.downloader = downloader;
			mContext = context;
		}
		@Override
		protected Object doInBackground(Object... params) {
			if (Utils.isConnected(mContext)) {
				return downloader.getDownloaderInfors();
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// Null shows a connection-failed toast; otherwise the progress bar is primed and the
			// actual download starts.
			if(result == null){
				Utils.showToast(mContext, "连接失败！");
			}else{
				showProgress((LoadInfo) result, mMp3Path);
				downloader.download();
			}
		}
	}

}
