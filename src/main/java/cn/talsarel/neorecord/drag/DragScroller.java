package cn.talsarel.neorecord.drag;

/**
 * Only the direction is given here. How far each call scrolls is up to the implementation.
 */
public interface DragScroller {
	/**
	 * 
	 * Scroll to the left. Used when drag a item and hover the left edge.
	 */
	void scrollLeft();

    /**

     * Scroll to the right. Used when drag a item and hover the right edge
     */
	void scrollRight();
}
