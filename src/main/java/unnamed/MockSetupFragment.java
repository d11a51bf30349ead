/*
 * First screen of mock-mode setup. Cancel closes the activity. Continue opens guardian selection
 * only when nominees are stored and at least one has accepted; otherwise it shows a toast for
 * whichever check failed. The selection screen is placed in the R.id.mock_fragment container by a
 * replace transaction.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.model.server.MyNomineeModel;

import com.renvaria.android.titanwe.R;

import java.util.ArrayList;

public class MockSetupFragment extends BaseFragment {
    private View rootView;
    private RelativeLayout rootLayout;
    private TextView title, cancelButton, agreeButton;
    private LinearLayout actionLayout;
    private GuardianInviteFragment inviteFragment;

    public MockSetupFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.drillmode_setup_fragment, container, false);
        rootLayout = (RelativeLayout)rootView.findViewById(R.id.setup_fragment);
        title = (TextView)rootView.findViewById(R.id.mock_title);
        title.setText(getString(R.string.mock_setup_title));

        actionLayout = (LinearLayout)rootView.findViewById(R.id.mock_action_layout);
        cancelButton = (TextView)rootView.findViewById(R.id.cancel_button);
        cancelButton.setText(getString(R.string.cancel));
        agreeButton = (TextView)rootView.findViewById(R.id.agree_button);
        agreeButton.setText(getString(R.string.continue_btn_text));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<MyNomineeModel> nominees = AppPreferences.getNominees(getActivity());
                // Null or empty stored nominees give the no_guardians toast and nothing else.
                if (AppUtils.isListEmpty(nominees)) {
                    makeToast(getString(R.string.no_guardians), Toast.LENGTH_LONG).show();
                } else {
                    // With nominees stored but none accepted, the no_guardians_accepted toast is
                    // shown instead.
                    if (AppPreferences.countAcceptedNominees(getActivity()) < 1) {
                        makeToast(R.string.no_guardians_accepted, Toast.LENGTH_LONG).show();
                    } else {
                        inviteFragment = new GuardianInviteFragment();
                        // The transaction is not added to the back stack.
                        getFragmentManager().beginTransaction().replace(R.id.mock_fragment, inviteFragment).commit();
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public String getScreenName() {
        return "C44_Mock_Mode";
    }
}
