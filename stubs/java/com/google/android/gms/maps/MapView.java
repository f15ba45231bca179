// Stand-in for Google Play services maps/location (com.google.android.gms), written for this project; only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The stand-in has no state to restore and nothing to start.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    // Every call hands the same map to the callback, on the main looper.
    public void getMapAsync(OnMapReadyCallback callback) {
        GoogleMap.handTo(callback, map);
    }
}
