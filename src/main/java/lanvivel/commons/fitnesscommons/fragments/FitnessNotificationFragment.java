/*
 * Shows the user's stored fitness notifications in a RecyclerView, newest first, with an
 * empty-state label when there are none. onCreateView loads the list from the FitnessDatabase
 * singleton, sorts it and binds an adapter. A left swipe logs two analytics events and asks the
 * adapter to remove the row. While the fragment is started it is registered on the shared Otto
 * bus, and each FitnessCheerEvent reloads, re-sorts and rebinds the list, creating the adapter if
 * the first load was empty. mNotificationList, mNotificationListAdapter and the views are shared
 * by these paths.
 */
package lanvivel.commons.fitnesscommons.fragments;

import com.squareup.otto.Subscribe;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.fitnesscommons.Adapters.FitnessNotificationListAdapter;
import lanvivel.commons.fitnesscommons.FitnessDatabase;
import lanvivel.commons.fitnesscommons.model.FitnessCheerEvent;
import lanvivel.commons.fitnesscommons.model.FitnessCloverData;
import lanvivel.commons.fitnesscommons.model.FitnessNotificationData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import unnamed.AppResources;
import unnamed.Logger;
import unnamed.BaseFragment;
import unnamed.EventBus;
import unnamed.AppUtils;

public class FitnessNotificationFragment extends BaseFragment {

