/*
 * Mirrors a server response envelope of status, message and a data object, which Gson fills
 * through the @SerializedName keys; every nested type is Serializable so the whole tree can be
 * passed as one object. The data object holds the user's name and numeric id plus four lists of
 * people linked to that user: fitness senders, nominees, invitees and thinking-about-you senders.
 * Several Java names differ from their JSON keys, so a field can be renamed without changing what
 * is read, while editing an annotation changes the key Gson looks for.
 */
package lanvivel.commons.model.server;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class WhoInvitedMeModel implements Serializable {
    @SerializedName("status")
    private String status;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private DataBean data;

    public static class DataBean implements Serializable {
        @SerializedName("userName")
        private String userName;
        @SerializedName("fitness")
        private List<FitnessBean> fitness;
        /**
         * The JSON key nominees fills this list, so it holds the nominee entries despite the field
         * name.
         */
        @SerializedName("nominees")
        private List<GuardianBean> guardians;
        /**
         * Filled from the JSON key invitees.
         */
        @SerializedName("invitees")
        private List<CloverBean> clovers;
        @SerializedName("thinkingAboutYou")
        private List<ThinkingAboutYouBean> thinkingAboutYou;
        @SerializedName("userId")
        private int userId;

        public static class ThinkingAboutYouBean implements Serializable {
            @SerializedName("senderUserId")
            private int senderUserId;
            @SerializedName("senderMobileNumber")
            private String senderMobileNumber;
            @SerializedName("senderName")
            private String senderName;
        }

        public static class FitnessBean implements Serializable {
            @SerializedName("fromUserName")
            private String fromUserName;
            @SerializedName("fromUserMobileNumber")
            private String fromUserMobileNumber;
            @SerializedName("fromUserId")
            private int fromUserId;
        }

        public static class CloverBean implements Serializable {
            @SerializedName("mobileNumber")
            private String mobileNumber;
            /**
             * Read from the JSON key isNominee, kept as an int rather than a boolean.
             */
            @SerializedName("isNominee")
            private int isGuardian;
            @SerializedName("createdBy")
            private int createdBy;
            @SerializedName("creatorName")
            private String creatorName;
            @SerializedName("acceptStatus")
            private int acceptStatus;
        }

        /**
         * Shares its first five keys with CloverBean and adds the nested otherNominees list.
         */
        public static class GuardianBean implements Serializable {
            @SerializedName("mobileNumber")
            private String mobileNumber;
            @SerializedName("isNominee")
            private int isGuardian;
            @SerializedName("createdBy")
            private int createdBy;
            @SerializedName("creatorName")
            private String creatorName;
            @SerializedName("acceptStatus")
            private int acceptStatus;
            /**
             * Filled from otherNominees; each entry carries only a numeric id and a name.
             */
            @SerializedName("otherNominees")
            private List<OtherGuardiansBean> otherGuardians;

            public static class OtherGuardiansBean implements Serializable {
                @SerializedName("nomineeCloveUserId")
                private int nomineeCloveUserId;
                @SerializedName("nomineeName")
                private String nomineeName;
            }
        }
    }
}
