package cn.talsarel.neorecord.milestone;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Tile of a preset milestone not yet recorded: its add button and title, in a left and a right
 * variant of which setVisibleView shows one.
 */
public class InitView extends LinearLayout {

	private RecordView leftView;
	private RecordView rightView;

	public InitView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		leftView = new RecordView(context);
		leftView.setToLeft();
		leftView.setfirstView();
		rightView = new RecordView(context);
		rightView.setToRight();
		rightView.setfirstView();
		addView(leftView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(rightView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setID(int id) {
		leftView.setId(id);
		rightView.setId(id);
	}

	public void setFirstText(String text) {
		leftView.setFirtTime(text);
		rightView.setFirtTime(text);
	}

	public void setFirstAddBg(int resid) {
		leftView.setFirstAdd(resid);
		rightView.setFirstAdd(resid);
	}

	/**
	 * RecordView.LEFT (0) shows the left variant, RecordView.RIGHT (1) the right one.
	 */
	public void setVisibleView(int which) {
		leftView.setVisibility(which == RecordView.LEFT ? VISIBLE : GONE);
		rightView.setVisibility(which == RecordView.LEFT ? GONE : VISIBLE);
	}
}
