/*
 * Callback taking the southwest and northeast corners of map bounds.
 */
package android.alpha.core.map;

import com.google.android.gms.maps.model.LatLng;

public interface BoundsListener {
    public void onBoundsChanged(LatLng southwest, LatLng northeast);
}
