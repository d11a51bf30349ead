package unnamed;

import java.io.Serializable;

/**
 * A phone number as entered for verification: country dialling code and local number. Passed in
 * fragment arguments, hence Serializable.
 */
public class PhoneVerificationInfo implements Serializable {
    private final String isdCode;
    private final String phoneNumber;

    public PhoneVerificationInfo(String isdCode, String phoneNumber) {
        this.isdCode = isdCode;
        this.phoneNumber = phoneNumber;
    }

    public String getIsdCode() {
        return isdCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
