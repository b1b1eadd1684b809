// Working replacement for AChartEngine's PointStyle (called members only): how a series marks its points.
package org.achartengine.chart;

public enum PointStyle {
	/** A circle of the renderer's point size. */
	CIRCLE,
	/** A dot as wide as the line. */
	POINT
}
