// Stand-in for the Google Maps Android API class of the same name: a marker icon, kept as the
// drawable resource id or the hue it was made from (nothing is drawn).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
