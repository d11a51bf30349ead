/*
 * Builds a write-only JSON payload with the app name, the app version, platform details and device
 * details. Callers fill PlatformBean and DeviceBean through their setters, attach them with
 * setPlatform and setDevice, and set the two app strings. Gson then writes each field under the
 * key in its @SerializedName. There are no getters, so serialization is the only way the values
 * are read back. A field that is never set stays null, and by default Gson leaves null fields out
 * of the JSON.
 */
package lanvivel.commons.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Represent the entire device and platform information that is send to
 * the server for the entire application.
 */
public class SupportScreenRequest implements Serializable {

    @SerializedName("appName")
    private String appName;
    @SerializedName("appVersion")
    private String appVersion;
    @SerializedName("platform")
    private PlatformBean platform;
    @SerializedName("device")
    private DeviceBean device;

    public void setAppName(String appName) {
        this.appName = appName;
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

    /**
     * Holds the operating system's name, its version and its API level. It only goes into the JSON
     * once it is passed to setPlatform.
     */
    public static class PlatformBean {
        @SerializedName("osName")
        private String osName;
        @SerializedName("osVersion")
        private String osVersion;
        /**
         * The API level is stored as a String, so it is written to JSON as a quoted value, for
         * example "33" rather than 33.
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

    /**
     * Holds the device's manufacturer, model and name. It only goes into the JSON once it is
     * passed to setDevice.
     */
    public static class DeviceBean {
        @SerializedName("manufacturer")
        private String manufacturer;
        @SerializedName("model")
        private String model;
        @SerializedName("name")
        private String name;

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
