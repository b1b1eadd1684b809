/*
 * Shows one user's records in a pull-to-refresh list with pinned day headers, reading them from
 * the app's content provider, and lets the user open, delete, edit, seal, share and play them.
 * Every list query goes through CursorTask. It takes the shared `curargms` array, whose element 0
 * is the WHERE clause and whose other elements are its arguments, and limits rows to `curCount`.
 * `getMore` and `RecordAdapter.getTitles` reuse that same array, so paging and header counts
 * follow whichever filter ran last. Row widgets and menu buttons all report to the single
 * `onClick`. It reads the record id stored as each view's tag and the id of a same-time partner
 * measure stored under the `R.id.ly_weight_height` key. A bottom filter bar appears on pull-down
 * and a five-second timer hides it again; its tabs swap the list cursor for filtered queries.
 */
package cn.talsarel.neorecord;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.beans.Seal;
import cn.talsarel.neorecord.bitmap.util.ImageCache;
import cn.talsarel.neorecord.bitmap.util.ImageFetcher;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.db.Database;
import cn.talsarel.neorecord.media.AudioPlayer;
import cn.talsarel.neorecord.net.QQWrapper;
import cn.talsarel.neorecord.net.RestMethod;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.neorecord.net.WeiboTask;
import cn.talsarel.neorecord.net.WeiboWrapper;
import cn.talsarel.neorecord.powerpoint.ShowViews;
import cn.talsarel.neorecord.powerpoint.SlideshowSettingActivity;
import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.neorecord.syncload.AsyncSoundLoader;
import cn.talsarel.neorecord.tasks.GetRecordsTask;
import cn.talsarel.neorecord.view.PinnedPushListView;
import cn.talsarel.neorecord.view.SmileyPagerBaseAdapter;
import cn.talsarel.neorecord.widget.pinnedlist.PinnedCursorAdapter;
import cn.talsarel.neorecord.widget.pinnedlist.PinnedHeaderListView;
import cn.talsarel.neorecord.widget.pinnedlist.SectionListAdapter;
import cn.talsarel.utils.BroadCastUtils;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.ImageUtils;
import cn.talsarel.utils.PostSoundsUtils;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;

/**
 * The activity is its own item-click, scroll, click and editor-action listener, so list rows, menu
 * buttons and the search box all route into the methods of this class.
 */
