/*
 * Event carrying an OTP string read from an SMS.
 */
package lanvivel.commons.smsmodule;

public class SMSOtpMessage {

    String otp;

    public SMSOtpMessage(String otp) {
        this.otp = otp;
    }

    public String getOtp() {
        return otp;
    }
}
