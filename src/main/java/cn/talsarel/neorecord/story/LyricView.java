/*
 * A ListView subclass whose three constructors only forward to ListView, so it can be built in
 * code or inflated from layout XML.
 */
package cn.talsarel.neorecord.story;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 歌词列表，布局中使用
 */
public class LyricView extends ListView {

	public LyricView(Context context) {
		super(context);
	}

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LyricView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
