/*
 * The callbacks through which the phone-entry and OTP fragments report user actions to their
 * Activity.
 */
package unnamed;

public interface PhoneValidationListener {
    void onPhoneSubmitted(String phoneNumber,
                          PhoneVerificationInfo info);

    void onResendOtp();

    void onOtpSubmitted(String otp);
}
