/*
 * Turns a raw BLE advertisement into a JSON string. parseRecordFields splits the record into
 * length, type and data structures and maps each AD type code to its data as hex in reversed byte
 * order. toJsonString runs that parse, writes recognised types under named keys beside the
 * device's name and MAC address, and merges the complete 16-bit and 128-bit UUID lists into
 * service_uuid. buildServiceUuids reformats the complete 128-bit list, or else the 32-bit one,
 * into dashed UUID text; all methods are static and keep no state between calls.
 */
package lanvivel.commons.nearbydevices;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;

/**
 * Parses BLE advertisement scan records into their data fields.
 */
public class BLEBase {
    /* Declare BLE specific flag macros (advertising data types). */
    static final int EBLE_FLAGS = 0x01 ;
    static final int EBLE_16BitUUIDInc = 0x02 ;
    static final int EBLE_16BitUUIDCom = 0x03 ;
    static final int EBLE_32BitUUIDInc = 0x04 ;
    static final int EBLE_32BitUUIDCom = 0x05 ;
    static final int EBLE_128BitUUIDInc = 0x06 ;
    static final int EBLE_128BitUUIDCom = 0x07 ;
    static final int EBLE_SHORTNAME        = 0x08 ;
    static final int EBLE_LOCALNAME = 0x09 ;
    static final int EBLE_TXPOWERLEVEL = 0x0A ;
    static final int EBLE_DEVICECLASS = 0x0D ;
    static final int EBLE_SIMPLEPAIRHASH = 0x0E ;
    static final int EBLE_SIMPLEPAIRRAND = 0x0F ;
    static final int EBLE_DEVICEID = 0x10 ;
    static final int EBLE_SECURITYMANAGER = 0x11 ;
    static final int EBLE_16BitSSUUID = 0x14 ;
    static final int EBLE_128BitSSUUID = 0x15 ;
    static final int EBLE_SERVICEDATA = 0x16 ;
    static final int EBLE_PTADDRESS = 0x17 ;
    static final int EBLE_RTADDRESS = 0x18 ;
    static final int EBLE_APPEARANCE = 0x19 ;
    static final int EBLE_3DINFDATA = 0x3D ;
    static final int EBLE_32BitSSUUID = 0x1F ;
    static final int EBLE_32BitSERDATA = 0x20 ;
    static final int EBLE_128BitSERDATA = 0x21 ;
    static final int EBLE_SLAVEINTERVALRA = 0x12 ;
    static final int EBLE_DEVADDRESS = 0x1B ;
    static final int EBLE_MANDATA = 0xFF ;
    static final int EBLE_LEROLE = 0x1C ;
    static final int EBLE_PAIRINGHASH = 0x1D ;
    static final int EBLE_PAIRINGRAND = 0x1E ;
    static final int EBLE_SECCONCONF = 0x22 ;
    static final int EBLE_SECCONRAND = 0x23 ;

    interface CallBack{
    }

    /**
     * Each structure is one length byte counting the type byte plus data, one type byte, then
     * length minus one data bytes. For the bytes 02 01 06 03 03 AA FE this gives {1 → "06", 3 →
     * "FEAA"}. scanRecord must be non-null, since its length is read straight away.
     */
    public static Map<Integer, String> parseRecordFields(byte[] scanRecord)
    {
        Map<Integer, String> bleRecords = new HashMap<Integer, String>();

        int scanRecordIndex = 0;
        while(scanRecordIndex < scanRecord.length)
        {
            // length bytes are unsigned
            int segmentLength = scanRecord[scanRecordIndex++] & 0xFF ;
            // A zero length marks the padding after the last structure; the index check also stops
            // a length byte that has no type byte after it.
            if (segmentLength == 0 || scanRecordIndex >= scanRecord.length)
                break;
            // AD types are unsigned bytes (e.g. 0xFF for manufacturer data)
            int segmentHeader = scanRecord[scanRecordIndex++] & 0xFF ;
            if (segmentHeader == 0)
                break;

            // Clamping to the array end lets a truncated last structure yield whatever bytes
            // remain instead of making copyOfRange pad past the end.
            int scanRecordEndIndex = Math.min(scanRecordIndex + segmentLength - 1, scanRecord.length) ;

            // A length of 1 gives start equal to end, hence an empty copy that the check below
            // skips.
            byte[] dataCopy = Arrays.copyOfRange(scanRecord, scanRecordIndex, scanRecordEndIndex);

            if(dataCopy != null && dataCopy.length > 0)
            {
                // hex string with the bytes in reverse order
                StringBuilder sb = new StringBuilder(dataCopy.length * 2);
                // BLE sends multi-byte fields little-endian, so reversing gives the usual
                // big-endian hex; for a list such as 0D 18 0F 18 the result "180F180D" also
                // reverses the order of the UUIDs.
                for (int i = dataCopy.length - 1; i >= 0; i--)
                    sb.append(String.format("%02X", dataCopy[i]));
                // A later structure with the same type replaces the earlier value in the map.
                bleRecords.put(segmentHeader, sb.toString());
            }
            // Resumes at the next length byte.
            scanRecordIndex = scanRecordEndIndex;
        }

        return bleRecords;
    }

