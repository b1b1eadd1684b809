/*
 * Hosts the app's five tabbed screens under a shared title bar and a bottom radio group, with an
 * animated record-type picker that a toggle button opens over the screen. onCreate prepares the
 * media folders and prompts for baby info when no birthday is stored. On first launch it also runs
 * a background thread, behind a progress dialog, that copies bundled images and seeds milestone
 * records, guarded by the "test_data_inited" preference. initView builds the tabs, links tab
 * changes to the title bar's text and buttons, and prepares the picker's show and hide animations.
 * onClick closes the picker before routing each picker button to the note or measure screens.
 */
package cn.talsarel.neorecord;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.measure.MeasureActivity;
import cn.talsarel.neorecord.story.StoryListActivity;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainTabActivity extends UpdateActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Request code checked in onActivityResult; a cancelled result for it makes this activity
     * finish with RESULT_CANCELED as well.
     */
    private static final int REQ_INIT_INFO = 1;

    private TabHost mTabHost;
    /**
     * One title per tab, indexed by tab number minus one; filled by setTitles before the
     * tab-change listener first reads it.
     */
    private String[] titlesOnTop;

    private ViewGroup mTitleBar;
    private ImageButton mLeftBtn;
    private ImageButton mRightBtn;
    private TextView mTitleTv;

    private RadioGroup mRgTab;
    private ToggleButton mBtnNewRecord;

    // 用于显示Record Type的Dialog及其消除、出现的动画
    private View mViewRecordTypeSelector;
    /**
     * Translucent backdrop of the picker; onClick treats a tap on it as "close".
     */
    private View mTxtBlank;
    /**
     * Panel holding the record buttons; it slides in and out while the backdrop fades.
     */
    private View mLayoutRecordType;
    private Animation mAnimRecordTypeIn;
    private Animation mAnimRecordTypeOut;
    private Animation mAnimTranslucentIn;
    private Animation mAnimTranslucentOut;

    /**
     * Tab tags; onTabChanged reads the last character as the tab number, so each tag must end in a
     * single digit from 1 to 9.
     */
    private String[] mTags;

    /**
     * Created only on first launch and null otherwise, which is why onDestroy checks it.
     */
    private ProgressDialog dialog;

    String filepath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Media folders are only created when external storage is mounted; without it the user is
        // warned and startup continues.
        if (Utils.sdMounted()) {
            Utils.ensureMediaDirs();
        } else {
            Utils.showToast(this, "无SD卡，部分功能不正常");
        }

        showAlert();

        // The flag is written inside copyPowerPoint, before the milestones are inserted; until it
        // is set, each onCreate starts the initialization again.
        SharedPreferences sp = getSharedPreferences("NeoBaby", 0);
        boolean isInited = sp.getBoolean("test_data_inited", false);
        // 本地有一些数据和图片的初始化操作
        if (!isInited) {
            // Indeterminate progress dialog, dismissed by InitDateThread when seeding ends.
            dialog = ProgressDialog.show(this, "", "正在初始化数据，请稍后！", true);
            // Initialization runs off the UI thread and initView continues at once, so the tabs
            // can load before the seeded rows exist.
            new InitDateThread().start();
        }

        initView();

        Log.d("NeoBaby", String.format("最大可用内存：%d MB", Utils.getMemoryLimit(this)));
    }

    private void showAlert() {
        // A stored birthday of zero or less counts as not yet entered.
        long childBirst = Config.getChildBirthday(this);
        if (childBirst <= 0) {
            DialogInterface.OnClickListener wbListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons share this listener; positive opens the baby info screen,
                    // negative only dismisses.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // 去填写宝宝信息
                        Intent intent = new Intent(getApplicationContext(), BabyinfoActivity.class);
                        startActivity(intent);
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        dialog.dismiss();
                    }
                }
            };
            new AlertDialog.Builder(this)
                    .setMessage("快去填写宝宝信息吧！")
                    .setPositiveButton("Let's go", wbListener)
                    .setNegativeButton("稍后再说", wbListener).create().show();
        }
    }

    /**
     * Copies three bundled JPEG assets into the powerpoint image folder in 1 KB chunks, writing
     * over any files with the same names.
     */
    private void copyPowerPoint() {
        String srtPath = Utils.getPowerpointPhotosImageDir();
        String[] src = new String[] {
                "pics/powerpoint01.jpg",
                "pics/powerpoint02.jpg",
                "pics/powerpoint03.jpg"
        };
        String[] dest = new String[] {
                srtPath + "/powerpoint01.jpg",
                srtPath + "/powerpoint02.jpg",
                srtPath + "/powerpoint03.jpg"
        };
        AssetManager assets = getAssets();

        // src and dest are paired by index; an IOException is only printed, so the loop moves on
        // to the next image.
        for (int i = 0; i < src.length; i++) {
            String fromAssetPath = src[i];
            try {
                InputStream in = assets.open(fromAssetPath);
                FileOutputStream out = new FileOutputStream(dest[i]);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The flag is set even if some copies failed, so those images are not tried again on later
        // launches.
        SharedPreferences sf = getSharedPreferences("NeoBaby", 0);
        SharedPreferences.Editor editor = sf.edit();
        editor.putBoolean("test_data_inited", true);
        editor.commit();
    }

    /**
     * 初始化里程碑
     */
    private void initMistoneRecord() {
        // Seeds one "marker" record for user 1 per milestone title; record_time is the index plus
        // one (the third title gets 3), so the markers sort by list position, and "init" in
        // init_marker tags them as seeded rows.
        String[] mismtoneTitleList = getResources().getStringArray(R.array.milestone_list);
        for (int i = 0; i < mismtoneTitleList.length; i++) {
            ContentValues values = new ContentValues();
            values.put("user_id", 1);
            values.put("mark_title", mismtoneTitleList[i]);
            values.put("record_time", (long) (i + 1));
            values.put("type", "marker");
            values.put("init_marker", "init");
            getContentResolver().insert(DBContentprovider.URI_RECORD, values);
        }
    }

    /**
     * 获取主界面各组件
     */
    private void initView() {

        mTitleBar = (ViewGroup) findViewById(R.id.title_bar);
        mLeftBtn = (ImageButton) mTitleBar.findViewById(R.id.btn_left);
        mRightBtn = (ImageButton) mTitleBar.findViewById(R.id.btn_right);
        mTitleTv = (TextView) mTitleBar.findViewById(R.id.title);
        // Both side buttons start hidden, matching the home tab, which shows only the logo.
        mLeftBtn.setVisibility(View.GONE);
        mRightBtn.setVisibility(View.GONE);

        mRgTab = (RadioGroup) findViewById(R.id.tab_radio_group);
        mRgTab.setOnCheckedChangeListener(this);

        mBtnNewRecord = (ToggleButton) findViewById(R.id.btn_new_record);
        mBtnNewRecord.setOnClickListener(this);

        mViewRecordTypeSelector = findViewById(R.id.record_type_selector);
        mTxtBlank = mViewRecordTypeSelector.findViewById(R.id.txt_blank);
        mLayoutRecordType = mViewRecordTypeSelector.findViewById(R.id.layout_record_type);

        // mTags 要和下面定义的Tab的Tag相同
        mTags = new String[] {
                "tab1", "tab2", "tab3", "tab4", "tab5"
        };
        // tabTitles and extraActives must have at least as many entries as mTags; entry i of each
        // builds tab i.
        String[] tabTitles = getResources().getStringArray(R.array.tab_array);
        Class<?>[] extraActives = new Class<?>[] {
                RecordActivity.class,
                MileStoneActivity.class,
                NewNoteActivity.class,
                StoryListActivity.class,
                MoreActivity.class
        };

        mTabHost = getTabHost();

        TabHost.TabSpec spec;
        Intent intent;
        TextView tabTitle;

        // Each tab hosts its own activity through an intent, with a plain TextView as its
        // indicator.
        for (int i = 0; i < mTags.length; i++) {
            tabTitle = new TextView(this);
            tabTitle.setText(tabTitles[i]);
            intent = new Intent(this, extraActives[i]);
            spec = mTabHost.newTabSpec(mTags[i])
                    .setIndicator(tabTitle)
                    .setContent(intent);
            mTabHost.addTab(spec);
        }
        // Runs before the listener is attached, so titlesOnTop is ready and the first tab gets the
        // logo title without a change event.
        setTitles();
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                mTitleBar.setVisibility(View.VISIBLE);
                // Tab number from the tag's last character, e.g. "tab4" gives 4, whose title is
                // titlesOnTop[3].
                int tab = Integer.parseInt(tabId.substring(tabId.length() - 1));
                mTitleTv.setText(titlesOnTop[tab - 1]);
                // Cleared first so that only the home tab shows the logo.
                mTitleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); // 让其它标题去掉首先的logo标记
                switch (tab) {
                    case 1: // 首页
                        mLeftBtn.setVisibility(View.GONE);
                        mRightBtn.setVisibility(View.GONE);
                        // Home shows the logo in place of text.
                        mTitleTv.setText("");
                        mTitleTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.titlebar_logo, 0, 0, 0);
                        break;
                    case 2: // 里程碑
                        setMileStoneBtn();
                        break;
                    // Hiding here lasts only while this tab is current, since each change first
                    // makes the bar visible again.
                    case 4: // 故事箱
                        mTitleBar.setVisibility(View.GONE);
                        break;
                    default:
                        mLeftBtn.setVisibility(View.GONE);
                        mRightBtn.setVisibility(View.GONE);
                        break;
                }
            }
        });

        mAnimRecordTypeIn = AnimationUtils.loadAnimation(this, R.anim.record_type_in);
        mAnimRecordTypeOut = AnimationUtils.loadAnimation(this, R.anim.record_type_out);
        // Keeps the panel at its end position after closing, because the selector itself is hidden
        // only when the backdrop fade ends.
        mAnimRecordTypeOut.setFillAfter(true);

        // The backdrop fades in to 80% opacity over 600 ms while slowing; the fade-out reverses it
        // while speeding up.
        mAnimTranslucentIn = new AlphaAnimation(0, 0.8f);
        mAnimTranslucentIn.setDuration(600);
        mAnimTranslucentIn.setInterpolator(new DecelerateInterpolator());
        mAnimTranslucentIn.setFillAfter(true);

        mAnimTranslucentOut = new AlphaAnimation(0.8f, 0);
        mAnimTranslucentOut.setDuration(600);
        mAnimTranslucentOut.setInterpolator(new AccelerateInterpolator());
        mAnimTranslucentOut.setFillAfter(true);
        // The whole picker is hidden when the backdrop fade-out ends, so the overlay goes away
        // once the backdrop reaches zero opacity.
        mAnimTranslucentOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mViewRecordTypeSelector.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 里程碑按钮设置
     */
    private void setMileStoneBtn() {
        mTitleBar.setVisibility(View.GONE);
    }

    /**
     * 搜索按钮设置
     */
    private void setSearchBtn() {
        // The "search" tag is what onClick checks to route this button to onSearchRequested.
        mLeftBtn.setVisibility(View.GONE);
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setImageResource(R.drawable.topbar_btn_icon_search);
        mRightBtn.setTag("search");
        mRightBtn.setOnClickListener(this);
    }

    private void setTitles() {
        titlesOnTop = getResources().getStringArray(R.array.title_array);
        SharedPreferences sharedPreferences = getSharedPreferences("NeoBaby", 0);
        // Looks up the nickname for the stored "user-id" (-1 when unset); only the first returned
        // row is read.
        Cursor cursor = getContentResolver().query(DBContentprovider.URI_CHILDREN, new String[] {
            "neck_name"
        }, "user_id=?", new String[] {
            String.valueOf(sharedPreferences.getLong("user-id", -1L))
        }, null);
        if (cursor != null && cursor.moveToNext()) {
            if (cursor.getString(0) != null) {
                // With a nickname, the first title becomes the app name and the second is
                // title_whose_record formatted with the nickname.
                titlesOnTop[0] = getResources().getString(com.weibo.android.R.string.app_name); // 首页
                String iWantToFmtStr = getString(R.string.title_whose_record);
                String iWantToStr = String.format(iWantToFmtStr, cursor.getString(0));
                titlesOnTop[1] = iWantToStr;
            }
        }
        // Closed whether or not a row was found.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // Initial title state for the home tab, set here because the tab-change listener has not
        // fired yet.
        mTitleTv.setText("");
        mTitleTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.titlebar_logo, 0, 0, 0);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The toggle has already flipped when this runs, so its new state decides whether to open
        // or close.
        if (id == R.id.btn_new_record) {
            if (mBtnNewRecord.isChecked()) {
                showRecordTypeDialog();
            } else {
                closeRecordTypeDialog();
            }
        } else if (id == R.id.btn_right) {
            // The tag decides the action: an Intent is launched, "search" is compared ignoring
            // case, and anything else is only logged.
            if (v.getTag() instanceof Intent) {
                startActivity((Intent) v.getTag());
            } else if (v.getTag() instanceof String) {
                if (((String) v.getTag()).equalsIgnoreCase("search")) {
                    onSearchRequested();
                }
            } else {
                Log.w("NeoBaby", "title bar上的按钮应设置tag为Intent或者\"search\"字符串");
            }
        } else if (id == R.id.txt_blank) {
            closeRecordTypeDialog();
        } else if (id == R.id.btn_text) {
            closeRecordTypeDialog();
            startActivity(new Intent(this, NewNoteActivity.class));
        } else if (id == R.id.btn_pic) {
            closeRecordTypeDialog();
            Intent intent = new Intent(this, NewNoteActivity.class);
            intent.putExtra("type", NewNoteActivity.NEW_RECORD_WITH_ALBUM);
            startActivity(intent);
        } else if (id == R.id.btn_camera) {
            closeRecordTypeDialog();

            Intent intent = new Intent(this, NewNoteActivity.class);
            intent.putExtra("type", NewNoteActivity.NEW_RECORD_WITH_CAMERA);
            startActivity(intent);
        } else if (id == R.id.btn_audio) {
            closeRecordTypeDialog();
            Intent intent = new Intent(this, NewNoteActivity.class);
            intent.putExtra("type", NewNoteActivity.NEW_RECORD_WITH_AUDIO);
            startActivity(intent);
        } else if (id == R.id.btn_height) {
            closeRecordTypeDialog();
            Intent intent = new Intent(this, MeasureActivity.class);
            intent.putExtra(MeasureActivity.DATA_TYPE, MeasureActivity.DATA_TYPE_HEIGHT);
            intent.putExtra("start_type", (byte) 2);
            startActivity(intent);
        } else if (id == R.id.btn_weight) {
            closeRecordTypeDialog();
            Intent intent = new Intent(this, MeasureActivity.class);
            intent.putExtra(MeasureActivity.DATA_TYPE, MeasureActivity.DATA_TYPE_WEIGHT);
            intent.putExtra("start_type", (byte) 1);
            startActivity(intent);
        }
    }

    private void showRecordTypeDialog() {
        // Checked here so the toggle matches the overlay; both views are made visible again
        // because the fade-out listener sets the selector to GONE.
        mBtnNewRecord.setChecked(true);
        mViewRecordTypeSelector.setVisibility(View.VISIBLE);
        mTxtBlank.setVisibility(View.VISIBLE);

        mLayoutRecordType.startAnimation(mAnimRecordTypeIn);
        mTxtBlank.startAnimation(mAnimTranslucentIn);
    }

    private void closeRecordTypeDialog() {
        // Unchecking keeps the toggle in sync when the overlay is closed from the backdrop or a
        // picker button.
        mBtnNewRecord.setChecked(false);
        mLayoutRecordType.startAnimation(mAnimRecordTypeOut);
        mTxtBlank.startAnimation(mAnimTranslucentOut);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The four buttons map to tabs 0, 1, 3 and 4; none of them selects tab index 2.
        if (checkedId == R.id.rb_home) {
            mTabHost.setCurrentTab(0);
        } else if (checkedId == R.id.rb_record) {
            mTabHost.setCurrentTab(1);
        } else if (checkedId == R.id.rb_box) {
            mTabHost.setCurrentTab(3);
        } else if (checkedId == R.id.rb_more) {
            mTabHost.setCurrentTab(4);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The new-record toggle is reset whenever any result comes back.
        mBtnNewRecord.setChecked(false);

        switch (requestCode) {
            case REQ_INIT_INFO:
                if (resultCode == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the gallery for one record id, passing "start_type" 2.
     */
    public void openGalery(long recordID) {
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("start_type", (byte) 2);
        intent.putExtra("record_id", recordID);
        startActivity(intent);
    }

    /**
     * Order: copy images (which also sets the init flag), seed milestones, then dismiss the
     * progress dialog.
     */
    class InitDateThread extends Thread {
        @Override
        public void run() {
            copyPowerPoint();
            initMistoneRecord();
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the progress dialog does not outlive the activity's window when it is
        // destroyed during initialization.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
