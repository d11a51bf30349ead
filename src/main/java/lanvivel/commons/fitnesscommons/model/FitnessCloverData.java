/*
 * Holds one buddy or invite record: the current user's own contact details, separate from-user and
 * to-user details, a request status, ids, and an in-memory profile bitmap. Fields are
 * package-private and there are no setters, so code outside this package can only read them
 * through the getters. gender, inviteLinkId, buddyId, profilePic and userId have no getter here.
 */
package lanvivel.commons.fitnesscommons.model;

import android.graphics.Bitmap;

public class FitnessCloverData {
    /**
     * Unset string fields stay null, and the getters return them unchanged.
     */
    String mobileNumber;
    String profilePictureName;
    String gender;
    String dpUrl;
    String requestStatus;
    String fromUserName;
    String fromUserMobileNumber;
    String fromUserProfilePictureName;
    String fromUserDpUrl;
    String toUserName;
    String toCloverName;
    String toUserMobileNumber;
    String toUserProfilePictureName;
    String toUserDpUrl;
    /**
     * The last invite date is kept as a raw string. Nothing in this class parses it.
     */
    String lastInvitedDate;
    String inviteLinkId;
    String buddyId;
    String name;
    String profilePic;
    String inviteText;


    /**
     * Ids are plain ints, so an absent value reads as 0 rather than null.
     */
    int toUserId;
    int fromUserId;
    int userId;
    int id;
    int requestId;



    /**
     * Public and mutable; callers set the bitmap directly. Transient: a picture cache, never part
     * of the JSON (Gson would otherwise reflect into Bitmap's framework fields).
     */
    public transient Bitmap userProfilePicture;



    public String getInviteText() {
        return inviteText;
    }

    public String getToUserDpUrl() {
        return toUserDpUrl;
    }

    public String getFromUserDpUrl() {
        return fromUserDpUrl;
    }

    public String getDpUrl() {
        return dpUrl;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getFromUserId() {
        return fromUserId;
    }

    public int getToUserId() {
        return toUserId;
    }

    public String getToCloverName() {
        return toCloverName;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public String getToUserProfilePictureName() {
        return toUserProfilePictureName;
    }

    public String getToUserMobileNumber() {
        return toUserMobileNumber;
    }

    public String getRequestStatus() {
        return requestStatus;
    }

    public String getLastInvitedDate() {
        return lastInvitedDate;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getProfilePictureName() {
        return profilePictureName;
    }


    public String getFromUserProfilePictureName() {
        return fromUserProfilePictureName;
    }


    public String getFromUserMobileNumber() {
        return fromUserMobileNumber;
    }


}
