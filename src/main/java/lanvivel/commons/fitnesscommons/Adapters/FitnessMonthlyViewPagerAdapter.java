/*
 * Builds one swipeable page per entry in the graph list, and each page holds a month label and a
 * bar chart of daily step counts. instantiateItem inflates the page and stores the entry's day
 * count, step array and y-axis ceiling in adapter fields. It then calls refreshChart, which reads
 * those fields through createDataset, createRenderer and configureRenderer to draw into the page's
 * chart container. Because those fields are shared, refreshChart draws whichever page was
 * instantiated most recently. destroyItem detaches a page when the pager drops it.
 */
package lanvivel.commons.fitnesscommons.Adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import lanvivel.commons.fitnesscommons.model.FitnessGraphData;

import java.util.ArrayList;

import org.achartengine.GraphicalView;

import unnamed.R;
import unnamed.AppContext;
import unnamed.SeriesRenderer;
import unnamed.BarSeries;
import unnamed.ChartViewFactory;
import unnamed.ChartMode;
import unnamed.ChartRenderer;
import unnamed.Logger;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.SeriesDataset;

public class FitnessMonthlyViewPagerAdapter extends PagerAdapter {

    private final static String TAG = "FitnessMonthlyViewPagerAdapter";

    private TextView mMonthTextview;
    private int mSavedSteps;
    private int mDefaultSteps;
    LayoutInflater mInflater;
    int monthEndDay;
    /**
     * Step counts indexed by day of month; index 0 is never read, and days sit at indices 1 to
     * monthEndDay.
     */
    int[] noOfSteps = null;
    ArrayList<FitnessGraphData> mGraphListData;
    private Context mContext;
    private LinearLayout chartContainer;

    public FitnessMonthlyViewPagerAdapter(Context context, ArrayList<FitnessGraphData> graphListData) {
        mContext = context;
        mGraphListData = graphListData;
    }

    @Override
    public int getCount() {
        return mGraphListData.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view itself as the key object, so an identity
        // comparison is enough to match them.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // The saved daily target becomes the default y-axis ceiling; mDefaultSteps is never
        // assigned in this class, so the fallback is 0.
        mSavedSteps = PreferenceHelper.get(AppContext.getContext(), PrefKey.FITNESS_TARGET_SET, mDefaultSteps);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = mInflater.inflate(R.layout.fitness_graph_layout, container, false);
        mMonthTextview = (TextView) itemView.findViewById(R.id.fitnesshistory_text);
        chartContainer = (LinearLayout) itemView.findViewById(R.id.fitnesshistory_chart);

        String date = mGraphListData.get(position).getDate();
        // The date is split on hyphens and its third part is parsed as the number of days to draw,
        // so a third part of 28 gives 28 bars. Fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        String splitDate[] = date.split("-");
        String previousDate = splitDate[2];
        monthEndDay = Integer.parseInt(previousDate);
        noOfSteps = mGraphListData.get(position).getSteps();

        // Highest daily count, skipping index 0; it stays 0 when the array has one element or
        // none.
        int maxSteps = 0;
        for(int i = 1; i < noOfSteps.length;i++) {
            if(noOfSteps[i] > maxSteps)
                maxSteps = noOfSteps[i];
        }

        // The ceiling is raised only when the busiest day exceeds the target, with headroom that
        // grows with the value: +100 below 1000, +500 below 10000, +5000 otherwise. A max of 7200
        // against a target of 5000 gives 7700, while against a target of 8000 the ceiling stays
        // 8000.
        if(maxSteps < 1000) {
            if (maxSteps > mSavedSteps) {
                mSavedSteps = maxSteps + 100;
            }
        } else if(maxSteps < 10000) {
            if (maxSteps > mSavedSteps) {
                mSavedSteps = maxSteps + 500;
            }
        }else {
            if (maxSteps > mSavedSteps) {
                mSavedSteps = maxSteps + 5000;
            }
        }


        mMonthTextview.setText(mGraphListData.get(position).getLabel());
        // Must run after the fields above are set, since refreshChart reads chartContainer,
        // monthEndDay, noOfSteps and mSavedSteps.
        refreshChart();
        ((ViewPager) container).addView(itemView);

        return itemView;
    }


    /**
     * The container is cleared before the new chart is added, so repeated calls leave a single
     * chart view.
     */
    public void refreshChart() {
        ChartRenderer renderer = createRenderer();
        configureRenderer(renderer);
        chartContainer.removeAllViews();
        GraphicalView chartView = ChartViewFactory.getChartView(mContext, createDataset(), renderer, ChartMode.Mode.DEFAULT);
        chartView.setBackgroundColor(mContext.getResources().getColor(R.color.dark_gray_color));
        chartContainer.addView(chartView);
    }

    private SeriesDataset createDataset() {
        SeriesDataset dataset = new SeriesDataset();
        BarSeries series = new BarSeries("No of Steps");
        // Adds one bar per day from index 1 to monthEndDay inclusive, so the step array needs at
        // least monthEndDay + 1 entries or an ArrayIndexOutOfBoundsException is thrown.
        for(int i = 1; i <= monthEndDay ; i++) {
            Logger.log(TAG, "montly index :" + i + "steps :" + noOfSteps[i]);
            series.add(noOfSteps[i]);
        }

        dataset.addSeries(series.build());
        return dataset;
    }

    /**
     * Creates the renderer to customize the appearance of the chart.
     *
     * @return renderer
     */
    public ChartRenderer createRenderer() {
        ChartRenderer renderer = new ChartRenderer();
        renderer.setTextSize(20);
        renderer.setLabelsColor(ContextCompat.getColor(mContext, R.color.clove_fg_text_color));
        renderer.setAxisTitleTextSize(18);
        renderer.setLabelsTextSize(18);
        renderer.setLegendTextSize(18);
        renderer.setBarSpacing(2d);
        renderer.setXLabelsColor(ContextCompat.getColor(mContext, R.color.graph_text_color));
        renderer.setShowLegend(true);
        renderer.setGridColor(ContextCompat.getColor(mContext, R.color.dark_gray_color));
        renderer.setAxisColor(ContextCompat.getColor(mContext, R.color.dark_gray_color));
        SeriesRenderer r = new SeriesRenderer();
        r.setColor(ContextCompat.getColor(mContext, R.color.fitness_bar_color));
        renderer.addSeriesRenderer(r);
        renderer.setPanEnabled(false, false);
        renderer.setZoomEnabled(false, false);
        return renderer;
    }
    /**
     * Customizes the graph.
     *
     * @param renderer renderer
     */
    private void configureRenderer(ChartRenderer renderer) {
        // The x range ends at monthEndDay, and the y range runs from 0 to the ceiling computed in
        // instantiateItem, so a busiest day above the target still fits.
        renderer.setXAxisMin(-1);
        renderer.setXAxisMax(monthEndDay);
        renderer.setXLabelsColor(ContextCompat.getColor(mContext, R.color.graph_text_color));
        renderer.setYAxisMin(0);
        renderer.setYAxisMax(mSavedSteps);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaches the page view that instantiateItem returned as its key.
        container.removeView((View) object);
    }
}
