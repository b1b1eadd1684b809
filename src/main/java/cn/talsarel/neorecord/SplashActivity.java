/*
 * Full-screen, untitled splash screen. When its onClick fires, it moves on once and finishes
 * itself. Users not yet marked as guided go to GuideActivity; everyone else goes to
 * MainTabActivity, with any activities above it on the stack cleared.
 */
package cn.talsarel.neorecord;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import cn.talsarel.utils.Config;
import cn.talsarel.yiqian.R;

import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends BaseActivity implements OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Config.isDebuging()) {
            MobclickAgent.onError(this);
        }
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
    }

    private void past() {
        SharedPreferences sp = getSharedPreferences("NeoBaby",
                Context.MODE_PRIVATE);
        final Intent intent;
        // has_guided defaults to false, so a first launch goes to the guide.
        // ApplicationManager.logoutApp also resets it to false, so the guide appears again after a
        // logout.
        if (!sp.getBoolean("has_guided", false)) {
            intent = new Intent(SplashActivity.this, GuideActivity.class);
        } else {
            intent = new Intent(SplashActivity.this,
                    MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        // Finishing here keeps the back button from returning to the splash screen.
        finish();
    }

    @Override
    public void onClick(View v) {
        past();
    }

}
