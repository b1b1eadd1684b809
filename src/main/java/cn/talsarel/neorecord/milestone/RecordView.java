/*
 * Renders one milestone record as a timeline cell whose contents are filled in by setters and
 * mirrored to the left or right side. Each view's id is used as the record's database row id when
 * it is opened or deleted. The owning activity supplies the top-bar button that a long press
 * switches into delete mode. A long press then walks up the view tree and reveals the delete
 * buttons of every record cell on both sides. Click handlers delete rows through the content
 * provider, re-seed a preset milestone when one is removed, or start the detail and new-note
 * screens.
 */
package cn.talsarel.neorecord.milestone;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.talsarel.neorecord.MileStoneActivity;
import cn.talsarel.neorecord.NewNoteActivity;
import cn.talsarel.neorecord.camera.ImageManager;
import cn.talsarel.neorecord.camera.Util;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 
 * @ClassName: RecordView
 * @Description: 创建自定义控件
 * 
 */
public class RecordView extends LinearLayout implements
		View.OnLongClickListener, View.OnClickListener {

	private RelativeLayout rl, rl1;
	private LinearLayout ll;
	private ImageView music_left, music_right;
	private TextView text_time, text_title, text_first;
	/**
	 * The l_ and r_ buttons delete ordinary records on the left and right columns; the ones
	 * suffixed 2 are for cells placed in an InitView.
	 */
	private ImageButton l_btn_delete, r_btn_delete, l_btn_delete2,
			r_btn_delete2, imgButton;
	private DisplayMetrics displayMetrics;
	/**
	 * Image file path from setBitmap, passed to the detail screen when the cell is clicked.
	 */
	private String path;
	/**
	 * Set only by the two sound setters and handed to the detail screen as the sound_mark extra.
	 */
	private boolean sound_mark = false;
	private ImageView imgView;
	private ImageView foot_left;
	private ImageView foot_right;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFTS = 2;
	public static final int RIGHTS = 3;
	private ImageButton btn_right;

	public ImageView getImgView() {
		return imgView;
	}

	public void setImgView(ImageView imgView) {
		this.imgView = imgView;
	}

	public RecordView(Context context) {
		super(context);
		init();
	}

	public RecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The context must be a MileStoneActivity, or the first cast throws; its btn_right is kept so
	 * onLongClick can change it.
	 */
	private void init() {
		btn_right = ((MileStoneActivity) getContext()).btn_right;
		displayMetrics = new DisplayMetrics();
		displayMetrics = getContext().getApplicationContext().getResources()
				.getDisplayMetrics();
		inflate(getContext(), R.layout.record_view_item2, this);
		rl = (RelativeLayout) findViewById(R.id.rl);
		rl1 = (RelativeLayout) findViewById(R.id.rl1);
		ll = (LinearLayout) findViewById(R.id.ll);
		music_left = (ImageView) findViewById(R.id.music_left);
		music_right = (ImageView) findViewById(R.id.music_right);
		l_btn_delete = (ImageButton) findViewById(R.id.l_btn_delete);
		r_btn_delete = (ImageButton) findViewById(R.id.r_btn_delete);
		l_btn_delete2 = (ImageButton) findViewById(R.id.l_btn_delete1);
		r_btn_delete2 = (ImageButton) findViewById(R.id.r_btn_delete1);
		imgButton = (ImageButton) findViewById(R.id.imgButton);
		imgButton.setOnClickListener(this);
		text_first = (TextView) findViewById(R.id.firstTime);
		text_time = (TextView) findViewById(R.id.text_time);
		text_title = (TextView) findViewById(R.id.text_title);
		imgView = (ImageView) findViewById(R.id.img);
		setImgView(imgView);
		foot_left = (ImageView) findViewById(R.id.foot_left);
		foot_right = (ImageView) findViewById(R.id.foot_right);
		// The whole cell and all four delete buttons share this view's onClick, which tells them
		// apart by the clicked view.
		setOnLongClickListener(this);
		setOnClickListener(this);
		l_btn_delete.setOnClickListener(this);
		r_btn_delete.setOnClickListener(this);
		l_btn_delete2.setOnClickListener(this);
		r_btn_delete2.setOnClickListener(this);
	}

	public void setFirstAdd(int resid) {
		imgButton.setBackgroundResource(resid);
	}

	public void setFirtTime(String text) {
		text_first.setText(text);
	}

	public String getFirsTime() {
		String text = text_first.getText().toString();
		return text;
	}

	public void setTitles(String title) {
		text_title.setText(title);
	}

	public String getTitles() {
		String text = text_title.getText().toString();
		return text;
	}

	public void setTimes(String text) {
		text_time.setText(text);
	}

	/**
	 * If the file cannot be decoded, i picks a built-in picture from Utils.getInitPicture()
	 * instead, so i must be a valid index into that list.
	 */
	public void setBitmap(String path, int i) {
		this.path = path;
		Bitmap bm = getBitmap(path);
		if (bm != null) {
			imgView.setImageBitmap(bm);
		} else {
			imgView.setBackgroundResource((Integer) Utils.getInitPicture().get(i));
		}
	}

	public void setBackgroud(int id) {
		imgView.setBackgroundResource(id);
	}

	/**
	 * Decodes the file twice: first only its bounds to pick a sample size, then at that size, and
	 * finally rotates it by its EXIF angle and crops or enlarges it to fill a 110 by 85 dp box.
	 */
	private Bitmap getBitmap(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int degrees = ImageManager.getExifOrientation(path);
		int W, H;
		// At 90 or 270 degrees width and height are swapped so the sample size matches the upright
		// image.
		if (degrees != 0 && degrees != 180) {
			W = opts.outHeight;
			H = opts.outWidth;
		} else {
			W = opts.outWidth;
			H = opts.outHeight;
		}
		int toW = (int) (110 * displayMetrics.density);
		int toH = (int) (85 * displayMetrics.density);
		int sampleSize = computeSampleSize(W, H, toW, toH);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		// After this call outWidth and outHeight hold the sampled size, which the crop and scale
		// steps below use.
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) return null;
		bitmap = Util.rotate(bitmap, degrees);
		int mW, mH;
		if (degrees != 0 && degrees != 180) {
			mW = opts.outHeight;
			mH = opts.outWidth;
		} else {
			mW = opts.outWidth;
			mH = opts.outHeight;
		}
		// Example at density 2 (box 220x170): a 1000x800 photo samples by 4 to 250x200, then is
		// center-cropped from x=15, y=15 to 220x170.
		if (mW > toW || mH > toH) {
			int x = 0, y = 0;
			int getW = Math.min(mW, toW);
			int getH = Math.min(mH, toH);
			if (mW > toW) {
				x = (mW - toW) / 2;
			}
			if (mH > toH) {
				y = (mH - toH) / 2;
			}
			bitmap = Bitmap.createBitmap(bitmap, x, y, getW, getH);
		}
		// Enlarging happens only when both sides are smaller; e.g. 100x60 in a 220x170 box scales
		// by min(2.2, 2.83) = 2.2 to 220x132, and a side that already fits is left unchanged.
		if (mW < toW && mH < toH) {
			float scale = Math.min((float) toW / mW, (float) toH / mH);
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			if (null != bitmap) {
				bitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix,
						true);
			}
		}
		return bitmap;
	}

	/**
	 * Uses the smaller of the two integer ratios so neither side drops below the target; e.g.
	 * 500x300 into 220x170 gives min(2, 1) = 1, and any result of 0 becomes 1.
	 */
	public int computeSampleSize(int W, int H, int toW, int toH) {
		int sampleSize = Math.min(W / toW, H / toH);
		if (sampleSize == 0) {
			sampleSize = 1;
		}
		return sampleSize;
	}

	/**
	 * Aligns the texts to the right with 10 px end padding and shows the right-hand foot icon;
	 * setToRight is the mirror image.
	 */
	public void setToLeft() {
		music_left.setVisibility(View.GONE);
		foot_left.setVisibility(View.GONE);
		foot_right.setVisibility(View.VISIBLE);
		text_time.setGravity(Gravity.RIGHT);
		text_time.setPadding(0, 0, 10, 0);
		text_title.setGravity(Gravity.RIGHT);
		text_title.setPadding(0, 0, 10, 0);
	}

	/**
	 * On the left column the music icon appears on the right edge, and setRightSound does the
	 * reverse.
	 */
	public void setLeftSound() {
		sound_mark = true;
		music_left.setVisibility(View.GONE);
		music_right.setVisibility(View.VISIBLE);
	}

	public void setRightSound() {
		sound_mark = true;
		music_left.setVisibility(View.VISIBLE);
		music_right.setVisibility(View.GONE);
	}

	/**
	 * Replaces the normal card layout with the alternate rl1 layout and hides both music icons.
	 */
	public void setfirstView() {
		rl.setVisibility(View.GONE);
		rl1.setVisibility(View.VISIBLE);
		music_left.setVisibility(View.GONE);
		music_right.setVisibility(View.GONE);
	}

	public void setToRight() {
		music_right.setVisibility(View.GONE);
		foot_right.setVisibility(View.GONE);
		foot_left.setVisibility(View.VISIBLE);
		text_time.setGravity(Gravity.LEFT);
		text_time.setPadding(10, 0, 0, 0);
		text_title.setGravity(Gravity.LEFT);
		text_title.setPadding(10, 0, 0, 0);
	}

	public void setViewbg(int position) {
	}

	/**
	 * Assumes at least five ancestors with fixed types: the fifth a FrameLayout, the fourth a
	 * LinearLayout, and the third a FrameLayout whose children are LinearLayout columns; any other
	 * shape throws a cast or null error.
	 */
	private void showDeleteButtons() {
		ViewParent vp = getParent();
		ViewParent mParent = vp.getParent();
		ViewParent mParent2 = mParent.getParent();
		ViewParent mParent3 = mParent2.getParent();
		ViewParent mParent4 = mParent3.getParent();
		for (int m = 0; m < ((FrameLayout) mParent4).getChildCount(); m++) {
			if (((FrameLayout) mParent4).getChildAt(m) instanceof LinearLayout) {
				for (int n = 0; n < ((LinearLayout) mParent3).getChildCount(); n++) {
					if (((LinearLayout) mParent3).getChildAt(n) instanceof FrameLayout) {
						FrameLayout mFrameLayout = (FrameLayout) ((LinearLayout) mParent3)
								.getChildAt(n);
						// The count comes from each FrameLayout child of the fourth ancestor, but
						// columns are read from the third ancestor; column 0 is treated as the
						// left side and column 1 as the right.
						for (int i = 0; i < mFrameLayout.getChildCount(); i++) {
							LinearLayout mLinearLayout = (LinearLayout) ((FrameLayout) mParent2)
									.getChildAt(i);
							if (i == 0) {
								for (int j = 0; j < mLinearLayout
										.getChildCount(); j++) {
									// Cells that are not CombinationView are cast to InitView, so
									// a column must hold only those two types.
									if (mLinearLayout.getChildAt(j) instanceof CombinationView) {
										CombinationView combinationView = (CombinationView) mLinearLayout
												.getChildAt(j);
										for (int k = 0; k < combinationView
												.getChildCount(); k++) {
											if (combinationView.getChildAt(k) instanceof RecordView) {
												RecordView record = (RecordView) combinationView
														.getChildAt(k);
												record.l_btn_delete
														.setVisibility(View.VISIBLE);
											}
										}
									} else {
										InitView initView = (InitView) mLinearLayout
												.getChildAt(j);
										for (int k = 0; k < initView
												.getChildCount(); k++) {
											if (initView.getChildAt(k) instanceof RecordView) {
												RecordView record = (RecordView) initView
														.getChildAt(k);
												record.l_btn_delete2
														.setVisibility(View.VISIBLE);
											}
										}
									}
								}
							} else if (i == 1) {
								for (int j = 0; j < mLinearLayout
										.getChildCount(); j++) {
									if (mLinearLayout.getChildAt(j) instanceof CombinationView) {
										CombinationView combinationView = (CombinationView) mLinearLayout
												.getChildAt(j);
										for (int k = 0; k < combinationView
												.getChildCount(); k++) {
											if (combinationView.getChildAt(k) instanceof RecordView) {
												RecordView record = (RecordView) combinationView
														.getChildAt(k);
												record.r_btn_delete
														.setVisibility(View.VISIBLE);
											}
										}
									} else {
										InitView initView = (InitView) mLinearLayout
												.getChildAt(j);
										for (int k = 0; k < initView
												.getChildCount(); k++) {
											if (initView.getChildAt(k) instanceof RecordView) {
												RecordView record = (RecordView) initView
														.getChildAt(k);
												record.r_btn_delete2
														.setVisibility(View.VISIBLE);
											}
										}
									}
								}
							}
						}
					}

				}
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Shows the OK icon and tags the top-bar button with "1" before revealing the delete
		// buttons.
		btn_right.setImageResource(R.drawable.topbar_btn_icon_ok);
		btn_right.setTag(String.valueOf(1));
		showDeleteButtons();
		// Returning true consumes the long press, so no click is sent when the finger lifts.
		return true;
	}

	/**
	 * Re-inserts a preset milestone row when its title is in the milestone_list array, marked with
	 * init_marker so it reappears as an initial entry.
	 */
	private void increaseInitMistoneRecord(String title) {
		String[] list = getResources().getStringArray(R.array.milestone_list);
		ArrayList<String> lists = new ArrayList<String>(Arrays.asList(list));
		for (String string : lists) {
			if (string.equals(title)) {
				// If the array holds the title more than once, one row is inserted per match, each
				// using the first index.
				int i = lists.indexOf(title);
				ContentValues values = new ContentValues();
				values.put("user_id", 1);
				values.put("mark_title", list[i]);
				// Places preset entries just below Long.MAX_VALUE by array position: index 0 gets
				// MAX_VALUE - 8 and index 3 gets MAX_VALUE - 5.
				values.put("record_time", Long.MAX_VALUE - (8 - i));
				values.put("type", "marker");
				values.put("init_marker", "init");
				getContext().getContentResolver().insert(
						DBContentprovider.URI_RECORD, values);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A tap on the cell itself opens the detail screen with request code 2, passing the view
		// id as preId.
		if (v == this) {
			Intent intent = new Intent(getContext(), DetailSTActivity.class);
			intent.putExtra("preId", getId());
			intent.putExtra("sound_mark", sound_mark);
			intent.putExtra("title", getTitles());
			intent.putExtra("path", path);
			((MileStoneActivity) getContext()).startActivityForResult(intent, 2);
		} else {
			String where = "_id=?";
			// The view id is the row key, so whoever builds the cell must set its id to the
			// record's _id.
			String[] selectionArgs = { String.valueOf(getId()) };
			switch (v.getId()) {
			case R.id.l_btn_delete:
			case R.id.r_btn_delete:
				getContext().getContentResolver().delete(
						DBContentprovider.URI_RECORD, where, selectionArgs);
				// Only the parent CombinationView is hidden, and only when there is one; the list
				// is not rebuilt here.
				if ((LinearLayout) getParent() instanceof CombinationView) {
					((CombinationView) getParent()).setVisibility(GONE);
				}
				// Deleting an ordinary record that carries a preset title puts that preset back as
				// an initial entry, while deleting an initial entry (the cases below) does not.
				increaseInitMistoneRecord(getTitles());
				break;
			case R.id.l_btn_delete1:
			case R.id.r_btn_delete1:
				getContext().getContentResolver().delete(
						DBContentprovider.URI_RECORD, where, selectionArgs);
				if ((LinearLayout) getParent() instanceof InitView) {
					((InitView) getParent()).setVisibility(GONE);
				}

				break;
			case R.id.imgButton:
				Intent intent = new Intent(getContext(), NewNoteActivity.class);
				intent.putExtra("type", NewNoteActivity.NEW_MARKER);
				// A marker title is passed only when the label differs from the fixed text
				// compared here, so the new-note screen otherwise starts without one.
				if (!text_first.getText().equals("自定义"))
					intent.putExtra("marker_title", text_first.getText());
				((MileStoneActivity) getContext()).startActivityForResult(
						intent, MileStoneActivity.NEWNOTE);
				break;
			}
		}
	}
}
