/*
 * Cross-fades a slideshow with two stacked SampleViews of equal height. view2 is added last and
 * drawn on top: it shows the current slide and fades out, which reveals view1 holding the next
 * slide. A caller-supplied Timer runs a task every 5000 ms that increments count and posts message
 * 1 to a Handler on the thread that built this view, and that Handler reloads both views. Resource
 * ids in list_ID take precedence over paths in list_Path; when both lists are empty, a tick does
 * nothing.
 */
package cn.talsarel.neorecord.powerpoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ShowViews extends RelativeLayout {

    private SampleView    view1, view2;
    private DisplayMetrics dm;
    /**
     * view2 shows index count and view1 shows index count + 1, each taken modulo the list size.
     */
    private int           count = 0;
    private List<String>  list_Path = new ArrayList<String>();
    private List<Integer> list_ID   = new ArrayList<Integer>();
    TimerTask task;

    final Handler handler = new Handler() {
                              @Override
                              public void handleMessage(Message msg) {
                                  switch (msg.what) {
                                      case 1:
                                          if (!list_ID.isEmpty()) {
                                              // With three ids and count 4, view2 gets index 1 and
                                              // view1 gets index 2.
                                              view2.setResourseId(list_ID.get(count % list_ID.size()));
                                              view1.setResourseId(list_ID.get((count + 1) % list_ID.size()));
                                          } else if (!list_Path.isEmpty()) {
                                              // view1's preloaded bitmap is reused for view2 when
                                              // it is still live, and view2's old bitmap is then
                                              // recycled; otherwise the image is decoded
                                              // asynchronously.
                                              Bitmap bm = view1.getCuBitmap();
                                              // A null or recycled bitmap means view1 has not
                                              // loaded yet or clearImageCache has run, so view2
                                              // decodes its own image.
                                              if (bm == null || bm.isRecycled()) {
                                                  view2.setImage(list_Path.get(count % list_Path.size()),
                                                          new SampleView.ImageCallback() {
                                                      @Override
                                                      public void imageLoaded(AnimateDrawble bm) {
                                                      view2.setTranslateAnimation(bm);
                                                      view2.setAlphaAnimation(1.0f, 0.0f);
                                                      }
                                                  });
                                              } else {
                                                  Bitmap old = view2.getCuBitmap();
                                                  // The old != bm check stops view2 from recycling the
                                                  // bitmap it is about to show again when view1's next
                                                  // decode has not finished.
                                                  if (old != null && old != bm) old.recycle();
                                                  Drawable dr2 = view2.setImageDrawable(bm);
                                                  view2.setTranslateAnimation(dr2);
                                                  view2.setAlphaAnimation(1.0f, 0.0f);
                                              }
                                              // Starts decoding the following slide into view1, so
                                              // the next tick can move it straight to view2.
                                              int n = (count + 1) % list_Path.size();
                                              if (list_Path.size() > n) view1.setImage(list_Path.get(n));
                                          }
                                          break;
                                  }
                                  super.handleMessage(msg);
                              }
                          };

    public ShowViews(Context context) {
        super(context);
        init(context);
    }

    public ShowViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        dm = getContext().getResources().getDisplayMetrics();
        view1 = new SampleView(context);
        view2 = new SampleView(context);
        view1.setClickable(false);
        view2.setClickable(false);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                dm.heightPixels * 3 / 8);
        addView(view1, lp);
        addView(view2, lp);
    }

    /**
     * Replaces any running task; the first tick fires at once, so count is 1 when the first slide
     * shows.
     */
    public void setTimer(Timer timer) {
        cancelTask();
        task = getTask();
        timer.schedule(task, 0, 5000L);
    }

    public void cancelTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public boolean isTaskCanceled() {
        return task == null;
    }

    private TimerTask getTask() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                count++;
                handler.sendEmptyMessage(1);
            }
        };
        return task;
    }

    public List<Integer> getList_ID() {
        return list_ID;
    }

    /**
     * Replaces the list reference; the getter returns the live list, so callers can also fill it
     * in place.
     */
    public void setList_ID(List<Integer> list_ID) {
        this.list_ID = list_ID;
    }

    public List<String> getList_Path() {
        return list_Path;
    }

    public void setList_Path(List<String> list_Path) {
        this.list_Path = list_Path;
    }

    /**
     * Recycled bitmaps stay attached to their views, so the next tick sees isRecycled and decodes
     * afresh.
     */
    public void clearImageCache() {
        Bitmap bm = view1.getCuBitmap();
        if (bm != null && !bm.isRecycled()) bm.recycle();
        bm = view2.getCuBitmap();
        if (bm != null && !bm.isRecycled()) bm.recycle();
    }
}
