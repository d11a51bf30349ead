/*
 * Builds a full-screen dialog with no title. Ten seconds after the dialog is created, it reveals
 * the hidden tap-not-detected section, enables the back button and logs an analytics event.
 * Dismissing the dialog cancels that pending reveal and notifies the host activity through
 * TapDialogDismissListener, which the host must implement. getInstance hands out one shared
 * instance until that instance is destroyed.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;

import com.renvaria.android.titanwe.R;

/**
 * Full-screen dialog that reveals the "tap not detected" section after a delay.
 */
public class TapNotDetectedDialog extends BaseDialogFragment {

    public interface TapDialogDismissListener {
        void onTapDialogDismissed();
    }

    private TapDialogDismissListener listener;
    private View backButton;
    /**
     * The Handler binds to the looper of the thread that constructs the fragment, and the delayed
     * reveal runs on that thread.
     */
    private Handler handler=new Handler();
    /**
     * Reused while alive and cleared on destroy, so a later getInstance call creates a new dialog.
     */
    private static TapNotDetectedDialog instance;
    public static TapNotDetectedDialog getInstance() {
        if(instance==null){
            instance=new TapNotDetectedDialog();
        }
        return instance;
    }

    public TapNotDetectedDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the dialog window, not a view group, hosts the
        // layout.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_tap_to_pair_successful, null, false);
        backButton = view.findViewById(R.id.tap_not_detected_back_btn);
        // The delay is 10000 ms. The back button has no click listener until this runnable runs,
        // so tapping it earlier does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.findViewById(R.id.tap_not_detected_ll).setVisibility(View.VISIBLE);
                setupBackButton();
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.WATCH_TAP_NOTDETECTED,
                        "", "C6_Pairing Tap on watch",
                        "fragment");
            }
        },10000L);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Setting the layout after setContentView stretches the window to fill the screen in both
        // directions.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host context without TapDialogDismissListener throws on attach, so onDismiss has a
        // listener to call while the dialog is attached.
        if (context instanceof TapDialogDismissListener) {
            listener = (TapDialogDismissListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement " + TapDialogDismissListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Passing null removes every pending callback and message, so the delayed reveal cannot
        // run after dismissal.
        handler.removeCallbacksAndMessages(null);
        super.onDismiss(dialog);
        listener.onTapDialogDismissed();
    }

    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                AppUtils.logNewAnalyticsEvent(CloveAnalyticsEvent.TAP,
                         CloveAnalyticsModel.create()
                        .setScreenName2(Screen.auth_device_to_swap.toString())
                        .setUiElementName2(UiElement.back_button.toString())
                        .setDescriptionKey2(Description.open_search_device_to_swap.toString()));
            }
        });
    }
}
