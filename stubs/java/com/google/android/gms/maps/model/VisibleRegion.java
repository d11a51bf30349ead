package com.google.android.gms.maps.model;

/** Stand-in for Google Play services Maps' VisibleRegion; only the bounding box is kept. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
