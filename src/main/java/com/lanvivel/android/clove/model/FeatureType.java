/*
 * Gives each feature a fixed integer code that differs from its declaration order.
 */
package com.lanvivel.android.clove.model;

public enum FeatureType {
    PROFILE(1), SAFETY(0), FITNESS(2), NOTIFICATIONS(4), THINKING_ABOUT_YOU(3), PHONE_LOCATOR(6), NETWORK(5);
    private final int type;

    FeatureType(int i) {
        type = i;
    }

    public int getType() {
        return type;
    }
}
