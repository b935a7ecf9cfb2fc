// Stand-in for the Google Maps SDK's BitmapDescriptorFactory: marker images from a resource or from a bitmap (copied, as the caller may recycle it).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0, image.copy(Bitmap.Config.ARGB_8888, false));
    }
}
