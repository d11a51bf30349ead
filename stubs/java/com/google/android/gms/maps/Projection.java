package com.google.android.gms.maps;

import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Play services Maps' Projection. The visible region is worked out from the
 * camera and the map's size the way the real Web Mercator map does it: at zoom z the world is
 * 256 * 2^z dp wide. Tilt and bearing are not taken into account.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int widthPx;
    private final int heightPx;
    private final float density;

    Projection(CameraPosition camera, int widthPx, int heightPx, DisplayMetrics metrics) {
        this.camera = camera;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.density = metrics.density > 0 ? metrics.density : 1f;
    }

    public VisibleRegion getVisibleRegion() {
        double worldDp = 256.0 * Math.pow(2.0, camera.zoom);
        double halfLngSpan = 180.0 * (widthPx / density) / worldDp;
        // Mercator y of the target, then half the view height in the same units (2*PI per world).
        double lat = Math.toRadians(camera.target.latitude);
        double y = Math.log(Math.tan(Math.PI / 4 + lat / 2));
        double halfY = Math.PI * (heightPx / density) / worldDp;
        double south = Math.toDegrees(2 * Math.atan(Math.exp(y - halfY)) - Math.PI / 2);
        double north = Math.toDegrees(2 * Math.atan(Math.exp(y + halfY)) - Math.PI / 2);
        double lng = camera.target.longitude;
        return new VisibleRegion(new LatLngBounds(new LatLng(south, lng - halfLngSpan),
                new LatLng(north, lng + halfLngSpan)));
    }
}
