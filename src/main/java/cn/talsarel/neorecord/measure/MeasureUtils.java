/*
 * Builds and refreshes achartengine line charts that plot height in centimetres or weight in
 * kilograms against month age, between dotted lower and upper reference curves. The curves come
 * from paired static tables chosen by sex and measure, and each table index is used as the x
 * value. buildEmptyMeasureChartView assembles the dataset and renderer, checks that their series
 * counts agree, then adds an empty third series with a solid renderer for the child's own values.
 * resetMeasureDataset later rebuilds the same three series in the same order, so each series keeps
 * lining up with its renderer by index.
 */
package cn.talsarel.neorecord.measure;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import cn.talsarel.utils.Config;
import cn.talsarel.yiqian.R;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class MeasureUtils {

    /**
     * Lower reference heights for boys in centimetres, with value i plotted at month i; its length
     * must equal BOY_HEIGHT_H's, or building the chart throws IllegalArgumentException.
     */
    public static final double[] BOY_HEIGHT_L = {
        45.9, 49.7, 52.9, 55.8, 58.8, 60.5, 62.4, 64.1, 65.7, 67.0, 68.3, 69.6, 70.7, 71.8, 72.8, 73.7, 74.6, 75.5, 76.3, 77.1,
        77.9, 78.7, 79.4, 80.2, 80.9, 81.7, 82.4, 83.2, 83.9, 84.7, 85.4, 86.2, 86.9, 87.6, 88.2, 88.8, 89.7, 90.4, 90.9, 91.1,
        91.8, 92.2, 92.9, 93.5, 94.0, 94.5, 95.0, 95.8, 96.6, 97.1, 97.7, 98.1, 98.6, 99.0, 99.5, 100.0, 100.5, 101.1, 101.5, 101.9,
        102.1, 102.6, 103.1, 103.5, 104.1, 104.8, 105.1, 105.5, 106.0, 106.3, 106.6, 107.1, 107.6, 108.1, 108.5, 109.0, 109.3, 109.8
    };
    /**
     * Upper reference heights for boys, paired index by index with BOY_HEIGHT_L.
     */
    public static final double[] BOY_HEIGHT_H = {
        55.1, 59.2, 63.2, 66.4, 69.1, 71.3, 73.2, 74.8, 76.3, 77.6, 78.9, 80.2, 81.5, 82.7, 84.0, 85.1, 86.3, 87.4, 88.5, 89.5,
        90.6, 91.6, 92.5, 93.5, 94.4, 95.2, 96.1, 96.9, 97.6, 98.4, 99.2, 99.9, 100.6, 101.4, 102.1, 102.8, 103.8, 104.8, 105.7, 106.5,
        107.4, 108.2, 109.0, 109.8, 110.5, 111.3, 112.1, 113.0, 113.6, 114.4, 115.1, 115.8, 116.6, 117.2, 117.9, 118.5, 119.0, 119.5,
        120.0, 120.7, 121.0, 121.6, 122.0, 122.6, 123.0, 123.8, 124.1, 124.7, 125.2, 125.8, 126.2, 126.8, 127.1, 127.7, 128.0, 128.6, 129.1, 129.7
    };
    /**
     * Lower reference heights for girls, paired index by index with GIRL_HEIGHT_H.
     */
    public static final double[] GIRL_HEIGHT_L = {
        45.5, 49.0, 52.0, 54.6, 56.9, 58.9, 60.6, 62.2, 63.7, 65.0, 66.2, 67.5, 68.6, 69.8, 70.8, 71.9, 72.9, 73.8, 74.8, 75.7,
        76.6, 77.4, 78.3, 79.1, 79.9, 80.7, 81.5, 82.3, 83.0, 83.8, 84.5, 85.2, 85.9, 86.6, 87.2, 87.8, 88.7, 89.4, 89.9, 90.1,
        90.8, 91.2, 91.9, 92.5, 93.0, 93.5, 94.0, 94.8, 95.6, 96.1, 96.7, 97.1, 97.6, 98.0, 98.5, 99.0, 99.5, 100.1, 100.5, 100.9,
        101.1, 101.6, 102.1, 102.5, 103.1, 103.8, 104.1, 104.5, 105.0, 105.3, 105.6, 106.1, 106.6, 107.1, 107.5, 108.0, 108.3, 108.8
    };
    /**
     * Upper reference heights for girls; its length must equal GIRL_HEIGHT_L's.
     */
    public static final double[] GIRL_HEIGHT_H = {
        54.2, 58.1, 61.6, 64.5, 67.1, 69.3, 71.2, 72.9, 74.5, 75.9, 77.3, 78.7, 80.0, 81.2, 82.5, 84.7, 84.8, 86.0, 87.1, 88.1,
        89.2, 90.2, 91.1, 92.1, 93.0, 93.9, 94.9, 95.7, 96.5, 97.3, 98.1, 98.9, 99.7, 100.5, 101.2, 102.0, 102.8, 103.8, 104.6, 105.6,
        106.1, 107.0, 107.6, 108.4, 108.9, 109.5, 110.1, 111.0, 111.8, 112.4, 113.1, 113.8, 114.5, 115.0,
        115.6, 116.1, 116.8, 117.2, 118.0, 118.5, 119.1, 119.8, 120.5, 121.0, 121.6, 122.1, 122.6, 123.1, 123.6,
        124.2, 124.9, 125.5, 126.0, 126.4, 127.0, 127.5, 128.1, 129.0
    };
    /**
     * Lower reference weights for boys in kilograms, paired with BOY_WEIGHT_H.
     */
    public static final double[] BOY_WEIGHT_L = {
        2.4, 2.9, 3.5, 4.1, 4.7, 5.3, 5.9, 6.4, 6.9, 7.2, 7.6, 7.9, 8.1, 8.3, 8.5,
        8.7, 8.8, 9.0, 9.1, 9.2, 9.4, 9.5, 9.7, 9.8, 9.9, 10.2, 10.1, 10.3, 10.5, 10.6,
        10.8, 10.9, 11.0, 11.1, 11.2, 11.3, 11.5, 11.7, 12.0, 12.2, 12.3, 12.4, 12.5, 12.6,
        12.8, 12.9, 13.0, 13.2, 13.4, 13.6, 13.7, 13.8,
        14.0, 14.1, 14.2, 14.3, 14.4, 14.5, 14.7, 14.8, 14.9, 15.0, 15.1, 15.2,
        15.3, 15.4, 15.6, 15.8, 16.0, 16.1, 16.2, 16.4, 16.6, 16.7, 16.8, 16.9, 17.0, 17.1
    };
    /**
     * Upper reference weights for boys, paired with BOY_WEIGHT_L.
     */
    public static final double[] BOY_WEIGHT_H = {
        4.3, 5.6, 6.8, 7.7, 8.5, 9.2, 9.8, 10.3, 10.8, 11.3, 11.7, 12.0, 12.4, 12.7, 13.0, 13.2, 13.5, 13.7,
        13.9, 14.1, 14.4, 14.6, 14.8, 15.0, 15.2, 15.7, 15.8, 15.9, 16.2, 16.5, 16.7,
        16.9, 17.2, 17.4, 17.7, 17.9, 18.3, 18.8, 19.1, 19.4, 19.7, 19.9, 20.1, 20.3, 20.6, 20.8, 21.0, 21.2, 21.5,
        21.7, 22.0, 22.1, 22.4, 22.6, 22.7, 22.9, 23.1, 23.3, 23.5, 23.8, 24.0,
        24.2, 24.6, 24.8, 25.1, 25.3, 25.7, 25.8, 26.2, 26.5, 26.8, 27.1, 27.3, 27.6, 27.8, 28.0, 28.3, 28.5
    };
    /**
     * Lower reference weights for girls in kilograms, paired with GIRL_WEIGHT_H.
     */
    public static final double[] GIRL_WEIGHT_L = {
        2.2, 2.8, 3.3, 3.9, 4.5, 5.0, 5.5, 5.9, 6.3, 6.6, 6.9, 7.2, 7.4, 7.6, 7.8,
        8.0, 8.2, 8.3, 8.5, 8.6, 8.8, 9.0, 9.1, 9.3, 9.4, 9.6, 9.7, 9.9, 10.1, 10.2,
        10.3, 10.5, 10.6, 10.8, 10.9, 11.0, 11.2, 11.5, 11.6, 11.8, 12.0, 12.1,
        12.2, 12.3, 12.4, 12.5, 12.6, 12.8, 13.0, 13.1, 13.2, 13.3, 13.4, 13.5,
        13.6, 13.7, 13.8, 13.9, 14.0, 14.1, 14.2, 14.3, 14.4, 14.5, 14.6, 14.7,
        14.7, 14.8, 14.9, 15.0, 15.1, 15.2, 15.3, 15.5, 15.6, 15.8, 15.8, 15.9
    };
    /**
     * Upper reference weights for girls, paired with GIRL_WEIGHT_L.
     */
    public static final double[] GIRL_WEIGHT_H = {
        4.0, 5.1, 6.1, 7.0, 7.7, 8.4, 9.0, 9.6, 10.1, 10.5, 10.9, 11.3, 11.6, 11.9,
        12.2, 12.4, 12.6, 12.9, 13.1, 13.3, 13.5, 13.8, 14.0, 14.2, 14.5, 14.7,
        15.0, 15.3, 15.6, 15.8, 16.2, 16.4, 16.8, 17.0, 17.3, 17.7, 17.9, 18.4,
        18.7, 19.0, 19.3, 19.5, 19.7, 19.9, 20.2, 20.4, 20.6, 20.8, 21.1, 21.3, 21.6, 21.7,
        22.0, 22.2, 22.3, 22.5, 22.7, 22.9, 23.1, 23.4, 23.6, 23.8,
        24.2, 24.4, 24.7, 24.9, 25.3, 25.4, 25.8, 26.1, 26.4, 26.7, 26.9, 27.2, 27.4, 27.6, 27.9, 28.1
    };
    
    /**
     * Returns a view whose tag is the LineChart, so the chart, and through it the dataset, can be
     * recovered from the view alone; the child's series starts empty.
     */
    public static GraphicalView buildEmptyMeasureChartView(Context context, boolean boy, boolean height) {
        // Creating an XYMultipleSeriesDataset for multiple series
        XYMultipleSeriesDataset dataset = buildMeasureDataset(boy, height);
        // Renderer for the lower and upper reference lines
        XYMultipleSeriesRenderer renderer = buildMeasureRenderer(context);
        
        // Checked while each side holds exactly two entries (low and high); the current series and
        // its renderer are then added as a pair, so both counts stay equal at three.
        checkParameters(dataset, renderer);
        
        String currentName = height ? "身高" : "体重";
        String title = height ? "身高(厘米)" : "体重(公斤)";
        
        renderer.setXTitle("月龄");
        renderer.setYTitle(title);
        renderer.setChartTitle("虚线为参考上限和下限");
        
        XYSeries currentSeries = new XYSeries(currentName);
        dataset.addSeries(currentSeries);
        
        XYSeriesRenderer currentRenderer = new XYSeriesRenderer();
        // Third renderer, matched by index to the third series; the solid line and filled circles
        // set it apart from the dotted reference lines.
        currentRenderer.setColor(context.getResources().getColor(R.color.title_btn_txt_colors));
        currentRenderer.setPointStyle(PointStyle.CIRCLE);
        currentRenderer.setLineWidth(3.0f);
        currentRenderer.setFillPoints(true);
        renderer.addSeriesRenderer(currentRenderer);
        
        LineChart lineChart = new LineChart(dataset, renderer);
        GraphicalView gv = new GraphicalView(context, lineChart);
        
        gv.setTag(lineChart);
        
        return gv;
    }
    
    /**
     * Rebuilds an existing dataset in place for another sex or measure, in the order lower, upper,
     * then an empty current series, as buildEmptyMeasureChartView creates them. A null dataset is
     * ignored, and axis titles live on the renderer, which is not touched here.
     */
    public static void resetMeasureDataset(XYMultipleSeriesDataset dataset, boolean boy, boolean height) {
        if (dataset != null) {
            // Removing from the last index down keeps earlier indices from shifting mid-loop.
            for (int i = dataset.getSeriesCount() - 1; i >= 0; i--) {
                dataset.removeSeries(i);
            }
            
            double[] lowValues = null;
            double[] highValues = null;
            if (boy) {
                if (height) {
                    lowValues = BOY_HEIGHT_L;
                    highValues = BOY_HEIGHT_H;
                } else {
                    lowValues = BOY_WEIGHT_L;
                    highValues = BOY_WEIGHT_H;
                }
            } else {
                if (height) {
                    lowValues = GIRL_HEIGHT_L;
                    highValues = GIRL_HEIGHT_H;
                } else {
                    lowValues = GIRL_WEIGHT_L;
                    highValues = GIRL_WEIGHT_H;
                }
            }
            
            // Guards the pairing, because both curves must cover the same months.
            if (lowValues.length != highValues.length)
                throw new IllegalArgumentException("成长指标的标准数据错误");
            int length = lowValues.length;
            
            XYSeries barLowSeries = new XYSeries("下限");
            for (int i = 0; i < length; i++) {
                barLowSeries.add(i, lowValues[i]);
            }
            // Order matters: series 0 and 1 take the two dotted renderers built by
            // buildMeasureRenderer.
            dataset.addSeries(barLowSeries);
            
            XYSeries barHighSeries = new XYSeries("上限");
            for (int i = 0; i < length; i++) {
                barHighSeries.add(i, highValues[i]);
            }
            dataset.addSeries(barHighSeries);
            
            XYSeries currentSeries = new XYSeries(height ? "身高" : "体重");
            dataset.addSeries(currentSeries);
        }
    }
    
    /**
     * Builds the shared chart style with two dotted renderers, one per reference series, in the
     * order buildMeasureDataset adds them.
     */
    private static XYMultipleSeriesRenderer buildMeasureRenderer(Context context) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        
        int length = 2;
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(context.getResources().getColor(R.color.measure_title_color));
            r.setPointStyle(PointStyle.POINT);
            r.setStroke(BasicStroke.DOTTED);
            r.setDisplayChartValues(false);
            r.setLineWidth(3.0f);
            renderer.addSeriesRenderer(r);
        }
        
        renderer.setApplyBackgroundColor(true);
        // Background and margins share one colour so the chart area and its border blend.
        renderer.setBackgroundColor(Color.rgb(235, 245, 244));
        renderer.setMarginsColor(Color.rgb(235, 245, 244));
        renderer.setAxesColor(context.getResources().getColor(R.color.measure_title_color));
        renderer.setLabelsColor(context.getResources().getColor(R.color.measure_title_color));

        // Sizes are given in density-independent units and scaled to pixels; at density 2.0 the
        // points are 8 px, labels 24 px and the base margin 12 px.
        float ratio = Config.getDisplayMetrics(context).density;

        renderer.setPointSize(4 * ratio);
        renderer.setLabelsTextSize(12 * ratio);
        renderer.setAxisTitleTextSize(12 * ratio);
        renderer.setChartTitleTextSize(10 * ratio);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setShowLegend(false);

        int margin = (int) (6 * ratio);
        // achartengine margins run top, left, bottom, right, so the left margin is five times the
        // others (60 px at density 2.0), making room for the right-aligned Y labels.
        renderer.setMargins(new int[] {margin, 5 * margin, margin, margin});
        renderer.setZoomLimits(new double[] {1, 1, 1, 1});
        renderer.setPanLimits(new double[] {0, 0, 0, 0});
        renderer.setInScroll(true);
        return renderer;
    }
    
    /**
     * Holds only the two reference series, with x running from 0 to length-1; BOY_HEIGHT_L gives
     * points (0, 45.9), (1, 49.7) and so on.
     */
    private static XYMultipleSeriesDataset buildMeasureDataset(boolean boy, boolean height) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        double[] lowValues = getLowValues(boy, height);
        double[] highValues = getHighValues(boy, height);

        if (lowValues.length != highValues.length)
            throw new IllegalArgumentException("成长指标的标准数据错误");
        int length = lowValues.length;

        XYSeries barLowSeries = new XYSeries("下限");
        for (int i = 0; i < length; i++) {
            barLowSeries.add(i, lowValues[i]);
        }
        dataset.addSeries(barLowSeries);

        XYSeries barHighSeries = new XYSeries("上限");
        for (int i = 0; i < length; i++) {
            barHighSeries.add(i, highValues[i]);
        }
        dataset.addSeries(barHighSeries);

        return dataset;
    }
    
    /**
     * achartengine pairs renderer i with series i, so the counts must match before a chart is
     * built.
     */
    private static void checkParameters(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
        }
    }
    
    /**
     * Picks the upper table by sex, then by height versus weight; it returns the shared static
     * array itself, so callers must not write into it.
     */
    public static double[] getHighValues(boolean boy, boolean height) {
        return boy ? (height ? BOY_HEIGHT_H : BOY_WEIGHT_H) : (height ? GIRL_HEIGHT_H : GIRL_WEIGHT_H);
    }
    
    /**
     * Lower-table counterpart of getHighValues, used together with it by buildMeasureDataset.
     */
    public static double[] getLowValues(boolean boy, boolean height) {
        return boy ? (height ? BOY_HEIGHT_L : BOY_WEIGHT_L) : (height ? GIRL_HEIGHT_L : GIRL_WEIGHT_L);
    }
    
    
}
