/*
 * Shows the list of children's clothing items. onCreate starts a CgarmentsAsynTask with the
 * highest version_code stored in the content provider. notif rebuilds the item list from the
 * provider: it reads one row per item plus that item's picture paths from a second query, then
 * sets a new LoaderAdapter. The empty view also works as a retry button: its Boolean tag, set
 * through setEmptyTextViewTag, decides whether a tap starts the task again. onDestroy clears the
 * adapter's image loader cache.
 */
package cn.talsarel.neorecord.story;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.talsarel.neorecord.BaseActivity;
import cn.talsarel.neorecord.cgarment.cache.ImageLoader;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.story.lyric.Cgarment;
import cn.talsarel.neorecord.tasks.CgarmentsAsynTask;
import cn.talsarel.yiqian.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 童装列表
 */
public class TongzhuangListActivity extends BaseActivity implements View.OnClickListener {
    private ListView list;
    private TextView empty;
    private CgarmentsAsynTask task;

    private TextView mTxtTitle;
    private ImageButton mBtnRight;
    private LoaderAdapter adapter;
    /**
     * The list is created once, and each notif call clears and refills it in place.
     */
    private List<Cgarment> cgarments = new ArrayList<Cgarment>();

    // 判断listview是否在滚动
    AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                // 当不滚动时
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // Only a fling sets the adapter's busy flag; idle and touch scrolling both
                    // clear it.
                    adapter.setFlagBusy(false);

                    break;
                // 正在滚动时
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    adapter.setFlagBusy(false);

                    break;
                // 快速滑动时
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    adapter.setFlagBusy(true);

                    break;
                default:
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_tongzhuang);

        mBtnRight = (ImageButton) findViewById(R.id.btn_right);
        mBtnRight.setVisibility(View.GONE);
        mTxtTitle = (TextView) findViewById(R.id.title);
        mTxtTitle.setText("1001夜童装");

        list = (ListView) findViewById(android.R.id.list);
        empty = (TextView) findViewById(android.R.id.empty);
        // The tag starts false, so taps on the empty view do nothing until
        // setEmptyTextViewTag(true) is called.
        empty.setTag(false);
        empty.setOnClickListener(this);
        // 组建显示内容
        list.setEmptyView(empty);

        CgarmentsAsynTask task = new CgarmentsAsynTask(this);
        // getVersionCode queries the provider on the calling thread before the task starts.
        task.execute(getVersionCode());
    }

    public void setEmptyTextView(String str) {
        empty.setText(str);
    }

    public void setEmptyTextViewTag(boolean isTrue) {
        empty.setTag(isTrue);
    }

    // 加载数据
    public void notif() {
        // Clearing first keeps repeated notif calls from appending duplicate items.
        if (null != cgarments) {
            cgarments.clear();
        }

        Cursor cursor = getContentResolver().query(DBContentprovider.URI_CGARMENT, null, null,
                null, null);
        // A null cursor skips the loop entirely.
        while (null != cursor && cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String category = cursor.getString(cursor.getColumnIndex("category"));
            String fit_age = cursor.getString(cursor.getColumnIndex("fit_age"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            // Each item row triggers its own query for picture paths, so N items cost N extra
            // queries.
            List<String> pic_urls = getPicUrls(id);
            Cgarment cgarment = new Cgarment(name, category, fit_age, description, pic_urls);
            cgarments.add(cgarment);
        }
        cursor.close();
        // A new adapter is built on every reload rather than updating the existing one.
        adapter = new LoaderAdapter(this, cgarments);
        list.setAdapter(adapter);
    }

    // 加载当前id下的图片
    private List<String> getPicUrls(int id) {
        List<String> list = new ArrayList<String>();
        String[] projection = new String[]{"file_path"};
        String selection = "cgarment_id=? ";
        // The item's _id is bound to the cgarment_id placeholder, so only that item's image rows
        // are returned, as file_path values.
        String[] selectionArgs = new String[]{String.valueOf(id)};
        Cursor cursor = getContentResolver().query(DBContentprovider.URI_CGARMENT_IMGS, projection,
                selection, selectionArgs, null);
        while (null != cursor && cursor.moveToNext()) {
            String path = cursor.getString(0);
            list.add(path);
        }
        cursor.close();
        return list;
    }

    // 获取最大的version_code
    private int getVersionCode() {
        int version_code = 0;
        String[] projection = new String[]{"version_code"};
        // With rows sorted by version_code in descending order, the first row holds the maximum.
        // With no rows, the result stays 0.
        String order = "version_code DESC ";
        Cursor cursor = getContentResolver().query(DBContentprovider.URI_CGARMENT, projection,
                null, null, order);
        if (null != cursor && cursor.moveToFirst()) {
            version_code = cursor.getInt(cursor.getColumnIndex("version_code"));
        }
        cursor.close();
        return version_code;
    }

    // 监听事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.empty:
                // A true tag means a retry is allowed. After the task restarts, the tag is reset
                // to false so further taps are ignored until setEmptyTextViewTag(true) is called
                // again.
                boolean flag = (Boolean) ((TextView) v).getTag();
                if (flag) {
                    CgarmentsAsynTask task = new CgarmentsAsynTask(this);
                    task.execute(getVersionCode());
                    ((TextView) v).setTag(false);
                }
                break;
            case R.id.btn_left:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is null if notif never ran, so the cache is only cleared when an adapter
        // exists.
        if (null != adapter) {
            ImageLoader imageLoader = adapter.getImageLoader();
            if (null != imageLoader) {
                imageLoader.clearCache();
            }
        }
    }
}
