/*
 * Holds one user's record as Gson fills it from JSON, with each annotated field bound to a
 * camel-case JSON key, and as Java serialization can carry it between components. Every scalar
 * value is kept as a String, including ids, flags, counts and dates. The session id has no JSON
 * annotation and is set by code, and getSessionOrCode then picks it ahead of the deserialized
 * code. The organization lists and lifeSavedCount are unannotated, so Gson binds them by their
 * exact field names.
 */
package lanvivel.commons.model.server;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model for User Data
 */
public class UserDataModel implements Serializable {
    @SerializedName("code")
    private String Code;
    private String _sessionId;
    @SerializedName("name")
    private String Name;
    @SerializedName("emailId")
    private String EmailId;
    @SerializedName("mobileNumber")
    private String MobileNumber;
    @SerializedName("password")
    private String Password;
    @SerializedName("gender")
    private String Gender;
    @SerializedName("profilePictureName")
    private String ProfilePictureName;
    @SerializedName("socialMediaDetails")
    private String SocialMediaDetails;
    @SerializedName("deviceID")
    private String DeviceID;
    @SerializedName("status")
    private String Status;
    @SerializedName("isCloveUser")
    private String IsCloveUser;
    @SerializedName("id")
    private String Id;
    @SerializedName("cloveDeviceBleId")
    private String CloveDeviceBleId;
    @SerializedName("bleId")
    private String BleId;
    @SerializedName("dateCreated")
    private String DateCreated;
    @SerializedName("dateModified")
    private String DateModified;
    @SerializedName("updateCount")
    private String UpdateCount;
    @SerializedName("dpUrl")
    private String dpUrl;
    /** "1" when the account is in use with the Clove app, else "0". */
    @SerializedName("isExistingUser")
    private String IsExistingUser;

    /**
     * Unannotated, so the JSON keys must be organizationAccepted and organizationBelongsTo; an
     * absent key leaves the list null rather than empty.
     */
    ArrayList<AngelNetworkAcceptedModel> organizationAccepted;
    ArrayList<AngelNetworkBelongsToModel> organizationBelongsTo;

    private long lifeSavedCount;


    public String getDpUrl() {
        return dpUrl;
    }

    public ArrayList<AngelNetworkAcceptedModel> getOrganizationAccepted() {
        return organizationAccepted;
    }

    public void setOrganizationAccepted(ArrayList<AngelNetworkAcceptedModel> organizationAccepted) {
        this.organizationAccepted = organizationAccepted;
    }

    public ArrayList<AngelNetworkBelongsToModel> getOrganizationBelongsTo() {
        return organizationBelongsTo;
    }

    public String getProfilePictureName() {
        return ProfilePictureName;
    }

    public String getEmailId() {
        return EmailId;
    }

    public String getMobileNumber() {
        return MobileNumber;
    }

    public void setMobileNumber(String value) {
        this.MobileNumber = value;
    }

    public String getIsExistingUser() {
        return IsExistingUser;
    }

    public String getIsCloveUser() {
        return IsCloveUser;
    }

    public String getCloveDeviceBleId() {
        return this.CloveDeviceBleId;
    }

    public void setCloveDeviceBleId(String value) {
        this.CloveDeviceBleId = value;
    }

    /**
     * Alias for getId, returning the same string.
     */
    public String getUserId() {
        return getId();
    }

    public String getId() {
        return Id;
    }

    /** The session given by the server in the x-clove-session-id header of the sign-up answer. */
    public void setSessionId(String value) {
        _sessionId = value;
    }

    public void setCode(String value) {
        Code = value;
    }

    /**
     * Prefers the session id whenever one is set, even over a non-null code; for example session
     * "s1" with code "c9" gives "s1". Returns null only when neither has been set.
     */
    public String getSessionOrCode() {
        if (_sessionId != null) return _sessionId;
        return Code;
    }

    public String getName() {
        return Name;
    }
}
