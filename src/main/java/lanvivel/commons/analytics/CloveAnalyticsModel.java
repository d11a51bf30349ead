/*
 * Collects arbitrary string parameters in a map through chainable calls and turns them into the
 * analytics Bundle inherited from CloveNewAnalyticsEventModel. A typical call is
 * CloveAnalyticsModel.create().setScreenName2("home").addParameter("kh_command_name",
 * "sync").buildBundle(). The overriding buildBundle reads only the map, so values set through the
 * inherited setScreenName-style setters are not included.
 */
package lanvivel.commons.analytics;

import android.os.Bundle;

import java.util.HashMap;

public class CloveAnalyticsModel extends CloveNewAnalyticsEventModel {

    private HashMap<String, String> analyticsHashMap;
    private static CloveAnalyticsModel instance;

    public CloveAnalyticsModel() {
        analyticsHashMap = new HashMap<>();
    }

    /**
     * This replaces the shared static instance and returns the new object.
     */
    public static CloveAnalyticsModel create() {
        instance = new CloveAnalyticsModel();
        return instance;
    }

    /**
     * This returns this object, so calls can be chained. A repeated key keeps its last value.
     */
    public CloveAnalyticsModel addParameter(String key, String value) {
        analyticsHashMap.put(key, value);
        return this;
    }

    public CloveAnalyticsModel setScreenName2(String name) {
        // Each KEY constant supplies its own name as the key, so KEY.kh_screen_name.toString() is
        // "kh_screen_name", the same key the parent class writes.
        analyticsHashMap.put(KEY.kh_screen_name.toString(), name);
        return this;
    }

    public CloveAnalyticsModel setUiElementName2(String name) {
        analyticsHashMap.put(KEY.kh_ui_element_name.toString(), name);
        return this;
    }

    public CloveAnalyticsModel setDescriptionKey2(String value) {
        analyticsHashMap.put(KEY.kh_description_key.toString(), value);
        return this;
    }

    @Override
    public Bundle buildBundle() {
        // Unlike the parent, this loop makes no null or empty check, so every map entry is copied.
        // Entries stay in the shared mBundle across calls, and a second call rewrites them with
        // the map's current values.
        for (String key : analyticsHashMap.keySet()) {
            mBundle.putString(key, analyticsHashMap.get(key));
        }
        return mBundle;
    }

    public enum KEY {
        kh_screen_name,
        kh_description_key,
        kh_parent_screen_name,
        kh_ui_element_name,
        kh_safety_contact_number,
        kh_react_name,
        kh_form_field_changed,
        kh_target_steps_new,
        kh_buddy_user_id,
        kh_buddy_mobile_number,
        kh_total_selected,
        kh_specialone_user_id,
        kh_total_deleted,
        kh_request_status,
        kh_device_connection_status,
        kh_command_name,
        kh_command_status,
        kh_time_spent_micros,
        kh_battery_charge_level,
        kh_device_customer_id,
        kh_device_model_number,
        kh_device_serial_number,
        kh_new_customer_id,
        kh_new_model_number,
        kh_new_serial_number
    }
}
