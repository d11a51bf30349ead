package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for achartengine's org.achartengine.model.CategorySeries, under the name the decompiled
 * code gives it (also called SeriesBuilder there: that is this class): a titled list of values.
 * build() is CategorySeries.toXYSeries(): a copy of the values, the i-th at x = i + 1.
 */
public class BarSeries {
    private final String title;
    private final List<Double> values = new ArrayList<>();

    public BarSeries(String title) {
        this.title = title;
    }

    public void add(double value) {
        values.add(value);
    }

    public BarSeries build() {
        BarSeries copy = new BarSeries(title);
        copy.values.addAll(values);
        return copy;
    }

    public String getTitle() {
        return title;
    }

    public int getItemCount() {
        return values.size();
    }

    /** The value of item index (at x = index + 1). */
    public double getValue(int index) {
        return values.get(index);
    }
}
