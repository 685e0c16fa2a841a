// Stand-in for the Google Maps Android API class of the same name: a marker icon, kept as the
// drawable resource id, the bitmap or the hue it was made from (nothing is drawn).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final int resourceId;
    final float hue;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
        this.bitmap = null;
    }

    BitmapDescriptor(Bitmap bitmap) {
        this.resourceId = 0;
        this.hue = -1;
        this.bitmap = bitmap;
    }
}
