// Stand-in for the Google Maps SDK's TileOverlay: tiles over the map, fetched from its TileProvider for the part in view.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TileOverlay {

    private final GoogleMap map;
    private final String id;
    private final TileOverlayOptions options;
    /** Tiles fetched so far, by "zoom/x/y"; NO_TILE where the provider has none. */
    private final Map<String, Tile> tiles = new ConcurrentHashMap<>();
    private final Set<String> requested = ConcurrentHashMap.newKeySet();

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(GoogleMap map, String id, TileOverlayOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public float getTransparency() {
        return options.transparency;
    }

    public float getZIndex() {
        return options.zIndex;
    }

    public void remove() {
        map.remove(this);
    }

    public void clearTileCache() {
        tiles.clear();
        requested.clear();
        map.invalidate();
    }

    public TileProvider getTileProvider() {
        return options.tileProvider;
    }

    /** The fetched tile at zoom/x/y, or null while it has not come yet. */
    public Tile getLoadedTile(int x, int y, int zoom) {
        return tiles.get(zoom + "/" + x + "/" + y);
    }

    /** Asks the provider for the tile unless it was asked already; called by the map off the main thread. */
    public boolean fetchTile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        if (!requested.add(key)) {
            return false;
        }
        Tile tile = options.tileProvider.getTile(x, y, zoom);
        if (tile == null) {
            // no tile for now: asked again on the next camera change
            requested.remove(key);
            return false;
        }
        tiles.put(key, tile);
        return true;
    }
}
