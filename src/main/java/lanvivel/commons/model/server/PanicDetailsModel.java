/*
 * Gson reads a panic-details response into this Serializable model: a status and a DataBean.
 * DataBean holds the panic's ids, two coordinate pairs, an activity flag and the profile of the
 * user who raised the panic. Only status, data and the panic code have getters. rescueStatus,
 * rescuedBy, panicSeen and several user fields are typed Object, so Gson fills them with whatever
 * JSON type arrives: a String, a Double for a number, or a map for an object.
 */
package lanvivel.commons.model.server;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PanicDetailsModel implements Serializable{

    @SerializedName("data")
    private DataBean data;
    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {

        /**
         * A primitive int stays 0 when its key is missing, so a missing id and an id of 0 look the
         * same.
         */
        @SerializedName("userId")
        private int userId;
        @SerializedName("dateCreated")
        private String dateCreated;
        @SerializedName("dateModified")
        private String dateModified;
        @SerializedName("id")
        private int id;
        @SerializedName("panicCode")
        private String panicCode;
        /**
         * This pair and the origin pair are separate coordinate pairs. All four values are
         * strings, so callers must parse them before doing arithmetic.
         */
        @SerializedName("latitude")
        private String latitude;
        @SerializedName("longitude")
        private String longitude;
        @SerializedName("originLatitude")
        private String originLatitude;
        @SerializedName("originLongitude")
        private String originLongitude;
        /**
         * This is an int flag, not a boolean. A JSON true or false here fails to parse.
         */
        @SerializedName("isActive")
        private int isActive;
        @SerializedName("rescueStatus")
        private Object rescueStatus;
        @SerializedName("rescuedBy")
        private Object rescuedBy;
        @SerializedName("panicSeen")
        private Object panicSeen;
        @SerializedName("panicUser")
        private PanicUserBean panicUser;

        public String getPanicCode() {
            return panicCode;
        }

        /**
         * Must be Serializable because DataBean holds it and DataBean is Serializable. Its fields
         * are private and have no accessors in this class.
         */
        public static class PanicUserBean implements Serializable {

            @SerializedName("id")
            private int id;
            @SerializedName("isCloveUser")
            private int isCloveUser;
            @SerializedName("mobileNumber")
            private String mobileNumber;
            @SerializedName("cloveDeviceBleId")
            private String cloveDeviceBleId;
            @SerializedName("profilePictureName")
            private String profilePictureName;
            @SerializedName("dpUrl")
            private String dpUrl;
            @SerializedName("status")
            private int status;
            @SerializedName("name")
            private String name;
            @SerializedName("birthDate")
            private Object birthDate;
            @SerializedName("gender")
            private Object gender;
            @SerializedName("emailId")
            private Object emailId;
            @SerializedName("socialMediaDetails")
            private String socialMediaDetails;
        }
    }
}
