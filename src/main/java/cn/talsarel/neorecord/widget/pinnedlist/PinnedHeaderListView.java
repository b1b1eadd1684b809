package cn.talsarel.neorecord.widget.pinnedlist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talsarel.yiqian.R;

/**
 * ListView that keeps the date of the top row's section pinned above the rows, pushed up by the
 * next section, and tells a listener when the finger pulls the list down or up.
 */
public class PinnedHeaderListView extends ListView {

	public interface onPullDownListener {
		public void onPullUp();

		public void onPullDown();
	}

	private View mHeaderView;
	private SectionListAdapter mSectionAdapter;
	private onPullDownListener mPullDownListener;
	private float mDownY;
	private boolean mPullReported;
	private int mTouchSlop;

	public PinnedHeaderListView(Context context) {
		super(context);
		init(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Half the slop, so a pull at the top is seen before the pull-to-refresh parent takes the
		// gesture over.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 2;
	}

	/**
	 * The view is drawn by this list and never added as a child. Its R.id.text_section shows the
	 * section title.
	 */
	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		requestLayout();
	}

	public void setPullDownListener(onPullDownListener listener) {
		mPullDownListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mSectionAdapter = adapter instanceof SectionListAdapter ? (SectionListAdapter) adapter
				: null;
		super.setAdapter(adapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(),
					mHeaderView.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderView == null || mSectionAdapter == null || getChildCount() == 0) {
			return;
		}
		// Positions before the adapter's rows are the list's own headers: nothing is pinned
		// over them.
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		if (position < 0 || position >= mSectionAdapter.getCount()) {
			return;
		}
		TextView title = (TextView) mHeaderView.findViewById(R.id.text_section);
		String text = mSectionAdapter.getSectionTitle(position);
		if (!text.equals(title.getText().toString())) {
			title.setText(text);
		}
		if (mHeaderView.isLayoutRequested()) {
			measureChild(mHeaderView, MeasureSpec.makeMeasureSpec(getWidth(),
					MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(),
					MeasureSpec.AT_MOST));
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(),
					mHeaderView.getMeasuredHeight());
		}
		// The last row of a section pushes the header up as it leaves the top.
		int y = 0;
		int bottom = getChildAt(0).getBottom();
		if (mSectionAdapter.isLastInSection(position)
				&& bottom < mHeaderView.getHeight()) {
			y = bottom - mHeaderView.getHeight();
		}
		canvas.save();
		canvas.translate(0, y);
		mHeaderView.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPullReported = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// One report per gesture.
			float dy = ev.getY() - mDownY;
			if (!mPullReported && mPullDownListener != null
					&& Math.abs(dy) > mTouchSlop) {
				mPullReported = true;
				if (dy > 0) {
					mPullDownListener.onPullDown();
				} else {
					mPullDownListener.onPullUp();
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
