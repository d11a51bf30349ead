/*
 * Gson model for one nearby user. The coordinates are kept as strings and parsed to Double on each
 * access.
 */
package com.lanvivel.android.clove.ui.dashboard;

import com.google.gson.annotations.SerializedName;

public class NearbyUser {
    /**
     * Maps the JSON key "user_id" to this field; the other fields bind by their own names.
     */
    @SerializedName("user_id")
    String userId;

    String latitude;
    String longitude;

    float distance;
    String relation;

    public Double getLatitude() {
        // Throws NullPointerException if the value is missing and NumberFormatException if it is
        // not numeric.
        return Double.parseDouble(latitude);
    }

    public Double getLongitude() {
        return Double.parseDouble(longitude);
    }

    public float getDistance() {
        return distance;
    }

    public String getRelation() {
        return relation;
    }

    @Override
    public String toString() {
        return "NearbyUser{" +
                "userId='" + userId + '\'' +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", distance=" + distance +
                ", relation='" + relation + '\'' +
                '}';
    }
}
