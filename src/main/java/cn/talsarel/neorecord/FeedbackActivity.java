/*
 * Collects feedback text and sends it with device information through NetServiceHelper once the
 * activity is bound to NetService. onStart binds and restores the saved draft, and onStop unbinds
 * and stores the current text as the draft.
 */
package cn.talsarel.neorecord;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText mEdtContent= null;
	private NetServiceHelper mServiceHelper = NetServiceHelper.get();
	private boolean mBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		initView();
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.title);
		ImageButton btnLeft = (ImageButton) findViewById(R.id.btn_left);
		ImageButton btnRight = (ImageButton) findViewById(R.id.btn_right);
		mEdtContent = (EditText) findViewById(R.id.edt_box);
		
		title.setText("意见反馈");
		btnLeft.setVisibility(View.VISIBLE);
		btnRight.setVisibility(View.VISIBLE);
		
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_left){
			finish();
		}else if(v.getId() == R.id.btn_right){
			// Sending needs a bound service and non-empty text; the message is the text, a
			// newline, then Config.getDeviceInfo, and finish runs onStop, which stores that text
			// as the draft.
			if(mBound){
				String feedback = mEdtContent.getText().toString();
				if(!TextUtils.isEmpty(feedback)){
					Utils.showToast(this, "正在发送反馈，请稍候...");
					StringBuilder sb = new StringBuilder(feedback);
					sb.append("\n");
					sb.append(Config.getDeviceInfo(this));
					mServiceHelper.sendFeedback(sb.toString(),this);
					finish();
				}else
					Utils.showToast(this, "反馈意见为空，请输入内容");
			}else{
				Utils.showToast(this, "发送反馈出错：未绑定到服务");
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(!mBound){
			Intent intent = new Intent(this, NetService.class);
			mBound = bindService(intent, mServiceHelper,Context.BIND_AUTO_CREATE);
		}
		
		// The draft is restored on every start, with the cursor placed after its last character.
		String lastFeedback = Config.getString(this, "last_feedback", "");
		mEdtContent.setText(lastFeedback);
		mEdtContent.setSelection(lastFeedback.length());
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(mBound){
			unbindService(mServiceHelper);
			mBound = false;
		}
		// Empty text is not stored, so clearing the box leaves the previous draft to be restored
		// on the next start.
		String feedback = mEdtContent.getText().toString();
		if(!TextUtils.isEmpty(feedback))
			Config.putString(this, "last_feedback", feedback);
	}
}
