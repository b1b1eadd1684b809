/*
 * Binds a list of Cgarment items to rows inflated from cgarment_layout. Each row shows the item's
 * text fields and loads its first picture URL through an ImageLoader scaled to three quarters of
 * the screen width. Row views are recycled, with their child views cached in a ViewHolder stored
 * as the view's tag. Tapping a row's picture opens TongzhuangDetailActivity and passes that item's
 * pictures, name, description, age and category as extras.
 */
package cn.talsarel.neorecord.story;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talsarel.neorecord.cgarment.cache.ImageLoader;
import cn.talsarel.neorecord.story.lyric.Cgarment;
import cn.talsarel.utils.Config;
import cn.talsarel.yiqian.R;

import java.util.ArrayList;
import java.util.List;

public class LoaderAdapter extends BaseAdapter {
	private static final String TAG = "LoaderAdapter";
	private List<Cgarment> cgarments;
	private Context mContext;
	/**
	 * Holds a row's child views so findViewById runs only when the row is first inflated, not on
	 * every bind.
	 */
	static class ViewHolder {
		TextView mTvName;
		TextView mTvnum;
		TextView mTvDescription;
		TextView mTvages;
		TextView mTvCategory;
		ImageView mImageView;
	}

	public void setFlagBusy(boolean busy) {
		mBusy = busy;
	}

	private boolean mBusy = false;
	private ImageLoader mImageLoader;

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public LoaderAdapter(Context context, List<Cgarment> cgarments) {
		mContext = context;
		this.cgarments = cgarments;

		// 创建ImageLoader对象
		mImageLoader = new ImageLoader(context);
		// 设置加载图片的固定大小
		DisplayMetrics metrics = Config.getDisplayMetrics(mContext);
		int width = metrics.widthPixels;
		// The loader's target width is three quarters of the screen: a 1080-pixel-wide display
		// gives 810.
		mImageLoader.setScaleWidth(width * 3 / 4);
	}

	@Override
	public int getCount() {
		return cgarments.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position number itself rather than the Cgarment at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder mRepairPhotoViewHolder = null;
		if (null == convertView) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.cgarment_layout, null);
			mRepairPhotoViewHolder = new ViewHolder();

			mRepairPhotoViewHolder.mTvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			mRepairPhotoViewHolder.mTvnum = (TextView) convertView
					.findViewById(R.id.tv_num);
			mRepairPhotoViewHolder.mTvDescription = (TextView) convertView
					.findViewById(R.id.tv_description);
			mRepairPhotoViewHolder.mTvages = (TextView) convertView
					.findViewById(R.id.tv_ages);
			mRepairPhotoViewHolder.mTvCategory = (TextView) convertView
					.findViewById(R.id.tv_category);
			mRepairPhotoViewHolder.mImageView = (ImageView) convertView
					.findViewById(R.id.img);
			convertView.setTag(mRepairPhotoViewHolder);
		} else {
			// A recycled row reuses the holder created when it was first inflated.
			mRepairPhotoViewHolder = (ViewHolder) convertView.getTag();
		}

		mRepairPhotoViewHolder.mTvName.setText(cgarments.get(position).getName());
		// Shows how many picture URLs the item has.
		mRepairPhotoViewHolder.mTvnum.setText(String.valueOf(cgarments.get(position).getPic_urls().size()));
		mRepairPhotoViewHolder.mTvDescription.setText(cgarments.get(position).getDescription());
		mRepairPhotoViewHolder.mTvages.setText("年龄:" + cgarments.get(position).getFit_age());
		mRepairPhotoViewHolder.mTvCategory.setText("品类:" + cgarments.get(position).getCategory());
		// Each item must have at least one picture URL, since index 0 is read unconditionally.
		String filePath = cgarments.get(position).getPic_urls().get(0);
		mImageLoader.DisplayImage(filePath, mRepairPhotoViewHolder.mImageView, false);
		
		// The tag is rewritten on every bind, so a recycled view always reports the row it
		// currently shows.
		mRepairPhotoViewHolder.mImageView.setTag(position);
		mRepairPhotoViewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				int position = (Integer)arg0.getTag();
				Intent intent = new Intent(mContext,TongzhuangDetailActivity.class);
				// The extra requires the item's picture list to actually be an ArrayList,
				// otherwise the cast throws.
				intent.putStringArrayListExtra("pic_urls", (ArrayList<String>) cgarments.get(position).getPic_urls());
				intent.putExtra("name", cgarments.get(position).getName());
				intent.putExtra("description", cgarments.get(position).getDescription());
				intent.putExtra("ages", cgarments.get(position).getFit_age());
				intent.putExtra("category", cgarments.get(position).getCategory());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

}
