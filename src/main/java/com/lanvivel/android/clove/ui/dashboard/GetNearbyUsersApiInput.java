/*
 * Request body for a nearby-users lookup, with coordinates sent as strings and a default maximum
 * distance.
 */
package com.lanvivel.android.clove.ui.dashboard;

public class GetNearbyUsersApiInput {
    String userID;
    String latitude;
    String longitude;
    int maxDistance;
    private static final int DEFAULT_MAX_DISTANCE = 3;


    public GetNearbyUsersApiInput(String userID, float lat, float lon) {
        this.userID = userID;
        // Float.toString keeps the shortest exact form, for example 12.5f becomes "12.5".
        this.latitude = Float.toString(lat);
        this.longitude = Float.toString(lon);
        this.maxDistance = DEFAULT_MAX_DISTANCE;
    }
}
