/*
 * Turns cursor rows with the columns in columnNames into task_list_item views. newView inflates a
 * row and caches its child views in a ViewHolder stored as the tag. bindView fills in the title,
 * period, tag chips and a status display that depends on the task type. getView changes recycling
 * so game and vaccination rows always get a newly built view, while other types reuse convertView.
 */
package cn.talsarel.neorecord.service;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talsarel.neorecord.beans.Task;
import cn.talsarel.yiqian.R;

/**
 * 列表适配器
 * 
 */
public class TaskListAdapter extends CursorAdapter {
	/**
	 * 列表数据内容所对应的数据表中列名
	 */
	public static String[] columnNames = {

	"_id", "taskName", "tags",
			"period", "statues",
			"type" };

	private LayoutInflater mInflater;
	private Context mContext;

	public TaskListAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.task_list_item, null);

		ViewHolder holder = new ViewHolder();
		holder.statues = (ImageView) v.findViewById(R.id.icon_task_statues);
		holder.titleTv = (TextView) v.findViewById(R.id.txt_title);
		// Keeps the layout's original title colours so bindView can restore them on every bind
		// before any per-type change.
		holder.titleColors = holder.titleTv.getTextColors();
		v.setTag(holder);

		holder.duringText = (TextView) v.findViewById(R.id.text_during);
		holder.tagsly = (LinearLayout) v.findViewById(R.id.ly_tags);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		holder.titleTv.setText(cursor.getString(cursor
				.getColumnIndex("taskName")));
		holder.titleTv.setTextColor(holder.titleColors);
		holder.duringText.setText(cursor.getString(cursor
				.getColumnIndex("period")));
		setLyTags(holder.tagsly, cursor.getString(cursor
				.getColumnIndex("tags")));
		// Records which cursor row this view currently shows.
		holder.positon = cursor.getPosition();
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		int status = cursor.getInt(cursor
				.getColumnIndex("statues"));
		// Game rows show a done or unfinished icon chosen from the status. Vaccination rows with
		// status 2 get the vac_rejected_color title. All other types clear the icon.
		if (type == Task.TopType.game.getTypeInServer()) {
			holder.statues.setBackgroundResource(getStatuesDrawable(status));
		} else if (type == Task.TopType.vaccination.getTypeInServer()) {
			// The colour is reset above for every row, so a recycled view cannot carry it over.
			if (status == 2) {
				holder.titleTv.setTextColor(mContext.getResources().getColor(
						R.color.vac_rejected_color));
			}
			holder.statues.setBackgroundDrawable(null);
		} else {
			holder.statues.setBackgroundDrawable(null);
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (convertView == null) {
			view = super.getView(position, convertView, parent);
		} else {
			// The cursor has to be on the row before its type can be read; an out-of-range
			// position throws the same way the base CursorAdapter does.
			if (!super.getCursor().moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position "
						+ position);
			}
			int type = super.getCursor().getInt(
					super.getCursor().getColumnIndex("type"));
			// Game and vaccination rows ignore the recycled view and build a new one; other types
			// reuse convertView through super.getView. When convertView is null, every type takes
			// the super path above.
			if (type == Task.TopType.game.getTypeInServer()
					|| type == Task.TopType.vaccination.getTypeInServer()) {
				view = newView(mContext, super.getCursor(), parent);
				bindView(view, mContext, super.getCursor());
			} else {
				view = super.getView(position, convertView, parent);
			}
		}
		return view;
	}

	/**
	 * Rebuilds the chips from scratch. Each entry of R.array.tags found as a substring of tagStr
	 * adds one white 12sp TextView, so with entries "A" and "AB", the string "AB" produces both
	 * chips. tagStr must not be null.
	 */
	private void setLyTags(LinearLayout tagsly, String tagStr) {
		String[] tagsArr = mContext.getResources()
				.getStringArray(R.array.tags);
		tagsly.removeAllViews();
		for (String string : tagsArr) {
			if (tagStr.contains(string)) {
				TextView mText = new TextView(mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// These margins and padding are raw pixels, while setTextSize(12) is in scaled
				// pixels.
				params.setMargins(0, 0, 5, 0);
				mText.setBackgroundResource(R.drawable.box_tag);
				mText.setLayoutParams(params);
				mText.setText(string);
				mText.setTextSize(12);
				mText.setPadding(10, 0, 10, 0);
				mText.setTextColor(mContext.getResources().getColor(
						android.R.color.white));

				tagsly.addView(mText);
			}
		}
	}

	public class ViewHolder {
		TextView titleTv;
		ColorStateList titleColors;
		TextView duringText;

		LinearLayout tagsly;

		ImageView statues;

		public int positon;
	}

	/**
	 * Status 2 maps to the done icon, and any other value maps to the unfinished icon.
	 */
	private int getStatuesDrawable(int statues) {
		int drawable = R.drawable.box_icon_unfinshed;
		if (statues == 2) {
			drawable = R.drawable.box_icon_done;
		}
		return drawable;
	}

}
