/*
 * Lets the user pick images from one media-store bucket shown as a grid of square cells,
 * collecting picks as thumbnails in an attachment strip whose tags are file paths. The strip holds
 * the live selection: finishSelect copies strip tags into mSelectedPics and empties the strip, and
 * rebuildViews rebuilds the strip from that list. Thumbnails load through DynicImageLoader, which
 * is locked while the grid scrolls and unlocked for the visible range once it stops. The title
 * buttons and the back key return RESULT_OK with the selected paths and a type of SAVE or BACK.
 */
package cn.talsarel.neorecord;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talsarel.neorecord.syncload.DynicImageLoader;
import cn.talsarel.yiqian.R;

import java.util.ArrayList;

public class ImageGridActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener {

	/**
	 * Values of the "type" result extra, telling the caller which way the picker was left.
	 */
	public static final byte SAVE = 0;
	public static final byte BACK = 1;

	private String bucket_id;
	private LinearLayout mAttachLinearLayout = null;
	private AttachmentView attachmentView = null;
	private ItemCursorAdapter imageAdapter;
	private GridView mImgGrid;
	private TextView mTitleTv = null;
	/**
	 * One managed cursor shared by the adapter, the title lookup and loadImage, so its position
	 * moves between users.
	 */
	private Cursor cursor;
	DisplayMetrics dm;
	private ArrayList<String> mSelectedPics = new ArrayList<String>();
	private DynicImageLoader asyncImageLoader;

	@Override
	protected void onStop() {
		// The strip's paths go into mSelectedPics and the strip is emptied on stop; onStart
		// rebuilds it from mSelectedPics.
		finishSelect();
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (mSelectedPics.size() > 0) {
			rebuildViews();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.pic_grid);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mAttachLinearLayout = (LinearLayout) findViewById(R.id.attachments);
		asyncImageLoader = new DynicImageLoader();
		setupViews();
		// The saved list replaces the one setupViews read from the Intent, since setupViews has
		// already run.
		if (savedInstanceState != null) {
			mSelectedPics = savedInstanceState.getStringArrayList("pics");
		}
	}

	private void setupViews() {
		ImageButton btnLeft = (ImageButton) findViewById(R.id.btn_left);
		ImageButton btnRight = (ImageButton) findViewById(R.id.btn_right);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		// The tags, not the view ids, decide in onClick which type is returned.
		btnLeft.setTag("back");
		btnRight.setTag("save");

		mTitleTv = (TextView) findViewById(R.id.title);
		mImgGrid = (GridView) findViewById(R.id.list_grid);
		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			bucket_id = intent.getStringExtra("bucket_id");
			mSelectedPics = intent.getStringArrayListExtra("pics");
		}

