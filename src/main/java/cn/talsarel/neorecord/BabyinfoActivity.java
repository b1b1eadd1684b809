/*
 * Loads the current user's child record from the children content provider, shows it in editable
 * fields, and saves edits. Each field is edited through its own dialog, except the address, which
 * comes back from AddressActivity. Saving first checks that nickname and birthday are filled, then
 * writes the fields to the "babyInfo" preferences and passes the child to the service helper while
 * bound. Leaving compares the fields with the record loaded at start and asks whether to save when
 * they differ. The reqCheck flag links a blocked save to the dialog that then asks for the missing
 * value.
 */
package cn.talsarel.neorecord;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.beans.Children;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;

public class BabyinfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Record as loaded by initInfo, used by alertSave to detect edits; null when the provider
	 * returned no row for the user.
	 */
	private Children initChild;
	/**
	 * Object that updateMsg fills and sends; initInfo points it at the same instance as initChild,
	 * so saving also changes the values later compared against.
	 */
	private Children child;

	private TextView mTitleView;
	private TextView mSexText;
	private TextView mNecknameText;
	private TextView mBirthdayText;
	private TextView mAdressText;
	private TextView mNameText;

	/**
	 * Request code for AddressActivity, matched in onActivityResult.
	 */
	public static final int RQT_FOR_ADDRESS = 2;

	private ImageButton mBtnLeft;
	private ImageButton mBtnRight;

	/**
	 * Managed dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_SEX = 0;
	private static final int DIALOG_NECKNAME = 1;
	private static final int DIALOG_NAME = 2;
	private static final int DIALOG_BIRTHDAY = 3;
	private static final int DIALOG_UPDATE = 4;
	private static final int DIALOG_ALERT_SAVE = 5;
	private static final int DIALOG_ALERT_INIT = 6;

	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Date shown by the birthday picker when no stored birthday replaces it; mMonth follows
	 * Calendar numbering, where 0 is January.
	 */
	private int mYear = 2011;
	private int mMonth = 0; // January
	private int mDay = 1;

	/**
	 * Set from bindService's return value, so the service is unbound and updated only when binding
	 * succeeded.
	 */
	private boolean mBound = false;

	/**
	 * True after checkInput blocked a save; the nickname and birthday dialogs then call onSave
	 * again once a value is entered.
	 */
	private boolean reqCheck = false;

	/**
	 * Also serves as the ServiceConnection passed to bindService and unbindService.
	 */
	private NetServiceHelper mServiceHelper = NetServiceHelper.get();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.babyinfo_detail);
		initView();
		initInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bind to NetService
		Intent service = new Intent(this, NetService.class);
		// The guard avoids binding twice when onStart runs again without a matching onStop.
		if (!mBound) {
			mBound = bindService(service, mServiceHelper, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbind from the service
		if (mBound) {
			unbindService(mServiceHelper);
			mBound = false;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ly_sex) {
			showDialog(DIALOG_SEX);
		}
		if (v.getId() == R.id.ly_nickname) {
			showDialog(DIALOG_NECKNAME);
		}
		if (v.getId() == R.id.ly_name) {
			showDialog(DIALOG_NAME);
		}
		if (v.getId() == R.id.ly_birthday) {
			showDialog(DIALOG_BIRTHDAY);
		}
		if (v.getId() == R.id.ly_location) {
			Intent intent = new Intent(BabyinfoActivity.this, AddressActivity.class);
			startActivityForResult(intent, RQT_FOR_ADDRESS);
		}
		if (v.getId() == R.id.btn_right) {
			onSave();
		}
		if (v.getId() == R.id.btn_left) {
			if (alertSave()) {
				showDialog(DIALOG_ALERT_SAVE);
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is ignored before the switch.
		if (requestCode == 0) {
			return;
		}
		switch (requestCode) {
		case RQT_FOR_ADDRESS:
			// A result without data, such as a cancelled picker, leaves the current address
			// unchanged.
			if (data != null) {
				String address = data.getStringExtra("address");
				mAdressText.setText(address);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_SEX:
			CharSequence[] sex = { getString(R.string.sex_girl), getString(R.string.sex_boy) };
			// The chosen index is stored as the view's tag: 0 matches the girl label and 1 the boy
			// label, the same order as the array.
			builder.setSingleChoiceItems(sex, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					mSexText.setTag(item);
				}
			}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Reads the tag, not the dialog's checked item, so with no tap it uses the
					// value set in initInfo.
					int positon = (Integer) mSexText.getTag();
					if (positon == 0) {
						mSexText.setText(R.string.sex_girl);
					} else {
						mSexText.setText(R.string.sex_boy);
					}
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dlg = builder.create();
			break;
		case DIALOG_NECKNAME:
			final EditText edit = new EditText(this);
			edit.setText(mNecknameText.getText());
			builder.setView(edit);
			builder.setTitle("修改昵称").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mNecknameText.setText(edit.getText());
					// Re-saves only when this dialog was opened by a blocked save, so the save
					// runs again once a nickname is entered.
					if (reqCheck) {
						onSave();
					}
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dlg = builder.create();
			break;
		case DIALOG_NAME:
			final EditText edit1 = new EditText(this);
			builder.setView(edit1);
			edit1.setText(mNameText.getText());
			builder.setTitle("修改姓名").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mNameText.setText(edit1.getText());
					dialog.cancel();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			dlg = builder.create();
			break;
		case DIALOG_BIRTHDAY:
			// The picker opens on mYear, mMonth and mDay, which come from the stored birthday or
			// the defaults.
			dlg = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			dlg.setTitle("修改出生日期");
			break;
		case DIALOG_UPDATE:
			dlg = new ProgressDialog(this);
			((ProgressDialog) dlg).setMessage("正在努力上传，请稍等...");
			((ProgressDialog) dlg).setCancelable(false);
			break;
		case DIALOG_ALERT_SAVE:
			// The positive button saves, which can itself reopen a field dialog when validation
			// fails; the negative button leaves without saving.
			builder.setMessage("是否保存修改信息?").setCancelable(false)
					.setPositiveButton(R.string.saveRecord, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onSave();
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							BabyinfoActivity.this.finish();
						}
					});
			dlg = builder.create();
			break;
		case DIALOG_ALERT_INIT:
			// The negative button finishes with RESULT_CANCELED; the positive one only closes the
			// message.
			builder.setMessage("请先初始化baby信息").setCancelable(false)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).setNegativeButton("退出程序", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							setResult(RESULT_CANCELED);
							BabyinfoActivity.this.finish();
						}
					});
			dlg = builder.create();
			break;
		default:
			dlg = super.onCreateDialog(id);
		}
		return dlg;
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Future dates are rejected with a toast and change neither the fields nor the text.
			if (!Utils.isFutureDate(year, monthOfYear, dayOfMonth)) {
				mYear = year;
				mMonth = monthOfYear + 1;
				mDay = dayOfMonth;
				// The birthday text has no zero padding; for example, 2012, 3 and 5 give
				// "2012-3-5", which updateMsg later parses with the "yyyy-MM-dd" pattern.
				String timeStr = mYear + "-" + mMonth + "-" + mDay;
				mBirthdayText.setText(timeStr);
				if (reqCheck) {
					onSave();
				}
			} else {
				Toast.makeText(BabyinfoActivity.this, "不支持宝宝生日在未来", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back is always consumed, and it follows the same path as the left button; other keys go
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (alertSave()) {
				showDialog(DIALOG_ALERT_SAVE);
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	private void initView() {
		mBtnLeft = (ImageButton) findViewById(R.id.btn_left);
		mBtnRight = (ImageButton) findViewById(R.id.btn_right);
		mTitleView = (TextView) findViewById(R.id.title);

		mSexText = (TextView) findViewById(R.id.TextViewSexValue);
		mNecknameText = (TextView) findViewById(R.id.TextViewNicknameValue);
		mNameText = (TextView) findViewById(R.id.TextViewnameValue);
		mBirthdayText = (TextView) findViewById(R.id.TextViewBirthdayValue);
		mAdressText = (TextView) findViewById(R.id.TextViewLocationValue);

		mTitleView.setText(R.string.title_baby_info);

		mBtnLeft.setOnClickListener(this);
		mBtnRight.setOnClickListener(this);
	}

	private void initInfo() {
		// Column order matters: index 0 is "birthday", which is tested directly below.
		final String[] STAR = new String[] { "birthday", "child_name", "address",
				"sex", "icon_path", "neck_name", "_id" };
		// Sets a default tag so the sex dialog and updateMsg can read an Integer even when no row
		// is found.
		mSexText.setTag(0);
		long useID = Config.getUserId(getApplicationContext());
		String selection = " user_id=" + useID;
		Cursor cursor = getContentResolver().query(DBContentprovider.URI_CHILDREN, STAR, selection, null, null);

		// Only the first matching row is used.
		if (cursor.moveToNext()) {
			initChild = new Children();
			child = initChild;
			long cId = cursor.getLong(cursor.getColumnIndex("_id"));
			child.setId(cId);
			// A row with a null birthday is treated as not yet filled in: fields stay empty and
			// the picker starts at today's date.
			if (cursor.getString(0) != null) {
				String childName = cursor.getString(cursor.getColumnIndex("child_name"));
				String neckName = cursor.getString(cursor.getColumnIndex("neck_name"));

				long birthday = cursor.getLong(cursor.getColumnIndex("birthday"));
				String birth = getFormatDate(birthday).toString();
				String addr = cursor.getString(cursor.getColumnIndex("address"));
				// A stored 0 shows the girl label; any other value shows the boy label and tag 1.
				byte sexStr = (byte) cursor.getInt(cursor.getColumnIndex("sex"));
				if (sexStr == 0) {
					mSexText.setText(R.string.sex_girl);
					mSexText.setTag(0);
				} else {
					mSexText.setText(R.string.sex_boy);
					mSexText.setTag(1);
				}
				mAdressText.setText(addr);
				mNameText.setText(childName);
				mNecknameText.setText(neckName);
				mBirthdayText.setText(birth);

				initChild.setChildrenName(childName);
				initChild.setNeckName(neckName);
				initChild.setBirthday(birthday);
				initChild.setAddress(addr);
				initChild.setSex(sexStr);

				// Zero or negative means no birthday, so the picker keeps its default date.
				if (birthday > 0) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(birthday);
					mMonth = calendar.get(Calendar.MONTH);
					mYear = calendar.get(Calendar.YEAR);
					mDay = calendar.get(Calendar.DATE);
				}
			} else {
				Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DATE);
				mSexText.setTag(0);
				initChild.setSex((byte) 0);
			}
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Turns epoch milliseconds into year-month-day text with a 1-based month, or returns an empty
	 * string when the value is 0 or negative.
	 */
	private CharSequence getFormatDate(long birthday) {
		String timeStr = "";
		if (birthday > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(birthday);
			timeStr += calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-"
					+ calendar.get(Calendar.DATE);
		}
		return timeStr;
	}

	/**
	 * The update runs only when checkInput passed; a parse failure of the birthday text is only
	 * logged.
	 */
	private void onSave() {
		checkInput();
		if (!reqCheck) {
			try {
				updateMsg();
			} catch (ParseException e) {
				e.printStackTrace();
				Log.e("NeoBaby", e.getMessage());
			}
		}

	}

	private void updateMsg() throws ParseException {
		if (child == null) {
			child = new Children();
		}
		// An empty birthday leaves the previous value in child.
		if (!TextUtils.isEmpty(mBirthdayText.getText())) {
			child.setBirthday(format.parse(mBirthdayText.getText().toString()).getTime());
		}
		child.setChildrenName(mNameText.getText().toString());
		child.setAddress(mAdressText.getText().toString());
		child.setNeckName(mNecknameText.getText().toString());

		// Any tag other than 1 is saved as 0.
		int sex = (Integer) mSexText.getTag();
		if (sex == 1) {
			child.setSex((byte) 1);
		} else {
			child.setSex((byte) 0);
		}

		// The preferences copy keeps the four text and sex fields; the birthday goes only to the
		// service.
		SharedPreferences settings = getSharedPreferences("babyInfo", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("name", child.getChildrenName());
		editor.putString("address", child.getAddress());
		editor.putString("nickname", child.getNeckName());
		editor.putInt("gender", child.getSex());
		editor.commit();

		// Without a bound service, the change reaches only the preferences.
		if (mBound) {
			try {
				mServiceHelper.updateChildMsg(child, this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void updateDatabase(Context context, final Children child) throws JSONException {
		final ContentResolver resolver = context.getContentResolver();
		new Thread() {
			@Override
			public void run() {
				ContentValues values = new ContentValues();
				values.put("sex", child.getSex());
				values.put("address", child.getAddress());
				values.put("neck_name", child.getNeckName());
				values.put("birthday", child.getBirthday());
				values.put("child_name", child.getChildrenName());
				values.put("user_id", Config.getUserId(getApplicationContext()));

				if (child.getId() == 0) {
					resolver.insert(DBContentprovider.URI_CHILDREN, values);
				} else {
					resolver.update(DBContentprovider.URI_CHILDREN, values, "_id=?",
							new String[] { String.valueOf(child.getId()) });
				}
			}
		}.start();
	}

	/**
	 * Checks the nickname first, so an empty nickname is reported before an empty birthday; only
	 * one dialog opens per call.
	 */
	private void checkInput() {
		reqCheck = false;
		if (mNecknameText.getText().length() <= 0) {
			Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
			showDialog(DIALOG_NECKNAME);
			reqCheck = true;
		} else if (mBirthdayText.getText().length() <= 0) {
			Toast.makeText(this, "生日不能为空", Toast.LENGTH_SHORT).show();
			showDialog(DIALOG_BIRTHDAY);
			reqCheck = true;
		}
	}

	/**
	 * Reports unsaved changes when no record was loaded or any field differs from it; the checks
	 * after the null test assume initChild exists.
	 */
	private boolean alertSave() {
		if (initChild == null || compareSex() || neckNameDif() || nameDif() || birthDif() || addrDif()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null stored address counts as changed as soon as the field holds any text.
	 */
	private boolean addrDif() {
		String initAddr = initChild.getAddress();
		if (initAddr != null) {
			return !mAdressText.getText().toString().equals(initAddr);
		} else {
			return mAdressText.getText().length() > 0 ? true : false;
		}
	}

	/**
	 * Compares against the same formatting used when loading; a stored 0 means no birthday, so any
	 * text counts as a change.
	 */
	private boolean birthDif() {
		CharSequence birth = getFormatDate(initChild.getBirthday());
		if (initChild.getBirthday() != 0) {
			return !mBirthdayText.getText().equals(birth);
		} else {
			return mBirthdayText.getText().length() > 0 ? true : false;
		}
	}

	private boolean nameDif() {
		String name = initChild.getChildrenName();
		if (name != null) {
			return !mNameText.getText().toString().equals(name);
		} else {
			return mNameText.getText().length() > 0 ? true : false;
		}
	}

	private boolean neckNameDif() {
		String neckName = initChild.getNeckName();
		if (neckName != null) {
			return !mNecknameText.getText().toString().equals(neckName);
		} else {
			return mNecknameText.getText().length() > 0 ? true : false;
		}
	}

	/**
	 * Compares sex by label text, so the tag plays no part here.
	 */
	private boolean compareSex() {
		String initSex = "";
		byte sexStr = initChild.getSex();
		if (sexStr == 0) {
			initSex = getString(R.string.sex_girl);
		} else {
			initSex = getString(R.string.sex_boy);
		}
		return !initSex.equals(mSexText.getText().toString());
	}
}