    /**
     * Produces a JSON object keyed by readable names; the device argument must be non-null because
     * its name and address are always read.
     */
    public static String toJsonString(byte[] scanRecord, BluetoothDevice bluetoothDevice)
    {
        JSONObject jsonObject = new JSONObject();

        Map<Integer, String> bleRecords = parseRecordFields(scanRecord);

        try
        {
            String comUUID128 = null;
            String comUUID16 = null;
            String finalUUID;


            // HashMap order is unspecified, but each type appears once and the UUID parts are
            // merged after the loop, so the output does not depend on that order.
            for(Integer key : bleRecords.keySet())
            {
                String value = bleRecords.get(key);

                value = AppUtils.isNullOrEmpty(value) ? "xx" : value;

                switch (key)
                {
                    case EBLE_FLAGS:
                    {
                        jsonObject.put("ble_flags", value);
                        break;
                    }

                    case EBLE_16BitUUIDInc:
                    {
                        jsonObject.put("inc_16bit_uuid", value);
                        break;

                    }

                    case EBLE_16BitUUIDCom:
                    {
                        jsonObject.put("com_16bit_uuid", value);
                        comUUID16 = value;
                        break;
                    }

                    case EBLE_32BitUUIDInc:
                    {
                        jsonObject.put("inc_32bit_uuid", value);
                        break;
                    }

                    case EBLE_32BitUUIDCom:
                    {
                        jsonObject.put("com_32bit_uuid", value);
                        break;
                    }

                    case EBLE_128BitUUIDInc:
                    {
                        jsonObject.put("inc_128bit_uuid", value);
                        break;
                    }

                    case EBLE_128BitUUIDCom:
                    {
                        // The raw value is ignored here; the stored and written text is the dashed
                        // form from buildServiceUuids, which is found because this very type is
                        // present.
                        comUUID128 = buildServiceUuids(bleRecords);
                        jsonObject.put("com_128bit_uuid", buildServiceUuids(bleRecords));
                        break;
                    }

                    case EBLE_SHORTNAME:
                    {
                        jsonObject.put("shortened_name", value);
                        break;
                    }

                    // The advertised local name is not written; device_name comes from the
                    // BluetoothDevice instead.
                    case EBLE_LOCALNAME:
                    {
                        break;
                    }

                    case EBLE_TXPOWERLEVEL:
                    {
                        jsonObject.put("ble_tx_power", value);
                        break;
                    }

                    case EBLE_DEVICECLASS:
                    {
                        jsonObject.put("device_class", value);
                        break;
                    }

                    case EBLE_SIMPLEPAIRHASH:
                    {
                        jsonObject.put("simple_pairing_hash", value);
                        break;
                    }

                    case EBLE_SIMPLEPAIRRAND:
                    {
                        jsonObject.put("simple_pairing_rand", value);
                        break;
                    }

                    case EBLE_DEVICEID:
                    {
                        jsonObject.put("device_identifier", value);
                        break;
                    }

                    // This type and the other empty cases below are recognised but left out of the
                    // JSON.
                    case EBLE_SECURITYMANAGER:
                    {
                        break;
                    }

                    case EBLE_SLAVEINTERVALRA:
                    {
                        break;
                    }

                    case EBLE_16BitSSUUID:
                    {
                        jsonObject.put("16bit_solicitation_uuids", value);
                        break;
                    }

                    case EBLE_128BitSSUUID:
                    {
                        jsonObject.put("128bit_solicitation_uuids", value);
                        break;
                    }

                    case EBLE_SERVICEDATA:
                    {
                        jsonObject.put("16bit_service_data", value);
                        break;
                    }

                    case EBLE_PTADDRESS:
                    {
                        jsonObject.put("public_target_address", value);
                        break;
                    }

                    case EBLE_RTADDRESS:
                    {
                        jsonObject.put("random_target_address", value);
                        break;
                    }

                    case EBLE_APPEARANCE:
                    {
                        jsonObject.put("appearance", value);
                        break;
                    }

                    case EBLE_3DINFDATA:
                    {
                        jsonObject.put("3d_information", value);
                        break;
                    }

                    case EBLE_32BitSSUUID:
                    {
                        jsonObject.put("32bit_solicitation_uuids", value);
                        break;
                    }

                    case EBLE_32BitSERDATA:
                    {
                        jsonObject.put("32bit_service_data", value);
                        break;
                    }

                    case EBLE_128BitSERDATA:
                    {
                        jsonObject.put("128bit_service_data", value);
                        break;
                    }

                    case EBLE_MANDATA:
                    {
                        jsonObject.put("manufacturer_info", value);

                        break;
                    }

                    case EBLE_LEROLE:
                    {
                        jsonObject.put("le_role", value);

                        break;
                    }

                    case EBLE_DEVADDRESS:
                    {
                        break;
                    }

                    case EBLE_SECCONCONF:
                    {

                        break;
                    }

                    case EBLE_SECCONRAND:
                    {

                        break;
                    }

                    case EBLE_PAIRINGHASH:
                    {

                        break;
                    }

                    case EBLE_PAIRINGRAND:
                    {

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

            }

            // With org.json, putting a null value removes the key, so a device with no name has no
            // device_name entry.
            jsonObject.put("device_name", bluetoothDevice.getName());

            jsonObject.put("le_mac_address", bluetoothDevice.getAddress());

            // Joins 128-bit then 16-bit, e.g. "…,FEAA"; either alone is used as is, and neither
            // yields an empty string.
            if(comUUID128 != null && comUUID16 != null)
            {
                finalUUID = comUUID128+","+comUUID16;
            }
            else if(comUUID128 != null && comUUID16 == null)
            {
                finalUUID = comUUID128;
            }
            else if(comUUID128 == null && comUUID16 != null)
            {
                finalUUID = comUUID16;
            }
            else
            {
                finalUUID = "";
            }

            jsonObject.put("service_uuid", finalUUID);


        }

        catch (JSONException e)
        {
            // Only the stack trace is printed; whatever keys were added before the failure are
            // still returned.
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Prefers the complete 128-bit list and falls back to the complete 32-bit list; with neither
     * present it returns an empty string.
     */
    public static String buildServiceUuids(Map<Integer, String> bleRecords)
    {
        String uuid = "";

        if (bleRecords.containsKey(EBLE_128BitUUIDCom)) {
            String rawUuid = bleRecords.get(EBLE_128BitUUIDCom).toString();
            // A 32-character value splits into the 8-4-4-4-12 UUID groups; a longer one, such as
            // two UUIDs in one record, keeps everything after character 20 as the last group, and
            // anything shorter than 20 is returned unchanged.
            if (rawUuid.length() >= 20) {
                uuid = rawUuid.substring(0,8)+"-"+rawUuid.substring(8,12)+"-"+rawUuid.substring(12,16)+"-"+rawUuid.substring(16,20)+"-"+rawUuid.substring(20,rawUuid.length());
            } else {
                uuid = rawUuid;
            }
        }
        else if (bleRecords.containsKey(EBLE_32BitUUIDCom)) {
            String tempUUID = bleRecords.get(EBLE_32BitUUIDCom).toString ();
            // Appends the Bluetooth Base UUID suffix to the 8 hex digits of a 32-bit UUID, giving
            // the full 8-4-4-4-12 form with an uppercase head and a lowercase tail.
            uuid = tempUUID + "-0000-1000-8000-00805f9b34fb";
        }

        return  uuid;
    }
}
