// Working replacement for AChartEngine's LineChart (called members only): draws each series as a line, solid or dashed, with its points marked.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class LineChart extends XYChart {

	public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(dataset, renderer);
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, float[] points,
			XYSeriesRenderer renderer, float pointSize) {
		float width = renderer.getLineWidth();
		paint.setColor(renderer.getColor());
		paint.setStrokeWidth(width);
		paint.setStyle(Paint.Style.STROKE);
		if (renderer.getStroke() != null) {
			float[] intervals = renderer.getStroke().getIntervals().clone();
			for (int i = 0; i < intervals.length; i++) {
				// Multiplies each dash length by the line width, so BasicStroke intervals count in
				// line widths here; AChartEngine passes them to the dash effect as pixels.
				intervals[i] *= width;
			}
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setPathEffect(new DashPathEffect(intervals, 0));
		}
		Path path = new Path();
		for (int i = 0; i < points.length; i += 2) {
			if (i == 0) {
				path.moveTo(points[i], points[i + 1]);
			} else {
				path.lineTo(points[i], points[i + 1]);
			}
		}
		canvas.drawPath(path, paint);
		paint.setPathEffect(null);

		if (renderer.getPointStyle() == PointStyle.CIRCLE) {
			paint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			for (int i = 0; i < points.length; i += 2) {
				canvas.drawCircle(points[i], points[i + 1], pointSize, paint);
			}
		} else {
			paint.setStrokeCap(Paint.Cap.ROUND);
			canvas.drawPoints(points, paint);
		}
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStrokeWidth(0);
	}
}
