/*
 * Shows one image as a slowly drifting picture on a white background, with the whole view able to
 * fade out. An image comes from a resource id, a ready Bitmap, or a file path. A file is decoded
 * off the UI thread, scaled down and centre-cropped to a band sized from the screen, and handed
 * back to the UI thread through a Handler. Each image is wrapped in an AnimateDrawble, which holds
 * the current translate animation and is painted on every onDraw. setTranslateAnimation picks a
 * random drift and hands it to the current wrapper.
 */
package cn.talsarel.neorecord.powerpoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import cn.talsarel.neorecord.camera.ImageManager;
import cn.talsarel.neorecord.camera.Util;

import java.util.Random;

public class SampleView extends View
{
    /**
     * Length of each drift; it equals the 5000 ms tick in ShowViews and the 3000 ms offset plus
     * 2000 ms fade in setAlphaAnimation.
     */
    private static final long   durationMillis = 5000;
    private Context             context;
    private AnimateDrawble      mDrawable;
    /**
     * Set only by the file-path loaders; getCuBitmap casts it to BitmapDrawable, while
     * setImageDrawable and setResourseId leave it unchanged.
     */
    private Drawable            mCuDrawable;
    private Animation           translateAnimation, alphaAnimation;
    private DisplayMetrics      dm;

    public SampleView(Context context) {
        super(context);
        this.context = context;
        dm = context.getResources().getDisplayMetrics();
    }

