package cn.talsarel.neorecord;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;

import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.neorecord.service.SatuesThread;

/**
 * Base of MainTabActivity: the tab host activity that the app's main screen builds on. While the
 * main screen lives it keeps NetService bound, starts the status thread (which ApplicationManager
 * stops at logout and exit) and asks for the background sync; NetServiceHelper replays that call
 * once the service is bound.
 */
public class UpdateActivity extends TabActivity {

	private boolean mBound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBound = bindService(new Intent(this, NetService.class), NetServiceHelper.get(), BIND_AUTO_CREATE);
		SatuesThread status = SatuesThread.get();
		// One thread per process: it can be started only once.
		if (status.getState() == Thread.State.NEW) {
			status.setContext(getApplicationContext());
			status.start();
		}
		NetServiceHelper.get().bgService();
	}

	@Override
	protected void onDestroy() {
		if (mBound) {
			unbindService(NetServiceHelper.get());
			mBound = false;
		}
		super.onDestroy();
	}
}
