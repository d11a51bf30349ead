/*
 * Plain holder for the phone owner's name, number, email and photo URI, with a helper that strips
 * the countryCode prefix from the number.
 */
package unnamed;

import android.net.Uri;

public class PhoneOwnerInfo {
    String name;
    String phoneNumber;
    String emailAddress;
    Uri photoUri;

    public final String countryCode = "+91";
    public final long minNumberLength = 10l;

    public PhoneOwnerInfo(String name, String phoneNumber, String emailAddress, Uri photoUri) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.emailAddress = emailAddress;
        this.photoUri = photoUri;
    }

    public String getLocalPhoneNumber(){
        String localNumber = phoneNumber;
        // Strips only when the number is longer than minNumberLength and starts with countryCode;
        // for example countryCode followed by ten digits (13 characters) becomes the ten digits,
        // while null, short or unprefixed numbers are returned unchanged.
        if(phoneNumber != null && phoneNumber.length() > minNumberLength){
            if(phoneNumber.startsWith(countryCode)){
                localNumber = phoneNumber.substring(countryCode.length());
            }
        }
        return localNumber;
    }

    @Override
    public String toString() {
        return "PhoneOwnerInfo{" +
                "name='" + name + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", emailAddress='" + emailAddress + '\'' +
                ", photoUri=" + photoUri +
                '}';
    }
}
