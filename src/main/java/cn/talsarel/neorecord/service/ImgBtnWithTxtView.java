/*
 * Extends ImageButton so that, once text is set, a coloured oval badge is drawn over the button's
 * image. The text is centred inside the badge in white.
 */
package cn.talsarel.neorecord.service;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImgBtnWithTxtView extends ImageButton {
	private String text = null;
	/**
	 * The default badge fill is opaque red in ARGB.
	 */
	private int color = 0xffff0000;

	public ImgBtnWithTxtView(Context context) {
		super(context);
	}

	public ImgBtnWithTxtView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImgBtnWithTxtView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Neither setter triggers a redraw, so changes appear at the next draw.
	 */
	public void setText(String s) {
		this.text = s;
	}

	public void setColor(int color) {
		this.color = color;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (text != null) {
			Paint tmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			tmpPaint.setColor(color);
			// The oval spans from half to three quarters of the width and from a quarter to half
			// of the height, using integer division. A 100x80 view gives (50,20)-(75,40).
			RectF rectF = new RectF(getWidth()/ 2,getHeight() / 4, getWidth() * 3/ 4,
					getHeight()/ 2);
			canvas.drawOval(rectF, tmpPaint);
			tmpPaint.setTextAlign(Paint.Align.CENTER);
			// Text size and baseline are both three quarters of the oval height. With a 20 px
			// oval, the size is 15 and the baseline is at top+15.
			tmpPaint.setTextSize(rectF.height() * 3 / 4);
			tmpPaint.setColor(0xffffffff);
			canvas.drawText(text, rectF.left + rectF.width() / 2, rectF.top
					+ rectF.height() * 3 / 4, tmpPaint);
		}
	}
}
