/*
 * Shows a static about screen: onCreate binds the title bar, three link buttons and two text
 * views, then initValue fills them and routes the listened clicks to onClick. The version label
 * comes from the installed package's versionName. onClick closes the screen, hands a web address
 * to whatever app handles a VIEW intent, or opens a terms dialog.
 */
package cn.talsarel.neorecord;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.talsarel.yiqian.R;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton mLeftBtn;

    private ImageButton mRightBtn;

    private TextView mTitleText;

    private Button mWebBtn;

    private Button mWeiboBtn;

    private Button mDutyBtn;

    private TextView mVersionText;

    private TextView mCopyRightText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);

        mRightBtn = (ImageButton) findViewById(R.id.btn_right);
        mLeftBtn = (ImageButton) findViewById(R.id.btn_left);
        mTitleText = (TextView) findViewById(R.id.title);

        mWebBtn = (Button) findViewById(R.id.btn_web);
        mWeiboBtn = (Button) findViewById(R.id.btn_weibo);
        mDutyBtn = (Button) findViewById(R.id.btn_duty);

        mVersionText = (TextView) findViewById(R.id.text_version);
        mCopyRightText = (TextView) findViewById(R.id.text_copyright);

        initValue();
    }

    /**
     * Must run after onCreate has looked up the views, because every field used here is assigned
     * there. The right title-bar button is hidden since this screen has no action for it.
     */
    private void initValue() {

        mTitleText.setText(getResources().getString(R.string.about_us));
        mRightBtn.setVisibility(View.GONE);

        // Reads this app's own package info. If the lookup fails, the stack trace is printed and
        // the version label keeps its layout text.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersionText.setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mCopyRightText.setText(R.string.copyright);

        // The right button gets no listener, so onClick never receives it.
        mLeftBtn.setOnClickListener(this);
        mWebBtn.setOnClickListener(this);
        mWeiboBtn.setOnClickListener(this);
        mDutyBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left) {
            finish();
        } else if (v.getId() == R.id.btn_web) {
            // Both link buttons start a plain VIEW intent for a fixed address, which leaves the
            // choice of app to the system.
            Intent webIntent = new Intent("android.intent.action.VIEW", Uri
                    .parse("http://www.company.example "));
            startActivity(webIntent);
        } else if (v.getId() == R.id.btn_weibo) {
            Intent weiboIntent = new Intent("android.intent.action.VIEW", Uri
                    .parse("http://weibo.cn/example_account"));
            startActivity(weiboIntent);
        } else if (v.getId() == R.id.btn_duty) {
            // The terms dialog takes its title and body from string resources and its close label
            // from another package's resources. Its neutral button only dismisses it.
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
                    R.string.about_us).setMessage(R.string.user_terms_content)

            .setNeutralButton(
                    getResources().getString(com.weibo.android.R.string.close),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        }

    }
}
