/*
 * A LinearLayout that, on every measure pass, compares the height it is offered with the visible
 * window area and tells its listener whether the soft keyboard appears to be shown. Nothing is
 * reported until a listener is set, and the context must be an Activity.
 */
package cn.talsarel.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

public class KbMonitorLayout extends LinearLayout {
	private Rect rect = new Rect();
	private Listener listener;

	public KbMonitorLayout(Context context) {
		super(context);
	}

	public KbMonitorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (listener != null) {
			// A context that is not an Activity throws ClassCastException here.
			Activity activity = (Activity) getContext();
			Window win = activity.getWindow();
			if (win != null) {
				win.getDecorView().getWindowVisibleDisplayFrame(rect);
				if (!rect.isEmpty()) {
					int statusBarHeight = rect.top;
					int screenHeight = activity.getWindowManager()
							.getDefaultDisplay().getHeight();
					// For example, a screen height of 1920, a status bar of 50 and an offered
					// height of 1200 give 670, so the keyboard counts as shown. An offered height
					// of 1870 gives 0, so it counts as hidden.
					int diff = screenHeight - statusBarHeight
							- View.MeasureSpec.getSize(heightMeasureSpec);
					// A height loss of more than 128px is taken as the soft keyboard being shown.
					listener.onSoftKeyboardShown(diff > 128);
				}
			}
		}
		// The normal measure still has to run, whatever the listener did.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public interface Listener {
		public void onSoftKeyboardShown(boolean isShowing);
	}
}
