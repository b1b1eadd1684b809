/*
 * Shows one milestone record as swipeable pages, and lets the user play its sound and share it to
 * Sina or Tencent weibo. Each onResume runs setView, which reads the record and its file rows
 * through the content provider into mlist, one map per page: a title page, an optional
 * text-and-sound page, then image pages. MyPagerAdapter turns each map into a view. Views from the
 * title and text pages are kept in fields that playback, sharing and the edit button read later,
 * so the page built most recently owns them. Taps on pages toggle the title bar, and edits made in
 * NewNoteActivity appear when onResume rebuilds the pages.
 */
package cn.talsarel.neorecord.milestone;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.FBaseActivity;
import cn.talsarel.neorecord.MileStoneActivity;
import cn.talsarel.neorecord.NewNoteActivity;
import cn.talsarel.neorecord.bitmap.util.ImageCache;
import cn.talsarel.neorecord.bitmap.util.ImageFetcher;
import cn.talsarel.neorecord.camera.ImageManager;
import cn.talsarel.neorecord.camera.Util;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.db.Database;
import cn.talsarel.neorecord.drag.SimplePagerAdapter;
import cn.talsarel.neorecord.media.AudioPlayer;
import cn.talsarel.neorecord.net.QQWrapper;
import cn.talsarel.neorecord.net.WeiboTask;
import cn.talsarel.neorecord.net.WeiboWrapper;
import cn.talsarel.neorecord.syncload.AsyncSoundLoader;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.ImageUtils;
import cn.talsarel.utils.PostSoundsUtils;
import cn.talsarel.yiqian.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DetailSTActivity extends FBaseActivity implements OnClickListener {

	private TextView bar_title;
	private ViewPager viewPager;
	private TextView title;
	private TextView content;
	private TextView time;
	private LinearLayout audioView;
	private ImageView playAudioImg;
	private AudioPlayer mPlayer;
	private ImageView img;
	private RelativeLayout titleBar;
	private Button sina_btn;
	private Button qq_btn;
	private LayoutInflater layoutInflater;
	/**
	 * Defaults to 1 when the "preId" extra is missing; it keys every query and share.
	 */
	private int ID; // 从上一界面传递过来的id
	/**
	 * Column indexes cached by search_table for setView's cursor loop; they are valid only for
	 * that projection.
	 */
	private int timeIdx;
	private int titleIdx;
	private int contentIdx;
	private String path;
	private String titles;
	/**
	 * Page model read by MyPagerAdapter. Each map carries title_text, time_text, content_text,
	 * sound_path and path, and which of these are non-empty decides the page layout; it is cleared
	 * and refilled by every setView.
	 */
	private List<HashMap<String, String>> mlist = new ArrayList<HashMap<String, String>>();
	private MyPagerAdapter adapter;
	/**
	 * Formats record_time, read as epoch milliseconds, as year.month.day for the title page.
	 */
	public final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
	private AsyncSoundLoader asynSoundLoader;
	private String pre_title;
	private String pre_path;
	public static final int EDITNOTE = 1;
	private String preTitle;
	private TextView sound_time;
	private boolean sound_mark;
	/**
	 * Sound paths for the record, filled by setView; onPlaybackClick and isSound use only the
	 * first entry.
	 */
	private List<String> list_sound=new ArrayList<String>();
	/**
	 * Created and registered at most once, on the first accepted QQ bind prompt.
	 */
	protected BroadcastReceiver mQQReceiverInternal;
	private ImageFetcher mImageFetcher;
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private boolean flag = false;// RelativeLayout的两种状态的标志位

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_milestone);
		// Screen width and height become the fetcher's target size for image pages.
		int targetWidth = Config.getDisplayMetrics(DetailSTActivity.this).widthPixels;
		int targetHeight = Config.getDisplayMetrics(DetailSTActivity.this).heightPixels;
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(DetailSTActivity.this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f);
		mImageFetcher = new ImageFetcher(this, targetWidth,
				targetHeight);
		mImageFetcher.setLoadingImage(R.drawable.ic_pic_d);
		// The fetcher must be ready before onResume, because setView builds image pages that call
		// loadImage.
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		// init reads the intent and finds views that setView and the lifecycle methods use, so it
		// has to run before onResume.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here rather than in onCreate rereads the record after returning from
		// NewNoteActivity, since onActivityResult runs before onResume.
		setView();
		mImageFetcher.setExitTasksEarly(false);
		asynSoundLoader.setPause(false);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// While hidden, image work is not left paused, pending fetches are told to exit early and
		// the cache is flushed; onResume clears the exit flag and unpauses the sound loader.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		asynSoundLoader.setPause(true);
	}

	@Override
	protected void onDestroy() {
		// A sound still playing stops with the screen, which also ends the nextTime thread.
		mPlayer.stop();
		mImageFetcher.closeCache();
		super.onDestroy();
	}

	private void init() {
		asynSoundLoader = new AsyncSoundLoader(getApplicationContext());
		mPlayer = new AudioPlayer(getApplicationContext(), null);
		bar_title = (TextView) findViewById(R.id.title);
		titleBar = (RelativeLayout) findViewById(R.id.title_bar);
		
		Intent intent = getIntent();
		ID = intent.getIntExtra("preId", 1);
		pre_title = intent.getStringExtra("title");
		pre_path = intent.getStringExtra("path");
		sound_mark=intent.getBooleanExtra("sound_mark", false);
		layoutInflater = getLayoutInflater();
	}

	/**
	 * Queries the record row matching ID and caches the time, title and content column indexes;
	 * the caller's loop handles however many rows come back and closes the cursor.
	 */
	private Cursor search_table() {
		Cursor cursor;
		String[] projection = new String[] { "_id",
				"content", "record_time",
				"server_side_id",
				"mark_title" };
		String selection = "_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(ID) };
		String sortOrder = "record_time desc";
		cursor = managedQuery(DBContentprovider.URI_RECORD, projection,
				selection, selectionArgs, sortOrder);
		timeIdx = cursor.getColumnIndex("record_time");
		titleIdx = cursor.getColumnIndex("mark_title");
		contentIdx = cursor.getColumnIndex("content");
		return cursor;
	}

	/**
	 * Rebuilds mlist and sets a new adapter. Each record row adds a title page and sets the bar
	 * title. After the loop, one page with the content text and first sound path is added only if
	 * either is non-empty, and queryPicPaths then appends one page per image row. Example: text,
	 * no sound and two images give four pages: title, text, image, image.
	 */
	private void setView() {
		String content_text=null;
		String sound_path=null;
		// Clearing keeps pages from piling up, since this runs on every resume.
		mlist.clear();
		Cursor cursor = search_table();
		while (cursor != null && cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			String title_text = cursor.getString(titleIdx);
			bar_title.setText(title_text);
			map.put("title_text", title_text);
			Date date = new Date(cursor.getLong(timeIdx));
			String time_text = sdf.format(date);
			map.put("time_text", time_text);
			content_text = cursor.getString(contentIdx);
			// Sound rows are looked up once per record row; only the first path reaches the text
			// page.
			list_sound = querySoundPaths(ID);
			if (list_sound!=null&&list_sound.size()>0) {
				sound_path=list_sound.get(0);
			}
			// Null content and sound make the adapter pick the title layout for this page.
			map.put("content_text", null);
			map.put("sound_path", null);
			map.put("path", "empty");
			mlist.add(map);
		}
		if (cursor!=null&&!cursor.isClosed()) {
			cursor.close();
		}
		// content_text and sound_path hold the values of the last record row read; both empty
		// means no text page.
		if (!TextUtils.isEmpty(content_text)||!TextUtils.isEmpty(sound_path)) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("content_text", content_text);
			map.put("sound_path", sound_path);
			// Non-empty content or sound makes the adapter choose the text layout, so this path
			// value only ends up as the view's tag.
			map.put("path", "empty");
			map.put("title_text", null);
			map.put("time_text", null);
			mlist.add(map);
		}
		// Appends image pages to mlist as a side effect; the returned local paths only seed the
		// path field.
		List<String> list = queryPicPaths();
		if (list!=null&&list.size()>0) {
			path=list.get(0);
		}
		// A fresh adapter makes the pager recreate every page from the new mlist.
		adapter = new MyPagerAdapter();
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(adapter);
	}

	/**
	 * Shows a sound's duration in the page's time label. Label and play button are tagged with the
	 * url so the callback can find the label by tag. A duration returned at once is shown
	 * directly; otherwise the callback fills it in, and a failure shows 00:00 with a toast.
	 */
	private void loadAudio(final View audioView, String iconUrl) {
		if (iconUrl != null && asynSoundLoader != null) {
			final TextView audioTimeTxt = (TextView) audioView
					.findViewById(R.id.text_sound_time);
			final ImageView playAudioImg = (ImageView) audioView
					.findViewById(R.id.img_play_sound);
			audioTimeTxt.setTag(iconUrl);
			playAudioImg.setTag(iconUrl);
			// Async load audio time
			String soundTime = asynSoundLoader.loadSound(getApplicationContext(),
					iconUrl, new AsyncSoundLoader.SoundCallback() {
						@Override
						public void soundLoaded(String soundTime, String url) {
							TextView soundTxt = (TextView) audioView
									.findViewWithTag(url);
							if (soundTxt != null) {
								soundTxt.setText(soundTime);
							}
						}

						@Override
						public void onError(String url) {
							final TextView soundTxt = (TextView) audioView
									.findViewWithTag(url);
							if (null != soundTxt) {
								// The change is posted so the label and toast are updated on the
								// UI thread.
								soundTxt.post(new Runnable() {
									@Override
									public void run() {
										soundTxt.setText("00:00");
										Toast.makeText(getApplicationContext(),
												"获取录音时间失败", Toast.LENGTH_SHORT)
												.show();
									}
								});
							}
						}
					});
			// Non-null means the loader already knew the duration; null leaves it to the callback.
			if (soundTime != null) {
				audioTimeTxt.setText(soundTime);
			}
		}
	}
	
	/**
	 * 含有录音id的查询语句
	 * @param recordId
	 * @return
	 */
	private ArrayList<String> querySoundPaths(int recordId) {

		// Collects sound paths for the record in _id order. A row counts only when exactly one of
		// file_path and server_uri is set, and that one is used; rows with both or neither are
		// skipped. Example: rows (a, empty) and (empty, u) give [a, u].
		String[] projection = { "file_path", "server_uri" };
		Cursor c = managedQuery(DBContentprovider.URI_FILE, projection,
				"record_id=? AND type=?",
				new String[] { String.valueOf(recordId), "sound" },
				"_id");
		ArrayList<String> paths = new ArrayList<String>();
		while (c != null && c.moveToNext()) {
			String path = c.getString(0);
			String serPath = c.getString(1);
			if (!TextUtils.isEmpty(path) && TextUtils.isEmpty(serPath)) {
				paths.add(paths.size(), path);
			} else if (TextUtils.isEmpty(path) && !TextUtils.isEmpty(serPath)) {
				paths.add(paths.size(), serPath);
			}
		}
		if (c!=null&&!c.isClosed()) {
			c.close();
		}
		return paths;
	}
	
	/**
	 * 查询当前记录的图片路径，并把图片页加入列表
	 * @return
	 */
	private List<String> queryPicPaths() {
		Cursor c;
		String[] projection = { "file_path", "server_uri" };
		c = getContentResolver().query(
				DBContentprovider.URI_FILE,
				projection,
				"record_id=? AND type=?",
				new String[] { String.valueOf(ID),
						"img" }, null);
		HashMap<String, String> map;
		List<String> list = new ArrayList<String>();
		// One page map per image row, in the provider's default order since no sort is given. A
		// map gets a path only when exactly one column is set; otherwise its keys stay unset and
		// the adapter shows the title's preset picture. The returned list holds every row's
		// file_path, empty or null included.
		while (c != null && c.moveToNext()) {
			map = new HashMap<String, String>();
			String path = c.getString(0);// 本地路径
			String serPath = c.getString(1);// 服务器上图片的路径
			if (!TextUtils.isEmpty(path) || !TextUtils.isEmpty(serPath)) {
				if (!TextUtils.isEmpty(path) && TextUtils.isEmpty(serPath)) {
					map.put("path", path);
				}else if (TextUtils.isEmpty(path) && !TextUtils.isEmpty(serPath)) {
					map.put("path", serPath);
				}
				map.put("title_text", null);
				map.put("time_text", null);
				map.put("content_text", null);
				map.put("sound_path", null);
				
			}
			mlist.add(map);
			list.add(path);
		}
		if (c!=null&&!c.isClosed()) {
			c.close();
		}
		return list;
	}
	
	/**
	 * 判断默认界面的显示图片
	 * @param title
	 * @param img
	 */
	private void setInitView(String title,ImageView img){
		// The milestone_list strings and MileStoneActivity.getInitPicture() must line up by index:
		// a title equal to the entry at index i gets picture i, and any other title gets the
		// generic preset picture.
		String[] s = getResources().getStringArray(R.array.milestone_list);
		ArrayList<String> init_list = new ArrayList<String>(Arrays.asList(s));
		ArrayList<Integer> init_bg = MileStoneActivity.getInitPicture();
		if (isInitTitle(init_list,title)) {
			img.setBackgroundResource(init_bg.get(init_list.indexOf(title)));
		}else{
			img.setBackgroundResource(R.drawable.preset);
		}
	}
	
	/**
	 * Exact, case-sensitive scan; title must not be null.
	 */
	private boolean isInitTitle(ArrayList<String> init_list,String title){
		boolean flag=false;
		for (String string : init_list) {
			if (title.equals(string)) {
				flag=true;
			}
		}
		return flag;
	}

	private class MyPagerAdapter extends SimplePagerAdapter {
		private DisplayMetrics dm = new DisplayMetrics();

		public MyPagerAdapter() {
			dm = getResources().getDisplayMetrics();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * instantiateItem(int) builds the view; this overload attaches it to the pager.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			View view = instantiateItem(position);
			((ViewPager) container).addView(view, 0);
			return view;
		}

		/**
		 * A non-empty title gives the title page with date and share buttons. Otherwise empty
		 * content and sound give an image page, and anything else gives the text page, whose audio
		 * row shows only when a sound path exists. Each branch stores its views in the activity's
		 * fields, replacing those of pages built earlier.
		 */
		public View instantiateItem(int position) {

			View view;
			
			String title_text = mlist.get(position).get("title_text");
			String time_text = mlist.get(position).get("time_text");
			String content_text = mlist.get(position).get("content_text");
			String sound_path = mlist.get(position).get("sound_path");
			String path = mlist.get(position).get("path");
			
			if (!TextUtils.isEmpty(title_text)) {
				view = layoutInflater.inflate(R.layout.record_detail1, null);
				// Page clicks go to the activity's onClick, which toggles the title bar when the
				// root's id is layout1 or layout2.
				view.setOnClickListener(DetailSTActivity.this);
				title = (TextView) view.findViewById(R.id.title);
				time = (TextView) view.findViewById(R.id.time);
				img = (ImageView) view.findViewById(R.id.img);
				sina_btn = (Button) view.findViewById(R.id.sina_btn);
				qq_btn = (Button) view.findViewById(R.id.qq_btn);
				sina_btn.setOnClickListener(DetailSTActivity.this);
				qq_btn.setOnClickListener(DetailSTActivity.this);
				title.setText(title_text);
				time.setText(time_text);	
				setInitView(title_text, img);
			} else {
				if (TextUtils.isEmpty(content_text)&&TextUtils.isEmpty(sound_path)) {
					// With an empty path, setNewLayout reads the title field, so it relies on the
					// title page having been built first.
					view=setNewLayout(path);
				}else{
					view = layoutInflater.inflate(R.layout.record_detail2, null);
					view.setOnClickListener(DetailSTActivity.this);
					content = (TextView) view.findViewById(R.id.content);
					content.setText(content_text);
					audioView = (LinearLayout) view.findViewById(R.id.ly_audio);
					playAudioImg = (ImageView) view.findViewById(R.id.img_play_sound);
					sound_time = (TextView) view.findViewById(R.id.text_sound_time);
					playAudioImg.setOnClickListener(DetailSTActivity.this);
					if (!TextUtils.isEmpty(sound_path)) {
						loadAudio(view, sound_path);
						audioView.setVisibility(View.VISIBLE);
					} else {
						audioView.setVisibility(View.GONE);
					}
				}
			}
			view.setTag(path);
			return view;
		}

		@Override
		public int getCount() {
			return mlist.size();
		}

		/**
		 * POSITION_NONE makes the pager drop and rebuild every page on a data change instead of
		 * keeping old views.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * 获取图片的缩略图
	 * @param path 本地图片的地址
	 * @param w 缩略图的宽
	 * @return
	 */
	private Bitmap getBitmap(String path, int w) {
		// Makes a thumbnail w pixels wide with the upright aspect ratio. It reads only the bounds,
		// swaps width and height for EXIF 90 or 270 degrees, decodes with a sample factor,
		// rotates, then centre-crops. Example: 4000x3000 at 0 degrees and w=800 gives target
		// 800x600 and factor 5; if the decoder yields 1000x750, the crop starts at (100, 75) and
		// keeps 800x600. Zero width from the bounds pass returns null.
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int degree =ImageManager.getExifOrientation(path);
		int W,H,toW,toH,y,cropH,x,cropW;
		if (degree == 0 || degree ==180){
			W=opts.outWidth;
			H=opts.outHeight;
		}else{
			W=opts.outHeight;
			H=opts.outWidth;
		}
		if (W != 0) {
			toW=w;
			toH = toW*H/W;
			int sampleSize = computeSampleSize(W, H, toW, toH);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeFile(path, opts);
			if (bitmap == null) return null;
			bitmap = Util.rotate(bitmap, degree);
			// Sizes are recomputed from the decoded bitmap, swapped again for 90 and 270 degrees
			// to match the rotated image.
			if (degree == 0 || degree ==180){
				W=opts.outWidth;
				H=opts.outHeight;
			}else{
				W=opts.outHeight;
				H=opts.outWidth;
			}
			y = getY(H, toH);
			cropH = getH(H, toH);
			x = getX(W, toW);
			cropW = getW(W, toW);
			bitmap = Bitmap.createBitmap(bitmap, x, y, cropW, cropH);
		}
		return bitmap;
	}

	/**
	 * These four helpers centre a crop: when the source exceeds the target, the offset is half the
	 * surplus and the size is the target; otherwise offset 0 and full size. Example: h=750,
	 * toH=600 gives y=75 and height 600.
	 */
	private int getY(int h, int toH) {
		return h - toH > 0 ? (h - toH) / 2 : 0;
	}

	private int getH(int h, int toH) {
		return h - toH > 0 ? toH : h;
	}

	private int getX(int w, int toW) {
		return w - toW > 0 ? (w - toW) / 2 : 0;
	}

	private int getW(int w, int toW) {
		return w - toW > 0 ? toW : w;
	}

	// 压缩图片
	public int computeSampleSize(int w, int h, int toW, int toH) {
		// Smaller of the two integer source-to-target ratios, at least 1. Example: 4000x3000 to
		// 800x600 gives min(5, 5) = 5; a target larger than the source gives 0, raised to 1. toW
		// and toH must be positive.
		int sampleSize = 1;
		sampleSize = Math.min(w / toW, h / toH);
		if (sampleSize == 0)
			sampleSize = 1;
		return sampleSize;
	}
	
	/**
	 * Builds an image page: a centred ImageView that the fetcher loads from a local path or server
	 * uri, or, with no path, the title's preset picture; tapping it toggles the title bar.
	 */
	private LinearLayout setNewLayout(String path) {
		LinearLayout groudView=new LinearLayout(DetailSTActivity.this);
		groudView.setGravity(Gravity.CENTER);
		ImageView imageView = new ImageView(DetailSTActivity.this);
		if (!TextUtils.isEmpty(path)) {
			mImageFetcher.loadImage(path, imageView);
		}else{
			setInitView(title.getText().toString(), imageView);
		}
		groudView.addView(imageView);
		groudView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setTitleBarState();
			}
		});
		return groudView;
	}
	
	/**
	 * RelativeLayout的显示，隐藏
	 */
	private void setTitleBarState(){
		// flag records what the last call did and starts false, so the first tap shows the bar and
		// the next hides it.
		if (!flag) {
			titleBar.setVisibility(View.VISIBLE);
			flag = true;
		}else{
			titleBar.setVisibility(View.GONE);
			flag = false;
		}
	}
	
	// 播放时每秒刷新录音显示的时间，播放结束后恢复时长和播放按钮
	private void nextTime(final String soundPath) {
		// Polls the player on its own thread and posts the current position to the label about
		// once a second. isPlaying is rechecked only on those ticks, so the loop ends within about
		// a second after playback stops; the duration read at the start and the play icon are then
		// restored. Views are changed only through post, so updates run on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				long currentTime1;
				long currentTime2;
				currentTime2 = System.currentTimeMillis();
				currentTime1 = currentTime2;
				String curFile = mPlayer.getPlayingFile();
				boolean isPlaying = mPlayer.isPlaying();
				final String duration = mPlayer.getFormatDuration();
				while (curFile != null && isPlaying) {
					currentTime2 = System.currentTimeMillis();
					if (currentTime2 - currentTime1 >= 1000) {
						currentTime1 = currentTime2;
						final String curTime = mPlayer.getCurTime();
						if (curTime != null && sound_time != null) {
							sound_time.post(new Runnable() {

								@Override
								public void run() {
									sound_time.setText(curTime);
								}
							});

						}
						isPlaying = mPlayer.isPlaying();
					}
				}
				if (!isPlaying && duration != null) {
					if (sound_time != null) {
						sound_time.post(new Runnable() {

							@Override
							public void run() {
								sound_time.setText(duration);
							}
						});

					}
					if (playAudioImg!=null) {
						playAudioImg.post(new Runnable() {
							@Override
							public void run() {
								playAudioImg.setImageResource(R.drawable.btn_record_play);
							}
						});
					}
				}
			}
		}).start();
	}

	//播放音乐
	private void onPlaybackClick(View v) {
		// Needs a non-empty list_sound, which holds whenever the audio row is visible, since that
		// row's sound path came from this entry.
		String path = list_sound.get(0);
		if (path!=null) {
			// The button toggles: start playback, show the stop icon and start the refresh thread;
			// or reset the label to the full duration, stop, and restore the play icon.
			if (!mPlayer.isPlaying()) {
				mPlayer.playBack(path);
				((ImageView) v).setImageResource(R.drawable.btn_record_stop);
				nextTime(path);
			} else {
				String time = mPlayer.getFormatDuration();
				sound_time.setText(time);
				mPlayer.stop();
				((ImageView) v).setImageResource(R.drawable.btn_record_play);
			}
		}
		
	}

	// 初始化绑定QQ互联登录事务
	private void shareToQQWeibo(final long recordID) {
		// Without a bound QQ account, asks to bind first; yes registers the bind receiver once and
		// starts binding. A bound account shares at once.
		if (!QQWrapper.getInstance(DetailSTActivity.this).isBound()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					if (which == AlertDialog.BUTTON_POSITIVE) {
						QQWrapper qq = QQWrapper
								.getInstance(DetailSTActivity.this);
						if (mQQReceiverInternal == null) {
							mQQReceiverInternal = qq.new QQBoundReceiver();
							registerReceiver(mQQReceiverInternal,
									new IntentFilter("com.tencent.auth.BROWSER"));
						}
						qq.bindQQ(DetailSTActivity.this);

					}else if (which == AlertDialog.BUTTON_NEGATIVE) {
						dialog.dismiss();
					} 
					
					
				}

			};

			AlertDialog.Builder builder = new AlertDialog.Builder(DetailSTActivity.this);
			builder.setMessage(R.string.unbind_to_qq)
					.setPositiveButton("是", listener)
					.setNegativeButton("否", listener).create().show();
		} else {
			sendToQWeibo(recordID);
		}
	}

	// qq微博分享事务
	private void sendToQWeibo(long recordID) {
		// The text is the title, then "：" and the content, or the title alone without content; a
		// server sound uri, if any, follows after a space and a label. Example: title T, content C
		// and uri U give "T：C。 " + label + U. The picture is composed from up to three record
		// images.
		String title = (String) bar_title.getText();

		/** 取出笔记内容拼接为说明 */
		String info = getRecordContent(recordID);
		
		/** 取出图片并进行分享 */
		List<String> list = getPic(recordID);
		String picPath = ImageUtils.newBitmap(this, list);

		if (!TextUtils.isEmpty(info)) {
			info = title + "：" + info;
		}else {
			info = title;
		}
		/** 取出录音URI并分享 */
		String soundURI = new PostSoundsUtils(DetailSTActivity.this)
				.getServerSoundURI(recordID);
		if (!TextUtils.isEmpty(soundURI)) {
			info = info + " " + getString(R.string.weibo_record_sounds)
					+ soundURI;
		}
		QQWrapper.sendToQweibo(DetailSTActivity.this, info, picPath);
	}

	// 获取记录信息
	private String getRecordContent(long recordID) {
		String content = null;
		String[] projection = { "content" };
		String where = "_id=" + recordID;
		// Unlike the other queries, the id goes straight into the selection string; only the first
		// row is read.
		Cursor cursor = managedQuery(DBContentprovider.URI_RECORD, projection,
				where, null, null);
		if (cursor.moveToNext() && !TextUtils.isEmpty(cursor.getString(0))) {
			// The full stop is appended here, so callers add only the title prefix. A milestone
			// without text gives null, and callers then share the title alone.
			content = cursor.getString(0) + "。";
		}
		cursor.close();
		return content;
	}

	/** 从File表中获取图片 */
	private List<String> getPic(long recordID) {
		// Returns file_path of at most three image rows in _id order, the LIMIT riding on the sort
		// clause; values are added as stored, empty or null included.
		List<String> list = new ArrayList<String>();
		Uri uri = Database.File.CONTENT_URI;
		String[] projection = { "file_path" };
		String where = "record_id=? AND type=?";
		String[] selectionArgs = { String.valueOf(recordID),
				"img" };
		Cursor cursor = managedQuery(uri, projection, where, selectionArgs,
				" _id LIMIT 3");
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			list.add(path);
		}
		cursor.close();
		return list;
	}

	// 判断是否绑定新浪微博，如果绑定直接分享，否则弹出对话框
	private void shareToSinaWeibo(final long recordID) {
		// Same flow as the QQ share, except that no receiver is registered before binding.
		if (!WeiboWrapper.getInstance(DetailSTActivity.this).isBound()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// 立即绑定
						WeiboWrapper wb = WeiboWrapper
								.getInstance(getApplicationContext());
						wb.bindWeibo(DetailSTActivity.this);
					}else if (which == DialogInterface.BUTTON_NEGATIVE) {
						dialog.dismiss();
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(DetailSTActivity.this);
			builder.setMessage(R.string.unbind_to_weibo)
					.setPositiveButton("是", listener)
					.setNegativeButton("否", listener).create().show();
		} else {
			sendToWeibo(recordID);
		}
	}

	// 新浪微博分享
	private void sendToWeibo(long recordID) {
		// Builds the same text as sendToQWeibo, then posts it with the composed picture through a
		// WeiboTask.
		String title = (String) bar_title.getText();
		/** 取出笔记内容拼接为说明 */
		String info = getRecordContent(recordID);
		
		List<String> list = getPic(recordID);
		String picPath = ImageUtils.newBitmap(this, list);
		if (!TextUtils.isEmpty(info)) {
			info = title + "：" + info;
		} else {
			info = title;
		}
		String soundsURI = new PostSoundsUtils(DetailSTActivity.this)
				.getServerSoundURI(recordID);
		if (!TextUtils.isEmpty(soundsURI)) {
			info = info + " " + getString(R.string.weibo_record_sounds)
					+ soundsURI;
		}
		new WeiboTask(DetailSTActivity.this).execute(info, picPath);

	}

	/**
	 * True when the first sound path is non-empty.
	 */
	private boolean isSound() {
		boolean flag = false;
		String sound_path = null;
		if (list_sound != null && list_sound.size() > 0) {
			sound_path = list_sound.get(0);
			if (!TextUtils.isEmpty(sound_path)) {
				flag = true;
			}
		}
		return flag;

	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id: pages, their share and play buttons, and the title bar buttons
		// all land here.
		if (v.getId() == R.id.btn_left) {
			finish();
		} else if (v.getId() == R.id.btn_right) {
			Intent intent = new Intent(getApplicationContext(),
					NewNoteActivity.class);
			intent.putExtra("type", NewNoteActivity.EDIT_MARKER);
			// Sent as a long extra, so NewNoteActivity must read it as a long.
			intent.putExtra("record_id", (long) ID);// 传递id过去
			intent.putExtra("preTitle", title.getText());// 传递里程碑名称过去
			startActivityForResult(intent, EDITNOTE);
		} else if (v.getId() == R.id.img_play_sound) {
			onPlaybackClick(v);
		}else if (v.getId() == R.id.sina_btn) {
			shareToSinaWeibo(ID);
		}else if (v.getId() == R.id.qq_btn) {
			shareToQQWeibo(ID);
		}else if (v.getId() == R.id.layout1||v.getId() == R.id.layout2) {
			setTitleBarState();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only stores the returned titles; the pages are reread by setView in the onResume that
		// follows this callback.
		if (resultCode == RESULT_OK && requestCode == EDITNOTE) {
			titles=data.getStringExtra("milstone_title");
			preTitle = data.getStringExtra("preTitle");
		}
	}
	
	
}
