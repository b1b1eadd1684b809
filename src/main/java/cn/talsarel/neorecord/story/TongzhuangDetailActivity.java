/*
 * Shows one children's clothing item on a detail screen, using the picture URLs and text fields
 * passed in the launching Intent. The pictures sit in a ViewPager, and each page loads its image
 * through an ImageFetcher that is backed by a cache directory named "thumbs". A row of dots, one
 * per picture, and an "n/total" counter follow the selected page through onPageSelected. Tapping a
 * picture switches the bottom area between the detail panel and the dot row. The fetcher is
 * created in init, told to exit its tasks early in onPause, allowed to run again in onResume and
 * closed in onDestroy.
 */
package cn.talsarel.neorecord.story;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talsarel.neorecord.FBaseActivity;
import cn.talsarel.neorecord.bitmap.util.ImageCache;
import cn.talsarel.neorecord.bitmap.util.ImageFetcher;
import cn.talsarel.neorecord.drag.SimplePagerAdapter;
import cn.talsarel.utils.Config;
import cn.talsarel.yiqian.R;

import java.util.List;

/**
 * 童装详情
 */

public class TongzhuangDetailActivity extends FBaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private LinearLayout mShare;
    private LinearLayout mDetail;
    private LinearLayout mGuideLy;
    private ImageButton mBtnLeft;
    private ImageButton mBtnRight;
    private TextView mTxtTitle;
    private TextView mNum;

    /**
     * Picture URLs from the "pic_urls" extra, with one pager page and one guide dot per entry.
     * getCount and initBottomView read its size directly, so the extra must be present before init
     * runs.
     */
    private List<String> mList;
    private String mName;
    private String mDescription;
    private String mAges;
    private String mCategory;

    // 图片加载
    private ImageFetcher mImageFetcher;
    private static final String IMAGE_CACHE_DIR = "thumbs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are read before setContentView and init because init copies them into the
        // views. With a null intent, every field stays null.
        Intent intent = getIntent();
        if (null != intent) {
            mList = intent.getStringArrayListExtra("pic_urls");
            mName = intent.getStringExtra("name");
            mDescription = intent.getStringExtra("description");
            mAges = intent.getStringExtra("ages");
            mCategory = intent.getStringExtra("category");
        }

        setContentView(R.layout.tongzhuang_detail);
        init();
    }

    // 初始化
    private void init() {
        // The screen size is the target size handed to ImageFetcher, so each picture is requested
        // at roughly full-screen dimensions.
        int w = Config.getDisplayMetrics(this).widthPixels;
        int h = Config.getDisplayMetrics(this).heightPixels;

        // 缓存
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        // The memory part of the cache is sized with a fraction of 0.25.
        cacheParams.setMemCacheSizePercent(0.25f);

        mImageFetcher = new ImageFetcher(this, w, h);
        mImageFetcher.setLoadingImage(R.drawable.imgloading);
        // Attaching the cache here means loadImage calls made later by the pager adapter can be
        // served from the "thumbs" cache.
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

        // 获取控件
        mBtnLeft = (ImageButton) findViewById(R.id.btn_left);
        mBtnRight = (ImageButton) findViewById(R.id.btn_right);
        mBtnRight.setImageResource(R.drawable.topbar_btn_icon_share);
        // The right button gets the share icon but starts hidden, so the btn_right case in onClick
        // only runs once something makes it visible.
        mBtnRight.setVisibility(View.GONE);
        mTxtTitle = (TextView) findViewById(R.id.title);

        mTxtTitle.setText("1001夜童装");
        TextView txt_name = (TextView) findViewById(R.id.tv_name);
        txt_name.setText(mName);
        TextView txt_description = (TextView) findViewById(R.id.tv_description);
        txt_description.setText(mDescription);
        TextView txt_ages = (TextView) findViewById(R.id.tv_ages);
        txt_ages.setText("年龄:" + mAges);
        TextView txt_category = (TextView) findViewById(R.id.tv_category);
        txt_category.setText("品类:" + mCategory);

        mNum = (TextView) findViewById(R.id.tv_num);
        // The pager opens on page 0, so the counter starts at "1/N", for example "1/4" for four
        // URLs. With an empty list it keeps the text from the layout.
        if (null != mList && mList.size() > 0) {
            mNum.setText("1/" + mList.size());
        }
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new TongzhuangPagerAdapter());
        // Registering this activity as the listener is what makes onPageSelected update the
        // counter and the dots.
        mPager.setOnPageChangeListener(this);
        mShare = (LinearLayout) findViewById(R.id.linear_share);
        mDetail = (LinearLayout) findViewById(R.id.detail);

        initBottomView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This clears the exit-early flag that onPause set, so image loads run normally again.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // On pause the fetcher is unpaused, pending tasks are told to stop early, and the cache is
        // flushed so loaded images are written out.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    // 监听事件
    @Override
    public void onClick(View v) {
        // btn_right opens the share panel and hides the detail panel, and btn_back closes the
        // share panel again.
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_right:
                mShare.setVisibility(View.VISIBLE);
                mDetail.setVisibility(View.GONE);
                break;
            case R.id.btn_back:
                mShare.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The cache is closed before super.onDestroy, while the fetcher is still usable.
        mImageFetcher.closeCache();
        super.onDestroy();
    }

    /**
     * 动态添加底部导航条点
     */
    private void initBottomView() {
        mGuideLy = (LinearLayout) findViewById(R.id.linear_guide);

        for (int i = 0; i < mList.size(); i++) {
            ImageView img = new ImageView(this);
            // Only the first dot starts white, matching the pager opening on page 0; the other
            // dots start black.
            if (i == 0 || mList.size() == 1) {
                img.setImageResource(R.drawable.guide_dot_white);
            } else {
                img.setImageResource(R.drawable.guide_dot_black);
            }
            img.setClickable(false);
            img.setPadding(10, 0, 10, 0);
            mGuideLy.addView(img);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        // index is zero-based, so selecting the third of five pictures gives index 2 and the text
        // "3/5".
        mNum.setText(index + 1 + "/" + mList.size());

        // After the first page change, the selected dot uses clothe_switch_color and every other
        // dot uses clothe_switch_gray, replacing the white and black images set in initBottomView.
        for (int i = 0; i < mGuideLy.getChildCount(); i++) {
            if (i == index) {
                ((ImageView) mGuideLy.getChildAt(index)).setImageResource(R.drawable.clothe_switch_color);
            } else {
                ((ImageView) mGuideLy.getChildAt(i)).setImageResource(R.drawable.clothe_switch_gray);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * 童装图片的adapter
     */
    private class TongzhuangPagerAdapter extends SimplePagerAdapter {
        public int getCount() {
            return mList.size();
        }

        public Object instantiateItem(View container, int position) {
            // Each page gets a new ImageView, and its image is loaded from the URL at that
            // position through the shared fetcher.
            ImageView view = new ImageView(getApplicationContext());
            mImageFetcher.loadImage(mList.get(position), view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This toggles the bottom area: if the detail panel is GONE it is shown and
                    // the dots are hidden; otherwise the detail panel is hidden and the dots are
                    // shown.
                    ViewGroup buttomDetail = (ViewGroup) findViewById(R.id.detail);
                    if (buttomDetail != null && buttomDetail.getVisibility() == View.GONE) {
                        buttomDetail.setVisibility(View.VISIBLE);
                        mGuideLy.setVisibility(View.GONE);
                    } else {
                        buttomDetail.setVisibility(View.GONE);
                        mGuideLy.setVisibility(View.VISIBLE);
                    }
                }
            });
            ((ViewPager) container).addView(view, 0);
            // The same view is returned as the page key, which destroyItem later casts back to a
            // View to remove it.
            return view;
        }

        /**
         * destroyItem removes the page's view from the pager, so only pages that are still in use
         * stay attached.
         */
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }
}
