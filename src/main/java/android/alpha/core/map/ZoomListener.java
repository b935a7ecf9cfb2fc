/*
 * Callback taking a map's previous and new zoom levels.
 */
package android.alpha.core.map;

public interface ZoomListener {
	public void onZoomChanged(float oldZoomLevel, float newZoomLevel);
}
