package cn.talsarel.neorecord.powerpoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Draws its proxy drawable moved by an Animation: each draw takes the animation's matrix at the
 * current time. Without an animation the proxy is drawn where it is. The owner redraws every frame.
 */
public class AnimateDrawble extends Drawable {
	private Drawable mProxy;
	private Animation mAnimation;
	private final Transformation mTransformation = new Transformation();

	public AnimateDrawble(Context context, Drawable target, Animation animation) {
		setmProxy(target);
		mAnimation = animation;
	}

	/**
	 * A drawable made from a bitmap has no bounds yet; it gets its own size at the origin.
	 */
	public void setmProxy(Drawable proxy) {
		mProxy = proxy;
		if (proxy != null && proxy.getBounds().isEmpty()) {
			proxy.setBounds(0, 0, proxy.getIntrinsicWidth(), proxy.getIntrinsicHeight());
		}
	}

	public void setmAnimation(Animation animation) {
		mAnimation = animation;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mProxy == null) {
			return;
		}
		int saveCount = canvas.save();
		if (mAnimation != null) {
			mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
			canvas.concat(mTransformation.getMatrix());
		}
		mProxy.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	@Override
	public int getIntrinsicWidth() {
		return mProxy != null ? mProxy.getIntrinsicWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return mProxy != null ? mProxy.getIntrinsicHeight() : -1;
	}

	@Override
	public int getOpacity() {
		return mProxy != null ? mProxy.getOpacity() : android.graphics.PixelFormat.TRANSPARENT;
	}

	@Override
	public void setAlpha(int alpha) {
		if (mProxy != null) {
			mProxy.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (mProxy != null) {
			mProxy.setColorFilter(cf);
		}
	}
}
