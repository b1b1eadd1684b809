// Working replacement for AChartEngine's XYMultipleSeriesRenderer (called members only): the chart-wide look, the per-series renderers and the visible range.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a single scale, so getScalesCount is always 1, unlike AChartEngine, where the number of
 * scales is chosen when the renderer is built.
 */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	/** One range {minX, maxX, minY, maxY} per scale; null until set. */
	private final double[][] mRanges = new double[1][];
	private String mChartTitle = "", mXTitle = "", mYTitle = "";
	private float mChartTitleTextSize = 15, mAxisTitleTextSize = 12, mLabelsTextSize = 10;
	private float mPointSize = 3;
	private boolean mApplyBackgroundColor;
	private int mBackgroundColor = Color.BLACK, mMarginsColor = Color.BLACK;
	private int mAxesColor = Color.LTGRAY, mLabelsColor = Color.LTGRAY;
	private Paint.Align mYLabelsAlign = Paint.Align.CENTER;
	private boolean mShowLegend = true;
	private int[] mMargins = {20, 30, 10, 20};

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public int getScalesCount() {
		return mRanges.length;
	}

	public void setRange(double[] range, int scale) {
		// Stores the caller's array itself, and getRange hands back that same array, or null for
		// an unset scale; AChartEngine copies the four bounds in and out.
		mRanges[scale] = range;
	}

	public double[] getRange(int scale) {
		return mRanges[scale];
	}

	public String getChartTitle() {
		return mChartTitle;
	}

	public void setChartTitle(String title) {
		mChartTitle = title;
	}

	public String getXTitle() {
		return mXTitle;
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public String getYTitle() {
		return mYTitle;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public float getChartTitleTextSize() {
		return mChartTitleTextSize;
	}

	public void setChartTitleTextSize(float size) {
		mChartTitleTextSize = size;
	}

	public float getAxisTitleTextSize() {
		return mAxisTitleTextSize;
	}

	public void setAxisTitleTextSize(float size) {
		mAxisTitleTextSize = size;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public float getPointSize() {
		return mPointSize;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public int getAxesColor() {
		return mAxesColor;
	}

	public void setAxesColor(int color) {
		mAxesColor = color;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public Paint.Align getYLabelsAlign() {
		return mYLabelsAlign;
	}

	public void setYLabelsAlign(Paint.Align align) {
		mYLabelsAlign = align;
	}

	public boolean isShowLegend() {
		return mShowLegend;
	}

	public void setShowLegend(boolean show) {
		mShowLegend = show;
	}

	/** Top, left, bottom, right, in pixels. */
	public int[] getMargins() {
		return mMargins;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	/** GraphicalView here has no touch zoom or pan, so there is nothing for these limits to bound. */
	public void setZoomLimits(double[] limits) {
	}

	public void setPanLimits(double[] limits) {
	}

	/** GraphicalView here takes no touches, so a scrolling parent gets them anyway. */
	public void setInScroll(boolean inScroll) {
	}
}
