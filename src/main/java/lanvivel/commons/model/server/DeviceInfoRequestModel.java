/*
 * Builds a write-only device report for JSON: the app id and version, the platform, the phone
 * device and a Clove device block. Each nested bean is filled through setters and attached with
 * the matching setter on the outer object. Every bean implements Serializable, so the whole object
 * graph can also go through Java serialization. Any part that is never set stays null.
 */
package lanvivel.commons.model.server;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represent the entire device and platform information that is send to
 * the server for the entire application.
 */
public class DeviceInfoRequestModel implements Serializable {

    /**
     * The Java field is appId, but the JSON key is "appName". setAppId therefore fills "appName",
     * and renaming this field does not change what is sent.
     */
    @SerializedName("appName")
    private String appId;
    @SerializedName("appVersion")
    private String appVersion;
    @SerializedName("platform")
    private PlatformBean platform;
    @SerializedName("device")
    private DeviceBean device;
    @SerializedName("cloveDevice")
    private CloveDeviceBean cloveDevice;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setPlatform(PlatformBean platform) {
        this.platform = platform;
    }

    public void setDevice(DeviceBean device) {
        this.device = device;
    }

    public void setCloveDevice(CloveDeviceBean cloveDevice) {
        this.cloveDevice = cloveDevice;
    }

    public static class PlatformBean implements Serializable{

        @SerializedName("osName")
        private String osName;
        @SerializedName("osVersion")
        private String osVersion;
        /**
         * The API level is stored as a String, so it is sent as a quoted value such as "33".
         */
        @SerializedName("apiLevel")
        private String apiLevel;

        public void setOsName(String osName) {
            this.osName = osName;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public void setApiLevel(String apiLevel) {
            this.apiLevel = apiLevel;
        }
    }

    public static class DeviceBean implements Serializable{

        @SerializedName("manufacturer")
        private String manufacturer;
        @SerializedName("model")
        private String model;

        /**
         * The location is a single String. Any coordinates must be formatted into text by the
         * caller before calling setLocation.
         */
        @SerializedName("location")
        private String location;

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setLocation(String location) {
            this.location = location;
        }
    }

    /**
     * Holds a Clove device's model number, Bluetooth MAC address and firmware version, each as a
     * plain string. This class does not check their format.
     */
    public static class CloveDeviceBean implements Serializable{

        @SerializedName("modelNumber")
        private String modelNumber;
        @SerializedName("btMacAddress")
        private String btMacAddress;
        @SerializedName("firmwareVersion")
        private String firmwareVersion;

        public void setModelNumber(String modelNumber) {
            this.modelNumber = modelNumber;
        }

        public void setBtMacAddress(String btMacAddress) {
            this.btMacAddress = btMacAddress;
        }

        public void setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }
    }
}
