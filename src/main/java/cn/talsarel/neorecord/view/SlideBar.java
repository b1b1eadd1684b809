/*
 * Two-position toggle in which a block image slides between a left stop at LEFT pixels and a right
 * stop at mBoundry, 75 dp. The two labels are colored by whichever stop the block is nearer. In
 * onTouchEvent, a touch that starts on the block drags it, and a touch elsewhere jumps it to the
 * other stop; on release after a drag the block snaps to the nearer stop. The Scroller animates
 * both moves, computeScroll lays the block out at each step, and dispatchDraw reports arrival at
 * either stop to the listener.
 */
package cn.talsarel.neorecord.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import cn.talsarel.utils.Config;
import cn.talsarel.yiqian.R;

public class SlideBar extends FrameLayout {

	private ImageView mImgBlock;
	private TextView mTxtLeft;
	private TextView mTxtRight;

	/**
	 * Right stop for the block's left edge, in pixels; at density 2 this is 150.
	 */
	private int mBoundry;

	private int mColorSelected;
	private int mColorNotSelected;

	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_JUMP = 1;
	private static final int STATE_SCROLL = 2;

	private static final int LEFT = 4;

	/**
	 * UNKNOWN between gestures, SCROLL while dragging, and JUMP after a tap off the block, so that
	 * the following ACTION_UP does not start a snap that would replace the jump animation.
	 */
	private int mState = STATE_UNKNOWN;

	private Scroller mScroller;

	private SlideBarListener mListener;

	public SlideBar(Context context) {
		super(context);
		init(context);
	}

	public SlideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		Resources res = context.getResources();
		mColorSelected = res.getColor(R.color.radio_block);
		mColorNotSelected = res.getColor(R.color.radio_bg);
		float density = Config.getDisplayMetrics(context).density;
		mBoundry = (int) (75 * density);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mImgBlock = (ImageView) findViewById(R.id.slide_bar_block);
		mTxtLeft = (TextView) findViewById(R.id.txt_slide_bar_left);
		mTxtRight = (TextView) findViewById(R.id.txt_slide_bar_right);
		mScroller = new Scroller(getContext());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int sel = mColorSelected;
		int notSel = mColorNotSelected;
		int bod = mBoundry;

		// Colors follow the nearer stop: with mBoundry 150 and the block at 100, distLeft 96
		// exceeds distRight 50, so the right label gets the selected color.
		int distLeft = mImgBlock.getLeft() - LEFT;
		int distRight = bod - mImgBlock.getLeft();

		if (distLeft > distRight) {
			mTxtLeft.setTextColor(notSel);
			mTxtRight.setTextColor(sel);
		} else {
			mTxtLeft.setTextColor(sel);
			mTxtRight.setTextColor(notSel);
		}

		// Once no animation or drag is active and the block is within 10 px of a stop, the
		// listener fires on every draw pass that meets this test, not just once per arrival.
		if (mScroller.isFinished() && mState != STATE_SCROLL) {
			if (mImgBlock.getLeft() < LEFT + 10) {
				mTxtLeft.setTextColor(sel);
				mTxtRight.setTextColor(notSel);

				if (mListener != null) {
					mListener.onScrollToLeft();
				}
			} else if (mImgBlock.getLeft() > bod - 10) {
				mTxtLeft.setTextColor(notSel);
				mTxtRight.setTextColor(sel);

				if (mListener != null) {
					mListener.onScrollToRight();
				}
			}
		}
	}

	private int mLastX;

	/**
	 * Always returns true, so the bar consumes the whole gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		int deltaX = 0;
		int bod = mBoundry;

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {

			mScroller.abortAnimation();

			mState = STATE_UNKNOWN;

			if (mState == STATE_UNKNOWN) {

				Rect block = new Rect(mImgBlock.getLeft(), mImgBlock.getTop(),
						mImgBlock.getRight(), mImgBlock.getBottom());
				if (block.contains((int) x, (int) y)) {
					mState = STATE_SCROLL;
					mLastX = (int) x;
				} else {
					mState = STATE_JUMP;

					// A tap off the block toggles it. With mBoundry 150 the midpoint is (150 - 4)
					// / 2 + 4 = 77, so a block at 4 jumps by 146 over 730 ms (5 ms per pixel).
					if (mImgBlock.getLeft() < (bod - LEFT) / 2 + LEFT) {
						deltaX = bod - mImgBlock.getLeft();
					} else {
						deltaX = LEFT - mImgBlock.getLeft();
					}

					mScroller.startScroll(mImgBlock.getLeft(), 0, deltaX, 0,
							Math.abs(deltaX) * 5);
					invalidate();
				}

			}

		} else if (ev.getAction() == MotionEvent.ACTION_MOVE
				&& mState == STATE_SCROLL) {

			deltaX = (int) (ev.getX() - mLastX);
			mLastX = (int) ev.getX();

			// A move that would cross either stop is dropped whole rather than clamped, so the
			// block can stop a few pixels short while dragging.
			if (mImgBlock.getLeft() + deltaX >= LEFT
					&& mImgBlock.getLeft() + deltaX <= bod) {
				mImgBlock.layout(mImgBlock.getLeft() + deltaX,
						mImgBlock.getTop(), mImgBlock.getRight() + deltaX,
						mImgBlock.getBottom());
			}

		} else if (ev.getAction() == MotionEvent.ACTION_UP
				&& mState != STATE_JUMP) {

			mState = STATE_UNKNOWN;

			// Release snaps to the nearer stop; a block exactly at the midpoint goes left.
			if (mImgBlock.getLeft() > (bod - LEFT) / 2 + LEFT) {
				deltaX = bod - mImgBlock.getLeft();
			} else {
				deltaX = LEFT - mImgBlock.getLeft();
			}

			mScroller.startScroll(mImgBlock.getLeft(), 0, deltaX, 0,
					Math.abs(deltaX) * 5);
			invalidate();
		}

		return true;
	}

	@Override
	public void computeScroll() {
		// Each animation frame moves the block to the scroller's x, and postInvalidate keeps
		// frames coming until computeScrollOffset returns false.
		if (mScroller.computeScrollOffset()) {
			mImgBlock.layout(mScroller.getCurrX(), mImgBlock.getTop(),
					mScroller.getCurrX() + mImgBlock.getWidth(),
					mImgBlock.getBottom());
			mImgBlock.postInvalidate();
		}
	}

	public void setSlideBarListener(SlideBarListener listener) {
		mListener = listener;
	}

	public interface SlideBarListener {

		public void onScrollToLeft();

		public void onScrollToRight();
	}
}
