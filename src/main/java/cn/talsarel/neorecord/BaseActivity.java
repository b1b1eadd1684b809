/*
 * Base activity for the screens: it reports resume and pause to MobclickAgent unless Config
 * reports debugging. It also builds and fills the progress dialog for the sharing id.
 */
package cn.talsarel.neorecord;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import cn.talsarel.utils.Config;

import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
	public static final int DLG_SHARE_TO_SNS = 100;
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!Config.isDebuging()) {
			MobclickAgent.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!Config.isDebuging()) {
			MobclickAgent.onPause(this);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Only DLG_SHARE_TO_SNS gets a progress dialog here; other ids use the default handling.
		return (DLG_SHARE_TO_SNS == id ? new ProgressDialog(this) : super.onCreateDialog(id, args));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Runs before each showing; the "message" argument sets the text, and a missing or empty
		// message falls back to a sharing label.
		if(DLG_SHARE_TO_SNS == id) {
			if(null != args) {
				String msg = args.getString("message");
				if(null != dialog) {
					try {
						ProgressDialog dlg = (ProgressDialog) dialog;
						if (!TextUtils.isEmpty(msg)) {
							dlg.setMessage(msg);
						}else {
							dlg.setMessage("正在分享...");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		super.onPrepareDialog(id, dialog, args);
	}
	
}
