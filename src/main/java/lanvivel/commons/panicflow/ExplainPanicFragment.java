/*
 * One explanation page. newInstance stores a page index in the arguments, and onCreateView reads
 * it along with the host's PanicMessage to fill the title and description for index 0, 1 or 2. The
 * Done button forwards to the host's onDoneClicked, and only page 2 makes it visible. The host
 * must implement ExplainPanicInterface, and the reference is cleared in onDetach.
 */
package lanvivel.commons.panicflow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import lanvivel.commons.smsmodule.PanicMessage;

import unnamed.AppResources;

public class ExplainPanicFragment extends Fragment {

    Button mDoneButton;
    private int fragmentIndex;
    private ExplainPanicInterface mActivityInterface;
    private TextView title;
    private TextView desc;
    private PanicMessage mPanicMessage;

    @Override
    public void onAttach(Context context) {
        if (context instanceof ExplainPanicInterface) mActivityInterface = (ExplainPanicInterface) context;
        else throw new RuntimeException("Activity using " + ExplainPanicFragment.class.getSimpleName() +
                " must implement interface " + ExplainPanicInterface.class.getSimpleName());
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to an activity it has left.
        mActivityInterface = null;
        super.onDetach();
    }

    /**
     * count is the zero-based page index that showExplainContent switches on.
     */
    public static ExplainPanicFragment newInstance(int count) {
        ExplainPanicFragment explainPanicFragment = new ExplainPanicFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("bundle_explain_index", count);
        explainPanicFragment.setArguments(arguments);
        return explainPanicFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layoutView = inflater.inflate(AppResources.layout.fragment_explain_panic, container, false);

        // Without arguments, the index stays 0 and the message stays null, so the first page's
        // text is shown.
        if (getArguments() != null) {
            mPanicMessage = mActivityInterface.getPanicMessage();
            fragmentIndex = getArguments().getInt("bundle_explain_index", 0);
        }

        // The views must be bound before showExplainContent writes to them.
        initViews(layoutView);
        showExplainContent();
        return layoutView;
    }

    private void initViews(View layoutView) {
        title = (TextView) layoutView.findViewById(AppResources.id.panic_explain_content_tile);
        desc = (TextView) layoutView.findViewById(AppResources.id.panic_explain_content_desc);
        mDoneButton = (Button) layoutView.findViewById(AppResources.id.panic_explain_done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivityInterface.onDoneClicked();
            }
        });
    }

    private void showExplainContent() {
        // Any index other than 0, 1 or 2 leaves the layout's default text.
        switch (fragmentIndex) {
            case 0: {
                title.setText(getResources().getString(AppResources.string.panic_explain_title1));
                desc.setText(getResources().getString(AppResources.string.panic_explain_msg1));
            }
            break;

            case 1: {
                title.setText(getResources().getString(AppResources.string.panic_explain_title2));
                desc.setText(getResources().getString(AppResources.string.panic_explain_msg2));
            }
            break;

            case 2: {
                title.setText(getResources().getString(AppResources.string.panic_explain_title3));
                // The last page formats the needy name into its message, using an empty string
                // when no message is available.
                String descText = String.format(getResources().getString(AppResources.string.panic_explain_msg3), mPanicMessage!=null ? mPanicMessage.getNeedyName() : "");
                // Only the last page sets the Done button visible; the others keep the visibility
                // set in the layout.
                mDoneButton.setVisibility(View.VISIBLE);

                desc.setText(descText);
            }
            break;
        }
    }
}
