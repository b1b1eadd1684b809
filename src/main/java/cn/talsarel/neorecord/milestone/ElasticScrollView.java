/*
 * Two touch handlers share startY. onInterceptTouchEvent takes over a downward drag that begins
 * while the view is scrolled to the top. onTouchEvent then turns that drag into header height
 * through setHeaderHeight. On release, the header's height decides between holding it open at
 * refreshHeight with refreshing set, or collapsing it. Callers put milestone views into either
 * column by index.
 */
package cn.talsarel.neorecord.milestone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Milestone timeline: a left and a right column of milestone views. Pulling down at the top
 * stretches a header; released far enough, it stays open and asks the listener for more until
 * onRefreshComplete.
 * The nesting FrameLayout > LinearLayout > FrameLayout > the two columns is relied on by
 * RecordView.showDeleteButtons.
 */
public class ElasticScrollView extends ScrollView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private LinearLayout leftColumn;
	private LinearLayout rightColumn;
	private TextView header;
	private OnRefreshListener refreshListener;
	private float startY;
	private int refreshHeight;
	private int touchSlop;
	private boolean refreshing;

	public ElasticScrollView(Context context) {
		super(context);
		init(context);
	}

	public ElasticScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = getResources().getDisplayMetrics().density;
		// A pull must pass this height to start a load, and an open header rests at it; for
		// example, density 2 gives 120 px.
		refreshHeight = (int) (60 * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Each column takes half the screen width. Both sit in one FrameLayout, one with left
		// gravity and one with right gravity, so they stand side by side.
		int half = getResources().getDisplayMetrics().widthPixels / 2;

		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText("下拉加载更多");

		leftColumn = newColumn(context, half, Gravity.LEFT);
		rightColumn = newColumn(context, half, Gravity.RIGHT);
		FrameLayout columns = new FrameLayout(context);
		columns.addView(leftColumn);
		columns.addView(rightColumn);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		// The header starts at height 0, so it is hidden until pulled.
		content.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, 0);
		content.addView(columns, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		FrameLayout root = new FrameLayout(context);
		root.addView(content, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(root, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private LinearLayout newColumn(Context context, int width, int gravity) {
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setLayoutParams(new FrameLayout.LayoutParams(width,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		return column;
	}

	public void addLeftChild(View child, int index) {
		// Index follows ViewGroup.addView, where -1 appends at the end.
		leftColumn.addView(child, index);
	}

	public void addRightChild(View child, int index) {
		rightColumn.addView(child, index);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		// Clearing the flag lets onTouchEvent handle pulls again.
		refreshing = false;
		setHeaderHeight(0);
	}

	private void setHeaderHeight(int height) {
		header.getLayoutParams().height = height;
		// A height exactly equal to refreshHeight still shows the pull prompt, matching the strict
		// test made on release.
		header.setText(height > refreshHeight ? "松开加载更多" : "下拉加载更多");
		header.requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && getScrollY() == 0
				&& ev.getY() - startY > touchSlop) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While a load runs, the open header is left alone and no second load starts.
		if (refreshing) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// While the content is scrolled, startY follows the finger, so the pull is measured
			// from where the top is reached.
			if (getScrollY() > 0) {
				startY = ev.getY();
				break;
			}
			// The header grows by half the finger's way, which gives the elastic feel.
			int pull = (int) (ev.getY() - startY) / 2;
			// For example, a finger 300 px below startY gives pull 150, which passes a
			// refreshHeight of 120. Once the header is open, moving back up shrinks it to no less
			// than 0. Consuming the event keeps the list from scrolling meanwhile.
			if (pull > 0 || header.getLayoutParams().height > 0) {
				setHeaderHeight(Math.max(pull, 0));
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Without a listener, even a long pull only collapses the header.
			boolean refresh = header.getLayoutParams().height > refreshHeight;
			if (refresh && refreshListener != null) {
				// The header stays open until the listener's load calls onRefreshComplete.
				setHeaderHeight(refreshHeight);
				// The text is set after setHeaderHeight, which would otherwise overwrite it.
				header.setText("正在加载...");
				// The flag is set before onRefresh, so a listener that calls onRefreshComplete at
				// once leaves it cleared.
				refreshing = true;
				refreshListener.onRefresh();
			} else {
				setHeaderHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
