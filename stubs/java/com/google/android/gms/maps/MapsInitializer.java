// Stand-in for Google Play services maps/location (com.google.android.gms), written for this project; only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    // The stand-in map needs no set-up.
    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
