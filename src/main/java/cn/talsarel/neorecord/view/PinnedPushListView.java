/*
 * Wraps a PinnedHeaderListView in the pull-to-refresh base and puts a second pair of loading
 * layouts inside the list itself. The list header holds one loading layout above an inflated
 * slide-show view, and a footer frame holding the other is attached on the first setAdapter call.
 * The three label setters copy each label change to these inner layouts as well as to the
 * wrapper's own. While a refresh runs over a non-empty adapter with show-view-while-refreshing on,
 * setRefreshingInternal hides the wrapper's layout and shows the in-list one, and resetHeader
 * swaps them back. With no adapter or an empty one, both methods defer entirely to the base class.
 */
package cn.talsarel.neorecord.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import cn.talsarel.neorecord.widget.pinnedlist.PinnedHeaderListView;
import cn.talsarel.yiqian.R;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

public class PinnedPushListView extends PullToRefreshAdapterViewBase<PinnedHeaderListView> {
	
	private LoadingLayout mHeaderLoadingView;
	private LoadingLayout mFooterLoadingView;
	private FrameLayout mLvFooterLoadingFrame;
       
    /**
     * Slide-show view that createRefreshableView inflates and places in the list header below the
     * header loading layout; it is null until that method has run.
     */
    private View mListHeaderImgView;
    
    public View getmListHeaderImgView() {
		return mListHeaderImgView;
	}
	
	/**
	 * Each constructor passes false to setDisableScrollingWhileRefreshing, so the list can still
	 * be scrolled during a refresh.
	 */
	public PinnedPushListView(Context context) {
	    super(context);
	    setDisableScrollingWhileRefreshing(false);
	}

