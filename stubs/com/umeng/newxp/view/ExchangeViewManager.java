// Stand-in for the Umeng app-exchange (newxp) SDK, which is not rebuilt here: the exchange service is unreachable, so a tap gets no apps to show and the exchange view is dismissed at once.
package com.umeng.newxp.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.umeng.newxp.UBroadcastReceiver;
import com.umeng.newxp.controller.ExchangeDataService;

public class ExchangeViewManager {
	private Context mContext;

	public ExchangeViewManager(Context context, ExchangeDataService service) {
		mContext = context;
	}

	public void addView(int type, View view, Drawable background) {
		view.setBackgroundDrawable(background);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.sendBroadcast(new Intent(UBroadcastReceiver.ACTION_DISMISS));
			}
		});
	}
}
