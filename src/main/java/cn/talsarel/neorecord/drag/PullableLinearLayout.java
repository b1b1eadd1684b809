/*
 * A LinearLayout whose first child is a top view that is revealed or hidden by dragging
 * vertically. onInterceptTouchEvent feeds every event to a GestureDetector, and DirectionDetector
 * locks the gesture as horizontal or vertical. Once it is vertical the layout takes over the
 * events, and onTouchEvent moves the top view by changing its top margin. On release,
 * MarginAnimateTask animates the margin to 0 (shown) or to minus the view's height (hidden).
 * mLayoutParams is the child's own params object, so every margin change is made on that child.
 */
package cn.talsarel.neorecord.drag;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 可下拉的LinearLayout
 * 将第一个子视图作为顶部视图
 */
public class PullableLinearLayout extends LinearLayout {  
    private static final String LOG_TAG = "PullableLinearLayout";

    /**
     * An optional interface for the top view: while a hidden view is being pulled, it is told
     * whether releasing now would reveal it.
     */
    public interface InfoShower {
        public void showNormalInfo();
        public void showReleaseInfo();
    }

    private LinearLayout.LayoutParams mLayoutParams;
    private View mTopView;

    private GestureDetector mGestureDetector;
    /**
     * Direction lock for the current gesture; at most one is set, both start false on DOWN, and
     * both are cleared on UP or CANCEL.
     */
    private boolean mScrollingH = false;
    private boolean mScrollingV = false;

    /**
     * Taken on DOWN: true when the top margin is at least 0, which means the top view started the
     * gesture fully shown.
     */
    private boolean mTopViewShowed = false;

    private int mLastMotionY;
    private int mTopViewHeight;

    /**
     * mCurrentMargin is the margin when the finger went down. mMovedMargin is the latest margin
     * from move() and is the start point of the snap animation.
     */
    private int mCurrentMargin;
    private int mMovedMargin;

    /**
     * Set on every MOVE from the total offset since DOWN, so it reflects the finger's position
     * relative to the start, not its last step.
     */
    private boolean mPullingDown = false;

    public PullableLinearLayout(Context context) {  
        super(context);  
        init();
    }  

