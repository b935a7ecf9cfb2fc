// Stand-in for the Google Maps SDK's UiSettings: which built-in controls and gestures the map offers.
package com.google.android.gms.maps;

/**
 * Only stores flags: the map view here draws no compass, buttons, toolbar or zoom controls and has
 * no rotate or tilt gestures.
 */
public final class UiSettings {

    private boolean compass = true;
    private boolean myLocationButton = true;
    private boolean mapToolbar = true;
    private boolean zoomControls = false;
    private boolean rotateGestures = true;
    private boolean tiltGestures = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbar;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGestures;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGestures;
    }
}
