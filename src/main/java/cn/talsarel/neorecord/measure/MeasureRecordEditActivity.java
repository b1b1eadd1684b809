/*
 * Shows and edits one height or weight record for the current child and saves it to the local
 * record table and, when a user URL can be built, to the server. initData reads the intent, loads
 * an existing row or prepares a new one. On a new record the radio group switches between height
 * and weight, keeping each type's last ruler reading, so saving can store both types at once. The
 * horizontal ruler's scroll offset is the value: getValue and valueToScroll convert between the
 * two, and RulerMonitorTask polls the ruler to refresh the text. Saving runs in SaveTask, then
 * shares the reading to Weibo or QQ Weibo if their boxes are checked.
 */
package cn.talsarel.neorecord.measure;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.BaseActivity;
import cn.talsarel.neorecord.db.Database;
import cn.talsarel.neorecord.net.QQWrapper;
import cn.talsarel.neorecord.net.RestMethod;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.neorecord.net.WeiboTask;
import cn.talsarel.neorecord.net.WeiboWrapper;
import cn.talsarel.neorecord.notif.NotifManager;
import cn.talsarel.neorecord.notif.SystemNotif;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

/**
 * 查看、编辑一条历史记录
 */
public class MeasureRecordEditActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener {

	/**
	 * Id passed to showDialog for the date picker; onCreateDialog and onPrepareDialog switch on
	 * it.
	 */
	private static final int DIALOG_PICK_DATE = 0;

	private ImageButton mBtnLeft;
	private ImageButton mBtnRight;
	private TextView mTxtTitle;
	private ProgressBar mProgBar;
	private TextView mTxtValue;
	private TextView mTxtUnit;
	private HorizontalScrollView mRuler;
	private ImageView mImgRuler;
	private TextView mTxtDate;
	private CheckBox mCbxWeibo;
	private CheckBox mCbxQWeibo;
	private Button mBtnDelete;
	private RadioGroup mRGroup;

	private int mDataType = MeasureActivity.DATA_TYPE_HEIGHT; // 数据类型 0: 身高, 1: 体重
	private boolean mIsHeight = true;

	private Date mDate;

	/**
	 * Both arrays are indexed by mDataType, so index 0 is the height entry and 1 the weight entry.
	 */
	private String[] mNumberNames;
	private String[] mNumberUnits;

	/**
	 * Loop condition for RulerMonitorTask: set in onResume and cleared in onPause, so polling only
	 * runs while the activity is in the foreground.
	 */
	private boolean mMonitorScroll = false;

	private static final long NO_ID = -1;
	private long mLocalId = NO_ID; // 本地数据库Id

	/**
	 * -1 means the record has no server copy yet; syncToServer then inserts instead of updating,
	 * and delete skips the server call.
	 */
	private long mServerSideId = -1; // 服务器端Id

	private long mChildId = -1;

	/**
	 * Ruler pixels per value step; initData multiplies it by screen density, so at density 2 one
	 * step is about 6.67 pixels.
	 */
	private float mFactor = 3.333333f;

	/**
	 * Stays null when getUserUri finds no logged-in user, in which case SaveTask skips the upload
	 * and delete cannot reach the server.
	 */
	private String mUrl = null;
	
	/**
	 * Created and registered at most once, when the user agrees to bind QQ; onDestroy unregisters
	 * it if set.
	 */
	protected BroadcastReceiver mQQReceiverInternal;
	
