package cn.talsarel.neorecord.milestone;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.talsarel.yiqian.R;

/**
 * One milestone of the timeline: a left and a right RecordView, of which setVisibleView shows
 * the one for the column the milestone is placed in.
 */
public class CombinationView extends LinearLayout {

	private RecordView leftView;
	private RecordView rightView;

	public CombinationView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		leftView = new RecordView(context);
		leftView.setToLeft();
		rightView = new RecordView(context);
		rightView.setToRight();
		addView(leftView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(rightView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setTimes(String time) {
		leftView.setTimes(time);
		rightView.setTimes(time);
	}

	public void setTitles(String title) {
		leftView.setTitles(title);
		rightView.setTitles(title);
	}

	/**
	 * The RecordViews take the record's _id as their view id.
	 */
	public void setID(int id) {
		leftView.setId(id);
		rightView.setId(id);
	}

	public RecordView getLeftRecordView() {
		return leftView;
	}

	public RecordView getRightRecordView() {
		return rightView;
	}

	public void setBackground(int resid) {
		leftView.setBackgroud(resid);
		rightView.setBackgroud(resid);
	}

	public void setSound() {
		leftView.setLeftSound();
		rightView.setRightSound();
	}

	/**
	 * 1 shows the left view (left column), 0 the right one.
	 */
	public void setVisibleView(int which) {
		leftView.setVisibility(which == 1 ? VISIBLE : GONE);
		rightView.setVisibility(which == 1 ? GONE : VISIBLE);
	}

	// 多张图片时换成叠放的相框背景
	public void setLeftbgs() {
		leftView.findViewById(R.id.rl).setBackgroundResource(R.drawable.record_img_2);
	}

	public void setRightbgs() {
		rightView.findViewById(R.id.rl).setBackgroundResource(R.drawable.record_img_2);
	}
}
