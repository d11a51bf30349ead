/*
 * Shows the person in need (photo, name and expandable details) above a RecyclerView of other
 * users' locations, plus a share-location link. onAttach requires the host to implement
 * PanicHandlerActivityInterface, and that listener is passed to the list adapter so row actions
 * reach the activity. onCreateView wires the views and click handlers, so updateUserLocations must
 * come after it because it writes into those views. Each update refreshes the header through
 * showNeedyInfo, then either creates the adapter or swaps its data. setAccessKey and showNeedyInfo
 * fill the fields (mAccessKey, photoUrl) that the share click and the enlarged-photo dialog read
 * later.
 */
package lanvivel.commons.panichandlernew;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveNewAnalyticsEventModel;

import java.util.ArrayList;

import unnamed.AppResources;
import unnamed.ImageLoader;
import unnamed.Navigator;

public class PanicHandlerListViewFragment extends Fragment {
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private PanicHandlerListAdapter mUserLocationAdapter;
    private PanicHandlerActivityInterface mActivityListener;
    private ImageView mNeedyPhotoIv;
    private TextView mNeedyNameTv;
    private TextView mNeedyDetailsTv;
    private ImageView mNeedyInfoIconIv;
    private String photoUrl;
    /**
     * True while the details text is expanded to 12 lines; it is reset to false in onCreateView,
     * so a recreated view always begins collapsed.
     */
    private boolean mNeedyInfoExpanded;
    private String mNeedyName;
    private TextView mShareLocUrlTv;
    /**
     * Stays null until setAccessKey is called; while it is null the share click shows a toast
     * instead of sharing.
     */
    private String mAccessKey;
    private Dialog mShareNeedyLocationDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onAttach(Context context) {
        // Checking before the cast turns a wrong host into a clear message naming the interface,
        // rather than a ClassCastException.
        if (!(context instanceof PanicHandlerActivityInterface)) {
            throw new RuntimeException(PanicHandlerListViewFragment.class.getSimpleName() +
                    " must implement interface " + PanicHandlerActivityInterface.class.getSimpleName());
        }

        mActivityListener = (PanicHandlerActivityInterface) context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to an activity it is no longer attached to.
        mActivityListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(AppResources.layout.fragment_panic_handler_list_view, container, false);
        mRecyclerView = view.findViewById(AppResources.id.panic_handler_list_recycler_view);
        mNeedyPhotoIv = view.findViewById(AppResources.id.panic_handler_user_photo_iv);
        mNeedyNameTv = view.findViewById(AppResources.id.panic_handler_user_name_tv);
        mNeedyDetailsTv = view.findViewById(AppResources.id.panic_handler_user_details_tv);
        mNeedyInfoIconIv = view.findViewById(AppResources.id.panic_handler_user_info_arrow_iv);
        mShareLocUrlTv = view.findViewById(AppResources.id.share_location_url_tv);
        mShareLocUrlTv.setVisibility(View.GONE);
        mShareLocUrlTv.setTextColor(getActivity().getResources().getColor(AppResources.color.btn_text_color));
        mShareLocUrlTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing logs a TAP analytics event, then opens an SMS share with the access key
                // and the activity's panic message. The cast means the host must be a
                // NewPanicHandlerActivity, not just any implementer of the interface.
                if(mAccessKey != null) {
                    NewPanicHandlerActivity activity = ((NewPanicHandlerActivity) getActivity());
                    CloveNewAnalyticsEventModel analyticsEventModel = new CloveNewAnalyticsEventModel();
                    analyticsEventModel.setScreenName("panic_dashboard_screen");
                    analyticsEventModel.setUiElementName("share_location_button");
                    analyticsEventModel.setDescriptionKey("open_share_location_sms_intent");
                    activity.logEvent2(CloveAnalyticsEvent.TAP, analyticsEventModel);
                    Navigator.shareLocationBySms(getActivity(), mAccessKey, activity.getPanicMessage());
                } else {
                    CloveBaseActivity.makeToast(getActivity(), getString(AppResources.string.access_key_not_available), Toast.LENGTH_SHORT).show();
                }
            }
        });
        mNeedyInfoExpanded = false;
        mNeedyInfoIconIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between collapsed (2 lines, down arrow) and expanded (12 lines, up
                // arrow); details longer than 12 lines stay cut even when expanded.
                if (mNeedyInfoExpanded) {
                    mNeedyInfoExpanded = false;
                    mNeedyInfoIconIv.setImageResource(AppResources.drawable.arrow_down_black);
                    mNeedyDetailsTv.setMaxLines(2);
                } else {
                    mNeedyInfoExpanded = true;
                    mNeedyInfoIconIv.setImageResource(AppResources.drawable.arrow_up_black);
                    mNeedyDetailsTv.setMaxLines(12);
                }
            }
        });
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Tapping the header photo opens the enlarged-photo dialog.
        mNeedyPhotoIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEnlargedPhoto();
            }
        });

        return view;
    }

    /**
     * Builds a fresh dialog on each call, which closes on an outside touch or on the close icon.
     * The title feature is removed before setContentView, because Android rejects window feature
     * requests once content has been set.
     */
    public void showEnlargedPhoto() {
        final Dialog mPhotoDialog = new Dialog(getActivity(), AppResources.style.CustomDialogTheme);
        mPhotoDialog.setCanceledOnTouchOutside(true);
        mPhotoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mPhotoDialog.setContentView(AppResources.layout.enlarge_needy_photo);
        ImageView photoView = (ImageView) mPhotoDialog.findViewById(AppResources.id.contact_icon_iv);
        TextView mtitle = (TextView) mPhotoDialog.findViewById(AppResources.id.contact_name);
        if (mNeedyNameTv.getText().toString() != null) {
            mtitle.setText(mNeedyNameTv.getText().toString());
        } else {
            mtitle.setVisibility(View.GONE);
        }
        ImageView cancel_icon = (ImageView) mPhotoDialog.findViewById(AppResources.id.close_icon);
        // photoUrl is only set by showNeedyInfo, so before the first updateUserLocations the
        // dialog shows the default profile picture.
        if (photoUrl != null) {
            ImageLoader.loadImage(getActivity(), photoView, photoUrl);
        } else {
            photoView.setImageResource(AppResources.drawable.profile_pic_default);
        }
        cancel_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPhotoDialog.dismiss();
            }
        });

        mPhotoDialog.show();
    }

    /**
     * Called with each new location snapshot; the header is refreshed first, then the list. For
     * example, a first call with three other users creates the adapter with three rows, and a
     * later call with two replaces the data and redraws every row through notifyDataSetChanged.
     */
    public void updateUserLocations(AllUserLocationData userLocationData) {

        ArrayList<UserLocation> userLocations = userLocationData.getOtherUserData();
        showNeedyInfo(userLocationData.getPanicMasterData());

        // The adapter is created on the first update only, so that it receives the current
        // activity and listener; later calls reuse it.
        if (mUserLocationAdapter == null) {
            mUserLocationAdapter = new PanicHandlerListAdapter(getActivity(), userLocations, mActivityListener);
            mRecyclerView.setAdapter(mUserLocationAdapter);
        } else {
            mUserLocationAdapter.setUserLocations(userLocations);
            mUserLocationAdapter.notifyDataSetChanged();
        }
    }

    private void showNeedyInfo(PanicMasterData panicMasterData) {
        // Kept in a field so showEnlargedPhoto can load the same image again at full size.
        photoUrl = panicMasterData.getNeedyProfile().getDpUrl();
        ImageLoader.loadImage(getActivity(), mNeedyPhotoIv, photoUrl);
        mNeedyNameTv.setText(panicMasterData.getNeedyProfile().getName());
        mNeedyName = panicMasterData.getNeedyProfile().getName();

        mNeedyDetailsTv.setText(panicMasterData.getDetails());
    }

    /**
     * Only stores the key, which is read when the share link is tapped, so it can be set before or
     * after the view exists.
     */
    public void setAccessKey(String accessKey) {
        mAccessKey = accessKey;
    }
}
