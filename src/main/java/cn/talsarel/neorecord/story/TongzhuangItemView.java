/*
 * Draws a colour-block item view whose height is always three quarters of its width. On the left
 * is a dark gray square with sides equal to the height. The strip to its right is split into red,
 * green and blue bands of equal height, and a white outline is drawn around the whole view.
 */
package cn.talsarel.neorecord.story;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class TongzhuangItemView extends View {

	
	
	public TongzhuangItemView(Context context) {
		super(context);
		
	}
	
	public TongzhuangItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public TongzhuangItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// The height is the width times 3, shifted right by 2, which is an integer width·3/4: a
		// width of 400 gives a height of 300, and a width of 10 gives 7.
		setMeasuredDimension(width, (width * 3) >> 2);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
    @SuppressLint("DrawAllocation") protected void onDraw(Canvas canvas) { 
        super.onDraw(canvas);
    	
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        Log.d("XXXX", String.format("onDraw, canvas, w=%d, h=%d", w, h));
        
        // 灰色色块
        if(w != 0 && h != 0){
            Paint p = new Paint();
            p.setColor(Color.DKGRAY);
            canvas.drawRect(0, 0, h, h, p );
            
            // 红色色块
            Paint p0 = new Paint();
            p0.setColor(Color.RED);
            // With w=400 and h=300, the gray square covers x 0–300, and the bands cover x 300–400
            // with y ranges 0–100, 100–200 and 200–300.
            canvas.drawRect(h, 0, w, h / 3, p0 );
            
            // 绿色色块
            p0 = new Paint();
            p0.setColor(Color.GREEN);
            canvas.drawRect(h, h / 3, w, h * 2 / 3, p0 );

            // 蓝色色块
            p0 = new Paint();
            p0.setColor(Color.BLUE);
            canvas.drawRect(h, h * 2 / 3, w, h, p0 );
            
            // 白色边框
            p0 = new Paint();
            p0.setColor(Color.WHITE);
            p0.setStyle(Paint.Style.STROKE);
            // The STROKE style draws only the white border, so the coloured blocks stay visible
            // inside it.
            canvas.drawRect(0, 0, w, h, p0 );
        }
    }
	
}
