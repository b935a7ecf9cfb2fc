// Stand-in for the Google Maps SDK's TileOverlayOptions: the tile provider, transparency and z-index of a new tile overlay.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    TileProvider tileProvider;
    float transparency;
    float zIndex;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions transparency(float transparency) {
        if (transparency < 0 || transparency > 1) {
            throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        }
        this.transparency = transparency;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
