/*
 * Adapter that shows each Seal in the given array as an image in a grid, inflating one smiley_item
 * view per row and using the array index as the item id.
 */
package cn.talsarel.neorecord.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.talsarel.neorecord.beans.Seal;
import cn.talsarel.yiqian.R;

/**
 * 表情网格适配器
 */
public class SmileyGridAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	Seal[] seals;

	public SmileyGridAdapter(Context context, Seal[] seals) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.seals = seals;
	}

	@Override
	public final int getCount() {
		return seals.length;
	}

	@Override
	public final Object getItem(int position) {
		return seals[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// New rows are inflated once with their ImageView cached in a ViewHolder tag, and recycled
		// rows reuse that holder instead of searching the view again.
		if (v == null) {
			v = inflater.inflate(R.layout.smiley_item, null);

			holder = new ViewHolder();
			holder.sealImg = (ImageView) v.findViewById(R.id.img_seal);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// Looks up the drawable from the seal's name().
		int resID = Seal.getSealSourceID(seals[position].name());
		holder.sealImg.setImageResource(resID);
		// Storing the Seal on the image view lets a click handler read which seal was tapped.
		holder.sealImg.setTag(seals[position]);
		return v;
	}

	class ViewHolder {
		public ImageView sealImg;
	}
}
