/*
 * Second alert screen. It puts the needy person's name into a subtitle and forwards the "show me"
 * tap to the host activity. The host must implement DoNotPanicFragmentListener, and the message is
 * read from it each time the view is built.
 */
package lanvivel.commons.panicflow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import lanvivel.commons.smsmodule.PanicMessage;

import unnamed.AppResources;
import unnamed.BaseFragment;

public class DontPanicFragment extends BaseFragment {
    private final String TAG = DontPanicFragment.class.getSimpleName();
    private Button mShowMeButton;
    private Context mBaseContext;
    DoNotPanicFragmentListener mListner;
    PanicMessage mPanicMessage;

    @Override
    public void onAttach(Context context) {
        // Fails on attach, so a host without the listener is caught before the view code uses the
        // cast reference.
        if (context instanceof DoNotPanicFragmentListener) {
            mBaseContext = context;
            mListner = (DoNotPanicFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement " + DoNotPanicFragmentListener.class.getSimpleName());
        }
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPanicMessage = mListner.getPanicMessage();
        // When the host has no message, a placeholder built from zero coordinates, empty strings
        // and an error text is used, so the subtitle can still be formatted.
        if(mPanicMessage == null){
            mPanicMessage = new PanicMessage("0.0", "0.0", "", "", "Error retrieving data", false, System.currentTimeMillis(), "");
        }

        View rootView = View.inflate(container.getContext(), AppResources.layout.fragment_dont_panic, null);

        TextView subTitle = (TextView) rootView.findViewById(AppResources.id.fragment_dontpanic_show_panic_subtitle);
        // The subtitle resource is a format string, and the needy name fills its placeholder.
        subTitle.setText(String.format(getString(AppResources.string.panic_flow_skip_subtitle), mPanicMessage.getNeedyName()));

        mShowMeButton = (Button) rootView.findViewById(AppResources.id.fragment_dontpanic_show_me_button);
        mShowMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host decides where "show me" leads; in DoNotPanicActivity it also finishes
                // the activity.
                mListner.onShowMeClicked();
            }
        });

        return rootView;
    }

    @Override
    public String getScreenName() {
        return "panic_warn_screen";
    }
}
