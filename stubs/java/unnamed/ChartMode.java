package unnamed;

/**
 * Stand-in for achartengine's org.achartengine.chart.BarChart, under the name the decompiled code
 * gives it; only its nested bar-chart type (BarChart.Type, here Mode) is used.
 * Also called ChartOptions in the decompiled code: that is this class.
 */
public final class ChartMode {
    private ChartMode() {
    }

    public enum Mode {
        DEFAULT
    }
}
