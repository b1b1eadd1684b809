/*
 * A screen for writing a new note or marker, or editing a stored one, with text, an optional seal
 * image, attached pictures and one recorded audio clip, all saved through the content provider's
 * record and file tables. onCreate builds the recorder and then runs init, which reads the intent
 * to set type and, when editing, loads the row and its files into the views and into the "Oration"
 * originals. The radio group switches between the text/seal, image and audio panels. Back or the
 * left button compares current state with those originals (or with emptiness) and offers to save.
 * saveOrAlertRecord validates, optionally shares, inserts or updates rows, then finishes with
 * RESULT_OK.
 */
package cn.talsarel.neorecord;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.beans.Record;
import cn.talsarel.neorecord.beans.RecordFile;
import cn.talsarel.neorecord.beans.Seal;
import cn.talsarel.neorecord.bitmap.util.ImageCache;
import cn.talsarel.neorecord.bitmap.util.ImageFetcher;
import cn.talsarel.neorecord.camera.Camera;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.db.Database;
import cn.talsarel.neorecord.media.AudioRecorder;
import cn.talsarel.neorecord.media.MultiPlayer;
import cn.talsarel.neorecord.net.QQWrapper;
import cn.talsarel.neorecord.net.WeiboTask;
import cn.talsarel.neorecord.net.WeiboWrapper;
import cn.talsarel.neorecord.view.SmileyPagerBaseAdapter;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.ImageUtils;
import cn.talsarel.utils.KbMonitorLayout;
import cn.talsarel.utils.MediaScanner;
import cn.talsarel.utils.PostSoundsUtils;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * The activity is its own listener for clicks, keyboard changes, checkboxes, the date picker, the
 * radio group and recorder durations, so each callback below dispatches on the view id or sender
 * it receives.
 */
