/*
 * Shows a full-screen swipeable gallery of images. The image paths come either straight from the
 * starting Intent or from a background query of the file content provider for one record, and the
 * start-type extra picks which. Both routes end in showFullGallery, which attaches an adapter that
 * hands each path to the shared ImageFetcher. The fetcher is built in onCreate, paused in onPause,
 * resumed in onResume and closed in onDestroy. Tapping any image closes the activity.
 */
package cn.talsarel.neorecord;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.talsarel.neorecord.bitmap.util.ImageCache;
import cn.talsarel.neorecord.bitmap.util.ImageFetcher;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.yiqian.R;

import java.util.ArrayList;

public class GalleryActivity extends FBaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Intent extra keys and start-type values that callers use to pick the image source.
	 */
	public static final String START_TYPE = "start_type";
	public static final byte IMAGE_BY_PATH = 1;
	public static final byte IMAGE_BY_ID = 2;
	public static final String IMAGE_PATHS = "image_paths";

	private static final String IMAGE_CACHE_DIR = "thumbs";

	private ImageFetcher mImageFetcher;
	/**
	 * Stays null until showFullGallery runs, which is why onPause checks it.
	 */
	private Gallery fullImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_gallery);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int height = dm.heightPixels;
        final int width = dm.widthPixels;
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
		// The fetcher's memory cache is given a 0.25 share through these params.
		cacheParams.setMemCacheSizePercent(0.25f);
        // Screen width and height are passed as the fetcher's target size, so images are requested
        // at display size.
        mImageFetcher = new ImageFetcher(this, width , height);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(true);
        mImageFetcher.setLoadingImage(R.drawable.ic_pic_d);
		
        Intent startIntent = getIntent();
        // A missing extra yields 0, which matches neither type, so the gallery stays empty.
        byte startType = startIntent.getByteExtra(START_TYPE, (byte)0);
        if (startType == IMAGE_BY_ID) {
        	// -1 is the sentinel for a missing record id, and no query runs for it.
        	long record_id = startIntent.getLongExtra("record_id", -1);
        	if (record_id != -1) {
        		CursorTask task = new CursorTask();
				task.execute(record_id);
        	}
        } else if (startType == IMAGE_BY_PATH) {
        	ArrayList<String> paths = startIntent.getStringArrayListExtra(IMAGE_PATHS);
        	if (paths != null) {
        		showFullGallery(paths);
        	}
        }
	}
	
	
    /**
     * Runs queryPicPaths off the UI thread; onPostExecute then builds the gallery on the UI
     * thread.
     */
    class CursorTask extends AsyncTask<Long, Object, Object> {

		@Override
		protected Object doInBackground(Long... params) {
			if (params == null || params.length < 1) return null;
			// params[0] is a Long and is unboxed for the compare, so a passed -1 also stops here.
			if (params[0] == -1) return null;
			return queryPicPaths(params[0]);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if (result !=null) {
				// The cast holds because doInBackground returns either null or the ArrayList from
				// queryPicPaths.
				showFullGallery((ArrayList<String>)result);
			}
		}
    }
    
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getId() == R.id.full_image) onGalleryItemClick(parent, view, position, id);
	}
	
	private void showFullGallery(ArrayList<String> paths){
		if (paths == null) return;
		ImageAdapter adapter = new ImageAdapter(this, paths);
		// The gallery view is looked up here rather than in onCreate, so fullImage is set only
		// once paths exist.
		fullImage = (Gallery) findViewById(R.id.full_image);
		fullImage.setOnItemClickListener(this);
        fullImage.setAdapter(adapter);
	}
	
	private void onGalleryItemClick(AdapterView<?> parent, View view, int position, long id) {
		finish();
	}
	
	/**
	 * Returns one path per "img" row of the record, in _id order. A local file_path wins over
	 * server_uri, and rows with both null are skipped. For example, (null, "s") adds "s" and
	 * ("/a.jpg", "s") adds "/a.jpg".
	 */
	private ArrayList<String> queryPicPaths(long recordId) {
		String[] columns = {"file_path", "server_uri"};
		Cursor cursor = getContentResolver().query(DBContentprovider.URI_FILE, columns,
				"record_id=? AND type=?", 
				new String[]{String.valueOf(recordId), "img"}, "_id");
		ArrayList<String> paths = new ArrayList<String>();
		while (cursor.moveToNext()) {
			String strPath = cursor.getString(0);
			String svrPath = cursor.getString(1);
			if (strPath != null) {
				paths.add(strPath);
			} else if (svrPath != null) {
				paths.add(svrPath);
			}
		}
		cursor.close();
		return paths;
	}
	
	
	public class ImageAdapter extends BaseAdapter {
		
		private Context mContext;
		private ArrayList<String> bitmap = new ArrayList<String>();

		public ImageAdapter(Context c, ArrayList<String> map) {
			mContext = c;
			bitmap = map;
		}

		public int getCount() {
			return bitmap.size();
		}

		/**
		 * Returns the position, not the path; the gallery does not need the item object.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Surrounding whitespace is trimmed off the stored path before it is fetched.
			final String path = bitmap.get(position).trim();
			final ImageView mImView;
			if (convertView == null) {
				mImView = new ImageView(mContext);
				mImView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// Each cell is as wide as the display, so one image fills the screen per page.
				int width = getWindowManager().getDefaultDisplay().getWidth();
				mImView.setLayoutParams(new Gallery.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				mImView = (ImageView) convertView;
			}
			// A recycled view is re-pointed at the new path here, and the fetcher shows the
			// loading image until it finishes.
			mImageFetcher.loadImage(path, mImView);
			return mImView;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Lets fetch tasks run to completion again after onPause told them to stop early.
		mImageFetcher.setExitTasksEarly(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		if (fullImage != null) {
			fullImage.destroyDrawingCache();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}
	
}
