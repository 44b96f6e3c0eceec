// Stand-in for Google Maps' CameraUpdate (play-services-maps): a camera move made by
// CameraUpdateFactory, applied at once by GoogleMap (no animation).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;           // NaN keeps the current zoom
    private final LatLngBounds bounds;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /** The camera after this update, starting from current. */
    CameraPosition apply(CameraPosition current) {
        if (position != null) {
            return position;
        }
        if (bounds != null) {
            // Plain formula, the inverse of Projection's: the visible span is 360 / 2^zoom degrees,
            // so the zoom that just holds the bounds' larger span is log2(360 / span).
            double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                    bounds.northeast.longitude - bounds.southwest.longitude);
            float fit = span > 0 ? (float) (Math.log(360.0 / span) / Math.log(2)) : GoogleMap.MAX_ZOOM;
            // Like the real map, framing bounds resets tilt and bearing.
            return new CameraPosition(bounds.getCenter(),
                    Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, fit)), 0, 0);
        }
        return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
    }
}
