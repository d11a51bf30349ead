package lanvivel.commons.safetycommons;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.BaseFragment;
import unnamed.ImageLoader;
import unnamed.R;

/**
 * The last step of the safety onboarding for a member of an organisation: it names the
 * organisation (argument "orgName") with its logo ("networkIcon"), and Continue ends the
 * onboarding through the host's AlreadyPartOfOrg.
 */
public class AlreadyPartOfOrganizationFragment extends BaseFragment {

    private AlreadyPartOfOrg mListener;

    public AlreadyPartOfOrganizationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_already_part_of_organization, container, false);
        String orgName = getArguments() != null ? getArguments().getString("orgName") : null;
        String networkIcon = getArguments() != null ? getArguments().getString("networkIcon") : null;

        // The name comes with its leading space, as the message puts it straight after a word.
        ((TextView) rootView.findViewById(R.id.already_part_org_msg_tv)).setText(
                String.format(getString(R.string.new_already_part_of_org_msg), orgName));
        ImageLoader.loadImage(getActivity(), (ImageView) rootView.findViewById(R.id.already_part_org_logo_iv), networkIcon);

        Button continueButton = (Button) rootView.findViewById(R.id.already_part_org_continue_btn);
        continueButton.setText(R.string.continue_btn_text);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDndSkipAndExit();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AlreadyPartOfOrg) {
            mListener = (AlreadyPartOfOrg) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement AlreadyPartOfOrg");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public String getScreenName() {
        return AlreadyPartOfOrganizationFragment.class.getSimpleName();
    }

    public interface AlreadyPartOfOrg {
        void onDndSkipAndExit();
    }
}
