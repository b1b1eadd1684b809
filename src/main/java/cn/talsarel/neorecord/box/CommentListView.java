/*
 * Adds a pull-to-refresh header to a ListView. The header starts hidden by negative top padding,
 * and dragging at the top of the list slides it down. Releasing past its full height switches to
 * refreshing and calls the listener. The owner ends the refresh with onRefreshComplete, which
 * hides the header again.
 */
package cn.talsarel.neorecord.box;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 评论列表：在顶部下拉超过头部高度后松开即刷新，刷新完成后调用 onRefreshComplete
 */
public class CommentListView extends ListView {
	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private LinearLayout mHeader;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderText;
	private int mHeaderHeight;
	private int mState = DONE;
	private float mStartY = -1;
	private OnRefreshListener mRefreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public CommentListView(Context context) {
		super(context);
		init(context);
	}

	public CommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeader = new LinearLayout(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderText = new TextView(context);
		mHeaderText.setPadding(10, 20, 10, 20);
		mHeaderText.setText("下拉刷新");
		mHeader.addView(mHeaderProgress);
		mHeader.addView(mHeaderText);
		// Measuring with an unspecified size gives the header's natural height before any layout.
		mHeader.measure(0, 0);
		mHeaderHeight = mHeader.getMeasuredHeight();
		mHeader.setPadding(0, -mHeaderHeight, 0, 0);
		addHeaderView(mHeader, null, false);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mState = DONE;
		updateHeader(-mHeaderHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Tracks only a gesture that starts with the first row in view; -1 means not tracking.
			mStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began lower down starts tracking once the list reaches its top.
			if (mStartY == -1 && getFirstVisiblePosition() == 0) {
				mStartY = ev.getY();
			}
			if (mStartY != -1 && mState != REFRESHING) {
				// Half the finger distance, so the header moves slower than the finger. With a 60
				// px header, 150 px of drag gives 75, which is past the height, so the state
				// becomes RELEASE with 15 px of padding.
				int pull = (int) (ev.getY() - mStartY) / 2;
				// Moving back up past the start point leaves the state and padding as they were.
				if (pull > 0) {
					mState = pull >= mHeaderHeight ? RELEASE : PULL;
					updateHeader(pull - mHeaderHeight);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Letting go early, in PULL, hides the header; REFRESHING stays until the owner calls
			// onRefreshComplete.
			if (mState == RELEASE) {
				mState = REFRESHING;
				updateHeader(0);
				if (mRefreshListener != null) {
					mRefreshListener.onRefresh();
				}
			} else if (mState == PULL) {
				onRefreshComplete();
			}
			mStartY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void updateHeader(int top) {
		mHeader.setPadding(0, top, 0, 0);
		mHeaderProgress.setVisibility(mState == REFRESHING ? View.VISIBLE : View.GONE);
		if (mState == RELEASE) {
			mHeaderText.setText("松开刷新");
		} else if (mState == REFRESHING) {
			mHeaderText.setText("正在刷新...");
		} else {
			mHeaderText.setText("下拉刷新");
		}
	}
}
