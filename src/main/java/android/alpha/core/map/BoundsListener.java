/*
 * Callback taking the new and the previous centre of the map after the camera moved.
 */
package android.alpha.core.map;

import com.google.android.gms.maps.model.LatLng;

public interface BoundsListener {
    public void onBoundsChanged(LatLng center, LatLng previousCenter);
}
