package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for achartengine's org.achartengine.model.XYMultipleSeriesDataset, under the name the
 * decompiled code gives it (also called SeriesSet there: that is this class): the series of a
 * chart.
 */
public class SeriesDataset {
    private final List<BarSeries> series = new ArrayList<>();

    public void addSeries(BarSeries s) {
        series.add(s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public BarSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
