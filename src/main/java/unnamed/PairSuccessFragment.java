/*
 * Shows the paired-watch screen and hands its single button press to the host activity. The
 * button's label depends on the isExistingUser argument, but both labels lead to the same
 * onSetupProfileClicked call, so the activity decides what follows.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvaria.android.titanwe.R;

/**
 * Tells the user the watch is paired. Its button goes on to the profile; a user who already has
 * an account only continues.
 */
public class PairSuccessFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the pairing.
     */
    public interface SuccessListener {
        void onSetupProfileClicked();
    }

    private SuccessListener listener;

    /**
     * Creating the fragment through this factory is required, because onCreateView reads this
     * argument and would fail on a fragment without arguments.
     */
    public static PairSuccessFragment newInstance(boolean isExistingUser) {
        PairSuccessFragment fragment = new PairSuccessFragment();
        Bundle args = new Bundle();
        args.putBoolean("isExistingUser", isExistingUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement SuccessListener, or this cast throws when the fragment
        // attaches.
        listener = (SuccessListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pair_success, container, false);
        Button button = (Button) view.findViewById(R.id.pair_success_button);
        button.setText(getArguments().getBoolean("isExistingUser") ? R.string.continue_btn_text : R.string.setup_profile);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSetupProfileClicked();
            }
        });
        return view;
    }
}
