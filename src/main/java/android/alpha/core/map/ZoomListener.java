/*
 * Callback taking a map's new and previous zoom levels.
 */
package android.alpha.core.map;

public interface ZoomListener {
	public void onZoomChanged(float newZoomLevel, float oldZoomLevel);
}
