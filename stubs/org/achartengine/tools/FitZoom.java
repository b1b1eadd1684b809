// Working replacement for AChartEngine's FitZoom (called members only): sets each scale's range to the extent of its series.
package org.achartengine.tools;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class FitZoom {
	protected AbstractChart mChart;
	protected XYMultipleSeriesRenderer mRenderer;

	public FitZoom(AbstractChart chart) {
		mChart = chart;
		mRenderer = ((XYChart) chart).getRenderer();
	}

	/** A scale with no points keeps its range. */
	public void apply() {
		XYSeries[] series = ((XYChart) mChart).getDataset().getSeries();
		for (int i = 0; i < mRenderer.getScalesCount(); i++) {
			double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
			for (XYSeries s : series) {
				if (s.getScaleNumber() == i && s.getItemCount() > 0) {
					range[0] = Math.min(range[0], s.getMinX());
					range[1] = Math.max(range[1], s.getMaxX());
					range[2] = Math.min(range[2], s.getMinY());
					range[3] = Math.max(range[3], s.getMaxY());
				}
			}
			if (range[0] <= range[1]) {
				mRenderer.setRange(range, i);
			}
		}
	}
}
