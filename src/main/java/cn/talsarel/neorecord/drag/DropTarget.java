package cn.talsarel.neorecord.drag;

/**
 * Every callback gets the same argument set: the drag source, the x and y position, the x and y
 * offsets, and the dragInfo object. acceptDrop is the only callback that returns a decision.
 */
public interface DropTarget {
	/**
	 * 
	 * Handle an object being dropped on the DropTarget
	 */
	void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo);

	/**
	 * 
	 * A drag has entered your area
	 */
	void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo);

	/**
	 * 
	 * A drag is over your area. Consumers of this event are responsible for handling scroll 
     * left or right by themselves.
	 */
	void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo);

	/**
	 * A drag has left your area 
	 */
	void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo);

	/**
     *
	 * Check if a DropSource can be dropped into your area.
	 */
	boolean acceptDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo);

}
