/*
 * Shows one of two panels based on a stored flag: an introductory panel, or an "invites sent"
 * summary naming the first stored nominee and invitee and counting the rest. Both buttons only
 * forward to the host activity through OnInitialScreen, which must be implemented before attach.
 * While started, the fragment is registered on the shared event bus.
 */
package lanvivel.commons.safetycommons;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.R;
import unnamed.AppPreferences;
import unnamed.RequestManager;
import unnamed.BaseFragment;
import unnamed.EventBus;

public class InitialFragment extends BaseFragment {


    private RelativeLayout initialLyout;
    private RelativeLayout inviteSentLayout;
    private Button inviteSentBtn;
    private Button initialOkBtn;
    private TextView inviteSentToGuardianTv;
    private TextView inviteSentToCloverTv;

    private OnInitialScreen mListener;
    private String TAG = InitialFragment.class.getName();

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public InitialFragment() {
        // Required empty public constructor
    }



    /**
     * Sets no arguments, so the onCreate argument check finds nothing to read.
     */
    public static InitialFragment newInstance(){
        InitialFragment fragment = new InitialFragment();

        return  fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.initial_fragment, container, false);

        initialLyout = (RelativeLayout) rootView.findViewById(R.id.initial_layout);
        inviteSentLayout = (RelativeLayout) rootView.findViewById(R.id.invites_sent_layout);
        inviteSentBtn = (Button) rootView.findViewById(R.id.invite_sent_ok_btn);
        initialOkBtn = (Button) rootView.findViewById(R.id.initial_ok_btn);
        inviteSentToGuardianTv = (TextView) rootView.findViewById(R.id.invites_sent_guardian_tv);
        inviteSentToCloverTv = (TextView) rootView.findViewById(R.id.invites_sent_clovers_tv);

        // Preferences are read on each call. With three stored nominees the text names the first
        // and adds "and 2 others"; with none, the text view keeps its layout text.
        if(AppPreferences.getNominees(getActivity()).size() > 0){
            if(AppPreferences.getNominees(getActivity()).size() == 1) {
                inviteSentToGuardianTv.setText(String.format(getActivity().getString(R.string.invite_sent_guardians), AppPreferences.getNominees(getActivity()).get(0).getNomineeName()));
            } else {
                inviteSentToGuardianTv.setText(String.format(getActivity().getString(R.string.invite_sent_guardians), AppPreferences.getNominees(getActivity()).get(0).getNomineeName() +
                        " and " + (AppPreferences.getNominees(getActivity()).size() - 1) + " others"));
            }

        }

        // Invitees follow the same rule as nominees, using the invitee's name and the clovers
        // string.
        if(AppPreferences.getInvitees(getActivity()).size() > 0){
            if(AppPreferences.getInvitees(getActivity()).size() == 1) {
                inviteSentToCloverTv.setText(String.format(getActivity().getString(R.string.invite_sent_clovers), AppPreferences.getInvitees(getActivity()).get(0).getInviteeName()));
            } else {
                inviteSentToCloverTv.setText(String.format(getActivity().getString(R.string.invite_sent_clovers), AppPreferences.getInvitees(getActivity()).get(0).getInviteeName() +
                        " and " + (AppPreferences.getInvitees(getActivity()).size() - 1) + " others"));
            }
        }

        // While the flag is false the intro panel shows; once it is true the invites-sent summary
        // replaces it.
        if(!AppPreferences.isInitialSafetyScreen(getActivity())){
            initialLyout.setVisibility(View.VISIBLE);
            inviteSentLayout.setVisibility(View.GONE);
        } else {
            initialLyout.setVisibility(View.GONE);
            inviteSentLayout.setVisibility(View.VISIBLE);
        }


        inviteSentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onInviteSentOk();
            }
        });

        initialOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onInitialOk();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {

        // Registration here pairs with the unregister in onStop, so the fragment receives bus
        // posts only while started.
        EventBus.getInstance().getBus().register(this);

        super.onStart();


    }

    @Override
    public void onStop() {

        EventBus.getInstance().getBus().unregister(this);

        // Requests are cancelled by TAG, which here is the full class name.
        RequestManager.getInstance().cancelAll(TAG);

        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement OnInitialScreen, or attach throws before super.onAttach
        // runs.
        if (context instanceof OnInitialScreen) {
            mListener = (OnInitialScreen) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement GuardianInviteFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        RequestManager.getInstance().cancelAll(TAG);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public String getScreenName() {
        // The screen name is a fixed string, separate from TAG.
        return "C22_Safety_Network_List";
    }

    /**
     * Callbacks for the two panel buttons: onInviteSentOk for the summary button, onInitialOk for
     * the intro button.
     */
    public interface OnInitialScreen {
        void onInviteSentOk();
        void onInitialOk();
    }
}
