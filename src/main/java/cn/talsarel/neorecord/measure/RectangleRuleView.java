/*
 * Draws a resizable person frame for camera-based height measuring, along with the height read
 * from the frame, an optional prompt, and a tilt readout with a level indicator. Touch gestures
 * resize the frame in curRect, and oW and oH hold the size at the start of each gesture. onDraw
 * turns the frame width into centimetres using a factor kept in the "measure" preferences. As a
 * sensor listener, the view stores the absolute pitch and redraws, colouring the indicator by how
 * far that pitch is from a saved reference.
 */
package cn.talsarel.neorecord.measure;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import cn.talsarel.yiqian.R;

import java.text.DecimalFormat;

public class RectangleRuleView extends View implements View.OnTouchListener, SensorEventListener {
	// 自定义view显示测距结果
	DisplayMetrics dm = new DisplayMetrics();
	private Bitmap measureBg;
	private Bitmap peopleBg;
	private Paint circle_g_paint;
	private Paint cur_gra_paint;
	private Paint cur_black_paint;
	private Paint cur_white_paint;
	private float f, orientation_y;
	private float buttomBarH, photoPreviewH;
	private RectF curRect;
	private RectF peopleRect;
	private RectF measureRect;
	private float scale = 1.0f;
	private SharedPreferences sp;
	private DecimalFormat df = new DecimalFormat("#.#");;

	/**
	 * MeasureThoastText starts empty and is drawn only while isMeasureThoastText is true;
	 * heightText stays null until the first onDraw, so getHeightText reflects the last frame
	 * drawn.
	 */
	private String MeasureThoastText = "",heightText;

	public void setMeasureThoastText(String text) {
		this.MeasureThoastText = text;
	}

	private boolean isMeasureThoastText = true;

	/**
	 * Overloads the String setter and turns drawing of the prompt text on or off.
	 */
	public void setMeasureThoastText(boolean b) {
		this.isMeasureThoastText = b;
	}

	public String getHeightText() {
		return heightText;
	}

	public void setHeightText(String heightText) {
		this.heightText = heightText;
	}

