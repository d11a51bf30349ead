/*
 * Builds one pager page per day of step data. Each page shows the date, the steps taken, a
 * progress bar against the daily target from preferences, and the steps and calories left; the
 * first page also shows a status message. When the list is null or empty, getCount still reports
 * one page, and instantiateItem fills it with zeros for today. The target is read again from
 * preferences for each page, and the static isAnimationNeeded flag chooses between counting the
 * step figures up and setting them directly. Views are created in instantiateItem, added to the
 * ViewPager and returned as the page key; isViewFromObject matches that key by identity and
 * destroyItem removes it.
 */
package lanvivel.commons.fitnesscommons.Adapters;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import lanvivel.commons.fitnesscommons.model.FitnessData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;
import unnamed.AppUtils;
import unnamed.Logger;
import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.R;

public class FitnessHomeViewPagerAdapter extends PagerAdapter {

    private Context mContext;
    LayoutInflater mInflater;
    ProgressBar mProgressBar1;
    ProgressBar mProgressBar;
    List<FitnessData> mList = new ArrayList<FitnessData>();
    private TextView mPagerStepsTextView, mDateTextview, mStepsToGo, mCalBurns, mCalToBurn, mStepsDone, mFitnessStatus;

    /**
     * Progress bar maximum; it is replaced by the stored target whenever that target is non-zero.
     */
    private int mMax = 15000;
    /**
     * Target used when no FITNESS_TARGET_SET preference is stored.
     */
    private int mDefaultSteps = 10000;
    private int mTargetSet = 0;
    private int stepsToGo = 0;
    private int progressPercentage = 0;
    private static final String TAG = FitnessHomeViewPagerAdapter.class.getSimpleName();
    /**
     * Shared by all instances. When true, pages count their step and calorie figures up from zero
     * and animate the progress bar instead of setting them at once.
     */
    public static boolean isAnimationNeeded = false;
    LinearLayout mCalTracker;
    View mTrackerDivider;

    public FitnessHomeViewPagerAdapter(Context mContext, List<FitnessData> mFitnessDataList) {
        this.mContext = mContext;
        this.mList = mFitnessDataList;
    }

