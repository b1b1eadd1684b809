/*
 * A two-position toggle whose block child slides between x 0 and 70 dp, with left and right labels
 * coloured to show the chosen side. A touch either drags the block or, when outside it, jumps the
 * block to the other end. A Scroller, stepped through computeScroll, snaps the block to an end
 * after release. Each draw recolours the labels and, once the block rests within 2 px of an end,
 * reports that side to the listener.
 */
package cn.talsarel.neorecord.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import cn.talsarel.utils.Config;
import cn.talsarel.yiqian.R;

public class SlideBar extends FrameLayout {

    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_JUMP = 1;
    private static final int STATE_SCROLL = 2;

    private ImageView mImgBlock;
    private TextView mTxtLeft;
    private TextView mTxtRight;
    private int mState = STATE_UNKNOWN;
    private int mColorSelected;
    private int mColorNotSelected;
    /**
     * Rightmost left position of the block in pixels, e.g. 210 at density 3.
     */
    private int mBoundry;
    private static final int LEFT = 0;
    private int mLastX;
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

    private void init(Context ctx) {
        mColorSelected = ctx.getResources().getColor(R.color.title_btn_txt_color);
        mColorNotSelected = Color.WHITE;
        DisplayMetrics dm = Config.getDisplayMetrics(ctx);
        mBoundry = (int) (70 * dm.density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // dispatchDraw and onTouchEvent use these children and the Scroller, so the inflated
        // layout must contain these ids.
        mImgBlock = (ImageView) findViewById(R.id.slide_bar_block);
        mTxtLeft = (TextView) findViewById(R.id.txt_slide_bar_left);
        mTxtRight = (TextView) findViewById(R.id.txt_slide_bar_right);
        mScroller = new Scroller(getContext());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int cSelected = mColorSelected;
        int cNotSelected = mColorNotSelected;
        int boundry = mBoundry;

        // left + LEFT > boundry - left reduces to left > boundry/2, so the label colours swap as
        // the block passes the middle.
        if (mImgBlock.getLeft() + LEFT > boundry - mImgBlock.getLeft()) {
            mTxtLeft.setTextColor(cNotSelected);
            mTxtRight.setTextColor(cSelected);
        } else {
            mTxtLeft.setTextColor(cSelected);
            mTxtRight.setTextColor(cNotSelected);
        }

        // Skipped while animating or dragging; while the block rests at an end, the listener is
        // called on every draw pass, not just once.
        if (mScroller.isFinished() && mState != STATE_SCROLL) {
            if (mImgBlock.getLeft() < 2) {
                mTxtLeft.setTextColor(cSelected);
                mTxtRight.setTextColor(cNotSelected);
                if (mListener != null) {
                    mListener.onScrollToLeft();
                }
            } else if (mImgBlock.getLeft() > boundry - 2) {
                mTxtLeft.setTextColor(cNotSelected);
                mTxtRight.setTextColor(cSelected);
                if (mListener != null) {
                    mListener.onScrollToRight();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        int boundry = mBoundry;

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mScroller.abortAnimation();
            mState = STATE_UNKNOWN;

            // Pressing on the block starts a drag; pressing elsewhere sends the block to the end
            // opposite the half it is in.
            if (mState == STATE_UNKNOWN) {
                Rect rc = new Rect(mImgBlock.getLeft(), mImgBlock.getTop(), mImgBlock.getRight(), mImgBlock.getBottom());
                if (rc.contains((int) x, (int) y)) {
                    mState = STATE_SCROLL;
                    mLastX = (int) x;
                } else {
                    mState = STATE_JUMP;
                    int dx;
                    if (mImgBlock.getLeft() < (boundry + LEFT) / 2 + LEFT) {
                        dx = boundry - mImgBlock.getLeft();
                    } else {
                        dx = LEFT - mImgBlock.getLeft();
                    }
                    // The duration is 5 ms per pixel, so a full 210 px jump takes 1050 ms.
                    mScroller.startScroll(mImgBlock.getLeft(), 0, dx, 0, Math.abs(dx) * 5);
                    invalidate();
                }
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && mState == STATE_SCROLL) {
            int dx = (int) (ev.getX() - mLastX);
            mLastX = (int) ev.getX();
            // A move that would push the block past either end is dropped whole rather than
            // clamped.
            if (mImgBlock.getLeft() + dx >= LEFT && mImgBlock.getLeft() + dx <= boundry) {
                mImgBlock.layout(mImgBlock.getLeft() + dx, mImgBlock.getTop(), mImgBlock.getRight() + dx, mImgBlock.getBottom());
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP && mState != STATE_JUMP) {
            // Release after a jump does nothing; the state stays STATE_JUMP until the next
            // ACTION_DOWN resets it.
            mState = STATE_UNKNOWN;
            int dx;
            // Snaps to the nearer end; a block exactly at the middle goes left because the test is
            // strict.
            if (mImgBlock.getLeft() > (boundry + LEFT) / 2 + LEFT) {
                dx = boundry - mImgBlock.getLeft();
            } else {
                dx = LEFT - mImgBlock.getLeft();
            }
            mScroller.startScroll(mImgBlock.getLeft(), 0, dx, 0, Math.abs(dx) * 5);
            invalidate();
        }

        return true;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Places the block at each animated x by laying it out directly, and the invalidate
            // triggers the next frame until the scroller finishes.
            mImgBlock.layout(mScroller.getCurrX(), mImgBlock.getTop(), mScroller.getCurrX() + mImgBlock.getWidth(), mImgBlock.getBottom());
            mImgBlock.postInvalidate();
        }
    }

    public void setSlideBarListener(SlideBarListener listener) {
        mListener = listener;
    }

    /**
     * Called from dispatchDraw, possibly many times for the same end.
     */
    public interface SlideBarListener {

        public void onScrollToRight();

        public void onScrollToLeft();
    }
}
