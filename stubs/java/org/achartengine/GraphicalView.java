package org.achartengine;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for achartengine's GraphicalView (achartengine is not on Maven Central): the view a
 * chart is shown in. The chart's data and renderer stay in the objects the code built
 * (unnamed.SeriesDataset, unnamed.ChartRenderer); this view draws nothing.
 */
public class GraphicalView extends View {

    public GraphicalView(Context context) {
        super(context);
    }

    /** Redraws the chart. */
    public void repaint() {
        postInvalidate();
    }
}