		if (bucket_id != null) {
			String[] projection = { BaseColumns._ID, MediaStore.Images.ImageColumns.DATA };
			// Selects the _id and file path of each image whose bucket_id matches the given value;
			// no wildcard is added.
			cursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, " bucket_id like ?", new String[] { bucket_id },
					null);
			imageAdapter = new ItemCursorAdapter(this, cursor);
			mImgGrid.setAdapter(imageAdapter);
			mImgGrid.setOnItemClickListener(this);
			mImgGrid.setOnScrollListener(this);
			//设置标题
			if (cursor.moveToNext()){
				String path = cursor.getString(1);
				mTitleTv.setText(path.split("/")[path.split("/").length-2]);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only grid cells are ImageViews here, so other views are ignored.
		if (view instanceof ImageView) {
			// The shared cursor may point at another row after binding or loading
			imageAdapter.getCursor().moveToPosition(position);
			long imgId = imageAdapter.getCursor().getLong(0);
			String path = imageAdapter.getCursor().getString(1);
			Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
					getContentResolver(), imgId,
					MediaStore.Images.Thumbnails.MICRO_KIND, null);
			// A path already in the strip gets a short toast instead of a second thumbnail.
			if (!hasAttachmented(path)) {
				addAttachment(bitmap, path);
			} else {
				Toast.makeText(this, "这张图已选", 0).show();
			}
		}
	}

	/**
	 * Compares each strip child's tag, which is its path, with the given path.
	 */
	private boolean hasAttachmented(String path) {
		for (int i = 0; i < mAttachLinearLayout.getChildCount(); i++) {
			String tag = mAttachLinearLayout.getChildAt(i).getTag().toString();
			if (tag.equals(path)) {
				return true;
			}
		}
		return false;
	}

	private void addAttachment(Bitmap bitmap, String path) {
		attachmentView = new AttachmentView(this);
		attachmentView.setPic(bitmap);
		attachmentView.setTag(path);
		// Inserted at index 0, so the newest pick appears first and finishSelect lists picks
		// newest first.
		mAttachLinearLayout.addView(attachmentView, 0);
	}

	@Override
	public void onClick(View v) {
		// Every view routed here must carry a String tag; setupViews gives both buttons one.
		String tag = (String) v.getTag();
		finishSelect();
		Intent intent = new Intent();
		intent.putStringArrayListExtra("pics", mSelectedPics);
		if (tag.equals("back")) {
			intent.putExtra("type", BACK);
		} else if (tag.equals("save")) {
			intent.putExtra("type", SAVE);
		}
		// Both buttons return RESULT_OK and differ only in "type".
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * For each selected path, finds the first media row whose _data starts with it (LIKE path +
	 * "%") and adds that row's micro thumbnail. Paths with no row or no thumbnail are left out of
	 * the strip, though mSelectedPics still holds them.
	 */
	private void rebuildViews() {
		if (mAttachLinearLayout != null) {
			mAttachLinearLayout.removeAllViews();
			for (String str : mSelectedPics) {
				String[] projection = { BaseColumns._ID };
				Cursor cs = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, " _data like ?", new String[] { str + "%" }, null);
				if (cs.moveToNext()) {
					Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(
							getContentResolver(),
							Integer.valueOf(cs.getInt(0)),
							MediaStore.Images.Thumbnails.MICRO_KIND, null);
					if (bm != null) {
						addAttachment(bm, str);
					}
				}
				cs.close();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishSelect();
			Intent intent = new Intent();
			intent.putStringArrayListExtra("pics", mSelectedPics);
			intent.putExtra("type", BACK);
			setResult(RESULT_OK, intent);
			finish();
			// The result is set and the activity finished before returning false.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void finishSelect() {
		// The list is rebuilt from the strip in strip order, then the strip is emptied.
		mSelectedPics.clear();
		for (int i = 0; i < mAttachLinearLayout.getChildCount(); i++) {
			String tag = mAttachLinearLayout.getChildAt(i).getTag().toString();
			mSelectedPics.add(tag);
		}
		mAttachLinearLayout.removeAllViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Uses the strip when it has views and falls back to mSelectedPics when it is empty, as it
		// is after onStop.
		ArrayList<String> pics = mSelectedPics;
		if (mAttachLinearLayout.getChildCount() > 0) {
			pics = new ArrayList<String>();
			for (int i = 0; i < mAttachLinearLayout.getChildCount(); i++) {
				pics.add(mAttachLinearLayout.getChildAt(i).getTag().toString());
			}
		}
		outState.putStringArrayList("pics", pics);
		// The bucket id is stored under the key "path".
		outState.putString("path", bucket_id);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// An idle grid loads its visible thumbnails; touch scrolling and flinging lock the loader
		// so passing rows start no loads.
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			loadImage();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			asyncImageLoader.lock();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			asyncImageLoader.lock();
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Removes the strip view tagged with this path and drops the path from the list; an unknown
	 * path changes nothing.
	 */
	public void removePath(String path) {
		View view = mAttachLinearLayout.findViewWithTag(path);
		if (view != null) {
			mAttachLinearLayout.removeView(view);
			mSelectedPics.remove(path);
		}
	}

	class ItemCursorAdapter extends CursorAdapter {

		Context mContext = null;

		public ItemCursorAdapter(Context context, Cursor c) {
			super(context, c);
			mContext = context;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ImageView imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Square cells a third of the screen width, for example 240 px on a 720 px wide
			// display.
			imageView.setLayoutParams(new GridView.LayoutParams(dm.widthPixels / 3,
					dm.widthPixels / 3));
			imageView.setBackgroundResource(R.drawable.pic_attach_frame);
			imageView.setImageResource(R.drawable.ic_pic_d);
			return imageView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			long imgId = cursor.getLong(0);
			// The image id is stored as a Long tag so load callbacks can find the view with
			// findViewWithTag.
			view.setTag(Long.valueOf(imgId));
			loadDrawable(view, imgId, cursor.getPosition());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				view = super.getView(position, convertView, parent);
			} else {
				// When a view can be recycled, a new one is still created and bound rather than
				// reusing convertView.
				if (!super.getCursor().moveToPosition(position)) {
					throw new IllegalStateException(
							"couldn't move cursor to position " + position);
				}
				view = newView(mContext, super.getCursor(), parent);
				bindView(view, mContext, super.getCursor());
			}
			return view;
		}

		private void loadDrawable(final View view, long dbId, int position) {
			asyncImageLoader.loadImage(ImageGridActivity.this, dbId, position, MediaStore.Images.Thumbnails.MICRO_KIND,
					new DynicImageLoader.OnImageLoadListener() {
						@Override
						public void onImageLoad(Long imgId, Bitmap bm) {
							// findViewWithTag matches the view itself when its tag equals imgId,
							// so a view re-tagged for another image is skipped.
							ImageView imageView = (ImageView) view.findViewWithTag(imgId);
							if (imageView != null) {
								imageView.setImageBitmap(bm);
							}
						}

						@Override
						public void onError(Long imgId) {
						}
					});
		}
	}

	public void loadImage() {
		int start = mImgGrid.getFirstVisiblePosition();
		int end = mImgGrid.getLastVisiblePosition();
		// Clamps the last position to count - 1 so the loop never asks the cursor for a row past
		// the end.
		if (end >= mImgGrid.getCount()) {
			end = mImgGrid.getCount() - 1;
		}
		// The load range is set before unlocking, then only the visible rows are queued at
		// MINI_KIND, larger than the MICRO_KIND used in bindView.
		asyncImageLoader.setLoadLimit(start, end);
		asyncImageLoader.unlock();
		for (int i = start; i <= end; i++) {
			// Moves the shared cursor, which is why onItemClick repositions it before reading.
			if (cursor.moveToPosition(i)) {
				long id = cursor.getLong(0);
				asyncImageLoader.loadImage(getApplicationContext(), id, i,
						MediaStore.Images.Thumbnails.MINI_KIND,
						new DynicImageLoader.OnImageLoadListener() {
							@Override
							public void onImageLoad(Long imgId, Bitmap bm) {
								ImageView imageView = (ImageView) mImgGrid
										.findViewWithTag(imgId);
								if (imageView != null) {
									imageView.setImageBitmap(bm);
								}
							}

							@Override
							public void onError(Long id) {
								Log.i("NeoBaby", "run on onError");
							}
						});
			}
		}
	}

}
