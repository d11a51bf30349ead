package lanvivel.commons.nearbydevices;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Body of POST panic/nearByDevice: the devices seen around the needy during a panic, with the
 * position they were seen at.
 */
public class NearByDevicesRequestBean {
    private String latitude;
    private String longitude;
    private String panicCode;
    private ArrayList<DeviceDetailsBean> devices;

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setPanicCode(String panicCode) {
        this.panicCode = panicCode;
    }

    public void setDevices(ArrayList<DeviceDetailsBean> devices) {
        this.devices = devices;
    }

    /**
     * This request as JSON; fields that were never set are left out.
     */
    public JSONObject toJson() {
        try {
            return new JSONObject(new Gson().toJson(this));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One Wi-Fi network or Bluetooth device.
     */
    public static class DeviceDetailsBean {
        private String name;
        private String address;
        /**
         * "WIFI" or "BLUETOOTH".
         */
        private String scanType;
        private String manufacturer;
        private String txPower;
        private String serviceUuid;
        /**
         * "PHONE", "LAPTOP" or "CLOVE".
         */
        private String deviceType;
        /**
         * 1 for the needy's own phone.
         */
        private int ownDevice;

        public void setName(String name) {
            this.name = name;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setScanType(String scanType) {
            this.scanType = scanType;
        }

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public void setTxPower(String txPower) {
            this.txPower = txPower;
        }

        public void setServiceUuid(String serviceUuid) {
            this.serviceUuid = serviceUuid;
        }

        public void setDeviceType(String deviceType) {
            this.deviceType = deviceType;
        }

        public void setOwnDevice(int ownDevice) {
            this.ownDevice = ownDevice;
        }
    }
}
