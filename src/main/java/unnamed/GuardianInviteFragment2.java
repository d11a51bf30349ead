/*
 * Shows a swipeable intro pager with one dot per page and a row of three icons that highlight the
 * current step, and reveals the select button only on the fourth page. Pressing that button
 * reports an invite request to the host activity through GuardianInviteListener, which onAttach
 * requires the activity to implement. The listener is also told when loadGuardians has read the
 * stored nominees, so both callbacks need the fragment to be attached first. Page changes arrive
 * through onPageSelected, which rewrites the dots and icons from scratch on each call.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import lanvivel.commons.model.server.MyNomineeModel;

import com.renvaria.android.titanwe.R;
import com.google.gson.Gson;

import java.util.ArrayList;

public class GuardianInviteFragment2 extends BaseFragment implements ViewPager.OnPageChangeListener {

    private static final String TAG = "ChatConversationFragment";
    private ViewPager introPager;
    private ImagePagerAdapter introAdapter;
    private Button selectButton;
    private ArrayList<MyNomineeModel> guardians;
    Gson gson = new Gson();

    private LinearLayout dotsContainer;
    private ImageView[] dotViews = new ImageView[5];
    private int pageCount;
    private int[] pageImages = new int[]{R.drawable.ic_action_account_circle, R.drawable.ic_action_account_circle, R.drawable.ic_action_account_circle,
            R.drawable.ic_action_account_circle};
    private ArrayList<ChatOnboardingItem> items = new ArrayList<>();
    private int selectedIndex = -1;
    Handler handler = new Handler();
    private int currentPosition = 0;

    ImageView firstIcon,secondIcon,thirdIcon,profileIcon;
    boolean inviteSent;
    GuardianInviteListener listener = null;

    public GuardianInviteFragment2() {
    }

    public static GuardianInviteFragment2 newInstance(){
        GuardianInviteFragment2 fragment = new GuardianInviteFragment2();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.new_disign, container, false);
        introPager = (ViewPager) v.findViewById(R.id.pager_introduction);
        dotsContainer = (LinearLayout) v.findViewById(R.id.viewPagerCountDots);
        selectButton = (Button) v.findViewById(R.id.select_guardian);
        firstIcon = (ImageView)v.findViewById(R.id.icon1);
        secondIcon = (ImageView)v.findViewById(R.id.icon2);
        thirdIcon = (ImageView)v.findViewById(R.id.icon3);
        profileIcon = (ImageView)v.findViewById(R.id.prof_iv);

        firstIcon.setImageResource(R.drawable.clove_logo_icon);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button always reports false, so this path never sets inviteSent.
                notifyInviteRequested(false);
            }
        });

        introAdapter = new ImagePagerAdapter(getActivity(),pageImages);
        introPager.setAdapter(introAdapter);
        introPager.setCurrentItem(0);
        introPager.setOnPageChangeListener(this);
        // Must run after the adapter is set, because setupPageDots reads introAdapter.getCount()
        // to size the dot array.
        setupPageDots();
        return v;
    }

    public void loadGuardians() {
        // Takes the nominees from AppPreferences.getNominees and then notifies the host. listener
        // is null before onAttach, so this needs an attached fragment.
        guardians = AppPreferences.getNominees(getActivity());
        listener.onGuardiansLoaded();
    }

    private void notifyInviteRequested(boolean isWaitingActivation) {
        // inviteSent only ever moves from false to true, and a false request leaves an earlier
        // true value in place.
        if (isWaitingActivation) {
            inviteSent = true;
        }

        listener.onInviteRequested(isWaitingActivation);
    }

    @Override
    public void onStart() {
        super.onStart();


    }

    private void setupPageDots() {

        pageCount = introAdapter.getCount();
        // Replaces the five-slot array created at field init with one sized to the adapter.
        // onPageSelected loops over this same pageCount.
        dotViews = new ImageView[pageCount];

        for (int i = 0; i < pageCount; i++) {
            dotViews[i] = new ImageView(getActivity());
            dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.tick_box));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 0, 4, 0);
            dotsContainer.addView(dotViews[i], params);
        }

        // Marks the first dot as current to match setCurrentItem(0). This assumes the adapter has
        // at least one page.
        dotViews[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Failing here at attach time means every later listener call can rely on a non-null host
        // callback.
        if (context instanceof GuardianInviteListener) {
            listener = (GuardianInviteListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement GuardianInviteFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        setCleanupRequired(false);
        // Cancels whatever RequestManager holds under this fragment's TAG before the view is torn
        // down.
        RequestManager.getInstance().cancelAll((Object) TAG);

        super.onDestroyView();
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // All dots are reset before the selected one is set, so only the current page shows the
        // selected drawable.
        for (int i = 0; i < pageCount; i++) {
            dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.tick_box));
        }
        dotViews[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

        // Page 0 highlights no icon, and pages 1 to 3 highlight the first, second and third icon
        // in turn. Positions above 3 leave the icons and the button as they were.
        if(position==0){
            firstIcon.setImageResource(R.drawable.clove_logo_icon);
            secondIcon.setImageResource(R.drawable.clove_logo_icon);
            thirdIcon.setImageResource(R.drawable.clove_logo_icon);
            selectButton.setVisibility(View.GONE);
        }else if(position==1){
            firstIcon.setImageResource(R.drawable.guardian_icon);
            secondIcon.setImageResource(R.drawable.clove_logo_icon);
            thirdIcon.setImageResource(R.drawable.clove_logo_icon);
            selectButton.setVisibility(View.GONE);
        }else if(position==2){
            secondIcon.setImageResource(R.drawable.guardian_icon);
            thirdIcon.setImageResource(R.drawable.clove_logo_icon);
            firstIcon.setImageResource(R.drawable.clove_logo_icon);
            selectButton.setVisibility(View.GONE);
          }else if(position==3){
            thirdIcon.setImageResource(R.drawable.guardian_icon);
            secondIcon.setImageResource(R.drawable.clove_logo_icon);
            firstIcon.setImageResource(R.drawable.clove_logo_icon);
            // Only this last step shows the select button, so an invite can be requested only
            // after the user has swiped through to it.
            selectButton.setVisibility(View.VISIBLE);
        }

        int size = pageCount;
    }

    private void setCleanupRequired(boolean isCleanupRequired) {

    }

    /**
     * Host activities implement this. onGuardiansLoaded follows loadGuardians, and
     * onInviteRequested follows notifyInviteRequested.
     */
    public interface GuardianInviteListener {

        void onGuardiansLoaded();

        void onInviteRequested(boolean isWaitingActivation);
    }
}
