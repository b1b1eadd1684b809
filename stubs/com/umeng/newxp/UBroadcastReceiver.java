// Stand-in for the Umeng app-exchange (newxp) SDK, which is not rebuilt here: receives the exchange view's show and dismiss broadcasts.
package com.umeng.newxp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class UBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION_SHOW = "com.umeng.newxp.action.SHOW";
	public static final String ACTION_DISMISS = "com.umeng.newxp.action.DISMISS";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_SHOW.equals(intent.getAction())) {
			onShow();
		} else if (ACTION_DISMISS.equals(intent.getAction())) {
			onDismiss();
		}
	}

	public void onShow() {
	}

	public void onDismiss() {
	}
}
