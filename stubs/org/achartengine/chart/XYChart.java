// Working replacement for AChartEngine's XYChart (called members only): draws the background, titles, labelled axes and legend of an x/y chart, and hands each series to the subclass.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.NumberFormat;

/**
 * Draws every series against the range of scale 0 alone, unlike AChartEngine's XYChart, which
 * keeps a range and y axis for each scale a series may name.
 */
public abstract class XYChart extends AbstractChart {
	protected XYMultipleSeriesDataset mDataset;
	protected XYMultipleSeriesRenderer mRenderer;

	public XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		mDataset = dataset;
		mRenderer = renderer;
	}

	public XYMultipleSeriesDataset getDataset() {
		return mDataset;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return mRenderer;
	}

	/** Draws one series; points holds x, y pixel pairs in x order. */
	protected abstract void drawSeries(Canvas canvas, Paint paint, float[] points,
			XYSeriesRenderer renderer, float pointSize);

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		XYMultipleSeriesRenderer r = mRenderer;
		XYSeries[] series = mDataset.getSeries();
		int[] m = r.getMargins();
		float labelSize = r.getLabelsTextSize();
		float titleSize = r.getAxisTitleTextSize();
		float chartTitleSize = r.getChartTitleTextSize();
		float legendRow = r.isShowLegend() ? labelSize * 1.5f : 0;
		// The margins hold the y labels; the titles and the x labels get rows of their own.
		float left = x + m[1] + (r.getYTitle().length() > 0 ? titleSize * 1.5f : 0);
		float top = y + m[0] + (r.getChartTitle().length() > 0 ? chartTitleSize * 1.5f : 0);
		float right = x + width - m[3];
		float bottom = y + height - m[2] - legendRow - labelSize * 1.5f
				- (r.getXTitle().length() > 0 ? titleSize * 1.5f : 0);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		if (r.isApplyBackgroundColor()) {
			paint.setColor(r.getMarginsColor());
			canvas.drawRect(x, y, x + width, y + height, paint);
			paint.setColor(r.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, paint);
		}

		double[] range = visibleRange(series);
		float scaleX = (float) ((right - left) / (range[1] - range[0]));
		float scaleY = (float) ((bottom - top) / (range[3] - range[2]));

		paint.setColor(r.getLabelsColor());
		paint.setTextSize(labelSize);
		paint.setTextAlign(Paint.Align.CENTER);
		double step = labelStep(range[1] - range[0]);
		NumberFormat format = labelFormat(step);
		for (long k = (long) Math.ceil(range[0] / step); k * step <= range[1]; k++) {
			float px = left + (float) (k * step - range[0]) * scaleX;
			canvas.drawText(format.format(k * step), px, bottom + labelSize * 1.2f, paint);
		}
		Paint.Align align = r.getYLabelsAlign();
		paint.setTextAlign(align);
		float labelX = align == Paint.Align.LEFT ? left + 4 : left - 4;
		step = labelStep(range[3] - range[2]);
		format = labelFormat(step);
		for (long k = (long) Math.ceil(range[2] / step); k * step <= range[3]; k++) {
			float py = bottom - (float) (k * step - range[2]) * scaleY;
			canvas.drawText(format.format(k * step), labelX, py + labelSize / 3, paint);
		}

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(chartTitleSize);
		canvas.drawText(r.getChartTitle(), (left + right) / 2, y + m[0] + chartTitleSize, paint);
		paint.setTextSize(titleSize);
		canvas.drawText(r.getXTitle(), (left + right) / 2,
				bottom + labelSize * 1.5f + titleSize * 1.2f, paint);
		canvas.save();
		canvas.rotate(-90, x + titleSize, (top + bottom) / 2);
		canvas.drawText(r.getYTitle(), x + titleSize, (top + bottom) / 2, paint);
		canvas.restore();

		paint.setColor(r.getAxesColor());
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);

		int count = Math.min(series.length, r.getSeriesRendererCount());
		if (r.isShowLegend()) {
			paint.setTextSize(labelSize);
			paint.setTextAlign(Paint.Align.LEFT);
			float lx = left;
			float ly = y + height - m[2] - labelSize / 3;
			for (int i = 0; i < count; i++) {
				paint.setColor(r.getSeriesRendererAt(i).getColor());
				canvas.drawRect(lx, ly - labelSize / 2, lx + labelSize, ly - labelSize / 3, paint);
				paint.setColor(r.getLabelsColor());
				canvas.drawText(series[i].getTitle(), lx + labelSize * 1.5f, ly, paint);
				lx += labelSize * 3 + paint.measureText(series[i].getTitle());
			}
		}

		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int i = 0; i < count; i++) {
			XYSeriesRenderer sr = r.getSeriesRendererAt(i);
			int n = series[i].getItemCount();
			float[] points = new float[2 * n];
			for (int j = 0; j < n; j++) {
				points[2 * j] = left + (float) (series[i].getX(j) - range[0]) * scaleX;
				points[2 * j + 1] = bottom - (float) (series[i].getY(j) - range[2]) * scaleY;
			}
			drawSeries(canvas, paint, points, sr, r.getPointSize());
			if (sr.isDisplayChartValues()) {
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(labelSize);
				paint.setTextAlign(Paint.Align.CENTER);
				for (int j = 0; j < n; j++) {
					canvas.drawText(format.format(series[i].getY(j)), points[2 * j],
							points[2 * j + 1] - r.getPointSize() - 4, paint);
				}
			}
		}
		canvas.restore();
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * The renderer's range of scale 0, with every bound that is unset or not finite taken from
	 * the data instead; an empty span is widened to one unit.
	 */
	private double[] visibleRange(XYSeries[] series) {
		double[] data = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
		for (XYSeries s : series) {
			if (s.getItemCount() > 0) {
				data[0] = Math.min(data[0], s.getMinX());
				data[1] = Math.max(data[1], s.getMaxX());
				data[2] = Math.min(data[2], s.getMinY());
				data[3] = Math.max(data[3], s.getMaxY());
			}
		}
		if (data[0] > data[1]) {
			data = new double[] {0, 1, 0, 1};
		}
		double[] set = mRenderer.getRange(0);
		double[] range = new double[4];
		for (int i = 0; i < 4; i++) {
			boolean usable = set != null && !Double.isNaN(set[i]) && !Double.isInfinite(set[i]);
			range[i] = usable ? set[i] : data[i];
		}
		for (int i = 0; i < 4; i += 2) {
			if (range[i + 1] <= range[i]) {
				range[i] -= 0.5;
				range[i + 1] = range[i] + 1;
			}
		}
		return range;
	}

	/** A round step (1, 2 or 5 times a power of ten) giving about six labels over the span. */
	private static double labelStep(double span) {
		double raw = span / 6;
		double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / magnitude;
		return (f < 1.5 ? 1 : f < 3 ? 2 : f < 7 ? 5 : 10) * magnitude;
	}

	private static NumberFormat labelFormat(double step) {
		NumberFormat format = NumberFormat.getInstance();
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(Math.max(0, (int) -Math.floor(Math.log10(step))));
		return format;
	}
}
