// Working replacement for AChartEngine's XYSeries (called members only): a titled series of points kept in x order.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final String mTitle;
	private final List<Double> mX = new ArrayList<Double>();
	private final List<Double> mY = new ArrayList<Double>();
	private double mMinX = Double.MAX_VALUE, mMaxX = -Double.MAX_VALUE;
	private double mMinY = Double.MAX_VALUE, mMaxY = -Double.MAX_VALUE;

	public XYSeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	/** Inserts after the points with an x not greater, so the series stays in x order. */
	public synchronized void add(double x, double y) {
		int i = mX.size();
		while (i > 0 && mX.get(i - 1) > x) {
			i--;
		}
		mX.add(i, x);
		mY.add(i, y);
		mMinX = Math.min(mMinX, x);
		mMaxX = Math.max(mMaxX, x);
		mMinY = Math.min(mMinY, y);
		mMaxY = Math.max(mMaxY, y);
	}

	/** Every series is drawn against the renderer's one scale. */
	public int getScaleNumber() {
		return 0;
	}

	public synchronized int getItemCount() {
		return mX.size();
	}

	public synchronized double getX(int index) {
		return mX.get(index);
	}

	public synchronized double getY(int index) {
		return mY.get(index);
	}

	public double getMinX() {
		return mMinX;
	}

	public double getMaxX() {
		return mMaxX;
	}

	public double getMinY() {
		return mMinY;
	}

	public double getMaxY() {
		return mMaxY;
	}
}