public class NewNoteActivity extends FBaseActivity implements View.OnClickListener,
		KbMonitorLayout.Listener, CompoundButton.OnCheckedChangeListener,
		DatePickerDialog.OnDateSetListener, RadioGroup.OnCheckedChangeListener,
		MultiPlayer.DurationListener {
	/**
	 * Both ids are passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_ALERT_SAVE = 0;// 是否保存提示框
	private static final int DIALOG_PICK_DATE = 1;// 日期选择对话框验证
	/**
	 * Replaced in initRecordDate when the intent carries a non-zero EDIT_TYPE. The value selects
	 * which checks apply before saving (marker types need a title and a picture) and which insert
	 * or update path saveOrAlertRecord takes.
	 */
	private int type = NEW_RECORD;// 页面类型 默认为创建记录类型
	private TextView mTxtTitle = null;
	// 正文内容
	private EditText mEdtContent = null;
	// 里程碑的标题
	private EditText mEdtTitle = null;
	private RadioButton mSealTb = null;
	private RadioButton mImgTb = null;
	private GridView mGridPics = null;

	private CheckBox mCbxWeibo;
	private CheckBox mCbxQWeibo;

	// 显示字数统计
	private TextView mTxtCount;

	/**
	 * Written only by onSoftKeyboardShown. onBtnSmileClick and hideInputKeyBoard read it to decide
	 * whether a hide call is needed.
	 */
	private boolean mLastKeyboardShowed = false;

	// 附件缩略图列表
	private ArrayList<String> mPicList = new ArrayList<String>();
	// 原始的图片列表，编辑时用到，判断图片是否改变
	private ArrayList<String> mOritionList = new ArrayList<String>();// 存放本地Uri地址
	/**
	 * Set by setImgAndAudioDate when the edited record already has a local sound file. showAlert
	 * compares it with the recorder's current file, initSealPanal shows the audio row when it is
	 * non-null, and dltNoExistFile deletes its file row before re-saving.
	 */
	private String mOritionAudioPath = null;// 原始音频资源路径，编辑时候用到，判断音频是否改变
	private String mOritionContent;// 原始正文内容
	private String mOritionTitle;// 原始里程碑标题
	/**
	 * Starts at the current moment. It is replaced by onDateSet or by setTime when editing, and
	 * its millisecond value becomes record_time on save.
	 */
	private Date mDate = new Date();
	// Image requests;
	public static final int REQ_SELECT_PIC = 1;
	/**
	 * Results for REQ_SELECT_PIC replace mPicList, while results for REQ_CAPTURE_PIC are appended
	 * to it.
	 */
	public static final int REQ_CAPTURE_PIC = 2;

	/**
	 * The recorder's file name is the only source of the audio attachment. clearAudio discards it
	 * and builds a new one through initRecorder.
	 */
	private AudioRecorder audioRecorder;

	/**
	 * Each radio tab handler shows one top and one bottom panel and hides the others.
	 */
	private View mBottomSealPanal;
	private View mTopAudioPanal;
	private View mTopImgPanal;
	private View mTopTextPanal;
	private View mBottomPicPanal;
	private View mBottomAudioPanal;

	/**
	 * Consumed once by onSoftKeyboardShown so that, for NEW_RECORD, the first keyboard appearance
	 * is turned into the seal panel instead.
	 */
	private boolean isFirstShow = true;
	/**
	 * Loaded from the "seal" column when editing and replaced when a seal is tapped in the pager.
	 * It is written back into the "seal" column on save.
	 */
	private String sealName;// 印章名字
	private TextView audioTimeTxt;
	private ImageFetcher mImageFetcher;
	/**
	 * The live counter shown while recording. UpTimeAsynTask fills it and hides it again when
	 * recording ends.
	 */
	private TextView ingTime;

	/**
	 * img is the highlight slid behind the radio buttons. img_soundCover is a centred copy shown
	 * instead when the audio tab is chosen before the buttons have a measured width.
	 */
	private ImageView img, img_soundCover;// 滚动条图片
	private LinearLayout mGuideLy;// 小圆点指示器
	private ViewPager vPager;

	public static final String RECORD_ID = "record_id";
	public static final String EDIT_TYPE = "type";
	private PicsGridAdapter mPicsAdapter;
	/**
	 * initSealBottomView divides the seal count by this value to decide how many page dots to add.
	 */
	public static final int IMG_NUM_ON_ONE_PAGER = 12;// 印章背景每页显示个数
	/**
	 * The x offset where the highlight's last slide ended, so the next TranslateAnimation starts
	 * from there.
	 */
	int startLeft;
	/**
	 * These values arrive in the EDIT_TYPE extra. A missing extra reads as 0, which matches none
	 * of them and leaves type unchanged.
	 */
	public static final int NEW_MARKER = 1;// 新建里程碑
	public static final int NEW_RECORD = 2;// 新建记录
	public static final int EDIT_MARKER = 3;// 编辑里程碑
	public static final int EDIT_RECORD = 4;// 编辑记录
	public static final int NEW_RECORD_WITH_ALBUM = 5;// 相册添加记录
	public static final int NEW_RECORD_WITH_CAMERA = 6;// 摄像头添加记录
	public static final int NEW_RECORD_WITH_AUDIO = 7;// 录音添加记录
	public static final int RECORD_TO_MARKER = 8;
	public static final String MARKER_TITLE = "marker_title";
	/**
	 * Only used as the denominator of the counter, which shows for example "37/140" for 37
	 * characters.
	 */
	public static final int MAX_NUM = 140;// 最长字数
	/**
	 * Taken from the "preTitle" extra in the edit branches. On an EDIT_MARKER save it decides
	 * whether a placeholder marker for the old title must be re-inserted.
	 */
	private String preTitle;// 编辑界面抽取里程碑标题
	/**
	 * Set only when EDIT_TYPE is present, and otherwise stays 0. It keys the update in alertRecord
	 * and the server sound lookups.
	 */
	private long recordId;// 编辑的记录id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initRecorder must run before init, because the edit path inside init calls
		// audioRecorder.setmFileName and initSealPanal reads the recorder's duration.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_note2);
		initRecorder();
		init();

		// Thumbnail target is a 3.5th of the screen width, for example 1080 / 3.5 = 308 px. This
		// matches the cell size PicsGridAdapter computes.
		int screenWidth = Config.getDisplayMetrics(this).widthPixels;
		int targetWidth = (int) (screenWidth / 3.5);// gridView的图片大小

		// Create an image cache implementation specific to your needs.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, "thumbs");
		// Passes 0.25 as the memory cache share for the "thumbs" cache used by the picture grid.
		cacheParams.setMemCacheSizePercent(0.25f);

		// Create ImageFetcher with cacheParams and target size
		mImageFetcher = new ImageFetcher(this, targetWidth);
		mImageFetcher.setLoadingImage(R.drawable.ic_pic_d);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	/**
	 * Builds the recorder on a per-user audio path and registers this activity as its
	 * DurationListener, so showAudioTime is called back when a duration is known.
	 */
	private void initRecorder() {
		String path = Utils.getAudioPath(Config.getUserId(this),
				Config.getUserName(this));
		audioRecorder = new AudioRecorder(getApplicationContext(), path, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets thumbnail loads run again after onPause told them to exit early.
		mImageFetcher.setExitTasksEarly(false);
		// If the QQWrapper binding did not complete while the user was away, the box is unchecked
		// so the UI matches the unbound state. Unchecking fires shareToQQWeibo with false, which
		// shows its cancel toast.
		if (!QQWrapper.getInstance(this).isBound() && mCbxQWeibo.isChecked())
			mCbxQWeibo.setChecked(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unpauses work first so queued loads are not left waiting, then tells them to stop early
		// and flushes the cache before the activity goes to the background.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An ongoing recording is stopped through recordAudio, with showToast false, so the
		// recorder leaves recording mode before release.
		if (audioRecorder.getMode() == AudioRecorder.MODE_ING) {// 正在录音
			recordAudio(R.id.btn_record_audio, false);
		}
		audioRecorder.release();
	}

	@Override
	protected void onDestroy() {
		// The receiver exists only if the user agreed to bind in shareToQQWeibo, so it is
		// unregistered only when that happened.
		if (mQQReceiverInternal != null)
			unregisterReceiver(mQQReceiverInternal);
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	/**
	 * The seal tab and the seal image both toggle between keyboard and seal panel. Grid cells
	 * report their image path and delete button through the tags set in PicsGridAdapter.getView.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_left) {
			finishWithSaveAlert();
		} else if (id == R.id.btn_right) {
			saveOrAlertRecord();
		} else if (id == R.id.title) {
			showDialog(DIALOG_PICK_DATE);
		} else if (id == R.id.btn_record_audio) {
			recordAudio(R.id.btn_record_audio, true);
		} else if (id == R.id.btn_slt_pic) {
			onBtnPicClick();
		} else if (id == R.id.btn_camera_pic) {
			onBtnCameraClick();
		} else if (id == R.id.tb_seal) {
			onBtnSmileClick();
		} else if (id == R.id.btn_delete) {
			// The tag is the path set in getView. remove drops only the first equal entry, so a
			// duplicated path needs two deletions.
			mPicList.remove(v.getTag().toString());
			onPicsChanged();
		} else if (id == R.id.pic) {
			onPicClicked(v);
		} else if (id == R.id.img_seal) {
			onBtnSmileClick();
		} else if (id == R.id.img_play_sound) {
			onAudioImgClick(R.id.img_play_sound);
		} else if (id == R.id.btn_delete_audio) {
			onDltAudio();
		}
	}

	/**
	 * Opens the gallery with a single-item list holding the tapped thumbnail's path, using
	 * start_type 1 and a zoom transition.
	 */
	private void onPicClicked(View v) {
		String path = (String) v.getTag();
		if (path != null) {
			Intent intent = new Intent(this, GalleryActivity.class);
			intent.putExtra("start_type", (byte) 1);
			ArrayList<String> paths = new ArrayList<String>();
			paths.add(path);
			intent.putExtra("image_paths", paths);
			startActivity(intent);
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		}
	}

	/**
	 * Deleting is refused while the clip plays. In any other play mode the clip and its file are
	 * discarded.
	 */
	private void onDltAudio() {
		int playMode = audioRecorder.getPlayMode();
		if (playMode == AudioRecorder.PLAY_MODE_ING) {// 正在播放
			Toast.makeText(getApplicationContext(), "正在播放录音，请停止录音后再删除",
					Toast.LENGTH_SHORT).show();
		} else {
			clearAudio();
		}
	}

	/**
	 * Resets the audio views to an empty "00:00" state, then swaps in a fresh recorder. The old
	 * file name is read before the recorder is dropped, so the file can be deleted afterwards.
	 */
	private void clearAudio() {

		findViewById(R.id.ly_audio).setVisibility(View.GONE);
		findViewById(R.id.audio_num).setVisibility(View.GONE);
		((TextView) findViewById(R.id.text_ing_time)).setText("00:00");
		ImageButton btn = (ImageButton) findViewById(R.id.btn_record_audio);
		btn.setImageResource(R.drawable.ic_record_audio_wait);

		// The record button is not clickable while the recorder is being rebuilt, so a tap cannot
		// reach a null recorder.
		btn.setClickable(false);
		String path = audioRecorder.getmFileName();
		audioRecorder = null;
		initRecorder();
		btn.setClickable(true);

		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Toggles playback of the attached clip. Starting playback also starts an UpTimeAsynTask that
	 * updates the time label until the play mode leaves PLAY_MODE_ING.
	 */
	private void onAudioImgClick(int imgPlaySound) {
		ImageView img = (ImageView) findViewById(imgPlaySound);
		if (img != null) {
			int mode = audioRecorder.getPlayMode();
			if (mode == AudioRecorder.PLAY_MODE_ING) {// 正在播放
				audioRecorder.stopPlay();
				img.setImageResource(R.drawable.btn_record_play);
			} else if (mode == AudioRecorder.PLAY_MODE_WAIT) {// 可回放
				audioRecorder.playBack();
				img.setImageResource(R.drawable.btn_record_stop);
				new UpTimeAsynTask().execute(UpTimeAsynTask.UPDATE_PLAY_TIME);
			}
		}
	}

	/**
	 * When the keyboard is up, it is hidden and the seal panel takes its place. Otherwise the
	 * keyboard is shown for whichever field applies and the seal panel is hidden, and the tab icon
	 * switches to match what a second tap would do.
	 */
	private void onBtnSmileClick() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (mLastKeyboardShowed == true) {
			imm.hideSoftInputFromWindow(mEdtContent.getWindowToken(), 0);

			mBottomSealPanal.setVisibility(View.VISIBLE);
			mSealTb.setBackgroundResource(R.drawable.ic_newnote_seal);

		} else {
			// 没有弹出键盘的情况下，有一种情况，那就是里程碑的编辑框有焦点，那么就弹出它的键盘
			boolean isFocused = mEdtContent.isFocused();

			if (isFocused) {
				imm.showSoftInput(mEdtContent, 0);
			} else {
				imm.showSoftInput(mEdtTitle, 0);
			}

			mBottomSealPanal.setVisibility(View.GONE);
			mSealTb.setBackgroundResource(R.drawable.ic_newnote_keyboard);
		}
	}

	/**
	 * Back is consumed here and always returns true, so the activity only closes through the save
	 * prompt path. Other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finishWithSaveAlert();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		if (id == R.id.sync_to_weibo) {
			shareToSinaWeibo(buttonView, isChecked);
		} else if (id == R.id.sync_to_qweibo) {
			shareToQQWeibo(buttonView, isChecked);
		}
	}

	/**
	 * The recorder moves WAIT → ING → OVER. After each onRecord call the mode is read again, and
	 * the icon changes only if the recorder really entered the new mode. In OVER a new recording
	 * is refused until clearAudio resets it, and showToast false silences that refusal.
	 */
	private void recordAudio(int id, boolean showToast) {
		ImageButton btn = (ImageButton) findViewById(id);
		if (btn != null) {
			int mode = audioRecorder.getMode();
			switch (mode) {
			case AudioRecorder.MODE_WAIT:// 未录音状态
				audioRecorder.onRecord(true);
				// 回调中录制计时
				if (audioRecorder.getMode() == AudioRecorder.MODE_ING) {
					btn.setImageResource(R.drawable.ic_record_audio_ing);
					showAsynTime();
				}
				break;
			case AudioRecorder.MODE_ING:// 正在录音状态
				audioRecorder.onRecord(false);

				if (audioRecorder.getMode() == AudioRecorder.MODE_OVER) {
					btn.setImageResource(R.drawable.ic_record_audio_over);
					// 增加录音个数
					View view = findViewById(R.id.audio_num);
					view.setVisibility(View.VISIBLE);
				}

				break;
			case AudioRecorder.MODE_OVER:// 回放录音状态
				if (showToast) {
					Toast.makeText(this, "删除当前录音文件才能再次录音",
							Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}

	/**
	 * Shows the live counter and starts a task that ticks it each second while the mode stays
	 * MODE_ING.
	 */
	private void showAsynTime() {
		ingTime.setVisibility(View.VISIBLE);
		float size = getResources().getDimension(R.dimen.new_audio_asyn_time);
		ingTime.setTextSize(size);
		new UpTimeAsynTask().execute(UpTimeAsynTask.UPDATE_RECORD_TIME);
	}

	private void showAudioView() {
		findViewById(R.id.ly_audio).setVisibility(View.VISIBLE);

	}

	/**
	 * Durations are formatted as "mm:ss" in UTC so a millisecond count reads as elapsed time; for
	 * example 75000 ms gives "01:15". The update is posted to the label's queue so it runs on the
	 * UI thread. A duration of -1 means it could not be read.
	 */
	@SuppressLint("SimpleDateFormat")
	private void initAudioView() {
		final SimpleDateFormat sf = new SimpleDateFormat("mm:ss");
		sf.setTimeZone(TimeZone.getTimeZone("UTC"));

		View view = findViewById(R.id.ly_audio);
		// Only refreshes when the audio row is visible, that is after a recording ended or an
		// existing clip was loaded.
		if (view.getVisibility() == View.VISIBLE) {
			long time = audioRecorder.getDuration();
			if (time != -1) {
				final String timeStr = sf.format(new Date(time));
				audioTimeTxt.post(new Runnable() {
					@Override
					public void run() {
						audioTimeTxt.setText(timeStr);
					}
				});
			} else {
				Toast.makeText(getApplicationContext(), "获取录音时间失败",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Positions the audio count badge relative to the image tab's size, for example a 200 × 96 tab
	 * gives top padding 12 and right padding 40. Fixed padding is used before the tab has been
	 * measured.
	 */
	private void showAudioPlayView() {
		ImageView audioImg = (ImageView) findViewById(R.id.audio_num);
		int width = mImgTb.getWidth();
		int height = mImgTb.getHeight();
		if (width == 0) {
			audioImg.setPadding(0, 10, 20, 0);
		} else {
			audioImg.setPadding(0, height / 8, width / 5, 0);
		}
		audioImg.setVisibility(View.VISIBLE);
	}

	/**
	 * Used by UpTimeAsynTask.isDoing, which must read the current recorder because clearAudio can
	 * replace it.
	 */
	private int getMode() {
		return audioRecorder.getMode();
	}

	private int getPlayMode() {
		return audioRecorder.getPlayMode();
	}

	/**
	 * Shows the audio panels, hides the rest and the keyboard. Both panels always use the push-out
	 * animation.
	 */
	private void onAudioTbCheckChanged() {
		mTopTextPanal.setVisibility(View.GONE);
		mTopAudioPanal.setVisibility(View.VISIBLE);
		mTopImgPanal.setVisibility(View.GONE);
		mBottomSealPanal.setVisibility(View.GONE);
		mBottomAudioPanal.setVisibility(View.VISIBLE);
		mBottomPicPanal.setVisibility(View.GONE);
		hideInputKeyBoard();

		startPushAnimation(mTopAudioPanal, true);
		startPushAnimation(mBottomAudioPanal, true);
	}

	/**
	 * Shows the picture panels. The animation direction depends on whether the previous tab was
	 * the seal tab, using lastBtn before onCheckedChanged updates it.
	 */
	private void onImgTbCheckChanged() {
		mTopTextPanal.setVisibility(View.GONE);
		mTopAudioPanal.setVisibility(View.GONE);
		mTopImgPanal.setVisibility(View.VISIBLE);
		mBottomSealPanal.setVisibility(View.GONE);
		mBottomAudioPanal.setVisibility(View.GONE);
		mBottomPicPanal.setVisibility(View.VISIBLE);
		hideInputKeyBoard();

		boolean isFromLeft = lastBtn == R.id.tb_seal;

		startPushAnimation(mTopImgPanal, isFromLeft);
		startPushAnimation(mBottomPicPanal, isFromLeft);
	}

	// 直接分享到腾讯微博//////////////////////////////////////////////////////////
	protected BroadcastReceiver mQQReceiverInternal;

	// 点击腾讯微博
	private void shareToQQWeibo(final CompoundButton cbx, boolean isChecked) {
		// When the box is checked but QQWrapper is unbound, the user is asked to bind. Yes
		// registers a receiver once, lazily, then starts binding. No unchecks the box, which calls
		// back here with false and shows the cancel toast.
		if (isChecked) {
			if (!QQWrapper.getInstance(this).isBound()) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							QQWrapper qq = QQWrapper.getInstance(NewNoteActivity.this);
							if (mQQReceiverInternal == null) {
								mQQReceiverInternal = qq.new QQBoundReceiver();
								registerReceiver(
										mQQReceiverInternal,new IntentFilter("com.tencent.auth.BROWSER"));
							}
							qq.bindQQ(NewNoteActivity.this);
						} else if (which == DialogInterface.BUTTON_NEGATIVE) {
							cbx.setChecked(false);
							dialog.dismiss();
						}
					}
				};
				new AlertDialog.Builder(this)
						.setMessage(R.string.unbind_to_qq)
						.setPositiveButton("是", listener)
						.setNegativeButton("否", listener).create().show();
			} else {
				Toast.makeText(this, "将同时分享到腾讯微博", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "取消分享到腾讯微博", Toast.LENGTH_SHORT).show();
		}
	}

	// 点击新浪微博
	private void shareToSinaWeibo(final CompoundButton cbx, boolean isChecked) {
		// Same flow as shareToQQWeibo but for WeiboWrapper, with no receiver to register.
		// Declining unchecks the box, which re-enters this method with isChecked false.
		if (isChecked) {
			if (!WeiboWrapper.getInstance(this).isBound()) {
				// 弹出绑定新浪微博的对话框
				DialogInterface.OnClickListener wbListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {// 绑定新浪微博
							WeiboWrapper w = WeiboWrapper
									.getInstance(getApplicationContext());
							w.bindWeibo(NewNoteActivity.this);
						} else if (which == DialogInterface.BUTTON_NEGATIVE) {// 取消分享
							dialog.dismiss();
							cbx.setChecked(false);
						}
					}
				};
				new AlertDialog.Builder(this).setMessage(R.string.unbind_to_weibo)
						.setPositiveButton("是", wbListener)
						.setNegativeButton("否", wbListener).create().show();
			} else {
				Toast.makeText(this, "将同时分享到新浪微博", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "取消分享到新浪微博", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onSoftKeyboardShown(boolean isShowing) {
		{
			// Only real changes are handled, since the layout may report the same state
			// repeatedly.
			if (isShowing != mLastKeyboardShowed) {
				mLastKeyboardShowed = isShowing;

				// 新建记录：弹出键盘的时候，若此时印章面板是打开着的，那么就应该关掉印章面板
				// 里程碑编辑：印章面板是关闭的，表示当前处于焦点状态，键盘弹出后又不存在印章按钮按下的事件，故在此不进行响应处理
				if (isShowing) {
					// If the image or audio tab is active, the keyboard is hidden again because
					// those panels have no text field. With the seal tab active, a NEW_RECORD's
					// first keyboard is replaced by the seal panel; later appearances hide the
					// seal panel to make room.
					if (!mSealTb.isChecked()) {
						hideInputKeyBoard();
					} else {
						if (type == NEW_RECORD && isFirstShow) {
							isFirstShow = false;
							hideInputKeyBoard();
							mBottomSealPanal.setVisibility(View.VISIBLE);
							mSealTb.setBackgroundResource(R.drawable.ic_newnote_seal);
						} else {
							mBottomSealPanal.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	/**
	 * The save prompt cannot be cancelled, so the user must choose. Yes runs the full save, which
	 * may stop at a validation toast without finishing. No discards all changes and finishes.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_ALERT_SAVE:
			String message = "是否保存记录?";
			if (type == EDIT_MARKER || type == EDIT_RECORD)
				message = "是否保存修改?";
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									saveOrAlertRecord();
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									finish();
								}
							});
			dialog = builder.create();
			break;
		case DIALOG_PICK_DATE:
			// Date.getYear counts from 1900, hence +1900. Its month is 0-based, the same as
			// DatePickerDialog expects.
			dialog = new DatePickerDialog(this, this, mDate.getYear() + 1900,
					mDate.getMonth(), mDate.getDate());
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Results other than RESULT_OK are ignored, so a cancelled picker leaves mPicList as it was.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;// return 语句也会禁用onActivityResult调用父类的方法
		}

		switch (requestCode) {
		case REQ_SELECT_PIC:
			// The picker was given the current list in onBtnPicClick, so its result is the full
			// new selection and replaces the list.
			ArrayList<String> pics0 = data.getStringArrayListExtra("pics");
			if (pics0 != null) {
				mPicList = pics0;
			}
			onPicsChanged();
			break;
		case REQ_CAPTURE_PIC:
			// Each captured file is handed to MediaScanner so it enters the media store, then the
			// files are appended to what is already attached.
			ArrayList<String> pics1 = data.getStringArrayListExtra("pics");

			if (pics1 != null) {
				for (String mCurrentPath : pics1)// 更新相册项目
				{
					new MediaScanner(this).scanFile(mCurrentPath, "image/*");
				}
				mPicList.addAll(pics1);
				onPicsChanged();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// The deprecated Date constructor takes year - 1900 and a 0-based month. The current hour,
		// minute and second are kept, so records on the same picked day still differ in time.
		mDate = new Date(year - 1900, monthOfYear, dayOfMonth, Calendar
				.getInstance().get(Calendar.HOUR_OF_DAY), Calendar
				.getInstance().get(Calendar.MINUTE),
				Calendar.getInstance().get(Calendar.SECOND));
		refreshDate();
	}

	@SuppressLint("SimpleDateFormat")
	private void refreshDate() {
		// Pattern "yyyy-M-d" shows month and day without zero padding.
		mTxtTitle.setText(new SimpleDateFormat("yyyy-M-d").format(mDate));
	}

	/**
	 * Order matters: img exists before processIncomingIntent because NEW_RECORD_WITH_AUDIO checks
	 * the audio tab, which animates it. The intent is handled before refreshDate and the word
	 * counter so loaded dates and text show. mPicsAdapter is created afterwards, which is why
	 * onPicsChanged guards against null.
	 */
	private void init() {
		// 软键盘监听
		KbMonitorLayout mainLayout = (KbMonitorLayout) findViewById(R.id.main);
		mainLayout.setListener(this);
		vPager = (ViewPager) findViewById(R.id.vpager_seal);

		mTxtTitle = (TextView) findViewById(R.id.title);
		mEdtContent = (EditText) findViewById(R.id.edt_box);
		mEdtTitle = (EditText) findViewById(R.id.edit_title);
		tbGroup = (RadioGroup) findViewById(R.id.radiogroup_btns);
		mSealTb = (RadioButton) findViewById(R.id.tb_seal);
		mImgTb = (RadioButton) findViewById(R.id.tb_pic);

		ViewGroup mViewGroup = (ViewGroup) findViewById(R.id.btns_bottom_parent);

		DisplayMetrics metrices = Config.getDisplayMetrics(this);
		int screenWidth = metrices.widthPixels;
		// The highlight is one fifth of the screen wide, for example 216 px on a 1080 px screen.
		// It is inserted at index 0 so it draws behind the buttons.
		FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(screenWidth / 5,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		imgParams.gravity = Gravity.LEFT | Gravity.TOP;
		img = new ImageView(this);
		img.setImageResource(R.drawable.newnoteview_ic_bg);
		img.setLayoutParams(imgParams);
		mViewGroup.addView(img, 0);

		FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(screenWidth / 5,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		img_soundCover = new ImageView(this);
		img_soundCover.setImageResource(R.drawable.newnoteview_ic_bg);
		coverParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		img_soundCover.setLayoutParams(coverParams);
		img_soundCover.setVisibility(View.GONE);
		mViewGroup.addView(img_soundCover, 0);

		mTopTextPanal = findViewById(R.id.top_word_panal);
		// The text panel gets a repeating, dithered tile of record_item_bg as its background.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.record_item_bg);
		BitmapDrawable drawable = new BitmapDrawable(bitmap);
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		drawable.setDither(true);
		mTopTextPanal.setBackgroundDrawable(drawable);
		mTopImgPanal = findViewById(R.id.top_img_panal);
		mTopAudioPanal = findViewById(R.id.top_audio_panal);
		mBottomSealPanal = findViewById(R.id.bottom_seal_panal);
		mBottomPicPanal = findViewById(R.id.bottom_img_pannal);
		mBottomAudioPanal = findViewById(R.id.bottom_audio_panal);

		mGridPics = (GridView) findViewById(R.id.pics_grid);

		mCbxWeibo = (CheckBox) findViewById(R.id.sync_to_weibo);
		mCbxQWeibo = (CheckBox) findViewById(R.id.sync_to_qweibo);

		mTxtCount = (TextView) findViewById(R.id.text_word_count);
		ingTime = (TextView) findViewById(R.id.text_ing_time);
		audioTimeTxt = (TextView) findViewById(R.id.text_sound_time);
		mTxtTitle.setOnClickListener(this);
		mTxtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.item_arrow_d, 0);
		mTxtTitle.setCompoundDrawablePadding(5);
		mTxtTitle.setBackgroundResource(R.drawable.titlebar_title_bg);
		mTxtTitle.setPadding(20, 0, 20, 0);

		mCbxWeibo.setOnCheckedChangeListener(this);
		mCbxQWeibo.setOnCheckedChangeListener(this);

		ImageButton btnLeft = (ImageButton) findViewById(R.id.btn_left);
		ImageButton btnRight = (ImageButton) findViewById(R.id.btn_right);
		btnLeft.setVisibility(View.VISIBLE);
		btnRight.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);

		tbGroup.setOnCheckedChangeListener(this);

		processIncomingIntent();
		refreshDate();

		// Shows the count for text already placed by the intent. The watcher then keeps it current
		// after every edit.
		mTxtCount.setText(mEdtContent.getText().length() + "/" + MAX_NUM);
		mEdtContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mTxtCount.setText(s.toString().length() + "/" + MAX_NUM);
			}
		});

		mPicsAdapter = new PicsGridAdapter();
		mGridPics.setAdapter(mPicsAdapter);

		initSealPanal();

		mSealTb.setOnClickListener(this);

	}

	/**
	 * Record types get the seal pager, page dots and, when editing, the saved seal. Marker types
	 * hide the seal image and show the title row instead. Pictures and any loaded audio are then
	 * shown, now that the adapter exists.
	 */
	private void initSealPanal() {

		ImageView sealImg = (ImageView) findViewById(R.id.img_seal);
		if (type != EDIT_MARKER && type != NEW_MARKER && type != RECORD_TO_MARKER) {
			vPager.setAdapter(new SmileyPagerAdapter(this, Seal.values()));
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
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

			if (type == EDIT_RECORD) {
				sealImg.setImageResource(Seal.getSealSourceID(sealName));
			}

			initSealBottomView();

			mEdtContent.setPadding(20, 0, 10, 0);
		} else if (type == EDIT_MARKER || type == NEW_MARKER
				|| type == RECORD_TO_MARKER) {
			sealImg.setVisibility(View.INVISIBLE);
			findViewById(R.id.ly_title).setVisibility(View.VISIBLE);
		}
		onPicsChanged();

		if (mOritionAudioPath != null) {
			showAudioPlayView();
			findViewById(R.id.ly_audio).setVisibility(View.VISIBLE);
			initAudioView();
		}
	}

	/**
	 * The number of dots is the ceiling of seals / IMG_NUM_ON_ONE_PAGER. For example 30 seals give
	 * 2 full pages plus a remainder of 6, so 3 dots, with the first one highlighted.
	 */
	private void initSealBottomView() {
		mGuideLy = (LinearLayout) findViewById(R.id.linear_guide);
		int count = Seal.values().length / IMG_NUM_ON_ONE_PAGER;
		int lastCount = Seal.values().length % IMG_NUM_ON_ONE_PAGER;
		if (lastCount > 0)// 因为总数不一定是IMG_NUM_ON_ONE_PAGER的倍数，如果有余下的图片，需要加一页
			count++;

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
	 * An ACTION_SEND share fills the text and accepts one stream. The stream's content or file URI
	 * becomes a path, and only a path whose last four characters, lower-cased, are ".png", ".jpg"
	 * or ".gif" is attached; for example "b.JPG" passes. Shared notes keep type NEW_RECORD. Every
	 * other intent goes to initRecordDate.
	 */
	@SuppressLint("DefaultLocale")
	private void processIncomingIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_SEND)) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey(Intent.EXTRA_TEXT)) {
					mEdtContent.setText(intent
							.getStringExtra(Intent.EXTRA_TEXT));
				}
				if (extras.containsKey(Intent.EXTRA_STREAM)) {
					Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					String path = null;
					if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
						path = Utils
								.convertMediaUriToPath(getContentResolver(),
										uri);
					} else if (uri.getScheme().equals(
							ContentResolver.SCHEME_FILE)) {
						path = uri.getPath();
					}

					if (path != null) {
						String ext = path.substring(path.length() - 4)
								.toLowerCase();
						if (ext.equals(".png") || ext.equals(".jpg")
								|| ext.equals(".gif")) {
							mPicList.add(path);
							onPicsChanged();
							Log.d("NeoBaby", "Image file added: " + path);
						} else {
							Utils.showToast(this, "不是图片文件：" + path);
							return;
						}

					}
				}
			}
		} else {
			Bundle extras = intent.getExtras();
			initRecordDate(extras);
		}

	}

	/**
	 * Bundle.getInt returns 0 for a missing EDIT_TYPE, so type stays NEW_RECORD. Album and camera
	 * types open their pickers straight away. The audio type checks the audio tab, which runs
	 * onCheckedChanged before the buttons are measured.
	 */
	private void initRecordDate(Bundle extras) {
		if (extras != null) {
			int editType = extras.getInt(EDIT_TYPE);
			if (editType != 0) {
				type = editType;
				recordId = extras.getLong(RECORD_ID);
				switch (type) {
				case NEW_MARKER:
					String title = extras.getString(MARKER_TITLE);
					if (title != null)
						setMarkerTitle(title);
					break;
				case EDIT_RECORD:
				case EDIT_MARKER:
				case RECORD_TO_MARKER:
					setRecordDate(recordId);
					preTitle = extras.getString("preTitle");
					break;
				case NEW_RECORD_WITH_ALBUM:
					onBtnPicClick();
					break;
				case NEW_RECORD_WITH_CAMERA:
					onBtnCameraClick();
					break;
				case NEW_RECORD_WITH_AUDIO:
					tbGroup.check(R.id.tb_audio);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Loads the row's text, time, seal and marker title and keeps the originals for showAlert.
	 * Files are loaded first, so mPicList and the recorder's file are set before the views are
	 * filled.
	 */
	private void setRecordDate(long recordId) {
		Uri uri = Database.Record.CONTENT_URI;

		String[] projection = { "content", "record_time", "seal",
				"mark_title" };
		String selection = "_id=?";
		String[] selectionArgs = new String[] { String.valueOf(recordId) };

		Cursor cursor = managedQuery(uri, projection, selection, selectionArgs,
				null);
		if (cursor.moveToNext()) {
			String content = cursor.getString(0);
			mOritionContent = content;
			long recordTime = cursor.getLong(1);
			sealName = cursor.getString(2);
			// 从数据库中获取里程碑标题，存放在全局变量mOritionTitle中，若当前可编辑，则与编辑后的标题相比较
			String markerTitle = cursor.getString(3);
			mOritionTitle = markerTitle;

			setImgAndAudioDate(recordId);
			setMarkerTitle(markerTitle);
			setContent(content);
			setTime(recordTime);
			if(type==EDIT_MARKER){
				setMarkerTitle(markerTitle);
			}
		}
	}

	private void setMarkerTitle(String markerTitle) {
		if (markerTitle != null)
			mEdtTitle.setText(markerTitle);
	}

	private void setTime(long recordTime) {
		mDate = new Date(recordTime);
		refreshDate();
	}

	private void setContent(String content) {
		mEdtContent.setText(content);
	}

	// 编辑时，设置原始路径
	private void setImgAndAudioDate(long recordId) {
		Uri uri = Database.File.CONTENT_URI;
		String selection = "record_id=?";
		String[] projection = new String[] { "_id", "type", "file_path",
				"server_uri" };
		String[] selectionArgs = new String[] { String.valueOf(recordId) };
		String sortOrder = " _id";// 按照id正序排列
		Cursor cursor = managedQuery(uri, projection, selection, selectionArgs,
				sortOrder);
		while (cursor.moveToNext()) {
			String type = cursor.getString(1);
			String path = cursor.getString(2);
			String sUri = cursor.getString(3);
			if (type.equals("img")) {
				// 添加照片路径
				if (path != null)
					mOritionList.add(path);
				else {
					if (sUri != null) {
						mOritionList.add(sUri);
					}
				}
			} else if (type.equals("sound")) {// 添加录音路径,网络的资源无法支持
				if (path != null) {
					mOritionAudioPath = path;
					audioRecorder.setmFileName(path);
				}
			}
		}
		if (mOritionList != null && mOritionList.size() > 0) {
			initPicList(mOritionList);
		}
	}

	/*
	 * 1.判断当前图片是否是网络资源，若是网络资源，不做文件判断
	 */
	private void initPicList(ArrayList<String> oritionList) {
		if (oritionList != null)
			for (String str : oritionList) {
				if (str != null)
					if (isNetUri(str)) {
						mPicList.add(str);
					} else {
						File file = new File(str);
						if (file.exists() && file.length() > 0) {
							mPicList.add(str);
						}
					}
			}
	}

	/**
	 * Edits are compared with what was loaded; new notes are checked for any content at all.
	 */
	private void finishWithSaveAlert() {
		if (type == EDIT_MARKER || type == EDIT_RECORD) {
			showAlert();
		} else {
			showSave();
		}
	}

	/**
	 * Closes without asking when there is no text, no picture and no non-empty audio file.
	 */
	private void showSave() {
		String content = mEdtContent.getText().toString();
		String audioPath = audioRecorder.getmFileName();
		File file = new File(audioPath);
		if (TextUtils.isEmpty(content) && mPicList.size() <= 0
				&& (!file.exists() || file.length() <= 0))
			finish();
		else
			showDialog(DIALOG_ALERT_SAVE);
	}

	/**
	 * Both lists are sorted in place so order differences do not count as changes; this also
	 * reorders the grid. Audio counts as changed when the file path moved away from the original,
	 * or when there was no original and a non-empty file now exists. A null original title equals
	 * an empty title.
	 */
	private void showAlert() {
		String content = mEdtContent.getText().toString();
		boolean contentChanged = isContentChanged(content, mOritionContent);

		Collections.sort(mOritionList);
		Collections.sort(mPicList);
		boolean picChanged = !mOritionList.equals(mPicList);

		// 判断音频文件是否改变
		String audioPath = audioRecorder.getmFileName();
		boolean audioChanged = false;
		if (mOritionAudioPath != null) {
			if (!audioPath.equals(mOritionAudioPath)) {
				audioChanged = true;
			} else {
				audioChanged = false;
			}
		} else {
			File file = new File(audioPath);
			if (file.exists() && file.length() > 0) {
				audioChanged = true;
			}
		}

		// 判断标题是否改变
		boolean titleChanged = false;
		String titleStr = mEdtTitle.getText().toString();
		if (mOritionTitle == null) {
			if (!titleStr.equals(""))
				titleChanged = true;
		} else {
			if (!titleStr.equals(mOritionTitle)) {
				titleChanged = true;
			} else {
				titleChanged = false;
			}
		}
		if (!contentChanged && !picChanged && !audioChanged && !titleChanged) {
			finish();
		} else {
			showDialog(DIALOG_ALERT_SAVE);
		}
	}

	/**
	 * Returns true when exactly one side is null or the strings differ.
	 */
	private boolean isContentChanged(String content, String originalContent) {
		if ((content != null && originalContent == null)
				|| (content == null && originalContent != null)
				|| (!content.equals(originalContent))) {
			return true;
		}
		return false;
	}

	/**
	 * Hides the keyboard only if it is known to be showing, using the content field's window
	 * token.
	 */
	private void hideInputKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (mLastKeyboardShowed == true) {
			imm.hideSoftInputFromWindow(mEdtContent.getWindowToken(), 0);
		}
	}

	/**
	 * Shows the text panel and hides the audio and picture panels. The bottom seal panel is left
	 * as it was, because the seal button and keyboard callbacks control it.
	 */
	private void onSealTbChckChanged() {
		mTopTextPanal.setVisibility(View.VISIBLE);
		mTopAudioPanal.setVisibility(View.GONE);
		mTopImgPanal.setVisibility(View.GONE);
		mBottomAudioPanal.setVisibility(View.GONE);
		mBottomPicPanal.setVisibility(View.GONE);
		startPushAnimation(mTopTextPanal, false);
	}

	/**
	 * The current selection is passed in so the list activity can start from it. Its result
	 * replaces mPicList in onActivityResult.
	 */
	private void onBtnPicClick() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setClass(this, ImageListActivity.class);
		intent.setType("image/*");
		intent.putStringArrayListExtra("pics", mPicList);
		startActivityForResult(intent, REQ_SELECT_PIC);
	}

	/**
	 * Opens the camera activity with "key" 1. Its result is appended to the pictures.
	 */
	private void onBtnCameraClick() {
		Intent intent = new Intent(this, Camera.class);
		intent.putExtra("key", 1);
		startActivityForResult(intent, REQ_CAPTURE_PIC);
	}

	/**
	 * Filled only when the saved audio path is the original one, so saveRecodFile can copy the
	 * known server URI into the re-inserted sound row.
	 */
	private String serverSoundsRUI;

	/**
	 * Returns the server_uri of the first sound file row for the record, or null when there is no
	 * such row.
	 */
	private String getServerSoundsURI(long recordID) {
		String serverURI = null;
		String[] projection = { "server_uri" };
		String selection = "record_id=? AND type=?";
		String[] selectionArgs = { String.valueOf(recordID), "sound" };
		Cursor cursor = managedQuery(Database.File.CONTENT_URI,
				projection, selection, selectionArgs, null);
		if (cursor.moveToNext())
			serverURI = cursor.getString(0);
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		return serverURI;

	}

	/**
	 * Validation comes first: marker types need a title and then at least one picture, and the
	 * image tab is opened to prompt for one. Playback or recording is stopped so the audio file is
	 * complete before it is saved or shared. Shares are sent before the database work.
	 */
	private void saveOrAlertRecord() {
		boolean needAlert = alertEditTitle();
		if (needAlert) {
			mEdtTitle.requestFocus();
			Toast.makeText(this, "亲，里程碑标题不能为空噢！", Toast.LENGTH_LONG).show();
		} else if (alertSltPic()) {
			if (!mImgTb.isChecked())
				mImgTb.setChecked(true);
			Toast.makeText(this, "亲，里程碑图片不能为空噢！", Toast.LENGTH_LONG).show();
		} else {
			// 保存前先判断是否正在录音/播放
			int mode = audioRecorder.getPlayMode();
			if (mode == AudioRecorder.PLAY_MODE_ING) {// 正在播放
				audioRecorder.stopPlay();
			}

			mode = audioRecorder.getMode();
			if (mode == AudioRecorder.MODE_ING) {// 正在录音
				audioRecorder.onRecord(false);
			}

			if (mCbxWeibo.isChecked()
					&& WeiboWrapper.getInstance(this).isBound()) {
				sendToWeibo();
			}
			if (mCbxQWeibo.isChecked() && QQWrapper.getInstance(this).isBound()) {
				sendToQWeibo();
			}

			final Record record = new Record();
			record.setContent(mEdtContent.getText().toString());
			record.setRecordTime(mDate.getTime());
			record.setSeal(sealName);

			ArrayList<RecordFile> files = new ArrayList<RecordFile>();
			// Pictures go into the file list if they are remote or exist on disk. saveRecord and
			// alertRecord filter them again.
			for (String str : mPicList) {
				File file = new File(str);
				if (isNetUri(str) || (file != null && file.exists())) {
					RecordFile mImg = new RecordFile();
					mImg.setFilePath(str);
					mImg.setType("img");
					files.add(mImg);
				}
			}

			// 判断录音文件是否存在
			boolean isAudioRecorderChange = false;
			String audioPath = audioRecorder.getmFileName();
			File file = new File(audioPath);
			if (file.exists() && file.length() > 0) {
				RecordFile audioFile = new RecordFile();
				audioFile.setFilePath(audioPath);
				audioFile.setType("sound");
				files.add(audioFile);
				// True when the kept clip is the originally loaded one. Its server URI is read
				// here, before dltNoExistFile deletes the original sound row, so alertRecord can
				// re-insert the row carrying that URI.
				isAudioRecorderChange = (audioPath.equals(mOritionAudioPath));
				if (isAudioRecorderChange) {// 存放发布声音之后获取的uri
					serverSoundsRUI = getServerSoundsURI(recordId);
				}

			}

			switch (type) {
			case NEW_RECORD:
			case NEW_RECORD_WITH_ALBUM:
			case NEW_RECORD_WITH_CAMERA:
			case NEW_RECORD_WITH_AUDIO:
				record.setType("record");
				saveRecord(files, record);
				break;
			case NEW_MARKER:
			// A new marker is inserted, then any placeholder rows (init_marker "init") with the
			// same title are removed. A broadcast tells listeners to refresh markers.
			case RECORD_TO_MARKER: {
				record.setType("marker");
				record.setMkTitle(mEdtTitle.getText().toString());

				saveRecord(files, record);
				editCurRecord(record.getMkTitle());
				// 点击保存后，发送广播通知更新里程碑
				Intent intent = new Intent();
				intent.setAction("cn.talsarel.neorecord.UpdateMarker.Receiver");
				sendBroadcast(intent);
				break;
			}
			case EDIT_MARKER: {
				/*
				 * 1.先进行记录的编辑更新 2.判断标题是否改变 3.若改变，判断标题是否是初始化的里程碑, 若是，则重新增添该初始化数据项 4.若不是，则不做新增操作
				 * 5.重新绘制ui
				 */
				dltNoExistFile();
				record.setMkTitle(mEdtTitle.getText().toString());
				alertRecord(files, record);
				String[] milestones = getResources().getStringArray(
						R.array.milestone_list);
				ArrayList<String> init_list = new ArrayList<String>(
						Arrays.asList(milestones));

				// When the old title was one of the milestone_list placeholders and it has
				// changed, the placeholder for the old title is restored and any placeholder for
				// the new title is removed. Otherwise only the new title's placeholder is removed.
				boolean isEditRecord = editRecordState(init_list,
						preTitle, record.getMkTitle());
				if (isEditRecord) {// 编辑初始化项目
					editRecordAndInit(preTitle, record.getMkTitle());
				} else {// 编辑非初始化项目
					editCurRecord(record.getMkTitle());
				}
				// 点击保存后，发送广播通知更新里程碑
				Intent intent = new Intent();
				intent.setAction("cn.talsarel.neorecord.UpdateMarker.Receiver");
				sendBroadcast(intent);
				break;
			}
			case EDIT_RECORD:
				// File rows for removed originals and the original audio are deleted first.
				// alertRecord then updates the record and inserts rows only for files missing from
				// mOritionList.
				dltNoExistFile();
				alertRecord(files, record);
				break;
			}

			// Every save branch ends here, telling the caller the data changed.
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private boolean isNetUri(String str) {
		// Any string containing "http" counts as remote. Such entries skip the file-exists checks
		// in initPicList and in the save loop.
		if (str != null && str.contains("http") || str.contains("https"))
			return true;
		else
			return false;
	}

	/**
	 * Returns the placeholder markers, rows whose init_marker is "init", newest record_time first,
	 * as maps with "title" and the row "id" as a string.
	 */
	public List<HashMap<String, String>> getList_InitView() {
		List<HashMap<String, String>> init_titles = new ArrayList<HashMap<String, String>>();
		String[] projection = new String[] { "_id", "mark_title" };
		String selection = "init_marker = ?";
		String[] selectionArgs = new String[] { "init" };
		String sql = "record_time desc  ";
		// 根据里程碑类型只查询初始化的里程碑
		Cursor cursor = getContentResolver().query(DBContentprovider.URI_RECORD,
				projection, selection, selectionArgs, sql);
		int titleIndex = cursor.getColumnIndex("mark_title");
		int idIndex = cursor.getColumnIndex("_id");
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			String title = cursor.getString(titleIndex);
			int id = cursor.getInt(idIndex);

			map.put("title", title);
			map.put("id", String.valueOf(id));
			init_titles.add(map);
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();
		return init_titles;
	}

	// 信息编辑记录
	private void editCurRecord(String title) {
		// Deletes every placeholder whose title equals the given title, so a real marker with that
		// title replaces its placeholder.
		List<HashMap<String, String>> init_titles = getList_InitView();
		for (HashMap<String, String> map : init_titles) {
			String initTitle = map.get("title");
			String id = map.get("id");
			if (initTitle.equals(title)) {
				String where = "_id=?";
				String[] selectionArgs = new String[] { id };
				// 删除数据库该条记录数据
				getContentResolver().delete(DBContentprovider.URI_RECORD,where, selectionArgs);
			}
		}
	}

	// 信息编辑标题
	private boolean editRecordState(ArrayList<String> init_list,
			String preTitle, String title) {
		// For example preTitle "X" in the list renamed to "Y" returns true. If preTitle is not in
		// the list, or the title is unchanged, it returns false.
		boolean flag = false;
		for (String item : init_list) {
			if (item.equals(preTitle)) {
				if (!preTitle.equals(title)) {
					flag = true;
				}
			}
		}
		return flag;
	}

	private void editRecordAndInit(String preTitle, String title) {
		// Restores the placeholder for the old title before removing any placeholder for the new
		// one.
		increaseInitMistoneRecord(preTitle);
		editCurRecord(title);
	}

	// 增添初始化的里程碑数据
	private void increaseInitMistoneRecord(String title) {
		// Each list item equal to title inserts a placeholder row. Its record_time is
		// Long.MAX_VALUE - (8 - i), where i is the first index of title; for example i = 3 gives
		// MAX_VALUE - 5. This puts it above real timestamps in the descending sort of
		// getList_InitView. A title listed twice inserts two rows with the same time.
		String[] list = getResources().getStringArray(R.array.milestone_list);
		ArrayList<String> lists = new ArrayList<String>(Arrays.asList(list));
		for (String item : lists) {
			if (item.equals(title)) {
				int i = lists.indexOf(title);
				ContentValues values = new ContentValues();
				values.put("user_id", 1);
				values.put("mark_title", list[i]);
				values.put("record_time", Long.MAX_VALUE - (8 - i));
				values.put("type", "marker");
				values.put("init_marker", "init");
				getContentResolver().insert(DBContentprovider.URI_RECORD, values);
			}
		}
	}

	/**
	 * 1.判断标题是否为空 (添加里程碑的情况)
	 * 2.里程碑不管是否是编辑添加的情况都不能为空
	 */
	private boolean alertEditTitle() {
		// Only marker types require a title; an empty or missing title blocks the save.
		return (type == RECORD_TO_MARKER
				|| type == NEW_MARKER || type == EDIT_MARKER)
				&& TextUtils.isEmpty(mEdtTitle.getText());
	}

	/**
	 * 1.判断图片是否为空,图片列表和相册浏览布局 (添加里程碑的情况) 2.图片不能为空
	 */
	private boolean alertSltPic() {
		// Marker types need at least one attached picture.
		return (type == RECORD_TO_MARKER
				|| type == NEW_MARKER || type == EDIT_MARKER)
				&& (mPicList == null || mPicList.size() == 0);
	}

	/**
	 * Overwrites the record row keyed by recordId with the new content, time, title and seal, and
	 * sets its type for the two edit kinds. Files already in mOritionList keep their existing
	 * rows. Other files get a new row only if they are local and non-empty; anything else is
	 * dropped from the list.
	 */
	private void alertRecord(ArrayList<RecordFile> files, Record record) {
		ContentResolver resolver = getContentResolver();
		// 存放文字和时间，根据记录id
		Uri uri = DBContentprovider.URI_RECORD;
		String where = "_id=?";
		String[] selectionArgs = new String[] { String.valueOf(recordId) };
		ContentValues values = new ContentValues();
		values.put("content", record.getContent());
		values.put("record_time", record.getRecordTime());
		values.put("mark_title", record.getMkTitle());
		values.put("seal", record.getSeal());
		if (type == EDIT_MARKER) {
			values.put("type", "marker");
		} else if (type == EDIT_RECORD) {
			values.put("type", "record");
		}
		resolver.update(uri, values, where, selectionArgs);

		Iterator<RecordFile> iterator = files.iterator();
		while (iterator.hasNext()) {// 根据记录ID添加新的文件路径
			RecordFile img = iterator.next();

			// 如果该文件在原先图片列表中没有，就添加
			String path = img.getFilePath();
			if (!mOritionList.contains(path)) {
				File file = new File(path);
				if (file.exists() && file.length() > 0) {
					int id = saveRecodFile(path, recordId, img.getType());
					img.setId(id);
				} else
					iterator.remove();

			}

		}
	}

	// 保存图片/音频路径到数据库.存放资源路径
	private int saveRecodFile(String path, long recordIdValue, String type) {

		// New file rows get server_side_id -1. A sound row also gets serverSoundsRUI when one was
		// found.
		ContentValues fileValues = new ContentValues();
		fileValues.put("record_id", recordIdValue);
		fileValues.put("file_path", path);
		fileValues.put("server_side_id", -1);
		fileValues.put("type", type);
		if ("sound".equals(type) && !TextUtils.isEmpty(serverSoundsRUI))
			fileValues.put("server_uri", serverSoundsRUI);
		Uri fileUri = getContentResolver().insert(
				DBContentprovider.URI_FILE, fileValues);
		// The provider's insert URI ends in the new row id, for example ".../57" returns 57.
		return Integer.valueOf(fileUri.getLastPathSegment());
	}

	// 删除已被移除的原始图片及原始录音在数据库中的记录
	private void dltNoExistFile() {
		// Deletes file rows for originals no longer in mPicList. The original audio row is always
		// deleted; alertRecord adds it back if the file is still attached.
		for (String str : mOritionList) {
			if (!mPicList.contains(str))
				dltFile(str);
		}
		dltFile(mOritionAudioPath);
	}

	private void dltFile(String str) {
		if (str != null) {
			ContentResolver resolver = getContentResolver();
			Uri url = Database.File.CONTENT_URI;
			// The path is used as a LIKE pattern against both the local path and the server URI,
			// so rows are matched by either column.
			String where = " file_path LIKE ? OR server_uri LIKE ?";
			String[] selectionArgs = new String[] { str, str };
			resolver.delete(url, where, selectionArgs);
		}
	}

	/**
	 * Inserts the record row, takes its id from the returned URI, then adds one file row per
	 * local, non-empty file. Entries without such a file, including remote URIs, are removed from
	 * the list instead.
	 */
	private void saveRecord(ArrayList<RecordFile> files, Record record) {
		// 存放文字和时间，根据记录id
		ContentValues values = new ContentValues();
		values.put("content", record.getContent());
		values.put("record_time", record.getRecordTime());
		values.put("user_id", Config.getUserId(this));
		values.put("seal", sealName);
		values.put("server_side_id", -1);
		values.put("type", record.getType());
		values.put("mark_title", record.getMkTitle());
		Uri uri = getContentResolver().insert(
				DBContentprovider.URI_RECORD, values);// 插入值后返回Uri的值
		record.setId(Integer.valueOf(uri.getLastPathSegment()));// 返回最后一个路径，也就是id值

		Iterator<RecordFile> iterator = files.iterator();
		while (iterator.hasNext()) {
			RecordFile img = iterator.next();
			// 存放资源路径,首先判断文件是否存在
			File file = new File(img.getFilePath());
			if (file.exists() && file.length() > 0) {
				ContentValues fileValues = new ContentValues();
				fileValues.put("record_id", record.getId());
				fileValues.put("file_path", img.getFilePath());
				fileValues.put("server_side_id", -1);
				fileValues.put("type", img.getType());
				Uri fileUri = getContentResolver().insert(
						DBContentprovider.URI_FILE, fileValues);
				img.setId(Integer.valueOf(fileUri.getLastPathSegment()));
			} else {
				iterator.remove();
			}
		}
	}

	/**
	 * At most the first three pictures are sent. For three or fewer, the list is mPicList itself,
	 * not a copy. ImageUtils.newBitmap turns them into one path, which is posted with the text
	 * through WeiboTask.
	 */
	private void sendToWeibo() {
		String info = getWeiboInfo();
		ArrayList<String> list = new ArrayList<String>();

		if (mPicList.size() > 3) {
			for (int i = 0; i < 3; i++) {
				list.add(mPicList.get(i));
			}
		} else {
			list = mPicList;
		}
		String picPath = ImageUtils.newBitmap(this, list);
		new WeiboTask(this).execute(info, picPath);
	}

	/**
	 * The text is built as title + "：", then content + "。", then the sound link. For example title
	 * "T" and content "C" give "T：C。". With no title and no content a formatted default line is
	 * used instead, and the audio-only wording applies when there are no pictures but a non-empty
	 * audio file exists.
	 */
	private String getWeiboInfo() {
		String info = "";
		String content = mEdtContent.getText().toString();
		CharSequence titleStr = mEdtTitle.getText();
		if (!TextUtils.isEmpty(titleStr)) {
			info = info + titleStr + "：";
		} else {
			if (TextUtils.isEmpty(content)) {
				String audioPath = audioRecorder.getmFileName();
				File file = new File(audioPath);
				if (mPicList.size() < 1 && file.exists() && file.length() > 0) {
					// 如果内容为空，又没有图片，只有语音，那么也是仅仅录音
					String frmStr = this.getString(R.string.weibo_record_sound);
					info = info
							+ String.format(frmStr, Config.getNeckName(this
									.getApplicationContext()));
				} else {
					String frmStr = this.getString(R.string.weibo_record);
					info = info
							+ String.format(frmStr, Config.getNeckName(this
									.getApplicationContext()));
				}
			}
		}
		if (!TextUtils.isEmpty(content)) {
			info = info + content + "。";
		}
		PostSoundsUtils utils = new PostSoundsUtils(this);
		// The server sound URI is looked up by recordId, which is still 0 for new notes.
		String soundsURI = utils.getServerSoundURI(recordId);
		if (!TextUtils.isEmpty(soundsURI)) {
			info = info + " " + this.getString(R.string.weibo_record_sounds)
					+ soundsURI;
		}
		return info;
	}

	/**
	 * Same three-picture limit and text as sendToWeibo, sent through QQWrapper.sendToQweibo.
	 */
	private void sendToQWeibo() {
		String info = getWeiboInfo();
		ArrayList<String> list = new ArrayList<String>();

		if (mPicList.size() > 3) {
			for (int i = 0; i < 3; i++) {
				list.add(mPicList.get(i));
			}
		} else {
			list = mPicList;
		}
		String picPath = ImageUtils.newBitmap(this, list);
		QQWrapper.sendToQweibo(this, info, picPath);
	}

	/**
	 * An empty list hides both the grid and the count badge. Otherwise the adapter is refreshed,
	 * if it already exists, and the badge is updated.
	 */
	private void onPicsChanged() {
		ImageView img = (ImageView) findViewById(R.id.img_num);
		if (mPicList.size() == 0) {
			mGridPics.setVisibility(View.GONE);
			img.setVisibility(View.GONE);
		} else {
			mGridPics.setVisibility(View.VISIBLE);
			if (mPicsAdapter != null) {
				mPicsAdapter.notifyDataSetChanged();
			}
			notifyImgNumChanged(img, mPicList.size());
		}
	}

	/**
	 * Sizes 1 to 9 each have their own badge image and 10 or more use num9p. Padding is relative
	 * to the image tab, with a fixed fallback before layout.
	 */
	private void notifyImgNumChanged(ImageView numImg, int size) {
		if (size >= 1 && numImg != null) {
			int width = mImgTb.getWidth();
			int height = mImgTb.getHeight();
			if (width == 0) {
				numImg.setPadding(25, 5, 0, 0);
			} else {
				numImg.setPadding(width / 3, height / 8, 0, 0);
			}
			switch (size) {
			case 1:
				numImg.setImageResource(R.drawable.num1);
				break;
			case 2:
				numImg.setImageResource(R.drawable.num2);
				break;
			case 3:
				numImg.setImageResource(R.drawable.num3);
				break;
			case 4:
				numImg.setImageResource(R.drawable.num4);
				break;
			case 5:
				numImg.setImageResource(R.drawable.num5);
				break;
			case 6:
				numImg.setImageResource(R.drawable.num6);
				break;
			case 7:
				numImg.setImageResource(R.drawable.num7);
				break;
			case 8:
				numImg.setImageResource(R.drawable.num8);
				break;
			case 9:
				numImg.setImageResource(R.drawable.num9);
				break;
			default:
				numImg.setImageResource(R.drawable.num9p);
				break;
			}
			numImg.setVisibility(View.VISIBLE);
		}
	}

	private RadioGroup tbGroup;
	/**
	 * Starts on the seal tab, matching the initial panel, so onImgTbCheckChanged picks its
	 * animation direction on the first switch.
	 */
	private int lastBtn = R.id.tb_seal;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int width = mSealTb.getWidth();
		img.setVisibility(View.VISIBLE);
		img_soundCover.setVisibility(View.GONE);
		if (checkedId == R.id.tb_seal) {
			onSealTbChckChanged();
			moveFrontBg(img, startLeft, 0, 0, 0);
			startLeft = 0;
		} else if (checkedId == R.id.tb_pic) {
			onImgTbCheckChanged();
			moveFrontBg(img, startLeft, width, 0, 0);
			startLeft = width;
		} else if (checkedId == R.id.tb_audio) {
			onAudioTbCheckChanged();
			if (width == 0) {
				img.setVisibility(View.GONE);
				img_soundCover.setVisibility(View.VISIBLE);
				width = Config.getDisplayMetrics(this).widthPixels / 5;
			}
			moveFrontBg(img, startLeft, 2 * width, 0, 0);
			startLeft = 2 * width;
		}
		lastBtn = checkedId;
	}

	// 按钮背景移动动画
	private void moveFrontBg(View v, int startX, int toX, int startY, int toY) {
		TranslateAnimation anim = new TranslateAnimation(startX, toX, startY,
				toY);
		anim.setDuration(200);
		anim.setFillAfter(true);
		v.startAnimation(anim);
	}

	/**
	 * true loads push_left_out and false loads push_left_in.
	 */
	private void startPushAnimation(View v, boolean isFromLeft) {
		Animation anim = null;
		if (isFromLeft) {
			anim = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		} else {
			anim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		}
		v.startAnimation(anim);
	}

	/**
	 * Its image views are looked up when the adapter is constructed in initSealPanal, after
	 * setContentView.
	 */
	private class SmileyPagerAdapter extends SmileyPagerBaseAdapter {

		final ImageView sealImg = (ImageView) findViewById(R.id.img_seal);
		final ImageView sealView = (ImageView) findViewById(R.id.img_slt_seal);

		public SmileyPagerAdapter(Context context, Seal[] sers) {
			super(context, sers);
		}

		/**
		 * Moves the overlay seal from the tapped cell toward the seal image. It starts a third of
		 * the cell's width right of the cell's x, 1.2 cell heights above the cell, and ends 1.95
		 * seal heights above the seal image's y.
		 */
		private void showAmin(int[] location, int[] location2, View v, View sv) {

			int x = location[0];
			int y = location[1];
			int toX = location2[0];
			int toY = location2[1];
			TranslateAnimation anim = new TranslateAnimation(
					(float) (x + v.getWidth() / 3), toX,
					(float) (y - v.getHeight() * 1.2),
					(float) (toY - sealImg.getHeight() * 1.95));

			anim.setDuration(400);
			anim.setFillAfter(true);
			anim.setAnimationListener(animationListener);
			sv.setVisibility(View.VISIBLE);
			sv.startAnimation(anim);
		}

		@Override
		protected void onGridItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			int[] location = new int[2];
			view.getLocationInWindow(location);
			int[] location2 = new int[2];
			sealImg.getLocationInWindow(location2);
			mSealTb.setBackgroundResource(R.drawable.ic_newnote_keyboard);
			View sealImg = view.findViewById(R.id.img_seal);
			Seal seal = (Seal) sealImg.getTag();
			if (seal != null) {
				sealName = seal.name();
				sealView.setImageResource(Seal.getSealSourceID(sealName));
				showAmin(location, location2, view, sealView);
			}
		}

		/**
		 * When the flight ends, the overlay's animation is cleared and it is hidden, then the
		 * chosen seal is shown in place.
		 */
		private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				sealView.clearAnimation();
				sealView.setVisibility(View.GONE);
				sealImg.setImageResource(Seal.getSealSourceID(sealName));
			}
		};
	}

	/*
	 * 创建时图片列表
	 */
	private class PicsGridAdapter extends BaseAdapter {
		DisplayMetrics metrics = Config
				.getDisplayMetrics(getApplicationContext());

		@Override
		public int getCount() {
			return mPicList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View view = convertView;
			if (view == null) {
				viewHolder = new ViewHolder();

				view = getLayoutInflater().inflate(R.layout.attach_thumb, null);
				viewHolder.image = (ImageView) view.findViewById(R.id.pic);
				viewHolder.btnDelete = (ImageButton) view
						.findViewById(R.id.btn_delete);

				viewHolder.image.setOnClickListener(NewNoteActivity.this);
				viewHolder.btnDelete.setOnClickListener(NewNoteActivity.this);
				int widthPixels = metrics.widthPixels;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					widthPixels = metrics.heightPixels;

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewHolder.image
						.getLayoutParams();
				params.height = params.width = (int) (widthPixels / 3.5);
				viewHolder.image.setLayoutParams(params);
				viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			String path = mPicList.get(position);
			viewHolder.image.setTag(path);
			mImageFetcher.loadImage(path, viewHolder.image);
			viewHolder.btnDelete.setTag(path);
			return view;
		}

		private class ViewHolder {
			private ImageView image;
			private ImageButton btnDelete;
		}
	}

	/**
	 * update current time
	 */
	private class UpTimeAsynTask extends AsyncTask<Byte, Long, Long> {
		public static final byte UPDATE_RECORD_TIME = 0;// 更新录音计时
		public static final byte UPDATE_PLAY_TIME = 1;// 更新播放录音计时

		private byte type;
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat sf = new SimpleDateFormat("mm:ss");

		@Override
		protected Long doInBackground(Byte... params) {
			if (params.length > 0) {
				type = params[0];
				long bgTime = System.currentTimeMillis();
				// t starts at 0, so the first tick after one second shows "00:01".
				long nowTime, t = 0l;
				while (isDoing()) {
					nowTime = System.currentTimeMillis();
					if (nowTime - bgTime >= 1000) {// delay 1 second
						bgTime = nowTime;
						publishProgress(++t);
					}
				}
			}
			return null;
		}

		/**
		 * 判断当前动作是否进入结束
		 */
		private boolean isDoing() {
			// The mode is read through the activity's accessors, so a replaced recorder is seen.
			boolean isDoing = false;
			switch (type) {
			case UPDATE_RECORD_TIME:
				if (getMode() == AudioRecorder.MODE_ING) {// 正在录音
					isDoing = true;
				} else {
					isDoing = false;
				}
				break;
			case UPDATE_PLAY_TIME:
				if (getPlayMode() == AudioRecorder.PLAY_MODE_ING) {// 正在播放
					isDoing = true;
				} else {
					isDoing = false;
				}
				break;
			}
			return isDoing;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			// Seconds become milliseconds and are formatted in UTC so no zone offset is added; for
			// example 75 shows "01:15".
			Date date = new Date(values[0] * 1000);
			sf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String str = sf.format(date);
			switch (type) {
			case UPDATE_RECORD_TIME:
				ingTime.setText(str);
				break;
			case UPDATE_PLAY_TIME:
				audioTimeTxt.setText(str);
				break;
			}
		}

		@Override
		protected void onPostExecute(Long result) {
			// After recording, the counter gives way to the badge and the playback row. After
			// playback, the play icon returns and the label shows the clip's full duration, or
			// "00:00" when it cannot be read.
			switch (type) {
			case UPDATE_RECORD_TIME:
				ingTime.setVisibility(View.GONE);
				showAudioPlayView();
				showAudioView();
				break;
			case UPDATE_PLAY_TIME:
				ImageView img = (ImageView) findViewById(R.id.img_play_sound);
				if (img != null) {
					img.setImageResource(R.drawable.btn_record_play);
					long time = audioRecorder.getDuration();
					if (time != -1) {
						final String timeStr = sf.format(new Date(time));
						audioTimeTxt.setText(timeStr);
					} else {
						audioTimeTxt.setText("00:00");
						Toast.makeText(getApplicationContext(), "暂时无法获取录音时间",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	}

	@Override
	public void showAudioTime() {
		initAudioView();
	}

}
