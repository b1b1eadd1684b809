/*
 * Callback for the view a drag started from, told the target and whether the drop succeeded.
 */
package cn.talsarel.neorecord.drag;

import android.view.View;

public interface DragSource {
	
	void onDropCompleted(View target, boolean success);

}
