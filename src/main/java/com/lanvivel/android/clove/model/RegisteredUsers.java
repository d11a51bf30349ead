/*
 * Gson model of a registered-users response: a data object with a users list, plus message and
 * status strings. Each user has an id, mobile number, picture URL, name and a feature set of three
 * blocks, tau, safetyNet and fitnessSocial. Each block holds an active flag and a list of app
 * sessions. No accessors are declared, so Gson fills the private fields by reflection.
 */
package com.lanvivel.android.clove.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegisteredUsers {

    @SerializedName("data")
    private DataBean data;
    @SerializedName("message")
    private String message;
    @SerializedName("status")
    private String status;

    /**
     * The nested classes are static, so Gson can build them without an enclosing instance.
     */
    public static class DataBean {
        @SerializedName("users")
        private List<UsersBean> users;

        public static class UsersBean {

            /**
             * If the key is missing, this stays 0, the active flags stay false and object fields
             * stay null.
             */
            @SerializedName("userId")
            private int userId;
            @SerializedName("mobileNumber")
            private String mobileNumber;
            @SerializedName("dpUrl")
            private String dpUrl;
            @SerializedName("name")
            private String name;
            @SerializedName("featureSet")
            private FeatureSetBean featureSet;

            /**
             * Each of the three features declares its own identically shaped UserSessionsBean, so
             * a session object from one feature's list cannot be put into another's.
             */
            public static class FeatureSetBean {

                @SerializedName("tau")
                private TauBean tau;
                @SerializedName("safetyNet")
                private SafetyNetBean safetyNet;
                @SerializedName("fitnessSocial")
                private FitnessSocialBean fitnessSocial;

                public static class TauBean {

                    @SerializedName("active")
                    private boolean active;
                    /**
                     * A missing or null userSessions key leaves this list null, not empty.
                     */
                    @SerializedName("userSessions")
                    private List<UserSessionsBean> userSessions;

                    public static class UserSessionsBean {

                        @SerializedName("appDisplayName")
                        private String appDisplayName;
                        @SerializedName("appName")
                        private String appName;
                        /**
                         * Typed Object, so Gson keeps whatever JSON arrives: a string as String, a
                         * number as Double, an object as a map.
                         */
                        @SerializedName("osName")
                        private Object osName;
                        @SerializedName("appHealthStatus")
                        private String appHealthStatus;
                        /**
                         * Kept as the raw string; no date parsing happens here.
                         */
                        @SerializedName("lastConnectDate")
                        private String lastConnectDate;
                    }
                }

                public static class SafetyNetBean {

                    @SerializedName("active")
                    private boolean active;
                    @SerializedName("userSessions")
                    private List<UserSessionsBean> userSessions;

                    public static class UserSessionsBean {

                        @SerializedName("appDisplayName")
                        private String appDisplayName;
                        @SerializedName("appName")
                        private String appName;
                        @SerializedName("osName")
                        private Object osName;
                        @SerializedName("appHealthStatus")
                        private String appHealthStatus;
                        @SerializedName("lastConnectDate")
                        private String lastConnectDate;
                    }
                }

                public static class FitnessSocialBean {

                    @SerializedName("active")
                    private boolean active;
                    @SerializedName("userSessions")
                    private List<UserSessionsBean> userSessions;

                    public static class UserSessionsBean {

                        @SerializedName("appDisplayName")
                        private String appDisplayName;
                        @SerializedName("appName")
                        private String appName;
                        @SerializedName("osName")
                        private Object osName;
                        @SerializedName("appHealthStatus")
                        private String appHealthStatus;
                        @SerializedName("lastConnectDate")
                        private String lastConnectDate;
                    }
                }
            }
        }
    }
}
