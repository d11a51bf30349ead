/*
 * Mutable holder for sign-up fields, all plain strings that start as null and are filled through
 * setters. The class has no getters. password and gender have no setter here, so only code in the
 * same package can assign them.
 */
package lanvivel.commons.social.server;

public class SignUpPayLoad {
    String socialMediaId;
    String name;
    String password;
    String mobileNumber;
    String email;
    String gender;
    String role;
    String bleId;
    String verificationCode;
    String gcmRegKey;
    String cloveDeviceBleId;
    String isCloveUser;
    String deviceID;

    public void setSocialMediaId(String socialMediaId) {
        this.socialMediaId = socialMediaId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Stores the value passed as imei into deviceID.
     */
    public void setDeviceID(String imei) {
        this.deviceID = imei;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setBleId(String bleId) {
        this.bleId = bleId;
    }

    public void setIsCloveUser(String isCloveUser) {
        this.isCloveUser = isCloveUser;
    }

    public void setCloveDeviceBleId(String cloveDeviceBleId) {
        this.cloveDeviceBleId = cloveDeviceBleId;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void setGcmRegKey(String gcmRegKey) {
        this.gcmRegKey = gcmRegKey;
    }
}
