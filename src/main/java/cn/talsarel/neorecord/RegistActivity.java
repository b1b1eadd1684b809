/*
 * Registration screen that checks three things in order: an email-like username, a password of six
 * or more letters or digits, and a matching confirmation. Only when all pass does it start
 * RegisterAysTask with the username and password behind a progress dialog. The first failing check
 * shows a toast and moves focus to that field, and the second button just closes the screen.
 */
package cn.talsarel.neorecord;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.neorecord.tasks.RegisterAysTask;
import cn.talsarel.yiqian.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistActivity extends BaseActivity implements View.OnClickListener {

	private EditText mUserNameEdit;
	private EditText mPasswordEdit;
	private EditText mRPasswordEdit;
	private Button mRegistBtn;
	private Button mHasRegistBtn;

	private NetServiceHelper mServiceHelper = NetServiceHelper.get();
	
	private boolean mBound = false;
 	
	/**
	 * Progress dialog of the current registration; it stays null until the first attempt passes
	 * all checks.
	 */
	public Dialog dialog;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);

		mUserNameEdit = (EditText) findViewById(R.id.editText1);
		mPasswordEdit = (EditText) findViewById(R.id.editText2);
		mRPasswordEdit = (EditText) findViewById(R.id.editText3);
		mRegistBtn = (Button) findViewById(R.id.button1);
		mHasRegistBtn = (Button) findViewById(R.id.button2);

		mRegistBtn.setOnClickListener(this);
		mHasRegistBtn.setOnClickListener(this);

		// onClick dispatches on these tags rather than on view ids.
		mUserNameEdit.setTag("username");
		mPasswordEdit.setTag("password");
		mRPasswordEdit.setTag("reput");
		mRegistBtn.setTag("regist");
		mHasRegistBtn.setTag("hasregist");

	}

	protected void onStart() {
		super.onStart();
		
	}

	/**
	 * Back cancels the progress dialog if one exists. Every key then goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(dialog != null){
				dialog.cancel();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	
	/**
	 * Dismisses a dialog still showing when the screen stops.
	 */
	protected void onStop() {
		super.onStop();
		if(dialog != null){
			dialog.dismiss();
		}
		
	};

	public void onClick(View v) {
		if (v.getTag().equals("regist")) {
			// Username rule: optional leading whitespace, at least one character, an @, at least
			// one more character, and optional trailing whitespace. So " a@b " passes and "ab"
			// fails, and the whitespace stays in the text sent to the task.
			Pattern pattern = Pattern
					.compile("^\\s*?(.+)@(.+?)\\s*$");
			// Password rule: six or more ASCII letters or digits only, so "abc123" passes while
			// "abc12" and "abc-123" fail.
			Pattern pswd = Pattern.compile("^[a-zA-Z0-9]{6,}$");
			Matcher matcher = pattern.matcher(mUserNameEdit.getText().toString());
			if (matcher.usePattern(pattern).matches()) {
				if (pswd.matcher(mPasswordEdit.getText().toString()).matches()) {
					if (mRPasswordEdit.getText() != null
							&& !mRPasswordEdit.getText().equals("")
							&& mRPasswordEdit.getText().toString()
									.equals(mPasswordEdit.getText().toString())) {
 
						// The task starts before the dialog is shown; the dialog goes into the
						// field so that back or onStop can close it.
						RegisterAysTask registerTask = new RegisterAysTask(this);
						registerTask.execute(new String[]{mUserNameEdit.getText().toString(),
								                mPasswordEdit.getText().toString()});
						dialog = ProgressDialog.show(this,"",getString(R.string.s_connecting_server), true);
					} else {
						Toast.makeText(this, "密码不一致，请重新输入！", Toast.LENGTH_SHORT)
								.show();
						mRPasswordEdit.setFocusable(true);
						mRPasswordEdit.setFocusableInTouchMode(true);
						mRPasswordEdit.requestFocus();
					}
				} else {
					Toast.makeText(this, "密码由6个及以上字母数字组成，请重新输入！",Toast.LENGTH_SHORT).show();
					mPasswordEdit.setFocusable(true);
					mPasswordEdit.setFocusableInTouchMode(true);
					mPasswordEdit.requestFocus();
				}
			} else {
				Toast.makeText(this, "用户名只能为邮箱，请重新输入！", Toast.LENGTH_SHORT).show();
				mUserNameEdit.setFocusable(true);
				mUserNameEdit.setFocusableInTouchMode(true);
				mUserNameEdit.requestFocus();
			}
		} else if (v.getTag().equals("hasregist")) {
			// Closes this screen and returns to the activity below it.
			finish();
		} 
	}
}