	public PinnedPushListView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    setDisableScrollingWhileRefreshing(false);
	}
	
	public PinnedPushListView(Context context, Mode mode) {
	    super(context, mode);
	    setDisableScrollingWhileRefreshing(false);
	}

	 /**
	  * The cast holds because createRefreshableView always builds an InternalListView, which makes
	  * the list's protected menu info public so it can be returned here.
	  */
	 @Override
	    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
	        return ((InternalListView) getRefreshableView()).getContextMenuInfo();
	    }
    
	 /**
	  * Mode.BOTH updates both inner layouts, and the null checks cover calls made before
	  * createRefreshableView has created them; the refreshing and release label setters below
	  * follow the same rule.
	  */
	 @Override
		public void setPullLabel(String pullLabel, Mode mode) {
			super.setPullLabel(pullLabel, mode);

			if (null != mHeaderLoadingView && (mode == Mode.PULL_DOWN_TO_REFRESH || mode == Mode.BOTH)) {
				mHeaderLoadingView.setPullLabel(pullLabel);
			}
			if (null != mFooterLoadingView && (mode == Mode.PULL_UP_TO_REFRESH || mode == Mode.BOTH)) {
				mFooterLoadingView.setPullLabel(pullLabel);
			}
		}

		@Override
		public void setRefreshingLabel(String refreshingLabel, Mode mode) {
			super.setRefreshingLabel(refreshingLabel, mode);

			if (null != mHeaderLoadingView && (mode == Mode.PULL_DOWN_TO_REFRESH || mode == Mode.BOTH)) {
				mHeaderLoadingView.setRefreshingLabel(refreshingLabel);
			}
			if (null != mFooterLoadingView && (mode == Mode.PULL_UP_TO_REFRESH || mode == Mode.BOTH)) {
				mFooterLoadingView.setRefreshingLabel(refreshingLabel);
			}
		}

		@Override
		public void setReleaseLabel(String releaseLabel, Mode mode) {
			super.setReleaseLabel(releaseLabel, mode);

			if (null != mHeaderLoadingView && (mode == Mode.PULL_DOWN_TO_REFRESH || mode == Mode.BOTH)) {
				mHeaderLoadingView.setReleaseLabel(releaseLabel);
			}
			if (null != mFooterLoadingView && (mode == Mode.PULL_UP_TO_REFRESH || mode == Mode.BOTH)) {
				mFooterLoadingView.setReleaseLabel(releaseLabel);
			}
		}

		/**
		 * Builds the list with a non-selectable header (a frame holding a vertical LinearLayout
		 * with the loading layout over the slide-show) and prepares the footer frame without
		 * attaching it.
		 */
		@Override
	    protected final PinnedHeaderListView createRefreshableView(Context context, AttributeSet attrs) {
	    	PinnedHeaderListView lv = new InternalListView(context, attrs);

	        // Both loading layouts read their styling from this one TypedArray, so it may only be
	        // recycled after the second one has been constructed.
	        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
	        
	        LinearLayout linear = new LinearLayout(context);
	        linear.setOrientation(LinearLayout.VERTICAL);
	        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	        	LinearLayout.LayoutParams.MATCH_PARENT,
	        	LinearLayout.LayoutParams.WRAP_CONTENT);
	        linear.setLayoutParams(params);
	        FrameLayout frame = new FrameLayout(context);
	        
	        mHeaderLoadingView = new LoadingLayout(context, PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH, typedArray); 
	        // Here -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
	        linear.addView(mHeaderLoadingView, -1, -2);
	        
	        mListHeaderImgView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.slide_show, null);
	        
	        linear.addView(mListHeaderImgView);
	        
	        frame.addView(linear);
	        // Stays gone until setRefreshingInternal swaps it in, so at rest only the slide-show
	        // takes up space in the header.
	        mHeaderLoadingView.setVisibility(View.GONE);
	        // Passing false makes the header frame an unselectable list item.
	        lv.addHeaderView(frame, null, false);


	        // Only kept in a field here; InternalListView.setAdapter is what adds it as the list
	        // footer.
	        mLvFooterLoadingFrame = new FrameLayout(context);
	        mFooterLoadingView = new LoadingLayout(context, PullToRefreshBase.Mode.PULL_UP_TO_REFRESH, typedArray);
	        mLvFooterLoadingFrame.addView(mFooterLoadingView, -1, -2);
	        mFooterLoadingView.setVisibility(View.GONE);

	        typedArray.recycle();

	        
	        // Giving the list the platform list id lets lookups of android.R.id.list find this
	        // view.
	        lv.setId(android.R.id.list);
	        return lv;
	    }

	    /**
	     * Undoes the swap made by setRefreshingInternal; the early return mirrors that method's
	     * fallback, because in that case the in-list layouts were never shown.
	     */
	    @Override
		protected void resetHeader() {
	    	ListAdapter adapter = getRefreshableView().getAdapter();

			if (!getShowViewWhileRefreshing() || null == adapter || adapter.isEmpty()) {
				super.resetHeader();

				return;
			}

			final LoadingLayout originalLoadingLayout;
			final LoadingLayout listViewLoadingLayout;
			final int scrollToHeight;
			final int selection;
			final boolean scrollLvToEdge;

			switch (getCurrentMode()) {
				case PULL_UP_TO_REFRESH:
					originalLoadingLayout = getFooterLayout();
					listViewLoadingLayout = mFooterLoadingView;
					scrollToHeight = getHeaderHeight();
					// ListView.getCount includes header and footer rows, so this is the index of
					// the footer row that holds the in-list loading layout.
					selection = getRefreshableView().getCount() - 1;
					scrollLvToEdge = getRefreshableView().getLastVisiblePosition() == selection;
					break;
				case PULL_DOWN_TO_REFRESH:
				default:
					originalLoadingLayout = getHeaderLayout();
					listViewLoadingLayout = mHeaderLoadingView;
					// A negative offset scrolls the wrapper so that its own header sits where the
					// in-list header was, keeping the content from jumping when the in-list one is
					// hidden.
					scrollToHeight = -getHeaderHeight();
					selection = 0;
					scrollLvToEdge = getRefreshableView().getFirstVisiblePosition() == selection;
					break;
			}

			// Set our LoadingLayout views to their default
			originalLoadingLayout.setVisibility(View.VISIBLE);

			// If the ListView header loading layout is showing, then we need to
			// flip so that the original one is showing instead
			if (scrollLvToEdge && getState() != 3) {
				// This is skipped when the edge row is not visible, because hiding an off-screen
				// row moves nothing, and it is also skipped when getState() returns 3.
				getRefreshableView().setSelection(selection);
				setHeaderScroll(scrollToHeight);
			}

			listViewLoadingLayout.setVisibility(View.GONE);
			super.resetHeader();
		}

	    /**
	     * Falls back like resetHeader. Otherwise it calls the base with false so the base does not
	     * scroll to its own layout, then moves the loading indicator into the list.
	     */
	    @Override
		protected void setRefreshingInternal(boolean doScroll) {
			final ListAdapter adapter = getRefreshableView().getAdapter();

			if (!getShowViewWhileRefreshing() || null == adapter || adapter.isEmpty()) {
				super.setRefreshingInternal(doScroll);
				return;
			}

			super.setRefreshingInternal(false);

			final LoadingLayout originalLoadingLayout, listViewLoadingLayout;
			int scrollToY, selection;

			switch (getCurrentMode()) {
				case PULL_UP_TO_REFRESH:
					originalLoadingLayout = getFooterLayout();
					listViewLoadingLayout = mFooterLoadingView;
					selection = getRefreshableView().getCount() - 1;
					// Mirror of the pull-down case: the wrapper's offset is reduced by one header
					// height because the in-list footer now takes that space.
					scrollToY = getScrollY() - getHeaderHeight();
					break;
				case PULL_DOWN_TO_REFRESH:
				default:
					originalLoadingLayout = getHeaderLayout();
					listViewLoadingLayout = mHeaderLoadingView;
					// Example: pulled down to scrollY -120 with a header height of 120 gives
					// scrollToY 0, so the wrapper returns to rest while the in-list header, also
					// 120 tall, fills the same space.
					scrollToY = getScrollY() + getHeaderHeight();
					selection = 0;
					break;
			}

			if (doScroll) {
				// Keep the content in place while the loading views are swapped
				setHeaderScroll(scrollToY);
			}

			// Hide our original Loading View
			originalLoadingLayout.setVisibility(View.INVISIBLE);

			// Show the ListView Loading View and set it to refresh.
			listViewLoadingLayout.setVisibility(View.VISIBLE);
			listViewLoadingLayout.refreshing();

			if (doScroll) {
				// Make sure the ListView is scrolled to show the loading
				// header/footer
				getRefreshableView().setSelection(selection);

				// Smooth scroll as normal
				smoothScrollTo(0);
			}
		}

	/**
	 * A non-static inner class, so it can reach the wrapper's footer frame and its setEmptyView;
	 * createRefreshableView builds each list as one of these.
	 */
	class InternalListView extends PinnedHeaderListView implements EmptyViewMethodAccessor {

		/**
		 * Keeps the footer frame from being added again when setAdapter is called more than once.
		 */
		private boolean mAddedLvFooter = false;

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);

		}

		@Override
		public void draw(Canvas canvas) {
			// Any exception thrown while drawing is printed and swallowed, so that frame may be
			// left partly drawn instead of the app crashing.
			try {
				//此处依然可能报错，解决思路如下
				super.draw(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		@Override
	    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
	        return super.getContextMenuInfo();
	    }

		@Override
		public void setAdapter(ListAdapter adapter) {
			// Add the Footer before we set the adapter
			if (!mAddedLvFooter) {
				// Older platform ListViews reject footers added after an adapter has been set;
				// false makes the footer row unselectable.
				addFooterView(mLvFooterLoadingFrame, null, false);
				mAddedLvFooter = true;
			}
			super.setAdapter(adapter);
		}

		/**
		 * Routes empty views through the wrapper. setEmptyViewInternal is the path that reaches
		 * the ListView's own setEmptyView without looping back into this override.
		 */
		@Override
		public void setEmptyView(View emptyView) {
			PinnedPushListView.this.setEmptyView(emptyView);

		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
    }
}
