// Stand-in for the Umeng app-exchange (newxp) SDK, which is not rebuilt here: registers the receiver for the exchange view's broadcasts.
package com.umeng.newxp.controller;

import android.content.Context;
import android.content.IntentFilter;

import com.umeng.newxp.UBroadcastReceiver;

public class ExchangeDataService {

	public void registerBroadcast(Context context, UBroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(UBroadcastReceiver.ACTION_SHOW);
		filter.addAction(UBroadcastReceiver.ACTION_DISMISS);
		context.registerReceiver(receiver, filter);
	}

	public void unregisterBroadcast(Context context, UBroadcastReceiver receiver) {
		context.unregisterReceiver(receiver);
	}
}
