/*
 * Callback taking a cluster label with its latitude and longitude.
 */
package android.alpha.core.map;

public interface MarkerInfoListener {
    void onClusterLabel(String inLabel, double lat, double lng);
}
