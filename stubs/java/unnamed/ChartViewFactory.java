package unnamed;

import android.content.Context;

import org.achartengine.GraphicalView;

/**
 * Stand-in for achartengine's org.achartengine.ChartFactory, under the name the decompiled code
 * gives it (also called ChartHelper there, with createChartView for getChartView: that is this
 * class and method). getChartView is ChartFactory.getBarChartView: like it, it refuses a dataset
 * and renderer without the same number of series. The view draws nothing; the data stays in the
 * dataset and renderer.
 */
public final class ChartViewFactory {
    private ChartViewFactory() {
    }

    public static GraphicalView getChartView(Context context, SeriesDataset dataset,
                                             ChartRenderer renderer, ChartMode.Mode mode) {
        if (dataset == null || renderer == null
                || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException(
                    "Dataset and renderer should be not null and should have the same number of series");
        }
        return new GraphicalView(context);
    }
}
