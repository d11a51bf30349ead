/*
 * String keys naming app features: notifications, call receiving, antitheft and phone locator.
 */
package com.lanvivel.android.clove.model;

public interface CloveAppConstants {
    String FEATURE_NOTIFICATIONS_KEY = "notifications";
    String FEATURE_CALL_RECEIVE_KEY = "receive";
    String FEATURE_ANTITHEFT_KEY = "antitheft";
    String FEATURE_LOCATOR = "locator";
}
