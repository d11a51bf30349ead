/*
 * Shows the current user's accepted buddies and their goal progress in a vertical list, using data
 * read from app preferences rather than from any request made here. onCreateView draws what is
 * already stored; if nothing is stored, it shows a spinner and starts the clovers service.
 * onResume and the bus handler onCloversGoalUpdated then re-read preferences and switch between
 * the list and the empty-state text. Both create the adapter once and afterwards only hand it new
 * data through setGoalData. The fragment is registered on the event bus only between onStart and
 * onStop, so goal updates reach it only while it is started.
 */
package lanvivel.commons.fitnesscommons.fragments;

import com.squareup.otto.Subscribe;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.fitnesscommons.Adapters.FitnessNewCloversListAdapter;
import lanvivel.commons.fitnesscommons.FitnessNewCloversInvitesActivity;
import lanvivel.commons.fitnesscommons.model.FitnessAcceptedCloversGoalData;
import lanvivel.commons.fitnesscommons.model.FitnessData;

import java.util.ArrayList;

import unnamed.AppContext;
import unnamed.AppPreferences;
import unnamed.BaseFragment;
import unnamed.EventBus;
import unnamed.R;
import unnamed.RequestManager;

/**
 * Fragment that shows the list of buddies and their progress.
 */
public class FitnessNewCloverFragment extends BaseFragment {

    /**
     * Tag passed to RequestManager.cancelAll in onStop, so any queued request carrying the class's
     * simple name is dropped when the fragment stops.
     */
    private static String TAG = FitnessNewCloverFragment.class.getSimpleName();
    RecyclerView mCloverRecyclerView;
    private ProgressBar mProgressBar;
    View view;
    private RecyclerView.LayoutManager mLayoutManager;
    private FitnessNewCloversListAdapter mFitnessCloverListAdapter;
    /**
     * Snapshot of the stored goal data taken in onCreateView; it is only used to build the first
     * adapter, and later refreshes read preferences again instead of using this field.
     */
    FitnessAcceptedCloversGoalData acceptedCloversGoalList;
    private String mUserId;
    private ImageView mStepsIconImage;
    private TextView noCloversTextview;
    private FloatingActionButton manageCloversButton;

    /**
     * Creates new instance and returns it to the caller
     *
     * @return new instance
     */
    public static FitnessNewCloverFragment newInstance() {
        return new FitnessNewCloverFragment();
    }

    @Override
    public String getScreenName() {
        return Screen.fit_social_buddy_progress.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fitness_new_clover_fragment, container, false);

        mStepsIconImage = (ImageView) view.findViewById(R.id.steps_image);
        mCloverRecyclerView = (RecyclerView) view.findViewById(R.id.buddy_recycler_view);
        noCloversTextview = (TextView) view.findViewById(R.id.no_fitness_clover_tv);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The items never change the RecyclerView's own size, so layout can skip re-measuring the
        // view when the adapter data changes.
        mCloverRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mCloverRecyclerView.setLayoutManager(mLayoutManager);
        mUserId = AppPreferences.getUserModel(AppContext.getContext()).getUserId();
        acceptedCloversGoalList = AppPreferences.getAcceptedCloversGoal(getActivity());
        // A null snapshot means nothing has been stored yet: the spinner is shown and the service
        // is started, and the list is filled later by onResume or onCloversGoalUpdated once
        // preferences hold data.
        if (acceptedCloversGoalList == null) {
            mProgressBar.setVisibility(View.VISIBLE);
            AppPreferences.startFitnessCloversService(AppContext.getContext());
        } else {
            noCloversTextview.setVisibility(View.GONE);
            mCloverRecyclerView.setVisibility(View.VISIBLE);
            // With data already stored, the adapter is built here, so the first onResume finds it
            // non-null and only updates it.
            mFitnessCloverListAdapter = new FitnessNewCloversListAdapter(getActivity(), acceptedCloversGoalList);
            mCloverRecyclerView.setAdapter(mFitnessCloverListAdapter);
        }


        manageCloversButton = (FloatingActionButton) view.findViewById(R.id.fab);
        // The floating button opens the invites screen and records a legacy tap event under this
        // fragment's screen name.
        manageCloversButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInvitesScreen();
                logLegacyEvent(CloveAnalyticsEvent.TAP, "Message Fitness Clover", getScreenName(), "fragment");
            }
        });


        return view;
    }

    @Override
    public void onStart() {
        // Registration is paired with unregister in onStop, so bus events posted while the
        // fragment is stopped are not delivered to it.
        EventBus.getDefault().getBus().register(this);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, including the first one right after onCreateView, so a
        // progress bar shown there stays visible until stored data is available.
        FitnessAcceptedCloversGoalData res = AppPreferences.getAcceptedCloversGoal(getActivity());

        // With no stored data and nothing loading, the empty-state text is shown instead of the list.
        if (res == null) {
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                noCloversTextview.setVisibility(View.VISIBLE);
            }
            mCloverRecyclerView.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            noCloversTextview.setVisibility(View.GONE);
            mCloverRecyclerView.setVisibility(View.VISIBLE);
            // The adapter is created only once; on later calls the existing instance receives the
            // new data, and the RecyclerView keeps the same adapter.
            if (mFitnessCloverListAdapter == null) {
                mFitnessCloverListAdapter = new FitnessNewCloversListAdapter(getActivity(), res);
                mCloverRecyclerView.setAdapter(mFitnessCloverListAdapter);
            } else {
                // Update data
                mFitnessCloverListAdapter.setGoalData(res);
            }
        }

    }

    @Override
    public void onStop() {
        EventBus.getDefault().getBus().unregister(this);
        // Stops pending network work tagged with TAG, so no response arrives after the views have
        // stopped being visible.
        RequestManager.getInstance().cancelAll((Object) TAG);
        super.onStop();
    }

    /**
     * Otto subscriber for goal updates posted on the bus. The list argument is ignored; the
     * handler re-reads preferences instead. The spinner is hidden first in every case, so if
     * preferences are still empty after the update, the empty-state text appears rather than an
     * endless spinner.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onCloversGoalUpdated(ArrayList<FitnessData> goalData) {

        mProgressBar.setVisibility(View.GONE);

        FitnessAcceptedCloversGoalData res = AppPreferences.getAcceptedCloversGoal(getActivity());

        if (res == null) {
            noCloversTextview.setVisibility(View.VISIBLE);
            mCloverRecyclerView.setVisibility(View.GONE);
        } else {
            noCloversTextview.setVisibility(View.GONE);
            mCloverRecyclerView.setVisibility(View.VISIBLE);
            if (mFitnessCloverListAdapter == null) {
                mFitnessCloverListAdapter = new FitnessNewCloversListAdapter(getActivity(), res);
                mCloverRecyclerView.setAdapter(mFitnessCloverListAdapter);
            } else {
                // Update data
                mFitnessCloverListAdapter.setGoalData(res);
            }
        }

    }

    /**
     * Starts the invites activity on top of the host activity; nothing is returned to this
     * fragment.
     */
    private void openInvitesScreen() {

        Intent i = new Intent(getActivity(), FitnessNewCloversInvitesActivity.class);
        startActivity(i);

    }


}