    private static String TAG = FitnessNotificationFragment.class.getSimpleName();
    ArrayList<FitnessCloverData> mFitnessBuddyData = new ArrayList<>();
    RecyclerView mNotificationRecyclerView;
    FitnessDatabase fitnessDb;
    View view;
    private RecyclerView.LayoutManager mLayoutManager;
    private int count=0;
    private TextView noNotificationTextview;
    private ProgressBar mProgressBar;
    private ArrayList<FitnessNotificationData> mNotificationList;
    private FitnessNotificationListAdapter mNotificationListAdapter;
    /**
     * Drag flags 0 turn off reordering. Swipe flags 4 equal ItemTouchHelper.LEFT, so only leftward
     * swipes reach onSwiped.
     */
    ItemTouchHelper.SimpleCallback ithc = new ItemTouchHelper.SimpleCallback(0,4){
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            Logger.log(TAG,"Direction of swipe :"+direction+" and position: "+viewHolder.getAdapterPosition());

            // The guard checks the same LEFT value given as the swipe flag above.
            if(direction ==4){
                // The swiped row's buddy id and reaction name are read from mNotificationList by
                // adapter position before removeNotification runs, while that position still
                // points at the swiped item.
                AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.SWIPE, CloveAnalyticsModel.create()
                        .setScreenName2(Screen.fit_social_buddy_message.toString())
                        .setDescriptionKey2(Description.delete_buddy_message.toString())
                        .setUiElementName2(UiElement.buddy_message_card.toString())
                        .addParameter(CloveAnalyticsModel.KEY.kh_buddy_user_id.toString(),mNotificationList.get(viewHolder.getAdapterPosition()).getBuddyUserId())
                        .addParameter(CloveAnalyticsModel.KEY.kh_react_name.toString(),mNotificationList.get(viewHolder.getAdapterPosition()).getReactName()));

                // The adapter gets both the holder and the list view to drop the row.
                // notifyDataSetChanged then rebinds every row instead of animating a single
                // removal.
                mNotificationListAdapter.removeNotification(viewHolder, mNotificationRecyclerView);
                mNotificationListAdapter.notifyDataSetChanged();

                // A second, legacy-style event is logged for the same swipe, tagged with this
                // fragment's screen name.
                logLegacyEvent(CloveAnalyticsEvent.SWIPE, "Fitness Notification Swipe", getScreenName(), "fragment");
            }
        }
    };

    public static FitnessNotificationFragment newInstance() {
        return new FitnessNotificationFragment();
    }

    @Override
    public String getScreenName() {
        return Screen.fit_social_buddy_message.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are looked up once and kept in fields, because onCheerNotificationUpdated changes
        // them later.
        view = inflater.inflate(AppResources.layout.fragment_fitness_notification, container, false);
        mNotificationRecyclerView = (RecyclerView) view.findViewById(AppResources.id.notification_recycler_view);
        noNotificationTextview = (TextView) view.findViewById(AppResources.id.no_fitness_notification_tv);



        // Tells RecyclerView that adapter changes never resize the list view itself, so it can
        // skip measuring its own bounds again.
        mNotificationRecyclerView.setHasFixedSize(true);

        fitnessDb = FitnessDatabase.getInstance();
        mNotificationList = fitnessDb.getAllNotifications();
        mLayoutManager = new LinearLayoutManager(getActivity());
        mNotificationRecyclerView.setLayoutManager(mLayoutManager);

        // With an empty list no adapter is attached here. onCheerNotificationUpdated creates one
        // later if notifications arrive.
        if(AppUtils.isListEmpty(mNotificationList)){
            noNotificationTextview.setVisibility(View.VISIBLE);
        }
        else{
            noNotificationTextview.setVisibility(View.GONE);

            // The list is sorted before the adapter is built, so the first bind already shows the
            // newest item on top.
            sortNewestFirst();
            mNotificationListAdapter = new FitnessNotificationListAdapter(getActivity(), mNotificationList);
            mNotificationRecyclerView.setAdapter(mNotificationListAdapter);
        }
        // The swipe helper is attached even when there is no adapter. It only acts once rows
        // exist.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(ithc);
        itemTouchHelper.attachToRecyclerView(mNotificationRecyclerView);

        return view;

    }

    @Override
    public void onStart() {
        // Registering in onStart and unregistering in onStop limits bus delivery to the started
        // period. By then onCreateView has already set fitnessDb and the views that the handler
        // uses.
        EventBus.getInstance().getBus().register(this);
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

    }



    /**
     * Sorts mNotificationList newest first. Comparing rhs to lhs gives descending order. A date
     * that fails to parse makes the comparison return 1.
     */
    private void sortNewestFirst() {
        // With this pattern "04-Mar, 10:15" parses later than "04-Mar, 09:00". So compare(09:00
        // item, 10:15 item) is positive, and the 10:15 item sorts first.
        final SimpleDateFormat format = new SimpleDateFormat("dd-MMM, HH:mm");
        Collections.sort(mNotificationList, new Comparator<FitnessNotificationData>() {
            @Override
            public int compare(FitnessNotificationData lhs, FitnessNotificationData rhs) {
                try {
                    return format.parse(rhs.getDate()).compareTo(format.parse(lhs.getDate()));
                }catch (ParseException e){
                    e.printStackTrace();
                }
                return 1;
            }
        });
    }

    /**
     * Reloads from the database on each cheer event. As in onCreateView, the reloaded list is
     * sorted newest first.
     */
    @Subscribe
    public void onCheerNotificationUpdated(FitnessCheerEvent event){
        fitnessDb.getUnreadNotificationCount();
        // The field is replaced by a fresh list from the database on every event.
        mNotificationList = fitnessDb.getAllNotifications();

        if(AppUtils.isListEmpty(mNotificationList)){
            noNotificationTextview.setVisibility(View.VISIBLE);
        }else{

            noNotificationTextview.setVisibility(View.GONE);
            sortNewestFirst();
            // The adapter is still null when the first load in onCreateView was empty.
            if(mNotificationListAdapter ==null){
                mNotificationListAdapter = new FitnessNotificationListAdapter(getActivity(), mNotificationList);
                mNotificationRecyclerView.setAdapter(mNotificationListAdapter);
            }else{
                // An existing adapter is given the new list instead of being replaced.
                mNotificationListAdapter.setNotifications(mNotificationList);
            }
        }
    }



    @Override
    public void onStop() {
        EventBus.getInstance().getBus().unregister(this);
        super.onStop();
    }
}
