/*
 * Gson model for one user's location entry. @SerializedName maps JSON keys that differ from the
 * field names, and unannotated fields use the field name as the key. Coordinates arrive as strings
 * and are parsed on every read. distanceToNeedy and messagesAboutUser can also be set through
 * their setters.
 */
package lanvivel.commons.panichandlernew;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class UserLocation {

    @SerializedName("mobileNumber")
    String mobileNumber;
    String dpUrl;
    String name;
    @SerializedName("userid")
    String userId;

    @SerializedName("orgLogoUrl")
    String orgLogoUrl;

    @SerializedName("relationstatus")
    String relationStatus;

    /**
     * How the user stands for forwarding: "NM" a guardian, "TN" already alerted; others ("NR")
     * can be sent the panic.
     */
    String status;

    String latitude;
    String longitude;

    @SerializedName("locatedon")
    String locatedOn;

    String messagesAboutUser;

    String id;

    @SerializedName("needyid")
    String needyId;

    @SerializedName("paniccode")
    String panicCode;

    float distanceToNeedy;

    @SerializedName("willing_to_help")
    Integer willingToHelp;

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getDpUrl() {
        return dpUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getRelationStatus() {
        return relationStatus;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Parses on each call, e.g. "12.9716" gives 12.9716; a null field throws NullPointerException
     * and non-numeric text throws NumberFormatException. getLongitude and getLatLng follow the
     * same rule.
     */
    public Double getLatitude() {
        return Double.parseDouble(latitude);
    }

    public Double getLongitude() {
        return Double.parseDouble(longitude);
    }

    public LatLng getLatLng() {
        return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    public String getMessagesAboutUser() {
        return messagesAboutUser;
    }

    public void setMessagesAboutUser(String messagesAboutUser) {
        this.messagesAboutUser = messagesAboutUser;
    }

    public float getDistanceToNeedy() {
        return distanceToNeedy;
    }

    public void setDistanceToNeedy(float distanceToNeedy) {
        this.distanceToNeedy = distanceToNeedy;
    }

    /**
     * A missing willing_to_help value is stored as 0 on first read, so callers never receive null.
     */
    public Integer getWillingToHelp() {
        if (willingToHelp == null) {
            willingToHelp = 0;
        }
        return willingToHelp;
    }
}