	/**
	 * Last height and weight readings kept when switching tabs on a new record; 0 means none, and
	 * a non-zero value makes save and share include that type too.
	 */
	private int mHeightValue;
	private int mWeightValue;
    /**
     * Current x offset of the slide block, used as the start of its next animation so it moves
     * from where it was left.
     */
    private int startLeft;
    /**
     * Local row ids written by the current save: slot 0 for the height row, slot 1 for the weight
     * row, used by syncToServer to attach server ids.
     */
    private Long[] HWId = new Long[2];

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.measure_record_edit);

		// initView must come first because initData uses the views; initRuler follows because it
		// needs the mDataType read from the intent.
		initView();
		initData();
		initRuler();
	}

	protected void onResume() {
		mMonitorScroll = true;
		// Polls the ruler every 50 ms while mMonitorScroll is true. onPause clears the flag, which
		// ends the loop on its next pass. It runs on the pool so the save task does not queue
		// behind it on the serial executor.
		new RulerMonitorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Returning from a QQ bind attempt that did not finish leaves the box checked, so it is
		// cleared while QQ is unbound.
		if (!QQWrapper.getInstance(this).isBound()) {
			if (mCbxQWeibo.isChecked()) {
				mCbxQWeibo.setChecked(false);
			}
		}
		super.onResume();
	}

	protected void onPause() {
		mMonitorScroll = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mQQReceiverInternal != null) {
			unregisterReceiver(mQQReceiverInternal);
		}

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_PICK_DATE:
			// Date.getYear counts from 1900 and getMonth is zero-based, which matches
			// DatePickerDialog's zero-based month.
			dialog = new DatePickerDialog(this, this, mDate.getYear() + 1900,
					mDate.getMonth(), mDate.getDate());
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// showDialog caches the dialog after the first creation, so its date is reset here to the
		// current mDate on every later showing.
		case DIALOG_PICK_DATE:
			((DatePickerDialog) dialog).updateDate(mDate.getYear() + 1900,
					mDate.getMonth(), mDate.getDate());
			break;

		default:
			break;
		}
	}

	private void initView() {
		mBtnLeft = (ImageButton) findViewById(R.id.btn_left);
		mBtnRight = (ImageButton) findViewById(R.id.btn_right);
		mTxtTitle = (TextView) findViewById(R.id.title);
		mProgBar = (ProgressBar) findViewById(R.id.prog_bar);
		mTxtValue = (TextView) findViewById(R.id.number_value);
		mTxtUnit = (TextView) findViewById(R.id.number_unit);
		mRuler = (HorizontalScrollView) findViewById(R.id.ruler);
		mImgRuler = (ImageView) findViewById(R.id.img_ruler);
		mTxtDate = (TextView) findViewById(R.id.txt_date);
		mCbxWeibo = (CheckBox) findViewById(R.id.sync_to_weibo);
		mCbxQWeibo = (CheckBox) findViewById(R.id.sync_to_qweibo);
		mBtnDelete = (Button) findViewById(R.id.btn_delete);

		mBtnLeft.setOnClickListener(this);
		mBtnRight.setOnClickListener(this);
		mTxtDate.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);
		mCbxWeibo.setOnCheckedChangeListener(this);
		mCbxQWeibo.setOnCheckedChangeListener(this);
		
		mRGroup = (RadioGroup) findViewById(R.id.rg_weight_height);
		final ImageView mBlockImg = (ImageView) findViewById(R.id.slide_bar_block);
		
		mRGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb_weight) {
					// Weight sits at the left, offset 0; height slides the block one block width
					// to the right.
					moveFrontBg(mBlockImg, startLeft, 0, 0, 0);
					startLeft = 0;
					// getValue must run before mDataType and freshView change mIsHeight, so the
					// reading is still scaled as height when it is kept. A weight screen's first
					// check has no height reading to keep.
					if (mIsHeight) mHeightValue = getValue();
					mDataType = MeasureActivity.DATA_TYPE_WEIGHT;
					freshView();
				} else if (checkedId == R.id.rb_height) {
					final int width = mBlockImg.getWidth();
					// A zero width means layout has not run yet, as when initData checks the
					// button during onCreate, so the move is retried after 400 ms.
					if(width == 0){
						// 尚未完成布局，稍后再移动滑块
						mBlockImg.postDelayed(new Runnable() {
							@Override
							public void run() {
								moveFrontBg(mBlockImg, startLeft,
										mBlockImg.getWidth(), 0, 0);
								startLeft = mBlockImg.getWidth();
								mDataType = MeasureActivity.DATA_TYPE_HEIGHT;
								freshView();
							}
						}, 400);
					}else{
						// Read before mDataType changes so the reading is scaled as weight; height
						// switching after layout always has a weight reading to keep.
						mWeightValue = getValue();
						moveFrontBg(mBlockImg, startLeft, width, 0, 0);
						startLeft = width;
						mDataType = MeasureActivity.DATA_TYPE_HEIGHT;
						freshView();
					}
				}
			}
		});
	}

	/**
	 * setFillAfter keeps the view drawn at toX after the 200 ms animation ends; the layout
	 * position itself does not change.
	 */
	private void moveFrontBg(View v, int startX, int toX, int startY, int toY) {
		TranslateAnimation anim = new TranslateAnimation(startX, toX, startY,
				toY);
		anim.setDuration(200);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}
	
	private void freshView(){
		mIsHeight = mDataType == MeasureActivity.DATA_TYPE_HEIGHT;
		// Called after mDataType changes: updates title, unit and ruler image, then moves the
		// ruler to the stored reading of the new type.
		mTxtTitle.setText((mLocalId != NO_ID ? "修改" : "记录") + mNumberNames[mDataType]);
		mTxtUnit.setText(mNumberUnits[mDataType]);
		initRuler();
		// The local copy shadows the field and holds whichever stored reading matches the new
		// type.
		int mHeightValue = this.mHeightValue;
		if(!mIsHeight){
			mHeightValue = mWeightValue;
		}
		// For a reading of 0 the scroll position is negative, which the scroll view clamps to its
		// start.
		mRuler.scrollTo(valueToScroll(mHeightValue, mIsHeight),
				mRuler.getScrollY());
		showValue(mHeightValue);
	}

	private void initData() {
		Resources res = getResources();
		mNumberNames = res.getStringArray(R.array.growth_indicator_name);
		mNumberUnits = res.getStringArray(R.array.growth_indicator_unit);
		float density = Config.getDisplayMetrics(this).density;
		// Converts the base step into pixels for this screen.
		mFactor = mFactor * density;
		mChildId = Config.getChildId(getApplicationContext());

		Intent intent = getIntent();
		if (intent != null) {
			mDataType = intent.getIntExtra(MeasureActivity.DATA_TYPE, MeasureActivity.DATA_TYPE_HEIGHT);
			mIsHeight = mDataType == MeasureActivity.DATA_TYPE_HEIGHT;
			mLocalId = intent.getLongExtra("data_id", NO_ID);
		}

		// The URL is user URI plus "childs/<child server id>"; with no user URI mUrl stays null.
		StringBuilder sb = new StringBuilder("childs/");
		sb.append(Config.getChildServerID(getApplicationContext()));
		if (!TextUtils.isEmpty(getUserUri())) {
			mUrl = RestMethod.appendSegment(getUserUri(), sb.toString());
		}
        // A new record defaults to the current time; an existing one replaces it with its
        // record_time.
        mDate = new Date();
		if (mLocalId != NO_ID) {
			mBtnDelete.setVisibility(View.VISIBLE);
			Uri uri = Database.Record.CONTENT_URI;
			// Managed query, so the activity owns the cursor's lifecycle, which lets the delayed
			// runnable below still read from it.
			final Cursor cursor = managedQuery(uri, null, "_id=?",
					new String[] { "" + mLocalId }, null);
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				long childId = cursor.getLong(cursor
						.getColumnIndex("child_id"));
				// A record of another child is rejected outright rather than edited under the
				// wrong child.
				if (childId != mChildId) {
					throw new IllegalArgumentException("传入的记录不属于当前小孩");
				}

				long millis = cursor.getLong(cursor
						.getColumnIndex("record_time"));
				
				
				mDate = new Date(millis);
				// The scroll and value display are posted to run after onCreate finishes, rather
				// than done immediately.
				mRuler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int value = cursor.getInt(cursor
								.getColumnIndex("value"));
						mRuler.scrollTo(valueToScroll(value, mIsHeight),
								mRuler.getScrollY());
						showValue(value);
						
					}
				}, 10);
				
				// Kept so saving updates the server copy instead of inserting a new one.
				mServerSideId = cursor.getInt(cursor
						.getColumnIndex("server_side_id"));
			} else {
				Log.e("NeoBaby", "传入的记录号无效");
			}
			// In edit mode the fl_btns container is hidden; the record's type is fixed by the
			// intent.
			findViewById(R.id.fl_btns).setVisibility(View.GONE);
		} else {
			mBtnDelete.setVisibility(View.INVISIBLE);
			// Checking the button fires the radio listener, which sets mDataType, moves the slide
			// block and runs freshView.
			mRGroup.check(mIsHeight ? R.id.rb_height : R.id.rb_weight);
		}
		showDate();

		// Set here as well because freshView may run only after the 400 ms delay.
		mTxtTitle.setText((mLocalId != NO_ID ? "修改" : "记录") + mNumberNames[mDataType]);
		mTxtUnit.setText(mNumberUnits[mDataType]);
	}

	private String getUserUri() {
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"NeoBaby", Context.MODE_PRIVATE);
		// Both a user server id and a non-empty token are needed; otherwise null is returned and
		// nothing is uploaded.
		long uid = sharedPreferences.getLong("user-server-id", -1);
		String tocken = sharedPreferences.getString("tocken", "");
		if (uid != -1 && !tocken.equals("")) {
			StringBuilder userBuilder = new StringBuilder();
			userBuilder.append("filter/users/");
			userBuilder.append(uid);
			String str = UriUtils.addSegement(userBuilder.toString(),
					Config.rootPath);
			return UriUtils.addQuery("tocken", tocken, str);
		} else {
			return null;
		}

	}

	private void initRuler() {
		// Any type other than height or weight throws, so mDataType must hold one of those two.
		if (mDataType == MeasureActivity.DATA_TYPE_HEIGHT) {
			mImgRuler.setImageResource(R.drawable.ruler_height);
		} else if (mDataType == MeasureActivity.DATA_TYPE_WEIGHT) {
			mImgRuler.setImageResource(R.drawable.ruler_weight);
		} else {
			throw new RuntimeException("无效数据类型");
		}
	}

	private void showProgress(boolean show) {
		// Hides the save button while the progress bar shows, so save cannot be pressed again
		// mid-save.
		mBtnRight.setVisibility(show ? View.GONE : View.VISIBLE);
		mProgBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private int getValue() {
		// Rounds scroll pixels to value steps and adds the ruler's start of 20; at density 1 and
		// scrollX 100, 100/3.33+0.5 gives 30, plus 20 is 50, and height then becomes 500.
		int val = (int) (mRuler.getScrollX() / mFactor + 0.5f) + 20;
		if (mIsHeight) {
			val = 10 * val;
		}

		return val;
	}

	private void showValue(int value) {
		// Values are in tenths: height 500 shows as "50", weight 50 shows as "5.0".
		String format = mIsHeight ? "%.0f" : "%.1f";
		String valueStr = String.format(format, value / 10.0f,
				mRuler.getScrollX());
		mTxtValue.setText(valueStr);
	}

	private void showDate() {
		mTxtDate.setText(MeasureActivity.DATE_FORMAT.format(mDate));
	}

	/**
	 * 计算记录值所对应的滚动位置
	 * 
	 * @param value
	 *            记录值
	 * @param isHeight
	 *            是否是身高
	 * @return 滚动位置
	 */
	private int valueToScroll(int value, boolean isHeight) {
		// Inverse of getValue: height 500 gives (50-20)*3.33+0.5, about 100 pixels; weight 50
		// gives (50-20)*3.33+0.5, the same 100.
		if (isHeight) {
			return (int) ((value / 10.0f - 20) * mFactor + 0.5f);
		} else {
			return (int) ((value - 20) * mFactor + 0.5f);
		}
	}

	private void sendToWeibo() {
		if (mCbxWeibo.isChecked()) {
			// Runs at press time with the ruler reading of that moment, independently of the save
			// result.
			new WeiboTask(this).execute(getShareInfo(), null);
		}
	}
	
	private void sendToQWeibo() {
		if (mCbxQWeibo.isChecked()) {
			QQWrapper.sendToQweibo(this, getShareInfo(), null);
		}
	}

	private String getShareInfo() {
		boolean isHeight = mDataType == MeasureActivity.DATA_TYPE_HEIGHT;
		String neckName = Config.getNeckName(this);
		String fmt = getString(R.string.weibo_height_weight);

		// Single-value text first; replaced below by the combined height and weight text when the
		// other type has a kept reading.
		String info = String.format(fmt, neckName, mNumberNames[mDataType],
				getValue() / 10.0f, mNumberUnits[mDataType]);
		
		// The current type comes from the ruler and the other from its stored field, both divided
		// by 10 to get cm and kg.
		if(isHeight && mWeightValue != 0){
			fmt = getString(R.string.weibo_both_height_weight);
			info = String.format(fmt, neckName,"身高", getValue() / 10.0f, "cm", "体重", mWeightValue / 10.0f, "kg");
		}else if(!isHeight && mHeightValue != 0){
			fmt = getString(R.string.weibo_both_height_weight);
			info = String.format(fmt, neckName,"身高", mHeightValue / 10.0f, "cm", "体重", getValue() / 10.0f, "kg");
		}

		return info;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final CompoundButton cbx = buttonView;
		if (cbx.getId() == R.id.sync_to_weibo) {
			if (isChecked) {
				WeiboWrapper wrapper = WeiboWrapper.getInstance(this);
				// When not bound, the user is asked to bind; answering no unchecks the box, which
				// re-enters this method with isChecked false.
				if (!wrapper.isBound()) {
					DialogInterface.OnClickListener wbListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								WeiboWrapper wrapper = WeiboWrapper
										.getInstance(MeasureRecordEditActivity.this);
								wrapper.bindWeibo(MeasureRecordEditActivity.this);
							} else if (which == DialogInterface.BUTTON_NEGATIVE) {
								cbx.setChecked(false);
								dialog.dismiss();
							}
						}
					};
					new AlertDialog.Builder(this).setMessage(R.string.unbind_to_weibo)
							.setPositiveButton("是", wbListener)
							.setNegativeButton("否", wbListener).create().show();
				} else {
					Toast.makeText(this, "将同时分享到新浪微博", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(this, "取消分享到新浪微博", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (cbx.getId() == R.id.sync_to_qweibo) {
			if (isChecked) {
				QQWrapper wrapper = QQWrapper.getInstance(this);
				if (!wrapper.isBound()) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								QQWrapper wrapper = QQWrapper.getInstance(MeasureRecordEditActivity.this);
								// Registered once so repeated bind attempts do not register
								// duplicate receivers.
								if(mQQReceiverInternal == null){
									mQQReceiverInternal = wrapper.new QQBoundReceiver();
									registerReceiver(mQQReceiverInternal,
											new IntentFilter("com.tencent.auth.BROWSER"));
								}
								wrapper.bindQQ(MeasureRecordEditActivity.this);
								
							} else if (which == DialogInterface.BUTTON_NEGATIVE) {
								cbx.setChecked(false);
								dialog.dismiss();
							}
						}
					};
					new AlertDialog.Builder(this).setMessage(R.string.unbind_to_qq)
							.setPositiveButton("是", listener)
							.setNegativeButton("否", listener).create().show();
				} else {
					Toast.makeText(this, "将同时分享到腾讯微博", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(this, "取消分享到腾讯微博", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		long birthday = Utils.getCurrentChildren().getBirthday();
		long now = System.currentTimeMillis();
		// This Date is local midnight of the picked day, so choosing today still passes the
		// not-after-now check.
		Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		// A date before birth or after now is refused with a toast and mDate keeps its old value.
		if (date.getTime() < birthday) {
			String s = fmt.format(new Date(birthday));
			String text = "宝宝出生日期为：" + s + "\n记录日期应设置为出生日期之后";
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		} else if (date.getTime() > now) {
			String s = fmt.format(new Date(now));
			String text = "当前日期为：" + s + "\n记录日期应设置为当前日期之前";
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		} else {
			mDate = date;
			showDate();
		}
	}

	public void onClick(View v) {
		if (v == mBtnLeft) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v == mBtnRight) {
			// SaveTask runs on the serial executor while the shares below start right away on this
			// thread.
			new SaveTask().execute();
			sendToWeibo();
			sendToQWeibo();
		} else if (v == mTxtDate) {
			showDialog(DIALOG_PICK_DATE);
		} else if (v == mBtnDelete) {
			AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setTitle("确定要删除这条记录吗？");
			DialogInterface.OnClickListener listener = new DeleteAlertDialogListener();
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, "是", listener);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "否", listener);
			dlg.show();
		}
	}
	
	public void refreshChildDB(Uri uri , int types){
		// These defaults only apply when types matches none of the cases.
		String recordType = "height";
		String updateType = "curweight";
		
		String[] projection = {"value"};
		String selection = "type=? and child_id=? ";
		
		// -1 follows the current screen type, 0 forces height and 1 forces weight.
		switch (types) {
			case -1:
				if(mIsHeight){
					recordType = "height";
					updateType = "curheight";
				}else{
					recordType = "weight";
					updateType = "curweight";
				}
				break;
			case 1:
				recordType = "weight";
				updateType = "curweight";
				break;
			case 0:
				recordType = "height";
				updateType = "curheight";
				break;
			default:
				break;
		}
		
		String[] selectionArgs={recordType, String.valueOf(Config.getChildId(this))};
		// Sorting by newest first with "limit 1" returns only the latest record of that type for
		// the child.
		String sortOrder = "record_time DESC limit 1";
		Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
		
		// Copies the latest value into the child row's curheight or curweight column; if no record
		// of that type remains, the column is left unchanged.
		if(cursor != null && cursor.moveToFirst()){
			int value = cursor.getInt(0);
			
			ContentValues values = new ContentValues();
			values.put(updateType, value);
			String where = "_id=? ";
			getContentResolver().update(Database.Child.CONTENT_URI, values, where, new String[]{String.valueOf(Config.getChildId(this))});
		}
		
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
	}

	/**
	 * Saves locally, then uploads if possible; the activity finishes with RESULT_OK whatever the
	 * upload result.
	 */
	private class SaveTask extends AsyncTask<Void, Void, Boolean> {

		protected void onPreExecute() {
			showProgress(true);
		}

		protected Boolean doInBackground(Void... params) {
			saveToLocalDB();

			try {
				// True is returned only when an upload was attempted and threw nothing; with no
				// URL the local save still happened but false is reported.
				if (TextUtils.isEmpty(mUrl) == false) {
					syncToServer();
					return true;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return false;
		}

		protected void onPostExecute(Boolean result) {
			Utils.showToast(
					MeasureRecordEditActivity.this,
					"上传"
							+ (mIsHeight ? "身高记录" : "体重记录")
							+ (result ? "成功" : "失败"));

			if (result) {
				NotifManager.clearSystemNotifs(MeasureRecordEditActivity.this,
						mIsHeight ? SystemNotif.Type.HEIGHT : SystemNotif.Type.WEIGHT);
			}

			// Reached on failure too, so a failed upload still closes the screen after the toast.
			setResult(RESULT_OK);
			finish();
		}

		private void saveToLocalDB() {
			boolean isHeight = mDataType == MeasureActivity.DATA_TYPE_HEIGHT;
			Uri uri = Database.Record.CONTENT_URI;
			ContentValues values = new ContentValues();
			values.put("child_id", mChildId);
			values.put("user_id",
					Config.getUserId(getApplicationContext()));

			values.put("record_time", mDate.getTime());
			values.put("value", getValue());
			values.put("server_side_id", mServerSideId);
			values.put("seal", "height");
			Uri record = null;
			// Updating keeps the row's existing type column since values has no type; HWId is
			// still filled so syncToServer can store a new server id.
			if (mLocalId != NO_ID) { // 更新
				getContentResolver()
						.update(uri, values, "_id=?", new String[] { ""
								+ mLocalId });
				HWId[isHeight ? 0 : 1] = mLocalId;
				refreshChildDB(uri, -1);

			} else if (isHeight) { // 插入
				values.put("type", "height");
				Uri uriH = getContentResolver().insert(uri, values);
				// The provider's returned URI ends with the new row id, which is parsed for the
				// later server id write-back.
				HWId[0] = Long.parseLong(uriH.getLastPathSegment());
				refreshChildDB(uri, 0);
				
				if(mWeightValue != 0){
					values.put("value", mWeightValue);
					values.put("type", "weight");
					record = getContentResolver().insert(uri, values);
					HWId[1] = Long.parseLong(record.getLastPathSegment());
					refreshChildDB(uri, 1);
				}
			} else {
				values.put("type", "weight");
				Uri uriW = getContentResolver().insert(uri, values);
				HWId[1] = Long.parseLong(uriW.getLastPathSegment());
				refreshChildDB(uri, 1);
				if(mHeightValue != 0){
					values.put("value", mHeightValue);
					values.put("type", "height");
					record = getContentResolver().insert(uri, values);
					HWId[0] = Long.parseLong(record.getLastPathSegment());
					refreshChildDB(uri, 0);
				}
			}
		}

		/**
		 * 上传至网络
		 * 
		 * @throws ClientProtocolException
		 * @throws IOException
		 */
		private void syncToServer() throws ClientProtocolException, IOException {
			boolean isHeight = mDataType == MeasureActivity.DATA_TYPE_HEIGHT;
			// Index 0 is recordTime and index 1 is value; remove(1) below drops the value so the
			// other type's value can replace it.
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("recordTime", String.valueOf(mDate
					.getTime())));
			Long [] serverSideIds = new Long[2];
			// With no server id the records are inserted; each insert's response text is parsed as
			// the new server id.
			if (mServerSideId == -1) {
				if(isHeight){
					params.add(new BasicNameValuePair("value", String.valueOf(getValue())));
					serverSideIds[0] = Long.parseLong(RestMethod.insert(RestMethod
							.appendSegment(mUrl, "heights"), params));
					if(mWeightValue != 0){
						params.remove(1);
						params.add(new BasicNameValuePair("value", String.valueOf(mWeightValue)));
						serverSideIds[1] = Long.parseLong(RestMethod.insert(RestMethod
								.appendSegment(mUrl, "weights"), params));
					}
				}else{
					params.add(new BasicNameValuePair("value", String.valueOf(getValue())));
					serverSideIds[1] = Long.parseLong(RestMethod.insert(RestMethod
							.appendSegment(mUrl, "weights"), params));
					if(mHeightValue != 0){
						params.remove(1);
						params.add(new BasicNameValuePair("value", String.valueOf(mHeightValue)));
						serverSideIds[0] = Long.parseLong(RestMethod.insert(RestMethod
								.appendSegment(mUrl, "heights"), params));
					}
				}

				// Only slots that received a server id are written back, to the local rows saved
				// in HWId by saveToLocalDB; an exception from either insert skips this loop.
				Uri uri = Database.Record.CONTENT_URI;
				for (int i = 0; i < serverSideIds.length; i++) {
					ContentValues values = new ContentValues(1);
					if (serverSideIds[i] != null) {
						values.put("server_side_id",serverSideIds[i]);
						getContentResolver().update(uri, values, "_id=?",new String[] { "" + String.valueOf(HWId[i])});
					}
				}
			} else {
				// With a known server id only the one record of the current type is updated on the
				// server.
				params.add(new BasicNameValuePair("value", String
						.valueOf(getValue())));
				String s = isHeight ? "heights" : "weights";
				String tmpUrl = RestMethod.appendSegment(mUrl, s);
				RestMethod.update(tmpUrl, mServerSideId, params);
			}
		}
	}

	/**
	 * Polls the ruler reading and posts it to the UI thread, where onProgressUpdate shows it, so
	 * the number follows scrolling.
	 */
	private class RulerMonitorTask extends AsyncTask<Void, Integer, Void> {
		protected Void doInBackground(Void... params) {
			while (mMonitorScroll) {
				publishProgress(getValue());

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			if (progress != null) {
				showValue(progress[0]);
			}
		}
	}

	private class DeleteAlertDialogListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;

			case DialogInterface.BUTTON_POSITIVE:
				// Only an existing local record can be deleted; otherwise the dialog just closes.
				if (mLocalId > 0) {
					boolean success = true;
					String content = String.format("%s记录", mIsHeight ? "身高"
							: "体重");
					Uri uri = Database.Record.CONTENT_URI;
					String[] args = { "" + mLocalId };
					int rows = getContentResolver().delete(uri, "_id=?", args);
					// Refreshes the child's current height or weight to the latest remaining
					// record of the deleted type.
					refreshChildDB(uri, -1);
					Context context = MeasureRecordEditActivity.this;
					if (rows <= 0) {
						success = false;
						Utils.showToast(context, "从手机上删除" + content + "失败");
					} else {
						// Records never uploaded need no server call and count as deleted once the
						// local row is gone.
						if (mServerSideId != -1) {
							boolean netFailed = true;

							try {
								String s = mIsHeight ? "heights" : "weights";
								if (!TextUtils.isEmpty(mUrl)) {
									String tmpUrl = RestMethod.appendSegment(
											mUrl, s);
									RestMethod.delete(tmpUrl, mServerSideId);
									netFailed = false;
								}
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Also true when mUrl is empty; the local row is already deleted at
							// this point but the activity stays open.
							if (netFailed) {
								Utils.showToast(context, "从服务器上删除记录失败");
								success = false;
							}
						}
					}

					// The activity finishes only when both the local and any needed server delete
					// succeeded.
					if (success) {
						Log.d("NeoBaby", "已删除" + content);
						setResult(RESULT_OK);
						finish();
					}
				}
				
				break;
			default:
				break;
			}
		}
	}

    /**
     * Public, so code outside this class can clear the Weibo box; that fires onCheckedChanged and
     * its cancel toast.
     */
    public void cancleCheck() {
    	if(mCbxWeibo !=null){
    		mCbxWeibo.setChecked(false);
    	}
    } 
}
