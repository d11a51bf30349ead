package unnamed;

import android.support.v4.app.FragmentActivity;

/**
 * What the app knows about the connected watch (read from its device-information service).
 */
public class Analytics {

    private static final Analytics INSTANCE = new Analytics();

    private String modelNumber;
    private String serialNumber;
    private String firmwareVersion;
    private String deviceVersion;
    private String deviceId;
    private String btMacAddress;
    /** Battery level in percent, -1 while unknown. */
    private int batteryLevel = -1;
    /** The watch's last step reading, posted again when a screen asks for fitness data. */
    private Object fitnessEvent;

    public static Analytics getInstance() {
        return INSTANCE;
    }

    /**
     * The watch's details once its device information has been read, else null (no watch seen
     * yet in this run).
     */
    public static Analytics getActiveInstance(FragmentActivity activity) {
        return INSTANCE.modelNumber != null || INSTANCE.firmwareVersion != null ? INSTANCE : null;
    }

    /** After a firmware update the old version no longer holds; it is read again from the watch. */
    public static void onFirmwareUpdated() {
        INSTANCE.firmwareVersion = null;
    }

    /** Forgets the watch's details, e.g. after another watch was paired. */
    public void reset() {
        modelNumber = null;
        serialNumber = null;
        firmwareVersion = null;
        deviceVersion = null;
        deviceId = null;
        btMacAddress = null;
        batteryLevel = -1;
        fitnessEvent = null;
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

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getBtMacAddress() {
        return btMacAddress;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public Object getFitnessEvent() {
        return fitnessEvent;
    }
}
