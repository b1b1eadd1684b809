/*
 * Lets the user choose which kinds of local data (records, milestones, weights, heights) to send
 * to a server or pull back from it, in the mode given by a byte start-type extra, and runs the
 * network and database work on AsyncTasks. In backup mode a scope dialog and an optional date
 * range lead to CaculateTask, which gathers the rows and files that have no server id into a
 * Result. A size dialog then hands that Result to BackUpTask, which posts each kind in turn and
 * writes the returned server ids into the local rows. In restore mode the range goes straight to
 * RestoreTask, which fetches each kind with GET and inserts or updates local rows matched by
 * server id. The three task fields act as busy flags, non-null while a run is active, and the
 * tasks read the shared bDate/eDate range from their worker threads.
 */
package cn.talsarel.neorecord;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.beans.Seal;
import cn.talsarel.neorecord.db.Database;
import cn.talsarel.neorecord.net.CustomHttpClient;
import cn.talsarel.neorecord.net.CustomMultiPartEntity;
import cn.talsarel.neorecord.net.HTTPStatus;
import cn.talsarel.neorecord.net.MD5Util;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackUpActivity extends BaseActivity {
	/**
	 * Byte values carried under the START_TYPE extra. Every mode check compares against
	 * START_FOR_RESTORE and treats any other value as backup.
	 */
	public static final byte START_FOR_BACK_UP = 0x00;
	public static final byte START_FOR_RESTORE = 0x01;
	public static final String START_TYPE = "start_type";

	/**
	 * Set from the intent or saved state in getStartType before initView reads it, and written
	 * back in onSaveInstanceState so a recreated activity keeps its mode.
	 */
	private byte mCurType = START_FOR_BACK_UP;

	/**
	 * Ids for the managed-dialog API (showDialog, onCreateDialog, onPrepareDialog). The activity
	 * builds the dialog for an id once and reuses it until removeDialog is called, so dialogs
	 * whose content changes are removed before they are shown again.
	 */
	protected static final int DIALOG_PICKER_BEGIN_DATE = 0;
	protected static final int DIALOG_PICKER_END_DATE = 1;
	protected static final int DIALOG_OF_WAITING = 2;
	protected static final int DIALOG_OF_DURING = 3;
	protected static final int DIALOG_OF_CHOICE_DURING = 4;
	protected static final int DIALOG_OF_SHOW_SIZE = 5;
	protected static final int DIALOG_OF_SPINNER = 6;
	protected static final int DIALOG_OF_PROGRESS = 7;
	protected static final int DIALOG_OF_LOGIN = 8;
	protected static final int DIALOG_OF_OUT = 9;

	/**
	 * Each field is non-null only while its task is in flight: it is set when the task is started
	 * and cleared in the task's onPostExecute or in onDestroy. performBUClick, doBUorST,
	 * performBackUp and isNeedShowWarn use these fields to refuse a second run or to warn before
	 * leaving.
	 */
	private BackUpTask btask;
	private CaculateTask ctask;
	private RestoreTask rtask;

	/**
	 * One checkbox per data kind: records, milestones, weight and height. doBUorST turns the
	 * checked ones into the Type list that the tasks receive.
	 */
	private CheckBox rcb;
	private CheckBox mcb;
	private CheckBox wcb;
	private CheckBox hcb;

	/**
	 * The chosen day range, each value at local midnight; null means the whole data set. Date
	 * pickers set these fields, showOrConn clears them for the all-data choice, initDate fills
	 * them with today, and CaculateTask and RestoreTask read them on their worker threads.
	 */
	private Calendar bDate = null;
	private Calendar eDate = null;
	/**
	 * The unsynced data counted by CaculateTask, kept while the size dialog waits for
	 * confirmation. performBackUp uploads it and the cancel button clears it.
	 */
	private Result result;
	/**
	 * 0 means all data and 1 means a date range. It is reset to 0 each time the scope dialog is
	 * built, to match that dialog's preselected item.
	 */
	private int curCType = 0;// 当前选择的时间范围类型
	/**
	 * Two hand-built dialogs outside the managed-dialog API: pDialog is a 0–100 horizontal bar for
	 * the file upload, and wDialog is a spinner showing the current step. Each is created lazily
	 * and set back to null when dismissed.
	 */
	private ProgressDialog pDialog;
	private ProgressDialog wDialog;

	/**
	 * An overload of Activity.setResult, not an override, because the parameter type is Result. It
	 * only stores or clears the pending backup payload.
	 */
	public void setResult(Result result) {
		this.result = result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_back_up);
		// Must run before initView, which reads mCurType to decide whether to switch the labels to
		// their restore wording.
		getStartType(savedInstanceState);
		initView();
	}

	/**
	 * Binds the four checkboxes. In restore mode it also swaps the row labels, button text and
	 * title to restore wording, and in both modes it hides the header's right button.
	 */
	private void initView() {
		rcb = (CheckBox) findViewById(R.id.cb_record);
		mcb = (CheckBox) findViewById(R.id.cb_mile_store);
		wcb = (CheckBox) findViewById(R.id.cb_weight);
		hcb = (CheckBox) findViewById(R.id.cb_height);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText("备份");
		// 如果是恢复状态，根据资源文件修改view
		if (mCurType == START_FOR_RESTORE) {
			Resources rss = getResources();
			TextView rTxt = (TextView) findViewById(R.id.txt_record);
			TextView mTxt = (TextView) findViewById(R.id.txt_mile_store);
			TextView wTxt = (TextView) findViewById(R.id.txt_weight);
			TextView hTxt = (TextView) findViewById(R.id.txt_height);

			rTxt.setText(rss.getString(R.string.record_restore));
			mTxt.setText(rss.getString(R.string.milestore_restore));
			wTxt.setText(rss.getString(R.string.weight_restore));
			hTxt.setText(rss.getString(R.string.height_restore));

			Button submitBtn = (Button) findViewById(R.id.btn_back_up);
			submitBtn.setText(rss.getString(R.string.begin_restore));
			title.setText("恢复");
		}
		ImageButton rightBtn = (ImageButton) findViewById(R.id.btn_right);
		rightBtn.setVisibility(View.GONE);
	}

	/**
	 * The intent extra takes priority over the saved bundle, and getIntent still returns the
	 * launching intent after recreation, so the saved value applies only when the intent has no
	 * extra. With neither source, mCurType keeps its backup default.
	 */
	private void getStartType(Bundle savedInstanceState) {
		Intent intent = getIntent();
		if (intent.hasExtra(START_TYPE)) {
			mCurType = intent.getByteExtra(START_TYPE, START_FOR_BACK_UP);
		} else if (savedInstanceState != null && savedInstanceState.containsKey(START_TYPE)) {
			mCurType = savedInstanceState.getByte(START_TYPE, START_FOR_BACK_UP);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putByte(START_TYPE, mCurType);
	}

	/**
	 * Click handler for the header, the submit button and the option rows. Tapping a row forwards
	 * the click to its checkbox, so the whole row toggles it, and the begin/end entries open the
	 * matching date picker.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_left) {
			// Leaving while a task is running asks for confirmation first. Confirming calls
			// finish, and onDestroy then cancels the tasks.
			if (isNeedShowWarn()) {
				showDialog(DIALOG_OF_OUT);
			} else {
				finish();
			}
		} else if (id == R.id.btn_back_up) {
			performBUClick();
		} else if (id == R.id.rl_record) {
			rcb.performClick();
		} else if (id == R.id.rl_mile_store) {
			mcb.performClick();
		} else if (id == R.id.rl_weight) {
			wcb.performClick();
		} else if (id == R.id.rl_height) {
			hcb.performClick();
		} else if (id == R.id.ll_begin) {
			showDialog(DIALOG_PICKER_BEGIN_DATE);
		} else if (id == R.id.ll_end) {
			showDialog(DIALOG_PICKER_END_DATE);
		}
	}

	/**
	 * A non-null task field means that task has been started and has not yet reached
	 * onPostExecute, so any one of the three counts as background work in progress.
	 */
	private boolean isNeedShowWarn() {
		return (ctask != null) || (btask != null) || (rtask != null);
	}

	private void showToast(int id) {
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void toLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * Checks run in a fixed order: at least one checkbox ticked, a stored server user id, a
	 * network connection, and then no conflicting task. Only when all pass does the scope dialog
	 * open. For example, a logged-out user with a box ticked gets the login dialog and never
	 * reaches the network check.
	 */
	private void performBUClick() {
		if (!hcb.isChecked() && !wcb.isChecked() && !mcb.isChecked() && !rcb.isChecked()) {
			showToast(R.string.choice_last_one_data);
			return;
		}
		// -1 is the value this code reads as "no server user id", meaning the user has not logged
		// in.
		if (Config.getLong(this, "user-server-id") == -1l) {
			showDialog(DIALOG_OF_LOGIN);
			return;
		}
		if (!Utils.isConnected(this)) {
			showToast(R.string.net_unusable);
			return;
		}
		// Restore only conflicts with a running restore. Backup below is blocked by either the
		// counting task or the upload task.
		if (mCurType == START_FOR_RESTORE) {
			if (rtask == null) {
				showDialog(DIALOG_OF_CHOICE_DURING);
			} else {
				showToast(R.string.doing_in_bg);
			}
			return;
		}
		if (btask == null && ctask == null) {
			showDialog(DIALOG_OF_CHOICE_DURING);
		} else {
			showToast(R.string.doing_in_bg);
		}
	}

	/**
	 * On the first call it closes the managed waiting dialog and the spinner, then builds the bar
	 * with a range of 0–100; later calls only update the title and position. dismissDialog
	 * requires that DIALOG_OF_WAITING was shown before, which doBUorST does before it starts the
	 * counting task that comes before any upload.
	 */
	private void showProgressDialog(String msg, int progress) {
		if (pDialog == null) {
			dismissDialog(DIALOG_OF_WAITING);
			dismissWDialog();
			pDialog = new ProgressDialog(this);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setIndeterminate(false);
			pDialog.setProgress(0);
			pDialog.setMax(100);
		}

		pDialog.setTitle(msg);
		if (pDialog != null && !pDialog.isShowing()) {
			pDialog.show();
		}

		pDialog.setProgress(progress);
	}

	/**
	 * Closes and discards any current spinner and opens a new one, so each published step message
	 * appears in a fresh dialog instead of updating the old one.
	 */
	private void showWDialog(String msg) {
		if (wDialog != null) {
			wDialog.dismiss();
			wDialog = null;
		}

		wDialog = new ProgressDialog(this);
		wDialog.setMessage(msg);

		if (wDialog != null && !wDialog.isShowing()) {
			wDialog.show();
		}
	}

	/**
	 * cancel(true) interrupts the worker thread. A cancelled AsyncTask gets onCancelled instead of
	 * onPostExecute, so the fields are cleared here, because their usual reset in onPostExecute
	 * will not run.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ctask != null) {
			ctask.cancel(true);
			ctask = null;
		}
		if (rtask != null) {
			rtask.cancel(true);
			rtask = null;
		}
		if (btask != null) {
			btask.cancel(true);
			btask = null;
		}
	}

	/**
	 * The two hand-built dialogs are not tracked by the managed-dialog mechanism, so they are
	 * closed and set to null here. A later progress update from a still-running task creates them
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		dismissProgressDialog();
		dismissWDialog();
	}

	/**
	 * Runs only the first time each id is shown. The date pickers and the range dialog get their
	 * current values in onPrepareDialog, and the scope dialog resets its own state when it is
	 * built.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_PICKER_BEGIN_DATE:
				dialog = showPickerDialog(DIALOG_PICKER_BEGIN_DATE);
				break;
			case DIALOG_PICKER_END_DATE:
				dialog = showPickerDialog(DIALOG_PICKER_END_DATE);
				break;
			case DIALOG_OF_DURING:
				dialog = showPickerDuringDialog();
				break;
			case DIALOG_OF_CHOICE_DURING:
				dialog = showChoiceDuring();
				break;
			case DIALOG_OF_WAITING:
				String msg = getResources().getString(R.string.doing_in_bg);
				dialog = showWaitDialog(msg);
				break;
			case DIALOG_OF_LOGIN:
				dialog = showLoginDialog();
				break;
			case DIALOG_OF_OUT:
				dialog = showOutDialog();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Confirmation shown when leaving during background work. The positive button calls finish,
	 * which leads to onDestroy cancelling the tasks.
	 */
	private Dialog showOutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("后台正在进行备份操作，您确定要退出吗？").setPositiveButton("退出", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		return builder.create();
	}

	/**
	 * Offers to open LoginActivity. It is shown before any upload starts when no user id is
	 * stored, and again when a task ends with code 1.
	 */
	private Dialog showLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.alert_to_login).setPositiveButton(R.string.go_login, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					toLogin();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		return builder.create();
	}

	/**
	 * Only DIALOG_OF_SHOW_SIZE uses arguments: "content" is the summary text and "backup" tells
	 * the confirm button to upload. Without content, the id falls through to the superclass.
	 * Because the built dialog is cached, CaculateTask calls removeDialog first so this runs again
	 * with new text.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_OF_SHOW_SIZE:
				String content = args.getString("content");
				boolean isBackUp = args.getBoolean("backup");
				if (content != null) {
					dialog = showSizeDialog(content, isBackUp);
				} else {
					dialog = super.onCreateDialog(id, args);
				}
				break;
			default:
				dialog = super.onCreateDialog(id, args);
				break;
		}
		return dialog;
	}

	/**
	 * The confirm button uploads only when isBackUp is set. The cancel button clears the stored
	 * Result, so performBackUp then reports request_error instead of uploading old data.
	 */
	private Dialog showSizeDialog(String content, final boolean isBackUp) {
		if (content == null) {
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(content).setTitle("请确认上传").setPositiveButton(R.string.submit, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (isBackUp) {
						performBackUp();
					}
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					setResult(null);
					dialog.dismiss();
				}
			});
		return builder.create();
	}

	/**
	 * Starts BackUpTask with the Result counted earlier, but only when no upload is running. A
	 * null Result, for example after the size dialog was cancelled, gives request_error.
	 */
	private void performBackUp() {
		if (btask == null) {
			if (result != null) {
				btask = new BackUpTask();
				btask.execute(result);
			} else {
				showToast(R.string.request_error);
			}
		} else {
			showToast(R.string.doing_in_bg);
		}
	}

	/**
	 * Moves the calendar to midnight so that compareTo compares whole days. Range bounds sent to
	 * the server are then day starts in milliseconds.
	 */
	private void clearTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * c is today at midnight when the dialog is built. A picked day later than c is refused and
	 * the same picker reopens, so picking tomorrow gives the warning toast. An accepted day is
	 * stored as bDate or eDate and the range dialog is shown again.
	 */
	private Dialog showPickerDialog(final int type) {
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int monthOfYear = c.get(Calendar.MONTH);
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		clearTime(c);
		// The picker starts on today's date. onPrepareDialog then moves it to the stored bDate or
		// eDate each time it is shown.
		return new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar c1 = Calendar.getInstance();
					c1.set(Calendar.YEAR, year);
					c1.set(Calendar.MONTH, monthOfYear);
					c1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					clearTime(c1);
					int result = c1.compareTo(c);
					if (result > 0) {
						Toast.makeText(BackUpActivity.this, "日期超前了，请选择正确日期", Toast.LENGTH_SHORT).show();
						showDialog(type);
					} else {
						if (type == DIALOG_PICKER_BEGIN_DATE) {
							bDate = c1;
						} else if (type == DIALOG_PICKER_END_DATE) {
							eDate = c1;
						}
						showDialog(DIALOG_OF_DURING);
					}
				}
			}, year, monthOfYear, dayOfMonth);
	}

	/**
	 * Plain spinner used as the managed DIALOG_OF_WAITING while CaculateTask counts.
	 * CaculateTask.onPostExecute and showProgressDialog dismiss it.
	 */
	private Dialog showWaitDialog(String msg) {
		ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(msg);
		return pDialog;
	}

	/**
	 * Shows the begin and end days for review. When the end day is before the begin day, the
	 * dialog is removed and built again, which shows the warning and the same values. Equal days
	 * give 0 and go ahead, covering that single day.
	 */
	private Dialog showPickerDuringDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getPDView();
		builder.setView(view).setTitle("请选择时间段").setPositiveButton(R.string.submit, 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					int result = compareDate();
					if (result < 0) {
						Toast.makeText(BackUpActivity.this, "结束时间必须后于开始时间", Toast.LENGTH_SHORT).show();
						removeDialog(DIALOG_OF_DURING);
						showDialog(DIALOG_OF_DURING);
					} else {
						doBUorST();
					}
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		return builder.create();
	}

	/**
	 * initDate fills in missing bounds first, so the comparison never works on a null date. The
	 * result is negative when eDate is earlier than bDate.
	 */
	private int compareDate() {
		initDate();
		return eDate.compareTo(bDate);
	}

	/**
	 * Builds the range dialog's content with both days formatted as year-month-day.
	 * onPrepareDialog repeats the same formatting later, because the cached dialog keeps the text
	 * from when it was built.
	 */
	@SuppressLint("SimpleDateFormat")
	private View getPDView() {
		initDate();
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		View view = this.getLayoutInflater().inflate(R.layout.dialog_picker_time_during, null);
		TextView bDateEt = (TextView) view.findViewById(R.id.edit_begin_time);
		TextView eDateEt = (TextView) view.findViewById(R.id.edit_end_time);
		bDateEt.setText(sf.format(bDate.getTime()));
		eDateEt.setText(sf.format(eDate.getTime()));
		return view;
	}

	/**
	 * When either bound is null, both are reset to today, so a range with only one day picked
	 * collapses to today–today. When both are set, they are left as they are.
	 */
	private void initDate() {
		if (bDate == null || eDate == null) {
			bDate = Calendar.getInstance();
			clearTime(bDate);
			eDate = Calendar.getInstance();
			clearTime(eDate);
		}
	}

	/**
	 * Item 0 means all data and item 1 means a date range. curCType is reset to 0 here because
	 * setSingleChoiceItems preselects index 0 without firing the listener.
	 */
	private Dialog showChoiceDuring() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] items = {"全部数据", "某个时间段"};
		curCType = 0;
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					curCType = item;
				}
			}).setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showOrConn(curCType);
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		return builder.create();
	}

	/**
	 * The all-data choice clears both bounds, so the tasks send no time filter and CaculateTask
	 * adds no range condition. The range choice opens the range dialog, whose confirm button later
	 * calls doBUorST.
	 */
	private void showOrConn(int curCType) {
		if (curCType == 0) {
			// Chained assignment: eDate becomes null and then bDate becomes null.
			bDate = eDate = null;
			doBUorST();
		} else {
			showDialog(DIALOG_OF_DURING);
		}
	}

	/**
	 * Collects the checked kinds in the fixed order record, milestone, weight, height, which is
	 * the order RestoreTask handles them. Restore starts at once. Backup first shows the waiting
	 * dialog and starts CaculateTask, whose result leads to the size dialog. With nothing checked
	 * it does nothing.
	 */
	private void doBUorST() {
		List<Type> types = new LinkedList<Type>();
		if (rcb.isChecked()) {
			types.add(Type.record);
		}
		if (mcb.isChecked()) {
			types.add(Type.milstore);
		}
		if (wcb.isChecked()) {
			types.add(Type.weight);
		}
		if (hcb.isChecked()) {
			types.add(Type.height);
		}
		if (types.size() >= 1) {
			// Copied element by element into a Type[] because execute takes Type varargs, while
			// toArray() returns Object[].
			Object[] array = types.toArray();
			Type[] params = new Type[array.length];
			for (int i = 0; i < array.length; i++) {
				params[i] = (Type) array[i];
			}
			if (mCurType == START_FOR_RESTORE) {
				if (rtask == null) {
					rtask = new RestoreTask();
					rtask.execute(params);
				} else {
					showToast(R.string.doing_in_bg);
				}
			} else {
				if (ctask == null) {
					showDialog(DIALOG_OF_WAITING);
					ctask = new CaculateTask();
					ctask.execute(params);
				} else {
					showToast(R.string.doing_in_bg);
				}
			}
		}
	}

	/**
	 * Runs every time one of these ids is shown. The pickers jump to the stored dates, so bDate
	 * and eDate must be non-null whenever a picker is shown; the range dialog's text is refreshed
	 * after initDate has filled in any missing bound.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_PICKER_BEGIN_DATE:
				((DatePickerDialog) dialog).updateDate(bDate.get(Calendar.YEAR), bDate.get(Calendar.MONTH), bDate.get(Calendar.DAY_OF_MONTH));
				break;
			case DIALOG_PICKER_END_DATE:
				((DatePickerDialog) dialog).updateDate(eDate.get(Calendar.YEAR), eDate.get(Calendar.MONTH), eDate.get(Calendar.DAY_OF_MONTH));
				break;
			case DIALOG_OF_DURING:
				initDate();
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
				TextView bDateEt = (TextView) dialog.findViewById(R.id.edit_begin_time);
				TextView eDateEt = (TextView) dialog.findViewById(R.id.edit_end_time);
				bDateEt.setText(sf.format(bDate.getTime()));
				eDateEt.setText(sf.format(eDate.getTime()));
				break;
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}

	/**
	 * Setting the field to null makes the next showProgressDialog build a new bar and close the
	 * waiting dialogs again.
	 */
	private void dismissProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		pDialog = null;
	}

	/**
	 * Setting the field to null lets showWDialog and the tasks' callbacks know that no spinner is
	 * currently open.
	 */
	private void dismissWDialog() {
		if (wDialog != null && wDialog.isShowing()) {
			wDialog.dismiss();
		}
		wDialog = null;
	}

	/**
	 * Data kinds passed to the tasks. toString gives "height" and "weight", which are used
	 * directly as local type values. The record and milstore kinds map to "record" and "marker" in
	 * the content queries.
	 */
	public enum Type {
		record, milstore, height, weight;
	}

	/**
	 * Uploads a counted Result on the worker thread. Progress values follow a protocol: (String,
	 * null) opens the spinner, (String, Integer) moves the bar, a single Integer reports one
	 * stage's status code, and a single String is shown as a toast. It also implements
	 * ProgressListener to receive byte counts from the file upload.
	 */
	public class BackUpTask extends AsyncTask<Result, Object, Integer> implements
		CustomMultiPartEntity.ProgressListener {
		/**
		 * Stage codes stored in curDoing. They choose the endpoint in the upload methods and the
		 * wording in showResult.
		 */
		protected static final byte RECORD = 0;
		protected static final byte MILESTORE = 1;
		protected static final byte HEIGHT = 2;
		protected static final byte WEIGHT = 3;
		protected static final byte FILES = 4;

		private byte curDoing;
		/**
		 * Total bytes of all counted files. It is the denominator for the upload percentage in
		 * transferred, and the zero guard there covers the case of no files.
		 */
		private long length = 0;

		/**
		 * Stages run in the order heights, weights, records, milestones, files, each skipped when
		 * empty. Codes 0 (offline), 1 (login needed) and -1 (request error) stop the chain and
		 * reach onPostExecute. Any other code is published and the next stage still runs; for
		 * example, 408 on heights shows an error toast and weights are then attempted.
		 */
		@Override
		protected Integer doInBackground(Result... params) {
			if (params == null || params.length < 1) {
				return -1;
			}

			int statusCode = 0;

			Result source = params[0];

			// 备份身高
			List<Object[]> heights = source.getHeights();
			List<Object[]> weights = source.getWeights();

			List<Object[]> records = source.getRecords();
			List<Object[]> milestores = source.getMilestores();

			Map<Integer, List<Object[]>> files = source.getFiles();
			length = source.getFilesSize();

			if (heights != null && heights.size() > 0) {
				curDoing = HEIGHT;
				// The explicit null second argument makes a two-element progress array, which
				// onProgressUpdate turns into a spinner instead of a progress bar.
				publishProgress("正在备份身高数据...", null);
				statusCode = backUpMeasureData(heights, curDoing);
				// The upload methods start statusCode at 0 and return it unchanged when
				// Utils.isConnected is false, so 0 here means the network was lost mid-run.
				if (statusCode == 0 || statusCode == 1
					|| statusCode == -1) {
					return statusCode;
				}
				publishProgress(statusCode);
			}

			// 备份体重
			if (weights != null && weights.size() > 0) {
				curDoing = WEIGHT;
				publishProgress("正在备份体重数据...", null);
				statusCode = backUpMeasureData(weights, curDoing);
				if (statusCode == 0 || statusCode == 1
					|| statusCode == -1) {
					return statusCode;
				}
				publishProgress(statusCode);
			}
			// 备份记录
			if (records != null && records.size() > 0) {
				curDoing = RECORD;
				publishProgress("正在备份记录数据...", null);
				statusCode = backUpRecordData(records, curDoing);
				if (statusCode == 0 || statusCode == 1
					|| statusCode == -1) {
					return statusCode;
				}
				publishProgress(statusCode);
			}
			// 备份里程碑
			if (milestores != null && milestores.size() > 0) {
				curDoing = MILESTORE;
				publishProgress("正在备份里程碑数据...", null);
				statusCode = backUpRecordData(milestores, curDoing);
				if (statusCode == 0 || statusCode == 1
					|| statusCode == -1) {
					return statusCode;
				}
				publishProgress(statusCode);
			}
			// 备份文件
			if (files != null && files.size() > 0) {
				curDoing = FILES;
				publishProgress("正在获取文件信息...", null);
				// Replaces local record ids with server record ids and drops records that have
				// none. Records and milestones are uploaded earlier in this method, so records
				// that were just sent already have their server id.
				Map<Long, List<Object[]>> result = getNewFiles(files);
				statusCode = backUpFiles(result);
				if (statusCode == 0 || statusCode == 1
					|| statusCode == -1) {
					return statusCode;
				}
				publishProgress(statusCode);
			}
			return statusCode;
		}

		/**
		 * Builds a multipart body with one file part per existing, non-empty file, named by its
		 * MD5, plus a "desc" JSON part that maps each MD5 to an array of descriptors. Two rows
		 * pointing at files with identical content share one key, so the array gets two entries.
		 * Returns null when no file qualifies.
		 */
		private MultipartEntity getContentBodys(Map<Long, List<Object[]>> rfiles)
			throws IOException, JSONException {
			if (rfiles == null) {
				return null;
			}

			MultipartEntity result = null;

			// 描述文件：{"文件md5":[{"lID":本地ID,"rID":服务器端记录ID,"ext":扩展名,"type":类型}]}
			JSONObject bodyStr = new JSONObject();
			JSONObject objDes = new JSONObject();

			Set<Long> rids = rfiles.keySet();
			for (Long recordID : rids) {
				List<Object[]> list = rfiles.get(recordID);
				for (Object[] obj : list) {
					// Each entry has the layout built in getFiles: local file id, path, type.
					int id = (Integer) obj[0];
					String path = (String) obj[1];
					String type = (String) obj[2];
					if (path != null) {
						File file = new File(path);
						if (file.exists() && file.length() > 0) {
							String md5 = MD5Util.getFileMD5String(file);
							String fileName = file.getName();
							// The extension keeps its leading dot. A file name without a dot makes
							// lastIndexOf return -1 and substring throw, which the catch-all in
							// backUpFiles turns into 1002.
							String prefix = fileName.substring(fileName.lastIndexOf("."));
							objDes = new JSONObject();
							objDes.put("lID", id);
							objDes.put("rID", recordID);
							objDes.put("ext", prefix);
							// The server receives only "img" or "aud"; any other local type,
							// including null, is sent as "aud".
							if (!"img".equals(type)) {
								type = "aud";
							}
							objDes.put("type", type);
							if (bodyStr.has(md5)) {
								bodyStr.getJSONArray(md5).put(objDes);
							} else {
								JSONArray array = new JSONArray();
								array.put(objDes);
								bodyStr.put(md5, array);
							}

							if (result == null) {
								// Created with this task as its ProgressListener, so upload
								// progress reaches transferred(long).
								result = new CustomMultiPartEntity(this);
							}
							FileBody fb = new FileBody(file);
							result.addPart(md5, fb);
						}
					}
				}
			}

			if (result != null) {
				StringBody sb = new StringBody(bodyStr.toString());
				result.addPart("desc", sb);
			}
			return result;
		}

		/**
		 * Returns -1 for a null map or an empty body, 1 when credentials are missing, and 0 when
		 * offline. Otherwise it returns the HTTP status, except that a 200 becomes 1 or -1 when
		 * the body reports failure. Network exceptions map to 503, 408 or 417, a JSON failure to
		 * -1, and any other exception to 1002.
		 */
		private int backUpFiles(Map<Long, List<Object[]>> result) {
			if (result == null) {
				return -1;
			}

			// Both the server user id and the token are required, and either one missing returns
			// 1, which opens the login dialog.
			long userID = Config.getLong(getApplicationContext(), "user-server-id");
			String tocken = Config.getString(getApplicationContext(), "tocken", null);
			if (userID == -1l || tocken == null) {
				return 1;
			}

			int statusCode = 0;
			if (Utils.isConnected(BackUpActivity.this)) {
				String uri = Config.rootPath;
				uri = UriUtils.addSegement("filter", uri);
				uri = UriUtils.addSegement(String.valueOf(userID), uri);
				uri = UriUtils.addQuery("tocken", tocken, uri);
				uri = UriUtils.addSegement("b2rfile", uri);
				try {
					HttpPost post = new HttpPost(uri);

					HttpClient client = CustomHttpClient.getHttpClient();
					MultipartEntity multipartEntity = getContentBodys(result);
					if (multipartEntity == null) {
						return -1;
					}
					post.setHeader("Accept", "multipart/form-data");
					post.setEntity(multipartEntity);

					HttpResponse response = client.execute(post);

					statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						HttpEntity entity2 = response.getEntity();
						String resultStr = EntityUtils.toString(entity2, HTTP.UTF_8);
						if (resultStr != null) {
							JSONObject obj = new JSONObject(resultStr);
							// On success, sResource lists the files the server stored, and their
							// server ids are written to the local rows. fResource is only counted.
							// Both counts are published as a single String, which shows as a
							// toast.
							if (obj.getBoolean("success")) {//处理返回结构
								JSONArray measures = obj.getJSONArray("sResource");
								saveFileDate(measures);

								JSONArray errors = obj.getJSONArray("fResource");
								StringBuilder sb = new StringBuilder();
								sb.append("备份成功文件总数：" + measures.length() + "\n")
									.append("备份失败文件总数：" + errors.length() + "\n");
								publishProgress(sb.toString());
							} else {
								String reason = obj.getString("reason");
								// This exact reason text is treated as an unknown user and mapped
								// to 1 so the user is sent to log in. Any other reason is logged
								// and becomes -1.
								if ("查无此用户".equals(reason)) {
									statusCode = 1;
								} else {
									statusCode = -1;
									Log.w("NeoBaby", reason);
								}
							}
						}
					}
				} catch (JSONException e) {
					Log.w("NeoBaby", e);
					statusCode = -1;
				} catch (UnsupportedEncodingException e) {
					Log.w("NeoBaby", e);
					return -1;
				} catch (HttpHostConnectException e) {
					Log.w("NeoBaby", e);
					return 503;
				} catch (ConnectTimeoutException e) {
					statusCode = 408;
					Log.w("NeoBaby", e);
				} catch (SocketTimeoutException e) {
					statusCode = 417;
					Log.w("NeoBaby", e);
				} catch (Exception e) {
					Log.w("NeoBaby", e);
					statusCode = 1002;
				} finally {
					// Runs on every path, including the early returns in the catch blocks, so the
					// shared client drops connections that have expired.
					CustomHttpClient.closeExpiredConnections();
				}
			}

			return statusCode;
		}

		/**
		 * Each entry carries lID, the local file row id, and sID, the server id. A missing key
		 * throws JSONException, which backUpFiles turns into -1, after earlier entries have
		 * already been saved.
		 */
		private void saveFileDate(JSONArray files) throws JSONException {
			if (files != null) {
				for (int i = 0; i < files.length(); i++) {
					JSONObject obj = files.getJSONObject(i);
					int lID = obj.getInt("lID");
					long sID = obj.getLong("sID");
					updateFileDb(lID, sID);
				}
			}
		}

		/**
		 * Marks one local file row as synced by writing its server id. The where clause is built
		 * from an int, so no quoting or selection arguments are needed.
		 */
		private void updateFileDb(int lID, long sID) {
			ContentValues values = new ContentValues();
			Uri uri = Database.File.CONTENT_URI;
			values.put("server_side_id", sID);
			String where = "_id=" + lID;
			getContentResolver().update(uri, values, where, null);
		}

		/**
		 * Builds the upload map keyed by server record id. A local record whose server id reads 0,
		 * whether it has no row or no id, is left out, so its files wait for a later backup.
		 */
		private Map<Long, List<Object[]>> getNewFiles(Map<Integer, List<Object[]>> rfiles) {
			Map<Long, List<Object[]>> result = new HashMap<Long, List<Object[]>>();
			if (rfiles != null) {
				Set<Integer> keys = rfiles.keySet();
				for (Integer recordID : keys) {
					long recordSID = getRecordSID(recordID);
					if (recordSID == 0) {
						continue;
					}

					List<Object[]> list = rfiles.get(recordID);
					result.put(recordSID, list);
				}
			}
			return result;
		}

		/**
		 * Returns the record's server_side_id, or 0 when the query matches no row.
		 */
		private long getRecordSID(Integer recordID) {
			Uri uri = Database.Record.CONTENT_URI;
			String[] projection = {"server_side_id"};
			String selection = "_id=" + recordID;
			Cursor cursor = getContentResolver().query(uri, projection, selection, null, null);
			long id = 0;
			if (cursor.moveToNext()) {
				id = cursor.getLong(0);
			}
			cursor.close();

			return id;
		}

		/**
		 * Posts records or milestones as a JSON array of {lID, recordTime, content, and seal or
		 * title}, using the tuple layouts from putObjects: [id, time, seal or title, content]. It
		 * shares its return codes with backUpFiles, and a successful reply's resource array is
		 * saved by saveData.
		 */
		private int backUpRecordData(List<Object[]> list, byte curDoing) {
			if (list == null || list.size() < 1) {
				return -1;
			}

			long userID = Config.getLong(getApplicationContext(), "user-server-id");
			String tocken = Config.getString(getApplicationContext(), "tocken", null);
			if (userID == -1l || tocken == null) {
				return 1;
			}

			int statusCode = 0;
			if (Utils.isConnected(BackUpActivity.this)) {
				String uri = Config.rootPath;
				uri = UriUtils.addSegement("filter", uri);
				uri = UriUtils.addSegement(String.valueOf(userID), uri);
				uri = UriUtils.addQuery("tocken", tocken, uri);

				// curDoing picks the endpoint. Any stage other than RECORD or MILESTONE returns -1
				// before a request is made.
				if (curDoing == RECORD) {
					uri = UriUtils.addSegement("b2rrecord", uri);
				} else if (curDoing == MILESTORE) {
					uri = UriUtils.addSegement("b2rmilestore", uri);
				} else {
					return -1;
				}
				try {
					JSONArray array = new JSONArray();
					JSONObject obj;
					for (Object[] item : list) {
						obj = new JSONObject();
						obj.put("lID", item[0]);
						obj.put("recordTime", item[1]);
						// A null content column is sent as an empty string instead of JSON null.
						obj.put("content", (item[3] == null ? "" : item[3]));
						if (curDoing == RECORD) {
							String seal = (String) item[2];
							byte sealOrdinal = 0;
							try {
								if (seal != null) {
									// A seal stored as an enum name is sent as its ordinal, and a
									// null seal is sent as 0. A value that is not a Seal name is
									// parsed as a number instead; if that also fails, the
									// NumberFormatException escapes this inner catch and the outer
									// catch-all returns 1002.
									sealOrdinal = (byte) Seal.valueOf(seal).ordinal();
								}
								obj.put("seal", sealOrdinal);
							} catch (IllegalArgumentException e) {
								obj.put("seal", Byte.valueOf(seal));
							}
						} else {
							obj.put("title", (item[2] == null ? "" : item[2]));
						}
						array.put(obj);
					}
					HttpPost post = new HttpPost(uri);

					HttpClient client = CustomHttpClient.getHttpClient();
					StringEntity entity = new StringEntity(array.toString(), HTTP.UTF_8);
					post.setEntity(entity);

					HttpResponse response = client.execute(post);

					statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						HttpEntity entity2 = response.getEntity();
						String result = EntityUtils.toString(entity2, HTTP.UTF_8);
						if (result != null) {
							obj = new JSONObject(result);
							if (obj.getBoolean("success")) {//处理返回结构
								JSONArray measures = obj.getJSONArray("resource");
								saveData(measures);
							} else {
								String reason = obj.getString("reason");
								if ("查无此用户".equals(reason)) {
									statusCode = 1;
								} else {
									statusCode = -1;
									Log.w("NeoBaby", reason);
								}
							}
						}
					}
				} catch (JSONException e) {
					Log.w("NeoBaby", e);
					statusCode = -1;
				} catch (UnsupportedEncodingException e) {
					Log.w("NeoBaby", e);
					return -1;
				} catch (HttpHostConnectException e) {
					Log.w("NeoBaby", e);
					return 503;
				} catch (ConnectTimeoutException e) {
					statusCode = 408;
					Log.w("NeoBaby", e);
				} catch (SocketTimeoutException e) {
					statusCode = 417;
					Log.w("NeoBaby", e);
				} catch (Exception e) {
					Log.w("NeoBaby", e);
					statusCode = 1002;
				} finally {
					CustomHttpClient.closeExpiredConnections();
				}
			}
			return statusCode;
		}

		//返回 resource:[ {  lID:本地id , sID:服务器端id } ]
		private int backUpMeasureData(List<Object[]> list, byte curDoing) {
			// Like backUpRecordData, but it also needs the child's server id, which adds another
			// path segment, and each item is {lID, recordTime, value}. A missing child id returns
			// 1, as does a server reply saying the user or the child is unknown.
			if (list == null || list.size() < 1) {
				return -1;
			}

			long userID = Config.getLong(getApplicationContext(), "user-server-id");
			long childID = Config.getLong(getApplicationContext(), "child-server-id");
			String tocken = Config.getString(getApplicationContext(), "tocken", null);
			if (userID == -1l || childID == -1l || tocken == null) {
				return 1;
			}

			int statusCode = 0;
			if (Utils.isConnected(BackUpActivity.this)) {
				String uri = Config.rootPath;
				uri = UriUtils.addSegement("filter", uri);
				uri = UriUtils.addSegement(String.valueOf(userID), uri);
				uri = UriUtils.addSegement(String.valueOf(childID), uri);
				uri = UriUtils.addQuery("tocken", tocken, uri);

				if (curDoing == HEIGHT) {
					uri = UriUtils.addSegement("b2rheight", uri);
				} else if (curDoing == WEIGHT) {
					uri = UriUtils.addSegement("b2rweight", uri);
				} else {
					return -1;
				}
				try {
					JSONArray array = new JSONArray();
					JSONObject obj;
					for (Object[] item : list) {
						obj = new JSONObject();
						obj.put("lID", item[0]);
						obj.put("recordTime", item[1]);
						obj.put("value", item[2]);
						array.put(obj);
					}
					HttpPost post = new HttpPost(uri);

					HttpClient client = CustomHttpClient.getHttpClient();
					StringEntity entity = new StringEntity(array.toString());
					post.setEntity(entity);

					HttpResponse response = client.execute(post);

					statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						HttpEntity entity2 = response.getEntity();
						String result = EntityUtils.toString(entity2, HTTP.UTF_8);
						if (result != null) {
							obj = new JSONObject(result);
							if (obj.getBoolean("success")) {//处理返回结构
								JSONArray measures = obj.getJSONArray("resource");
								saveData(measures);
							} else {
								String reason = obj.getString("reason");
								if ("查无此用户".equals(reason) || "查无此小孩".equals(reason)) {
									statusCode = 1;
								} else {
									statusCode = -1;
									Log.w("NeoBaby", reason);
								}
							}
						}
					}
				} catch (JSONException e) {
					Log.w("NeoBaby", e);
					statusCode = -1;
				} catch (UnsupportedEncodingException e) {
					Log.w("NeoBaby", e);
					return -1;
				} catch (HttpHostConnectException e) {
					Log.w("NeoBaby", e);
					return 503;
				} catch (ConnectTimeoutException e) {
					statusCode = 408;
					Log.w("NeoBaby", e);
				} catch (SocketTimeoutException e) {
					statusCode = 417;
					Log.w("NeoBaby", e);
				} catch (Exception e) {
					Log.w("NeoBaby", e);
					statusCode = 1002;
				} finally {
					CustomHttpClient.closeExpiredConnections();
				}
			}
			return statusCode;
		}

		//更新sid
		private void saveData(JSONArray array) throws JSONException {
			// Writes each returned sID into server_side_id of the Record row with the same local
			// _id. Heights and weights live in that table too, so one method serves every upload
			// that returns a "resource" array.
			if (array != null) {
				Uri uri = null;
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					int lID = obj.getInt("lID");
					long sID = obj.getLong("sID");
					ContentResolver cr = getContentResolver();
					uri = Database.Record.CONTENT_URI;
					ContentValues values = new ContentValues();
					values.put("server_side_id", sID);
					String where = "_id=" + lID;
					cr.update(uri, values, where, null);
				}
			}
		}

		//		处理返回码
		@Override
		protected void onPostExecute(Integer result) {
			// Clearing btask first lets a new backup start. Only the stop codes 0, 1 and -1 are
			// reported here; the other codes were already shown for each stage through
			// onProgressUpdate.
			btask = null;
			dismissProgressDialog();
			dismissWDialog();
			if (result == -1) {
				showToast(R.string.request_error);
			} else if (result == 0) {
				showToast(R.string.net_unusable);
			} else if (result == 1) {
				showDialog(DIALOG_OF_LOGIN);
			}
		}

		/**
		 * Dispatches on the number of values: one Integer is a stage result, one String is a
		 * toast, and two values open the spinner when the second is null or move the bar when it
		 * is a percentage.
		 */
		@Override
		protected void onProgressUpdate(Object... values) {
			if (values == null || values.length < 1) {
				return;
			}
			int size = values.length;
			if (size == 1) {
				Object result = values[0];
				if (result instanceof Integer) {
					int code = (Integer) result;
					showResult(code);
				} else if (result instanceof String) {
					showToast(result.toString());
				}
			} else if (size == 2) {
				String msg = (String) values[0];
				if (values[1] == null) {
					showWDialog(msg);
				} else {
					int progress = (Integer) values[1];
					showProgressDialog(msg, progress);
				}
			}

		}

		/**
		 * A 200 status gives a success toast naming the stage stored in curDoing, for example "备份"
		 * + "身高数据" + "成功" for heights. Any other code is converted by HTTPStatus into a
		 * description and shown as an error.
		 */
		private void showResult(int code) {
			dismissProgressDialog();
			dismissWDialog();
			if (code == HttpStatus.SC_OK) {
				String msg = "备份";
				switch (curDoing) {
					case RECORD:
						msg += "记录数据";
						break;
					case MILESTORE:
						msg += "里程碑数据";
						break;
					case HEIGHT:
						msg += "身高数据";
						break;
					case WEIGHT:
						msg += "体重数据";
						break;
					case FILES:
						msg += "文件";
						break;
					default:
						break;
				}
				msg += "成功";
				showToast(msg);
			} else {
				HTTPStatus st = new HTTPStatus(code);
				String msg = st.getDescription();
				showToast("错误：" + msg);
			}
		}

		/**
		 * Turns bytes sent into a truncated percentage of length. For example, 512 KB sent out of
		 * 2048 KB gives 25. The check on length avoids dividing by zero when no file sizes were
		 * counted.
		 */
		@Override
		public void transferred(long num) {
			if (length != 0) {
				int progress = (int) (((float) num / length) * 100);
				publishProgress("备份文件...", progress);
			}
		}
	}

	//从服务器恢复后，要更新malestore list
	public class RestoreTask extends AsyncTask<Type, Object, Integer> {
		/**
		 * The kind currently being restored, which showResult uses to word its toast. It stays
		 * null until the first kind starts.
		 */
		private Type curDoing;

		/**
		 * Restores each requested kind in order. Codes 0, 1 and -1 end the run, and other codes
		 * are published as per-kind results. With no parameters, the initial -1 is returned and
		 * shown as request_error.
		 */
		@Override
		protected Integer doInBackground(Type... params) {
			int result = -1;
			if (params != null && params.length >= 1) {
				for (Type type : params) {
					curDoing = type;
					result = restoreDate(type);
					if (result == 0 || result == 1
						|| result == -1) {
						return result;
					}
					publishProgress(result);
				}
			}
			return result;
		}

		private void showResult(int code) {
			// A successful milestone restore also sends the UpdateMarker broadcast, so receivers
			// registered for that action can reload their marker lists.
			dismissWDialog();
			if (curDoing != null) {
				if (code == HttpStatus.SC_OK) {
					String msg = "恢复";
					switch (curDoing) {
						case record:
							msg += "记录数据";
							break;
						case milstore:
							msg += "里程碑数据";
							Intent intent = new Intent();
							intent.setAction("cn.talsarel.neorecord.UpdateMarker.Receiver");
							sendBroadcast(intent);
							break;
						case height:
							msg += "身高数据";
							break;
						case weight:
							msg += "体重数据";
							break;
					}
					msg += "成功";
					showToast(msg);
				} else {
					HTTPStatus st = new HTTPStatus(code);
					String msg = st.getDescription();
					showToast("错误：" + msg);
				}
			}
		}

		private int restoreDate(Type type) {
			// Publishes the step text (a single String, shown as a spinner) and sends the request
			// to the matching fetcher. Records and milestones share rstRecords, and heights and
			// weights share rstMeasures.
			int i = -1;
			if (type != null) {
				switch (type) {
					case record:
						publishProgress("正在恢复记录数据...");
						i = rstRecords(true);
						break;
					case milstore:
						publishProgress("正在恢复里程碑数据...");
						i = rstRecords(false);
						break;
					case height:
						publishProgress("正在恢复身高数据...");
						i = rstMeasures(true);
						break;
					case weight:
						publishProgress("正在恢复体重数据...");
						i = rstMeasures(false);
						break;
				}
			}
			return i;
		}

		/**
		 * A String opens a new spinner, and an Integer is treated as a finished kind's status
		 * code.
		 */
		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				Object value = values[0];
				if (value != null && value instanceof String) {
					showWDialog((String) value);
				} else if (value != null && value instanceof Integer) {
					showResult((Integer) value);
				}
			}
		}

		private int rstRecords(boolean isRecord) {
			// Fetches records or milestones with GET, adding bTime and eTime only when a range is
			// set. Unlike the upload path, any success=false reply becomes -1 whatever its reason.
			// A 200 with a valid body is saved by saveRecords before the status is returned.
			long userID = Config.getLong(getApplicationContext(), "user-server-id");
			String tocken = Config.getString(getApplicationContext(), "tocken", null);
			if (userID == -1l || tocken == null) {
				return 1;
			}

			int statusCode = 0;
			if (Utils.isConnected(BackUpActivity.this)) {
				String uri = Config.rootPath;
				uri = UriUtils.addSegement("filter", uri);
				uri = UriUtils.addSegement(String.valueOf(userID), uri);
				uri = UriUtils.addQuery("tocken", tocken, uri);
				if (isRecord) {
					uri = UriUtils.addSegement("b2rrecord", uri);
				} else {
					uri = UriUtils.addSegement("b2rmilestore", uri);
				}
				if (bDate != null) {
					uri = UriUtils.addQuery("bTime", String.valueOf(bDate.getTimeInMillis()), uri);
				}
				if (eDate != null) {

					// The end day is at midnight, so adding 86,400,000 ms moves the bound to the
					// next midnight and includes the whole end day.
					uri = UriUtils.addQuery("eTime", String.valueOf(eDate.getTimeInMillis() + 24 * 60 * 60 * 1000), uri);
				}
				try {
					HttpGet post = new HttpGet(uri);
					HttpClient client = CustomHttpClient.getHttpClient();

					HttpResponse response = client.execute(post);

					statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						String resultStr = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
						if (resultStr != null) {
							JSONObject result = new JSONObject(resultStr);
							if (result.getBoolean("success")) {//处理返回结构
								JSONObject resource = result.getJSONObject("resource");
								saveRecords(resource, isRecord);
							} else {
								statusCode = -1;
								Log.w("NeoBaby", result.getString("reason"));
							}
						} else {
							statusCode = -1;
						}
					}
				} catch (JSONException e) {
					Log.w("NeoBaby", e);
					statusCode = -1;
				} catch (UnsupportedEncodingException e) {
					Log.w("NeoBaby", e);
					return -1;
				} catch (HttpHostConnectException e) {
					Log.w("NeoBaby", e);
					return 503;
				} catch (ConnectTimeoutException e) {
					statusCode = 408;
					Log.w("NeoBaby", e);
				} catch (SocketTimeoutException e) {
					statusCode = 417;
					Log.w("NeoBaby", e);
				} catch (Exception e) {
					Log.w("NeoBaby", e);
					statusCode = 1002;
				} finally {
					CustomHttpClient.closeExpiredConnections();
				}
			}
			return statusCode;
		}

		private void saveRecords(JSONObject resource, boolean isRecord) throws JSONException {
			// For each server record, an existing local row with the same server id and type is
			// updated; otherwise a new row is inserted. The resulting local id then owns the
			// record's images and audio. When the insert is skipped, localID stays 0 and saveFiles
			// adds nothing.
			if (resource != null) {
				JSONArray records = resource.getJSONArray("records");
				long userID = Config.getUserId(getApplicationContext());
				for (int i = 0; i < records.length(); i++) {
					JSONObject obj = records.getJSONObject(i);
					String type = null;
					if (isRecord) {
						type = "record";
					} else {
						type = "marker";
					}
					long id = obj.getLong("recordId");
					int localID = isExist(id, type);//已存在则更新，否则新增
					if (localID != 0) {
						updateRvalue(obj, isRecord);
					} else {
						String newLocalId = addRvalue(obj, isRecord, userID);
						if (newLocalId != null) {
							// addRvalue returns the last path segment of the inserted row's uri,
							// which is parsed here as the new local _id.
							localID = Integer.valueOf(newLocalId);
						}
					}

					JSONArray imgs = obj.getJSONArray("imgs");
					JSONArray auds = obj.getJSONArray("auds");
					saveFiles(imgs, localID, true);
					saveFiles(auds, localID, false);
				}
			}
		}

		private void saveFiles(JSONArray files, int localID, boolean isImg) throws JSONException {
			// Adds file rows only for a known local record and only when no file row with the same
			// server uri and type exists, so running a restore again does not duplicate
			// attachments.
			if (files != null && files.length() > 0 && localID != 0) {
				for (int i = 0; i < files.length(); i++) {
					JSONObject obj = files.getJSONObject(i);
					long id = obj.getLong("id");
					String path = obj.getString("name");
					boolean isFileExist = isFileExist(getUriByName(path), isImg);
					if (!isFileExist) {
						addFileInDB(id, path, localID, isImg);
					}
				}
			}
		}

		private void addFileInDB(long id, String name, int recordID, boolean isImg) {
			// Inserts a row that points at the server copy (server_uri and server_side_id) with no
			// local path. The local type is "img" or "sound".
			String severUri = getUriByName(name);
			Uri url = Database.File.CONTENT_URI;
			ContentValues values = new ContentValues();
			if (isImg) {
				values.put("type", "img");
			} else {
				values.put("type", "sound");
			}
			values.put("server_side_id", id);
			values.put("record_id", recordID);
			values.put("server_uri", severUri);
			getContentResolver().insert(url, values);
		}

		private String getUriByName(String name) {
			// Builds the server location as imgPath + stored user name + "/" + name. It returns
			// null when either the name or the stored user name is missing.
			if (name != null) {
				String username = Config.getString(BackUpActivity.this, "userName", null);
				if (username != null) {
					return Config.imgPath + username + "/" + name;
				}
			}
			return null;
		}

		private boolean isFileExist(String path, boolean isImg) {
			// True when a File row with this server uri and type already exists; used only to skip
			// duplicates.
			boolean result = false;
			Uri uri = Database.File.CONTENT_URI;
			String[] projection = {"_id"};
			String selection = " server_uri=? AND type=?";
			String[] args = {path, isImg ? "img" : "sound"};
			Cursor cursor = getContentResolver().query(uri, projection, selection, args, null);
			if (cursor.moveToNext()) {
				result = true;
			}
			cursor.close();

			return result;
		}

		private String addRvalue(JSONObject obj, boolean isRecord, long userID) throws JSONException {
			// Refuses records whose time is below 50 and returns null, so the caller attaches no
			// files. Records also store the Seal name looked up from the numeric code, and
			// milestones store an optional title. The user id marks the row as owned by the
			// logged-in user.
			String s = null;
			if (obj != null) {
				long rTime = obj.getLong("recordTime");
				if (rTime < 50) {//时间过小视为无效数据
					return null;
				}
				Uri url = Database.Record.CONTENT_URI;
				ContentValues values = new ContentValues();

				values.put("server_side_id", obj.getLong("recordId"));
				values.put("record_time", rTime);
				values.put("content", obj.getString("content"));
				if (obj.has("title")) {
					values.put("mark_title", obj.getString("title"));
				}
				if (isRecord) {
					values.put("type", "record");
					values.put("seal", Seal.getSealByCode((byte) obj.getInt("seal")).name());
				} else {
					values.put("type", "marker");
				}
				values.put("user_id", userID);
				s = getContentResolver().insert(url, values).getLastPathSegment();
			}
			return s;
		}

		private void updateRvalue(JSONObject obj, boolean isRecord) throws JSONException {
			// Matches by server id and type instead of local _id. It overwrites time, content,
			// type and seal, and the title only when the reply includes one.
			if (obj != null) {
				Uri uri = Database.Record.CONTENT_URI;
				ContentValues values = new ContentValues();
				long id = obj.getLong("recordId");
				values.put("record_time", obj.getLong("recordTime"));
				values.put("content", obj.getString("content"));
				if (obj.has("title")) {
					values.put("mark_title", obj.getString("title"));
				}

				if (isRecord) {
					values.put("type", "record");
					values.put("seal", Seal.getSealByCode((byte) obj.getInt("seal")).name());
				} else {
					values.put("type", "marker");
				}
				String where = "server_side_id=? AND type=?";
				String[] selectionArgs = {String.valueOf(id), isRecord ? "record" : "marker"};
				getContentResolver().update(uri, values, where, selectionArgs);
			}

		}

		private int rstMeasures(boolean isHeight) {
			// Same flow as rstRecords with the child id added to the path, but it requires the
			// child id and gets a flat resource array, which saveValues stores.
			long userID = Config.getLong(getApplicationContext(), "user-server-id");
			String tocken = Config.getString(getApplicationContext(), "tocken", null);
			long childID = Config.getLong(getApplicationContext(), "child-server-id");
			if (userID == -1l || tocken == null || childID == -1l) {
				return 1;
			}

			int statusCode = 0;
			if (Utils.isConnected(BackUpActivity.this)) {
				String uri = Config.rootPath;
				uri = UriUtils.addSegement("filter", uri);
				uri = UriUtils.addSegement(String.valueOf(userID), uri);
				uri = UriUtils.addSegement(String.valueOf(childID), uri);
				uri = UriUtils.addQuery("tocken", tocken, uri);
				if (isHeight) {
					uri = UriUtils.addSegement("b2rheight", uri);
				} else {
					uri = UriUtils.addSegement("b2rweight", uri);
				}
				if (bDate != null) {
					uri = UriUtils.addQuery("bTime", String.valueOf(bDate.getTimeInMillis()), uri);
				}
				if (eDate != null) {
					uri = UriUtils.addQuery("eTime", String.valueOf(eDate.getTimeInMillis() + 24 * 60 * 60 * 1000), uri);
				}
				try {
					HttpGet post = new HttpGet(uri);
					HttpClient client = CustomHttpClient.getHttpClient();

					HttpResponse response = client.execute(post);

					statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						HttpEntity entity2 = response.getEntity();
						String resultStr = EntityUtils.toString(entity2, HTTP.UTF_8);

						if (resultStr != null) {
							JSONObject result = new JSONObject(resultStr);
							if (result.getBoolean("success")) {//处理返回结构
								JSONArray resource = result.getJSONArray("resource");
								saveValues(resource, isHeight);
							} else {
								statusCode = -1;
								Log.w("NeoBaby", result.getString("reason"));
							}
						} else {
							statusCode = -1;
						}
					}
				} catch (JSONException e) {
					Log.w("NeoBaby", e);
					statusCode = -1;
				} catch (UnsupportedEncodingException e) {
					Log.w("NeoBaby", e);
					return -1;
				} catch (HttpHostConnectException e) {
					Log.w("NeoBaby", e);
					return 503;
				} catch (ConnectTimeoutException e) {
					statusCode = 408;
					Log.w("NeoBaby", e);
				} catch (SocketTimeoutException e) {
					statusCode = 417;
					Log.w("NeoBaby", e);
				} catch (Exception e) {
					Log.w("NeoBaby", e);
					statusCode = 1002;
				} finally {
					CustomHttpClient.closeExpiredConnections();
				}
			}
			return statusCode;
		}

		private void saveValues(JSONArray resource, boolean isHeight) throws JSONException {
			// Each entry is matched on its server "id" and the type "height" or "weight", then
			// updated in place or inserted under the current child and user.
			if (resource != null) {
				long childID = Config.getChildId(getApplicationContext());
				long userID = Config.getUserId(getApplicationContext());
				for (int i = 0; i < resource.length(); i++) {
					JSONObject obj = resource.getJSONObject(i);
					long id = obj.getLong("id");

					String type = null;
					if (isHeight) {
						type = Type.height.toString();
					} else {
						type = Type.weight.toString();
					}
					if (isExist(id, type) != 0) {
						updateMvalue(obj, isHeight, id);
					} else {
						addMvalue(obj, isHeight, childID, userID);
					}
				}
			}
		}

		private void addMvalue(JSONObject obj, boolean isHeight, long childID, long userID) throws JSONException {
			// Inserts a restored measure into the Record table. Both heights and weights get
			// Seal.height's name in the seal column, and the value is read as an int.
			if (obj != null) {
				Uri url = Database.Record.CONTENT_URI;
				ContentValues values = new ContentValues();
				values.put("server_side_id", obj.getLong("id"));
				values.put("record_time", obj.getLong("recordTime"));
				values.put("value", obj.getInt("value"));
				values.put("child_id", childID);
				values.put("user_id", userID);
				values.put("seal", Seal.height.name());

				if (isHeight) {
					values.put("type", Type.height.toString());
				} else {
					values.put("type", Type.weight.toString());
				}
				getContentResolver().insert(url, values);
			}
		}

		private void updateMvalue(JSONObject obj, boolean isHeight, long id) throws JSONException {
			// Only the value and the time are overwritten. The row is found by server id and
			// measure type, not by local _id.
			if (obj != null) {
				Uri url = Database.Record.CONTENT_URI;
				ContentValues values = new ContentValues();
				values.put("value", obj.getInt("value"));
				values.put("record_time", obj.getLong("recordTime"));

				String type = Type.weight.toString();
				if (isHeight) {
					type = Type.height.toString();
				}
				String where = "server_side_id=?  AND type=?";
				String[] selectionArgs = {String.valueOf(id), type};
				getContentResolver().update(url, values, where, selectionArgs);
			}
		}

		private int isExist(long id, String type) {
			// Returns the local _id of the first Record row with this server id and type, or 0
			// when none exists; callers treat 0 as "insert".
			Uri uri = Database.Record.CONTENT_URI;
			String[] projection = {"_id"};
			String selection = " server_side_id=? AND type=?";
			String[] args = {String.valueOf(id), type};
			Cursor cursor = getContentResolver().query(uri, projection, selection, args, null);
			int localID = 0;
			if (cursor.moveToNext()) {
				localID = cursor.getInt(0);
			}
			cursor.close();
			return localID;
		}

		@Override
		protected void onPostExecute(Integer result) {
			rtask = null;
			dismissWDialog();
			if (result == -1) {
				showToast(R.string.request_error);
			} else if (result == 0) {
				showToast(R.string.net_unusable);
			} else if (result == 1) {
				showDialog(DIALOG_OF_LOGIN);
			}
		}
	}

	/**
	 * Counts what a backup would send. It runs before BackUpTask and returns a filled Result,
	 * which is never null, to the size dialog.
	 */
	public class CaculateTask extends AsyncTask<Type, Integer, Result> {
		@Override
		protected Result doInBackground(Type... params) {
			Result result = new Result();
			if (params == null || params.length < 1) {
				return result;
			}
			for (Type type : params) {
				caculateData(type, result);
			}
			return result;
		}

		private void caculateData(Type type, Result result) {
			// Maps each kind to the value stored in the type column: milestones are stored as
			// "marker".
			if (type != null) {
				switch (type) {
					case record:
						caculateSize("record", result);
						break;
					case milstore:
						caculateSize("marker", result);
						break;
					case height:
						caculateSize("height", result);
						break;
					case weight:
						caculateSize("weight", result);
						break;
				}
			}
		}

		/**
		 * Selects the user's rows of this type that have a usable time and no server id (NULL or
		 * below 1), ordered by time. With a range set, it adds inclusive bounds from bDate's
		 * midnight to the midnight after eDate. An empty result adds nothing to the Result.
		 */
		@SuppressLint("SimpleDateFormat")
		private void caculateSize(String dataType, Result result) {
			if (dataType != null) {
				Uri uri = Database.Record.CONTENT_URI;
				String[] projection = {"_id", "record_time", "seal", "mark_title", "content", "value"};
				long usrID = Config.getUserId(BackUpActivity.this);
				String selection = "record_time>50 AND type=?  AND (server_side_id IS NULL OR server_side_id<1) AND user_id="
					+ usrID;
				String[] selectionArgs = new String[]{dataType};
				if (eDate != null && bDate != null) {
					SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
					// 结束日期包含当天，在副本上推到次日零点
					Calendar endDate = (Calendar) eDate.clone();
					// In a lenient Calendar, hour 24 rolls over to 00:00 of the next day, so the
					// <= bound also includes a row stamped exactly at that midnight.
					endDate.set(Calendar.HOUR_OF_DAY, 24);
					String eDateStr = String.valueOf(endDate.getTimeInMillis());
					String bDateStr = String.valueOf(bDate.getTimeInMillis());
					selection += " AND record_time>=? AND record_time<=? ";
					selectionArgs = new String[]{dataType, bDateStr, eDateStr};
				}
				String sortOrder = "record_time";
				Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
				if (cursor.getCount() < 1) {
					publishProgress(0);
					cursor.close();
				} else {
					putObjects(result, dataType, cursor);
					cursor.close();
				}

				// Files are gathered only for records and milestones, and their query has no date
				// condition, so every unsynced file under the user's records of that type is
				// counted even when a range was chosen.
				if (dataType.equals("record") || dataType.equals("marker")) {
					caculateFiles(result, dataType, usrID);
				}
			}
		}

		private void caculateFiles(Result result, String dataType, long usrID) {
			if (result != null && dataType != null) {
				getFiles(dataType,result,usrID);
			}
		}

		/**
		 * Finds file rows without a server id whose record belongs to this user and type, keeps
		 * those whose path exists with non-zero length, and groups them by local record id as [id,
		 * path, type]. Counts and byte totals are added to the Result, so the record and marker
		 * calls add up.
		 */
		@SuppressLint("UseSparseArrays")
		private void getFiles(String dataType,Result result,long usrID) {
			if (dataType != null && result != null) {
				Uri uri = Database.File.CONTENT_URI;
				String[] projection = {
						"_id",
						"file_path",
						"type",
						"record_id",
				};
				Map<Integer, List<Object[]>> files = new HashMap<Integer, List<Object[]>>();
				long fileSize = 0;
				int fileLength = 0;
				String slt = "(server_side_id<1 OR server_side_id IS NULL) AND record_id IN("
					+ " SELECT _id FROM t_record WHERE user_id=? AND type=?)";
				String[] args = {String.valueOf(usrID),dataType};
				Cursor cursor = getContentResolver().query(uri, projection, slt, args, null);
				while(cursor.moveToNext()){
					String path = cursor.getString(1);
					
					if (path != null) {
						File file = new File(path);
						if (file.exists() && file.length() > 0) {
							int recordID = cursor.getInt(3);
							Object[] obj = new Object[3];
							obj[0] = cursor.getInt(0);//id
							obj[2] = cursor.getString(2);//type
							obj[1] = path;//path
							fileSize += file.length();
							fileLength++;
							if (!files.containsKey(recordID)) {
								files.put(recordID, new LinkedList<Object[]>());
							}
							files.get(recordID).add(obj);
						}
					}
				}
				cursor.close();
				result.getFiles().putAll(files);
				result.setFilesLength(result.getFilesLength() + fileLength);
				result.setFilesSize(result.getFilesSize() + fileSize);
			}
			
		}

		private void putObjects(Result result, String dataType, Cursor cursor) {
			// Tuple layouts that the upload code depends on: record is [id, time, seal, content],
			// marker is [id, time, title, content], and height or weight is [id, time, value].
			// backUpRecordData reads index 2 as seal or title and index 3 as content.
			if (result != null && dataType != null && cursor != null) {
				while (cursor.moveToNext()) {
					if (dataType.equals("record")) {
						Object[] obj = {cursor.getInt(0), cursor.getLong(1), cursor.getString(2), cursor.getString(4)};
						result.getRecords().add(obj);
					} else if (dataType.equals("marker")) {
						Object[] obj = {cursor.getInt(0), cursor.getLong(1), cursor.getString(3), cursor.getString(4)};
						result.getMilestores().add(obj);
					} else if (dataType.equals("height")) {
						Object[] obj = {cursor.getInt(0), cursor.getLong(1), cursor.getInt(5)};
						result.getHeights().add(obj);
					} else if (dataType.equals("weight")) {
						Object[] obj = {cursor.getInt(0), cursor.getLong(1), cursor.getInt(5)};
						result.getWeights().add(obj);
					}
				}
				cursor.close();
			}
		}

		/**
		 * Closes the waiting dialogs and clears ctask, then decides. With nothing to send it shows
		 * a toast. Over the size limit it refuses. Otherwise it shows the confirm dialog built
		 * again with new text and keeps the Result for performBackUp.
		 */
		@Override
		protected void onPostExecute(Result result) {
			dismissProgressDialog();
			dismissWDialog();
			dismissDialog(DIALOG_OF_WAITING);
			ctask = null;
			if (result != null) {
				int rSize = result.getRecords().size();
				int mSize = result.getMilestores().size();
				int wSize = result.getWeights().size();
				int hSize = result.getHeights().size();
				int count = rSize + mSize + wSize + hSize;

				// Converted to KB with integer division. The limit check below divides by 1024
				// again, so it fails only from 51 MB: 52,223 KB gives 50 and passes, while 52,224
				// KB gives 51 and is refused.
				long filesSize = result.getFilesSize() / 1024;
				int filesLength = result.getFilesLength();
				if (count == 0 && filesLength == 0) {
					Toast.makeText(BackUpActivity.this, "暂时没有需要备份的数据和文件", Toast.LENGTH_SHORT).show();
				} else if ((int) (filesSize / 1024) > 50) {
					showToast("总文件大小超过了限定的50M，请重新选择所需备份数据");
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append("总数据条目："+count+"\n").append("总文件数目："+filesLength+"\n")
					.append("总文件大小："+filesSize+"KB\n");
					Bundle bd = new Bundle();
					bd.putString("content", sb.toString());
					bd.putBoolean("backup", true);
					removeDialog(DIALOG_OF_SHOW_SIZE);
					showDialog(DIALOG_OF_SHOW_SIZE, bd);
					// 保存统计结果，供确认后备份使用
					setResult(result);
				}
			}
		}
	}
}
