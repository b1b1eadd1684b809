/*
 * Shows a user's milestone markers as a two-column timeline, loading them page by page from the
 * record content provider. InitTask reads up to MAX_ITEM marker rows in the background, starting
 * at the field position, and looks up each row's image and sound files. It hands each row to the
 * UI thread, which builds either a placeholder InitView for an empty preset milestone or a
 * CombinationView, choosing the column by the row's parity. The stored position moves forward
 * after each page, so each pull-to-refresh loads the next page, while a broadcast or the title
 * button rebuilds everything from position 0. Card ages and the 100-day, birthday and lunar new
 * year toasts are all computed from the first child birthday stored for the user.
 */
package cn.talsarel.neorecord;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.bitmap.util.AsyncTask;
import cn.talsarel.neorecord.bitmap.util.ImageCache;
import cn.talsarel.neorecord.bitmap.util.ImageFetcher;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.milestone.CombinationView;
import cn.talsarel.neorecord.milestone.ElasticScrollView;
import cn.talsarel.neorecord.milestone.InitView;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Lunar;
import cn.talsarel.yiqian.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MileStoneActivity extends FBaseActivity {
	/**
	 * Its tag holds "0" while the button adds a new marker and "1" otherwise; init sets it back to
	 * "0" each time the layout is rebuilt.
	 */
	public ImageButton btn_right;
	ElasticScrollView elasticScrollView;
	private BroadcastReceiver receiver;
	private ViewGroup mTitleBar;
	private TextView text;
	private ImageButton left_btn;
	/**
	 * Offset of the next unread marker row. InitTask stores the count of rows loaded so far here,
	 * and executeTask resets it to 0.
	 */
	private int position;
	
	
    private static final String IMAGE_CACHE_DIR = "thumbs";
    /**
     * Page size: how many marker rows each InitTask reads.
     */
    public static final int MAX_ITEM = 11 ; 

	
	
	/**
	 * Request code used when the add button starts NewNoteActivity.
	 */
	public static final int NEWNOTE = 1;
	public static final int EDITNOTE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mile_stone);
		
		  DisplayMetrics metrics = Config.getDisplayMetrics(this);
	        // Thumbnails are square, a third of the screen width.
	        int mImageThumbSize = metrics.widthPixels/3;



	        ImageCache.ImageCacheParams cacheParams =
	                new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
	        // Memory cache size is given as a fraction, here a quarter.
	        cacheParams.setMemCacheSizePercent(0.25f);

	        mImageFetcher = new ImageFetcher(this, mImageThumbSize,mImageThumbSize);
	        mImageFetcher.setLoadingImage(R.drawable.ic_pic_d);
	        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	        
		init();
		// Any matching broadcast rebuilds the whole list from the first page.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		};

	}

	@Override
	protected void onStart() {
		super.onStart();
		registerReceiver(receiver, new IntentFilter(
				"cn.talsarel.neorecord.UpdateMarker.Receiver"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		 // The fetcher is created in onCreate, so it is set by the time onDestroy runs.
		 mImageFetcher.closeCache();
		
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the early-exit flag set in onPause so images load again.
        mImageFetcher.setExitTasksEarly(false);
    }
	
	public void refresh() {
		// Re-inflating the layout drops every card added so far. init then reloads from position
		// 0.
		setContentView(R.layout.mile_stone);
		init();
	}
    @Override
    protected void onPause() {
        super.onPause();
        // Clears any pause so waiting image tasks can end, lets pending work exit early, and
        // writes the cache out before the activity goes to the background.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        
    }
	/**
	 * Returns the birthday in epoch milliseconds from the first children row for the current user,
	 * or 0 when there is none. getTime and the toast checks call it on each use, so each call runs
	 * a new query.
	 */
	private long getBirthDay() {
		long birthDay = 0;
		String[] projection = new String[] { "_id", "birthday" };
		long userID = Config.getUserId(getApplicationContext());
		String selection = " user_id=" + userID;
		Cursor c = managedQuery(DBContentprovider.URI_CHILDREN, projection,
				selection, null, null);
		if (c.moveToNext()) {
			Date date = new Date(c.getLong(c
					.getColumnIndex("birthday")));
			birthDay = date.getTime();
		}
		return birthDay;
	}

	/**
	 * Binds the title bar views, puts the right button in add mode and starts loading the first
	 * page. It runs again on every refresh because refresh replaces the layout.
	 */
	private void init() {
		mTitleBar = (ViewGroup) findViewById(R.id.title_bar);
		text = (TextView) findViewById(R.id.title);
		text.setText("足迹");
		left_btn = (ImageButton) findViewById(R.id.btn_left);
		left_btn.setVisibility(View.GONE);
		btn_right = (ImageButton) findViewById(R.id.btn_right);
		btn_right.setTag(String.valueOf(0));
		btn_right.setImageResource(R.drawable.topbar_btn_icon_add);
		btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tag "1": switch back to add mode and rebuild the list.
				if (String.valueOf(1).equals(btn_right.getTag())) {
					btn_right.setImageResource(R.drawable.topbar_btn_icon_add);
					btn_right.setTag(String.valueOf(0));
					refresh();
				} else {
					// Tag "0": open the editor for a new marker; the result arrives under request
					// code NEWNOTE.
					if (String.valueOf(0).equals(btn_right.getTag())) {
						Intent intent = new Intent(MileStoneActivity.this,
								NewNoteActivity.class);
						intent.putExtra("type", NewNoteActivity.NEW_MARKER);
						startActivityForResult(intent, NEWNOTE);
					}
					
				}
			}
		});
		elasticScrollView = (ElasticScrollView) findViewById(R.id.scrollview1);

		executeTask();
		// Each pull continues from the stored position, so it appends the next page instead of
		// reloading the first.
		elasticScrollView.setonRefreshListener(new ElasticScrollView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				InitTask initTask = new InitTask();
				initTask.execute((Integer) position);
			}
		});
	}

	/**
	 * Starts the first page load, then runs the date checks that may show a toast.
	 */
	public void executeTask() {
		position = 0;
		InitTask initTask = new InitTask();
		initTask.execute((Integer) position);
		setAlert();
	}

	/**
	 * Static, so all instances share them. isExit records a first back press, and hasTask records
	 * that a reset timer is pending.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;

	class ImageLoadTask extends AsyncTask<Long, Integer, Long> {

		@Override
		protected Long doInBackground(Long... urls) {
			return null;
		}

	
	}

	/**
	 * Timer that resets the back-press flags two seconds after the first press.
	 */
	Timer tExit = new Timer();

	/**
	 * Each flag in the milsStone preferences starts at 0. A check that shows its toast writes 1,
	 * so later calls skip that check.
	 */
	private void setAlert() {
		SharedPreferences sharedata = getSharedPreferences("milsStone", 0);
		int hunderDay = sharedata.getInt("hunderDay", 0);
		int birthDay = sharedata.getInt("birthDay", 0);
		int newYear = sharedata.getInt("newYear", 0);

		if (hunderDay == 0) {
			showHDayToast();
		}
		if (birthDay == 0) {
			showBDayToast();
		}

		if (newYear == 0) {
			showNewYearToast();
		}

	}

	private ImageFetcher mImageFetcher;

	/**
	 * Builds the placeholder card for a preset milestone with no content. It takes the label from
	 * milestone_list and the background from getInitBgList, both at index, so index must fit both
	 * lists; the background list has six entries, 0 to 5.
	 */
	private InitView setInitView(int index, int position, int recordId) {
		String[] s = getResources().getStringArray(R.array.milestone_list);
		ArrayList<String> init_list = new ArrayList<String>(Arrays.asList(s));

		ArrayList<Integer> bg_list = getInitBgList();

		InitView initView = new InitView(MileStoneActivity.this);
		initView.setID(recordId);
		initView.setFirstText(init_list.get(index));
		initView.setFirstAddBg(bg_list.get(index));

		// Odd rows go to the left column and even rows to the right; setVisibleView gets 0 for
		// left and 1 for right.
		if (position % 2 == 1) {
			initView.setVisibleView(0);
			elasticScrollView.addLeftChild(initView, 0);
		} else if (position % 2 == 0) {
			initView.setVisibleView(1);
			elasticScrollView.addRightChild(initView, 0);
		}

		// Preset milestones get a record time near Long.MAX_VALUE so they sort first
		ContentValues values = new ContentValues();
		// Example: index 0 gets Long.MAX_VALUE - 5 and index 5 gets Long.MAX_VALUE. Under
		// getCursor's descending record_time order, higher indices come first. An index above 5
		// would overflow and wrap negative.
		values.put("record_time", Long.MAX_VALUE
				- (5 - index));
		String where = "_id=?";
		String[] selectionArgs = { String.valueOf(recordId) };
		getContentResolver().update(DBContentprovider.URI_RECORD, values,
				where, selectionArgs);

		return initView;
	}

	/**
	 * Placeholder backgrounds, read with the same index as the milestone_list labels.
	 */
	public static ArrayList<Integer> getInitBgList() {
		Integer[] list = { R.drawable.ftime, R.drawable.fbirthday,
				R.drawable.fcrawl, R.drawable.fsay, R.drawable.fgo,
				R.drawable.img_button };
		ArrayList<Integer> lists = new ArrayList<Integer>(Arrays.asList(list));
		return lists;
	}

	/**
	 * Formats a record's age from the birthday. Under 100 days it is a day count, under a year it
	 * is months and days, and otherwise it is years, months and days, with the parts taken from
	 * getDayExpression. Example: 40 whole days gives 出生40天.
	 */
	private String getTime(Long mtime) {

		Date date = new Date(mtime);
		// Whole days by integer division, which truncates toward zero, so times less than a full
		// day apart count as 0 days.
		long diffentDay = (date.getTime() - getBirthDay()) / (1000 * 60 * 60)
				/ 24;
		long mouths = getDayExpression(date)[1];
		long years = getDayExpression(date)[0];
		String times = "";
		if (diffentDay < 100) {
			times = "" + "出生" + diffentDay + "天";

		} else {
			if (diffentDay >= 100 && years < 1) {
				times = "" + mouths + "个月" + getDayExpression(date)[2] + "天";
			} else {
				times = "" + years + "岁" + mouths + "个月"
						+ getDayExpression(date)[2] + "天";
			}
		}
		// With no stored birthday the text is just "0", replacing whatever was built above.
		if (getBirthDay() == 0) {
			times = "0";
		}
		return times;
	}

	/**
	 * Returns {years, months, days} between the birthday and date at day precision. Both are
	 * rebuilt as GregorianCalendar dates, which drops the time of day.
	 */
	private int[] getDayExpression(Date date) {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getBirthDay());
		int years = calendar.get(Calendar.YEAR);
		int months = calendar.get(Calendar.MONTH);
		int dayss = calendar.get(Calendar.DAY_OF_MONTH);
		Calendar birthday = new GregorianCalendar(years, months, dayss);

		Calendar now = Calendar.getInstance();
		now.setTime(date);
		int nyears = now.get(Calendar.YEAR);
		int nmonths = now.get(Calendar.MONTH);
		int ndayss = now.get(Calendar.DAY_OF_MONTH);
		Calendar recordDay = new GregorianCalendar(nyears, nmonths, ndayss);

		int day = recordDay.get(Calendar.DAY_OF_MONTH)
				- birthday.get(Calendar.DAY_OF_MONTH);
		int month = recordDay.get(Calendar.MONTH)
				- birthday.get(Calendar.MONTH);
		int year = recordDay.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
		// A negative day borrows one month and adds the length of the month before the record's
		// month. Example: born on day 31 of month 0 and recorded on day 15 of month 2 of the same
		// year gives day -16 and month 1. Adding month 1's 28 days gives day 12.
		if (day < 0) {
			month -= 1;
			now.add(Calendar.MONTH, -1);
			day = day + now.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		// A negative month borrows one year. Example: born on day 10 of month 10 and recorded the
		// next year on day 5 of month 1. Day -5 becomes 26 after adding month 0's 31 days, month 1
		// - 10 - 1 = -10 becomes 2, and year 1 becomes 0.
		if (month < 0) {
			month = (month + 12) % 12;
			year--;
		}
		int[] times = { year, month, day };

		return times;
	}

	/**
	 * Fires only on the day the whole-day count since birth is exactly 100, and only then sets its
	 * flag.
	 */
	private void showHDayToast() {
		SharedPreferences sharedata = getSharedPreferences("milsStone", 0);
		SharedPreferences.Editor editor = sharedata.edit();
		if ((System.currentTimeMillis() - getBirthDay()) / (1000 * 60 * 60)
				/ 24 == 100) {
			Toast.makeText(MileStoneActivity.this,
					"宝宝出生100天啦！为宝宝新建里程碑吧！", Toast.LENGTH_LONG).show();
			editor.putInt("hunderDay", 1);
			editor.commit();
		}
	}

	private void showBDayToast() {
		SharedPreferences sharedata = getSharedPreferences("milsStone", 0);
		SharedPreferences.Editor editor = sharedata.edit();
		// Compares month and day only, so it matches on every anniversary until its flag is set.
		Calendar c = Calendar.getInstance();
		int cMonth = c.get(Calendar.MONTH);
		int cDay = c.get(Calendar.DAY_OF_MONTH);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getBirthDay());
		int years = calendar.get(Calendar.YEAR);
		int months = calendar.get(Calendar.MONTH);
		int dayss = calendar.get(Calendar.DAY_OF_MONTH);
		Calendar birthday = new GregorianCalendar(years, months, dayss);
		int bMonth = birthday.get(Calendar.MONTH);
		int bDay = birthday.get(Calendar.DAY_OF_MONTH);
		if (cMonth == bMonth && cDay == bDay) {
			Toast.makeText(MileStoneActivity.this, "宝宝生日快乐！给宝宝新建里程碑吧！",
					Toast.LENGTH_LONG).show();
			editor.putInt("birthDay", 1);
			editor.commit();
		}
	}

	private void showNewYearToast() {

		SharedPreferences sharedata = getSharedPreferences("milsStone", 0);
		SharedPreferences.Editor editor = sharedata.edit();
		Calendar currentDay = Calendar.getInstance();
		// Relies on the Lunar text ending in a two-character month followed by a two-character
		// day. The check matches the first day of the first lunar month.
		Lunar lunar = new Lunar(currentDay);
		String currentDate = lunar.toString();
		// For text ending in 1月初一, startIndex is length - 2, so showMonth is 1月 and showDay is 初一.
		int startIndex = currentDate.length() - 2;
		String showMonth = currentDate.substring((startIndex - 2), startIndex);
		String showDay = currentDate.substring(startIndex);
		if (showMonth.equals("1月") && showDay.equals("初一")) {
			Toast.makeText(
					MileStoneActivity.this,
					lunar.animalsYear() + "年快乐！给宝宝新建一个里程碑吧！",
					Toast.LENGTH_LONG).show();
			editor.putInt("newYear", 1);
			editor.commit();
		}

	}

	/**
	 * Reads one page of the user's marker rows, newest record_time first. The LIMIT clause rides
	 * on the sort-order argument: position 11 and num 11 give LIMIT 11,11, which is rows 12 to 22.
	 * The caller closes the cursor.
	 */
	private Cursor getCursor(int position, int num) {
		String[] projection = new String[] { "_id",
				"content", "record_time",
				"server_side_id",
				"mark_title" };
		long userID = Config.getUserId(getApplicationContext());
		String selection = "type = ? AND user_id=?";
		String[] selectionArgs = new String[] { "marker",
				String.valueOf(userID) };

		String sql = "record_time desc LIMIT "
				+ String.valueOf(position) + "," + String.valueOf(num);

		Cursor cursor = getContentResolver().query(DBContentprovider.URI_RECORD,
				projection, selection, selectionArgs, sql);

		return cursor;
	}

	/**
	 * Lists the user's records whose init_marker is "init" as maps with keys title and id, newest
	 * first. The cursor is closed before returning.
	 */
	public List<HashMap<String, String>> getList_InitView() {
		List<HashMap<String, String>> init_titles = new ArrayList<HashMap<String, String>>();

		String[] projection = new String[] { "_id",
				"mark_title" };

		String selection = "init_marker = ? AND user_id=?";
		long userID = Config.getUserId(getApplicationContext());
		String[] selectionArgs = new String[] {
				"init",String.valueOf(userID) };

		String sql = "record_time desc  ";

		Cursor cursor = getContentResolver().query(DBContentprovider.URI_RECORD,
				projection, selection, selectionArgs, sql);

		int titleIndex = cursor
				.getColumnIndex("mark_title");
		int idIndex = cursor.getColumnIndex("_id");
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			String title = cursor.getString(titleIndex);
			int id = cursor.getInt(idIndex);
			map.put("title", title);
			map.put("id", String.valueOf(id));
			init_titles.add(map);
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return init_titles;
	}

	/**
	 * Builds a card for a marker with content. The age text comes from getTime. The first image
	 * loads into both the left and right image views, or the preset picture at index is used when
	 * there is no image. A sound mark is added when a sound path exists.
	 */
	private void setCombinationView(int index, long time, String title,
			int position, int recordId, String img_path, int img_num,
			String sound_path) {
		ArrayList<Integer> list_initP = getInitPicture();
		CombinationView view = new CombinationView(MileStoneActivity.this);
		view.setTimes(getTime(time));
		view.setTitles(title);
		view.setID(recordId);
		if (!TextUtils.isEmpty(img_path)) {
			ImageView imageViewLetf = view.getLeftRecordView().getImgView();
			ImageView imageViewRight = view.getRightRecordView().getImgView();	
			mImageFetcher.loadImage(img_path, imageViewLetf);
			mImageFetcher.loadImage(img_path, imageViewRight);

		} else {
			view.setBackground(list_initP.get(index));
		}

		if (!TextUtils.isEmpty(sound_path)) {
			view.setSound();
		}
		// Same column rule as setInitView. More than one image adds the stacked background on the
		// side in use.
		view.setVisibleView(position % 2);
		if (position % 2 == 1) {
			elasticScrollView.addLeftChild(view, 0);
			if (img_num > 1) {
				view.setLeftbgs();
			}

		} else if (position % 2 == 0) {
			elasticScrollView.addRightChild(view, 0);
			if (img_num > 1) {
				view.setRightbgs();
			}
		}
	}

	/**
	 * Default card pictures for markers without an image, read with the same index as
	 * milestone_list. Non-preset titles pass init_list.size() - 1.
	 */
	public static ArrayList<Integer> getInitPicture() {
		Integer[] list = { R.drawable.f_p_time, R.drawable.f_p_birthday,
				R.drawable.f_p_crawl, R.drawable.f_p_say, R.drawable.f_p_go,
				R.drawable.preset };
		ArrayList<Integer> lists = new ArrayList<Integer>(Arrays.asList(list));
		return lists;

	}

	/**
	 * Sound file paths for a record, in _id order. A row adds its file_path when only that is set,
	 * or its server_uri when only that is set; a row with both or neither is skipped.
	 */
	private ArrayList<String> querySoundPaths(int recordId) {
		String[] projection = new String[] { "file_path", "server_uri" };
		Cursor cursor = managedQuery(
				DBContentprovider.URI_FILE,
				projection,
				"record_id=? AND type=?",
				new String[] { String.valueOf(recordId), "sound" },
				"_id");
		ArrayList<String> list = new ArrayList<String>();
		while (cursor != null && cursor.moveToNext()) {
			String path = cursor.getString(0);
			String serPath = cursor.getString(1);
			if(!TextUtils.isEmpty(path) && TextUtils.isEmpty(serPath)){
				list.add(list.size(), path);
			}else if(TextUtils.isEmpty(path) && !TextUtils.isEmpty(serPath)){
				list.add(list.size(), serPath);
			}
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}


	/**
	 * Same rule as querySoundPaths, for image files.
	 */
	private ArrayList<String> queryPicPaths(int recordId) {
		String[] projection = new String[] { "file_path", "server_uri" };
		Cursor cursor = managedQuery(
				DBContentprovider.URI_FILE,
				projection,
				"record_id=? AND type=?",
				new String[] { String.valueOf(recordId), "img" },
				"_id");
		ArrayList<String> list = new ArrayList<String>();
		while (cursor != null && cursor.moveToNext()) {
			String path = cursor.getString(0);
			String serPath = cursor.getString(1);
			if(!TextUtils.isEmpty(path) && TextUtils.isEmpty(serPath)){
				list.add(list.size(), path);
			}else if(TextUtils.isEmpty(path) && !TextUtils.isEmpty(serPath)){
				list.add(list.size(), serPath);
			}
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}
	

	  /**
	   * Loads one page off the UI thread. doInBackground queries rows and file paths,
	   * onProgressUpdate builds one card per row on the UI thread, and onPostExecute stores the
	   * next offset.
	   */
	  class  InitTask extends android.os.AsyncTask<Integer, HashMap<String,String>,Integer>
	{
		public InitTask()
		{

		}
		@Override
		protected Integer doInBackground(Integer... params)
		{
			int position = params[0]; 
			// This local position hides the field and counts rows as they are published.
			Cursor cursor = getCursor(position,MAX_ITEM);
			// Offset of this page's last row, e.g. 0 + 11 - 1 = 10.
			int endPosition = position + cursor.getCount() - 1;
			int idIdx = cursor.getColumnIndex("_id") ;
			int timeIdx = cursor.getColumnIndex("record_time") ;
			while (cursor.moveToNext())
			{
				HashMap<String,String> map = new HashMap<String,String>();
				int recordId = cursor.getInt(idIdx) ;
				map.put("recordID", String.valueOf(recordId)); 
				map.put("time",String.valueOf( cursor.getLong(timeIdx)));
				String content = cursor.getString(cursor
						.getColumnIndex("content"));
				map.put("content", content); 
				ArrayList<String> list_img = queryPicPaths(recordId) ; 
				ArrayList<String> list_sound = querySoundPaths(recordId);
				// A missing image is stored as a null path with count 0. A missing sound leaves
				// sound_path absent, so get returns null in both cases.
				if(list_img!=null && list_img.size()>0){
					map.put("img_path", list_img.get(0));
					map.put("img_num", String.valueOf(list_img.size()));
				}else{
					map.put("img_path", null);
					map.put("img_num", String.valueOf(0));
				}
				if(list_sound!=null && list_sound.size()>0){
					map.put("sound_path", list_sound.get(0));
				}
				String title = cursor.getString(cursor
						.getColumnIndex("mark_title"));
				map.put("title", title);
				map.put("position", String.valueOf(position));
				map.put("endPosition", String.valueOf(endPosition));
				publishProgress(map);
				position++;
			}
			if(!cursor.isClosed() && cursor!=null)
			{
				cursor.close();
			}
            
			// Offset after the last row read: 0 plus 11 rows gives 11, which the next pull uses as
			// its start.
			return position;
		}
		
		@Override
		protected void onProgressUpdate(HashMap<String, String>... values)
		{
			HashMap<String,String> result = values[0] ;
			 String[] s = getResources().getStringArray(R.array.milestone_list);
		        ArrayList<String> init_list = new ArrayList<String>(
		                Arrays.asList(s));
		       String title = result.get("title");
		       String img_path = result.get("img_path");
		       int position = Integer.valueOf(result.get("position"));
		       int img_num = Integer.valueOf(result.get("img_num"));
		       String sound_path = result.get("sound_path");
		       long time = Long.valueOf(result.get("time"));
		       int markID = Integer.valueOf(result.get("recordID"));
		       
		       // A preset title with no text, image or sound gets a placeholder card. A filled-in
		       // preset or a custom title gets a full card, and custom titles use the last default
		       // picture.
		       if (IsInitTitle(init_list, title)) {
		            if (TextUtils.isEmpty(result.get("content"))
		                    && TextUtils.isEmpty(img_path)
		                    && TextUtils.isEmpty(sound_path)) {
		                setInitView(init_list.indexOf(title), position, markID);
		            }else {
		                setCombinationView(init_list.indexOf(title), time,
		                        title, position, markID, img_path, img_num, sound_path);
		            }
		     
		        }else{
		        	
		        	setCombinationView(init_list.size() - 1, time,
		        			title, position, markID, img_path,img_num,sound_path);
		        }
		}
		/**
		 * Exact, case-sensitive match against the milestone labels; a null title matches none.
		 */
		private boolean IsInitTitle(ArrayList<String> init_list,
				String title) {
			boolean flag = false;
			for (String string : init_list) {
				if(string.equals(title)){
					flag = true;
				}
			}
			return flag;
		}

	
		@Override
		protected void onPostExecute(Integer result)
		{
			// Stores the next page offset, then ends the refresh animation.
			if(result!=-1)
			{
				position = result ;
			}
			elasticScrollView.onRefreshComplete();
		}

	}


	/**
	 * Adds a plain text view to the left column and ends the refresh.
	 */
	protected void OnReceiveData(String str)
	{
		TextView textView = new TextView(MileStoneActivity.this) ; 
		textView.setText(str);
		elasticScrollView.addLeftChild(textView, 0);
		elasticScrollView.onRefreshComplete();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		switch (keyCode) {
		// The first back press shows a press-again toast and arms a 2000 ms timer that clears the
		// flags. A second press before then exits through ApplicationManager.
		case KeyEvent.KEYCODE_BACK: {
			if (isExit == false) {
				isExit = true;
				Toast.makeText(MileStoneActivity.this, "再按一次退出登录",
						Toast.LENGTH_SHORT).show();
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
				ApplicationManager.get().exitApp(MileStoneActivity.this);
			}

			// The back key is always consumed here; other keys go to the default handling.
			flag = true;
		}
			break;

		default:
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

}
