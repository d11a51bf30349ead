package unnamed;

import android.content.Context;

/**
 * What the app knows about the connected watch: its battery level, address and the values of
 * its device-information service (model, serial, firmware and hardware revisions, system id).
 * BluetoothHandlerService fills it while the watch is connected.
 */
public class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    private int batteryLevel = -1;
    private String btMacAddress;
    private String deviceId;
    private String modelNumber;
    private String serialNumber;
    private String firmwareVersion;
    private String deviceVersion;
    private boolean deviceInfoRead;
    private Object fitnessEvent;

    public static Analytics getInstance() {
        return INSTANCE;
    }

    /**
     * The holder once the watch's device information has been read, else null.
     */
    public static Analytics getActiveInstance(Context context) {
        return INSTANCE.deviceInfoRead ? INSTANCE : null;
    }

    /**
     * A firmware update changes what the watch reports, so the stored device information counts
     * as unread until the watch has been read again.
     */
    public static void onFirmwareUpdated() {
        INSTANCE.firmwareVersion = null;
        INSTANCE.deviceInfoRead = false;
    }

    /** Forgets the watch's details, e.g. after another watch was paired. */
    public void reset() {
        setDeviceInfo(null, null, null, null, null, null);
        deviceInfoRead = false;
        batteryLevel = -1;
        fitnessEvent = null;
    }

    /** The last step reading of the watch, posted again when the home screen starts; null before one. */
    public Object getFitnessEvent() {
        return fitnessEvent;
    }

    public void setFitnessEvent(Object fitnessEvent) {
        this.fitnessEvent = fitnessEvent;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getBtMacAddress() {
        return btMacAddress;
    }

    /** System ID of the device-information service. */
    public String getDeviceId() {
        return deviceId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** Hardware revision of the device-information service. */
    public String getDeviceVersion() {
        return deviceVersion;
    }

    /**
     * Stores what one connection read from the watch; a value the watch did not offer is null.
     */
    public void setDeviceInfo(String btMacAddress, String deviceId, String modelNumber, String serialNumber,
                              String firmwareVersion, String deviceVersion) {
        this.btMacAddress = btMacAddress;
        this.deviceId = deviceId;
        this.modelNumber = modelNumber;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.deviceVersion = deviceVersion;
        this.deviceInfoRead = true;
    }
}
