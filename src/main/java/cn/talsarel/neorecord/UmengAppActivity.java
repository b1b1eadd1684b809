/*
 * Container activity for the Umeng exchange view. It registers a receiver with an
 * ExchangeDataService, binds the exchange view to the btn_get_apps image and clicks that image
 * itself, so the exchange content opens without a tap. When the receiver reports a dismiss, the
 * activity finishes. The receiver is unregistered in onDestroy.
 */
package cn.talsarel.neorecord;

import android.os.Bundle;
import android.widget.ImageView;

import cn.talsarel.yiqian.R;

import com.umeng.newxp.UBroadcastReceiver;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.view.ExchangeViewManager;

public class UmengAppActivity extends BaseActivity {
	private ExchangeDataService exchangeDataService;
	private UBroadcastReceiver uBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.umeng_xp_container_activity);
		
		exchangeDataService = new ExchangeDataService();
		// onDismiss closes this container, so dismissing the exchange UI also ends the activity.
		// onShow only defers to the default.
		uBroadcastReceiver = new UBroadcastReceiver() {
			public void onDismiss() {
				super.onDismiss();
				// 关闭容器界面
				finish();
			}

			public void onShow() {
				super.onShow();
			}
		};

		// 注册用于消息广播的BroadcastReceiver
		exchangeDataService.registerBroadcast(this, uBroadcastReceiver);

		ImageView imageview2 = (ImageView) findViewById(R.id.btn_get_apps);
		ExchangeViewManager viewManager = new ExchangeViewManager(this,
				exchangeDataService);
		viewManager.addView(7, imageview2,
				getResources().getDrawable(com.weibo.android.R.color.transparent));
		
		// The programmatic click opens the exchange content as soon as the activity is created.
		imageview2.performClick();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is assigned in onCreate, so this check passes whenever onCreate ran past
		// that point.
		if (uBroadcastReceiver != null) {
			exchangeDataService.unregisterBroadcast(this, uBroadcastReceiver);
		}
	}
}