	public RectangleRuleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dm = context.getResources().getDisplayMetrics();
		measureBg = BitmapFactory.decodeResource(getResources(), R.drawable.camera_height_btn);
		peopleBg = BitmapFactory.decodeResource(getResources(), R.drawable.camera_frame);
		circle_g_paint = new Paint();
		circle_g_paint.setAntiAlias(true);
		circle_g_paint.setColor(Color.GREEN);
		circle_g_paint.setStyle(Paint.Style.STROKE);
		circle_g_paint.setStrokeWidth(2);
		cur_gra_paint = new Paint();
		cur_gra_paint.setAntiAlias(true);
		cur_gra_paint.setColor(Color.GREEN);
		cur_gra_paint.setTypeface(Typeface.DEFAULT_BOLD);
		cur_gra_paint.setTextSize(20);
		cur_black_paint = new Paint();
		cur_black_paint.setAntiAlias(true);
		cur_black_paint.setColor(Color.rgb(20, 18, 18));
		cur_black_paint.setTypeface(Typeface.DEFAULT_BOLD);
		cur_black_paint.setTextSize(20);
		cur_white_paint = new Paint();
		cur_white_paint.setAntiAlias(true);
		cur_white_paint.setColor(Color.rgb(231, 231, 231));
		cur_white_paint.setTypeface(Typeface.DEFAULT_BOLD);
		cur_white_paint.setTextAlign(Paint.Align.LEFT);
		// Both heights are density-scaled pixels; buttomBarH is taken off the usable width in
		// layout and in the size limits.
		buttomBarH = 60 * dm.density;
		photoPreviewH = 70 * dm.density;
		curRect = getOriginalRect(dm);
		peopleRect = new RectF();
		measureRect = new RectF(0, dm.widthPixels / 3, 85 * dm.density,
				dm.widthPixels * 2 / 3);
		// Base size for gestures; each resize multiplies these, and they are refreshed only when a
		// finger lifts.
		oW = curRect.width();
		oH = curRect.height();
		init(context);
	}

	public float getOrientation_y() {
		return orientation_y;
	}

	public float getF() {
		return f;
	}

	public void setF(float f) {
		this.f = f;
	}

	private void init(Context context) {
		this.setOnTouchListener(this);
		sp = context.getSharedPreferences("measure", Context.MODE_PRIVATE);
	}

	/**
	 * The short side is fixed at 100 px and the long side follows the screen's aspect minus the
	 * bar; e.g. portrait 1080x1920 at density 3 gives a bar of 180, w=100 and
	 * h=100*1740/1080≈161.1.
	 */
	private RectF getOriginalRect(DisplayMetrics dm) {
		float h, w;
		if (dm.widthPixels > dm.heightPixels) {
			h = 100.0f;
			w = h * (dm.widthPixels - buttomBarH) / dm.heightPixels;
		} else {
			w = 100.0f;
			h = w * (dm.heightPixels - buttomBarH) / dm.widthPixels;
		}
		RectF rectF = new RectF(0, 0, w, h);
		return rectF;
	}

	private PointF start = new PointF();
	private float oldDist, oW, oH;
	// 对矩形进行的操作：缩放
	private int mode = NONE;
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final float LIMIT = 2000f;

	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			start.set(motionEvent.getX(), motionEvent.getY());
			mode = DRAG;
			break;
		// A second finger switches to pinch zoom only if the fingers are more than 10 px apart;
		// otherwise DRAG stays active.
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(motionEvent);
			if (oldDist > 10f)
				mode = ZOOM;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == ZOOM) {
				float newDist = spacing(motionEvent);
				if (newDist > 10f) {
					// The ratio is taken against the finger distance when zoom began and applied
					// to the gesture-start size, so repeated moves do not compound.
					float scale = newDist / oldDist;
					float w = oW * scale;
					float h = oH * scale;
					float maxdist;
					float scaledist;
					maxdist = rectDist(dm.widthPixels - buttomBarH, dm.heightPixels);
					scaledist = rectDist(w, h);
					// A size is accepted only if its diagonal is over 150 px and no larger than
					// the diagonal of the screen minus the bar; otherwise the frame keeps its last
					// accepted size.
					if (scaledist <= maxdist&&scaledist>150) {
						curRect.right = w;
						curRect.bottom = h;
						invalidate();
					}
				}
			} else if (mode == DRAG) {
				// The distance is absolute, so a one-finger drag in any direction only enlarges
				// the frame; e.g. a 480 px drag on a 1920 px-high screen gives scales 1.25.
				float dragDistance = rectDist(Math.abs(motionEvent.getX() - start.x),
						Math.abs(motionEvent.getY() - start.y));
				float scales = scale + dragDistance / dm.heightPixels;
				float w = oW * scales;
				float h = oH * scales;
				float maxdist;
				float scaledist;
				maxdist = rectDist(dm.widthPixels - buttomBarH, dm.heightPixels);
				scaledist = rectDist(w, h);
				if (scaledist <= maxdist&&scaledist>150) {
					curRect.right = w;
					curRect.bottom = h;
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Committing the current size as the base lets the next gesture continue from it, and
			// mode NONE ignores moves until a new ACTION_DOWN.
			oW = curRect.width();
			oH = curRect.height();
			mode = NONE;
			break;
		}
		return true;
	}

	private float rectDist(float w, float h) {
		return (float) Math.sqrt(w * w + h * h);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public float getRectW() {
		return curRect.width();
	}

	/**
	 * Multiplies by the stored centimetres-per-unit factor; with no "value" saved the factor is 0
	 * and the text reads "0cm", while 150 units at 1.2 gives "180cm".
	 */
	public String changeToHeight(float w) {
		float cmPerUnit = sp.getFloat("value", 0);
		return df.format(w * cmPerUnit) + "cm";
	}

	public String getOrientation(float orientation) {
		return df.format(orientation) + "°";
	}

	/**
	 * Equals the frame's right edge in onDraw, because (W - bar - w)/2 + w = (W - bar + w)/2 and
	 * the bar is 60 dp.
	 */
	public float getDistance() {
		return (dm.widthPixels + curRect.width() - 60 * dm.density) / 2.0f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = (dm.widthPixels - buttomBarH - curRect.width()) / 2, top = (dm.heightPixels - curRect
				.height()) / 2, right = left + curRect.width(), bottom = top + curRect.height();
		peopleRect.set(left, top, right, bottom);
		canvas.drawBitmap(peopleBg, null, peopleRect, null);
		// 绘制高度
		canvas.save();
		// After a -90 degree rotation the x axis points up the screen, so shifting by
		// -(heightPixels + textLenth)/2 centres the text vertically, reading bottom to top, 40 dp
		// from the left edge.
		canvas.rotate(-90, 0, 0);
		String measureText = changeToHeight(curRect.width());
		setHeightText(measureText);
		cur_white_paint.setTextSize(24 * dm.density);
		float textLenth = cur_white_paint.measureText(measureText);
		canvas.translate(-(dm.heightPixels + textLenth) / 2, 0);
		canvas.drawText(measureText, 0, 40 * dm.density, cur_white_paint);
		canvas.restore();
		if (isMeasureThoastText) {
			canvas.save();
			// The paint is shared, so its size must be set again before measuring. The text is
			// empty until a caller sets one.
			cur_white_paint.setTextSize(24);
			 textLenth = cur_white_paint.measureText(MeasureThoastText);
			canvas.rotate(-90, 0, 0);
			// The second offset places the prompt at the right, just left of the bar, using the
			// black paint's text size as a margin.
			canvas.translate(-(dm.heightPixels + textLenth) / 2, dm.widthPixels
					- buttomBarH
					- cur_black_paint.getTextSize());
			canvas.drawText(MeasureThoastText, 0, 0, cur_white_paint);
			canvas.restore();
		}
		// 绘制重力感应
		canvas.save();
		float string_h = cur_black_paint.getTextSize(), string_w = cur_black_paint
				.measureText(getOrientation(orientation_y));
		canvas.rotate(-90, 0, 0);
		canvas.translate(-(string_w / 2 + 25 * dm.density), (25 * dm.density - string_h / 2));
		canvas.drawText(getOrientation(orientation_y), 0, string_h, cur_black_paint);
		canvas.restore();

		// The indicator is red when the live pitch is more than 1 degree from the saved
		// "orientationY"; e.g. saved 30 with live 31.5 is red, while live 30.8 is green.
		float savedTiltY = sp.getFloat("orientationY", 0);
		if (savedTiltY < getOrientation_y() - 1 || savedTiltY > getOrientation_y() + 1) {
			circle_g_paint.setColor(Color.RED);
		} else
			circle_g_paint.setColor(Color.GREEN);
		canvas.drawCircle(25 * dm.density, 25 * dm.density, 20 * dm.density, circle_g_paint);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For orientation events, values[1] is pitch in degrees; only its magnitude is kept, so
		// tilting either way reads the same.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			float pitch = event.values[1];
			orientation_y = (Math.abs(pitch));
			invalidate();
		}
	}

}