    public SampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        dm = context.getResources().getDisplayMetrics();
    }

    private Drawable getDrawable(int resourseId) {
        Drawable dr = getContext().getResources().getDrawable(resourseId);
        return dr;
    }

    /**
     * The view holds still for 3000 ms and then fades over 2000 ms, so the fade ends when the 5000
     * ms drift does.
     */
    public void setAlphaAnimation(float from, float to) {
        alphaAnimation = new AlphaAnimation(from, to);
        alphaAnimation.initialize(10, 10, 10, 10);
        // 设置动画执行周期
        alphaAnimation.setStartOffset(3000);
        alphaAnimation.setDuration(2000);
        startAnimation(alphaAnimation);
    }

    /**
     * Picks one of three drifts at random: right by an eighth of dr's intrinsic width, down by an
     * eighth of its height, or both, so a 1350 by 960 drawable moves 168 px, 120 px or both. An
     * exception while building it, such as dr being null, leaves translateAnimation null, and that
     * null still goes to the current wrapper.
     */
    public void setTranslateAnimation(Drawable dr) {

        try {
            switch (new Random().nextInt(3)) {
                case 0:
                    translateAnimation = new TranslateAnimation(0, dr.getIntrinsicWidth() / 8, 0, 0);
                    break;
                case 1:
                    translateAnimation = new TranslateAnimation(0, 0, 0, dr.getIntrinsicHeight() / 8);
                    break;
                case 2:
                    translateAnimation = new TranslateAnimation(0, dr.getIntrinsicWidth() / 8, 0,
                            dr.getIntrinsicHeight() / 8);
                    break;
            }
        } catch (Exception e) {
            translateAnimation = null;
        }
        if (translateAnimation != null) {
            translateAnimation.setDuration(durationMillis);
            translateAnimation.initialize(10, 10, 10, 10);
            translateAnimation.startNow();
        }
        if (mDrawable != null) {
            mDrawable.setmAnimation(translateAnimation);
        }
    }

    /**
     * The wrapper takes whatever translateAnimation is current when it is built, so a new image
     * keeps the previous drift until setTranslateAnimation runs again.
     */
    private AnimateDrawble getAnimateDrawble(Drawable dr) {
        AnimateDrawble mDrawable = new AnimateDrawble(context, dr, translateAnimation);
        return mDrawable;
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called on such a thread,
     * for example the UI thread; the drawable swap and the callback run there.
     */
    public void setImage(String imagePath, ImageCallback callback) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                mCuDrawable = new BitmapDrawable((Bitmap) message.obj);
                mDrawable = getAnimateDrawble(mCuDrawable);
                mDrawable.setmProxy(mCuDrawable);
                callback.imageLoaded(mDrawable);
            }
        };
        new BitmapThread(imagePath, handler).start();
    }

    /**
     * Decodes on a new background thread with no callback, then replaces the drawable on the UI
     * thread, where onDraw and getCuBitmap read it. The result is picked up by the next continuous
     * redraw.
     */
    public void setImage(final String path) {
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap = getBitmap(path);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mCuDrawable = new BitmapDrawable(bitmap);
                        mDrawable = getAnimateDrawble(mCuDrawable);
                        mDrawable.setmProxy(mCuDrawable);
                    }
                });
            }
        }.start();
    }

    /**
     * Returns the bitmap last loaded from a file path, or null if there is none; ShowViews may
     * already have recycled it, so callers check isRecycled.
     */
    public Bitmap getCuBitmap() {
        if (mCuDrawable != null) {
            return ((BitmapDrawable) mCuDrawable).getBitmap();
        }
        return null;
    }

    public Drawable getCuDrawable() {
        return mCuDrawable;
    }

    /**
     * Returns the new drawable so the caller can pass it to setTranslateAnimation.
     */
    public Drawable setImageDrawable(Bitmap bm) {
        Drawable dr = new BitmapDrawable(bm);
        mDrawable = getAnimateDrawble(dr);
        mDrawable.setmProxy(dr);
        return dr;
    }

    /**
     * Returns the largest whole downscale that keeps both sides at or above the request, or 1
     * unless both sides exceed it. For 4000 by 3000 into 1350 by 960 the ratios are 2.96 and
     * 3.125, and the smaller one truncates to 2.
     */
    public int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        float s_w = 0, s_h = 0, s = 0;
        if (height > reqHeight && width > reqWidth) {
            s_w = (float) width / reqWidth;
            s_h = (float) height / reqHeight;
            s = Math.min(s_w, s_h);
            inSampleSize = (int) s;
        }
        return inSampleSize;
    }

    /**
     * The target band is 5/4 of the screen width by half the screen height, for example 1350 by
     * 960 on a 1080 by 1920 screen.
     */
    private Bitmap getBitmap(String path) {
        Bitmap bitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int degrees = ImageManager.getExifOrientation(path);
        int toW = dm.widthPixels * 5 / 4, toH = dm.heightPixels / 2;
        int width, height;
        // At 90 or 270 degrees, width and height are swapped so sampling compares the image as it
        // will be shown.
        if (degrees != 0 && degrees != 180) {
            width = opts.outHeight;
            height = opts.outWidth;
        } else {
            width = opts.outWidth;
            height = opts.outHeight;
        }
        int sampleSize = computeSampleSize(width, height, toW, toH);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sampleSize;
        try {
            bitmap = BitmapFactory.decodeFile(path, opts);
            bitmap = Util.rotate(bitmap, degrees);
            // After decoding, outWidth and outHeight hold the sampled size, so they are read again
            // to match the rotated bitmap.
            if (degrees != 0 && degrees != 180) {
                width = opts.outHeight;
                height = opts.outWidth;
            } else {
                width = opts.outWidth;
                height = opts.outHeight;
            }
            bitmap = cutBitmap(bitmap, width, height, toW, toH);
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Centre-crops to at most toW by toH and keeps any side that is already smaller; 2000 by 1500
     * into 1350 by 960 starts the crop at (325, 270).
     */
    private Bitmap cutBitmap(Bitmap bitmap, int w, int h, int toW, int toH) {
        Bitmap mBitmap = bitmap;
        try {
            if (w >= toW) {
                if (h >= toH)
                    mBitmap = Bitmap.createBitmap(bitmap, (w - toW) / 2, (h - toH) / 2, toW, toH);
                else
                    mBitmap = Bitmap.createBitmap(bitmap, (w - toW) / 2, 0, toW, h);
            } else {
                if (h > toH) mBitmap = Bitmap.createBitmap(bitmap, 0, (h - toH) / 2, w, toH);
            }
            if (bitmap != mBitmap) bitmap.recycle();
        } catch (OutOfMemoryError error) {
        }
        return mBitmap;
    }

    /**
     * If loading fails, mDrawable becomes null and onDraw paints only white.
     */
    public void setResourseId(int resourseId) {
        try {
            Drawable dr = getDrawable(resourseId);
            mDrawable = getAnimateDrawble(dr);
            mDrawable.setmProxy(dr);
        } catch (Exception e) {
            mDrawable = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (mDrawable != null) mDrawable.draw(canvas);
        // Asks for another frame at once, so the drift keeps advancing.
        invalidate();
    }

    class BitmapThread extends Thread {
        private String  path;
        private Handler handler;

        public BitmapThread(String path, Handler handler) {
            this.path = path;
            this.handler = handler;
        }

        public void run() {
            Bitmap bp = getBitmap(path);
            Message message = new Message();
            message.obj = bp;
            handler.sendMessage(message);
        }
    };

    public interface ImageCallback {
        void imageLoaded(AnimateDrawble bm);
    }
}