    @Override
    public int getCount() {
        // An empty or null list still yields one page, so the placeholder for today can be shown.
        return mList != null && mList.size() > 0 ? mList.size() : 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

        View itemView = mInflater.inflate(R.layout.fitness_home_view_pager, container, false);

        Logger.log(TAG, "view pager list" + mList);

        // Read again for each page, so a changed target applies to pages created afterwards. A
        // stored 8000, for example, makes 8000 both the bar maximum and the base for steps to go.
        mTargetSet = PreferenceHelper.getValue(AppContext.getContext(), PrefKey.FITNESS_TARGET_SET, mDefaultSteps).intValue();
        if (mTargetSet != 0) {
            mMax = mTargetSet;
        }
        // These view fields are reassigned for every page, so they refer to the page created most
        // recently.
        mPagerStepsTextView = (TextView) itemView.findViewById(R.id.fitness_pager_tv);
        mProgressBar = (ProgressBar) itemView.findViewById(R.id.fitness_progress_bar);
        mDateTextview = (TextView) itemView.findViewById(R.id.fitness_date_tv);
        mStepsToGo = (TextView) itemView.findViewById(R.id.fitness_steps_togo);
        mCalBurns = (TextView) itemView.findViewById(R.id.fitness_cal_burn);
        mCalToBurn = (TextView) itemView.findViewById(R.id.fitness_cal_toburn);
        mFitnessStatus = (TextView) itemView.findViewById(R.id.fitness_status_tv);
        mCalTracker = (LinearLayout) itemView.findViewById(R.id.fitness_cal_tracker);
        mTrackerDivider = itemView.findViewById(R.id.steps_divider);


        String _24hourDate = null;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat ft = new SimpleDateFormat("dd-MM-yyyy");

        if (mList.size() > 0) {
            try {
                // Reformats the stored yyyy-MM-dd date as dd-MM-yyyy, with a leading space so it
                // can follow a Today or Yesterday label.
                _24hourDate = " " + ft.format(df.parse(mList.get(position).getDate()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Today and Yesterday labels apply only when the last entry is dated today. Then the
            // last page reads Today, and the second-to-last reads Yesterday if its date matches
            // yesterday; all other pages show the plain date.
            if (mList.get(mList.size() - 1).getDate().equals(AppUtils.formatCurrentDate())) {
                if (position == mList.size() - 1) {
                    mDateTextview.setText(mContext.getResources().getString(R.string.toady_string) + _24hourDate);
                } else if (position == mList.size() - 2 && mList.get(mList.size() - 2).getDate().equals(AppUtils.formatYesterdayDate())) {
                    mDateTextview.setText(mContext.getResources().getString(R.string.yesterday_string) + _24hourDate);
                } else {
                    mDateTextview.setText(_24hourDate);
                }
            } else {
                mDateTextview.setText(_24hourDate);
            }

            // With a target of 10000 and 7500 steps, 2500 are left; zero or less means the target
            // is met.
            stepsToGo = mTargetSet - mList.get(position).getSteps();
            if (isAnimationNeeded) {
                animateSteps(0, mList.get(position).getSteps(), mPagerStepsTextView, mCalBurns);
                animateProgressBar(mProgressBar, mList.get(position).getSteps());
            } else {
                mProgressBar.setMax(mMax);
                mProgressBar.setProgress(mList.get(position).getSteps());
                mPagerStepsTextView.setText(String.format(mContext.getString(R.string.ft_steps_text), mList.get(position).getSteps()));
                mCalBurns.setText(String.format(mContext.getString(R.string.fitness_cal_burn), (AppUtils.calculateBodyValue(mList.get(position).getSteps(), mContext))));
            }

            if (stepsToGo > 0) {
                mStepsToGo.setText(String.format(mContext.getString(R.string.fitness_steps_togo), mTargetSet - mList.get(position).getSteps()));

            } else {
                // Once the target is met, the calories-to-burn tracker and its divider are hidden.
                mStepsToGo.setText(mContext.getString(R.string.fitness_target_met));
                mTrackerDivider.setVisibility(View.GONE);
                mCalTracker.setVisibility(View.GONE);
            }

            if (stepsToGo > 0) {
                mCalToBurn.setText(String.format(mContext.getString(R.string.fitness_cal_toburn), (AppUtils.calculateBodyValue((mTargetSet - mList.get(position).getSteps()), mContext))));
            }


            // Integer division: 8600 steps of 10000 give 86, and 8500 give exactly 85. A zero
            // target counts as 100.
            progressPercentage = mTargetSet != 0 ? (mList.get(position).getSteps() * 100) / mTargetSet : 100;

            // Only the page at position 0 shows a status. Up to 85 percent while still short reads
            // as far from the goal, over 85 percent while short reads as near, exactly the target
            // reads as reached, and anything above reads as passed.
            if (position == 0) {
                if ((progressPercentage <= 85) && (mList.get(position).getSteps() < mTargetSet)) {
                    mFitnessStatus.setText(mContext.getString(R.string.far_from_the_goal));
                } else if (progressPercentage > 85 && mList.get(position).getSteps() < mTargetSet) {
                    mFitnessStatus.setText(mContext.getString(R.string.near_to_the_goal));
                } else if (progressPercentage == 100 && mList.get(position).getSteps() == mTargetSet) {
                    mFitnessStatus.setText(mContext.getString(R.string.reached_the_goal));
                } else {
                    mFitnessStatus.setText(mContext.getString(R.string.passed_the_goal));
                }
            } else {
                mFitnessStatus.setVisibility(View.GONE);
            }

        } else {
            // Placeholder page for today: zero steps, the whole target still to go, and the
            // calories for that whole target.
            String _24hourDate1 = null;
            try {
                String _24HourTime = AppUtils.formatCurrentDate();
                _24hourDate1 = ft.format(df.parse(_24HourTime));
            } catch (Exception e) {
                e.printStackTrace();
            }

            mDateTextview.setText(mContext.getResources().getString(R.string.toady_string) + _24hourDate1);
            mPagerStepsTextView.setText(String.format(mContext.getString(R.string.ft_steps_text), 0));
            mProgressBar.setMax(mMax);
            mProgressBar.setProgress(0);
            mStepsToGo.setText(String.format(mContext.getString(R.string.fitness_steps_togo), mTargetSet));
            mCalBurns.setText(String.format(mContext.getString(R.string.fitness_cal_burn), 0));
            mCalToBurn.setText(String.format(mContext.getString(R.string.fitness_cal_toburn), (AppUtils.calculateBodyValue(mTargetSet, mContext))));
            mFitnessStatus.setVisibility(View.GONE);
        }


        ((ViewPager) container).addView(itemView);
        return itemView;
    }

    /**
     * Sets the maximum first so the animated values are scaled against the current target. It then
     * animates the progress property from 0 to the steps over one second, slowing toward the end.
     */
    private void animateProgressBar(ProgressBar progress, int stepsTaken) {
        progress.setMax(mMax);
        ObjectAnimator animation = ObjectAnimator.ofInt(progress, "progress", 0, stepsTaken); // animate from 0 towards the steps taken
        animation.setDuration(1000); //in milliseconds
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * Counts from start to end over one second. On every frame it rewrites the step text and the
     * calories worked out from the current value.
     */
    public void animateSteps(int start, int end, final TextView stepsTextView, final TextView calTextView) {
        ValueAnimator vAnimator = ValueAnimator.ofInt(start, end);
        vAnimator.setDuration(1000);
        vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                stepsTextView.setText(String.format(mContext.getString(R.string.ft_steps_text), Integer.parseInt(animation.getAnimatedValue().toString())));
                calTextView.setText(String.format(mContext.getString(R.string.fitness_cal_burn), (AppUtils.calculateBodyValue(Integer.parseInt(animation.getAnimatedValue().toString()), mContext))));
            }
        });
        vAnimator.start();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added and returned.
        container.removeView((View) object);
    }
}
