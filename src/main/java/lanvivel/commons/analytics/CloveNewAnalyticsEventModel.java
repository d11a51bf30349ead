/*
 * Holds optional analytics fields set through plain setters and copies them into one Bundle when
 * buildBundle is called, using each field's own name as the key. Only fields that
 * AppUtils.isNullOrEmpty does not flag are written. The Bundle is created once per object, so
 * entries from an earlier build stay in it. CloveAnalyticsModel extends this class and replaces
 * buildBundle with its own map-based version.
 */
package lanvivel.commons.analytics;

import android.os.Bundle;

import unnamed.AppUtils;

public class CloveNewAnalyticsEventModel {
    String kh_screen_name, kh_description_key, kh_parent_screen_name, kh_ui_element_name, kh_safety_contact_number, kh_react_name, kh_panic_user_phone_number;
    /**
     * Shared with subclasses and never replaced, so setting a field to null after one build does
     * not remove the value already put.
     */
    Bundle mBundle = new Bundle();

    public void setPanicUserPhoneNumber(String phoneNumber) {
        this.kh_panic_user_phone_number = phoneNumber;
    }

    public void setSafetyContactNumber(String phoneNumber) {
        this.kh_safety_contact_number = phoneNumber;
    }

    public void setUiElementName(String name) {
        this.kh_ui_element_name = name;
    }

    public void setParentScreenName(String name) {
        this.kh_parent_screen_name = name;
    }

    public void setScreenName(String name) {
        this.kh_screen_name = name;
    }

    public void setDescriptionKey(String des) {
        this.kh_description_key = des;
    }

    /**
     * Each check skips a blank field rather than writing an empty entry. For example, on a fresh
     * object where only setScreenName("home") was called, the result has the single key
     * kh_screen_name.
     */
    public Bundle buildBundle() {
        if (!AppUtils.isNullOrEmpty(kh_screen_name)) {
            mBundle.putString("kh_screen_name", kh_screen_name);
        }
        if (!AppUtils.isNullOrEmpty(kh_description_key)) {
            mBundle.putString("kh_description_key", kh_description_key);
        }
        if (!AppUtils.isNullOrEmpty(kh_parent_screen_name)) {
            mBundle.putString("kh_parent_screen_name", kh_parent_screen_name);
        }
        if (!AppUtils.isNullOrEmpty(kh_ui_element_name)) {
            mBundle.putString("kh_ui_element_name", kh_ui_element_name);
        }
        if (!AppUtils.isNullOrEmpty(kh_safety_contact_number)) {
            mBundle.putString("kh_safety_contact_number", kh_safety_contact_number);
        }
        if (!AppUtils.isNullOrEmpty(kh_panic_user_phone_number)) {
            mBundle.putString("kh_panic_user_phone_number", kh_panic_user_phone_number);
        }
        return mBundle;
    }

    enum Event {
        kh_react_name
    }


}
