// Working replacement for AChartEngine's BasicStroke (called members only): the dash pattern of a series line.
package org.achartengine.renderer;

public class BasicStroke {
	public static final BasicStroke DOTTED = new BasicStroke(new float[] {0.1f, 2});

	private final float[] mIntervals;

	public BasicStroke(float[] intervals) {
		mIntervals = intervals;
	}

	/** On and off lengths, in line widths. */
	public float[] getIntervals() {
		return mIntervals;
	}
}
