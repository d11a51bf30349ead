/*
 * Shows a WhatsApp invite screen whose description and shared message depend on a WhatsOverlayType
 * passed as a fragment argument. bindViews reads the type, saves it through AppUtils, and picks
 * the description. The button then parses the stored referral response with Gson, shares a
 * template message through AppUtils.shareViaWhatsApp, and reports onInviteSelected to the host.
 * SAFETY_CONTACTS and ONBOARDING share the first template; FITNESS_BUDDIES uses the first template
 * typed FITNESS_BUDDY_INVITE. The host Context must implement GuardianInviteListener, which is set
 * on attach and cleared on detach.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import lanvivel.commons.model.entities.AppReferralModel;
import lanvivel.commons.model.entities.WhatsOverlayType;

import com.google.gson.Gson;

public class WhatsAppInviteFragment extends BaseFragment {
    /**
     * Also serves as the screen name that getScreenName returns.
     */
    private static final String TAG = "ax";

    private static final String ARG_INVITE_TYPE = "invite_type";

    /**
     * Each instance reads its own type from its arguments bundle when the view is bound.
     */
    private WhatsOverlayType inviteType;
    private TextView titleText;
    private TextView descText;
    private TextView noteText;
    private Button whatsAppButton;

    private GuardianInviteListener listener;

    public WhatsAppInviteFragment() {
        // Required empty public constructor
    }

    /**
     * The type is kept in the arguments bundle, so it survives recreation of the fragment.
     */
    public static WhatsAppInviteFragment newInstance(WhatsOverlayType overLayType) {
        WhatsAppInviteFragment fragment = new WhatsAppInviteFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_INVITE_TYPE, overLayType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_whatsapp_invite, container, false);
        bindViews(view);

        return view;
    }

    private void bindViews(View view) {

        titleText = (TextView) view.findViewById(R.id.invites_title);
        descText = (TextView) view.findViewById(R.id.invite_whatsapp_desc);
        noteText = (TextView) view.findViewById(R.id.invite_whatsapp_note);
        whatsAppButton = (Button) view.findViewById(R.id.invite_whatsApp);
        // A missing bundle or key gives a null type. That null is still passed to
        // saveWhatsOverlayType and leaves the layout's description in place.
        inviteType = getArguments() != null ? (WhatsOverlayType) getArguments().getSerializable(ARG_INVITE_TYPE) : null;
        AppUtils.saveWhatsOverlayType(getContext(), inviteType);

        // SAFETY_CONTACTS and ONBOARDING share the guardians text, FITNESS_BUDDIES gets the
        // fitness text, and any other type keeps the layout's text.
        if (inviteType != null && (inviteType == WhatsOverlayType.SAFETY_CONTACTS || inviteType == WhatsOverlayType.ONBOARDING)) {
            descText.setText(getResources().getString(R.string.invite_safety_guardians_whatsapp));
        } else if (inviteType != null && inviteType == WhatsOverlayType.FITNESS_BUDDIES) {
            descText.setText(getResources().getString(R.string.invite_fitness_buddies_whatsapp));
        } else if (inviteType != null && (inviteType == WhatsOverlayType.SAFETY_CONTACTS || inviteType == WhatsOverlayType.ONBOARDING)) {
            descText.setText(getResources().getString(R.string.invite_safety_guardians_whatsapp));
        }

        whatsAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.createShareOverlayIntent(getContext());
                // The stored referral JSON is parsed again on every tap. If Gson returns null,
                // nothing is shared, but the listener is still notified.
                final AppReferralModel model = new Gson().fromJson(AppPreferences.getAppReferralResponse(getActivity()), AppReferralModel.class);

                if (inviteType != null && (inviteType == WhatsOverlayType.SAFETY_CONTACTS || inviteType == WhatsOverlayType.ONBOARDING)) {
                    descText.setText(getResources().getString(R.string.invite_safety_guardians_whatsapp));

                    if (model != null) {
                        // Shares the first template's message, tagged as ONBOARDING even when the
                        // type is SAFETY_CONTACTS, so the response must contain at least one
                        // template.
                        AppUtils.shareViaWhatsApp(getActivity(), "", model.getData().getReferralTemplates().get(0).getMessage(), WhatsOverlayType.ONBOARDING);
                    }
                } else if (inviteType != null && inviteType == WhatsOverlayType.FITNESS_BUDDIES) {
                    descText.setText(getResources().getString(R.string.invite_fitness_buddies_whatsapp));

                    if (model != null) {
                        // Shares only the first template whose type matches FITNESS_BUDDY_INVITE,
                        // ignoring case, and then stops; if none matches, nothing is shared.
                        for (int i = 0; i < model.getData().getReferralTemplates().size(); i++) {
                            if ("FITNESS_BUDDY_INVITE".equalsIgnoreCase(model.getData().getReferralTemplates().get(i).getType())) {
                                String type = model.getData().getReferralTemplates().get(i).getType();
                                if (type == null || type.isEmpty()) {
                                } else {
                                    AppUtils.shareViaWhatsApp(getActivity(), "", model.getData().getReferralTemplates().get(i).getMessage(), WhatsOverlayType.FITNESS_BUDDIES);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Runs whether or not anything was shared. The listener is null after onDetach, so
                // this depends on the fragment still being attached.
                listener.onInviteSelected();
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        // Checked before super.onAttach; a Context that doesn't implement GuardianInviteListener
        // makes attachment fail with a RuntimeException.
        if (context instanceof GuardianInviteListener) {
            listener = (GuardianInviteListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement GuardianInviteFragmentInteractionListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the detached host.
        listener = null;
    }


    /**
     * The hosting Context implements this to hear that the invite button was tapped.
     */
    public interface GuardianInviteListener {
        public void onInviteSelected();
    }
}
