/*
 * Holds device details filled in one by one through setters, with a nested metaData object
 * carrying an auxiliary model number. Gson maps each annotated field to the key named in its
 * SerializedName. Fields that were never set stay null, and Gson's default serializer leaves null
 * fields out of its output.
 */
package com.lanvivel.android.clove.model;

import com.google.gson.annotations.SerializedName;

public class SwapedDeviceRequestData {

    @SerializedName("customerId")
    private String customerId;
    @SerializedName("modelNumber")
    private String modelNumber;
    @SerializedName("serialNumber")
    private String serialNumber;
    @SerializedName("deviceName")
    private String deviceName;
    @SerializedName("btMacAddress")
    private String btMacAddress;
    @SerializedName("firmwareVersion")
    private String firmwareVersion;
    @SerializedName("hardwareVersion")
    private String hardwareVersion;
    @SerializedName("manufactureDate")
    private String manufactureDate;
    /**
     * This field and auxModelNumber have no SerializedName, so Gson uses their field names
     * themselves as the keys.
     */
    private MetaDataBean metaData;


    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setBtMacAddress(String btMacAddress) {
        this.btMacAddress = btMacAddress;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setMetaData(MetaDataBean metaData) {
        this.metaData = metaData;
    }


    /**
     * Static, so it can be created without an instance of the outer class.
     */
    public static class MetaDataBean {

        private String auxModelNumber;

        public void setAuxModelNumber(String auxModelNumber) {
            this.auxModelNumber = auxModelNumber;
        }
    }
}
