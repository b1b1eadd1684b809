/*
 * Lists the device's image folders from MediaStore, one row per bucket with its image count and a
 * thumbnail. It also keeps a list of selected image file paths, shown as a strip of small
 * thumbnails. Tapping a folder opens ImageGridActivity for that bucket, passing the current
 * selection; its result either replaces the selection and rebuilds the strip, or, on SAVE, is
 * passed straight back to this screen's caller. Thumbnail loading runs through a shared
 * DynicImageLoader, which is locked while the list scrolls and given the visible range when
 * scrolling stops.
 */
package cn.talsarel.neorecord;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.talsarel.neorecord.syncload.DynicImageLoader;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.util.ArrayList;

public class ImageListActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        AbsListView.OnScrollListener {
    /**
     * Request code for ImageGridActivity, matched again in onActivityResult.
     */
    private static final int REQUST_GET_PIC = 1;
    private ListView imgList;
    private DynicImageLoader asyncImageLoader;
    private Cursor cursor;
    private ArrayList<String> mSelectedPics = new ArrayList<String>();
    private ArrayList<String> mOldSelectedPics = new ArrayList<String>();
    private ItemListAdaper adapter;
    private LinearLayout mAttachLinearLayout = null;
    private TextView titleTv = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_list);
        mAttachLinearLayout = (LinearLayout) this.findViewById(R.id.attachments);
        // imgList must be found before setupDate and initCursor, because both of them configure
        // it.
        imgList = (ListView) findViewById(R.id.list_pic);
        Intent intent = getIntent();
        if (null != intent && null != intent.getStringArrayListExtra("pics")) {
            // Both fields now refer to the same list object, so in-place removals through
            // removePath show through both until mSelectedPics is replaced by a list from a
            // result.
            mSelectedPics = mOldSelectedPics = intent.getStringArrayListExtra("pics");
        }
        asyncImageLoader = new DynicImageLoader();
        setupDate();
        initCursor();
    }

    private void initCursor() {
        // One row per image bucket (folder) with its image count
        String[] projection = new String[] { "count(*)", "_data", "_id", "bucket_id" };
        // The selection closes the parenthesised WHERE clause early, appends GROUP BY bucket_id
        // and turns the rest into an SQL comment, so count(*) counts images per bucket. Column
        // order matters: bindView reads the count at index 0 and loadImage reads _id at index 2.
        cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                " 1=1 ) GROUP BY bucket_id --(", null, null);

        adapter = new ItemListAdaper(this, cursor);
        imgList.setAdapter(adapter);
        imgList.setOnScrollListener(this);
    }

    private void setupDate() {
        ImageButton btnLeft = (ImageButton) findViewById(R.id.btn_left);
        ImageButton btnRight = (ImageButton) findViewById(R.id.btn_right);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        titleTv = (TextView) findViewById(R.id.title);
        titleTv.setText("相册");
        btnLeft.setTag("back");
        btnRight.setTag("save");
        imgList.setDivider(null);
        imgList.setDividerHeight(0);
        imgList.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The cursor is built again only when it is missing or closed, so an open cursor is kept
        // across restarts.
        if (cursor == null || cursor.isClosed()) {
            initCursor();
        }
        // With an empty selection the strip is left as it is.
        if (mSelectedPics.size() > 0) {
            rebuildViews();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = adapter.getCursor();
        // The list position equals the cursor row, so the bucket_id read here belongs to the
        // tapped folder.
        cursor.moveToPosition(position);
        String bucket_id = cursor.getString(cursor.getColumnIndex("bucket_id"));
        Intent intent = new Intent(this, ImageGridActivity.class);
        intent.putExtra("bucket_id", bucket_id);
        // The current selection travels to the grid so it can show and extend it.
        intent.putStringArrayListExtra("pics", mSelectedPics);
        startActivityForResult(intent, REQUST_GET_PIC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, or one with no data, leaves the selection unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        switch (requestCode) {
        case REQUST_GET_PIC:
            // Reset file paths
            byte type = data.getByteExtra("type", (byte) -1);
            // A missing "type" extra gives -1, which matches neither case.
            switch (type) {
            case ImageGridActivity.BACK:
                rebuildAttachViews(data);
                break;
            case ImageGridActivity.SAVE:
                // SAVE with a list ends this screen too, handing the grid's list to this screen's
                // caller as the result.
                if (null != data.getStringArrayListExtra("pics")) {
                    mSelectedPics = data.getStringArrayListExtra("pics");
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("pics", mSelectedPics);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            }
            rebuildAttachViews(data);
        }
    }

    @Override
    public void onClick(View v) {
        if (null != mAttachLinearLayout) {
            mAttachLinearLayout.removeAllViews();
        }
        // Both the attachment strip and the list rows are cleared before the screen finishes.
        imgList.removeAllViewsInLayout();
        String tag = (String) v.getTag();
        // The tags come from setupDate. "back" returns mOldSelectedPics, the list read from the
        // launch intent, and "save" returns the current selection.
        if (tag.equals("back")) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("pics", mOldSelectedPics);
            setResult(RESULT_OK, intent);
            finish();
        } else if (tag.equals("save")) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("pics", mSelectedPics);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void rebuildAttachViews(Intent data) {
        // Without a "pics" extra, both the selection and the strip stay as they are.
        if (null != data.getStringArrayListExtra("pics")) {
            mSelectedPics = data.getStringArrayListExtra("pics");
            rebuildViews();
        }
    }

    private void rebuildViews() {
        if (null != mAttachLinearLayout) {
            mAttachLinearLayout.removeAllViews();
            for (String path : mSelectedPics) {
                AttachmentView attachmentView = new AttachmentView(ImageListActivity.this);
                String[] proj = { "_id" };
                // LIKE with path + "%" matches any row whose _data starts with the path. Only the
                // first match's _id is used for the micro thumbnail; with no match, a placeholder
                // drawable is decoded.
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, " _data like ?",
                        new String[] { path + "%" }, null);
                Bitmap bm;
                if (cursor.moveToNext()) {
                    bm = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
                                    cursor.getInt(0), MediaStore.Images.Thumbnails.MICRO_KIND, null);
                } else {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.pic_attach_empty);
                }
                cursor.close();
                // A path whose bitmap comes back null gets no view, so removePath cannot find it
                // later.
                if (null != bm) {
                    attachmentView.setPic(bm);
                    attachmentView.setTag(path);
                    // Each view is inserted at index 0, which reverses the order: a selection [a,
                    // b, c] is shown as c, b, a.
                    mAttachLinearLayout.addView(attachmentView, 0);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns RESULT_OK with an intent that has no "pics" extra, and returning false
        // stops the key from reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the list that onSaveInstanceState stored under the same "pics" key.
        mSelectedPics = savedInstanceState.getStringArrayList("pics");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList("pics", mSelectedPics);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log.i("NeoBaby", " run on  onScrollStateChanged " + scrollState);
        // Touch scrolling and flinging lock the loader. Only the idle state requests thumbnails,
        // and only for the rows that are visible then.
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            asyncImageLoader.lock();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            loadImage();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            asyncImageLoader.lock();
            break;
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Binds one bucket row: a thumbnail, the folder name and the image count.
     */
    class ItemListAdaper extends CursorAdapter {
        class ViewHolder {
            ImageView img;
            TextView text, imgCount;
        }

        public ItemListAdaper(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.pic_list_item, null);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.img = (ImageView) view.findViewById(R.id.imageView1);
            viewHolder.text = (TextView) view.findViewById(R.id.textView1);
            viewHolder.imgCount = (TextView) view.findViewById(R.id.textView2);
            viewHolder.img.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setTag(viewHolder);

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // With no convertView, CursorAdapter's getView moves, creates and binds. A recycled
            // convertView is ignored: a fresh view is inflated and bound at the position.
            View view;
            if (convertView == null) {
                view = super.getView(position, convertView, parent);
            } else {
                if (!super.getCursor().moveToPosition(position))
                    throw new IllegalStateException("couldn't move cursor to position " + position);
                view = newView(mContext, super.getCursor(), parent);
                bindView(view, mContext, super.getCursor());

            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            view.buildDrawingCache(false);
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            long fileId = cursor.getLong(cursor.getColumnIndex("_id"));
            // The ImageView is tagged with the boxed _id, so load callbacks can find it with
            // findViewWithTag, which compares by equals.
            viewHolder.img.setTag(fileId);

            loadDrawable(view, fileId, cursor.getPosition());
            String path = cursor.getString(cursor.getColumnIndex("_data"));
            File file = new File(path);
            // The folder name is the parent directory of the row's image path, e.g.
            // /sdcard/DCIM/Camera/x.jpg gives "Camera". A path with no parent shows the sdcard
            // path instead.
            file = file.getParentFile();
            String fileName;
            if (file == null) {
                fileName = Utils.getSdcardPath();
            } else {
                fileName = file.getName();
            }

            viewHolder.text.setText(fileName);
            // Column 0 is count(*), shown as "(12)".
            viewHolder.imgCount.setText("(" + cursor.getString(0) + ")");

        }

        private void loadDrawable(final View view, long fileId, int position) {
            asyncImageLoader.loadImage(getApplicationContext(), fileId, position, 1,
                            new DynicImageLoader.OnImageLoadListener() {

                                @Override
                                public void onImageLoad(Long rowId, Bitmap bm) {
                                    // If the row's ImageView now carries a different id, the
                                    // lookup returns null and the bitmap is dropped.
                                    ImageView img = (ImageView) view.findViewWithTag(rowId);
                                    if (img != null) {
                                        img.setImageBitmap(bm);
                                    }
                                }

                                @Override
                                public void onError(Long rowId) {
                                    Log.i("NeoBaby", "run on onError");
                                }
                            });

        }

    }

    public void removePath(final String path) {
        // Attachment views are tagged with their path in rebuildViews. If no view matches, the
        // selection list is not changed either.
        View attacement = mAttachLinearLayout.findViewWithTag(path);
        if (null != attacement) {
            mAttachLinearLayout.removeView(attacement);
            mSelectedPics.remove(path);
        }
    }

    public void loadImage() {
        int start = imgList.getFirstVisiblePosition();
        int end = imgList.getLastVisiblePosition();

        // getLastVisiblePosition can reach past the adapter count. For example, with first 3, last
        // 9 and count 8, end becomes 7.
        if (end >= imgList.getCount()) {
            end = imgList.getCount() - 1;
        }
        // The visible range is set before unlocking, so the loader knows it before it runs again.
        asyncImageLoader.setLoadLimit(start, end);
        asyncImageLoader.unlock();
        for (int i = start; i <= end; i++) {
            if (!cursor.moveToPosition(i))
                continue;

            // Index 2 is _id in initCursor's projection.
            long fileId = cursor.getLong(2);
            asyncImageLoader.loadImage(getApplicationContext(), fileId, i, 1,
                            new DynicImageLoader.OnImageLoadListener() {

                                @Override
                                public void onImageLoad(Long rowId, Bitmap bm) {
                                    // The whole list is searched, so a result reaches whichever
                                    // visible row carries that id.
                                    ImageView img = (ImageView) imgList.findViewWithTag(rowId);
                                    if (img != null) {
                                        img.setImageBitmap(bm);
                                    }
                                }

                                @Override
                                public void onError(Long rowId) {
                                    Log.i("NeoBaby", "run on onError");
                                }
                            });
        }
    }

}
