/*
 * Lets the user change the password. onClick runs checkPwdRule, and only if that passes while the
 * NetService binding is up does it show a progress dialog and pass the new password and this
 * activity to NetServiceHelper.alertPwd. The binding is made in onStart and released in onStop,
 * and mBound tracks it, so a click while unbound does nothing. The old password is checked locally
 * against the value stored under password in the NeoBaby preferences.
 */
package cn.talsarel.neorecord;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.utils.CipherUtil;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlterPwdActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton mLeftBtn, mRightBtn;
	private TextView mTitleText;

	private EditText mOldPwdEdit;
	private EditText mNewPwdEdit;
	private EditText mAginPwdEdit;

	/**
	 * True only between a successful bindService in onStart and the unbindService in onStop.
	 */
	private boolean mBound = false;
	private NetServiceHelper mServiceHelper = NetServiceHelper.get();
	private SharedPreferences sharedPreferences;

	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alter_pwd);

		mRightBtn = (ImageButton) findViewById(R.id.btn_right);
		mLeftBtn = (ImageButton) findViewById(R.id.btn_left);
		mTitleText = (TextView) findViewById(R.id.title);

		mOldPwdEdit = (EditText) findViewById(R.id.edit_old_pwd);
		mNewPwdEdit = (EditText) findViewById(R.id.edit_new_pwd);
		mAginPwdEdit = (EditText) findViewById(R.id.edit_new_pwd_agin);

		mTitleText.setText("修改密码");
		mLeftBtn.setOnClickListener(this);
		mRightBtn.setOnClickListener(this);

		sharedPreferences = this.getSharedPreferences("NeoBaby", 0);
	}

	/*
	 * 密码最少为6位,由数字或字母组成
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			boolean start = checkPwdRule();
			if (start && mBound) {
				showDialog();
				mServiceHelper
						.alertPwd(mNewPwdEdit.getText().toString(), this);
			}
			break;
		}

	}

	private void showDialog() {
		dialog = ProgressDialog.show(this, "", "正在修改密码，请稍候...",
				true);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with a toast: old password format,
	 * old password against the stored value, new format, confirmation format, then equality. The
	 * pattern needs six or more ASCII letters or digits, so abc123 passes while abc12 (too short)
	 * and abc_123 (underscore) fail.
	 */
	private boolean checkPwdRule() {
		String newPwd = mNewPwdEdit.getText().toString();
		String oldPwd = mOldPwdEdit.getText().toString();
		String newAginPwd = mAginPwdEdit.getText().toString();
		Pattern p = Pattern.compile("^[a-zA-Z0-9]{6,}$");
		Matcher m = p.matcher(oldPwd);
		if (m.matches()) {
			if(checkPwd(oldPwd)){
				m = p.matcher(newPwd);
				if (m.matches()) {
					m = p.matcher(newAginPwd);
					if (m.matches()) {
						if (newPwd.equals(newAginPwd)) {
							return true;
						} else {
							Utils.showToast(this,
									"前后密码不一致,请重新输入");
							mAginPwdEdit.requestFocus();
						}
					} else {
						Utils.showToast(this,
								"密码由六位及以上的数字或英文字母组成,请重新输入");
						mAginPwdEdit.requestFocus();
					}
				} else {
					Utils.showToast(this,
							"密码由六位及以上的数字或英文字母组成,请重新输入");
					mNewPwdEdit.requestFocus();
				}
			}else{
				Utils.showToast(this,"旧密码错误");
			}
		} else {
			Utils.showToast(this,"密码错误,请重新输入");
			mOldPwdEdit.requestFocus();
		}
		return false;
	}
	
	private boolean checkPwd(String oldPwd){
		String password = sharedPreferences.getString("password", "");
		// Passes the stored value first and the typed one second to CipherUtil.validatePassword. A
		// missing preference is read as an empty string.
		return CipherUtil.validatePassword(password, oldPwd);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!mBound) {
			Intent bindIntent = new Intent(this, NetService.class);
			mBound = bindService(bindIntent, mServiceHelper, BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mBound) {
			unbindService(mServiceHelper);
			mBound = false;
		}
	}

	/**
	 * Does nothing if no dialog was shown or it is already closed.
	 */
	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
