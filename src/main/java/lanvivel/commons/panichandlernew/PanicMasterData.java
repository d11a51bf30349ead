package lanvivel.commons.panichandlernew;

import java.util.ArrayList;

/**
 * The needy's side of a panic in the getalllocation answer ("data.panicMasterData"): position,
 * alarm time and profile, plus a status line the handler screens compute and show.
 */
public class PanicMasterData {
    private String userId;
    private Double latitude;
    private Double longitude;
    /**
     * Set when the needy's position is only known roughly (from devices seen nearby); an empty
     * value means the exact position above is valid.
     */
    private String approximateLatitudeValue;
    private String approximateLongitudeValue;
    private Double approximateLatitude;
    private Double approximateLongitude;
    /**
     * When the alarm was raised, UTC as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    private String timeStamp;
    /** 1 for a drill (the alert is a rehearsal), else 0. */
    private int testMode;
    private ProfileBean needyProfile;
    private ArrayList<NearByDeviceDetailsBean> nearByDevices;
    /**
     * Status line built on this device, e.g. "MOVING\nSounded Alarm 5 min ago".
     */
    private String displayMessage;

    public String getUserId() {
        return userId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getApproximateLatitudeValue() {
        return approximateLatitudeValue;
    }

    public String getApproximateLongitudeValue() {
        return approximateLongitudeValue;
    }

    public Double getApproximateLatitude() {
        return approximateLatitude;
    }

    public Double getApproximateLongitude() {
        return approximateLongitude;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getTimestamp() {
        return timeStamp;
    }

    public boolean isTestMode() {
        return testMode == 1;
    }

    public ProfileBean getNeedyProfile() {
        return needyProfile;
    }

    public ProfileBean getUserProfile() {
        return needyProfile;
    }

    public ArrayList<NearByDeviceDetailsBean> getNearByDevices() {
        return nearByDevices;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public void setStatusText(String statusText) {
        this.displayMessage = statusText;
    }

    public String getDetails() {
        return displayMessage;
    }

    public String getDetailsText() {
        return displayMessage;
    }

    public static class ProfileBean {
        private String name;
        private String profilePicUrl;

        public String getName() {
            return name;
        }

        public String getProfilePicUrl() {
            return profilePicUrl;
        }

        public String getDpUrl() {
            return profilePicUrl;
        }

        public String getPhotoUrl() {
            return profilePicUrl;
        }
    }

    /**
     * One sighting of a device near the needy.
     */
    public static class NearByDeviceDetailsBean {
        private DetailsBean details;

        public DetailsBean getDetails() {
            return details;
        }

        public static class DetailsBean {
            private String latitude;
            private String longitude;
            /**
             * Numeric string; higher means a better guess of the needy's position.
             */
            private String priority;

            public String getLatitude() {
                return latitude;
            }

            public String getLongitude() {
                return longitude;
            }

            public String getPriority() {
                return priority;
            }
        }
    }
}
