/*
 * Base FragmentActivity that reports resume and pause to Umeng's MobclickAgent unless
 * Config.isDebuging returns true, and supplies a progress dialog for the share dialog id.
 * onCreateDialog builds a ProgressDialog for DLG_SHARE_TO_SNS, and onPrepareDialog sets its
 * message from the message argument each time it is shown.
 */
package cn.talsarel.neorecord;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import cn.talsarel.utils.Config;

import com.umeng.analytics.MobclickAgent;

public class FBaseActivity extends FragmentActivity {
    
    public static final int DLG_SHARE_TO_SNS = 100;
    
    @Override
    protected void onResume() {
        super.onResume();
        // onResume and onPause use the same check, so each reported resume has a matching pause.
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
        return DLG_SHARE_TO_SNS == id ? new ProgressDialog(this) : super.onCreateDialog(id, args);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs each time the dialog is shown; with no args the dialog keeps its earlier text, and
        // an empty message gets the default text.
        if (DLG_SHARE_TO_SNS == id && null != args && null != dialog) {
            String msg = args.getString("message");
            try {
                ProgressDialog dlg = (ProgressDialog)dialog;
                if (!TextUtils.isEmpty(msg)) {
                    dlg.setMessage(msg);
                } else {
                    dlg.setMessage("正在分享...");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onPrepareDialog(id, dialog, args);
    }

}
