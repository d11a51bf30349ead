package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for achartengine's org.achartengine.renderer.XYMultipleSeriesRenderer, under the name
 * the decompiled code gives it: the look of a whole chart (axes, labels, legend, colours) and one
 * SeriesRenderer per series. The values are kept; the chart view draws nothing.
 */
public class ChartRenderer {
    private final List<SeriesRenderer> seriesRenderers = new ArrayList<>();
    private final Map<Double, String> xTextLabels = new LinkedHashMap<>();
    /**
     * Only one x range and one y range are kept. The real renderer keeps a range for each scale,
     * and its calls without a scale argument use scale 0; its overloads that take a scale are not
     * here.
     */
    private double xAxisMin = Double.MAX_VALUE;
    private double xAxisMax = -Double.MAX_VALUE;
    private double yAxisMin = Double.MAX_VALUE;
    private double yAxisMax = -Double.MAX_VALUE;
    private float textSize = 10;
    private float titleTextSize = 15;
    private float axisTitleTextSize = 12;
    private float labelsTextSize = 10;
    private float xLabelsTextSize = 10;
    private float yLabelsTextSize = 10;
    private float legendTextSize = 12;
    private float xLabelsAngle;
    private int titleColor = 0xffffffff;
    private int axisColor = 0xffc0c0c0;
    private int labelsColor = 0xffc0c0c0;
    private int xLabelsColor = 0xffc0c0c0;
    private int gridColor = 0x4bc0c0c0;
    private int backgroundColor;
    private int marginsColor;
    private double barSpacing;
    private boolean showLegend = true;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;

    public void addSeriesRenderer(SeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    public SeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    /** A text label shown at x instead of the number. */
    public void addXTextLabel(double x, String text) {
        xTextLabels.put(x, text);
    }

    public String getXTextLabel(double x) {
        return xTextLabels.get(x);
    }

    public void setXAxisMin(double min) {
        xAxisMin = min;
    }

    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMax(double max) {
        xAxisMax = max;
    }

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setYAxisMin(double min) {
        yAxisMin = min;
    }

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMax(double max) {
        yAxisMax = max;
    }

    public double getYAxisMax() {
        return yAxisMax;
    }

    /**
     * Unlike the real renderer, none of the sizes, colours, bar spacing, legend, pan or zoom
     * values set from here on can be read back; they only stay in these fields.
     */
    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTitleTextSize(float size) {
        titleTextSize = size;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setXLabelsTextSize(float size) {
        xLabelsTextSize = size;
    }

    public void setYLabelsTextSize(float size) {
        yLabelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void setXLabelsAngle(float angle) {
        xLabelsAngle = angle;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public void setAxisColor(int color) {
        axisColor = color;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    /** Space between bars, as a fraction of a bar's width. */
    public void setBarSpacing(double spacing) {
        barSpacing = spacing;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        panXEnabled = enabledX;
        panYEnabled = enabledY;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        zoomXEnabled = enabledX;
        zoomYEnabled = enabledY;
    }
}
