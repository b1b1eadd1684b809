/*
 * Shows the child's profile header (name, age, height, weight, photo) above a list of account,
 * sharing, feedback, update and backup actions, and runs those actions. FreshTask reloads the
 * header from the children table on each resume. A new photo comes from the camera or the gallery
 * and is cropped, shown, saved under the user's id and uploaded through the shared
 * NetServiceHelper. List rows are drawn and handled by matching their title text, while row 0 is
 * always treated as the login row. The activity binds NetService in onStart, registers broadcast
 * receivers that redraw the list, and needs two back presses within 2000 ms to exit.
 */
package cn.talsarel.neorecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.camera.Camera;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.db.DBSQLOpenHelper;
import cn.talsarel.neorecord.db.Database;
import cn.talsarel.neorecord.measure.MeasureActivity;
import cn.talsarel.neorecord.net.QQWrapper;
import cn.talsarel.neorecord.net.WeiboTask;
import cn.talsarel.neorecord.net.WeiboWrapper;
import cn.talsarel.neorecord.processors.UserInfoProcessor;
import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.neorecord.tasks.GetHeadPhotoAsynTask;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.ImageUtils;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

//更多
public class MoreActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView mListView;
	private TextView mNameTv;
	private TextView mAgeTv;
	private TextView mHeightTv;
	private TextView mWeightTv;
	public RoundedImageView mPhotoIv;
	private BaseAdapter mAdapter;
	private RecordReceiver receiver;
	/**
	 * Row titles from the more_list array, possibly trimmed by filterItems. The adapter and
	 * onItemClick both index this one list by position, so drawn rows and handled taps stay
	 * matched.
	 */
	private ArrayList<String> items;
	private Button mBtnInitData;

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_SET_BABY_ICON = 0;
	public static final int DIALOG_ROLLBACK = 1;
	public static final int DIALOG_UPDATE = 2;
	public static final int DIALOG_UPDATE_PROGRESS = 3;

	/**
	 * Request codes that route results in onActivityResult; REQ_SELECT_BABY_ICON and
	 * REQ_CROP_BABY_ICON share one branch because both return a bitmap in the result Intent.
	 */
	public static final int REQ_SET_BABY_INFO = 1;
	public static final int REQ_RECORD_HEIGHT = 2;
	public static final int REQ_RECORD_WEIGHT = 3;
	public static final int REQ_CAPTURE_BABY_ICON = 4;
	public static final int REQ_SELECT_BABY_ICON = 5;
	public static final int REQ_CROP_BABY_ICON = 6;

	/**
	 * Last value given to setUpdateProgress; it reaches the progress dialog only when
	 * onPrepareDialog runs.
	 */
	private int mUpdateProgress;
	private Button mRollbackBtn;
	/**
	 * Static, so it is shared by every instance of this activity, and it is reset from the Timer
	 * thread scheduled in onKeyDown.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;

	private BroadcastReceiver mWeiboBoundReceiver;
	private BroadcastReceiver mQQBoundReceiver;

	public boolean isConnected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_list);
		mListView = (ListView) findViewById(R.id.list1);
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and the
		// remove call in filterItems would throw UnsupportedOperationException on it.
		items = new ArrayList<String>(Arrays.asList(getResources()
				.getStringArray(R.array.more_list)));
		filterItems();

		// The footer logout button gets no id, so getId() returns View.NO_ID (-1), which is the
		// value onClick checks. setBgAndIcon shows or hides it to match the login state.
		mRollbackBtn = new Button(this);
		mRollbackBtn.setText("注销登录");
		mRollbackBtn.setVisibility(View.VISIBLE);
		mRollbackBtn.setOnClickListener(this);
		mRollbackBtn.setBackgroundResource(R.drawable.btn_yellow_bg);
		mRollbackBtn.setTextColor(getResources().getColor(
				R.color.tab_text_selected));
		// Added before setAdapter, which older platform versions require for footer views.
		mListView.addFooterView(mRollbackBtn);

		mNameTv = (TextView) findViewById(R.id.text_name);
		mAgeTv = (TextView) findViewById(R.id.text_age);
		mHeightTv = (TextView) findViewById(R.id.text_height);
		mWeightTv = (TextView) findViewById(R.id.text_weight);
		mPhotoIv = (RoundedImageView) findViewById(R.id.icon_baby);
		mAdapter = new CircleListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setDividerHeight(0);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(this);

		// Created here but registered in onStart and unregistered in onDestroy.
		receiver = new RecordReceiver();

		// Both bound receivers only redraw the visible rows, so setBgAndIcon reads the new Weibo
		// or QQ bound state and name again.
		mWeiboBoundReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mListView.invalidateViews();
			}
		};

		mQQBoundReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mListView.invalidateViews();
			}
		};

	}

	// 在部分渠道中隐藏“更多应用”
	private void filterItems() {
		// Reads the UMENG_CHANNEL manifest meta-data. On the two listed channels it removes the
		// row whose title equals the given string, so that text must match the array entry
		// exactly.
		try {
			ApplicationInfo appInfo = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			String channel = appInfo.metaData.getString("UMENG_CHANNEL");
			if (channel.equalsIgnoreCase("anzhi")
					|| channel.equalsIgnoreCase("hiapk")) {
				items.remove("更多应用");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// A view with no id can only be the footer logout button here, which opens the
		// confirmation dialog.
		if (v.getId() == -1)
			showDialog(DIALOG_ROLLBACK);
		// The header controls are checked with their ids. The photo opens the source chooser, and
		// the other three start activities whose results come back through onActivityResult.
		if (v.getId() == R.id.icon_baby)
			showDialog(DIALOG_SET_BABY_ICON);
		else if (v.getId() == R.id.btn_baby_info) {// 资料
			Intent intent = new Intent(this, BabyinfoActivity.class);
			startActivityForResult(intent, REQ_SET_BABY_INFO);
		} else if (v.getId() == R.id.btn_height) {// 身高
			Intent intent = new Intent(this, MeasureActivity.class);
			intent.putExtra(MeasureActivity.DATA_TYPE, MeasureActivity.DATA_TYPE_HEIGHT);
			startActivityForResult(intent, REQ_RECORD_HEIGHT);
		} else if (v.getId() == R.id.btn_weight) {// 体重
			Intent intent = new Intent(this, MeasureActivity.class);
			intent.putExtra(MeasureActivity.DATA_TYPE, MeasureActivity.DATA_TYPE_WEIGHT);
			startActivityForResult(intent, REQ_RECORD_WEIGHT);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_UPDATE:
			// VersionInfoAysnTask has set muri: downloading it shows the progress dialog.
			return builder.setMessage("发现新版本，是否下载更新？")
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The progress dialog is shown before the download starts. Its bar
							// reads mUpdateProgress only when onPrepareDialog runs, not on each
							// call to setUpdateProgress.
							showDialog(DIALOG_UPDATE_PROGRESS);
							mServiceHelper.getUdVersion(muri, MoreActivity.this);
						}
					}).setNegativeButton(R.string.cancel, null).create();
		case DIALOG_UPDATE_PROGRESS:
			// Not cancelable, so the user cannot dismiss it while the download runs.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMessage("正在下载新版本...");
			progress.setCancelable(false);
			return progress;
		case DIALOG_SET_BABY_ICON:
			// This local array shadows the items field. Choice 0 opens the in-app camera and any
			// other choice opens the gallery picker.
			final CharSequence[] items = new CharSequence[] {
					getResources().getString(R.string.phone_takePhoto),
					getResources().getString(R.string.native_takePhoto), };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						captureBabyIcon();
					} else {
						selectBabyIcon();
					}
				}
			});
			return builder.create();
		case DIALOG_ROLLBACK:
			// On confirm, the stored user info is deleted. FreshTask then reloads the header for
			// whatever user id Config now returns, and the list is redrawn so row 0 shows the
			// logged-out state and the footer button is hidden.
			builder.setMessage("确定注销登录？")
					.setCancelable(true)
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									UserInfoProcessor
											.deleteUserInfo(getApplicationContext());
									new FreshTask().execute();
									mListView.invalidateViews();
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		default:
			return super.onCreateDialog(id);
		}
	}

	/** 上传孩子头像 */
	private void uploadPhoto(String imagePathFileName) {
		// Delegates to the shared NetServiceHelper and passes this activity along.
		mServiceHelper.uploadPhoto(imagePathFileName, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQ_CAPTURE_BABY_ICON:
			// The Camera activity returns the saved file's path in the "path" extra, and a missing
			// path is reported as a failed capture.
			if (resultCode == android.app.Activity.RESULT_OK && data != null) {
				String path = data.getStringExtra("path");
				if (path == null) {
					Utils.showToast(this, getResources().getString(
							R.string.fail_takePhoto));
					return;
				}
				File file = new File(path);
				// Hands the photo to the system crop action as a 104x104 square with equal aspect
				// values. return-data asks for the cropped bitmap inside the result Intent, which
				// the REQ_CROP_BABY_ICON branch decodes.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(file), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("outputX", 104);
				intent.putExtra("outputY", 104);
				intent.putExtra("aspectX", 104);
				intent.putExtra("aspectY", 104);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, REQ_CROP_BABY_ICON);
			}
			break;
		case REQ_SELECT_BABY_ICON:
		case REQ_CROP_BABY_ICON:
			if (resultCode == android.app.Activity.RESULT_OK && data != null) {
				// Gallery and crop results are both decoded by Utils.getBitmapFromIntent, and a
				// null bitmap ends the flow with a toast.
				Bitmap bitmap = Utils.getBitmapFromIntent(this, data);
				if (bitmap == null) {
					Utils.showToast(this, getResources().getString(
							R.string.fail_takePhoto));
					return;
				}
				// The view is updated before saving, so the new photo shows even if saving the
				// file fails.
				mPhotoIv.setAdjustViewBounds(true);
				mPhotoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				mPhotoIv.setImageBitmap(bitmap);
				// The file path depends on the server-side user id. The upload starts only when
				// saveBitmap returns a file.
				long userId = Config.getLong(this, "user-server-id");
				String path = Config.getBabyIconPath(this, userId);
				File file = Utils.saveBitmap(bitmap, path);
				if (file != null) {
					Utils.showToast(this, "已保存宝宝图标到本地。正在上传到网络...");
					uploadPhoto(file.getPath());
				}
				ContentValues values = new ContentValues();
				values.put("icon_path", path);
			}
			break;
		}
	}

	/** 获取当前身高 */
	private int getCurrentHeight(long childId) {
		Uri uri = Database.Record.CONTENT_URI;
		String selection = "child_id=? AND type=?";
		String[] selectionArgs = new String[] { childId + "", "height" };
		String sortOrder = "record_time DESC";
		Cursor cursor = getContentResolver().query(uri, null, selection,
				selectionArgs, sortOrder);
		int height = 0;
		if (cursor.moveToNext())
			height = cursor.getInt(cursor.getColumnIndex("value"));
		cursor.close();
		return height;
	}

	/** 获取当前体重 */
	private int getCurrentWeight(long childId) {
		Uri uri = Database.Record.CONTENT_URI;
		String selection = "child_id=? AND type=?";
		String[] selectionArgs = new String[] { childId + "", "weight" };
		String sortOrder = "record_time DESC";
		Cursor cursor = getContentResolver().query(uri, null, selection,
				selectionArgs, sortOrder);
		int weight = 0;
		if (cursor.moveToNext())
			weight = cursor.getInt(cursor.getColumnIndex("value"));
		cursor.close();
		return weight;
	}

	/** 拍照 */
	private void captureBabyIcon() {
		Intent intent = new Intent(this, Camera.class);
		// The request code routes the captured path back to the REQ_CAPTURE_BABY_ICON branch.
		intent.putExtra("key", 2);
		startActivityForResult(intent, REQ_CAPTURE_BABY_ICON);
	}

	/** 选取图片 */
	private void selectBabyIcon() {
		// Uses the same crop extras as the crop intent, but at 100x100. The result arrives under
		// REQ_SELECT_BABY_ICON and skips the separate crop step.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("aspectX", 100);
		intent.putExtra("aspectY", 100);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQ_SELECT_BABY_ICON);
	}

	// onCreateDialog调用一次后，调用此函数
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// Dialogs made by onCreateDialog are kept and reused, so the stored progress is applied
		// here each time showDialog shows the dialog again.
		case DIALOG_UPDATE_PROGRESS:
			((ProgressDialog) dialog).setProgress(mUpdateProgress);
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {

		// Actions are chosen by exact title text rather than by position. A renamed array entry
		// must also be renamed here and in setBgAndIcon, or its row does nothing.
		String title = items.get(position);

		if (title.equals("软件设置")) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if (title.equals("新浪微博")) {
			// Works as a toggle: a bound account gets an unbind confirmation, and an unbound one
			// starts binding and redraws the row at once.
			if (WeiboWrapper.getInstance(this).isBound()) {
				unbindWeibo();
			} else {
				WeiboWrapper.getInstance(this).bindWeibo(this);
				mListView.invalidateViews();
			}

		} else if (title.equals("腾讯微博")) {
			QQWrapper qq = QQWrapper.getInstance(this);
			// The internal receiver is created and registered for the browser auth broadcast on
			// the first tap only. It stays registered until onDestroy.
			if (mQQReceiverInternal == null) {
				mQQReceiverInternal = qq.new QQBoundReceiver();
				registerReceiver(mQQReceiverInternal, new IntentFilter(
						"com.tencent.auth.BROWSER"));
			}

			// A bound QQ account asks to unbind, and an unbound one starts binding. The row is
			// redrawn later by mQQBoundReceiver.
			if (qq.isBound()) {// 绑定按钮：解绑
				unbindQQ();
			} else
				qq.bindQQ(this);

		} else if (title.equals("在线客服")) {
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
		} else if (title.equals("分享本软件")) {
			// Sharing posts through Weibo, so an unbound user is first offered the bind flow
			// instead.
			if (WeiboWrapper.getInstance(this).isBound()) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							String info = "还在为给宝宝拍照、写日记、记身高体重发愁么？广大父母的福音来嘞！牛贝贝成长记录App，以后算亲情账的好利器，赶紧来试试 http://www.growth-record.example";
							// WeiboTask posts the promotional text. The second argument is passed
							// as null.
							new WeiboTask(MoreActivity.this).execute(info, null);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;
						}
					}
				};

				new AlertDialog.Builder(this).setTitle("分享本软件")
						.setMessage("要通过新浪微博向粉丝推荐本软件吗？")
						.setPositiveButton("是", listener)
						.setNegativeButton("否", listener).create().show();

			} else {
				// 请求绑定微博
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							WeiboWrapper
									.getInstance(getApplicationContext())
									.bindWeibo(MoreActivity.this);
							mListView.invalidateViews();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;
						}
					}
				};

				new AlertDialog.Builder(this).setTitle("绑定微博")
						.setMessage("可以通过新浪微博将本软件分享给朋友，但您未绑定新浪微博，现在去绑定吗？")
						.setPositiveButton("是", listener)
						.setNegativeButton("否", listener).create().show();
			}
		} else if (title.equals("更多应用")) {
			startActivity(new Intent(this, UmengAppActivity.class));
		} else if (title.equals("关于我们")) {
			Intent it = new Intent(this, AboutUsActivity.class);
			startActivity(it);
		} else if (title.equals("检查更新")) {
			// The update check gets getParent(), the activity that hosts this one when it is
			// embedded, not this activity itself.
			UmengUpdateAgent.forceUpdate(getParent());
		} else if (title.equals("备份")) {
			Intent it = new Intent(this, BackUpActivity.class);
			it.putExtra(BackUpActivity.START_TYPE, BackUpActivity.START_FOR_BACK_UP);
			startActivity(it);
		} else if (title.equals("恢复")) {
			Intent it = new Intent(this, BackUpActivity.class);
			it.putExtra(BackUpActivity.START_TYPE, BackUpActivity.START_FOR_RESTORE);
			startActivity(it);
		}

		// This is checked apart from the title chain. Row 0 is the login row whatever its title,
		// and it opens LoginActivity only when no user is logged in. If row 0's title also matches
		// an action above, both run.
		if (position == 0) {
			boolean isLogin = UserInfoProcessor.isLogin(this);

			if (!isLogin) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
		}
	}

	private void unbindWeibo() {
		// Only the positive button unbinds and redraws. The negative button lets the dialog close
		// by itself.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					WeiboWrapper.getInstance(getApplicationContext())
							.unbindWeibo(getApplicationContext());
					mListView.invalidateViews();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		new AlertDialog.Builder(this).setMessage("要解除新浪微博绑定吗？")
				.setPositiveButton("是", listener)
				.setNegativeButton("否", listener).create().show();

	}

	private void unbindQQ() {
		// Same confirmation flow as unbindWeibo, applied to the Tencent account.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					QQWrapper.getInstance(getApplicationContext()).unbindQQ(
							getApplicationContext());
					mListView.invalidateViews();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		new AlertDialog.Builder(this).setMessage("要解除腾讯微博绑定吗？")
				.setPositiveButton("是", listener)
				.setNegativeButton("否", listener).create().show();

	}

	/**
	 * True once a bindService call made in onStart or getAvatar has succeeded. It keeps later
	 * calls from binding again.
	 */
	private boolean mBound = false;

	@Override
	protected void onStop() {
		super.onStop();
		// Acts only after a successful bind and clears mBound, so the next onStart binds again.
		if (mBound) {
			Intent intent = new Intent(this, NetService.class);
			getApplicationContext().bindService(intent, mServiceHelper, BIND_AUTO_CREATE);
			getApplicationContext().unbindService(mServiceHelper);
			mBound = false;
		}
	}

	/**
	 * One shared helper from NetServiceHelper.get(). It is passed to every bind and unbind call as
	 * the ServiceConnection and also starts the uploads and downloads.
	 */
	private NetServiceHelper mServiceHelper = NetServiceHelper.get();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the receivers registered in onStart. The internal QQ receiver is removed only if
		// a tap on the Tencent row created it.
		unregisterReceiver(receiver);
		unregisterReceiver(mWeiboBoundReceiver);
		unregisterReceiver(mQQBoundReceiver);
		if (mQQReceiverInternal != null)
			unregisterReceiver(mQQReceiverInternal);
	}

	/**
	 * Download address given through setMuri and passed to getUdVersion when the user accepts the
	 * update dialog.
	 */
	private String muri;

	/**
	 * Redraws the list whenever a record success or failure broadcast arrives while it is
	 * registered.
	 */
	class RecordReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Asks the platform to open the file as an Android package archive, which starts the package
	 * installer.
	 */
	public void openFile(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);// 启动
	}

	class FreshTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			// onPostExecute reads these columns by index 0 to 4, so their order here must not
			// change.
			String[] projection = new String[] { "birthday", "icon_path",
					"neck_name", "curheight", "curweight" };
			long userID = Config.getUserId(getApplicationContext());
			// The selection is built from the numeric user id, so there are no selection
			// arguments.
			String selection = " user_id=" + userID;
			Cursor cursor = managedQuery(DBContentprovider.URI_CHILDREN,
					projection, selection, null, null);
			return cursor;
		}

		@Override
		protected void onPostExecute(Object result) {
			Cursor cursor = (Cursor) result;
			// Only the first matching child row is used. With no row, the header keeps its current
			// text.
			if (cursor.moveToNext()) {
				long birthday = cursor.getLong(0);
				String desc = Utils.getDayExpression(birthday);
				// The broadcast goes out only when the age text changes. For example, on the first
				// load the view is still empty, so any description differs and the broadcast is
				// sent.
				if (!desc.equals(mAgeTv.getText().toString())) {
					// 年龄描述变化时发送广播
					Intent intent = new Intent();
					intent.setAction("cn.talsarel.neorecord.UpdateMarker.Receiver");
					sendBroadcast(intent);
				}
				mAgeTv.setText(desc);
				String path = cursor.getString(1);
				// A local icon file that exists and is not empty is decoded and shown. A missing
				// path or an empty file falls back to getAvatar, while a file that fails to decode
				// leaves the current image.
				if (!TextUtils.isEmpty(path)) {
					File file = new File(path);
					if (file.exists() && file.length() > 0) {
						Bitmap bp = BitmapFactory.decodeFile(path);
						if (bp != null)
							setBabyIcon(bp);
					} else {
						getAvatar();
					}
				} else {
					getAvatar();
				}
				String nackName = cursor.getString(2);
				if (nackName != null)
					mNameTv.setText(nackName);
				else
					mNameTv.setText(null);
				long curheight = cursor.getLong(3);
				long curweight = cursor.getLong(4);
				// Stored values are tenths: a height of 1234 shows as "123" with no decimals, and
				// a weight of 123 shows as "12.3".
				mHeightTv.setText(String.format("%.0f", curheight / 10.0f));
				mWeightTv.setText(String.format("%.1f", curweight / 10.0f));
			}
			cursor.close();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Double-press exit. The first press sets isExit and schedules a reset after 2000 ms, and
		// a second press before that reset calls exitApp. The back key is always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, "再按一次退出登录", Toast.LENGTH_SHORT).show();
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
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * One Timer per activity instance. Its task clears both static flags from the Timer thread.
	 */
	Timer tExit = new Timer();

	/**
	 * Lets other code redraw the rows, for example after a bound state changes.
	 */
	public void refreshDisplay() {
		mListView.invalidateViews();
	}

	public void setMuri(String muri) {
		this.muri = muri;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds only once. mBound records whether bindService succeeded.
		if (!mBound) {
			Intent intent = new Intent(this, NetService.class);
			mBound = getApplicationContext().bindService(intent, mServiceHelper,
					BIND_AUTO_CREATE);
		}
		// The same record receiver is registered for both the failure and the success broadcast.
		registerReceiver(receiver, new IntentFilter(
				"cn.talsarel.neorecord.FailRecord.Receiver"));
		registerReceiver(receiver, new IntentFilter(
				"cn.talsarel.neorecord.SuccessRecord.Receiver"));
		registerReceiver(mWeiboBoundReceiver, new IntentFilter(
				"cn.talsarel.neorecord.action.WEIBO_BOUND"));
		registerReceiver(mQQBoundReceiver, new IntentFilter(
				"cn.talsarel.neorecord.action.QQ_BOUND"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The header is reloaded on every resume, so changes made in BabyinfoActivity or
		// MeasureActivity appear on return.
		new FreshTask().execute();
		mListView.invalidateViews();

	}

	public void update(final String uri) {
		Bundle bundle = new Bundle();

		bundle.putString("uri", uri);

		// Forwards the downloaded file path to the installer launcher below.
		openFile(uri);

	}

	private void openFile(final String uri) {
		// A null path or a file that does not exist launches nothing.
		if (uri != null) {
			File f = new File(uri);
			if (f.exists()) {
				Intent intent = new Intent();
				// 执行动作
				intent.setAction(Intent.ACTION_VIEW);
				// 执行的数据类型
				intent.setDataAndType(Uri.fromFile(new File(uri)),
						"application/vnd.android.package-archive");
				startActivity(intent);// 启动
			}
		}
	}

	private int getUpRecordNum() {
		SharedPreferences settings = getSharedPreferences("NeoBaby",
				Context.MODE_PRIVATE);
		String[] projection = new String[] { "_id", "server_side_id" };
		Cursor cursor = managedQuery(DBContentprovider.URI_RECORD, projection,
				"user_id=" + settings.getLong("user-id", -1), null, " _id ");
		int i = 0;
		while (cursor.moveToNext()) {
			if (cursor.getLong(cursor.getColumnIndex("server_side_id")) == -1)
				i++;
			else {
				Cursor mFileCursor = null;
				String[] projection2 = new String[] { "_id" };
				int fileID = cursor.getInt(0);
				mFileCursor = managedQuery(DBContentprovider.URI_FILE,
						projection2, "server_side_id<0 AND  record_id="
								+ fileID, null, "_id");
				if (mFileCursor.moveToNext()) {
					i++;
				}
				mFileCursor.close();
			}

		}
		cursor.close();

		return i;
	}

	private class CircleListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			// Holder pattern: a new row is inflated only when no recycled view is given, and its
			// child views are looked up once and stored in the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.moreitemsview, null);
				viewHolder.iconIv = (ImageView) convertView
						.findViewById(R.id.icon);
				viewHolder.titleTv = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.forwardTv = (TextView) convertView
						.findViewById(R.id.forward);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.titleTv.setText(items.get(position));
			// The trailing text is hidden first because a recycled row may still show another
			// row's text. setBgAndIcon makes it visible again only for the rows that use it.
			viewHolder.forwardTv.setVisibility(View.GONE);
			setBgAndIcon(position, viewHolder, convertView);

			return convertView;
		}

		private void setBgAndIcon(int position, ViewHolder viewHolder,
				View convertView) {
			// Defaults for any title not matched below: the middle background and the settings
			// icon.
			int resBg = R.drawable.circle_list_middle;
			int resIcon = R.drawable.moreitems_setting_icon;

			String title = items.get(position);

			if (title.equals("软件设置")) {
				resBg = R.drawable.circle_list_top;
			} else if (title.equals("新浪微博")) {
				resIcon = R.drawable.moreitems_weibo_icon;
				String weiboInfo = "";
				// A bound account shows its Weibo name. Otherwise the row shows the not-bound
				// label.
				boolean weiboBound = WeiboWrapper.getInstance(
						getApplicationContext()).isBound();
				if (weiboBound)
					weiboInfo = WeiboWrapper.getInstance(
							getApplicationContext()).getName();
				else
					weiboInfo = "未绑定";
				viewHolder.forwardTv.setText(weiboInfo);
				viewHolder.forwardTv.setVisibility(View.VISIBLE);
			} else if (title.equals("腾讯微博")) {
				resBg = R.drawable.circle_list_bottom;
				resIcon = R.drawable.moreitems_qq_icon;
				String name = QQWrapper.getInstance(MoreActivity.this)
						.getNickName();
				// QQ uses the nickname itself as the bound test, so a null nickname is shown as
				// not bound.
				if (name != null)
					viewHolder.forwardTv.setText(name);
				else
					viewHolder.forwardTv.setText("未绑定");
				viewHolder.forwardTv.setVisibility(View.VISIBLE);
			} else if (title.equals("在线客服")) {
				resIcon = R.drawable.moreitems_feedback_icon;
				viewHolder.forwardTv.setText("QQ群:123456789");
				viewHolder.forwardTv.setVisibility(View.VISIBLE);
			} else if (title.equals("分享本软件")) {
				resIcon = R.drawable.moreitems_share_icon;
			} else if (title.equals("更多应用")) {
				resIcon = R.drawable.moreitems_more_icon;
			} else if (title.equals("关于我们")) {
				resIcon = R.drawable.moreitems_about_icon;
			} else if (title.equals("检查更新")) {
				resBg = R.drawable.circle_list_bottom;
				resIcon = R.drawable.moreitems_update_icon;
			} else if (title.equals("备份")) {
				resIcon = R.drawable.moreitems_backup_icon;
				resBg = R.drawable.circle_list_top;
			} else if (title.equals("恢复")) {
				resBg = R.drawable.circle_list_bottom;
				resIcon = R.drawable.moreitems_restore_icon;
			}

			// Row 0 is overridden last, whatever its title, with the top background, the login
			// icon and login text. It also shows or hides the footer logout button, so that button
			// only changes when row 0 is drawn.
			if (position == 0) {
				resBg = R.drawable.circle_list_top;
				resIcon = R.drawable.moreitems_login_icon;
				boolean isLogin = UserInfoProcessor
						.isLogin(getApplicationContext());
				if (isLogin) {
					viewHolder.titleTv.setText("登录账号");
					viewHolder.forwardTv.setText(UserInfoProcessor
							.getUserName(getApplicationContext()));
					mRollbackBtn.setVisibility(View.VISIBLE);
				} else {
					viewHolder.titleTv.setText("登录状态");
					viewHolder.forwardTv.setText("未登录");
					mRollbackBtn.setVisibility(View.GONE);
				}
				viewHolder.forwardTv.setVisibility(View.VISIBLE);
			}

			// Applied to every row, so a recycled view never keeps the background or icon of its
			// previous row.
			convertView.setBackgroundResource(resBg);
			viewHolder.iconIv.setImageResource(resIcon);
		}

		private void showFailCount(TextView forwardTv, int failCount) {
			if (failCount > 0) {
				forwardTv.setText(String.valueOf(failCount));
				forwardTv.setBackgroundResource(R.drawable.page);
				forwardTv.setVisibility(View.VISIBLE);
			} else
				forwardTv.setVisibility(View.GONE);
		}

		class ViewHolder {
			private ImageView iconIv;
			private TextView titleTv;
			private TextView forwardTv;
		}
	}

	private BroadcastReceiver mQQReceiverInternal;

	/**
	 * Only stores the value. The dialog shows it the next time onPrepareDialog runs for
	 * DIALOG_UPDATE_PROGRESS.
	 */
	public void setUpdateProgress(int progress) {
		mUpdateProgress = progress;
	}

	public void setBabyIcon(Bitmap map) {
		// The bitmap is given rounded corners and stretched with FIT_XY. The crop path uses
		// CENTER_CROP instead.
		mPhotoIv.setImageBitmap(ImageUtils.getRoundedCornerBitmap(map));
		mPhotoIv.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	private void getAvatar() {
		// If the helper cannot start the fetch,
		// GetHeadPhotoAsynTask fetches the photo instead.
		if (!mBound) {
			Intent intent = new Intent(this, NetService.class);
			mBound = bindService(intent, mServiceHelper, BIND_AUTO_CREATE);
		}
		if (mBound) {
			if (!mServiceHelper.getHeadPhoto(this)) {
				GetHeadPhotoAsynTask getHeadPhotoAsynTask = new GetHeadPhotoAsynTask(
						MoreActivity.this);
				getHeadPhotoAsynTask.execute(new String[0]);
			}
		}
	}

	// test
	private class InitTestDataTask extends AsyncTask<Void, Void, Void> {

		private SQLiteDatabase mDatabase;
		private Activity mActivity;

		public InitTestDataTask(Activity activity) {
			mActivity = activity;
			DBSQLOpenHelper mSQLOpenHelper = new DBSQLOpenHelper(mActivity,
					"talsarel.db", null, 7);
			mDatabase = mSQLOpenHelper.getWritableDatabase();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String f = "sql/test_data.sql";
				BufferedReader br = new BufferedReader(new InputStreamReader(
						MoreActivity.this.getAssets().open(f), "utf-8"));
				String s = br.readLine();
				while (s != null) {
					try {
						mDatabase.execSQL(s);
					} catch (SQLException e) {
						Log.e("NeoBaby", "执行SQL语句出错：" + e.getLocalizedMessage());
						e.printStackTrace();
					}
					s = br.readLine();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mDatabase.close();
			SharedPreferences settings = MoreActivity.this
					.getSharedPreferences("NeoBaby", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("test_data_inited", true);
			editor.commit();
			if (mBtnInitData != null)
				mBtnInitData.setVisibility(View.GONE);
			Utils.showToast(mActivity, "测试数据载入成功");
		}

	}
}
