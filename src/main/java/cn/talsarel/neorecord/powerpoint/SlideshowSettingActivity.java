/*
 * Shows the slideshow's photos in a grid and lets the user add more. Each onResume reloads the
 * path list from storage and installs a new ImageAdapter over it. When a picker returns under
 * SELECT_PHOTOS, each chosen file is copied into the slideshow directory, and then the list and
 * the grid are refreshed. Both title-bar buttons just close the screen.
 */
package cn.talsarel.neorecord.powerpoint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.talsarel.neorecord.photowall.PhotoThumbView;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SlideshowSettingActivity extends Activity implements View.OnClickListener {
    private static final int SELECT_PHOTOS = 1;

    private TextView title;
    GridView         gridview;

    /**
     * ImageAdapter reads this field on every call, so it sees the list that loadAllPhotos puts in
     * its place.
     */
    public ArrayList<String> photos_list = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_show_setting);
    }

    @Override
    protected void onResume() {
        init();
        super.onResume();
    }

    private void init() {
        loadAllPhotos();
        title = (TextView) findViewById(R.id.title);
        title.setText("幻灯片设置");
        gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new ImageAdapter(this));
    }

    public void onClick(View arg0) {
        if (arg0.getId() == R.id.btn_left) {
            finish();
        } else if (arg0.getId() == R.id.btn_right) {
            finish();
        }
    }

    /**
     * If no SD card is mounted, or the lookup returns null, the previous list is kept.
     */
    public void loadAllPhotos() {
        if (!Utils.sdMounted()) {
            Utils.showToast(this, "无SD卡，不能载入照片列表");
        } else {
            List<String> allpics = Utils.getAllPhotosForPowerpointPhotos();
            if (allpics != null) {
                photos_list.clear();
                photos_list = (ArrayList<String>) allpics;
                // The last cell gets the resource id of photowall_add2 as text instead of a file
                // path.
                photos_list.add(String.valueOf(R.drawable.photowall_add2));
            }
        }
    }

    /**
     * Splits the path at its last slash and copies the file under the same name, unless it is
     * already in the slideshow directory; a path with no slash makes substring throw.
     */
    public static void addPhoto(String picpath) {
        int postion = picpath.lastIndexOf("/");
        String srcdir = picpath.substring(0, postion);
        String picname = picpath.substring(postion + 1);
        String destdir = Utils.getPowerpointPhotosImageDir();
        File destDirFile = new File(destdir);
        destDirFile.mkdirs();
        String destpicpath = destdir + "/" + picname;
        if (!srcdir.equals(destdir)) Utils.copyFile(picpath, destpicpath);
    }

    public class ImageAdapter extends BaseAdapter {
        private Context         mContext;
        private DisplayMetrics dm;

        public ImageAdapter(Context c) {
            mContext = c;
            dm = getApplication().getResources().getDisplayMetrics();
        }

        public int getCount() {
            return photos_list.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoThumbView ptv;
            if (convertView == null) {
                ptv = new PhotoThumbView(mContext);
                convertView = ptv;
                // Cells are 68 by 72 dp scaled by density, for example 136 by 144 px at density 2.
                convertView.setLayoutParams(new AbsListView.LayoutParams((int) (68 * dm.density), (int) (72 * dm.density)));
            } else
                ptv = (PhotoThumbView) convertView;

            ptv.setPicPath(photos_list.get(position));
            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case SELECT_PHOTOS:
                    // The picker returns its selection as a string list under "pics".
                    ArrayList<String> select_photos = data.getStringArrayListExtra("pics");
                    if (select_photos != null) {
                        for (String photo : select_photos) {
                            addPhoto(photo);
                        }
                        loadAllPhotos();
                        ((BaseAdapter) gridview.getAdapter()).notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
