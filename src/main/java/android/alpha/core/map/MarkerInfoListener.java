/*
 * Callback taking the item id of a dragged marker with its new latitude and longitude.
 */
package android.alpha.core.map;

public interface MarkerInfoListener {
    void onMarkerMoved(String itemId, double lat, double lng);
}