public class RecordActivity extends FBaseActivity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener,
		TextView.OnEditorActionListener {

	/**
	 * Directory name handed to ImageCacheParams for the thumbnail cache used by mImageFetcher.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Starting row limit; curCount begins here and getMore raises it by 10 per page, e.g. 10, then
	 * 20, then 30.
	 */
	private static final int MAX_ITEM = 10;// 最大显示条目
	private PinnedPushListView list;
	private PinnedHeaderListView mList;
	private CursorAdapter mAdapter;
	private BaseAdapter sectionAdapter;
	private AudioPlayer mPlayer;// 播放器
	/**
	 * Element 0 is a WHERE clause (sometimes with a GROUP BY tacked on) and the rest are its bound
	 * arguments; each filter replaces it before starting a CursorTask, and getMore and getTitles
	 * read it back.
	 */
	private String[] curargms;

	private ViewGroup pnnedView;

	/**
	 * Non-null while a child-name lookup runs; the broadcast receiver starts a new InitTask only
	 * when this is null, and InitTask.onPostExecute sets it back to null.
	 */
	private InitTask initTask;
	/**
	 * The menu strip that is currently open, tagged with its record id; onListItemClick closes it
	 * before another record's strip opens, so at most one stays open.
	 */
	private LinearLayout mCBtnsView;
	private static final int RQT_ALERT_RECORD = 0;
	/**
	 * A view id value checked in onClick; marker2Record changes a button's id from this value to
	 * R.id.ib_seal.
	 */
	public static final int ib_record = 1;
	private BroadcastReceiver receiver;
	/**
	 * Static, so the double-back-press state outlives a single instance; isExit is armed by the
	 * first press, and hasTask stays true while the 2 s reset task is pending.
	 */
	private static Boolean isExit = false;// 退出标志
	private static Boolean hasTask = false;// 定时任务标志
	/**
	 * Shared timer for the back-press reset task; it is never cancelled here, so it can take a new
	 * task each time.
	 */
	Timer tExit = new Timer(); // 定时器对象。

	public static int sTempCount = 0;
	public static final int REQ_RECORD_DETAIL = 1;

	/**
	 * Horizontal offset where the filter highlight block was last animated to; used as the fromX
	 * of the next slide because the animation does not move the view's layout position.
	 */
	private int startLeft;

	/**
	 * Measure icon, loaded once by getMeasureDrawable and reused on every measure row.
	 */
	private Drawable dr;

	private ViewPager vPager;

	/**
	 * Timer and task that hide the filter bar after 5 s; both are replaced together by startTimer
	 * and cleared by cancelTimer.
	 */
	Timer tHide = null;
	TimerTask taskHide = null;

	/**
	 * Loads row thumbnails in the background, sized in onCreate and paused or resumed by scroll
	 * state and the lifecycle.
	 */
	private ImageFetcher mImageFetcher;

	/**
	 * Formats playback durations; onCreate sets it to UTC so a millisecond count prints as elapsed
	 * time, e.g. 75000 ms gives "01:15" with no zone offset.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sf = new SimpleDateFormat("mm:ss");

	private static final int DIALOG_WAITING = 0;

	/**
	 * Row of page dots under the seal pager; set up lazily by SealTask.initViewPager.
	 */
	private LinearLayout mGuideLy;

	private int curCount = MAX_ITEM;

	/**
	 * Slideshow timer given to the header's ShowViews; replaced on each resume and cancelled in
	 * onPause and onStop.
	 */
	private Timer timer;

	/**
	 * The highlight block's margin depends on measured widths, so it is computed only the first
	 * time the filter bar is shown, after layout has happened.
	 */
	private boolean hasSetPadding = false;

	/**
	 * Resolves sound durations for rows; paused in onPause and resumed in onResume.
	 */
	private AsyncSoundLoader asynSoundLoader;

	/**
	 * init runs first because it looks up the list views and starts the first cursor load; the
	 * adapter itself is built later, when that CursorTask finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record2);
		init();
		asynSoundLoader = new AsyncSoundLoader(getApplicationContext());
		// Makes sf print elapsed time; in a local zone with a non-whole-hour offset, minutes would
		// shift.
		sf.setTimeZone(TimeZone.getTimeZone("UTC"));
		mPlayer = new AudioPlayer(getApplicationContext(), null);

		// Thumbnail size is screen width / 1.6 at 4:3, e.g. 720 px wide gives 450 x 337 (integer
		// division); newView uses the same numbers for the minimum size of the first picture.
		int width = Config.getDisplayMetrics(this).widthPixels;
		int imageWidth = (int) (width / 1.6);
		int imageHeight = imageWidth * 3 / 4;
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, IMAGE_CACHE_DIR);
		// Lets the in-memory thumbnail cache use a quarter of the memory budget.
		cacheParams.setMemCacheSizePercent(0.25f);

		mImageFetcher = new ImageFetcher(this, imageWidth, imageHeight);
		mImageFetcher.setLoadingImage(R.drawable.ic_pic_d);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		// Any matching broadcast reloads the full, unfiltered list and refreshes the child name; a
		// lookup that is already running is not duplicated.
		receiver = new BroadcastReceiver() {
			public void onReceive(android.content.Context context,
					android.content.Intent intent) {
				initCursor(CursorTask.REASON_ALL);
				if (initTask == null) {
					initTask = new InitTask();
					initTask.execute();
				}

			};
		};
		// First child-name lookup; it runs in the background and fills the list header.
		initTask = new InitTask();
		initTask.execute();
	}

	/**
	 * CursorAdapter reports the row's `_id` as `id`. Only plain "record" rows open the detail
	 * screen; weight and height rows and unknown ids return. The record's image paths are passed
	 * in `_id` order.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!"record".equals(getRecordType(id)))
			return;
		ArrayList<String> imgs = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(Database.File.CONTENT_URI, new String[] { "file_path" },
				"record_id=? AND type=?", new String[] { String.valueOf(id), "img" }, "_id");
		while (cursor.moveToNext())
			imgs.add(cursor.getString(0));
		cursor.close();
		Intent intent = new Intent(this, RecordDetailActivity.class);
		intent.putExtra("recordId", id);
		intent.putStringArrayListExtra("imgs", imgs);
		startActivityForResult(intent, REQ_RECORD_DETAIL);
	}

	private void hideCurrentBtns() {
		if (mCBtnsView != null) {
			mCBtnsView.setVisibility(View.GONE);
			mCBtnsView = null;
		}
	}

	/**
	 * Toggles the action strip of the row that owns the clicked view. The view's tag holds the
	 * record id, and its ly_weight_height-keyed tag holds the partner measure id, if any.
	 */
	private void onListItemClick(View btn) {

		Object tag = btn.getTag();
		if (tag != null && tag instanceof Long) {
			long recordID = (Long) tag;
			Object object = btn.getTag(R.id.ly_weight_height);

			// The strip sits two levels above most row widgets and three above the text and
			// measure areas, because those are nested one layout deeper.
			ViewGroup parents = (ViewGroup) btn.getParent().getParent();
			if (btn.getId() == R.id.text_content
					|| btn.getId() == R.id.ly_weight_height) {
				parents = (ViewGroup) btn.getParent().getParent().getParent();
			}
			LinearLayout btnsView = (LinearLayout) parents
					.findViewById(R.id.ly_menu_btns);
			// 如果按钮组为空，则找上一层
			if (btnsView == null) {
				// Falls back one more level when the strip is not under the first ancestor.
				btnsView = (LinearLayout) ((ViewGroup) parents.getParent())
						.findViewById(R.id.ly_menu_btns);
			}
			long lastId;
			// A hidden strip is configured and opened; a visible one is simply hidden, and
			// mCBtnsView then still refers to it.
			if (btnsView.getVisibility() == View.GONE) {
				String type = getRecordType(recordID);
				setClickMenuView(recordID, type, btnsView, object);
				// The previous strip is closed only when it belongs to another record; reopening
				// the same one would otherwise hide it again right away.
				if (mCBtnsView != null) {// 已经存在打开的按钮组
					lastId = (Long) mCBtnsView.getTag();
					if (lastId != recordID) {// 判断是否是同一条记录
						hideCurrentBtns();// 隐藏上一条记录的按钮组
					}
				}
				mCBtnsView = btnsView;
				mCBtnsView.setTag(recordID);
				// An unknown record (id -1 with no row) is remembered as current but never shown,
				// and setClickMenuView has already skipped its setup.
				if (recordID == -1 && type == null) {
					return;// 防止未定义的更多选项显示
				}
				btnsView.setVisibility(View.VISIBLE);
				// 添加进入动画
				Animation anim = AnimationUtils.loadAnimation(this,
						R.anim.push_up_in);
				btnsView.startAnimation(anim);

			} else {
				// 已经显示了，再次点击则隐藏
				btnsView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Stamps each strip button with the record id, the partner id under ly_weight_height and this
	 * activity as its listener, so onClick can read both ids. Unknown records return before
	 * anything is set.
	 */
	private void setClickMenuView(long recordID, String type,
			LinearLayout btnsView, Object secondID) {
		if (recordID == -1 || type == null) {
			return;
		}
		Drawable drawbaleSrc = getResources().getDrawable(
				R.drawable.meun_record_bg);
		// Tiles the menu background across the full screen width.
		Drawable drawable = ImageUtils.createRepeater(Config
				.getDisplayMetrics(this).widthPixels, drawbaleSrc);
		btnsView.setBackgroundDrawable(drawable);
		int cCount = btnsView.getChildCount();
		for (int i = 0; i < cCount; i++) {
			btnsView.getChildAt(i).setTag(recordID);
			btnsView.getChildAt(i).setTag(R.id.ly_weight_height, secondID);
			btnsView.getChildAt(i).setOnClickListener(this);
		}

		// Measure rows cannot take a seal or an alert. INVISIBLE rather than GONE keeps their
		// slots, so the remaining buttons do not shift.
		if (type.equals("weight")
				|| type.equals("height")) {
			btnsView.findViewById(R.id.ib_seal).setVisibility(View.INVISIBLE);// 印章和提醒按钮
			btnsView.findViewById(R.id.ib_alert).setVisibility(
					View.INVISIBLE);
		} else {
			btnsView.findViewById(R.id.ib_seal).setVisibility(View.VISIBLE);// 印章和提醒按钮
			btnsView.findViewById(R.id.ib_alert).setVisibility(View.VISIBLE);
		}
	}

	private void init() {
		list = (PinnedPushListView) findViewById(R.id.list);
		// Registers the list for a context menu.
		registerForContextMenu(list);
		// Whether or not the ListView can scroll above the top / below the
		// bottom while it is being pulled and refreshed.
		list.setDisableScrollingWhileRefreshing(!list
				.isDisableScrollingWhileRefreshing());
		mList = list.getRefreshableView();
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedHeaderListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<PinnedHeaderListView> refreshView) {
				// records newer than the newest one the server already holds, ten at most
				Cursor cursor = getContentResolver().query(Database.Record.CONTENT_URI, new String[] { "MAX(record_time)" },
						"user_id=? AND type=? AND server_side_id>0", new String[] { String.valueOf(Config.getUserId(RecordActivity.this)), "record" }, null);
				// With no synced record, MAX returns SQL NULL and the request falls back to "0".
				String lastTime = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "0";
				cursor.close();
				// Only hands the request off; the refresh indicator is cleared at once, without
				// waiting for the network.
				NetServiceHelper.get().getAllRecord(RecordActivity.this, lastTime, "10", GetRecordsTask.GET_NEW_RECORDS);
				list.onRefreshComplete();
			}
		});
		// Reaching the last visible row loads the next page through getMore.
		list.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				getMore();
			}
		});

		// Pull gestures on the inner list drive the bottom filter bar: pulling down shows it and
		// pulling up hides it.
		mList.setPullDownListener(new PinnedHeaderListView.onPullDownListener() {
			@Override
			public void onPullUp() {
				hideFilterView();
			}

			@Override
			public void onPullDown() {
				showFilterView();
			}
		});

		// REASON_INIT makes CursorTask build mAdapter and the section adapter once the query
		// returns.
		initCursor(CursorTask.REASON_INIT);

		mList.setOnItemClickListener(this);
		mList.setOnScrollListener(this);

		mList.setDivider(null);
		mList.setDividerHeight(0);

		// 底部过滤栏
		RadioGroup rg = (RadioGroup) findViewById(R.id.rg_filter);
		rg.setOnCheckedChangeListener(new FilterListener());
	}

	/**
	 * Goes through view.post because the hide timer calls this from a Timer thread, and views may
	 * only change on the UI thread; it also stops the pending hide task.
	 */
	private void hideFilterView() {
		final View view = findViewById(R.id.fl_rb_with_line);
		view.post(new Runnable() {

			@Override
			public void run() {
				view.setVisibility(View.GONE);
				cancelTimer();
			}
		});

	}

	/**
	 * Also re-shows the radio group, which the search view hides, and restarts the 5 s auto-hide.
	 */
	private void showFilterView() {
		View view = findViewById(R.id.fl_rb_with_line);
		view.setVisibility(View.VISIBLE);
		findViewById(R.id.fl_rg).setVisibility(View.VISIBLE);
		startTimer();
		initImgBlock(view);
	}

	/**
	 * Centres the highlight block in the first of five equal tab slots, e.g. bar 720 px, slot 144,
	 * block 100 gives a left margin of (144 - 100) / 2 = 22.
	 */
	private void initImgBlock(View view) {
		if (!hasSetPadding) {
			hasSetPadding = true;
			int width = view.getWidth();
			int itemWidth = width / 5;
			// 过滤块
			View imgBlock = findViewById(R.id.img_filter_item_bg);
			int imgWidth = imgBlock.getWidth();
			int left = (itemWidth - imgWidth) / 2;
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imgBlock
					.getLayoutParams();
			params.setMargins(left, 0, 0, 0);
			imgBlock.setLayoutParams(params);
		}
	}

	/**
	 * Swaps the tab row for the search box, focuses it and raises the keyboard. It then clears the
	 * radio check, which reports -1 to FilterListener, so no branch there runs, and hides the
	 * highlight block.
	 */
	private void showSearchView() {
		findViewById(R.id.fl_rg).setVisibility(View.GONE);
		View searchView = findViewById(R.id.ly_search);
		searchView.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		searchView.startAnimation(anim);
		final EditText editView = (EditText) findViewById(android.R.id.edit);
		editView.requestFocus();
		showInputSoft(editView);// 显示输入法
		editView.setOnEditorActionListener(this);
		cancleChecked();
		hideImgBlock();
	}

	private void showInputSoft(View editView) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editView, 0);
	}

	/**
	 * clearCheck fires onCheckedChanged with -1, so later tapping the same tab counts as a new
	 * check.
	 */
	private void cancleChecked() {
		RadioGroup rg = (RadioGroup) findViewById(R.id.rg_filter);
		rg.clearCheck();
	}

	/**
	 * clearAnimation is needed first, because setFillAfter keeps the block drawn at its last
	 * animated spot.
	 */
	private void hideImgBlock() {
		// 过滤块
		View imgBlock = findViewById(R.id.img_filter_item_bg);
		imgBlock.clearAnimation();
		imgBlock.setVisibility(View.GONE);
	}

	private void hideInputKeyBoard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		// 隐藏软键盘
	}

	/**
	 * Brings back the tab row after search and restarts the auto-hide timer that showSearchView
	 * stopped.
	 */
	private void hideSearchView() {
		findViewById(R.id.ly_search).setVisibility(View.GONE);
		View rgView = findViewById(R.id.fl_rg);
		rgView.setVisibility(View.VISIBLE);

		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.push_left_in);
		rgView.startAnimation(anim);
		startTimer();

	}

	/**
	 * Shows the seal picker and dims the bar behind it; alpha 153 of 255 is 60 % opacity.
	 */
	private void showSealView() {
		findViewById(R.id.bottom_seal_panal).setVisibility(View.VISIBLE);
		int color = getResources().getColor(android.R.color.background_dark);
		View parentView = findViewById(R.id.fl_rb_with_line);
		parentView.setBackgroundColor(color);
		parentView.getBackground().setAlpha(153);
	}

	private void hideSealView() {
		findViewById(R.id.bottom_seal_panal).setVisibility(View.GONE);
		int color = getResources().getColor(android.R.color.transparent);
		findViewById(R.id.fl_rb_with_line).setBackgroundColor(color);
	}

	/**
	 * Keeps the user's "record" rows that have at least one t_file row of the given type ("img" or
	 * "sound"). The GROUP BY sits inside the WHERE string, so the provider query returns one row
	 * per record_time. The array is stored in curargms, so paging keeps this filter.
	 */
	private void filterWithFile(String type) {
		String where = "user_id=? AND type=? AND _id IN( SELECT record_id FROM t_file WHERE type=?) GROUP BY record_time ";
		String[] parms = new String[] { where,
				String.valueOf(Config.getUserId(this)),
				"record", type };
		curargms = parms;
		new CursorTask(CursorTask.REASON_FILE).execute(parms);
	}

	/**
	 * Slides the highlight block in 200 ms; fillAfter keeps it drawn at the end point, while its
	 * real layout position stays put.
	 */
	private void moveFrontBg(View v, int fromX, int toX, int fromY, int toY) {
		TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
		anim.setDuration(200L);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the header slideshow on every resume and undoes the pauses applied in onPause.
		setSlideshowView();
		mImageFetcher.setExitTasksEarly(false);
		asynSoundLoader.setPause(false);
	}

	private void getMore() {
		// The whole query is re-run with a bigger LIMIT, not appended to, e.g. 10 rows become 20
		// with the same filter in curargms.
		curCount += 10;
		new CursorTask(CursorTask.REASON_MORE).execute(curargms);
	}

	/**
	 * Default list: the user's records, weights and heights. GROUP BY record_time folds a height
	 * and a weight taken at the same moment into one row; MeasureThread later finds the other
	 * half.
	 */
	private void initCursor(byte type) {
		String where = "user_id=? AND (type=? OR type=? OR type=?) GROUP BY record_time ";
		String[] param = new String[] { where,
				String.valueOf(Config.getUserId(this)),
				"record", "weight",
				"height" };
		curargms = param;
		new CursorTask(type).execute(param);
	}

	/**
	 * The slideshow lives in the list header (grouplayout). Tapping it opens the slideshow
	 * settings, and the photo list is reloaded each time.
	 */
	private void setSlideshowView() {

		View view = mList.findViewById(R.id.grouplayout);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecordActivity.this,
						SlideshowSettingActivity.class);
				startActivity(intent);
			}
		});
		ShowViews showView = (ShowViews) view.findViewById(R.id.showViews);
		showView.setClickable(false);
		ArrayList<String> photos_list = getSDphotos();
		showView.setList_Path(photos_list);
		showView.invalidate();
		// An older slideshow timer is cancelled first, so only one drives the ShowViews;
		// startTimerschedule makes a new one only when photos exist.
		if (timer == null) {
			startTimerschedule(showView);
		} else {
			timer.cancel();
			timer = null;
			startTimerschedule(showView);
		}
		// 显示孩子的名字和性别
		setChildBtn(view);
	}

	/**
	 * Reads the first children row for the user. An empty nickname falls back to a fixed name, sex
	 * 0 and 1 pick the girl and boy icons, and other values leave the icon as it is.
	 */
	private void setChildBtn(View view) {
		String[] projection = new String[] { "neck_name", "sex" };
		long useID = Config.getUserId(getApplicationContext());
		// The user id is a long from Config, concatenated straight into the selection.
		String selection = " user_id=" + useID;
		Cursor cursor = getContentResolver().query(
				DBContentprovider.URI_CHILDREN, projection, selection, null,
				null);
		if (cursor.moveToNext()) {
			String name = cursor.getString(0);
			TextView text_name = (TextView) view.findViewById(R.id.text_name);
			if (!TextUtils.isEmpty(name)) {
				text_name.setText(name);
			} else {
				text_name.setText("Miya");
			}
			int gender = cursor.getInt(1);
			ImageView gender_icon = (ImageView) view.findViewById(R.id.gender);
			switch (gender) {
			case 0:
				gender_icon.setImageResource(R.drawable.slideshow_namebtn_icon_girl);
				break;
			case 1:
				gender_icon.setImageResource(R.drawable.slideshow_namebtn_icon_boy);
				break;
			}
		}
		if (cursor != null && (!cursor.isClosed()))
			cursor.close();
	}

	/**
	 * Creates a daemon timer only when the slideshow has at least one photo; with no photos, timer
	 * stays as it was.
	 */
	private void startTimerschedule(final ShowViews showView) {
		if (showView.getList_Path() != null) {
			int counts = showView.getList_Path().size();
			if (counts > 0) {
				timer = new Timer(true);
				showView.setTimer(timer);
				showView.invalidate();
			}
		}
	}

	// 获取幻灯片使用的照片
	public ArrayList<String> getSDphotos() {
		// The cast works only if the Utils method really returns an ArrayList.
		List<String> allPics = Utils.getAllPhotosForPowerpointPhotos();
		return (ArrayList<String>) allPics;
	}

	/**
	 * Asks for confirmation, then deletes the record together with its partner measure, if the row
	 * has one.
	 */
	private void alertDltRecord(final long id, final Object sendId) {

		DialogInterface.OnClickListener wbListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					dltRecord(id, sendId);
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					dialog.dismiss();
				}
			}
		};
		new AlertDialog.Builder(this)
				.setMessage("您确定要删除这条记录吗？")
				.setPositiveButton("是", wbListener)
				.setNegativeButton("否", wbListener).create()
				.show();

	}

	/**
	 * After a measure is deleted, copies the newest remaining value of that type into the child
	 * row. 0 means height into curheight, 1 means weight into curweight. If none remains, the
	 * child row is left unchanged.
	 */
	public void refreshChildDB(Uri uri, int types) {
		String[] projection = new String[] { "value" };
		String type = "height";
		String childMeasureType = "curweight";
		String selection = "type=? and child_id=? ";
		switch (types) {
		case 0:
			type = "height";
			childMeasureType = "curheight";
			break;
		case 1:
			type = "weight";
			childMeasureType = "curweight";
			break;
		}
		String[] selectionArgs = new String[] { type, String.valueOf(Config.getChildId(this)) };
		// LIMIT rides on the sort order string, so only the latest row by record_time is read.
		String sortOrder = "record_time DESC limit 1";
		Cursor cursor = getContentResolver().query(uri, projection, selection,
				selectionArgs, sortOrder);
		if (cursor != null && cursor.moveToFirst()) {
			// 获取值
			int value = cursor.getInt(0);
			// 更新值
			ContentValues values = new ContentValues();
			values.put(childMeasureType, value);
			String where = "_id=? ";
			getContentResolver().update(Database.Child.CONTENT_URI, values,
					where,
					new String[] { String.valueOf(Config.getChildId(this)) });
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Returns -1 when the local row is not found, and dlServerRecord then skips the network call.
	 */
	private long getServerSideId(long localId) {
		Uri uri = Database.Record.CONTENT_URI;
		Cursor cursor = managedQuery(uri, null, "_id=?",
				new String[] { "" + localId }, null);
		long l = -1;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			l = cursor.getLong(cursor
					.getColumnIndex("server_side_id"));
			cursor.close();
		}
		return l;
	}

	/**
	 * Builds the user URI followed by "childs/<child server id>/heights" or ".../weights".
	 */
	private String buildUrl(boolean isHeight) {
		StringBuilder sb = new StringBuilder("childs/");
		sb.append(Config.getChildServerID(getApplicationContext()));
		sb.append(isHeight ? "/heights" : "/weights");
		String url = RestMethod.appendSegment(getUserUri(), sb.toString());
		return url;
	}

	/**
	 * Returns null unless both a server user id and a token are stored; otherwise gives
	 * "filter/users/<id>" under Config.rootPath with the token as a query parameter.
	 */
	private String getUserUri() {
		SharedPreferences sharedPreferences = getSharedPreferences("NeoBaby",
				MODE_PRIVATE);
		long userId = sharedPreferences.getLong("user-server-id", -1);
		String tocken = sharedPreferences.getString("tocken", "");
		if (userId != -1 && !tocken.equals("")) {
			String uri = "filter/users/" + userId;
			uri = UriUtils.addSegement(uri, Config.rootPath);
			uri = UriUtils.addQuery("tocken", tocken, uri);
			return uri;
		}
		return null;
	}

	/**
	 * Ids of -1 are skipped. Only ClientProtocolException and IOException leave netFailed true and
	 * show the failure toast; other exceptions propagate.
	 */
	private void dlServerRecord(long serverSideId, boolean isHeight) {
		if (serverSideId != -1) {
			boolean netFailed = true;
			try {
				String buildUrl = buildUrl(isHeight);
				RestMethod.delete(buildUrl, serverSideId);
				netFailed = false;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (netFailed) {
				Utils.showToast(this, "从服务器上删除记录失败");
			}
		}
	}

	/**
	 * Order matters: the record's media files are removed first, then the type and server id are
	 * read, and only after that is the row deleted, because both values come from the row itself.
	 */
	private void dltRecord(long id, Object secondID) {
		// 删除本地多媒体文件

		Cursor cursor = managedQuery(DBContentprovider.URI_FILE,
				new String[] { "file_path" },
				"record_id=" + id, null, null);
		while (cursor.moveToNext()) {
			File file = new File(cursor.getString(0));
			if (file != null && file.exists()) {
				// 只删除应用图片目录下的文件
				if (file.getPath().contains(Utils.getImageDir())) {
					file.delete();
				}
			}
		}
		cursor.close();
		String type = getRecordType(id);
		// Must run before the delete below, or the lookup would find no row and return -1.
		long serverSideId = getServerSideId(id);
		getContentResolver().delete(DBContentprovider.URI_RECORD,
				"_id=" + id, null);
		// 删除后如果是过身高或体重，需要更新数据库和服务器删除
		int types;
		boolean isHeight;
		if (type != null
				&& (type.equals("height") || type
						.equals("weight"))) {
			if (type.equals("height")) {
				types = 0;
			} else {
				types = 1;
			}
			// Height becomes 0 and weight becomes 1 for refreshChildDB, so the child's current
			// measure falls back to the latest one still stored.
			refreshChildDB(Database.Record.CONTENT_URI, types);
			if (type.equals("height")) {
				isHeight = true;
			} else {
				isHeight = false;
			}
			dlServerRecord(serverSideId, isHeight);
		}

		// A partner measure at the same record_time is removed the same way, so a folded
		// height-and-weight row disappears as one.
		if (secondID != null) {
			long longValue = (Long) secondID;
			type = getRecordType(longValue);
			serverSideId = getServerSideId(longValue);
			// 同时期有其他记录的情况
			getContentResolver().delete(DBContentprovider.URI_RECORD,
					"_id=" + longValue, null);
			// 删除后如果是过身高或体重，需要更新数据库和服务器删除
			int typesTmp;
			if (type != null
					&& (type.equals("height") || type.equals("weight"))) {
				if (type.equals("height")) {
					typesTmp = 0;
				} else {
					typesTmp = 1;
				}
				refreshChildDB(Database.Record.CONTENT_URI, typesTmp);
				if (type.equals("height")) {
					isHeight = true;
				} else {
					isHeight = false;
				}
				dlServerRecord(serverSideId, isHeight);
			}
		}
		// Requeries the adapter's current cursor, so the list keeps its present filter and limit.
		mAdapter.getCursor().requery();
		Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();

	}

	/**
	 * One dot per page of 12 seals, rounded up, e.g. 25 seals give 2 full pages plus 1 partial = 3
	 * dots; the first dot starts highlighted, and 0 seals give none.
	 */
	private void initSealBottomView(int length) {
		mGuideLy.removeAllViews();
		int count = length / 12;
		int lastCount = length % 12;
		if (lastCount > 0) {
			count = count + 1;
		}

		for (int i = 0; i < count; i++) {
			ImageView img = new ImageView(this);
			if (i == 0 || count == 1) {
				img.setImageResource(R.drawable.note_h);
			} else {
				img.setImageResource(R.drawable.note_n);
			}
			img.setClickable(false);
			img.setPadding(10, 0, 10, 0);
			mGuideLy.addView(img);
		}
	}

	/**
	 * Binds record, height and weight rows. Images, sound, seal and partner measure are loaded in
	 * background tasks or threads, which then write back into the row's ViewHolder views.
	 */
	class RecordAdapter extends PinnedCursorAdapter {

		/**
		 * Created on the UI thread, because the adapter is built in CursorTask.onPostExecute, so
		 * seal images set here change views from the right thread. msg.what carries a drawable id
		 * and msg.obj the target ImageView.
		 */
		final Handler sealHander = new Handler() {
			public void handleMessage(Message msg) {
				int sealSourceId = msg.what;
				ImageView sealImg = (ImageView) msg.obj;
				if (sealImg != null) {
					// The default left seal is shown as the small happy seal.
					if (sealSourceId != R.drawable.seal_default_lt) {
						sealImg.setImageResource(sealSourceId);
					} else {
						sealImg.setImageResource(R.drawable.seal_small_happy);
					}
				}
			};
		};

		public RecordAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		/**
		 * Day label for section headers; it must match the format initTime writes, or the header
		 * counts from getTitles would not line up with the rows. A non-positive time falls back to
		 * the current day.
		 */
		@SuppressLint({ "SimpleDateFormat", "SimpleDateFormat" })
		// 格式化日期，作为分组标题
		private String getFormateTime(long recordTime) {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd");
			Date date = new Date();
			if (recordTime > 0) {
				date = new Date(recordTime);
			}
			String time = sf.format(date);
			return time;
		}

		/**
		 * Inflates a row, caches its views in a ViewHolder and routes clickable parts to the
		 * activity's onClick. Minimum picture size uses the same width / 1.6, 4:3 rule as the
		 * image fetcher.
		 */
		@Override
		public View newView(final Context context, Cursor cursor,
				ViewGroup parent) {

			View view = getLayoutInflater().inflate(R.layout.record_item_3,
					null);
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.record_item_bg);
			Drawable drawable = new BitmapDrawable(bitmap);
			((BitmapDrawable) drawable).setTileModeXY(Shader.TileMode.REPEAT,
					Shader.TileMode.REPEAT);
			((BitmapDrawable) drawable).setDither(true);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.timeTxt = (TextView) view.findViewById(R.id.text_time);
			viewHolder.contentTxt = (TextView) view
					.findViewById(R.id.text_content);
			viewHolder.dateTxt = (TextView) view
					.findViewById(R.id.text_section);

			viewHolder.sealImg = (ImageView) view.findViewById(R.id.img_seal);
			viewHolder.lineImg = view.findViewById(R.id.fl_seal_note);

			viewHolder.picOne = (ImageView) view.findViewById(R.id.img_pic_one);
			viewHolder.picTwo = (ImageView) view.findViewById(R.id.img_pic_two);
			viewHolder.mMeasureView = (ImageView) view
					.findViewById(R.id.img_measure);
			viewHolder.weightTxt = (TextView) view
					.findViewById(R.id.txt_weight);

			viewHolder.heightTxt = (TextView) view
					.findViewById(R.id.txt_height);
			viewHolder.mWNumView = view.findViewById(R.id.txt_weight_num);
			viewHolder.mHNumView = view.findViewById(R.id.txt_height_num);

			viewHolder.playAudioImg = (ImageView) view
					.findViewById(R.id.img_play_sound);
			viewHolder.audioView = view.findViewById(R.id.ly_audio);

			viewHolder.mRView = view.findViewById(R.id.fl_img_audio);
			viewHolder.mWHView = view.findViewById(R.id.ly_weight_height);
			
			viewHolder.playAudioImg.setOnClickListener(RecordActivity.this);
			viewHolder.picOne.setOnClickListener(RecordActivity.this);
			viewHolder.picTwo.setOnClickListener(RecordActivity.this);
			viewHolder.lineImg.setOnClickListener(RecordActivity.this);
			viewHolder.contentTxt.setOnClickListener(RecordActivity.this);
			viewHolder.mWHView.setOnClickListener(RecordActivity.this);
			
			int width = Config.getDisplayMetrics(context).widthPixels;
			int imageWidth = (int) (width / 1.6);
			int imageHeight = imageWidth * 3 / 4;
			viewHolder.picOne.setMinimumHeight(imageHeight);
			viewHolder.picOne.setMinimumWidth(imageWidth);
			view.setTag(viewHolder);
			return view;
		}

		/**
		 * Column indexes come from the CursorTask projection. "record" rows show text, pictures
		 * and sound; other types show the measure block. Stored values are tenths, e.g. height
		 * 1056 prints "106" with %.0f and weight 185 prints "18.5".
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			int recordIdIdx = cursor.getColumnIndex("_id");
			int timeIdx = cursor.getColumnIndex("record_time");
			int contentIdx = cursor.getColumnIndex("content");
			int typeIdx = cursor.getColumnIndex("type");
			int sealIdx = cursor.getColumnIndex("seal");
			int valueIdx = cursor.getColumnIndex("value");

			long recordId = cursor.getLong(recordIdIdx);
			long recordTime = cursor.getLong(timeIdx);
			initTime(viewHolder.dateTxt, viewHolder.timeTxt, recordTime);
			String type = cursor.getString(typeIdx);
			String seal = cursor.getString(sealIdx);

			initSeal(viewHolder.sealImg, seal);
			// a recycled row drops the partner id of the measure it showed before
			viewHolder.mWHView.setTag(R.id.ly_weight_height, null);
			viewHolder.contentTxt.setTag(R.id.ly_weight_height, null);
			viewHolder.lineImg.setTag(R.id.ly_weight_height, null);

			// Only "record" rows give the text view their record id; a measure row hides the text
			// instead.
			if (type.equals("record")) {
				viewHolder.mRView.setVisibility(View.VISIBLE);
				viewHolder.mWHView.setVisibility(View.GONE);

				String content = cursor.getString(contentIdx);
				initContent(viewHolder.contentTxt, content);
				showImgs(viewHolder.picOne, viewHolder.picTwo, recordId);
				showAudio(viewHolder.audioView, recordId);
				viewHolder.contentTxt.setTag(recordId);
			} else {
				// Hidden because the recycled row may have shown a record's text before.
				viewHolder.contentTxt.setVisibility(View.GONE);
				int value = cursor.getInt(valueIdx);

				viewHolder.mRView.setVisibility(View.GONE);
				viewHolder.mWHView.setVisibility(View.VISIBLE);
				// Gives the measure area its record id, so tapping it opens the strip for this
				// row.
				viewHolder.mWHView.setTag(recordId);
				viewHolder.mMeasureView
						.setImageDrawable(getMeasureDrawable());
				if (type.equals("height")) {
					viewHolder.heightTxt.setText(String.format("%.0f",
							(float) value / 10));
					viewHolder.mHNumView.setVisibility(View.VISIBLE);
					
					// The partner measure at the same time is fetched off the UI thread and fills
					// in the other half of the block.
					initMeasureValue(viewHolder, recordTime, true);
				} else if (type.equals("weight")) {
					viewHolder.mWNumView.setVisibility(View.VISIBLE);
					viewHolder.weightTxt.setText(String.format("%.1f",
							(float) value / 10));
					initMeasureValue(viewHolder, recordTime, false);
				}
			}

			// A recycled row keeps a visible strip from its old record unless it is closed here;
			// only the strip of the current mCBtnsView record stays open.
			initMenuView(view, recordId);
			viewHolder.lineImg.setTag(recordId);

		}

		/**
		 * Does nothing while no strip is open; otherwise it closes this row's strip unless the row
		 * is the open record.
		 */
		private void initMenuView(View view, long recordId) {
			if (mCBtnsView != null) {
				long lastId = (Long) mCBtnsView.getTag();
				if (lastId != recordId) {
					view.findViewById(R.id.ly_menu_btns).setVisibility(View.GONE);
				}
			}
		}

		private void initMeasureValue(final ViewHolder viewHolder,
				long recordTime, final boolean isHeight) {

			new MeasureThread(viewHolder, recordTime, isHeight).start();

		}

		/**
		 * Starts a lookup of the record's first sound file; the audio area is shown or hidden when
		 * it finishes.
		 */
		private void showAudio(View audioView, long recordId) {

			new SoundTask(audioView).execute(recordId);

		}

		/**
		 * Tags both the duration label and the play button with the sound path. onPlaybackClick
		 * uses the button tag as the file to play, and nextTime and the callbacks find the label
		 * by that tag. A cached duration is shown at once; otherwise the callback fills it in
		 * later.
		 */
		private void loadAudio(final View audioView, String soundUrl) {
			if (soundUrl != null && asynSoundLoader != null) {
				final TextView audioTimeTxt = (TextView) audioView
						.findViewById(R.id.text_sound_time);
				ImageView playAudioImg = (ImageView) audioView
						.findViewById(R.id.img_play_sound);
				audioTimeTxt.setTag(soundUrl);
				playAudioImg.setTag(soundUrl);
				String time = asynSoundLoader.loadSound(getApplicationContext(),
						soundUrl, new AsyncSoundLoader.SoundCallback() {

							@Override
							public void soundLoaded(String time, String soundUrl) {
								final TextView soundTxt = (TextView) audioView
										.findViewWithTag(soundUrl);
								if (soundTxt != null) {
									soundTxt.setText(time);
								}
							}

							@Override
							public void onError(String soundUrl) {
								final TextView soundTxt = (TextView) audioView
										.findViewWithTag(soundUrl);
								if (soundTxt != null) {
									// Posted so the text and the toast run on the UI thread.
									soundTxt.post(new Runnable() {

										@Override
										public void run() {
											soundTxt.setText("00:00");
											Toast.makeText(
													getApplicationContext(),
													"获取录音时间失败",
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						});
				if (time != null) {
					audioTimeTxt.setText(time);
				}
			}

		}

		/**
		 * True only for a path that exists as a non-empty file; null gives false.
		 */
		private boolean fileIsExist(String path) {
			boolean isExist = false;
			if (path != null) {
				File file = new File(path);
				if (file.exists() && file.length() > 0) {
					isExist = true;
				}
			}
			return isExist;
		}

		/**
		 * Loads up to two picture slots in the background; a slot with no image is hidden.
		 */
		private void showImgs(ImageView picOne, ImageView picTwo, long recordId) {
			new ImgTask(picOne, picTwo).execute(recordId);

		}

		/**
		 * The seal id is resolved on a worker thread and applied through sealHander.
		 */
		private void initSeal(final ImageView sealImg, String sealStr) {

			new SealThread(sealImg, sealStr).start();

		}

		private void initContent(TextView contentTxt, String content) {
			contentTxt.setVisibility(View.VISIBLE);
			contentTxt.setText(content);

		}

		/**
		 * Shows the day as yyyy.MM.dd and the time as HH:mm in the default time zone; a
		 * non-positive time shows the current moment.
		 */
		@SuppressLint("SimpleDateFormat")
		private void initTime(TextView dateTxt, TextView timeTxt,
				long recordTime) {
			Date date = new Date();
			if (recordTime > 0) {
				date = new Date(recordTime);
			}
			SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd");
			String dateStr = sf.format(date);
			SimpleDateFormat sf1 = new SimpleDateFormat("HH:mm");
			String timeStr = sf1.format(date);
			timeTxt.setText(timeStr);
			dateTxt.setText(dateStr);
		}

		/**
		 * Re-runs the current list query with the same LIMIT and counts rows per day label, so the
		 * section adapter knows how many rows each header covers. For example, three rows on one
		 * day and one on another give counts of 3 and 1. A HashMap keeps no order.
		 */
		@Override
		public HashMap<String, Integer> getTitles() {
			HashMap<String, Integer> titiles = new HashMap<String, Integer>();
			String[] projection = new String[] { "_id", "record_time",
					"content", "type", "seal",
					"value" };
			// Relies on curargms describing the query that produced the adapter's cursor; a filter
			// that changes it before its CursorTask ends would make the counts differ briefly.
			String where = curargms[0];
			String[] selectionArgs = new String[curargms.length - 1];
			for (int i = 1; i < curargms.length; i++) {
				selectionArgs[i - 1] = curargms[i];
			}
			// 查询出结果
			Cursor cursor = getContentResolver().query(
					DBContentprovider.URI_RECORD,
					projection,
					where,
					selectionArgs,
					"record_time DESC,_id DESC LIMIT " + curCount);

			while (cursor.moveToNext()) {
				long recordTime = cursor.getLong(1);
				String title = getFormateTime(recordTime);
				if (!titiles.containsKey(title)) {
					// 如果不存在则添加title
					titiles.put(title, 1);
					continue;
				}
				titiles.put(title, titiles.get(title) + 1);
			}
			cursor.close();
			return titiles;

		}

		class ViewHolder {
			public TextView timeTxt;
			public TextView contentTxt;
			public TextView dateTxt;
			public ImageView sealImg;
			public ImageView picOne;
			public ImageView picTwo;
			public ImageView mMeasureView;
			public TextView weightTxt;
			public TextView heightTxt;
			public ImageView playAudioImg;
			public View lineImg;
			public View audioView;
			public View mHNumView;
			public View mWNumView;
			public View mRView;
			public View mWHView;
		}

		/**
		 * Finds a record's first sound file, by _id, off the UI thread; this is the app's own
		 * AsyncTask class.
		 */
		class SoundTask extends cn.talsarel.neorecord.bitmap.util.AsyncTask<Long, Boolean, Boolean> {

			private String path;
			private View audioView;

			public SoundTask(View view) {
				this.audioView = view;
			}

			/**
			 * Prefers the local file path and falls back to the server URI; with no sound row,
			 * path stays null and the task reports false.
			 */
			@Override
			protected Boolean doInBackground(Long... params) {

				Uri uri = Database.File.CONTENT_URI;
				String[] projection = new String[] { "file_path",
						"server_uri" };
				String where = "record_id=? AND type=?";
				String[] selectionArgs = new String[] {
						String.valueOf(params[0]),
						"sound", };
				// 查询出结果
				Cursor cursor = managedQuery(uri, projection, where,
						selectionArgs, " _id" + " LIMIT " + 1);
				if (cursor.moveToNext()) {
					if (cursor.getString(0) != null)
						path = cursor.getString(0);
					else
						path = cursor.getString(1);
				}
				cursor.close();
				return path != null;
			}

			/**
			 * Runs after the lookup, so it shows the audio area and loads the duration only when a
			 * path was found.
			 */
			protected void onPostExecute(Boolean result) {
				if (result) {
					loadAudio(audioView, path);
					audioView.setVisibility(View.VISIBLE);
				} else {
					audioView.setVisibility(View.GONE);
				}
			}

		}

		/**
		 * Resolves the seal string to a drawable id off the UI thread and hands it, with the
		 * target view, to sealHander.
		 */
		class SealThread extends Thread {
			private ImageView sealImg;
			private String sealStr;

			public SealThread(ImageView imageView, String sealStr) {
				this.sealImg = imageView;
				this.sealStr = sealStr;
			}

			@Override
			public void run() {
				int sealSourceId = Seal.getSealSourceID(sealStr);
				Message message = sealHander.obtainMessage(sealSourceId,
						sealImg);
				sealHander.sendMessage(message);

			}

		}

		/**
		 * Reads at most two image files for a record, ordered by _id, then fills the two picture
		 * slots on the UI thread.
		 */
		class ImgTask extends cn.talsarel.neorecord.bitmap.util.AsyncTask<Long, Integer, Long> {

			private ImageView picOne;
			private ImageView picTwo;
			private String picOneLStr;
			private String picOneSStr;
			private String picTwoLStr;
			private String picTwoSStr;

			public ImgTask(ImageView imageView, ImageView imageView2) {
				this.picOne = imageView;
				this.picTwo = imageView2;
			}

			/**
			 * Each slot keeps both the local path and the server URI; a null params array leaves
			 * recordId null, and onPostExecute then changes nothing.
			 */
			@Override
			protected Long doInBackground(Long... params) {
				Long recordId = null;
				if (params != null && params.length >= 1) {
					recordId = params[0];
					Uri uri = Database.File.CONTENT_URI;
					String[] projection = new String[] {
							"file_path", "server_uri" };
					String where = "record_id=? AND type=?";
					String[] selectionArgs = new String[] {
							String.valueOf(recordId),
							"img", };
					// 查询出结果
					Cursor cursor = managedQuery(uri, projection, where,
							selectionArgs, " _id" + " LIMIT " + 2);
					int count = 0;
					// LIMIT 2 and count < 2 both cap the loop at two files.
					while (cursor.moveToNext() && count < 2) {
						if (count == 0) {
							picOneLStr = cursor.getString(0);
							picOneSStr = cursor.getString(1);
						} else {
							picTwoLStr = cursor.getString(0);
							picTwoSStr = cursor.getString(1);
						}
						count++;
					}
					cursor.close();
				}
				return recordId;
			}

			/**
			 * Each picture view stores the record id under its own view id as tag key, which
			 * showFullGallery reads. The local path wins over the server URI, and a slot with
			 * neither is hidden.
			 */
			protected void onPostExecute(Long result) {
				if (result != null) {
					if (picOneLStr != null || picOneSStr != null) {
						picOne.setTag(picOne.getId(), result);
						picOne.setVisibility(View.VISIBLE);
						if (picOneLStr != null) {
							loadImg(picOne, picOneLStr);
						} else
							loadImg(picOne, picOneSStr);
					} else {
						picOne.setVisibility(View.GONE);
					}
					if (picTwoLStr != null || picTwoSStr != null) {
						picTwo.setTag(picTwo.getId(), result);
						picTwo.setVisibility(View.VISIBLE);
						if (picTwoLStr != null) {
							loadImg(picTwo, picTwoLStr);
						} else
							loadImg(picTwo, picTwoSStr);
					} else {
						picTwo.setVisibility(View.GONE);
					}

				}
			}

		}

		/**
		 * For a height row, looks for the weight taken at the same record_time, and for a weight
		 * row the height, so one list row shows both.
		 */
		class MeasureThread extends Thread {

			private ViewHolder viewHolder;
			private long recordTime;
			private boolean isHeight;

			public MeasureThread(ViewHolder viewHolder, long recordTime,
					boolean isHeight) {
				this.viewHolder = viewHolder;
				this.recordTime = recordTime;
				this.isHeight = isHeight;
			}

			/**
			 * A match stores its id as the partner tag on the row's clickable parts, so delete and
			 * share then act on both measures. No match clears and hides the other half of the
			 * block. Both outcomes are posted to the UI thread.
			 */
			public void run() {
				Uri uri = Database.Record.CONTENT_URI;
				String[] projection = new String[] { "value", "_id" };
				String where = "user_id=? AND type=? AND record_time=?";
				String[] selectionArgs = new String[] {
						String.valueOf(Config
								.getUserId(getApplicationContext())),
						isHeight ? "weight" : "height",
						String.valueOf(recordTime) };
				// 查询出结果
				Cursor cursor = getContentResolver().query(uri, projection,
						where, selectionArgs, null);
				if (cursor.moveToNext()) {
					final int value = cursor.getInt(0);
					final long id = cursor.getLong(1);
					viewHolder.mHNumView.post(new Runnable() {

						@Override
						public void run() {
							viewHolder.mWHView.setTag(R.id.ly_weight_height, id);
							viewHolder.contentTxt.setTag(R.id.ly_weight_height, id);

							viewHolder.lineImg.setTag(R.id.ly_weight_height, id);
							// isHeight describes the bound row, so a match here is the opposite
							// type: a height row gets a weight value, e.g. 185 prints "18.5".
							if (!isHeight) {
								viewHolder.heightTxt.setText(String.format("%.0f",
										(float) value / 10));
								viewHolder.mHNumView.setVisibility(View.VISIBLE);
							} else {
								viewHolder.mWNumView.setVisibility(View.VISIBLE);
								viewHolder.weightTxt.setText(String.format("%.1f",
										(float) value / 10));
							}
						}
					});

				} else {
					viewHolder.mHNumView.post(new Runnable() {

						@Override
						public void run() {
							if (isHeight) {
								viewHolder.weightTxt.setText("");
								viewHolder.mWNumView.setVisibility(View.GONE);
							} else {
								viewHolder.heightTxt.setText("");
								viewHolder.mHNumView.setVisibility(View.GONE);
							}

						}
					});
				}
				cursor.close();
			}
		}
	}

	/**
	 * Runs the list query from curargms in the background. The REASON code chooses the work in
	 * onPostExecute: build the adapter the first time, otherwise swap the cursor.
	 */
	class CursorTask extends AsyncTask<String, Integer, Object> {

		private byte type;
		public static final byte REASON_FILE = 1;
		public static final byte REASON_MORE = 2;
		public static final byte REASON_INIT = 3;
		public static final byte REASON_ALL = 4;
		public static final byte REASON_SEAL = 5;
		public static final byte REASON_SEARCH = 6;

		public CursorTask(byte type) {
			this.type = type;
		}

		/**
		 * params[0] is the WHERE clause and the rest are its arguments. Newest first, with _id
		 * breaking ties, and the LIMIT added to the sort, e.g. curCount 20 gives "record_time
		 * DESC,_id DESC LIMIT 20".
		 */
		@Override
		protected Object doInBackground(String... params) {
			String[] projection = new String[] { "_id", "record_time",
					"content", "type", "seal",
					"value" };
			String where = params[0];
			String[] selectionArgs = new String[params.length - 1];
			for (int i = 1; i < params.length; i++) {
				selectionArgs[i - 1] = params[i];
			}
			// 查询出结果
			Cursor cursor = managedQuery(DBContentprovider.URI_RECORD,
					projection, where, selectionArgs, "record_time DESC,_id DESC LIMIT "
							+ curCount);
			return cursor;
		}

		/**
		 * The waiting dialog is not shown for every call (the receiver's REASON_ALL reload and
		 * search never show it), and dismissDialog throws for a dialog never shown, so that
		 * exception is ignored. Every reason except REASON_INIT needs mAdapter to exist.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Cursor cursor = (Cursor) result;
			switch (type) {
			case REASON_FILE:
			case REASON_ALL:
			case REASON_SEARCH:
				try {
					dismissDialog(DIALOG_WAITING);
				} catch (Exception e) {
				}
				notifyAdapter(cursor);
				break;
			case REASON_INIT:
				initList(cursor);
				break;
			case REASON_MORE:
				notifyAdapter(cursor);
				break;
			case REASON_SEAL:
				notifyAdapter(cursor);
				hideSealView();
				break;
			}
		}

		/**
		 * changeCursor also closes the cursor being replaced.
		 */
		private void notifyAdapter(Cursor cursor) {
			mAdapter.changeCursor(cursor);
			mAdapter.notifyDataSetChanged();
		}

		/**
		 * Builds the row adapter, wraps it in the section adapter for day headers, sets the pinned
		 * header view and wires the header's settings button. Runs only for REASON_INIT.
		 */
		private void initList(Cursor cursor) {
			mAdapter = new RecordAdapter(RecordActivity.this, cursor, true);
			sectionAdapter = new SectionListAdapter(getLayoutInflater(),
					(PinnedCursorAdapter) mAdapter);
			mList.setAdapter(sectionAdapter);
			pnnedView = (ViewGroup) getLayoutInflater().inflate(
					R.layout.list_section, mList, false);
			mList.setPinnedHeaderView(pnnedView);
			View view = mList.findViewById(R.id.grouplayout);
			initsettingBtn(view);
		}

		private void initsettingBtn(View view) {
			LinearLayout settingBtn = (LinearLayout) view
					.findViewById(R.id.setting_btn);
			settingBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RecordActivity.this,
							BabyinfoActivity.class);
					startActivity(intent);
				}
			});
		}

	}

	// 查询孩子的名字和性别并显示
	class InitTask extends AsyncTask<Object, Object, Cursor> {

		/**
		 * Reads the user's child row (nickname and sex) off the UI thread for the list header.
		 */
		@Override
		protected Cursor doInBackground(Object... params) {
			String[] projection = new String[] { "neck_name", "sex" };
			long useID = Config.getUserId(getApplicationContext());
			String selection = " user_id=" + useID;
			Cursor cursor = RecordActivity.this.getContentResolver().query(
					DBContentprovider.URI_CHILDREN, projection, selection, null,
					null);
			return cursor;
		}

		/**
		 * Same display rules as setChildBtn, but the views are found through mList. Clearing
		 * initTask at the end lets the broadcast receiver start another lookup.
		 */
		@Override
		protected void onPostExecute(Cursor cursor) {

			if (cursor.moveToNext()) {
				String name = cursor.getString(0);
				TextView text_name = (TextView) mList
						.findViewById(R.id.text_name);
				if (!TextUtils.isEmpty(name)) {
					text_name.setText(name);
				} else {
					text_name.setText("Miya");
				}
				int gender = cursor.getInt(1);
				ImageView gender_icon = (ImageView) mList
						.findViewById(R.id.gender);
				switch (gender) {
				case 0:
					gender_icon
							.setImageResource(R.drawable.slideshow_namebtn_icon_girl);
					break;
				case 1:
					gender_icon
							.setImageResource(R.drawable.slideshow_namebtn_icon_boy);
					break;
				}
			}
			if (cursor != null && (!cursor.isClosed()))
				cursor.close();
			initTask = null;
		}
	}

	/**
	 * The QQ receiver exists only after a bind was attempted, so it is unregistered only if set.
	 */
	protected void onDestroy() {
		if (mQQReceiverInternal != null) {
			unregisterReceiver(mQQReceiverInternal);
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		mImageFetcher.closeCache();
		initTask = null;
		super.onDestroy();
	};

	/**
	 * Stops playback. A live slideshow timer is cancelled and the slideshow's image cache
	 * released.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mPlayer.stop();
		if (timer != null) {
			timer.cancel();
			timer = null;
			ShowViews showView = (ShowViews) mList.findViewById(
					R.id.grouplayout).findViewById(R.id.showViews);
			showView.clearImageCache();
		}
	}

	/**
	 * DIALOG_WAITING is shown by the filter tabs and dismissed in CursorTask.onPostExecute; it can
	 * be cancelled with Back.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_WAITING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getResources().getString(
					R.string.list_alert_message));
			progressDialog.setCancelable(true);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;

	}


	/**
	 * Cancels the slideshow timer but keeps the reference, so onResume's setSlideshowView cancels
	 * and replaces it. Image loading stops early and the cache is flushed; sound loading pauses.
	 */
	protected void onPause() {
		super.onPause();
		if (timer != null) {
			timer.cancel();
		}
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		asynSoundLoader.setPause(true);
	}

	/**
	 * Listens for both record-update actions; any of them triggers the receiver's full reload.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter("cn.talsarel.neorecord.UpdateRecords.Receiver");
		filter.addAction(BroadCastUtils.RESEIVER_OF_SUCCESS_UPDATE);
		registerReceiver(receiver, filter);
	}

	private void loadImg(ImageView img, String url) {
		mImageFetcher.loadImage(url, img);
	}

	/**
	 * Forwards to the pull-to-refresh wrapper, which needs the events too. A fling pauses image
	 * loading, while idle and touch scrolling resume it. Idle and fling also check whether the
	 * slideshow header is still in view.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		list.onScrollStateChanged(view, scrollState);
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			resetShowView(view);
			mImageFetcher.setPauseWork(false);
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mImageFetcher.setPauseWork(false);
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			resetShowView(view);
			mImageFetcher.setPauseWork(true);
			break;
		}
	}

	/**
	 * Stops the slideshow once the first visible row is no longer the header and restarts it when
	 * the list returns to the top.
	 */
	private void resetShowView(AbsListView view) {
		if (view != null) {
			int firstVisibleItem = view.getFirstVisiblePosition();
			ShowViews showView = (ShowViews) view.findViewById(
					R.id.grouplayout).findViewById(R.id.showViews);
			if (firstVisibleItem != 0) {
				if (!showView.isTaskCanceled()) {
					showView.cancelTask();
				}
			} else if (showView.isTaskCanceled()) {
				startTimerschedule(showView);
			}
		}
	}

	/**
	 * Forwarded so the pull-to-refresh wrapper can spot the last visible item.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		list.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	/**
	 * Strip buttons carry the record id as their tag and the partner measure id under
	 * ly_weight_height. Row parts (seal note, text, measure area) toggle the strip, and pictures
	 * and the play button have their own handlers.
	 */
	@Override
	public void onClick(View btn) {
		int id = btn.getId();
		if (id == R.id.ib_delete) {
			alertDltRecord((Long) btn.getTag(), btn.getTag(R.id.ly_weight_height));
		} else if (id == R.id.ib_alert) {
			alertRecord((Long) btn.getTag());
		} else if (id == R.id.ib_seal) {
			record2Marker((Long) btn.getTag());
		} else if (id == ib_record) {
			marker2Record((ImageView) btn);
		} else if (id == R.id.ib_tx_weibo) {
			shareToQQWeibo((Long) btn.getTag(), btn.getTag(R.id.ly_weight_height));
		} else if (id == R.id.ib_sina_weibo) {
			shareToSinaWeibo((Long) btn.getTag(), btn.getTag(R.id.ly_weight_height));
		} else if (id == R.id.img_play_sound) {
			onPlaybackClick(btn);
		} else if (id == R.id.img_pic_one || id == R.id.img_pic_two) {
			showFullGallery(btn);
		} else if (id == R.id.fl_seal_note) {
			onListItemClick(btn);
		} else if (id == R.id.text_content) {
			onListItemClick(btn);
		} else if (id == R.id.ly_weight_height) {
			onListItemClick(btn);
		} else if (id == R.id.btn_back) {// 退出搜索
			hideSearchView();
			EditText editView = (EditText) findViewById(android.R.id.edit);
			editView.setText("");
			hideInputKeyBoard(editView);
		}
	}

	/**
	 * The record id was stored by ImgTask under the view's own id; the enclosing activity must be
	 * a MainTabActivity.
	 */
	private void showFullGallery(View v) {
		long recordID = (Long) v.getTag(v.getId());
		((MainTabActivity) getParent()).openGalery(recordID);
	}

	/**
	 * On confirmation, turns a marker back into a record. The button's id becomes R.id.ib_seal
	 * with the seal icon, so its next tap goes to record2Marker.
	 */
	private void marker2Record(final ImageView view) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					view.setId(R.id.ib_seal);
					view.setImageResource(R.drawable.menu_seal);
					long recordId = (Long) view.getTag();
					setMarkerAsRecord(recordId);
					mAdapter.notifyDataSetChanged();
					Toast.makeText(getApplicationContext(),
							"更新成功",
							Toast.LENGTH_SHORT).show();
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					dialog.dismiss();
				}
			}
		};
		new AlertDialog.Builder(this)
				.setMessage("确认要将里程碑转为记录吗？")
				.setPositiveButton("是", listener)
				.setNegativeButton("否", listener).create()
				.show();
	}

	/**
	 * Only the type column changes; the row keeps its id and everything else.
	 */
	private void setMarkerAsRecord(long recordId) {
		ContentResolver crl = getContentResolver();
		Uri uri = Database.Record.CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put("type", "record");
		String where = "_id=" + recordId;
		crl.update(uri, values, where, null);
	}

	/**
	 * Three cases: nothing playing starts this file; the same file stops it; a different file
	 * resets the old button, then switches playback. Each new playback gets a nextTime thread for
	 * its label.
	 */
	private void onPlaybackClick(View view) {
		String path = (String) view.getTag();
		if (path != null) {
			String playingFile = mPlayer.getPlayingFile();
			if (playingFile == null) {
				mPlayer.playBack(path);
				((ImageView) view).setImageResource(R.drawable.btn_record_stop);
				nextTime(path);
			} else {
				if (path.equals(playingFile)) {
					mPlayer.stop();
					((ImageView) view)
							.setImageResource(R.drawable.btn_record_play);
				} else {
					reserverLastAudioImg(playingFile);
					mPlayer.stop();
					mPlayer.playBack(path);
					((ImageView)view).setImageResource(R.drawable.btn_record_stop);
					nextTime(path);
				}
			}

		}

	}

	/**
	 * Called from the nextTime worker thread, so the icon change is posted. The view tagged with
	 * the path is found first, then its parent's play button.
	 */
	private void reserverLastAudioImg(String playingFile) {
		if (!TextUtils.isEmpty(playingFile)) {

			View view = mList.findViewWithTag(playingFile);
			if (view != null) {
				ViewParent topView = view.getParent();
				final ImageView img = (ImageView) ((View) topView)
						.findViewById(R.id.img_play_sound);
				img.post(new Runnable() {

					@Override
					public void run() {
						img.setImageResource(R.drawable.btn_record_play);

					}
				});
			}
		}

	}

	/**
	 * Worker thread that refreshes the duration label with the current playback time about once a
	 * second, for as long as the player reports this path. Afterwards it writes the full duration
	 * back and resets the play icon.
	 */
	private void nextTime(final String soundPath) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				long currentTime1 = System.currentTimeMillis();
				long currentTime2 = currentTime1;
				String curFile = mPlayer.getPlayingFile();
				String oritionFile = curFile;
				long duration = mPlayer.duration();
				while (curFile != null) {
					if (curFile.equals(soundPath)) {
						currentTime2 = System.currentTimeMillis();
						// getPlayingFile is re-read only on these one-second ticks, so the loop
						// ends within about a second of playback stopping or switching.
						if (currentTime2 - currentTime1 >= 1000) {
							currentTime1 = currentTime2;
							final String curTime = mPlayer.getCurTime();
							if (curTime != null) {
								final TextView timeView = (TextView) mList
										.findViewWithTag(soundPath);
								if (timeView != null) {
									timeView.post(new Runnable() {

										@Override
										public void run() {
											timeView.setText(curTime);
										}
									});
								}
							}
							curFile = mPlayer.getPlayingFile();
						}
					} else {
						break;
					}
				}
				TextView timeView = (TextView) mList
						.findViewWithTag(oritionFile);
				setDuration(duration, timeView);
				reserverLastAudioImg(oritionFile);
			}
		}).start();
	}

	/**
	 * A duration of -1 is ignored. Otherwise the label shows mm:ss in UTC, e.g. 75000 ms gives
	 * "01:15".
	 */
	private void setDuration(final long time, final TextView timeView) {
		if (time != -1 && timeView != null) {
			timeView.post(new Runnable() {

				@Override
				public void run() {
					timeView.setText(sf.format(new Date(time)));
				}
			});
		}
	}

	/**
	 * Registered the first time the user agrees to bind QQ, and unregistered in onDestroy.
	 */
	protected BroadcastReceiver mQQReceiverInternal;

	/**
	 * When QQ is not bound, asks whether to bind and registers the auth receiver once before
	 * binding; otherwise shares at once.
	 */
	private void shareToQQWeibo(final long recordID, final Object secordID) {
		if (!QQWrapper.getInstance(this).isBound()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						QQWrapper qq = QQWrapper.getInstance(RecordActivity.this);
						if (mQQReceiverInternal == null) {
							mQQReceiverInternal = qq.new QQBoundReceiver();
							registerReceiver(
									mQQReceiverInternal,
									new IntentFilter(
											"com.tencent.auth.BROWSER"));
						}
						qq.bindQQ(RecordActivity.this);
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						dialog.dismiss();
					}
				}
			};
			new AlertDialog.Builder(this)
					.setMessage(R.string.unbind_to_qq)
					.setPositiveButton("是", listener)
					.setNegativeButton("否", listener)
					.create().show();
		} else {
			sendToQWeibo(recordID, secordID);
		}
	}

	/**
	 * Same flow for Sina Weibo, without a receiver: unbound asks to bind, bound shares directly.
	 */
	private void shareToSinaWeibo(final long recordID, final Object secordID) {
		if (!WeiboWrapper.getInstance(this).isBound()) {
			DialogInterface.OnClickListener wbListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						WeiboWrapper.getInstance(getApplicationContext())
								.bindWeibo(RecordActivity.this);
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						dialog.dismiss();
					}
				}
			};
			new AlertDialog.Builder(this)
					.setMessage(R.string.unbind_to_weibo)
					.setPositiveButton("是", wbListener)
					.setNegativeButton("否", wbListener)
					.create().show();
		} else {
			sendToWeibo(recordID, secordID);
		}
	}

	/**
	 * Up to three image paths go to ImageUtils.newBitmap. Whether it returns a picture changes the
	 * text getRecordContent writes.
	 */
	private void sendToWeibo(long recordID, Object secordID) {
		List<String> list = getPic(recordID);
		String picPath = ImageUtils.newBitmap(this, list);
		String info = getRecordContent(recordID, secordID, picPath != null);
		new WeiboTask(this).execute(info, picPath);
	}

	/**
	 * Reads the record and, if given, its partner. One row gives a measure sentence or the
	 * record's own text; two rows give a combined height and weight sentence. Values are tenths,
	 * e.g. 1053 becomes 105.3.
	 */
	private String getRecordContent(long recordID, Object secordID,
			boolean exitImg) {
		String content = null;
		String[] projection = new String[] { "content", "value",
				"type" };
		String where = "_id=" + recordID;
		if (secordID != null) {
			where += " OR _id=" + secordID;
		}
		Cursor cursor = managedQuery(DBContentprovider.URI_RECORD, projection,
				where, null, null);
		if (cursor.getCount() < 2) {
			if (cursor.moveToNext()) {
				String type = cursor.getString(2);
				if (type.equals("height")
						|| type.equals("weight")) {
					int value = cursor.getInt(1);
					String fmt = getString(R.string.weibo_height_weight);
					String neckName = Config.getNeckName(this);
					String mNumberNames = type.equals("weight")? "体重" : "身高";
					String s = type.equals("weight")? "kg" : "cm";
					
					content = String.format(fmt, neckName, mNumberNames, (float) value / 10, s);
				} else {
					content = cursor.getString(0);
					// An empty record text uses the nickname template; when no picture came out
					// and a local sound exists, the sound template is used instead.
					if (TextUtils.isEmpty(content)) {
						String frmStr = getString(R.string.weibo_record);
						content = String.format(frmStr,
								Config.getNeckName(getApplicationContext()));
						if (!exitImg) {
							if (getAudio(recordID) != null) {
								frmStr = getString(R.string.weibo_record_sound);
								content = String.format(frmStr,
										Config.getNeckName(getApplicationContext()));
							}
						}
					} else {
						content += "。";
					}
				}
			}
		} else {// 身高和体重
			String fmt = getString(R.string.weibo_both_height_weight);
			String neckName = Config.getNeckName(this);
			int mHeightValue = 0;
			int mWeighValue = 0;
			while (cursor.moveToNext()) {
				String type = cursor.getString(2);
				int value = cursor.getInt(1);
				if (type.equals("height")) {
					mHeightValue = value;
				} else if (type.equals("weight")) {
					mWeighValue = value;
				}
				
			}
			content = String.format(fmt, neckName, "身高", (float) mHeightValue / 10, "cm", "体重", (float) mWeighValue / 10, "kg");


		}
		cursor.close();
		String soundURI = new PostSoundsUtils(this).getServerSoundURI(recordID);
		// A server sound URI, when there is one, is appended after the text.
		if(!TextUtils.isEmpty(soundURI)){
			content += " "+getString(R.string.weibo_record_sounds)+soundURI;
		}
		return content;
	}

	/**
	 * Returns up to three image paths for the record, ordered by _id.
	 */
	private List<String> getPic(long recordID) {
		List<String> list = new ArrayList<String>();
		Uri uri = Database.File.CONTENT_URI;
		String[] projection = new String[] { "file_path" };
		String where = "record_id=? AND type=?";
		String[] selectionArgs = new String[] { String.valueOf(recordID),
				"img", };
		// 查询出结果
		Cursor cursor = managedQuery(uri, projection, where, selectionArgs,
				" _id" + " LIMIT " + 3);
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			list.add(path);
		}
		cursor.close();
		return list;
	}

	/**
	 * Returns the record's first sound file path by _id, or null.
	 */
	private String getAudio(long recordID) {
		String path = null;
		Uri uri = Database.File.CONTENT_URI;
		String[] projection = new String[] { "file_path" };
		String where = "record_id=? AND type=?";
		String[] selectionArgs = new String[] { String.valueOf(recordID),
				"sound", };
		// 查询出结果
		Cursor cursor = managedQuery(uri, projection, where, selectionArgs,
				" _id" + " LIMIT " + 1);
		while (cursor.moveToNext()) {
			path = cursor.getString(0);
		}
		cursor.close();
		return path;
	}

	private void sendToQWeibo(long recordID, Object secordID) {
		List<String> list = getPic(recordID);
		String picPath = ImageUtils.newBitmap(this, list);
		String info = getRecordContent(recordID, secordID, picPath != null);
		QQWrapper.sendToQweibo(this, info, picPath);
	}

	// 将记录转为里程碑
	private void record2Marker(long recordID) {
		// Opens the editor in marker mode for this record; request code 0.
		Intent intent = new Intent(getApplication(), NewNoteActivity.class);
		intent.putExtra("type", NewNoteActivity.EDIT_MARKER);
		intent.putExtra("record_id", recordID);
		startActivityForResult(intent, 0);
	}

	// 更多->修改
	private void alertRecord(long recordID) {
		// getEditType gives EDIT_MARKER for marker rows and EDIT_RECORD for any other or missing
		// row. The extras are added only when that differs from NEW_RECORD; otherwise a bare
		// editor opens.
		Intent intent = new Intent(getApplication(), NewNoteActivity.class);
		int type = getEditType(recordID);
		if (type != NewNoteActivity.NEW_RECORD) {
			intent.putExtra("type", type);
			intent.putExtra("record_id", recordID);
		}
		startActivityForResult(intent, 0);
	}

	/**
	 * Returns null when no row has this _id.
	 */
	private String getRecordType(long recordID) {
		String type = null;
		String[] projection = new String[] { "type" };
		String selection = "_id=? ";
		String[] selectionArgs = new String[] { String.valueOf(recordID) };
		Cursor cursor = managedQuery(DBContentprovider.URI_RECORD, projection,
				selection, selectionArgs, null);
		if (cursor != null && cursor.moveToNext()) {
			type = cursor.getString(0);
		}
		cursor.close();
		return type;
	}

	private int getEditType(long recordID) {
		int type;
		String typeStr = getRecordType(recordID);
		if (typeStr != null && typeStr.equals("marker")) {
			type = NewNoteActivity.EDIT_MARKER;
		} else {
			type = NewNoteActivity.EDIT_RECORD;
		}
		return type;
	}

	/**
	 * Back must be pressed twice within 2000 ms to leave. The first press arms isExit and
	 * schedules its reset, and a second press before the reset calls exitApp. Other keys go to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean isKeyDown = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isExit == false) {
				isExit = true;
				Toast.makeText(RecordActivity.this, "再按一次退出登录", Toast.LENGTH_SHORT)
						.show();
				if (!hasTask) {
					// A TimerTask can be scheduled only once, so a new one is made each time.
					// hasTask marks one as pending until it has run.
					hasTask = true;
					tExit.schedule(new TimerTask() {
						@Override
						public void run() {
							isExit = false;
							hasTask = false;
						}
					}, 2000);
				}
			} else {
				ApplicationManager.get().exitApp(this);
			}
		} else {
			isKeyDown = super.onKeyDown(keyCode, msg);
		}
		return isKeyDown;
	}

	/**
	 * Lazily loads one drawable and hands the same instance to every measure row.
	 */
	private Drawable getMeasureDrawable() {
		if (dr == null) {
			dr = getResources().getDrawable(R.drawable.weight_height_img);
		}
		return dr;
	}

	// 印章选择
	class SealTask extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * Filled in doInBackground and read in onPostExecute.
		 */
		private Seal[] seals;

		/**
		 * Sets up the pager once, then reads the seal of each grouped non-marker row.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			initViewPager();
			seals = getSeals();
			return null;
		}

		/**
		 * A row with a null seal counts as the happy seal; the array is sized from the cursor
		 * count, one entry per row.
		 */
		private Seal[] getSeals() {
			String[] projection = new String[] { "distinct seal" };
			String where = "user_id=? AND type<>?  GROUP BY record_time ";
			String[] selectionArgs = new String[] {
					String.valueOf(Config.getUserId(RecordActivity.this)),
					"marker" };
			Cursor cursor = getContentResolver().query(
					DBContentprovider.URI_RECORD, projection, where,
					selectionArgs, null);
			Seal[] seals = new Seal[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				String sealStr = cursor.getString(0);
				if (sealStr == null) {
					seals[i] = Seal.happy;
				} else {
					seals[i] = Seal.valueOf(sealStr);
				}
				i++;
			}
			cursor.close();
			return seals;
		}

		/**
		 * Wired only once; later SealTask runs only swap the adapter. Selecting a page highlights
		 * the dot with the same index.
		 */
		private void initViewPager() {
			if (vPager == null) {
				vPager = (ViewPager) findViewById(R.id.vpager_seal);
				mGuideLy = (LinearLayout) findViewById(R.id.linear_guide);
				vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {

						for (int i = 0; i < mGuideLy.getChildCount(); i++) {
							if (i == position) {
								((ImageView) mGuideLy.getChildAt(position))
										.setImageResource(R.drawable.note_h);
							} else {
								((ImageView) mGuideLy.getChildAt(i))
										.setImageResource(R.drawable.note_n);
							}
						}
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
			}
		}

		/**
		 * Needs initViewPager to have set vPager; page dots are rebuilt for the new seal count.
		 */
		@Override
		protected void onPostExecute(Integer result) {

			vPager.setAdapter(new SmileyPagerAdapter(RecordActivity.this, seals));
			initSealBottomView(seals.length);

		}

	}

	final class SmileyPagerAdapter extends SmileyPagerBaseAdapter {
		public SmileyPagerAdapter(Context context, Seal[] seals) {
			super(context, seals);
		}

		/**
		 * The seal lives in the tapped cell's image tag. The happy seal also matches rows with no
		 * seal and leaves out markers. The list reloads with REASON_SEAL, which closes the seal
		 * panel once the rows arrive.
		 */
		@Override
		protected void onGridItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			View sealImg = view.findViewById(R.id.img_seal);
			Seal seal = (Seal) sealImg.getTag();
			if (seal != null) {
				String sealName = seal.name();
				String where = "user_id=? AND seal=?  GROUP BY record_time ";
				if (Seal.happy.name().equals(sealName)) {
					where = "user_id=?  AND type<>'marker'  AND ( seal=? OR seal IS NULL)  GROUP BY record_time ";
				}
				String[] selectionArgs = new String[] {
						where,
						String.valueOf(Config.getUserId(RecordActivity.this)),
						sealName };
				curargms = selectionArgs;
				new CursorTask(CursorTask.REASON_SEAL).execute(selectionArgs);
				cancleChecked();
				hideImgBlock();
				startTimer();
			}
		}
	}

	/**
	 * Five equal tab slots; the highlight slides to slot index times the slot width, e.g. a 720 px
	 * group gives slot 144, so audio (index 2) moves to 288.
	 */
	private class FilterListener implements RadioGroup.OnCheckedChangeListener {

		/**
		 * Data tabs show the waiting dialog, which CursorTask dismisses, and restart the
		 * auto-hide. The seal and search tabs stop the timer so the bar stays while the user
		 * picks. The -1 from clearCheck matches no branch.
		 */
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int itemWidth = group.getWidth() / 5;
			// 过滤块
			View imgBlock = findViewById(R.id.img_filter_item_bg);
			if (checkedId == R.id.rb_all) {
				hideSealView();
				moveFrontBg(imgBlock, startLeft, 0, 0, 0);
				startLeft = 0;
				showDialog(DIALOG_WAITING);
				initCursor(CursorTask.REASON_ALL);
				startTimer();
			} else if (checkedId == R.id.rb_pic) {
				hideSealView();
				int toX = itemWidth;
				moveFrontBg(imgBlock, startLeft, toX, 0, 0);
				startLeft = toX;
				showDialog(DIALOG_WAITING);
				filterWithFile("img");
				startTimer();
			} else if (checkedId == R.id.rb_audio) {
				hideSealView();
				int toX = itemWidth * 2;
				moveFrontBg(imgBlock, startLeft, toX, 0, 0);
				startLeft = toX;
				showDialog(DIALOG_WAITING);
				filterWithFile("sound");
				startTimer();
			} else if (checkedId == R.id.rb_seal) {
				int toX = itemWidth * 3;
				moveFrontBg(imgBlock, startLeft, toX, 0, 0);
				startLeft = toX;
				showSealView();
				new SealTask().execute();
				cancelTimer();
			} else if (checkedId == R.id.rb_search) {
				hideSealView();
				int toX = itemWidth * 4;
				moveFrontBg(imgBlock, startLeft, toX, 0, 0);
				startLeft = toX;
				showSearchView();
				cancelTimer();
			}
		}
	}

	/**
	 * 隐藏过滤栏定时器
	 */
	private void cancelTimer() {
		// Both are cleared, because a cancelled Timer cannot schedule again; startTimer therefore
		// always makes a fresh pair.
		if (tHide != null) {
			tHide.cancel();
			tHide = null;
		}
		if (taskHide != null) {
			taskHide.cancel();
			taskHide = null;
		}
	}

	private void startTimer() {
		// Cancels first, so each call restarts the 5 s countdown rather than stacking hide tasks.
		cancelTimer();
		taskHide = getHideTask();
		tHide = new Timer();
		tHide.schedule(taskHide, 5000);
	}

	/**
	 * Runs on the Timer's own thread; hideFilterView posts the view change to the UI thread.
	 */
	private TimerTask getHideTask() {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				hideFilterView();
				cancelTimer();
			}
		};
		return task;
	}

	/**
	 * The search action, or IME_NULL from an Enter key, searches the user's record text with LIKE
	 * '%text%', so '%' or '_' typed by the user act as wildcards. No type filter or GROUP BY
	 * applies. Returning false lets the default handling go on.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH
				|| actionId == EditorInfo.IME_NULL) {
			if (!TextUtils.isEmpty(v.getText())) {
				hideInputKeyBoard(v);
				String where = "user_id=? AND content like ?";
				String[] selectionArgs = new String[] { where,
						String.valueOf(Config.getUserId(RecordActivity.this)),
						"%" + v.getText() + "%" };
				curargms = selectionArgs;
				new CursorTask(CursorTask.REASON_SEARCH)
						.execute(selectionArgs);
			} else {
				Toast.makeText(getApplicationContext(), "搜索内容不能为空",
						Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}

}
