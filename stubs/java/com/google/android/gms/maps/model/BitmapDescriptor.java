// Stand-in for Google Play services maps/location (com.google.android.gms), written for this project; only the members the app calls.
// Names the marker image: a default pin of a hue, or a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;
    final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }
}
