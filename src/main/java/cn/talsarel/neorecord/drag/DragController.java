package cn.talsarel.neorecord.drag;

import android.view.View;

/**
 * Interface fields are implicitly public static final. DRAG_ACTION_MOVE and DRAG_ACTION_COPY are
 * the values meant for dragAction.
 */
public interface DragController {
	/**
	 * Indicates the drag is a move.
	 */
	public static int DRAG_ACTION_MOVE = 0;

	/**
	 * Indicates the drag is a copy.
	 */
	public static int DRAG_ACTION_COPY = 1;

	/**
	 * Interface to receive notifications when a drag starts or stops
	 */
	interface DragListener {
		/**
		 * A drag has begun
		 */
		void onDragStart(View source, DragSource dragSource, Object info, int dragAction);

		/**
		 * The drag has ended.
		 */
		void onDragEnd();
	}

	

	/**
	 * Starts a drag.
	 */
	void startDrag(View v, DragSource source, Object dragInfo, int dragAction);

}
