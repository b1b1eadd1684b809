/*
 * Collects an email address and asks the bound network service to start password retrieval for it.
 * NetService is bound through the shared NetServiceHelper in onStart and unbound in onStop. mBound
 * records whether the bind succeeded, and a request is sent only while bound. A progress dialog
 * covers the request; dismissDialog is public so other code can close it.
 */
package cn.talsarel.neorecord;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.yiqian.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetPwdActivity extends BaseActivity implements View.OnClickListener {

    private Button mGetPwdBtn;
    private EditText mGetPwdEdit;
    private boolean mBound = false;
    /**
     * The helper is the ServiceConnection passed to both bindService and unbindService.
     */
    private NetServiceHelper mServiceHelper = NetServiceHelper.get();
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getpwd);
        mGetPwdEdit = (EditText) findViewById(R.id.edit_email);
        mGetPwdBtn = (Button) findViewById(R.id.btn_get_pwd);
        mGetPwdBtn.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent service = new Intent(this, NetService.class);
        if (!mBound) {
            // mBound takes bindService's result, so a failed bind stays false and onStop will not
            // try to unbind.
            mBound = bindService(service, mServiceHelper, Context.BIND_AUTO_CREATE);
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

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left) {
            setResult(RESULT_CANCELED);
            finish();
        } else if(v.getId() == R.id.btn_get_pwd){
            getPwd();
        }
    }

    private void getPwd() {

        Pattern pattern = Pattern
                .compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
        Matcher matcher = pattern.matcher(mGetPwdEdit.getText().toString());
        if (matcher.usePattern(pattern).matches()) {
            // While unbound, valid input does nothing and no feedback is shown.
            if (mBound) {
                dialog = ProgressDialog.show(this, "", getString(R.string.s_connecting_server), true);
                // The untrimmed text is sent, so any whitespace the pattern allowed goes along
                // with it.
                mServiceHelper.getPwd(mGetPwdEdit.getText().toString(),this);
            }
        }else {
            // A duration of 0 is Toast.LENGTH_SHORT; the field is then made focusable and given
            // focus for re-entry.
            Toast.makeText(GetPwdActivity.this, "用户名只能为邮箱，请重新输入！", 0).show();
            mGetPwdEdit.setFocusable(true);
            mGetPwdEdit.setFocusableInTouchMode(true);
            mGetPwdEdit.requestFocus();
        }
    }
    
    public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
       
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {   
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Closes any progress dialog before the activity finishes.
        	dismissDialog();
        	setResult(RESULT_CANCELED);
        	finish();
        	return true;   
        }else{
        return super.onKeyDown(keyCode, event);   
        }
    }
}
