/*
 * Shows the phone number being verified, collects the one-time code, and passes it to the hosting
 * Activity through PhoneValidationListener. A code arrives in one of two ways: the user types it
 * and presses the button, or it comes as an SMSOtpMessage on the Otto event bus and is submitted
 * at once. A 60-second countdown starts when onCreateView wires the listeners and updates the
 * timer text every second. If the countdown ends before an SMS code arrives, the resend prompt and
 * button appear. The fragment registers on the bus in onCreateView, and onDestroyView unregisters
 * it and cancels the timer.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import lanvivel.commons.analytics.CloveAnalyticsEvent;
import lanvivel.commons.analytics.CloveAnalyticsModel;
import lanvivel.commons.analytics.Description;
import lanvivel.commons.analytics.Screen;
import lanvivel.commons.analytics.UiElement;
import lanvivel.commons.smsmodule.SMSOtpMessage;

public class OtpVerificationFragment extends BaseFragment {
    private final String TAG = OtpVerificationFragment.class.getSimpleName();
    /**
     * Set in onAttach from the hosting Activity and used by both submit paths and by resend.
     */
    PhoneValidationListener listener;
    private final int timeoutMillis = 60000;
    private final int tickMillis = 1000;
    /**
     * Only an OTP that arrives by SMS sets this. A code the user types leaves it false, so the
     * resend controls still appear when the countdown ends.
     */
    private boolean verified = false;
    private TextView phoneNumberText;
    private EditText otpEdit;
    private TextView timerText;
    private Button submitButton;
    private String phoneNumber;
    private String otpCode = "";
    private Button resendButton;
    private TextView resendDescription;

    public static OtpVerificationFragment newInstance() {
        OtpVerificationFragment frag = new OtpVerificationFragment();
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The number comes from the "CLoveAppValidPhoneNo" argument and defaults to an empty
        // string. With no arguments at all, phoneNumber stays unset.
        if (getArguments() != null) {
            phoneNumber = getArguments().getString(
                    "CLoveAppValidPhoneNo", "");
        }


        View v = inflater
                .inflate(R.layout.fragment_verification, container,
                        false);
        phoneNumberText = (TextView) v
                .findViewById(R.id.phone_verify_number_tv);
        otpEdit = (EditText) v.findViewById(R.id.phone_verify_code);
        timerText = (TextView) v
                .findViewById(R.id.phone_verify_timer);
        submitButton = (Button) v
                .findViewById(R.id.phone_verification_submit);
        resendDescription = (TextView) v.findViewById(R.id.phone_verify_resend_otp_description);
        resendButton = (Button) v.findViewById(R.id.phone_verification_resend_otp_button);
        // The resend controls start hidden, and only the timer's onFinish shows them.
        resendButton.setVisibility(View.GONE);
        resendDescription.setVisibility(View.GONE);
        // Must run after every view is looked up, because it sets the number text and starts the
        // countdown, whose callbacks write to timerText and the resend views.
        setupListeners();

        // Unregistered in onDestroyView.
        EventBus.getInstance().getBus().register(this);

        return v;
    }

    /**
     * The OTP read from the registration SMS (CloveSMSReceiver): it is entered and submitted
     * without waiting for the user.
     */
    @Subscribe
    public void onOtpReceived(SMSOtpMessage message) {
        // Setting verified first stops onFinish from showing the resend controls later.
        verified = true;
        otpEdit.setText(message.getOtp());
        // This path submits the code without the empty check that the button applies.
        listener.onOtpSubmitted(message.getOtp());
    }

    @Override
    public String getScreenName() {
        return Screen.onboarding_mobile_verification.toString();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops ticks that would otherwise write to the widgets of a destroyed view.
        if (countDownTimer != null)
            countDownTimer.cancel();

        EventBus.getInstance().getBus().unregister(this);
    }

    private void setupListeners() {
        phoneNumberText.setText(phoneNumber);
        submitButton.setEnabled(true);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String otp = otpEdit.getText().toString();
                // An empty field only shows a toast; nothing is submitted and no analytics event
                // is logged.
                if (AppUtils.isNullOrEmpty(otp)) {
                    //not acceptable
                    makeToast("Please enter a valid OTP", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    listener.onOtpSubmitted(otp);
                    logEvent(CloveAnalyticsEvent.TAP, CloveAnalyticsModel
                            .create()
                            .setScreenName2
                                    (Screen.onboarding_mobile_verification.toString())
                            .setUiElementName2(UiElement.verify_button.toString())
                            .setDescriptionKey2(Description.open_profile_continuation_dialog
                                    .toString()));
                }
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logAnalyticsEvent(CloveAnalyticsEvent.TAP, "Resend OTP",
                        "C3_verifyPhone", "fragment");
                listener.onResendOtp();
            }
        });

        // The timer object is built once for each fragment instance, in the initializer below, so
        // a recreated view starts the same timer again.
        countDownTimer.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting Activity must implement PhoneValidationListener; if it doesn't,
            // attachment fails with a ClassCastException whose message starts with the Activity's
            // text.
            listener = (PhoneValidationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement the Interface");
        }
    }

    /**
     * A final field assigned in the instance initializer below. That runs during construction,
     * before onCreateView can call start. The constant timeout and tick values are already set at
     * that point.
     */
    private final CountDownTimer countDownTimer;

    {
        countDownTimer = new CountDownTimer(timeoutMillis, tickMillis) {

            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining time is shown in whole seconds; integer division truncates, so
                // 59,400 ms left shows 59.
                String finalText = getResources().getString(R.string.phone_verify_code_timer,
                        millisUntilFinished / 1000);
                timerText.setText(finalText);
            }

            @Override
            public void onFinish() {
                // If no SMS code came in, the timer text switches to the not-received message and
                // the resend controls appear.
                if (!verified) {
                    timerText.setText(R.string.sms_otp_not_received);
                    resendButton.setVisibility(View.VISIBLE);
                    resendDescription.setVisibility(View.VISIBLE);
                }
            }
        };
    }
}
