package unnamed;

/**
 * Bus event posted once the watch's device information (model, firmware, serial) has been read.
 */
public class BleDeviceInfoEvent {
}