    public PullableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }  

    private void init() {
        mGestureDetector = new GestureDetector(new DirectionDetector());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Refreshed on every layout, because each setLayoutParams call triggers a new layout; a
        // layout with no children throws here.
        mTopView = getChildAt(0);
        if(mTopView==null) {
            throw new RuntimeException("PullableLinearLayout至少需要一个子视图");
        }
        mLayoutParams = (LinearLayout.LayoutParams)mTopView.getLayoutParams();
        mTopViewHeight = mTopView.getMeasuredHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The detector must see every event, including ones the children handle, so it can choose
        // a direction before this layout intercepts.
        mGestureDetector.onTouchEvent(event);

        boolean intercept = false;
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            mScrollingV = false;
            mScrollingH = false;
            // On DOWN this records the start y and margin. The DOWN is not intercepted, so
            // children still receive it.
            onTouchEvent(event);
        }else{
            // Once the gesture is locked vertical, later events are intercepted; the child gets a
            // CANCEL and the rest go to onTouchEvent.
            intercept = mScrollingV;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Direction flags are cleared before the second switch, so the return value on UP or
        // CANCEL is false.
        switch(event.getAction()){
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mScrollingV = false;   
                mScrollingH = false;
                break;
        }

        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = (int)event.getY();
                mCurrentMargin = mLayoutParams.topMargin;
                mTopViewShowed = mCurrentMargin>=0? true:false;
                break;
            case MotionEvent.ACTION_MOVE:
                move(event);
                break;
            case MotionEvent.ACTION_UP:
                // A release while pulling down a shown view keeps it out. Pulled up from shown, it
                // hides only past 75% of the height; for example, with a height of 100 it hides at
                // a margin of -76 but stays out at -70. From hidden, it is revealed when the
                // margin exceeds 10% of the height, or 10 when the height is 100.
                if(mPullingDown && mTopViewShowed) {
                    snapToOut(event);
                }else if(!mPullingDown && mTopViewShowed) {
                    if(mMovedMargin<-mTopViewHeight*0.75) {
                        snapToIn(event);
                    }else{
                        snapToOut(event);
                    }
                }else {
                    if(mMovedMargin>mTopViewHeight*0.10) {
                        snapToOut(event);
                    }else {
                        snapToIn(event);
                    }
                }
                break;
        }

        // Returning true on DOWN keeps later events coming here when no child consumes them; after
        // that, events are consumed only while vertical.
        return mScrollingV || event.getAction() == MotionEvent.ACTION_DOWN;
    }

    private void move(MotionEvent event) {
        // y is the distance from the DOWN point, and the margin moves by y/1.7. For example, with
        // a start margin of -100, pulling 170 px gives a margin of 0.
        float y = event.getY() - mLastMotionY;
        mPullingDown = y>0;

        mMovedMargin = (int)(mCurrentMargin + y/1.7f);
        mLayoutParams.topMargin = mMovedMargin;
        mTopView.setLayoutParams(mLayoutParams);
        mTopView.invalidate();

        // The hint is refreshed only when the view started hidden, using the same 10% threshold as
        // the release in onTouchEvent.
        if(!mTopViewShowed) {
            if(mTopView instanceof InfoShower) {
                InfoShower infoShower = (InfoShower)mTopView;
                if(mMovedMargin>mTopViewHeight*0.10) {
                    infoShower.showReleaseInfo();
                }else {
                    infoShower.showNormalInfo();
                }
            }else {
                Log.w(LOG_TAG, "If you want to show relative information when pulling, "
                        + "your top view must implements InfoShower interface.");
            }
        }
    }

    private void snapToOut(MotionEvent event) {
        new MarginAnimateTask().execute(mMovedMargin, 0);
    }

    private void snapToIn(MotionEvent event) {
        new MarginAnimateTask().execute(mMovedMargin, -mTopViewHeight);
    }

    /**
     * Animates the top margin from params[0] to params[1] in 10 px steps. The values are computed
     * in the background and applied in onProgressUpdate, on the UI thread.
     */
    private class MarginAnimateTask extends AsyncTask<Integer, Integer, Void> {

        @Override
        protected Void doInBackground(Integer... params) {

            if(params.length != 2)
                return null;

            int originMargin = params[0];
            int destMargin= params[1];
            // move in steps of 10 pixels towards the destination margin
            int step = 10;
            // Integer division truncates. From -85 to 0, k is 8, so the margins go -75, -65, and
            // so on to -15, and the last step jumps to exactly 0. If the distance is under 10, k
            // is 0 and a single update sets the destination.
            int k = (destMargin-originMargin)/step;
            int times;
            if(k<0) {
                times = -k;
                step = -step;
            }else if(k==0) {
                times = 1;
            }else {
                times = k;
            }

            for(int i = 0; i<times; i++) {
                // The last step always publishes destMargin itself, so truncation in k never
                // leaves the view short of the target.
                if(i==times-1){
                    int margin = destMargin;
                    publishProgress(margin);
                }else {
                    int margin = originMargin+step*(i+1);
                    publishProgress(margin);
                }

                try {
                    // The loop pauses 1 ms between steps.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread, so the shared layout params are changed only there.
            mLayoutParams.topMargin = values[0];
            mTopView.setLayoutParams(mLayoutParams);
            mTopView.invalidate();
		}

    }

    private class DirectionDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only the first scroll of a gesture sets the direction. Horizontal wins when |dx| >
            // |dy|, so a tie counts as vertical. The lock then holds until UP or CANCEL, or until
            // the next DOWN resets it.
            if(!mScrollingH && !mScrollingV) {
                mScrollingH = Math.abs(distanceX)>Math.abs(distanceY);
                mScrollingV = !mScrollingH;
            }
            return false;
        }
    }
}
