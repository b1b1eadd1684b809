/*
 * Sign-in and registration screen. Both buttons first check the username against an email pattern
 * and the password against a six-or-more alphanumeric rule. They then show a progress dialog and
 * run LoginTask or RegisterTask with the two field values, while an externally set mBound flag
 * blocks new requests. The last username is prefilled from the "NeoBaby" preferences, and the
 * password is cleared on every start. Results from registration, password recovery and the guide
 * screen refill the fields.
 */
package cn.talsarel.neorecord;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.tasks.LoginTask;
import cn.talsarel.neorecord.tasks.RegisterTask;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    public static final String KEY_CHECKBOX_AUTO_LOGIN = "auto_login";
    public static final int START_AUTO = 1;
    public static final int START_REGIST = 2;
    public static final int START_GETPWD = 3;
    public static final int START_MAIN_ACTIVITY = 4;
    public static final int START_GUIDE_ACTIVITY = 5;
    private Button mLoginBtn;
    private Button mRegBtn;
    private EditText mUsrnameText;
    private EditText mPwdText;
    /**
     * The progress dialog for a running task. It is public, and this class cancels it on stop and
     * on back.
     */
    public Dialog dialog;
    private SharedPreferences sharedPreferences;
    private TextView mGetPwdText;

    /**
     * Sets the flag that login and regist check: while it is true, both refuse to start a task and
     * show a toast.
     */
    public void setmBound(boolean mBound) {
        this.mBound = mBound;
    }

    private boolean mBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login1);
        showMesseger();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showMesseger() {
        String infoText = this.getIntent().getStringExtra("toast");
        if (null != infoText) {
            Utils.showToast(this, infoText);
        }

    }

    private void initView() {
        mLoginBtn = (Button) findViewById(R.id.btn_login);
        mRegBtn = (Button) findViewById(R.id.btn_reg);
        mUsrnameText = (EditText) findViewById(R.id.edt_user_name);
        mPwdText = (EditText) findViewById(R.id.edt_password);
        mGetPwdText = (TextView) findViewById(R.id.text_forget_pwd);
        sharedPreferences = getSharedPreferences("NeoBaby", MODE_PRIVATE);
        // The stored username is prefilled, and an empty string is used when none is saved.
        mUsrnameText.setText(sharedPreferences.getString("userName", ""));

        mLoginBtn.setOnClickListener(this);
        mRegBtn.setOnClickListener(this);
        mGetPwdText.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != dialog) {
            dialog.cancel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (null != mPwdText) {
            // The password is wiped each time the screen becomes visible, so returning here always
            // needs it entered again.
            mPwdText.setText("");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // While the progress dialog shows, back cancels it instead of closing the screen.
            // Returning false for every key keeps all keys from reaching super.
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            } else {
                finish();
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            login();
        } else if (v.getId() == R.id.btn_reg) {
            regist();
        } else if (v.getId() == R.id.text_forget_pwd) {
            Intent intent = new Intent(this, GetPwdActivity.class);
            startActivityForResult(intent, START_GETPWD);
        }

    }

    private void regist() {
        if (mBound) {// 后台服务正在操作
            Utils.showToast(this, "正在进行后台操操，请稍等...");
            return;
        }
        boolean isValidate = validate();
        if (isValidate) {
            // The dialog is shown before the task starts and stays in indeterminate mode.
            dialog = ProgressDialog.show(this, "", getString(R.string.s_connecting_server), true);
            RegisterTask task = new RegisterTask(this);
            // The task receives the username first and the password second, taken as typed.
            task.execute(mUsrnameText.getText().toString(), mPwdText.getText().toString());
        }


    }
    /**
     * Returns true only when both fields pass. On failure it shows a toast for the first field
     * that fails and moves focus there.
     */
    private boolean validate(){
    	boolean flag = true;
		String regex = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
		Pattern p = Pattern.compile(regex);
		// At least six ASCII letters or digits: "abc12" fails with five characters, and "abc123"
		// passes.
		Pattern ps = Pattern.compile("^[a-zA-Z0-9]{6,}$");
		String str=mUsrnameText.getText().toString();
		Matcher m=p.matcher(str);

		// The username is checked first, so the password rule is only tested when the email form
		// passes.
		if(m.usePattern(p).matches()){
				Matcher ms=ps.matcher(mPwdText.getText().toString());
				if(ms.matches()){
					return flag; 
				}else {
					Toast.makeText(LoginActivity.this, "密码由6个及以上字母数字组成，请重新输入！", Toast.LENGTH_SHORT).show();
					mPwdText.setFocusable(true);
				   mPwdText.setFocusableInTouchMode(true);
				    mPwdText.requestFocus();
				}
		
		} else {
			Toast.makeText(LoginActivity.this, "用户名只能为邮箱，请重新输入！", Toast.LENGTH_SHORT).show();
			mUsrnameText.setFocusable(true);
			mUsrnameText.setFocusableInTouchMode(true);
		    mUsrnameText.requestFocus();
			
			
		}
		
		// Reached after either failed check.
		return false;

		
    }
    
    private void login() {
        if (mBound) {// 后台服务正在操作
            Utils.showToast(this, "正在进行后台操操，请稍等...");
            return;
        }
       
        boolean isValidate = validate();
        if (isValidate) {
        dialog = ProgressDialog.show(this, "", getString(R.string.s_connecting_server), true);
        LoginTask task = new LoginTask(this);
        task.execute(mUsrnameText.getText().toString(), mPwdText.getText().toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Registration returns both the username and the password, while password recovery returns
        // only the username.
        if (requestCode == START_REGIST) {
            if (resultCode == RESULT_OK) {
                if (null != data) {
                    mUsrnameText.setText(data.getStringExtra("userName"));
                    mPwdText.setText(data.getStringExtra("password"));
                }

            }

        } else if (requestCode == START_GETPWD) {
            if (resultCode == RESULT_OK) {
                if (null != data) {
                    mUsrnameText.setText(data.getStringExtra("userName"));
                }

            }
        } else if (requestCode == START_GUIDE_ACTIVITY) {
            // On RESULT_CANCELED, views are re-initialised and the stored password is restored
            // from preferences.
            if (resultCode == RESULT_CANCELED) {

                initView();
                mPwdText.setText(sharedPreferences.getString("password", ""));
            }

        }

    }



}
