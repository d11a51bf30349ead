/*
 * Gson reads a user-lookup response into this model. data holds a list of users, each with a name,
 * number, picture URL and a featureSet covering tau, fitnessSocial and safetyNet. Each feature has
 * an active flag and a list of sessions. Each feature uses its own session class with the same
 * keys, so a change to the session JSON must be made in all three. Only safetyNet has getters all
 * the way down: getData().getUsers().get(i).getFeatureSet().getSafetyNet().getUserSessions(). Any
 * level can be null if its key is missing.
 */
package lanvivel.commons.model.server;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegisteredUsers {

    /**
     * status and message are parsed, but this class has no getters for them.
     */
    @SerializedName("data")
    private DataBean data;
    @SerializedName("status")
    private String status;
    @SerializedName("message")
    private String message;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        /**
         * This is null when the "users" key is missing. An empty JSON array gives an empty list.
         */
        @SerializedName("users")
        private List<UsersBean> users;

        public List<UsersBean> getUsers() {
            return users;
        }

        public static class UsersBean {
            /**
             * The int defaults to 0 when "userId" is missing.
             */
            @SerializedName("userId")
            private int userId;
            @SerializedName("name")
            private String name;
            @SerializedName("mobileNumber")
            private String mobileNumber;
            @SerializedName("dpUrl")
            private String dpUrl;

            @SerializedName("featureSet")
            private FeatureSetBean featureSet;

            public String getName() {
                return name;
            }

            public String getMobileNumber() {
                return mobileNumber;
            }

            public FeatureSetBean getFeatureSet() {
                return featureSet;
            }

            /**
             * Only safetyNet has a getter here. tau and fitnessSocial are parsed but stay private.
             */
            public static class FeatureSetBean {

                @SerializedName("tau")
                private TauBean tau;

                @SerializedName("fitnessSocial")
                private FitnessSocialBean fitnessSocial;

                @SerializedName("safetyNet")
                private SafetyNetBean safetyNet;

                public SafetyNetBean getSafetyNet() {
                    return safetyNet;
                }

                public static class TauBean {
                    /**
                     * The boolean is false when "active" is missing, so a missing key and an
                     * explicit false look the same.
                     */
                    @SerializedName("active")
                    private boolean active;
                    @SerializedName("userSessions")
                    private List<UserSessionsBean> userSessions;

                    /**
                     * This type is separate from the other two UserSessionsBean classes. The three
                     * are not interchangeable even though their keys match.
                     */
                    public static class UserSessionsBean {
                        @SerializedName("appName")
                        private String appName;
                        @SerializedName("appDisplayName")
                        private String appDisplayName;
                        /**
                         * Typed as Object, so Gson gives a String for a JSON string, a Double for
                         * a number and null for null.
                         */
                        @SerializedName("osName")
                        private Object osName;
                        /**
                         * The date is kept as the raw JSON string. Nothing here parses it.
                         */
                        @SerializedName("lastConnectDate")
                        private String lastConnectDate;
                        @SerializedName("appHealthStatus")
                        private String appHealthStatus;
                    }
                }

                public static class FitnessSocialBean {
                    @SerializedName("active")
                    private boolean active;

                    @SerializedName("userSessions")
                    private List<UserSessionsBean> userSessions;

                    public static class UserSessionsBean {
                        @SerializedName("appName")
                        private String appName;
                        @SerializedName("appDisplayName")
                        private String appDisplayName;
                        @SerializedName("osName")
                        private Object osName;
                        @SerializedName("lastConnectDate")
                        private String lastConnectDate;
                        @SerializedName("appHealthStatus")
                        private String appHealthStatus;
                    }
                }

                public static class SafetyNetBean {
                    @SerializedName("active")
                    private boolean active;

                    @SerializedName("userSessions")
                    private List<UserSessionsBean> userSessions;

                    public boolean isActive() {
                        return active;
                    }

                    /**
                     * Returns the list Gson created, not a copy, so changes made by the caller
                     * affect this object.
                     */
                    public List<UserSessionsBean> getUserSessions() {
                        return userSessions;
                    }

                    public static class UserSessionsBean {
                        @SerializedName("appName")
                        private String appName;
                        @SerializedName("appDisplayName")
                        private String appDisplayName;
                        @SerializedName("osName")
                        private Object osName;
                        @SerializedName("lastConnectDate")
                        private String lastConnectDate;
                        @SerializedName("appHealthStatus")
                        private String appHealthStatus;

                        /**
                         * These two getters are the only readable session fields. appName, osName
                         * and appHealthStatus stay private.
                         */
                        public String getAppDisplayName() {
                            return appDisplayName;
                        }

                        public String getLastConnectDate() {
                            return lastConnectDate;
                        }
                    }
                }
            }
        }
    }
}
